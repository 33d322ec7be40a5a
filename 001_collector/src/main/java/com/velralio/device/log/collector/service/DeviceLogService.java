/*
 * Stores log entries from devices and writes each device's unsent entries to a log file through
 * AnajetLogger. request passes an entry to a RequestMonitor built with this service and a bound of
 * 10. asyncRequest, the Asyncable callback, saves the entry and sets a 5000 ms timer for its
 * device in NotifyLogMonitor. sendLog reads the device's NO_NOTIFY entries in sequence order,
 * joins their lines, writes them out and then marks them NOTIFIED. The sendLog map records which
 * devices are being written, as reported by isSendLog.
 */
package com.velralio.device.log.collector.service;

import com.velralio.device.log.collector.data.AppData;
import com.velralio.device.log.collector.data.model.DeviceLogModel;
import com.velralio.device.log.collector.data.repository.DeviceLogRepository;
import com.velralio.device.log.collector.file.AnajetLogger;
import com.velralio.device.log.collector.foranajet.common.enumlation.SendLogStatus;
import com.velralio.device.log.collector.foranajet.common.error.BoxRestException;
import com.velralio.device.log.collector.service.core.Asyncable;
import com.velralio.device.log.collector.service.core.RequestMonitor;
import com.velralio.device.log.collector.service.core.ServiceBase;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeviceLogService extends ServiceBase implements Asyncable<DeviceLogModel> {
  @Autowired
  AppData appData;
  
  /**
   * 要求キューの最大数
   */
  private final static int MAX_QUEUE_SIZE = 10;

  /**
   * 連続した<request>をまとめるためのミリ秒
   */
  private final static int NOTIFY_WAIT_TIMER = 5000;
  
  @Autowired
  DeviceLogRepository repository;
  
  @Autowired
  DeviceInfoService deviceInfoService;
  /**
   * ロガー
   */
  private static AppLogger logger = new AppLogger(DeviceLogService.class);
  
  /**
   * The monitor gets this service as its target; start and stop do nothing but start and stop it.
   */
  private RequestMonitor<DeviceLogModel> monitor = new RequestMonitor<DeviceLogModel>(this, MAX_QUEUE_SIZE);

  private NotifyLogMonitor notifyLogMonitor = new NotifyLogMonitor(this);

  /**
   * Maps a device number to the entry list being written for it; it is concurrent because sendLog
   * and isSendLog may run on different threads.
   */
  private ConcurrentMap<Integer, List<DeviceLogModel>> sendLog = new ConcurrentHashMap<Integer, List<DeviceLogModel>>();


  @Override
  public void start() {
    monitor.start();
  }

  @Override
  public void stop() {
    monitor.stop();
  }

  @Override
  public void initialize() {
  }

  @Override
  public void request(DeviceLogModel model) throws BoxRestException {
    monitor.setRequest(model);
  }

  @Override
  public void asyncRequest(DeviceLogModel model) {
    // The entry is saved before the timer is set, so it is already in the repository when that
    // device's entries are next collected.
    repository.save(model);
    // model.getDeviceNo() 単位でNOTIFY_WAIT_TIMERミリ秒タイマをセット
    notifyLogMonitor.set(model.getDeviceNo(), NOTIFY_WAIT_TIMER);
  }
  
  /**
   * A device with no serial number returns at once without touching its entries, which stay
   * NO_NOTIFY for a later call.
   */
  public void sendLog(int deviceNo) {
    String serialNo = deviceInfoService.getSerialNo(deviceNo);
    // シリアルNoが存在しない場合
    if (null == serialNo) {
      return;
    }
    
    List<DeviceLogModel> modelList = repository.findByDeviceNoAndStatusOrderBySequenceNoAsc(deviceNo, SendLogStatus.NO_NOTIFY);
    // 送信するデータが存在しない場合
    if (0 >= modelList.size()) {
      logger.debug("No send log.");
      return;
    }
    // Anajetに送信中のデータとして追加
    sendLog.put(deviceNo, modelList);

    // 送信するログの結合
    String log = conbineLog(modelList);
    // Anajetに送信
    AnajetLogger.execute(appData.getLocalHotFolderInfo().getTargetlogFolderPath(), serialNo, log);
    // Entries are marked NOTIFIED only after AnajetLogger.execute returns. If it throws, they stay
    // NO_NOTIFY and the device stays in sendLog.
    logger.debug("flushed log list. deviceNo=" + deviceNo);
    
    // 送信中のデータから削除(送信中のデータと同じものが存在している可能性があるため対象のデータがある場合のみ削除する)
    sendLog.remove(deviceNo, modelList);
    
    // DBステータス更新
    modelList.forEach(model -> {
      // Each entry is saved on its own after its status changes.
      model.setStatus(SendLogStatus.NOTIFIED);
      repository.save(model);
    });
  }

  
  public boolean isSendLog(int deviceNo) {
    // The result is true only between the put and the remove in sendLog.
    return sendLog.containsKey(deviceNo);
  }
  

  public String getDeviceLogStr(int deviceNo) {
    // Unlike sendLog, this takes every entry of the device regardless of status.
    List<DeviceLogModel> modelList = repository.findByDeviceNoOrderBySequenceNoAsc(deviceNo);
    return conbineLog(modelList);
  }

  /**
   * Each model's lines are appended in list order, each followed by the platform line separator,
   * and an empty list gives an empty string. Example on Linux: models with lines ["a"] and
   * ["b","c"] give "a\nb\nc\n".
   */
  private String conbineLog(List<DeviceLogModel> modelList) {
    String ls = System.lineSeparator();
    StringBuffer sb = new StringBuffer();
    for (DeviceLogModel m:modelList) {
      for (String s:m.getLog()) {
        sb.append(s);
        sb.append(ls);
      }
    }
    return sb.toString();
  }
  
  
}
