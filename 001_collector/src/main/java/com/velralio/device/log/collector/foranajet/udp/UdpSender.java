/*
 * Answers one UDP request on its own thread. The first byte must be 1, and bytes 4 to 7 are copied
 * as the transaction code into an 8-byte reply whose first byte is 2. The reply goes to the
 * requester's address at the configured port, sent from a new socket. Before sending, a local IPv4
 * address in the requester's subnet must be found; without one, no reply is sent. Each instance
 * owns a single thread, so it sends at most once.
 */
package com.velralio.device.log.collector.foranajet.udp;

import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

/**
 * UDPパケット送信
 *
 */
public class UdpSender implements Runnable {

	private static AppLogger logger = new AppLogger(UdpSender.class);

	private static final int RECV_MSG_LEN = 8;
	private static final int TRANSACTION_SIZE = 4;
	private static final int TRANSACTION_OFFSET = 4;	// data[0]=OfeCode, data[1..3]=immediateval
	private static final int RECEIVE_OPERATION_CODE = 1;
	private static final int SEND_OPERATION_CODE = 2;

	// 受信パケット
	private DatagramPacket recvPacket;
	/**
	 * Receive buffer whose first getLength() bytes are valid. It must hold at least 8 bytes,
	 * because indexes 4 to 7 are read even when the length check fails.
	 */
	private byte[] recvMsg;

	// 送信パケットのポート
	private int sendPort;

	// スレッド
	private Thread thread;

	// コンストラクタ
	public UdpSender(DatagramPacket recvPacket, byte[] recvMsg, int sendPort) {
		this.recvPacket = recvPacket;
		this.recvMsg = recvMsg;
		this.sendPort = sendPort;
		// Only built here; the thread is started by send, so the receive loop is not blocked.
		this.thread = new Thread(this);		// パケット送信メッコードをスレッド実装。受信待ち受けをブロックしないように非同期で実行。
	}

	/**
	 * スレッド起動。
	 */
	public void send() {
		try {
			// A second call throws IllegalThreadStateException, which is only logged.
			this.thread.start();
		} catch (IllegalThreadStateException e) {
			logger.warn("Already thread started.");
		}
	}

