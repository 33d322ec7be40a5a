/*
 * Downloads a device firmware package from Amazon S3, then runs the updater it contains against
 * each selected device, as two background jobs on a single-threaded scheduled executor.
 * startDownload queues a DownloadProcess. It authenticates, extracts the zip into a temp
 * directory, hashes the updater, moves the tree under the download directory in a folder named for
 * the first device's type, reports to DeviceUpdaterState and shows a confirm dialog.
 * updateFw/startUpdate queue an UpdateProcess that checks that hash against the state, runs the
 * updater per device and reports the outcome back to the state. Both jobs reach settings, services
 * and the shared executor through the DeviceUpdaterContext bean.
 */
package com.velralio.device.log.collector.service.devicefw;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.cognitoidentity.model.Credentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.util.StringUtils;
import com.velralio.device.log.collector.common.util.CmdUtils;
import com.velralio.device.log.collector.common.util.DialogUtils;
import com.velralio.device.log.collector.common.util.EncryptUtil;
import com.velralio.device.log.collector.common.util.ZipUtil;
import com.velralio.device.log.collector.data.model.DeviceUpdateSettingInfoModel;
import com.velralio.device.log.collector.data.model.RipDeviceInfoModel;
import com.velralio.device.log.collector.data.repository.AuthInfoRepository;
import com.velralio.device.log.collector.data.repository.DeviceUpdateSettingRepository;
import com.velralio.device.log.collector.file.WatcherGroup;
import com.velralio.device.log.collector.service.AuthResult;
import com.velralio.device.log.collector.service.AuthService;
import com.velralio.device.log.collector.service.NotificatorService;
import com.velralio.device.log.collector.service.ProxyInfoService;
import com.velralio.device.log.collector.webui.controller.AppLogger;
import com.velralio.device.log.collector.webui.controller.DeviceUpdaterController;
import com.velralio.device.log.collector.webui.controller.StandardLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;
import org.springframework.util.DigestUtils;

/**
 * Spring service called by the web controller; it keeps no job state of its own, since everything
 * the background jobs share lives in the injected context and DeviceUpdaterState.
 */
@Service
public class DeviceUpdaterService {

    @Autowired
    AuthService auth;
    @Autowired
    DeviceUpdateSettingRepository repository;
	
    @Autowired
    private DeviceUpdaterContext context;

    /**
     * Spring bean that gathers configuration values and collaborators so the static Runnable
     * classes, which are created with new and not managed by Spring, can reach them through one
     * reference; it also owns the executor, which is not injected but created lazily by
     * startDownload and startUpdate.
     */
    @Component
    private static class DeviceUpdaterContext {
    	
    	private AppLogger logger = new AppLogger(DeviceUpdaterService.class);;

        /**
         * Number of reschedules one DownloadProcess may make after a failed fetch or extraction;
         * with the default 3 a job runs at most four times.
         */
        @Value("${retry.count:3}")
        private int downloadRetryMax;
        /**
         * Delay between retries, applied in seconds by reschedule, while the first download delay
         * is given in minutes.
         */
        @Value("${retry.interval:3}")
        private int downloadRetryInterval;
        @Value("${programdata}")
        private String programDataDir;
        @Value("${dc.devicefw.downloaddir}")
        private String downloadDir;
        /**
         * Same property as the download dir with "_tmp" appended; both are resolved under
         * programDataDir, so extraction happens beside the final folder before the move.
         */
        @Value("${dc.devicefw.downloaddir}_tmp")
        private String downloadTempDir;
        @Autowired
        private AuthService authService;
        @Autowired
        private AuthInfoRepository signInfoRepo;
        @Autowired
        private ProxyInfoService proxy;
        @Autowired
        private DeviceUpdaterState state;
        @Autowired
        private NotificatorService notificator;
        @Autowired
        private WatcherGroup watcherGroup;
        @Autowired
        private DialogUtils dialogUtils;
        /**
         * Shared by download and update jobs; its single thread runs them one after another, so an
         * update queued during a download waits until that download finishes.
         */
        private ScheduledExecutorService executor;
        private static final String PREFIX_ENDPOINT = "https://s3-";
        private static final String SUFIX_ENDPOINT = ".amazonaws.com";
        /**
         * Expected at the root of the extracted zip; download hashes it there, and UpdateProcess
         * hashes it again under the moved folder before running it.
         */
        private static final String UPDATER_FILENAME = "GUpdater.exe";

