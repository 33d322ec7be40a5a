/*
 * Uploads collected log files to an Amazon S3 bucket on a background thread. Callers hand files to
 * sendLogfile, which queues them and starts the worker thread. run reads the sign-up data from the
 * registry, drains the queue into a map keyed by file name and uploads each file through
 * sendToAmazonS3. For each file, getClient authenticates and builds a new S3 client from temporary
 * credentials, and putObjectWithShaping names and stores the object. The sign model and the upload
 * counter are shared by these steps, so run must set sign before any upload.
 */
package com.velralio.device.log.collector.transport;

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
import com.velralio.device.log.collector.common.util.DialogUtils;
import com.velralio.device.log.collector.common.util.EncryptUtil;
import com.velralio.device.log.collector.common.util.RegistoryException;
import com.velralio.device.log.collector.data.AppData;
import com.velralio.device.log.collector.data.ModuleCode;
import com.velralio.device.log.collector.data.model.SignInfoModel;
import com.velralio.device.log.collector.data.repository.SignInfoRepository;
import com.velralio.device.log.collector.service.AuthResult;
import com.velralio.device.log.collector.service.AuthService;
import com.velralio.device.log.collector.service.ProxyInfoService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LogTransporter implements Runnable {

	@Autowired
	ProxyInfoService proxy;

	@Autowired
	AuthService authService;

	@Autowired
	private DialogUtils dialogUtils;

	@Value("${aws.region}")
	private String region;

	@Value("${aws.s3.endpoint}")
	private String endpoint;

	@Value("${aws.s3.log.bucket}")
	private String bucketname;

	/**
	 * Worker that runs this object's run method; it is replaced by a new Thread once terminated,
	 * because a Java thread can be started only once.
	 */
	private Thread thread;
	/**
	 * Set by stop; the drain loop in run checks it before taking each queued file.
	 */
	private boolean isInterrupted=false;
	/**
	 * Proxy Authentication Required status; an S3 error with this code triggers one proxy reload
	 * and retry in sendToAmazonS3.
	 */
	private static int HTTP_STATUS_407 = 407;
	private ConcurrentLinkedQueue<File> filesQueue;
	/**
	 * Sequence number at the end of each uploaded object name; it rises by one only after a put
	 * completes and is kept across runs for the life of this instance.
	 */
	private int countupNumber = 0;
	/**
	 * Sign-up data read in run and used by getClient and putObjectWithShaping; getClient may set
	 * its shop ID.
	 */
	private SignInfoModel sign;


	public LogTransporter() {
		thread = new Thread(this);
		filesQueue = new ConcurrentLinkedQueue<File>();
	}

	public void join() throws InterruptedException {
		System.out.println("LogTransporter join");
		thread.join();
		System.out.println("LogTransporter wakeup");
	}

	public void stop() {
		System.out.println("stop LogTransporter is recepted.");
		isInterrupted = true;
		thread.interrupt();
	}


	/**
	 * Queues the file and starts the worker. A terminated thread is replaced first, and when the
	 * thread is already running, start throws IllegalThreadStateException, which is ignored.
	 */
	public synchronized void sendLogfile(File item) {
		filesQueue.add(item);
		try {
			if( thread.getState() == Thread.State.TERMINATED ) {
				System.out.println("thread renew.");
				thread = new Thread(this);
			}
			thread.start();
		} catch( IllegalThreadStateException e ) {
		}
	}

	@Override
	public void run() {
		try {
			// signup情報取得実行
			sign = new SignInfoModel();
			// Sign-up data is read again on each run; without a mail address the method returns
			// before draining, so queued files stay in the queue.
			SignInfoRepository.readFromReg(sign);

			if(sign.getMailAddress()== null) {
				System.out.println("not Signup.");
				return;
			}
		}
		catch(RegistoryException e) {
			// Element 0 of a fresh Throwable's stack trace is this statement's frame in run, so
			// its line number is appended to the module code and message shown in the error
			// dialog.
			StackTraceElement throwableStackTraceElement = new Throwable().getStackTrace()[0];
			dialogUtils.showErrorMessageAsync( DialogUtils.LocalizedMessage.E007_REGISTRY_READ_FAILED, ModuleCode.M17_SENDSYSTEMLOG.getCode() + e.getMessage()+ "-" + throwableStackTraceElement.getLineNumber());
			return;
		}
		
		try{
			// Keying by file name drops duplicates: if the same name is queued twice, only the
			// File queued last is uploaded.
			Map<String, File> files = new HashMap<String, File>();
			File queueitem = null;
			// poll returns null once the queue is empty, which ends the drain; a stop request ends
			// it early and leaves the remaining files queued.
			while( !isInterrupted &&  (queueitem = filesQueue.poll()) != null ) {
				files.put(queueitem.getName(),queueitem);
			}
			Set<String> items = files.keySet();
			for(String name : items ) {
		        File item = files.get(name);
				try {
					// False means no client could be built, the shop ID was missing or an S3 error
					// was caught; the loop still goes on to the next file.
					boolean result = sendToAmazonS3(item);
					System.out.println( "file[" + item.getName() + "] send (" + ( result == true ? "success" : "failed" ) + ")");
				} catch (IOException e) {
					System.out.println("target logfile read error.[" + item.getName() + "]");
					e.printStackTrace();
				}
			}
		} catch( InterruptedException e ) {
			System.out.println("LogTransport is interrupted stopping." + e.toString());
			isInterrupted = true;
			return;
		} finally {
			System.out.println("LogTransport is done.");
		}
	}


	/**
	 * Tries the stored update token first, decrypting it and passing it to cognitoAuth. If there
	 * is no token or that fails, it authenticates with the mail address, takes the returned token
	 * and stores the returned shop ID encrypted in sign. The token is then exchanged for temporary
	 * session credentials; either failure returns null.
	 */
	private AmazonS3 getClient () {
		AuthResult authResult = new AuthResult(false, false);
		String decryptToken = null;
		if(sign.getUpdateToken() != null) {
			decryptToken = EncryptUtil.decrypt(sign.getUpdateToken(), true);
			}
		if (decryptToken != null) {
			authResult = authService.cognitoAuth(decryptToken, true);
		}
		if (!authResult.isSuccess()) {
			// tokenを取得できなかった場合、Mailアドレスでの認証で再接続を行う
			System.out.println("Start authentication with mail address.");
			authResult = authService.auth(sign.getMailAddress(), true);
			if (!authResult.isSuccess()) {
				// MailアドレスでのAmazon S3接続失敗
				System.out.println("Authentication error.");
				return null;
			} else {
				// MailアドレスでAmazon S3接続成功した場合
				decryptToken = authResult.getToken();
				sign.setShopID(EncryptUtil.encrypt(authResult.getShopId()));
			}
		}
		Credentials cred = authService.getCredentials(decryptToken, true);
		if( cred == null) {
			System.out.println("Invalid refresh token.");
			return null;
		}
		BasicSessionCredentials credentials = new BasicSessionCredentials(
				cred.getAccessKeyId(), 
				cred.getSecretKey(), 
				cred.getSessionToken());
		// HTTPS with a 10000 ms connection timeout; ProxyInfoService then applies its proxy
		// settings to the same configuration.
		ClientConfiguration clientConfig = new ClientConfiguration();
		clientConfig.setProtocol(Protocol.HTTPS);
		clientConfig.setConnectionTimeout(10000);
		proxy.setToClientConfiguration(clientConfig);

		AwsClientBuilder.EndpointConfiguration endpointConfiguration = new AwsClientBuilder.EndpointConfiguration(endpoint, region);
		return AmazonS3ClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(credentials))
				.withClientConfiguration(clientConfig)
				.withEndpointConfiguration(endpointConfiguration)
				.build();
	}

	/**
	 * Returns true only when the object was put. A 407 from S3 makes it reload the proxy setup
	 * with changeProxyMethod and try once more with a new client; any failure in that retry is
	 * logged and leaves the result false.
	 */
	private boolean sendToAmazonS3(File item) throws  InterruptedException, IOException{
		boolean result = false;
		try {
			AmazonS3 client = getClient();
			if( client != null ) {
				result = putObjectWithShaping(item, client);
			} else {
				System.out.println("Can not create Amazon S3 client.");
			}
		} catch (AmazonServiceException ase) {
			if( ase.getStatusCode() == HTTP_STATUS_407 ) {
				try {
					// 一旦proxy設定をリロードする
					proxy.changeProxyMethod();
					AmazonS3 client = getClient();
					if( client != null ) {
						result = putObjectWithShaping(item, client);
					} else {
						System.out.println("Can not create Amazon S3 client.");
					}
				} catch( Exception e2 ) {
					System.out.println("with proxy access failue.");
					e2.printStackTrace();
				}
			} else {
				System.out.println("non proxy access failue.");
				ase.printStackTrace();
			}
		} catch (AmazonClientException ace) {
			System.out.println("Error Message: " + ace.getMessage());
			ace.printStackTrace();
		}
		return result;
	}

	/**
	 * Builds the key LOG_{shop ID}_{computer name}_{17-digit timestamp to the
	 * millisecond}_{counter}.log, decrypting the shop ID from sign; after two earlier successful
	 * puts the counter part is 2. Returns false without uploading when no shop ID is known.
	 */
	private boolean putObjectWithShaping(File filepath, AmazonS3 client) throws SdkClientException, AmazonServiceException {
		// ファイル名規約：LOG_{ShopID}_{端末ID}_{yyyyMMddHHmmssSSS}_{通番}.log
		if (sign.getShopID() == null)
			return false;

		// ファイル名
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String timestamp = sdf.format(Calendar.getInstance().getTime());

		String fileName = "LOG" + "_" +
						  EncryptUtil.decrypt(sign.getShopID(), true) + "_" +
						  AppData.getComputerNameForFilename() + "_" + timestamp + "_" + countupNumber + ".log";

		client.putObject(bucketname, fileName, filepath);
		// Reached only when putObject did not throw, so failed uploads do not use up a sequence
		// number.
		countupNumber++;
		return true;
	}
}
