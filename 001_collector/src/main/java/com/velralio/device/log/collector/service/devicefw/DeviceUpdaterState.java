/*
 * Keeps the shared state of the device firmware update as a Spring component. It holds a
 * five-value State enum, the serial numbers of target devices, and the S3 location, local updater
 * path and MD5 of the downloaded firmware. onDownloadDone records a finished download and moves
 * NORMAL or UPDATED to UPDATE_AVAILABLE. onStartUpdating, onUpdateFailed, onUpdateSuccess and
 * onNormal set their state unconditionally, and all five transition methods are synchronized on
 * this instance. getTargetDevice matches the stored serials against the devices reported by
 * WatcherGroup.
 */
package com.velralio.device.log.collector.service.devicefw;

import com.velralio.device.log.collector.data.model.RipDeviceInfoModel;
import com.velralio.device.log.collector.file.WatcherGroup;
import com.velralio.device.log.collector.service.AuthService;
import com.velralio.device.log.collector.webui.controller.StandardLog;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 本体ファームアップデート関連処理の状態を管理するクラスです。
 */
@Component
public class DeviceUpdaterState {

    /**
     * Starts at NORMAL and is changed only through the synchronized on* methods.
     */
    private State state = State.NORMAL;
    /**
     * Stored by reference from onDownloadDone's argument. getTargetDevice removes unmatched
     * entries from it, so the list passed in must allow removal whenever a serial has no matching
     * device.
     */
    private List<String> serials;
    private String s3BucketName;
    private String s3Region;
    private String s3KeyName;
    private Path fwUpdaterPath;
    private String fwMd5;

    @Autowired
    private WatcherGroup watcherGroup;

    public enum State {
        /**
         * The constructor flag tells callers whether an update may begin from this state:
         * UPDATE_AVAILABLE and RETRY allow it, while NORMAL, UPDATING and UPDATED do not.
         */
        NORMAL(false), UPDATE_AVAILABLE(true), RETRY(true), UPDATING(false), UPDATED(false);

        private boolean canStartUpdate;

        State(boolean updatable) {
            canStartUpdate = updatable;
        }

        public boolean isCanStartUpdate() {
            return canStartUpdate;
        }
    }

    /**
     * アップデート対象本体情報を取得します.
     * サービスサーバからのアップデート対象機器IDを元に、本体情報を取得し返します.
     *
     * @return 本体情報のリスト
     */
    public List<RipDeviceInfoModel> getTargetDevice() {
        RipDeviceInfoModel[] devices = watcherGroup.getTargetInfos();
        // Returns null rather than an empty list when the watcher has no device array or no
        // download has set serials yet.
        if (devices == null || serials == null) {
            return null;
        }
        List<String> shouldDeletedSerials = new ArrayList<>();
        // Each serial is matched by a linear scan over the device array, and the result follows
        // the order of serials. For example, serials [A, B] with devices holding only A yield [A],
        // and B is then dropped from the stored list so later calls stop looking for it.
        List<RipDeviceInfoModel> updatableDevices = serials.stream().map(serial -> {
            for (RipDeviceInfoModel device : devices) {
                if (serial.equals(device.getSerialNo())) {
                    return device;
                }
            }
            shouldDeletedSerials.add(serial);
            return null;
        }).filter(item -> item != null).collect(Collectors.toList());
        // Removal runs after the stream has finished, because removing from serials while it is
        // being streamed would break the iteration.
        shouldDeletedSerials.forEach(serial -> {
            serials.remove(serial);
        });
        return updatableDevices;
    }

    public synchronized State onDownloadDone(final List<String> updateTarget,
                                             final AuthService.S3PathForm s3object,
                                             final Path updaterPath,
                                             final String updaterMd5) {
        // UPDATING is the only state reaching default. There the new download is just logged and
        // none of its data is stored, so a running update keeps the serials and file data it
        // started with.
        switch (state) {
            case NORMAL:
            case UPDATED:
                StandardLog.info("DevUpd,changeState,onDownloadDone,to-update-available");
                state = State.UPDATE_AVAILABLE;
                setSerials(updateTarget);
                setS3Region(s3object.getRegion());
                setS3BucketName(s3object.getBucket());
                setS3KeyName(s3object.getKey());
                setFwUpdaterPath(updaterPath);
                setFwMd5(updaterMd5);
                break;
            // Already updatable: the stored target and file data are replaced by the newer
            // download, but the state itself does not change.
            case UPDATE_AVAILABLE:
            case RETRY:
                StandardLog.info("DevUpd,changeState,onDownloadDone,to-current-state");
                setSerials(updateTarget);
                setS3Region(s3object.getRegion());
                setS3BucketName(s3object.getBucket());
                setS3KeyName(s3object.getKey());
                setFwUpdaterPath(updaterPath);
                setFwMd5(updaterMd5);
                break;
            default:
                StandardLog.info("DevUpd,changeState,onDownloadDone,nothing-we-can-do");
        }
        return state;
    }

    /**
     * No state check is made here; any state moves to UPDATING, so the isCanStartUpdate guard is
     * left to the caller.
     */
    public synchronized State onStartUpdating() {
        state = State.UPDATING;
        return state;
    }

    /**
     * A failure moves to RETRY, which still allows a new start and keeps the stored download data
     * for it.
     */
    public synchronized State onUpdateFailed() {
        state = State.RETRY;
        return state;
    }

    public synchronized State onUpdateSuccess() {
        state = State.UPDATED;
        return state;
    }

    public synchronized State onNormal() {
        state = State.NORMAL;
        return state;
    }

    public State getState() {
        return state;
    }

    void setSerials(final List<String> serials) {
        this.serials = serials;
    }

    public String getS3BucketName() {
        return s3BucketName;
    }

    void setS3BucketName(final String s3BucketName) {
        this.s3BucketName = s3BucketName;
    }

    public String getS3Region() {
        return s3Region;
    }

    void setS3Region(final String s3Region) {
        this.s3Region = s3Region;
    }

    public String getS3KeyName() {
        return s3KeyName;
    }

    void setS3KeyName(final String s3KeyName) {
        this.s3KeyName = s3KeyName;
    }

    Path getFwUpdaterPath() {
        return fwUpdaterPath;
    }

    void setFwUpdaterPath(final Path fwUpdaterPath) {
        this.fwUpdaterPath = fwUpdaterPath;
    }

    String getFwMd5() {
        return fwMd5;
    }

    void setFwMd5(final String fwMd5) {
        this.fwMd5 = fwMd5;
    }
}