		public AppLogger getLogger() {
			return logger;
		}
        public int getDownloadRetryMax() {
            return downloadRetryMax;
        }
        public int getDownloadRetryInterval() {
            return downloadRetryInterval;
        }
        public String getProgramDataDir() {
            return programDataDir;
        }
        public String getDownloadDir() {
            return downloadDir;
        }
        public String getDownloadTempDir() {
            return downloadTempDir;
        }
        public AuthService getAuthService() {
            return authService;
        }
        public AuthInfoRepository getSignInfoRepo() {
            return signInfoRepo;
        }
        public ProxyInfoService getProxy() {
            return proxy;
        }
        public DeviceUpdaterState getState() {
            return state;
        }
        public NotificatorService getNotificator() {
            return notificator;
        }
        public WatcherGroup getWatcherGroup() {
            return watcherGroup;
        }
        public DialogUtils getDialogUtils() {
            return dialogUtils;
        }
        public ScheduledExecutorService getExecutor() {
            return executor;
        }

        /**
         * Maps a device type to the product argument that follows "/m" on the updater command
         * line; a device whose type is absent here is counted as failed in update without running
         * anything. Collectors.toMap rejects duplicate keys, so a repeated model name would fail
         * class initialisation.
         */
        private final static Map<String, String> productMap = Stream.of(new String[][] { 
            { "Ri 1000", "RIES" },
            { "R87", "RIES" },
            { "R88", "RIES" },
            { "Ri 2000", "WRIES" },
            { "R90", "WRIES" }
        }).collect(Collectors.toMap(data -> data[0], data -> data[1]));
    }

    /**
     * Returns without queuing anything when there are no targets or any of region, bucket or key
     * is null or empty. The target list is copied, so later changes by the caller do not reach the
     * queued job, which starts after delayMinutes.
     */
    public void startDownload(List<String> updateTarget, String s3region, String s3bucket, String s3key, int delayMinutes) {
        StandardLog.debug("DevUpd,startDownload,in");
        if (updateTarget == null || updateTarget.isEmpty()) {
            StandardLog.debug("DevUpd,startDownload,out,no-target");
            return;
        }
        if (StringUtils.isNullOrEmpty(s3region) ||
            StringUtils.isNullOrEmpty(s3bucket) ||
            StringUtils.isNullOrEmpty(s3key)) {
            StandardLog.debug("DevUpd,startDownload,out,no-s3-object");
            return;
        }

        // An update left available by an earlier download is dropped back to the normal state
        // before a new package replaces it.
        if (context.state.getState() == DeviceUpdaterState.State.UPDATE_AVAILABLE) {
            context.state.onNormal();;
        }

        // The executor is built on first use and rebuilt only once the previous one has fully
        // terminated.
        if (context.executor == null || context.executor.isTerminated()) {
            context.executor = Executors.newScheduledThreadPool(1);
        }

        List<String> arrayList = new ArrayList<String>();
        arrayList.addAll(updateTarget);
        AuthService.S3PathForm s3object = new AuthService.S3PathForm();
        s3object.setRegion(s3region);
        s3object.setBucket(s3bucket);
        s3object.setKey(s3key);

        DownloadProcess downloadProcess = new DownloadProcess();
        downloadProcess.setUpdateTarget(arrayList);
        downloadProcess.setS3object(s3object);
        downloadProcess.setContext(context);

        context.executor.schedule(downloadProcess, delayMinutes, TimeUnit.MINUTES);
        StandardLog.debug("DevUpd,startDownload,out,OK");
    }

