/*
 * Listens for UDP datagrams on a port read from AppData, in a thread that start creates, and
 * passes each packet with its source port to a new UdpSender before waiting again. stop clears the
 * run flag and closes the socket, which ends the blocking receive. The thread's finally block also
 * closes the socket, and both paths hold the lock, so the socket is closed and nulled only once. A
 * null recvSocket is what start and stop treat as stopped.
 */
package com.velralio.device.log.collector.foranajet.udp;

import com.velralio.device.log.collector.data.AppData;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * UDPのレシーバークラス
 *
 */
@Component
public class UdpReceiver implements Runnable {

	/** UDP通信ログ */
	static private AppLogger logger = new AppLogger(UdpReceiver.class);

	@Autowired
	AppData appData;

	/** 受信データバッファのデフォルトサイズ */
	private static final int RECEIVE_BUFFER = 128;

	/**　ロック用変数 */
	private final Object lock = new Object();

	/**　スレッドの継続状態　*/
	private boolean isRunning = true;

	/**　UDPの受信ソケット　*/
	private DatagramSocket recvSocket = null;

	/**　UDP受信ポート（初期値） */
	private int recvPort = 50001;

	/**
	 * コンストラクタ
	 */
	public UdpReceiver() {
	}

	/**
	 * UDPの受信ソケットを開始する。
	 */
	public void start() {
		// The port is read again on each call, even when the call then returns because a socket is
		// still open.
		recvPort = appData.getUdpReceiverPort();
		if (recvSocket != null) {
			logger.warn("Already started.");
			return;
		}
		// A receiver stopped before runs its loop again.
		isRunning = true;
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * 受信ポートをクローズして、停止する。
	 */
	public void stop() {
		if (recvSocket == null) {
			logger.warn("Already stopped.");
			return;
		}
		isRunning = false;
		synchronized (lock) {
			if (null != recvSocket) {
				recvSocket.close();
				recvSocket = null;
			}
		}
	}
	/**
	 * 保守機からUDP受信及びデータ処理をする。
	 */
	@Override
	public void run() {
		try {
			// If the port cannot be bound, for example when it is already in use, this throws
			// SocketException, which is logged below.
			recvSocket = new DatagramSocket(recvPort);
			logger.info("Receive udp wait.");
			while (isRunning) {
			    // A new 128-byte buffer for each packet keeps the next receive from overwriting
			    // data handed to the sender; longer datagrams are cut to 128 bytes.
			    byte[] recvMsg = new byte[RECEIVE_BUFFER];
                /*
                 * UDPデータを受信する
                 */
                DatagramPacket recvPacket = new DatagramPacket(recvMsg, recvMsg.length);
                try {
                    recvSocket.receive(recvPacket);
                } catch (SocketTimeoutException te) {
                    continue;
                } catch (SocketException se) {
                    // Closing the socket from stop makes receive throw SocketException, so this
                    // normal exit is logged only at debug level.
                    logger.debug("", se);
                    break;
                } catch (Exception e){
                    logger.error("[E012-01] Exception is occured.", e);
                    break;
                }
                InetAddress recvAddr = recvPacket.getAddress();
                logger.info("Recv srcAddr=" + recvAddr.getHostAddress() + " srcPort=" + recvPacket.getPort()+ " dstPort=" + recvPort);
                /*
                 * UDP Sender処理を実行する。
                 */
                UdpSender sender = new UdpSender(recvPacket, recvMsg, recvPacket.getPort());
                sender.send();

            }
		} catch (SocketException e) {
			logger.error("[E012-01] Socket error.", e);
		} finally {
			synchronized(lock) {
				if (null != recvSocket) {
					recvSocket.close();
					recvSocket = null;
				}
			}
		}
	}
}
