/*
 * Runs one fresh app through four failing operations in turn: Auth with nothing registered, a Reg
 * whose first server step answers 1404, and Reg with verification cancelled or failed, checking
 * the final broadcast of each.
 */
package com.vp.fido;

import static com.vp.fido.FidoApp.codes;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest {

	@Test
	public void eachFailureEndsInItsBroadcast() throws Exception {
		FidoApp app = new FidoApp();
		// nothing is registered for the app yet
		assertEquals("1,1200,Auth 2,5,Auth", codes(app.run("Auth", Constants.RESULT_TRUE)));

		app.server.setNextFirstStatus(1404);
		assertEquals("1,1404,Reg", codes(app.run("Reg", Constants.RESULT_TRUE)));

		assertEquals("1,1200,Reg 2,3,Reg", codes(app.run("Reg", Constants.RESULT_CANCEL)));
		assertEquals("1,1200,Reg 2,1,Reg", codes(app.run("Reg", Constants.RESULT_FALSE)));
	}
}
