/*
 * Runs in its own thread: it waits a configured number of minutes, then downloads each update
 * archive listed in AppData from S3 and unpacks it into a per-application folder under the
 * download path. For each target, an S3 client is built from Cognito credentials, using the stored
 * update token or else the stored mail address, with the proxy settings from ProxyInfoService. The
 * archive is extracted into a temporary folder and then moved into place, and each attempt is
 * retried with a pause. If the result holds one top-level sysman.zip, ModuleDeployer installs it.
 * Failures only record their reason on the shared loggingUtil, and logging() sends it when the run
 * gives up.
 */
package com.velralio.device.log.downloader.service;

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
import com.velralio.device.log.downloader.common.util.AppLogger;
import com.velralio.device.log.downloader.common.util.EncryptUtil;
import com.velralio.device.log.downloader.common.util.LoggingUtil;
import com.velralio.device.log.downloader.common.util.StringUtil;
import com.velralio.device.log.downloader.common.util.ZipUtil;
import com.velralio.device.log.downloader.data.AppData;
import com.velralio.device.log.downloader.data.InquilyCode;
import com.velralio.device.log.downloader.data.repository.SignInfoRepository;
import com.velralio.device.log.downloader.transport.http.HttpManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DownloadService implements Runnable {
	@Autowired LoggingUtil loggingUtil;
	@Autowired HttpManager http;
	@Autowired AppData appData;
	@Autowired SignInfoRepository signInfoRepo;
	@Autowired ProxyInfoService proxy;
	@Autowired AuthService authService;
	private static AppLogger logger = new AppLogger(DownloadService.class);
	private Thread thread;
	/**
	 * Number of retries after the first attempt, so the default of 3 allows up to 4 attempts per
	 * target.
	 */
	@Value ("${retry.count:3}")
	private int DOWNLOAD_RETRY_MAX;
	/**
	 * Pause between attempts, in seconds; the default 3600 is multiplied by 1000 to become one
	 * hour in milliseconds.
	 */
	@Value ("${retry.interval:3600}")
	private int DOWNLOAD_RETRY_INTERVAL;
	private final static int MILLISEC_TO_SEC_ORDER = 1000;
	private final static int SEC_TO_MIN_ORDER = 60;
	/** S3のエンドポイント(%sはRegion) */
	@Value("${aws.s3.endpoint}")
	private String s3Endpoint;
	
	/**
	 * Only the first call creates a thread; the field is never cleared, so later calls just log,
	 * even after the run has ended.
	 */
	public synchronized void start(){
		if(thread == null){
			thread = new Thread(this);
			thread.start();
		}else{
			logger.debug("allready download starting.");
		}
	}
	
	/**
	 * Requires start() to have been called first, because thread is only assigned there.
	 */
	public void join() throws InterruptedException{
		thread.join();
	}
	
	/**
	 * Interrupting the worker makes any pending Thread.sleep in run() throw InterruptedException,
	 * and run() then returns without further downloads.
	 */
	public void stop(){
		if(thread != null){
			thread.interrupt();
		}
	}
	
	@Override
	public void run(){
		// The target list is read before the delay, so changes made to AppData during the wait are
		// not seen by this run.
		List<AuthService.S3PathForm> targets = appData.getUpdateFiles();
		try {
			// getUpdateTiming() is in minutes: for example, 5 gives 5 * 1000 * 60 = 300000 ms.
			Thread.sleep(appData.getUpdateTiming()*MILLISEC_TO_SEC_ORDER*SEC_TO_MIN_ORDER);
		} catch (InterruptedException e) {
			return;
		}
		
		try{
			// The whole download folder is wiped and recreated once per run, before any target is
			// handled; if that fails, no target is tried.
			FileUtils.deleteDirectory(appData.getDownloadPath().toFile());
			Files.createDirectories(appData.getDownloadPath());
		} catch(IOException e){
			loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADDISK);
			loggingUtil.setMessage("delete download folder failure. ");
			loggingUtil.setReasonException(e);
			loggingUtil.logging();
			return;
		}
		// Targets are handled in order; a target with a missing region, bucket or key, or a badly
		// formed key, is skipped with an error log.
		for (AuthService.S3PathForm targetInfo : targets) {
			if(targetInfo.getRegion() == null || targetInfo.getBucket() == null || targetInfo.getKey() == null){
				logger.error("[E001-17] UpdateFile item error. region[" + targetInfo.getRegion() + "], bucket[" + targetInfo.getBucket() + "], key[" + targetInfo.getKey() + "]");
				continue;
			}
			// Element 0 is the application name used as the folder name, and element 1 is the
			// version reported through loggingUtil.
			List<String> nameParts = getVersionAndApplicationName(targetInfo.getKey());
			if(nameParts == null || nameParts.size() != 2){
				logger.error("[E001-17] UpdateFile version and application name error. region[" + targetInfo.getRegion() + "], bucket[" + targetInfo.getBucket() + "], key[" + targetInfo.getKey() + "]");
				continue;
			}
			// 	正式保存先 application
			Path applicationFolderPath = Paths.get(appData.getDownloadPath().toString(),nameParts.get(0));
			loggingUtil.setToBeVersion(nameParts.get(1));
			InputStream is = null;
			boolean successDownload = false;
			int retryCount = 0;
			try {
				// retryCount counts failed attempts; each failure branch increments it before
				// continue, so the loop stops after DOWNLOAD_RETRY_MAX + 1 failures or on the
				// first success.
				while (retryCount <= DOWNLOAD_RETRY_MAX && successDownload == false ) {
					if (retryCount>0) {
						logger.debug(" sleep to download retry["+retryCount + "] ..." );
						Thread.sleep(DOWNLOAD_RETRY_INTERVAL*MILLISEC_TO_SEC_ORDER);
					}
					// AmazonS3Clientの取得
					logger.info("get-client");
					// The client is built again on each attempt, so authentication and proxy
					// settings are re-read every time.
					AmazonS3 client = getClient(targetInfo.getRegion());
					if (client == null) {
						retryCount++;
						logger.info("get-client-failed");
						continue;
					}
					// アプリディレクトリ作成
					logger.info("clear-tmp-dir");
					try{
						FileUtils.deleteDirectory(appData.getDownloadTmpPath().toFile());
						Files.createDirectories(appData.getDownloadTmpPath());
						// FileUtils.moveDirectory fails when the destination already exists, so
						// the old application folder has to be removed before the move below.
						FileUtils.deleteDirectory( applicationFolderPath.toFile() );
					} catch(IOException e){
						logger.info("clear-tmp-dir-failed");
						loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADDISK);
						loggingUtil.setMessage("delete download tmp folder failure. ");
						loggingUtil.setReasonException(e);
						retryCount++;
						continue;
					}
					// アプリダウンロード＆解凍
					logger.info("get-app-stream");
					is = getContentWithProxyRetry(targetInfo.getRegion(), targetInfo.getBucket(), targetInfo.getKey(), client);
					// A null stream means getContentWithProxyRetry has already recorded the
					// failure reason, so this branch only counts the retry.
					if (is == null) {
						logger.info("get-app-stream-failed");
						retryCount++;
						continue;
					}
					logger.info("download");
					// try-with-resources closes the S3 stream whether extraction succeeds or
					// throws.
					try ( InputStream zipIs = is) { 
						ZipUtil.openZipFile(appData.getDownloadTmpPath(), zipIs);
						ZipUtil.openSomeZipFile(appData.getDownloadTmpPath().toFile(), appData.getDownloadTmpPath(), true);
					} catch (IOException | IllegalStateException e){
						logger.info("download-failed");
						loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADDISK);
						loggingUtil.setMessage("open zip file to download tmp folder failure. ");
						loggingUtil.setReasonException(e);
						retryCount++;
						continue;
					}
					logger.info("move-to-production");
					try{
						// The move uses up the tmp folder, and the next attempt or target
						// recreates it at the start of its cleanup step.
						FileUtils.moveDirectory(appData.getDownloadTmpPath().toFile(), applicationFolderPath.toFile());
					} catch(IOException e){
						logger.info("move-to-production-failed");
						loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADDISK);
						loggingUtil.setMessage("copy download tmp folder tree to download app folde failure. ");
						loggingUtil.setReasonException(e);
						retryCount++;
						continue;
					} 
					logger.info("completed");
					successDownload = true;
				}
				// All attempts failed; only now is the last recorded reason logged, and the run
				// ends without trying later targets.
				if ( successDownload == false ){
					logger.info("logging");
					loggingUtil.logging();
					return;
				}
				// A null directory filter keeps the search to the top level of the application
				// folder.
				Collection<File> sysmanZips = FileUtils.listFiles(
						applicationFolderPath.toFile(),
						FileFilterUtils.nameFileFilter("sysman.zip"),
						null);
				// With no sysman.zip, the method returns and ends the whole run, so any later
				// targets are not downloaded.
				if(sysmanZips == null || sysmanZips.size() == 0){
					logger.debug("not fount sysman.zip. downloaderService job complete.");
					return;
				}else if(sysmanZips.size() > 1){
					loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADDISK);
					loggingUtil.setMessage("There were multiple sysman folder. ");
					loggingUtil.setReasonException(null);
					loggingUtil.logging();
					return;
				}
				// The zip is installed under the data top path; on failure, updateSysman has
				// already set the reason that logging() reports.
				boolean successUpdateSysman = ModuleDeployer.updateSysman(sysmanZips.iterator().next(), new File(appData.getDataTopPath()), loggingUtil);
				if(successUpdateSysman){
					logger.debug("download and sysman update is success. downloaderService job complete.");
					// Exactly one sysman.zip was installed, so the loop moves on to the next
					// target.
					continue;
				}else{
					loggingUtil.logging();
					return;
				}
			} catch (InterruptedException e) {
				logger.debug("downloaderService job is interrupted.");
				return;
			}
		}
	}
	
	/**
	 * Tries the download once; on HTTP 407 it switches the proxy authentication method, builds a
	 * new client and tries once more. Returns null after recording the reason on loggingUtil for
	 * any failure.
	 */
	private InputStream getContentWithProxyRetry(String region, String bucket, String key,AmazonS3 client){
		try{
			return getObjectContent(client, bucket, key);
		}catch(AmazonServiceException ase){
			if(ase.getStatusCode() == HttpURLConnection.HTTP_PROXY_AUTH){ //Proxy Auth Error
				try{
					// This toggles a static setting in ProxyInfoService, so the switch also
					// applies to every later client that getClient builds.
					proxy.changeProxyMethod();
					AmazonS3 newclient = getClient(region);
					if (newclient == null) {
						logger.debug("Can not create Amazon S3 client(second).");
						return null;
					}
					return getObjectContent(newclient, bucket, key);
				}catch(AmazonServiceException ase2){
					String message = "";
					if(ase2.getStatusCode() == HttpURLConnection.HTTP_PROXY_AUTH){
						logger.debug("Can not proxy authentication.");
						message = "Can not proxy authentication to S3 download.";
					}else{
						message = "server side error status[" + ase2.getStatusCode() + "]";
					}
					loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADNETWORK);
					loggingUtil.setMessage(message + http.errorLogging(ase2));
					loggingUtil.setReasonException(ase2);
				}catch(AmazonClientException ace){
					logger.error("[E001-06] 2nd try failure. Error Message: " + ace.getMessage(), ace);
					loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADNETWORK);
					loggingUtil.setMessage("2nd try failure. Error Message: " + ace.getMessage());
					loggingUtil.setReasonException(ace);
				}
				return null;
			}
			// Any other service error status, such as 403 or 404, gets no second try.
			loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADNETWORK);
			loggingUtil.setMessage("server side error status["+ ase.getStatusCode()+"]" + http.errorLogging(ase));
			loggingUtil.setReasonException(ase);
		}catch(AmazonClientException ace){
			logger.error("[E001-06] first try failure. Error Message: " + ace.getMessage(), ace);
			loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_BADNETWORK);
			loggingUtil.setMessage("first try failure to get credentials. Error Message: " + ace.getMessage());
			loggingUtil.setReasonException(ace);
		}
		return null;
	}
	
	/**
	 * Returns null when no token or mail address gives usable credentials; the caller counts that
	 * as a failed attempt.
	 */
	private AmazonS3 getClient(String region){
		AuthResult authResult = new AuthResult(false,false);
		String token = this.signInfoRepo.getUpdateToken();
		String decryptToken = null;
		if(token != null){
			decryptToken = EncryptUtil.decrypt(token);
		}
		// The region is set on the shared AuthService before the auth calls.
		this.authService.setRegion(region);
		// If already authentication is success using update token, authentication is skip. 
		if(decryptToken != null){
			authResult = authService.cognitoAuth(decryptToken);
		}
		// This is reached when no update token is stored, or when Cognito rejected it; the
		// mail-address login then supplies a new token.
		if(!authResult.isSuccess()){
			//認証に失敗したからといってupdateTokenを削除する必要はない。
			logger.debug("Start authentication with mail address.");
			String mailAddress = this.signInfoRepo.getMailAddress();
			if(mailAddress == null){
				logger.warn("No mail address or refreshToken in the repository.");
				return null;
			}
			authResult = this.authService.auth(mailAddress);
			// AUTH_FAILURE and AUTH_REJECT are treated as authentication failure; any other value
			// continues with the token from the mail-address result.
			switch(authService.errorHandleAuthServiceResult(authResult)){
			case AuthService.AUTH_FAILURE:
			case AuthService.AUTH_REJECT:
				logger.error("[E002-20] Download Authentication error.");
				return null;
			default:
				// Do nothing.
			}
			decryptToken = authResult.getToken();
		}
		// Either token source is exchanged for temporary AWS session credentials.
		Credentials cred = this.authService.getCredentials(decryptToken);
		if(cred == null){
			logger.error("[E002-20] Invalid refresh token.");
			return null;
		}
		BasicSessionCredentials credentials = new BasicSessionCredentials(
				cred.getAccessKeyId(), cred.getSecretKey(),cred.getSessionToken());
		ClientConfiguration clientConfig = new ClientConfiguration();
		clientConfig.setProtocol(Protocol.HTTPS);
		// The connection timeout is in milliseconds, so 10000 is 10 seconds.
		clientConfig.setConnectionTimeout(10000);
		proxy.setToClientConfiguration(clientConfig);
		// s3Endpoint contains a %s that is filled with the target's region.
		String endpoint = String.format(s3Endpoint, region);
		AwsClientBuilder.EndpointConfiguration endpointConfiguration = new AwsClientBuilder.EndpointConfiguration(endpoint, region);

		return AmazonS3ClientBuilder.standard()
					.withCredentials(new AWSStaticCredentialsProvider(credentials))
					.withClientConfiguration(clientConfig)
					.withEndpointConfiguration(endpointConfiguration)
					.build();
	}
	
	public InputStream getObjectContent(AmazonS3 client, String bucketName, String key) throws SdkClientException, AmazonServiceException{
		logger.debug("s3w getObjectContent " + bucketName+"/ "+key);
		S3Object s3Object = client.getObject(bucketName, key);
		return s3Object.getObjectContent();
	}
	
	
	/**
	 * Splits the name at the first underscore: for example "tool_2.0.1" gives ["tool", "2.0.1"].
	 */
	public List<String> getVersionAndApplicationName(String key){
		String filename = StringUtil.trimPrefix(key);
		int firstDeli = filename.indexOf("_");
		// Returns null when there is no underscore, when it is the first character, or when it is
		// the last character, so neither part can be empty.
		if(firstDeli < 1 || firstDeli >= filename.length()-1) 	return null;
		
		List<String> nameParts = new ArrayList<String>();
		byte[] appByte = filename.substring(0,firstDeli).getBytes();
		byte[] versionByte = filename.substring(firstDeli+1,filename.length()).getBytes();
		
		nameParts.add(new String(appByte));
		nameParts.add(new String(versionByte));
		return nameParts;
	}

}
