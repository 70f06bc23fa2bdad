/*
 * Runs TranceMain's Trance_Run against local socket servers. It covers an echo exchange on the
 * default address and on a given one, a server that answers with a one-byte key part, and no
 * server at all. Each case is expected to give either the echoed reply or an error string.
 */
package com.vp.fido.communication;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TranceServer;

@RunWith(RobolectricTestRunner.class)
public class TranceMainTest {

	/** Trance_Run off the main thread, as its blocking I/O requires. */
	private static String run(final TranceMain trance) throws Exception {
		// A one-thread executor runs the call off the test thread; get() blocks until Trance_Run
		// returns and rethrows any failure wrapped in ExecutionException.
		ExecutorService worker = Executors.newSingleThreadExecutor();
		try {
			return worker.submit(new Callable<String>() {
				public String call() {
					return trance.Trance_Run();
				}
			}).get();
		} finally {
			worker.shutdown();
		}
	}

	@Test
	public void exchangeWithServer() throws Exception {
		TranceServer server = new TranceServer();
		// TranceServer answers with REPLY_PREFIX followed by the request text, as the assertion
		// shows.
		server.start(50030);
		try {
			// default address app.server.example:50030, which the hosts file points here
			assertEquals(TranceServer.REPLY_PREFIX + "card=1234&amt=1000",
					run(new TranceMain(RuntimeEnvironment.getApplication(), "card=1234&amt=1000")));
		} finally {
			server.stop();
		}
	}

	@Test
	public void givenAddressAndPort() throws Exception {
		TranceServer server = new TranceServer();
		server.start(50077);
		try {
			assertEquals(TranceServer.REPLY_PREFIX + "CMD=PING;seq=78",
					run(new TranceMain(RuntimeEnvironment.getApplication(), "CMD=PING;seq=78", "localhost", 50077)));
		} finally {
			server.stop();
		}
	}

	@Test
	public void refusedKeyPart() throws Exception {
		final ServerSocket server = new ServerSocket(50078, 50, InetAddress.getLoopbackAddress());
		Thread answer = new Thread(new Runnable() {
			public void run() {
				// each of the two tries: read the client's key frame, answer a one-byte key part
				for (int i = 0; i < 2; i++) {
					// Reads exactly the 94-byte key frame before answering, then waits on one more
					// byte so the socket stays open until the client sends or closes.
					try (Socket s = server.accept()) {
						DataInputStream in = new DataInputStream(s.getInputStream());
						in.readFully(new byte[3 + 91]);
						new DataOutputStream(s.getOutputStream()).write(new byte[] { 0x03, 0, 1, 0 });
						in.read();
					} catch (Exception e) {
						// Any I/O failure, including accept failing after the socket is closed
						// below, ends the thread.
						return;
					}
				}
			}
		});
		answer.start();
		try {
			assertEquals(TranceMain.TRANCE_ERROR_HANDSHAKE,
					run(new TranceMain(RuntimeEnvironment.getApplication(), "x", "localhost", 50078)));
		} finally {
			// Closing the socket makes a pending accept fail, so join returns even if the client
			// tried fewer than two times.
			server.close();
			answer.join();
		}
	}

	@Test
	public void unreachableServer() throws Exception {
		// nothing listens at app.server.example:50030: two tries, then the error
		assertEquals(TranceMain.TRANCE_ERROR_CANNOT_CONNECT, run(new TranceMain(RuntimeEnvironment.getApplication(), "x")));
	}
}
