/*
 * Stand-in for the outside socket server that the app's TranceMain talks to. A plain, small working
 * server, not the real one.
 *
 * Frames: [type 1 byte][length 2 bytes big-endian][payload]. Per connection:
 *   client 0x03 (its KSClient.keyInit part)  -> server 0x03 (its own keyInit part), key agreed
 *   client 0x04 (KSClient.encrypt(message))   -> server 0x04 encrypt(4 ASCII digits of the reply's
 *                                                 byte length + reply), then it closes the connection.
 * The reply is REPLY_PREFIX + the message. Text is UTF-8 (Android's default charset).
 * Listens on the loopback address, on the port the caller gives (TranceMain's own is 50030 at
 * app.server.example, which stubs/hosts points here).
 */
package standin;

import com.lumensoft.ks.KSClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TranceServer {

	public static final String REPLY_PREFIX = "RE:";

	private static final byte KEY = 0x03;
	private static final byte MESSAGE = 0x04;

	private ServerSocket mServer;
	private Thread mAccept;

	public void start(int port) throws IOException {
		mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		final ServerSocket server = mServer;
		mAccept = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						Socket s = server.accept();
						try {
							serve(s);
						} catch (Exception e) {
							System.err.println("TranceServer: " + e);
						} finally {
							s.close();
						}
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "TranceServer");
		mAccept.setDaemon(true);
		mAccept.start();
	}

	/** Returns when the port is closed (the JDK closes it only once the blocked accept has returned). */
	public void stop() throws IOException, InterruptedException {
		if (mServer != null) {
			mServer.close();
			mAccept.join();
			mServer = null;
		}
	}

	private static void serve(Socket s) throws Exception {
		s.setSoTimeout(10000);
		DataInputStream in = new DataInputStream(s.getInputStream());
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		KSClient ks = new KSClient();

		byte[] own = ks.keyInit();
		if (ks.keyFinal(readFrame(in, KEY)) < 0) {
			throw new IOException("client key part unusable");
		}
		writeFrame(out, KEY, own);

		String message = new String(ks.decrypt(readFrame(in, MESSAGE)), "UTF-8");
		byte[] reply = (REPLY_PREFIX + message).getBytes("UTF-8");
		if (reply.length > 9999) {
			throw new IOException("reply too long for a 4-digit length");
		}
		byte[] plain = (String.format("%04d", reply.length) + new String(reply, "UTF-8")).getBytes("UTF-8");
		writeFrame(out, MESSAGE, ks.encrypt(plain));
	}

	private static byte[] readFrame(DataInputStream in, byte type) throws IOException {
		byte[] head = new byte[3];
		in.readFully(head);
		if (head[0] != type) {
			throw new IOException("frame type " + head[0] + ", expected " + type);
		}
		byte[] payload = new byte[((head[1] & 0xff) << 8) | (head[2] & 0xff)];
		in.readFully(payload);
		return payload;
	}

	private static void writeFrame(DataOutputStream out, byte type, byte[] payload) throws IOException {
		out.writeByte(type);
		out.writeShort(payload.length);
		out.write(payload);
		out.flush();
	}
}
