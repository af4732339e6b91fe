/*
 * Bridges UDP and TCP on one selector thread. Datagrams arriving on a local UDP socket get a
 * two-byte big-endian length prefix and go to writeSelectorThread for sending to the remote
 * servers. Bytes read from the server TCP sockets are split back into packets and sent as
 * datagrams to UOTClient.LocalAstAddress. run first opens TCPSockCount server connections
 * round-robin over remoteIP, then loops on select. Each key carries a SocketAttachment that tells
 * UDP from TCP and, for TCP, keeps the framing state between reads. Every server connection is
 * torn down and reopened in two cases: no TCP data has arrived for TCP_TIMEOUT_MILLI when a
 * datagram comes in, or writeSelectorThread.addData returns 0. close stops the loop and closes
 * every channel and the selector.
 */
package com.jalrato.optima;

import com.jalrato.util.Util;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class MainSelectorThread extends Thread {
	public enum SocketType {
		SERVER_SOCK_UDP, SERVER_SOCK_TCP, CLIENT_SOCK_UDP
	}

	/**
	 * Largest framed packet. Incoming UDP payload may be at most MAX_PACKET_LEN - PACKET_LEN_SIZE
	 * (1498) bytes, so payload plus prefix fits pktBuffer.
	 */
	public static final int MAX_PACKET_LEN = 1500;
	public static final int PACKET_LEN_SIZE = 2;
	/**
	 * The constructor overwrites this from UOTClient.tcp_timeout_sec, converting seconds to
	 * milliseconds.
	 */
	public int TCP_TIMEOUT_MILLI = 15000;

	public static Logger logger = LogManager.getLogger(MainSelectorThread.class);
	static long startTime = System.currentTimeMillis();

	/**
	 * Arrival times of the last datagram and of the last TCP data; the gap between them drives the
	 * reconnect check in run.
	 */
	private long LastUDPReceiveTime;
	private long LastTCPReceiveTime;

	String localBindIP;
	int localBindPort;
	String remoteIP[];
	/**
	 * Round-robin cursor into remoteIP. It advances after every connection attempt, whether or not
	 * it succeeds, and keeps its value across reconnects.
	 */
	int remoteIPIndex = 0;
	int remotePort;
	Selector selector;
	int TCPSockCount;
	DatagramChannel clientSock;

	/**
	 * A TCP read whose bytes equal this array exactly is dropped and not decoded.
	 */
	byte[] MxTunnelDisconnect = new byte[] { 0x05, 0x04, 0, 0x01, 0x67, -0x03, -0x6d, -0x2c, 0x1f, -0x6f };

	volatile boolean running = false;
	int selectionIndex = 0;

	/**
	 * Keys of the live server connections. Entries are removed when a connection fails, and
	 * initConnection rebuilds the list after it is cleared.
	 */
	ArrayList<SelectionKey> listServerKeys;
	WriteSelectorThread writeSelectorThread;

	public MainSelectorThread(String localBindIP, int localBindPort, String[] remoteIP, int remotePort) {
		this.localBindIP = localBindIP;
		this.localBindPort = localBindPort;
		this.remoteIP = remoteIP;
		this.remotePort = remotePort;
		this.TCPSockCount = UOTClient.remoteTunConnectionCounter;
		this.TCP_TIMEOUT_MILLI =  UOTClient.tcp_timeout_sec  * 1000;

		listServerKeys = new ArrayList<SelectionKey>();
		// The writer thread is started before the selector and UDP socket are opened. The UDP
		// socket is registered for reads only. Any IOException here is only logged.
		writeSelectorThread = new WriteSelectorThread("WriteSelectorThread", UOTClient.delayedDrop, UOTClient.packetLossTolerance);
		writeSelectorThread.start();

		try {
			selector = SelectorProvider.provider().openSelector();
			clientSock = DatagramChannel.open();
			clientSock.configureBlocking(false);
			clientSock.socket().setReuseAddress(true);
			clientSock.bind(new InetSocketAddress(this.localBindIP, this.localBindPort));
			clientSock.register(selector, SelectionKey.OP_READ,
					new SocketAttachment(0, SocketType.CLIENT_SOCK_UDP));
		} catch (IOException e) {
			logger.fatal("MultiSock:", e);
		}
	}

	/**
	 * Loops until TCPSockCount connections exist, retrying the same index after each failure, so
	 * it blocks the selector thread while the servers are unreachable. Example, starting with the
	 * cursor at 0, with two addresses and three sockets that all succeed: addresses 0, 1, 0 are
	 * used and the cursor ends at 1.
	 */
	private void initConnection() {
		SelectionKey key = null;
		for (int i =  0; i < TCPSockCount; ++i) {
			key = addTCPSocket(i);
			remoteIPIndex = ( remoteIPIndex + 1 ) % remoteIP.length;
			if (key == null) {
				i--;
				logger.fatal("failed to connect remote serever...waiting...");

			} else {
				listServerKeys.add(key);
			}
		}

		//update timers
		LastUDPReceiveTime = System.currentTimeMillis();
		// Resetting both times keeps the timeout check from firing again straight after a
		// reconnect.
		LastTCPReceiveTime = System.currentTimeMillis();

	}

	public void printStatusLog() {
		if (selector.isOpen()) {
			logger.info("MainSelector is open with keys: " + this.selector.keys().size());
		} else {
			logger.info("MainSelector is closed.");
		}
	}

	@Override
	public void run() {
		this.setName("MultiSock");
		// connect to remote servers
		initConnection();

		running = true;
		int selected = 0;
		// One TCP read may hold several framed packets, hence 8192 bytes.
		ByteBuffer readBuffer =ByteBuffer.allocate(8192) ;
		// Reused for every outgoing packet in both directions; sized to the largest framed packet.
		ByteBuffer pktBuffer = ByteBuffer.allocate(MAX_PACKET_LEN);

		while (running) {
			try {
				// Blocks until a channel is readable or close calls wakeup; after a wakeup running
				// is false and the loop ends.
				selected = this.selector.select();
			} catch (IOException e1) {
				logger.trace("selector.select", e1);
			}

			if (selected != 0 && running) {//Check if something has been woke up
				if (UOTClient.debug) {
					logger.trace("Select wakeup with " + selected);
				}

				//Parse keys
				for (Iterator<SelectionKey> i = selector.selectedKeys().iterator(); i.hasNext();) {
					SelectionKey key = i.next();

					if (!key.isValid()) {
						// i.e. if client send reset packet on connection
						i.remove();
						continue;
					}

					if (key.isReadable()) {

						SocketAttachment sa = (SocketAttachment) key.attachment();
						readBuffer.clear();
						//check if read from server
						if (sa.st == SocketType.SERVER_SOCK_TCP) {
							SocketChannel socketChannel = (SocketChannel) key.channel();
							int numRead;
							try {
								// A read exception or end of stream closes and forgets only this
								// server connection. It is not reopened until the next full
								// reconnect.
								numRead = socketChannel.read(readBuffer);
							} catch (IOException e) {
								// remote side close of connection
								key.cancel();
								try {
									socketChannel.close();
								} catch (IOException e1) {
								}
								listServerKeys.remove(key);
								i.remove();
								continue;
							}

							if (numRead == -1) {
								// Remote entity shut the socket down cleanly
								try {
									key.channel().close();
								} catch (IOException e) {
								}
								key.cancel();
								listServerKeys.remove(key);
								i.remove();
								continue;
							}

							// Any TCP data, including the disconnect pattern, counts as a sign
							// that the servers are alive for the timeout check.
							LastTCPReceiveTime = System.currentTimeMillis();
							// otherwise extract data and update keepAlive
							readBuffer.flip();
							// do not change limits

							// Check for disconnect signal
							if (readBuffer.limit() == MxTunnelDisconnect.length
									&& Util.compareByteArray(readBuffer.array(), readBuffer.limit(),
									MxTunnelDisconnect)) {
								// The pattern is recognised only when a single read holds exactly
								// those bytes; it is skipped without touching the framing state.
								i.remove();
								continue;
							}

							// Decode length-prefixed packets
							if (UOTClient.debug) {
								logger.info("TCP Server Data Len:" + readBuffer.limit() + " From " + sa.socketIndex);
								logger.trace(Util.bytesToHex(readBuffer.array(), readBuffer.limit()));
							}

							ArrayList<byte[]> dataList;
							try {
								// Decoding state lives in this socket's attachment, so a frame
								// split across reads is completed on a later read of the same
								// socket.
								dataList = sa.decodeTCPData(readBuffer.array(), readBuffer.limit());
							} catch (Exception e1) {
								// bad tcp connection
								if (UOTClient.debug) {
									logger.info("Decode Error.");
								}
								// A frame length over MAX_PACKET_LEN lands here. The server socket is
								// closed, its key cancelled and dropped from listServerKeys.
								key.cancel();
								try {
									socketChannel.close();
								} catch (IOException e) {
								}

								listServerKeys.remove(key);
								i.remove();
								continue;
							}

							// Send all packets to local client.
							for (byte[] data : dataList) {
								pktBuffer.clear();
								// Each decoded packet is at most MAX_PACKET_LEN bytes, so it fits
								// pktBuffer. A send error is logged, and the remaining packets are
								// still sent.
								pktBuffer.put(data);
								pktBuffer.flip();

								try {
									clientSock.send(pktBuffer, UOTClient.LocalAstAddress);
								} catch (IOException e) {
									logger.fatal("clientSock send:", e);
								}
							}
						}

						if (sa.st == SocketType.CLIENT_SOCK_UDP) {
							DatagramChannel dc = (DatagramChannel) key.channel();
							InetSocketAddress client = null;
							// see what has been received
							readBuffer.clear();
							try {
								// A non-blocking receive returns null when no datagram is waiting.
								client = (InetSocketAddress) dc.receive(readBuffer);
							} catch (IOException e) {
								logger.fatal("CLIENT_SOCK_UDP receive:", e);
								i.remove();
								continue;
							}

							// check if we have any data to process
							if (client == null || readBuffer.position() == 0) {
								logger.fatal("CLIENT_SOCK_UDP empty client");
								i.remove();
								continue;
							}
							LastUDPReceiveTime = System.currentTimeMillis();
							// reinit TCP connections if nothing was received from them for too long
							if ( LastUDPReceiveTime - LastTCPReceiveTime > TCP_TIMEOUT_MILLI){
								LastTCPReceiveTime = LastUDPReceiveTime;
								logger.warn("TCP Receive Timeout. Reinit TCP Connections.");

								for (SelectionKey serverKey : listServerKeys) {
									try {
										serverKey.channel().close();
									} catch (IOException e) {
									}
									serverKey.cancel();
								}
								listServerKeys.clear();
								logger.warn("listServerKeys cleared");
								initConnection();
								logger.warn("initConnection done");
								
								i.remove();
								continue;
							}
							// otherwise extract data
							readBuffer.flip();
							// discard packet if bigger than allowed
							if (readBuffer.limit() > MAX_PACKET_LEN - PACKET_LEN_SIZE) {
								logger.warn("Too big UDP data received! Discarded! Len:" + readBuffer.limit());
								i.remove();
								continue;
							}
							if (UOTClient.debug) {
								logger.info("UDP Client Data Len:" + readBuffer.limit() + " From " + client.toString());
							}
							// send to remote server

							pktBuffer.clear();
							// The frame is the payload length as a big-endian short (ByteBuffer's
							// default order) followed by the payload. duplicate copies from
							// readBuffer without moving its position.
							short pktLen = (short) readBuffer.limit();
							pktBuffer.putShort(pktLen);
							pktBuffer.put(readBuffer.duplicate());
							pktBuffer.flip();
							// A return of 0 closes every server connection and reconnects; this
							// loop does not resend the packet.
							int socks = writeSelectorThread.addData(pktBuffer);
							if (socks == 0) {
								for (SelectionKey serverKey : listServerKeys) {
									try {
										serverKey.channel().close();
									} catch (IOException e) {
									}
									serverKey.cancel();

								}
								listServerKeys.clear();
								initConnection();
							}
						}
					}//READABLE

					// Each handled key is removed from the selected set, so it is reported again
					// only on new readiness.
					i.remove();
				}//loop &selector.selectedKeys
			}//selected!=0
		}
		logger.trace("Escaping!!!");
	}

	/**
	 * Per-channel attachment holding the socket type and index and, for server TCP sockets, the
	 * length-prefix decoder state, which must survive between reads.
	 */
	class SocketAttachment {
		SocketType st;

		int socketIndex = 0;
		long initTime;

		/**
		 * Two-byte buffer that turns the collected lenBuffer bytes into a big-endian length.
		 */
		ByteBuffer bb = ByteBuffer.allocate(PACKET_LEN_SIZE);
		/**
		 * Payload bytes still missing for the frame in progress, and bytes of it already held in
		 * pktBuffer.
		 */
		int lenToFillPkt = 0;
		int pktLen = 0;

		/**
		 * Length-prefix bytes collected so far and bytes still needed, since a prefix may be split
		 * across reads.
		 */
		int lenBufferLen = 0;
		int lenToFillLenBuffer = PACKET_LEN_SIZE;
		byte[] lenBuffer = new byte[PACKET_LEN_SIZE];
		byte[] pktBuffer = new byte[MAX_PACKET_LEN];

		/**
		 * Returns the packets completed by this read. Example: bytes 00 03 41 42 43 give one
		 * 3-byte packet. Split as 00 | 03 41 | 42 43, the first call keeps one prefix byte, the
		 * second holds 41 with two bytes missing, and the third emits the packet.
		 */
		public ArrayList<byte[]> decodeTCPData(byte[] data, int dataLen) throws Exception {
			if (st != SocketType.SERVER_SOCK_TCP) {
				throw new NotImplementedException();
			}

			ArrayList<byte[]> dataList = new ArrayList<byte[]>();
			int offset = 0;

			while (dataLen > 0) {
				// complete old packet if needed
				if (lenToFillPkt > 0) {
					// not enough
					if (lenToFillPkt > dataLen) {
						System.arraycopy(data, offset, pktBuffer, pktLen, dataLen);
						lenToFillPkt -= dataLen;
						pktLen += dataLen;
						break;
					}

					// complete packet if dataLen >=lenToFill
					byte[] tmpData = new byte[pktLen + lenToFillPkt];
					if (pktLen > 0) {
						System.arraycopy(pktBuffer, 0, tmpData, 0, pktLen);
					}
					System.arraycopy(data, offset, tmpData, pktLen, lenToFillPkt);
					offset += lenToFillPkt;
					dataLen -= lenToFillPkt;
					lenToFillPkt = 0;
					pktLen = 0;
					dataList.add(tmpData);
				}

				// The data ended exactly at a frame boundary; continue re-tests dataLen and leaves
				// the loop.
				if (dataLen == 0) {
					continue;
				}

				if (dataLen < lenToFillLenBuffer) {
					System.arraycopy(data, offset, lenBuffer, lenBufferLen, dataLen);
					lenToFillLenBuffer -= dataLen;
					lenBufferLen += dataLen;
					break;
				} else {
					System.arraycopy(data, offset, lenBuffer, lenBufferLen, lenToFillLenBuffer);
					// decode new packet len
					bb.clear();
					bb.put(lenBuffer, 0, PACKET_LEN_SIZE);
					bb.flip();
					// Masked so the prefix reads as unsigned, 0 to 65535. A length of 0 leaves
					// nothing to fill, so a zero-length frame yields no packet. A length over
					// MAX_PACKET_LEN throws, and the caller closes the socket.
					lenToFillPkt = bb.getShort() & 0xFFFF;
					if (lenToFillPkt > MAX_PACKET_LEN) {
						throw new Exception();
					}
					offset += lenToFillLenBuffer;
					dataLen -= lenToFillLenBuffer;

					// reset len buffer
					lenToFillLenBuffer = PACKET_LEN_SIZE;
					lenBufferLen = 0;
				}
			}
			return dataList;
		}

		public SocketAttachment(int socketindex, SocketType socketType) {
			st = socketType;
			this.socketIndex = socketindex;
			this.initTime = System.currentTimeMillis();
		}

	}

	/**
	 * Connects in blocking mode, since a channel is blocking until configureBlocking(false), and
	 * then switches to non-blocking. It registers the channel for reads and queues the auth frame
	 * with writeSelectorThread: a two-byte length plus the UOTClient.AuthString bytes in the
	 * default charset. Returns null on any failure; a refused connection first sleeps one second,
	 * which paces the retry loop in initConnection.
	 */
	private SelectionKey addTCPSocket(int index) {
		SelectionKey key = null;
		SocketChannel sc = null;
		try {
			sc = SocketChannel.open();
			sc.connect(new InetSocketAddress(remoteIP[remoteIPIndex], remotePort));
			sc.configureBlocking(false);
			sc.socket().setKeepAlive(true);
			sc.socket().setTcpNoDelay(true);
			sc.socket().setReuseAddress(true);
			
			//send auth string
			ByteBuffer pktBuffer = ByteBuffer.allocate(512);
			short pktLen = (short)UOTClient.AuthString.getBytes().length;
			pktBuffer.putShort(pktLen);
			pktBuffer.put(UOTClient.AuthString.getBytes());
			pktBuffer.flip();

			//connection established. register socket
			key = sc.register(selector, SelectionKey.OP_READ, new SocketAttachment(index, SocketType.SERVER_SOCK_TCP));
			writeSelectorThread.registerChannelWithData(sc, pktBuffer);

			logger.info("Socket added at " + index);
		} catch (ConnectException e) {
			if (UOTClient.debug) {
				logger.trace("Connection Error @addTCPSocket. Will wait for 1 seconds.");
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
			}
		} catch (IOException e) {
			if (UOTClient.debug) {
				logger.trace("addTCPSocket:", e);
			}
			if (sc != null) {
				try {
					sc.close();
				} catch (IOException e1) {
				}
			}
		}
		return key;
	}

	/**
	 * Synchronized, and returns at once if already stopped. running is lowered before wakeup so
	 * run exits once select returns. Then every channel, the UDP socket included, is closed, its
	 * key cancelled, and the selector closed.
	 */
	public synchronized void close() {
		if (!this.selector.isOpen() || !running) {
			return;
		}
		running = false;
		this.selector.wakeup();

		Set<SelectionKey> selectionKeys = this.selector.keys();
		for (SelectionKey key : selectionKeys) {
			if (key.isValid()) {
				// Close all sockets
				try {
					key.channel().close();
				} catch (IOException e) {
					logger.fatal(e);
				}

				// Cancel all keys
				key.cancel();
			}
		}

		try {
			this.selector.close();
		} catch (IOException e) {
			logger.fatal(e);
		}
	}
}
