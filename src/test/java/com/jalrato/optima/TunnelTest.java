/*
 * Runs a MainSelectorThread on loopback between a UDP phone socket and a ServerSocket, and checks
 * framing both ways, reconnection, and the WriteSelectorThread's drop and partial-write handling.
 * Each test sets UOTClient's statics before the tunnel is built, so the tunnel sends datagrams to
 * the ast socket and opens remoteTunConnectionCounter connections that each begin with an
 * AuthString frame. Datagrams sent to bindPort should come out as 2-byte big-endian
 * length-prefixed frames on one of those connections, and frames written back should arrive at
 * ast.
 */
package com.jalrato.optima;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** MainSelectorThread and WriteSelectorThread against a ServerSocket that plays the tunnel server. */
class TunnelTest {

	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static final String AUTH = "test-auth";

	ServerSocket server;
	DatagramSocket ast;
	DatagramSocket phone;
	int bindPort;
	MainSelectorThread tunnel;
	List<Socket> conns;

	@BeforeEach
	void start() throws Exception {
		server = new ServerSocket(0, 50, LOOPBACK);
		server.setSoTimeout(5000);
		ast = new DatagramSocket(0, LOOPBACK);
		ast.setSoTimeout(3000);
		phone = new DatagramSocket(0, LOOPBACK);
		bindPort = freePort();
		// The tunnel reads these statics, so they must be set before the MainSelectorThread is
		// constructed; a count of two makes acceptAll wait for two connections.
		UOTClient.LocalAstAddress = (InetSocketAddress) ast.getLocalSocketAddress();
		UOTClient.AuthString = AUTH;
		UOTClient.remoteTunConnectionCounter = 2;
		tunnel = new MainSelectorThread("127.0.0.1", bindPort, new String[] { "127.0.0.1" }, server.getLocalPort());
		tunnel.start();
		conns = acceptAll();
	}

	@AfterEach
	void stop() throws IOException {
		tunnel.close();
		tunnel.writeSelectorThread.close();
		server.close();
		ast.close();
		phone.close();
	}

	/** Accepts connections up to remoteTunConnectionCounter; the AuthString frame comes first on each. */
	List<Socket> acceptAll(Socket... accepted) throws IOException {
		List<Socket> list = new ArrayList<>(Arrays.asList(accepted));
		// Sockets passed in count toward the total, so after a reconnect only the missing ones are
		// accepted; each one, old or new, must then start with the AuthString frame.
		while (list.size() < UOTClient.remoteTunConnectionCounter) {
			list.add(server.accept());
		}
		for (Socket s : list) {
			s.setSoTimeout(5000);
			assertEquals(AUTH, new String(readFrame(s)));
		}
		return list;
	}

	@Test
	void datagramsAndFramesCrossTheTunnelBothWays() throws Exception {
		send("hello");
		// The datagram may travel on either connection, so the list form of readFrame polls both.
		assertEquals("hello", new String(readFrame(conns)));

		// Every connection must carry traffic back; receive blocks up to 3 seconds on ast.
		for (Socket s : conns) {
			s.getOutputStream().write(frame("back".getBytes()));
			assertEquals("back", receive());
		}
	}

	@Test
	void oversizedDatagramIsDiscarded() throws Exception {
		// The payload is one byte longer than MAX_PACKET_LEN leaves after the length prefix; the
		// test passes when small is the next frame seen.
		send(new String(new byte[MainSelectorThread.MAX_PACKET_LEN - MainSelectorThread.PACKET_LEN_SIZE + 1]));
		send("small");
		assertEquals("small", new String(readFrame(conns)));
	}

