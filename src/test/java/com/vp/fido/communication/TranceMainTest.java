package com.vp.fido.communication;

import static org.junit.Assert.assertEquals;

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
	public void unreachableServer() throws Exception {
		// nothing listens at app.server.example:50030: two tries, then the error
		assertEquals(TranceMain.TRANCE_ERROR_CANNOT_CONNECT, run(new TranceMain(RuntimeEnvironment.getApplication(), "x")));
	}
}
