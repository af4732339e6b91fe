/*
 * Stand-in for the tunnel server that UOTClient connects to (remoteTunIP:remoteTunPort), which is
 * outside this project. Run with: java stubs/TunnelServer.java <port> <AuthString>
 * It listens on 127.0.0.1 and reads 2-byte big-endian length-prefixed frames on each connection.
 * The first frame must equal the AuthString, else the connection is closed. Every later frame is
 * written back on the same connection, framed the same way, in place of the far-side PBX.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class TunnelServer {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		byte[] auth = args[1].getBytes();
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("TunnelServer listening on 127.0.0.1:" + port);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket, auth)).start();
		}
	}

	static void serve(Socket socket, byte[] auth) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			byte[] frame = readFrame(in);
			if (!Arrays.equals(frame, auth)) {
				System.out.println("Bad AuthString from " + s.getRemoteSocketAddress() + ", closed");
				return;
			}
			System.out.println("Authenticated " + s.getRemoteSocketAddress());
			while (true) {
				frame = readFrame(in);
				System.out.println("Echo " + frame.length + " bytes to " + s.getRemoteSocketAddress());
				out.writeShort(frame.length);
				out.write(frame);
				out.flush();
			}
		} catch (IOException e) {
			System.out.println("Connection ended: " + e);
		}
	}

	static byte[] readFrame(DataInputStream in) throws IOException {
		byte[] frame = new byte[in.readUnsignedShort()];
		in.readFully(frame);
		return frame;
	}
}
