/*
 * Keeps one SNMP target record (record number 0) in a repository and uses it to query a device on
 * a fixed schedule or on demand. Each run first reads the device's serial number, feeds it to the
 * shared file name creator, writes the device type and serial that the creator yields back to the
 * record, and then walks a configured OID list into the target log folder. start must run before
 * collection: it fills the three OID lists from numbered properties and creates record 0 if the
 * loaded repository lacks it, and stop flushes the repository. aliveCheck and collectMibOnetime
 * are synchronized on the service, so they never interleave, but the delayed second collection
 * runs on its own thread outside that lock.
 */
package com.velralio.device.log.collector.service;

import com.velralio.device.log.collector.data.AppData;
import com.velralio.device.log.collector.data.model.SnmpInfoModel;
import com.velralio.device.log.collector.data.repository.SignInfoRepository;
import com.velralio.device.log.collector.data.repository.SnmpInfoRepository;
import com.velralio.device.log.collector.file.FileNameCreator2SNMP;
import com.velralio.device.log.collector.file.SnmpWalk;
import com.velralio.device.log.collector.foranajet.common.error.BoxErrorType;
import com.velralio.device.log.collector.foranajet.common.error.BoxException;
import com.velralio.device.log.collector.service.core.ServiceBase;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class SnmpService extends ServiceBase {

    private static AppLogger logger = new AppLogger(SnmpService.class);

    @Autowired
    AppData appData = null;

    @Autowired
    SnmpInfoRepository repository;
    @Autowired
    SignInfoRepository signInfoRepo;
    @Autowired
    private Environment environment;

    /**
     * Shared by aliveCheck and collectMibOnetime. Its settingParams, getter and createFileName
     * calls must stay inside those synchronized methods so one caller's parameters are not swapped
     * in before the other's file name is built.
     */
    private FileNameCreator2SNMP filenameMaker = new FileNameCreator2SNMP();

    /**
     * Property keys are this prefix plus an index counted from 0, e.g. snmp.type1.0, snmp.type1.1.
     */
    private static final String ALIVE_CHECKER = "snmp.type1.";
    private List<String> aliveChecker = new ArrayList<String>();

    private static final String STATUS_CHECKER = "snmp.type2.";
    private List<String> statusChecker = new ArrayList<String>();

    private static final String SERIAL_CHECKER = "snmp.type3.";
    private List<String> serialChecker = new ArrayList<String>();

    /**
     * Walk output has the OID before the first space and the value after it.
     */
    private static final String SNMP_RESULT_SEPARATOR = " ";

    @Override
    public void initialize() {
        SnmpInfoModel model = new SnmpInfoModel();
        model.setRecNo(0);
        repository.save(model);
    }

    /**
     * Reads prefix+0, prefix+1, and so on, and stops at the first missing key. With keys .0, .1
     * and .3, only the first two are read. Values are appended, and the list is not cleared first.
     */
    private void getOidTargets(List<String> target, String propertieName) {
        int key = 0;
        String tmp = null;
        do {
            tmp = environment.getProperty(propertieName + key);
            if (null != tmp) {
                target.add(tmp);
            }
            key++;
        } while (null != tmp);
    }

    @Override
    public void start() {
        getOidTargets(aliveChecker, ALIVE_CHECKER);
        getOidTargets(statusChecker, STATUS_CHECKER);
        getOidTargets(serialChecker, SERIAL_CHECKER);

        repository.load();

        // Record 0 is the only record this class reads or writes.
        SnmpInfoModel model = repository.findOne(0);
        if (null == model) {
            logger.info("Initialize data.");
            initialize();
        }
    }

    @Override
    public void stop() throws BoxException {
        try {
            repository.flush();
        } catch (IOException ex) {
            // Only the error type is passed on; the IOException itself is not attached.
            throw new BoxException(BoxErrorType.FILE_WRITE_OR_SAVE_ERROR);
        }
    }

    /**
     * Get snmp target.
     *
     * @return SNMP target info
     */
    public SnmpInfoModel getTargetInfo() {
        // Null until start has loaded or created record 0.
        return repository.findOne(0);
    }

    /**
     * Set parameter of SNMP connection
     *
     * @param target Target to change the setting value.
     * @return result
     */
    public boolean setTargetInfo(SnmpInfoModel target) {
        // Merges field by field: a target field overwrites the stored one only when it is non-null
        // and different, so callers can pass a partial model. Returns false only when record 0 is
        // missing, and true otherwise even if nothing changed.
        boolean isChange = false;
        SnmpInfoModel current = repository.findOne(0);
        if (current == null) {
            return false;
        }
        // Locks the record object returned by the repository, so callers holding that same
        // instance update it one at a time.
        synchronized (current) {
            String tAddress = target.getAddress();
            String cAddress = current.getAddress();
            // E.g. stored "A", target "B": replaced and marked changed; target null: "A" is kept.
            if (null != tAddress && (null == cAddress || !cAddress.equals(tAddress))) {
                current.setAddress(tAddress);
                isChange = true;
            }
            String tCommname = target.getCommunityName();
            String cCommname = current.getCommunityName();
            if (null != tCommname && (null == cCommname || !cCommname.equals(tCommname))) {
                current.setCommunityName(tCommname);
                isChange = true;
            }
            String tDevType = target.getDeviceType();
            String cDevType = current.getDeviceType();
            if (null != tDevType && (null == cDevType || !cDevType.equals(tDevType))) {
                current.setDeviceType(tDevType);
                isChange = true;
            }
            String tSerialNo = target.getSerialNo();
            String cSerialNo = current.getSerialNo();
            if (null != tSerialNo && (null == cSerialNo || !cSerialNo.equals(tSerialNo))) {
                current.setSerialNo(tSerialNo);
                isChange = true;
            }
            // The record is saved only when at least one field changed.
            if (isChange) {
                repository.save(current);
            }
        }

        return true;
    }

    /**
     * Execute alive check of Snmp target device at constant period. When no signup or failed to get serial-no,
     * collection is not executed.
     */
    @Scheduled(initialDelayString = "${log.sender.schedule.snmp-initialDelay}",
            fixedRateString = "${log.sender.schedule.snmp-interval}")
    public void collectMibScheduled() {
        aliveCheck();
    }

    /**
     * Execute alive check of Snmp target.
     */
    public synchronized void aliveCheck() {
        // Without sign-up, nothing is queried or written.
        if (!signInfoRepo.isSignuped()) {
            logger.warn("not Signup.");
            return;
        }

        SnmpInfoModel snmpInfo = getTargetInfo();
        // An empty address counts as no target, the same as null.
        if (null != snmpInfo && null != snmpInfo.getAddress() && !snmpInfo.getAddress().equals("")) {
            try {
                String serialNo = getSerialNo(snmpInfo);
                if (null == serialNo) {
                    logger.warn("Can not get the serial number. Therefore, snmp log can not be sent.");
                    return;
                }

                // Argument order: the freshly read serial, the stored device type, the stored
                // serial, then the mode "live".
                String[] args = {serialNo, snmpInfo.getDeviceType(), snmpInfo.getSerialNo(), "live"};
                filenameMaker.settingParams(args);

                SnmpInfoModel newInfo = new SnmpInfoModel();
                newInfo.setDeviceType(filenameMaker.getDevicetype());
                newInfo.setSerialNo(filenameMaker.getSerialNo());

                // Stores the creator's derived device type and serial. If either is null, the
                // stored value stays as it is.
                setTargetInfo(newInfo);
                // Uses the connection data read before the update. Alive results go to the temp
                // data path, while collectMibOnetime uses the data top path.
                SnmpWalk.execute(snmpInfo.getCommunityName(), snmpInfo.getAddress(), this.aliveChecker,
                        appData.getLocalHotFolderInfo().getTargetlogFolderPath(),
                        filenameMaker.createFileName(null), appData.getTmpDataPath());
            } catch (Exception ex) {
                // Any failure is logged and not rethrown. This includes an IOException from
                // getSerialNo, or a missing snmp.type3.0 that leaves serialChecker empty.
                logger.error("[E003-04] cmd[" + ex.getMessage() + "] is failed.", ex);
            }
        } else {
            logger.warn("nothing snmp target.");
        }
    }

    /**
     * Get serial-number of Snmp target.
     *
     * @param snmpInfo Connection info to SNMP target
     * @return Serial-number. (If it can not acquire, return null)
     * @throws IOException Occurs when failed to execute snmp walk.
     */
    private String getSerialNo(SnmpInfoModel snmpInfo) throws IOException {
        // Only the first serial OID is queried. A reply counts only if it begins with "." plus
        // that OID. For OID X, the reply .X "AB12" followed by a newline yields AB12.
        String serialNo = null;
        String snmpResult = SnmpWalk.execute(snmpInfo.getCommunityName(), snmpInfo.getAddress(), this.serialChecker.get(0));
        if (null != snmpResult && false != snmpResult.startsWith("." + serialChecker.get(0))) {
            int index = snmpResult.indexOf(SNMP_RESULT_SEPARATOR);
            if (index >= 0) {
                serialNo = new String(snmpResult.substring(index + SNMP_RESULT_SEPARATOR.length()));
                // Emptiness is checked before quotes are stripped, so a value of "" becomes an
                // empty string, not null.
                if (serialNo.length() == 0) {
                    serialNo = null;
                }
                if (serialNo != null) {
                    serialNo = serialNo.replace("\"", "");
                    serialNo = serialNo.replace("\n", "");
                }
            }
        }
        return serialNo;
    }

    /**
     * Get device status of Snmp target.
     */
    public synchronized void collectMibOnetime() {
        if (!signInfoRepo.isSignuped()) {
            logger.warn("not Signup.");
            return;
        }

        SnmpInfoModel snmpInfo = getTargetInfo();
        if (null != snmpInfo && null != snmpInfo.getAddress() && !snmpInfo.getAddress().equals("")) {

            // A separate copy. The delayed thread captures it, and setTargetInfo changes the
            // stored record, not this snapshot.
            SnmpInfoModel targetInfo = new SnmpInfoModel();

            targetInfo.setCommunityName(snmpInfo.getCommunityName());
            targetInfo.setAddress(snmpInfo.getAddress());
            if (snmpInfo.getDeviceType() != null) {
                targetInfo.setDeviceType(snmpInfo.getDeviceType());
            }
            if (snmpInfo.getSerialNo() != null) {
                targetInfo.setSerialNo(snmpInfo.getSerialNo());
            }

            try {
                String serialNo = getSerialNo(targetInfo);
                if (null == serialNo) {
                    logger.warn("Can not get the serial number. Therefore, snmp log can not be sent.");
                    return;
                }

                // Same argument order as aliveCheck, with the mode "print".
                String[] args = {serialNo, targetInfo.getDeviceType(), targetInfo.getSerialNo(), "print"};
                filenameMaker.settingParams(args);

                SnmpInfoModel newInfo = new SnmpInfoModel();
                newInfo.setDeviceType(filenameMaker.getDevicetype());
                newInfo.setSerialNo(filenameMaker.getSerialNo());

                setTargetInfo(newInfo);

                // Keeps the snapshot in step with the derived values, so the delayed run builds
                // its file name from the same device type and serial.
                targetInfo.setDeviceType(filenameMaker.getDevicetype());
                targetInfo.setSerialNo(filenameMaker.getSerialNo());

                // Walks the status OIDs rather than the alive OIDs.
                SnmpWalk.execute(targetInfo.getCommunityName(), targetInfo.getAddress(), this.statusChecker,
                        appData.getLocalHotFolderInfo().getTargetlogFolderPath(),
                        filenameMaker.createFileName(null), appData.getDataTopPath());
            } catch (Exception ex) {
                logger.error("[E003-04] cmd[" + ex.getMessage() + "] An exception is occurred on SnmpService", ex);
            }

            // Collects the status a second time after the configured job delay. It runs even when
            // the first collection failed. It has its own file name creator, since the scheduled
            // alive check may set the shared one's parameters at the same time.
            FileNameCreator2SNMP delayedNameMaker = new FileNameCreator2SNMP();
            // One new thread per call. The method returns and releases its lock at once, while the
            // thread sleeps for the job delay in milliseconds.
            new Thread(() -> {
                try {
                    Thread.sleep(appData.getDesignSoftwareJobDelay());
                    logger.debug("Reacquisition after job execution.");

                    // The serial is read again, so the device must still answer after the delay.
                    String serialNo = getSerialNo(targetInfo);
                    if (null == serialNo) {
                        logger.warn("Can not get the serial number. Therefore, snmp log can not be sent.");
                        return;
                    }

                    String[] args = {serialNo, targetInfo.getDeviceType(), targetInfo.getSerialNo(), "print"};
                    delayedNameMaker.settingParams(args);

                    SnmpWalk.execute(targetInfo.getCommunityName(), targetInfo.getAddress(), this.statusChecker,
                            appData.getLocalHotFolderInfo().getTargetlogFolderPath(),
                            delayedNameMaker.createFileName(null), appData.getDataTopPath());
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the thread without collecting.
                    logger.info("Catched a stop request.");
                } catch (Exception ex) {
                    logger.error("[E003-04] cmd[" + ex.getMessage() + "] is failed.", ex);
                }
            }).start();
        } else {
            logger.warn("do not selected target device IP.");
        }
    }
}
