/*
 * Runs a thread that binds a UDP socket on a free port, then, each time getSock replaces that
 * socket, reads one datagram from the new socket, unmasks it with XorClientData and sends the
 * result to UOTClient.LocalAstAddress. The port counter, socket, call count and change flag are
 * static, so every caller shares them.
 */
package com.jalrato.optima;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UDPSockPool extends Thread {
	private static int sockPort = 20000;
	private static DatagramSocket ds=null;
	private static int count=0;
	private boolean	running = false;
	private static Object _lock=new Object();
	private static boolean sockChanged=false;
	
	
	@Override
	public void run() {
		running = true;
		byte[] data = new byte[8 * 1024];
        DatagramPacket dp=new DatagramPacket(data, data.length);
        while (running) {
        	try{
        		// Ports that fail to bind are skipped; after 64999 the counter wraps back to
        		// 20000.
        		ds=new DatagramSocket(sockPort++);
        		if (sockPort==65000) sockPort=20000;
        		break;
        	}catch(SocketException se){
        		continue;
        	}
        }
        
        while (running) {
        	try {
				synchronized (_lock) {
					while (!sockChanged && running) _lock.wait();
					sockChanged=false;
				}
				if (running){
					ds.receive(dp);
					if (running){
						byte[] sendData=XorClientData(dp.getData(),dp.getLength());
						if (sendData!=null){
							ds.send(new DatagramPacket(sendData,sendData.length,UOTClient.LocalAstAddress));
						}
					}else
						break;
				}
				else
					break;
			} catch (IOException | InterruptedException e) {
				continue;
			}
        }
	}

	public static byte[] XorClientData(byte[] input,int len){
		// The first 4 + keys.length bytes are a header and input of that length or less gives
		// null. With a 4-byte key and len 20: 12 bytes result, data[5] = input[13] ^ input[5].
		if (len-UOTClient.keys.length-4<=0) return null;
		byte[] data=new byte[len-UOTClient.keys.length-4];
		int j=0; 
		for (int i=UOTClient.keys.length+4;i<len;i++){
			data[j]=(byte) (input[i] ^ (input[(j%UOTClient.keys.length)+4]));
			j++;
		}
		return data;
	}

	public static DatagramSocket getSock(){
		// Calls one to three return the current socket; the fourth closes it, binds the next port,
		// wakes run and resets the count.
		if (count==3){
			ds.close();
			while (true){
				try {
					ds=new DatagramSocket(sockPort++);
					if (sockPort==65000) sockPort=20000;
					break;
				} catch (SocketException e) {
					continue;
				}
			}
			synchronized (_lock) {
				sockChanged=true;
				_lock.notify();
			}
			count=0;
			return ds;
		}else{
			count++;
			return ds;
		}
	}
	public void close(){
		running=false;
		interrupt();
		// Closing the socket ends a blocked receive, so run sees running false and exits.
		if (ds!=null) ds.close();
		synchronized (_lock) {
			_lock.notify();
		}
	}
}
