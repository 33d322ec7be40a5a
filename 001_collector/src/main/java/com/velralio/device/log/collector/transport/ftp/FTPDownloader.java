/*
 * Wraps an Apache Commons Net FTPClient to fetch, list and delete files on an FTP server. connect
 * must succeed before the other calls, which all use the same client, and close logs out and
 * disconnects it. Failures in get, listFiles and delete are logged at debug level and returned as
 * null, an empty array or false instead of exceptions.
 */
package com.velralio.device.log.collector.transport.ftp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FTPDownloader {
	private FTPClient client = new FTPClient();
	/**
	 * Shared empty result that listFiles returns when listing throws.
	 */
	private final static FTPFile[] nonFiles = new FTPFile[0];
	/**
	 * Replaces the default client; call it before connect, since every other method works on
	 * whichever client is set.
	 */
	public void setClient(FTPClient client) {
		this.client = client;
	}
	private static final Logger logger = LoggerFactory.getLogger("StandardLog");

	/**
	 * Returns true or throws. A non-positive reply to the connection, or a refused login,
	 * disconnects the client and raises IOException. After login it switches to passive mode,
	 * binary transfers and the given data timeout, which FTPClient takes in milliseconds.
	 */
	public boolean connect( String hostname, int portNo, String user, String pass, String enc, int conncetTimeout, int dataTransportTimeout ) throws SocketException, IOException {
		if( enc != null) {
			client.setControlEncoding(enc);
		}
		client.setConnectTimeout(conncetTimeout);
		client.connect(hostname,portNo);
		// After connection attempt, you should check the reply code to verify success.
		if( !FTPReply.isPositiveCompletion(client.getReplyCode())) {
			client.disconnect();
			throw new IOException("Ftp not Connected ReplyCode=" + client.getReplyCode());
		}

		if (!client.login(user, pass)) {
			client.logout();
			client.disconnect();
			throw new IOException("login failed");
		}

		// passive mode
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);

		// タイムアウト時間を設定する。
		client.setDataTimeout(dataTransportTimeout);

		return true;
	}

	public boolean close() throws IOException {
		if(client != null && client.isConnected()) {
			try {
				client.logout();
			} finally {
				// The socket is closed even when the server has already dropped the session.
				client.disconnect();
			}
		}
		return true;
	}

	/**
	 * Reads the whole file into memory and returns the stream, or null if retrieveFile reports
	 * failure or throws. The path is the directory and file name joined with a slash.
	 */
	public ByteArrayOutputStream get( String srcDirName, String srcFileName ) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			String srcFullPath = srcDirName + "/" + srcFileName;
			client.setBufferSize(1024 * 1024);
			boolean result = client.retrieveFile(srcFullPath, out);
			if( result ) {
				return out;
			}
			out.close();
		} catch( Exception e ) {
			logger.debug( "FTP get[" + srcFileName + "] failure.", e );
			try {
				out.close();
			} catch (IOException e1) {
			}
		}
		return null;
	}

	public FTPFile[] listFiles(String srcDirName) {
		FTPFile[] files = null;
		try {
			files = client.listFiles(srcDirName);
		} catch (Exception e) {
			logger.debug("FTP list get failure.", e);
			files = nonFiles;
		}
		return files;
	}

	/**
	 * A null entry counts as size 0.
	 */
	public long getFileSize(FTPFile fileInfo) {
		if (fileInfo != null) {
			return fileInfo.getSize();
		}
		return 0;
	}

	/**
	 * Returns true whenever deleteFile completes without throwing, whatever it reports.
	 */
	public boolean delete(String srcDirName, String srcFileName) {
		try {
			client.deleteFile(srcDirName + "/" + srcFileName);
			return true;
		} catch (Exception e) {
			logger.debug("FTP delete file [" + srcFileName + "] failure.", e);
			return false;
		}
	}
}