    /**
     * One instance per startDownload call. reschedule queues this same instance again, so
     * retryCount keeps counting across attempts, and updaterPath and updaterHash, filled in by
     * download, are read by run on the attempt that succeeds.
     */
    private static class DownloadProcess implements Runnable {
   	
        private List<String> updateTarget;
        private AuthService.S3PathForm s3object;
        private DeviceUpdaterContext context;
        private Path updaterPath;
        private String updaterHash;
        private int retryCount = 0;

        private static final String DEVICE_FW_DEFAULT_MODEL = "Your device(s)";
        /**
         * Only a successful download updates the state and opens the dialog. RuntimeExceptions are
         * caught and logged by class name because the future returned by schedule is discarded and
         * the error would otherwise go unreported.
         */
        public void run() {
        	try {
	            boolean ret = download();
	            if (ret == true) {
	                context.state.onDownloadDone(updateTarget, s3object, updaterPath, updaterHash);
	                // show confirm dialog
	                String targetDeviceType = getTargetDeviceType(updateTarget);
	                // The dialog names the device type of the first target serial that has a
	                // non-empty type, or "Your device(s)" when none does.
	                context.dialogUtils.showDeviceFwDialog(
	                		DialogUtils.LocalizedMessage.DEVICE_FW_UPDATE_DIALOG_TEXT,
	                		DialogUtils.LocalizedMessage.DEVICE_FW_UPDATE_DIALOG_BTN_POSITIVE,
	                		DialogUtils.LocalizedMessage.DEVICE_FW_UPDATE_DIALOG_BTN_NEGATIVE,
	                		targetDeviceType);
	            }
        	} catch (RuntimeException e) {
        		StandardLog.error("DevUpd,download,out," + e.getClass().getSimpleName());
        	}
        }

