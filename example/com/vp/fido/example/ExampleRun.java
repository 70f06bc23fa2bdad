package com.vp.fido.example;

import com.vp.fido.Constants;
import com.vp.fido.TestDevice;
import com.vp.fido.VPCManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.FidoServer;

/**
 * Runs the example app under Robolectric: sets up the device, starts the Activity, and after the
 * initialisation registers, authenticates, deregisters and authenticates again against the FIDO
 * server stand-in, printing what the app receives. Started by the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		TestDevice.setUp("01012345678");
		final ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// The device's FacetID is only asked for below, after the initialisation has finished.
		TestDevice.idleUntil(() -> app.initFinished, 30000);

		VPCManager manager = VPCManager.getInstance(app);
		FidoServer server = new FidoServer();
		server.start(18080, manager.getVPClient().getFacetID());
		try {
			// the second Auth fails: after the Dereg nothing is registered for the app
			for (String op : new String[] { "Reg", "Auth", "Dereg", "Auth" }) {
				// The count is read before the call so an ending broadcast that arrives during
				// doOperation still counts.
				final int ended = app.operationsEnded;
				app.print("doOperation " + op);
				manager.doOperation(op, "2216#3101", Constants.EXE_OPTION_LOGIN);
				// Exactly one ending broadcast is awaited per operation before the next one
				// starts.
				TestDevice.idleUntil(() -> app.operationsEnded > ended, 30000);
			}
		} finally {
			server.stop();
		}
	}
}
