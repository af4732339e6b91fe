/*
 * A UDP test endpoint: run binds a socket to UOTClient.LocalAstAddress, starts the inner sender
 * thread on that same socket, then keeps receiving into one reused 2048-byte buffer and drops the
 * data. Both loops poll the shared running flag, and close clears it and closes the socket.
 */
package com.jalrato.test;

import com.jalrato.optima.UOTClient;
import com.jalrato.util.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestServer extends Thread {

	public static Logger logger = LogManager.getLogger(TestServer.class);
	/**
	 * Volatile so a false written by close on another thread is seen by both loops.
	 */
	public volatile boolean running = false;
	DatagramSocket sock = null;

	@Override
	public void run() {
		running = true;
		byte[] data = new byte[2048];
		DatagramPacket dp = new DatagramPacket(data, data.length);
		try {
			sock = new DatagramSocket(UOTClient.LocalAstAddress);
		} catch (SocketException e) {
			logger.fatal(e);
		}
		DataGen dg = new DataGen();
		if (sock != null) dg.start();
		// If binding failed, sock stays null, DataGen is not started and the loop is skipped.
		while (running && sock != null) {
			try {
				sock.receive(dp);
			} catch (IOException e) {
				logger.fatal(e);
			}
		}
	}

	public void close() {
		running = false;
		this.interrupt();
		// Closing the socket makes a blocked receive throw, which is logged before the loop sees
		// running is false.
		if (sock != null) {
			sock.close();
		}
	}

	// Sends numbered random payloads to the client's local bind address
	private class DataGen extends Thread {

		public DataGen() {
		}

		@Override
		public void run() {
			int i = 0;
			InetSocketAddress inet = new InetSocketAddress(UOTClient.localBindIP, UOTClient.localBindPort);
			while (running) {
				try {
					// nextInt(1300) gives a length from 0 to 1299.
					int len = Math.abs(new Random().nextInt(1300));
					byte[] bStr = Util.randomAlphaNumeric(len);
					String bufStr = new String(bStr);
					// The counter prefix numbers packets, so the third packet starts with "2:".
					bufStr = i++ + ":" + bufStr;
					byte[] buf = bufStr.getBytes();
					DatagramPacket dp = new DatagramPacket(buf, buf.length);
					dp.setSocketAddress(inet);
					sock.send(dp);
					Thread.sleep(10);
				} catch (InterruptedException | IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