        /**
         * Returns true only after the package is extracted, the updater is hashed and the tree
         * sits under the device-type folder. Failures while creating the client, fetching or
         * extracting may requeue the job; the other failures end it at once.
         */
        private boolean download() {
        	
        	StandardLog.debug("DevUpd,download,in");

            Path downloadDirPath = Paths.get(context.getProgramDataDir(), context.getDownloadDir());
            Path tempDirPath = Paths.get(context.getProgramDataDir(), context.getDownloadTempDir());

            // Devices currently watched; null means nothing is connected, so there is nothing to
            // update.
            RipDeviceInfoModel[] devices = context.watcherGroup.getTargetInfos();
            if (devices == null) {
            	StandardLog.info("DevUpd,download,out,no-valid-target-devices");
                return false;
            }

            // Keeps each requested serial that matches a watched device and drops the rest, in
            // request order; for example targets [A, B, C] with only A and C watched give [A, C].
            List<RipDeviceInfoModel> targetDevice = updateTarget.stream().map(serial -> {
                for (RipDeviceInfoModel device : devices) {
                    if (serial.equals(device.getSerialNo())) {
                        return device;
                    }
                }
                return null;
            }).filter(item -> {
                return (item != null);
            }).collect(Collectors.toList());

            if (targetDevice.size() == 0) {
            	StandardLog.info("DevUpd,download,out,no-valid-target-devices");
                return false;
            }

            // The whole package is stored under the first matched device's type, even when the
            // targets have different types.
            String moduleName = targetDevice.get(0).getDeviceType();

            // prepare temp dir
            try {
                // Whatever sits at the temp path, a directory or a stray file, is removed and the
                // directory recreated, so extraction starts empty.
                if (Files.isDirectory(tempDirPath)) {
                    FileUtils.deleteDirectory(tempDirPath.toFile());
                } else {
                    Files.deleteIfExists(tempDirPath);
                }
                Files.createDirectories(tempDirPath);
            } catch (IOException e) {
               	StandardLog.info("DevUpd,download,out,failed-to-clear-temp-dir");
            	context.logger.error("[E013-01] DeviceFW,Download,tmpdir");
                return false;
            }
            Path fwModuleDirPath = downloadDirPath.resolve(moduleName);

            InputStream is = null;

            StandardLog.debug("DevUpd,download,-,create-client");
            // A null client means authentication failed. reschedule returns true when a retry was
            // queued, so the error entry is written only when retries are used up; the fetch and
            // extract failures below follow the same pattern.
            AmazonS3 client = getClient(s3object.getRegion());
            if (client == null) {
            	if(reschedule() == false) {
                	context.logger.error("[E013-05] DeviceFW,Download,awss3");
            	}
            	StandardLog.info("DevUpd,download,out,failed-to-create-S3Client");
                return false;
            }
            is = getContentWithProxyRetry(s3object.getRegion(), s3object.getBucket(), s3object.getKey(), client);
            if (is == null) {
            	if(reschedule() == false) {
                	context.logger.error("[E013-01] DeviceFW,Download,network");
            	}
            	StandardLog.info("DevUpd,download,out,get-app-stream-failed");
                return false;
            }

            StandardLog.debug("DevUpd,download,-,download");
            // try-with-resources closes the S3 stream even when extraction throws; an
            // IllegalStateException from the extraction is handled like an I/O failure.
            try (InputStream zipIs = is) {
                ZipUtil.openZipFile(tempDirPath, zipIs);
            } catch(IOException | IllegalStateException e) {
            	if(reschedule() == false) {
                	context.logger.error("[E013-01] DeviceFW,Download,network");
            	}
            	StandardLog.info("DevUpd,download,out,download-failed");
                return false;
            }

            StandardLog.debug("DevUpd,download,-,check-updater");
            updaterPath = tempDirPath.resolve(DeviceUpdaterContext.UPDATER_FILENAME);
            // A package without the updater is not retried and writes no error entry, only an info
            // line.
            if (Files.exists(updaterPath)) {
                try (InputStream ins = Files.newInputStream(updaterPath)) {
                    updaterHash = DigestUtils.md5DigestAsHex(ins);
                } catch (IOException e) {
                	StandardLog.info("DevUpd,download,out,downloaded-but-updater-not-accessible");
                	context.logger.error("[E013-01] DeviceFW,Download,downloaded-but-updater-not-accessible");
                    return false;
                }
            } else {
            	StandardLog.info("DevUpd,download,out,downloaded-but-updater-not-contained");
                return false;
            }

            // FileUtils.moveDirectory refuses an existing destination, so the previous folder for
            // this type is removed first. Only the parent download directory is created, and the
            // move creates the type folder itself.
            try {
                if (Files.isDirectory(fwModuleDirPath)) {
                    FileUtils.deleteDirectory(fwModuleDirPath.toFile());
                } else {
                    Files.deleteIfExists(fwModuleDirPath);
                }
                Files.createDirectories(downloadDirPath);
            } catch (IOException e) {
            	StandardLog.info("DevUpd,download,out,failed-to-clear-fw-dir");
            	context.logger.error("[E013-01] DeviceFW,Download,dir");
                return false;
            }

            StandardLog.debug("DevUpd,download,-,move-to-production");
            try {
                // Moves the whole temp directory to the type folder, which leaves the temp path
                // gone until the next download recreates it.
                FileUtils.moveDirectory(tempDirPath.toFile(), fwModuleDirPath.toFile());
            } catch (IOException e) {
            	StandardLog.info("DevUpd,download,out,move-to-production-failed");
                return false;
            }

            StandardLog.debug("DevUpd,download,out,OK");
            return true;
        }

        /**
         * Increments retryCount and requeues this instance after the retry interval; for example
         * with a maximum of 3, the first three failures return true and the fourth returns false
         * so the caller logs the error.
         */
        private boolean reschedule() {
            if (retryCount < context.getDownloadRetryMax()) {
                retryCount++;

                // reschedule self
        		ScheduledExecutorService exec = context.getExecutor();
        		if(exec != null) {
        			exec.schedule(this, context.getDownloadRetryInterval(), TimeUnit.SECONDS);
        		}
                
                StandardLog.debug("DevUpd,download,-,set-retry");
                return true;
            }

            StandardLog.debug("DevUpd,download,-,no-more-retry");
            return false;
        }

