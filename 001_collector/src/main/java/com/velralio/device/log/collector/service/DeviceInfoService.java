/*
 * Keeps device records in DeviceInfoRepository, each with a unique device number and a serial
 * number that may repeat. start loads the repository, and initialize deletes every record and then
 * flushes. put registers a device only when no record with its serial number exists yet. Lookups
 * by serial number return the first match, and lookups by device number go through findOne.
 */
package com.velralio.device.log.collector.service;

import com.velralio.device.log.collector.data.model.DeviceInfoModel;
import com.velralio.device.log.collector.data.repository.DeviceInfoRepository;
import com.velralio.device.log.collector.foranajet.common.error.BoxException;
import com.velralio.device.log.collector.service.core.ServiceBase;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeviceInfoService extends ServiceBase {
  /**
   * ロガー
   */
  private static AppLogger logger = new AppLogger(DeviceInfoService.class);

  @Autowired
  DeviceInfoRepository repository;
  
  @Override
  public void start() throws BoxException {
    // A BoxException from loading propagates to whatever starts the service.
    repository.load();
  }
  

  @Override
  public void stop() {
  }
  
  /**
   * Records are deleted one by one from a list read beforehand, then flushed. A flush IOException
   * is logged only at debug, and the count below still reports every listed record as deleted.
   */
  @Override
  public void initialize() throws BoxException {
    logger.info("Delete all device infomation.");
    List<DeviceInfoModel> list = repository.findAll();
    list.forEach((m) -> {
      repository.delete(m.getId());
    });
    try {
      repository.flush();
    } catch (IOException e) {
      logger.debug("repository.flush failure.");
    }
    logger.debug(list.size() + " device(s) deleted.");
  }
  
  /**
   *  デバイスを追加します。
   * 
   * <id>はユニークIDで<serailNo>はユニークではない
   */
  synchronized public DeviceInfoModel put(DeviceInfoModel model) throws BoxException, IOException {
    // The method is synchronized so that two concurrent calls with the same serial cannot both see
    // an empty list and both save. The record is read back after the flush, so the caller gets the
    // stored model, whose deviceNo is logged. Here a flush IOException propagates, unlike in
    // initialize. When several records share a serial, the first is returned.
    List<DeviceInfoModel> m = repository.findBySerialNo(model.getSerialNo());
    DeviceInfoModel result;
    if (m.isEmpty()) {
      repository.save(model);
      repository.flush();
      m = repository.findBySerialNo(model.getSerialNo());
      result = m.get(0);
      logger.info("Device registration. serialNo=" + result.getSerialNo() + " deviceNo=" + result.getDeviceNo());
    } else {
      result = m.get(0);
      logger.info("Already registered. serialNo=" + result.getSerialNo() + " deviceNo=" + result.getDeviceNo());
    }
    return result;
  }

  /**
   * 指定したデバイスNoが存在するかを確認します。
   * 
   * @param deviceNo
   * @return true:存在する false:存在しない
   */
  public boolean existDevice(int deviceNo) {
    DeviceInfoModel model = repository.findOne(deviceNo);
    // The result is true only when findOne returns a record.
    return (null != model);
  }


  public List<DeviceInfoModel> getDeviceList() {
    // Only records with a non-null serial are listed, in ascending serial order.
    return repository.findBySerialNoIsNotNullOrderBySerialNoAsc();
  }
  
  /**
   * 指定したデバイスNoに対するシリアルNoを取得します。
   * 
   * @param deviceNo
   * @return　シリアルNo deviceNoが存在しない場合はnull
   */
  public String getSerialNo(int deviceNo) {
    String printerSerialNo = null;

    // Any exception from the lookup is logged at debug and ends in null, the same result as a
    // missing device.
    try {
      DeviceInfoModel dev = repository.findOne(deviceNo);
      if (dev != null) {
        printerSerialNo = dev.getSerialNo();
      }
      return printerSerialNo;
    } catch (Exception e) {
      logger.debug("Not found serialNo. deviceNo=" + deviceNo);
    }
    return null;
  }

  /**
   * 指定したシリアルに対するデバイス情報を取得します。
   * 
   * @param serialNo
   * @return　デバイス情報　存在しない場合はnull
   */
  public DeviceInfoModel findDevice(String serialNo) {
    List<DeviceInfoModel> modelList = repository.findBySerialNo(serialNo);
    // An empty match gives null; with several matches, the first in repository order is returned.
    if (modelList.isEmpty()) {
      return null;
    }
    return modelList.get(0);
  }

}