	/**
	 * スレッド内での処理。<br>
	 * パケット受信の応答パケットを送信する。<br>
	 */
	@Override
	public void run() {

		// 受信パケット送信元アドレス
		InetAddress recvAddr = this.recvPacket.getAddress();

		// 受信パケットのデータ長
		int recvLen = this.recvPacket.getLength();

		// パケット内容をすべてDEBUGログ出力する。
		StringBuffer sb = new StringBuffer();
		for (int idx = 0; idx < recvLen; idx++) {
			// Masking gives the unsigned value, so byte -1 prints as "ff".
			int i = this.recvMsg[idx] & 0x000000ff;
			sb.append(String.format("%02x ", i));
		}
		logger.debug("Recv[" + sb.toString() + "]");

		// Operation Codeチェック(Requestのみ対応)
		if (RECEIVE_OPERATION_CODE != this.recvMsg[0]) {
			logger.warn("Invalid operation code. =" + this.recvMsg[0]);
			return;
		}

		// パケット長チェック
		if (RECV_MSG_LEN != recvLen) {
			// A wrong length only warns, and processing goes on.
			logger.warn("Invalid recv data length. =" + recvLen);
		}

		// 受信パケットのTransaction codeを取得
		byte transactionCode[] = new byte[TRANSACTION_SIZE];
		for (int idx = 0; idx < TRANSACTION_SIZE; idx++) {
			// Copies request bytes 4 to 7 into the reply's transaction field.
			transactionCode[idx] = this.recvMsg[idx + TRANSACTION_OFFSET];
		}

		// 送信パケットの送信元アドレスを取得する。
		InetAddress srcAddr = getCurrentIPAddr(recvAddr);
		// No local address in the requester's subnet means no reply is sent.
		if (null == srcAddr) {
			logger.warn("Invalid network setting.");
			return;
		}

		// 送信パケットの生成
		byte sendMsg[] = new byte[RECV_MSG_LEN];
		// Reply bytes 1 to 3 stay zero.
		sendMsg[0] = SEND_OPERATION_CODE;
		// データ取得
		sendMsg[TRANSACTION_OFFSET] = transactionCode[0];
		sendMsg[TRANSACTION_OFFSET + 1] = transactionCode[1];
		sendMsg[TRANSACTION_OFFSET + 2] = transactionCode[2];
		sendMsg[TRANSACTION_OFFSET + 3] = transactionCode[3];
		
		// パケットの生成
		DatagramPacket sendPacket = new DatagramPacket(sendMsg, sendMsg.length, recvAddr, this.sendPort);
		
		// パケット内容をすべてDEBUGログ出力する。
		StringBuffer ssb = new StringBuffer();
		for (int idx = 0; idx < sendMsg.length; idx++) {
			int i = sendMsg[idx] & 0x000000ff;
			ssb.append(String.format("%02x ", i));
		}
		logger.debug("Send[" + ssb.toString() + "]");

		// パケット送信
		DatagramSocket sendSocket = null;
		try {
			// An unbound socket gets an ephemeral local port, and finally closes it on every path,
			// including the early return.
			sendSocket = new DatagramSocket();
			logger.info("Send dstAddr=" + srcAddr.getHostAddress() + " srcPort=" + sendSocket.getLocalPort() + " dstPort=" + this.sendPort);
			sendSocket.send(sendPacket);
		} catch (SocketException e) {
			logger.error("[E013-01] Socket error. ", e);
			return;
		} catch (IOException e) {
			logger.error("[E013-01] IO error. ", e);
		} finally {
			if (null != sendSocket) {
				sendSocket.close();
			}
		}
	}
	/**
	 * 送信元IPアドレス取得。<br>
	 * 受信パケットの送信元と同一のサブネットに属する自アドレスを取得する。<br>
	 *
	 * @return 送信元IPアドレス
	 */
	private static InetAddress getCurrentIPAddr(InetAddress ipAddr) {

		try {
			InetAddress ina;
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (null == interfaces) {
				logger.warn("Network interface cannot get.");
				return null;
			}
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
				for (InterfaceAddress ifa : interfaceAddresses) {
					ina = ifa.getAddress();
					if (ina instanceof Inet4Address) {
						// mapping networkaddress.
						String recvNet = getNetworkAddress(ipAddr, ifa.getNetworkPrefixLength());
						String net = getNetworkAddress(ifa.getAddress(), ifa.getNetworkPrefixLength());

						// equal subnet
						if (recvNet.equals(net)) {
							// The first IPv4 address whose network matches wins, in interface
							// enumeration order.
							return ina;
						}
					}
				}
			}
		} catch (SocketException e) {
			// An interface lookup error is treated like having no match.
			return null;
		}
		return null;
	}
	
	private static String getNetworkAddress(InetAddress ipAddr, int mask) {
		/** 1オクテットが取り得る値の数 (0xff + 1) */
		final long OCTET_VALUE_MAX = 0x100;
		final int OCTET_NUM = 4;
		
		long longIpAddr = 0;
		for (byte octet : ipAddr.getAddress()) {
			longIpAddr = longIpAddr * OCTET_VALUE_MAX + (octet & 0x000000ff);
		}

		// generate mask address.
		long maskAddr = 0;
		for (int idx = 0; idx < Integer.SIZE; idx++) {
			// Builds a 32-bit mask with the top bits set. Prefix 24 gives 0xFFFFFF00, prefix 0
			// gives 0, and 32 or more gives all ones.
			maskAddr = maskAddr * 2 + ((mask > idx) ? 1 : 0);
		}
		
		// generate network address.
		long net = longIpAddr & maskAddr;

		// set every octet values.
		long netAddr[] = new long[OCTET_NUM];
		for (int idx = 0; idx < OCTET_NUM; idx++) {
			netAddr[OCTET_NUM - idx - 1] = net % OCTET_VALUE_MAX;
			net /= OCTET_VALUE_MAX;
		}
		// pick up every octet values.
		return String.format("%d.%d.%d.%d", netAddr[0], netAddr[1], netAddr[2], netAddr[3]);
	}

}