        /**
         * Returns the object stream, or null on any SDK failure. An HTTP 407 (proxy authentication
         * required) response switches the proxy method and retries once with a freshly built
         * client. AmazonServiceException extends AmazonClientException, so it has to be caught
         * first for the 407 check to be reached.
         */
        private InputStream getContentWithProxyRetry(String region, String bucket, String key, AmazonS3 client) {
            try {
                return getObjectContent(client, bucket, key);
            } catch (AmazonServiceException ase) {
                if (ase.getStatusCode() == 407) {
                    try {
                        context.proxy.changeProxyMethod();
                        AmazonS3 newclient = getClient(region);
                        if (newclient == null) {
                        	StandardLog.debug("DevUpd,download,-,Can not create Amazon S3 client(second).");
                            return null;
                        }
                        return getObjectContent(newclient, bucket, key);
                    } catch (AmazonServiceException ase2) {
                        if (ase2.getStatusCode() == 407) {
                        	StandardLog.debug("DevUpd,download,-,Can not proxy authentication.");
                        }
                        return null;
                    } catch (AmazonClientException ace) {
                    	StandardLog.error("[E001-06] 2nd try failure. Error Message: " + ace.getMessage(), ace);
                        return null;
                    }
                } else {
                    //ignore
                	StandardLog.debug("DevUpd,download,-,Can not get content for other reason than proxy", ase);
                }
            } catch (AmazonClientException ace) {
            	StandardLog.error("[E001-06] first try failure. Error Message: " + ace.getMessage(), ace);
            }
            return null;
        }

        /**
         * Gets a session token from the stored update token when it decrypts and passes
         * cognitoAuth. Otherwise it authenticates with the decrypted shop ID and takes the token
         * from that result. It then exchanges the token for temporary credentials and builds an
         * HTTPS client with a 10-second connect timeout and the current proxy settings. Returns
         * null when no shop ID is stored, the fallback is classed as failure or reject, or no
         * credentials come back.
         */
        private AmazonS3 getClient(String region) {

    		AuthResult authResult = new AuthResult(false, false);
    		String token = context.signInfoRepo.getUpdateToken();
    		String decryptToken = null;
    		if(token != null) {
    			decryptToken = EncryptUtil.decrypt(token);
    		}
    		
    		if(decryptToken != null) {
    			authResult = context.authService.cognitoAuth(decryptToken);
    		}
			if(!authResult.isSuccess()) {
                String shopId = context.signInfoRepo.getShopID();
                if (shopId == null) {
                	StandardLog.info("DevUpd,download,-,Shopid nor RefreshToken not yet available."); 	
					return null;
                }

                authResult = context.authService.auth(EncryptUtil.decrypt(shopId));

                // Only AUTH_FAILURE and AUTH_REJECT stop here; any other classification goes on
                // with the token carried in the fallback result.
                switch(context.authService.errorHandleAuthServiceResult(authResult)) {
                    case AuthService.AUTH_FAILURE:
                    case AuthService.AUTH_REJECT:
                        StandardLog.warn("DevUpd,download,-,[E002-20] Download Authentication error.");
                        return null;
                    default:
                    	decryptToken = authResult.getToken();
                    	break;
                }
			} 

            Credentials cred = context.authService.getCredentials(decryptToken);
            if (cred == null) {
            	StandardLog.info("DevUpd,download,-,[E002-20] Invalid refresh token.");          	
				return null;
            }
            BasicSessionCredentials credentials = new BasicSessionCredentials(cred.getAccessKeyId(), cred.getSecretKey(), cred.getSessionToken());

            ClientConfiguration clientConfig = new ClientConfiguration();
            clientConfig.setProtocol(Protocol.HTTPS);
            clientConfig.setConnectionTimeout(10 * 1000);
            context.proxy.setToClientConfiguration(clientConfig);

            String endpoint = DeviceUpdaterContext.PREFIX_ENDPOINT + region + DeviceUpdaterContext.SUFIX_ENDPOINT;
            AwsClientBuilder.EndpointConfiguration endpointConfiguration =  new AwsClientBuilder.EndpointConfiguration(endpoint, region);

            AmazonS3 client = 
                    AmazonS3ClientBuilder.standard()
                    .withCredentials(new AWSStaticCredentialsProvider(credentials))
                    .withClientConfiguration(clientConfig)
                    .withEndpointConfiguration(endpointConfiguration)
                    .build();
            return client;
        }