	@Test
	void decodeTCPDataKeepsStateAcrossReads() throws Exception {
		// An inner-class attachment of the running tunnel, used to drive the decoder directly with
		// chosen byte chunks.
		MainSelectorThread.SocketAttachment sa = tunnel.new SocketAttachment(0, MainSelectorThread.SocketType.SERVER_SOCK_TCP);
		// length prefix split, then the body split
		assertTrue(sa.decodeTCPData(new byte[] { 0 }, 1).isEmpty());
		// The 0 and 3 complete the length 3, and a and b are held until the body is whole.
		assertTrue(sa.decodeTCPData(new byte[] { 3, 'a', 'b' }, 3).isEmpty());
		// the rest, a zero-length frame and one more frame in a single read
		List<byte[]> list = sa.decodeTCPData(new byte[] { 'c', 0, 0, 0, 1, 'd' }, 6);
		// The 0, 0 pair is a zero-length frame and yields no entry, hence exactly two results.
		assertEquals(Arrays.asList("abc", "d"), Arrays.asList(new String(list.get(0)), new String(list.get(1))));
		assertEquals(2, list.size());
		// 0x05DD is a length of 1501, which the decoder must reject with an exception.
		assertThrows(Exception.class, () -> sa.decodeTCPData(new byte[] { 0x05, (byte) 0xDD }, 2));

		// the running tunnel drops a connection that sends such a length
		conns.get(0).getOutputStream().write(new byte[] { 0x05, (byte) 0xDD });
		long end = System.currentTimeMillis() + 3000;
		// Dropping one of two connections leaves one key; the loop polls up to 3 seconds because
		// the tunnel closes it on its own thread.
		while (tunnel.listServerKeys.size() != 1 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(1, tunnel.listServerKeys.size());
	}

	@Test
	void disconnectSignalIsNotForwarded() throws Exception {
		Socket s = conns.get(0);
		// The sleep lets the tunnel handle the signal first; receive returns the first datagram at
		// ast, so getting after shows the signal bytes were not sent on.
		s.getOutputStream().write(tunnel.MxTunnelDisconnect);
		Thread.sleep(300);
		s.getOutputStream().write(frame("after".getBytes()));
		assertEquals("after", receive());
	}

	@Test
	void closedConnectionsAreReopenedByLaterDatagrams() throws Exception {
		for (Socket s : conns) {
			s.close();
		}
		// A short accept timeout lets each turn send another datagram, up to 50 tries over about
		// 10 seconds, until the tunnel reconnects.
		server.setSoTimeout(200);
		Socket reopened = null;
		for (int i = 0; i < 50 && reopened == null; i++) {
			send("again");
			try {
				reopened = server.accept();
			} catch (SocketTimeoutException e) {
			}
		}
		assertNotNull(reopened, "no new connection");
		server.setSoTimeout(5000);
		conns = acceptAll(reopened);

		send("later");
		String got;
		// Datagrams sent while reconnecting can still arrive as again frames, so they are skipped
		// before later is expected.
		do {
			got = new String(readFrame(conns));
		} while (got.equals("again"));
		assertEquals("later", got);
	}

	@Test
	void writerDropsPacketsOlderThanDelayedDrop() throws Exception {
		WriteSelectorThread writer = new WriteSelectorThread("writer", 1, 10);
		// DelayedDrop is a static counter, so the test compares against its value taken
		// beforehand.
		long dropped = WriteSelectorThread.DelayedDrop;
		writer.addData(ByteBuffer.wrap(frame("stale".getBytes())));
		// The queued packet ages 300 ms before the writer thread starts or has any channel.
		Thread.sleep(300);
		writer.start();
		SocketChannel sc = SocketChannel.open(server.getLocalSocketAddress());
		sc.configureBlocking(false);
		writer.registerChannelWithData(sc, ByteBuffer.wrap(frame(AUTH.getBytes())));
		Socket s = server.accept();
		assertEquals(AUTH, new String(readFrame(s)));
		s.setSoTimeout(500);
		// No byte follows the AuthString within 500 ms, so the aged frame was never written, and
		// the counter rose by exactly one.
		assertThrows(SocketTimeoutException.class, () -> s.getInputStream().read());
		assertEquals(dropped + 1, WriteSelectorThread.DelayedDrop);
		writer.close();
	}

	@Test
	void writerFinishesAPartlyWrittenPacket() throws Exception {
		WriteSelectorThread writer = new WriteSelectorThread("writer", 100, 10);
		writer.start();
		// Both buffers are asked to be one byte; the kernel may round them up, which is why the
		// loop below can end without a partial write.
		server.setReceiveBufferSize(1);
		SocketChannel sc = SocketChannel.open();
		sc.setOption(StandardSocketOptions.SO_SNDBUF, 1);
		sc.connect(server.getLocalSocketAddress());
		sc.configureBlocking(false);
		writer.registerChannelWithData(sc, ByteBuffer.wrap(frame(AUTH.getBytes())));
		Socket s = server.accept();
		s.setSoTimeout(3000);
		assertEquals(AUTH, new String(readFrame(s)));
		// The writer's only key belongs to sc, and its attachment reports whether a packet is
		// still partly unsent.
		WriteSelectorThread.SockAttachmentObject sa = (WriteSelectorThread.SockAttachmentObject) writer.selector.keys().iterator().next().attachment();
		// full-size frames, unread, until the last one is written only in part
		int sent = 0;
		while (!sa.hasRemaining() && sent < 20) {
			// Each frame is 1498 data bytes plus the 2-byte prefix; nothing reads them, so the
			// send path fills until a write stops mid-frame, at most 20 frames.
			writer.addData(ByteBuffer.wrap(frame(new byte[1498])));
			sent++;
			Thread.sleep(100);
		}
		assumeTrue(sa.hasRemaining(), "this kernel wrote every packet whole");
		// Reading every frame back at its exact length shows the partly written one was finished
		// before the next began, with no bytes lost or mixed.
		for (int i = 0; i < sent; i++) {
			assertEquals(1498, readFrame(s).length);
		}
		writer.close();
	}

	void send(String data) throws IOException {
		// The byte count is data.length(), which equals the encoded length for the ASCII and NUL
		// strings these tests send.
		phone.send(new DatagramPacket(data.getBytes(), data.length(), LOOPBACK, bindPort));
	}

	String receive() throws IOException {
		DatagramPacket dp = new DatagramPacket(new byte[2048], 2048);
		ast.receive(dp);
		return new String(dp.getData(), 0, dp.getLength());
	}

	static int freePort() throws IOException {
		// Binding port 0 lets the system choose a free port; the socket is closed on return so the
		// tunnel or a client can bind that number.
		try (DatagramSocket s = new DatagramSocket(0, LOOPBACK)) {
			return s.getLocalPort();
		}
	}

	static byte[] frame(byte[] data) {
		// Example: hello becomes 00 05 followed by its five bytes.
		return ByteBuffer.allocate(data.length + 2).putShort((short) data.length).put(data).array();
	}

	static byte[] readFrame(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] data = new byte[in.readUnsignedShort()];
		in.readFully(data);
		return data;
	}

	/** The next frame on whichever connection has data first. */
	static byte[] readFrame(List<Socket> sockets) throws Exception {
		// available() avoids blocking on an idle connection; the scan repeats every 10 ms for up
		// to 5 seconds.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			for (Socket s : sockets) {
				if (s.getInputStream().available() > 0) {
					return readFrame(s);
				}
			}
			Thread.sleep(10);
		}
		throw new SocketTimeoutException("no frame");
	}
}