        /**
         * Returns the live object stream; the caller owns it and must close it, which download
         * does through try-with-resources. SDK exceptions propagate to getContentWithProxyRetry.
         */
        private InputStream getObjectContent(AmazonS3 client, String bucketName, String key) throws SdkClientException, AmazonServiceException {
            StandardLog.debug("s3w getObjectContent " + bucketName + "/ " + key);
            S3Object s3Object = client.getObject(bucketName, key);
            return s3Object.getObjectContent();
        }
        private String getTargetDeviceType(List<String> updateTargets) {
        	
        	// Walks the target serials in order and reads the watched devices again for each one,
        	// returning the first match with a non-empty type.
        	for (String serial : updateTarget) {
        		RipDeviceInfoModel[] models = context.watcherGroup.getTargetInfos();
            	for (int i = 0; i < models.length; i++) {
	                if (serial.equals(models[i].getSerialNo())) {
	                	String tmpDevType = models[i].getDeviceType();
	                	if (tmpDevType != null && !"".equals(tmpDevType)) {
	                		return tmpDevType;
	                	}
	                }
            	}
        	}
        	return DEVICE_FW_DEFAULT_MODEL;
        }
        public DownloadProcess() {}
        /**
         * All three setters must be called before the job is scheduled, because run and download
         * use these fields without null checks.
         */
        public void setUpdateTarget(final List<String> updateTarget) {
            this.updateTarget = updateTarget;
        }
        public void setS3object(final AuthService.S3PathForm s3object) {
            this.s3object = s3object;
        }
        public void setContext(final DeviceUpdaterContext context) {
            this.context = context;
        }
    }

    /**
     * Settings are kept as a single row with id 0; the result is null when that row does not
     * exist.
     */
    public DeviceUpdateSettingInfoModel getUpdateCheck() {
      return repository.findOne(0);
    }

    /**
     * The flag is reported as false when no settings row exists.
     */
    public DeviceUpdaterController.ResultGetUpdateCheck getUpdateCheckVal() {
	DeviceUpdateSettingInfoModel model =  repository.findOne(0);
      
	    return new DeviceUpdaterController.ResultGetUpdateCheck(true, "2030", (model != null) ? model.getUpdateCheck().booleanValue() : false);
    }

    /**
     * Returns the failure result when no settings row exists or when saveToReg throws. The
     * repository save happens before saveToReg, and nothing is written when the value is
     * unchanged.
     */
    public DeviceUpdaterController.ResultSetUpdateCheck setUpdateCheck(Boolean target) {
        DeviceUpdateSettingInfoModel current = getUpdateCheck();
        if (current == null) {
            return new DeviceUpdaterController.ResultSetUpdateCheck(false, "2130");
        }
        else {
            if (current.getUpdateCheck() != target) {
                // update
                current.setUpdateCheck(target);
                repository.save(current);
                try {
                     repository.saveToReg(current);
                }
                catch(Exception e) {
                    return new DeviceUpdaterController.ResultSetUpdateCheck(false, "2130");
                }
            }
            // no update
            return new DeviceUpdaterController.ResultSetUpdateCheck(true, "2030");
        }
    }

    /**
     * Flushes pending repository changes; any exception propagates to the caller.
     */
    public void saveToReg() throws Exception {
    	repository.flush();
    }

    @Override
    public String toString() {
        // Looks the settings row up twice, once for the null check and once to format it.
        return (getUpdateCheck() == null)?"null":getUpdateCheck().toString();
    }

    /**
     * Snapshot of the target devices and the state held by DeviceUpdaterState, always reported as
     * a successful result.
     */
    public DeviceUpdaterController.ResultCheckUpdatable getUpdateableState() {

    	List<RipDeviceInfoModel> resultDevice = context.state.getTargetDevice();
    	DeviceUpdaterState.State resulteState = context.state.getState();

        return new DeviceUpdaterController.ResultCheckUpdatable(true, "2030", resulteState, resultDevice);
    }
    /**
     * Returns the same result whether or not an update was started, so a caller must read
     * getUpdateableState to learn the outcome.
     */
    public DeviceUpdaterController.ResultUpdateFw updateFw() {
        if (context.state.getState().isCanStartUpdate() == false) {
            return new DeviceUpdaterController.ResultUpdateFw(true, "2030");
        }
        startUpdate();
        return new DeviceUpdaterController.ResultUpdateFw(true, "2030");
    }

    /**
     * Does not check the state itself; it queues an UpdateProcess with no delay on the shared
     * executor, creating the executor if needed, and it runs once the single thread is free.
     */
    public void startUpdate() {

        if (context.executor == null || context.executor.isTerminated()) {
            context.executor = Executors.newScheduledThreadPool(1);
        }
        
        UpdateProcess updateProcess = new UpdateProcess();
        updateProcess.setContext(context);

        context.executor.schedule(updateProcess, 0, TimeUnit.MINUTES); 
        StandardLog.debug("DevUpd,startUpdate,out,OK");
    }

    /**
     * updaterDirPath and updaterFullPath are set by isValidHash and then read by update and
     * deleteFile, so run must call isValidHash first.
     */
    private static class UpdateProcess implements Runnable {

    	private DeviceUpdaterContext context;
    	private Path updaterFullPath;
        private Path updaterDirPath;
        private static final String CMD_EXE_PARAM = "/m";
        private static final String CMD_SPACE = " ";
        private static final String CMD_DELIMITER = "/";

        /**
         * Early returns for no devices or a bad hash leave the state untouched. Otherwise the
         * state is marked as updating and then as success or failure, and the package folder is
         * cleared only after full success.
         */
        public void run() {
            try {
                List<RipDeviceInfoModel> updateDeviceList = getTargetDevices();
                if(updateDeviceList.size() == 0) {
                	return;
                }

                if (isValidHash(updateDeviceList) == false) {
                    return;
                }

                context.state.onStartUpdating();
                if (update(updateDeviceList) == true) {
                    context.state.onUpdateSuccess();
                    deleteFile();
                } else {
                    context.state.onUpdateFailed();
                }
            } catch (RuntimeException e) {
        		StandardLog.error("DevUpd,update,out," + e.getClass().getSimpleName());
            }

        }

        /**
         * Matches the devices recorded in the state against those watched now by serial, and
         * returns the watched objects so the current address is used; an empty list means there is
         * nothing to update.
         */
        private List<RipDeviceInfoModel> getTargetDevices() {

        	StandardLog.debug("DevUpd,update,in");

            RipDeviceInfoModel[] devices = context.watcherGroup.getTargetInfos();
            if (devices == null) {
        	StandardLog.info("DevUpd,update,out,no-valid-target-devices");
                return new ArrayList<>();
            }

        	// get RipDevice Model from currentDeviceStatus

            if (context.getState().getTargetDevice().size() == 0) {
                return new ArrayList<>();
            }
            List<RipDeviceInfoModel> targetDevices = context.getState().getTargetDevice().stream().map(d -> {
                for (RipDeviceInfoModel device : devices) {
                    if (d.getSerialNo().equals(device.getSerialNo())) {
                        return device;
                    }
                }
                return null;
            }).filter(item -> {
                return (item != null);
            }).collect(Collectors.toList());

            if (targetDevices.size() == 0) {
        	StandardLog.info("DevUpd,update,out,no-valid-target-devices");
                return new ArrayList<>();
            }

            return targetDevices;
        }

        /**
         * Finds the package folder by the first device's type, the same rule download used to
         * store it. Returns false when the updater is missing or unreadable, or when its MD5 hex
         * differs from the hash held in the state. A computed MD5 hex is never empty, so any
         * successful read goes through the comparison.
         */
        private boolean isValidHash(List<RipDeviceInfoModel> targetDevices) {

            String product = targetDevices.get(0).getDeviceType();

            updaterDirPath = Paths.get(context.getProgramDataDir(), context.getDownloadDir(), product);
            updaterFullPath = updaterDirPath.resolve(DeviceUpdaterContext.UPDATER_FILENAME);

            String updaterMD5Hash = "";
            if (Files.exists(updaterFullPath)) {
                try (InputStream ins = Files.newInputStream(updaterFullPath)) {
                    updaterMD5Hash = DigestUtils.md5DigestAsHex(ins);
                } catch (IOException e) {
                	StandardLog.info("DevUpd,update,out,downloaded-but-updater-not-accessible");
                	context.logger.error("[E014-01] DeviceFW,Update,downloaded-but-updater-not-accessible");
                    return false;
                }
            } else {
            	StandardLog.info("DevUpd,update,out,downloaded-but-updater-not-contained");
                return false;
            }

            if (StringUtils.hasValue(updaterMD5Hash) && !updaterMD5Hash.equals(context.state.getFwMd5())) {
                return false;
            }

            return true;
        }

        /**
         * Runs the updater once per device, in order; one device failing does not stop the rest.
         * The command is the updater path, "/" plus the device address, "/m" and the mapped
         * product; for example a device of type "R90" gets "/m" followed by "WRIES". On any
         * failure only the failed serials are passed to the state with setSerials.
         */
        private boolean update(List<RipDeviceInfoModel> targetDevices) {

        	List<String> failureList = new ArrayList<>();
            for (RipDeviceInfoModel device : targetDevices) {
                String product = DeviceUpdaterContext.productMap.get(device.getDeviceType());

                if(StringUtils.isNullOrEmpty(product)) {
                	// not support, add failure list
            		failureList.add(device.getSerialNo());
                    continue;
                }

                List<String> cmdList = new ArrayList<>();
                cmdList.add(updaterFullPath.toString());
                cmdList.add(CMD_DELIMITER + device.getAddress());
                cmdList.add(CMD_EXE_PARAM);
                cmdList.add(product);

                String[] cmd = cmdList.toArray(new String[cmdList.size()]);

                try {
                    // execute process
                    int cmdResult = CmdUtils.cmdExec(cmd);
                    // A nonzero exit code from the updater counts as a failure for that device.
                    if(cmdResult != 0) {
                    	// abnormal end, add to failure list
                    	failureList.add(device.getSerialNo());
                    }
                } catch (IOException e) {
                    StandardLog.warn("DevUpd,update,out,failed-to-execute-updater");
                	// abnormal end, add to failure list
                	failureList.add(device.getSerialNo());
                }
            }

            if(failureList.size() == 0) {
            	StandardLog.debug("DevUpd,update,out,OK(true)");
                return true;
            } else {
                context.getState().setSerials(failureList);
                StandardLog.debug("DevUpd,update,out,OK(false)");
                return false;
            }
        }

        /**
         * Removes the package folder and recreates it empty, so a later update finds no updater
         * until a new download. Failures are only logged, because the update itself has already
         * succeeded.
         */
        private void deleteFile() {
        	
        	Path fwModuleDirPath = updaterDirPath;
            try {
                if (Files.isDirectory(fwModuleDirPath)) {
                    FileUtils.deleteDirectory(fwModuleDirPath.toFile());
                } else {
                    Files.deleteIfExists(fwModuleDirPath);
                }
                Files.createDirectories(fwModuleDirPath);
            } catch (IOException e) {
            	StandardLog.info("DevUpd,update,out,failed-to-clear-temp-dir");
            	context.logger.error("[E014-01] DeviceFW,Update,tmpdir");
            }
        }

        public UpdateProcess() {}

        public void setContext(final DeviceUpdaterContext context) {
            this.context = context;
        }
    }

}
