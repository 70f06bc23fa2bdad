package com.vp.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vp.fido.verify.VerifyResult;

import etri.fido.auth.common.uaf.utility.Base64URLHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegAuthTest {

	@Test
	public void registrationThenAuthenticationWithPostDataAndCompletionStatus() throws Exception {
		FidoApp app = new FidoApp();
		// Each operation gives two broadcasts, request types 1 and 3, both with server result 1200
		// and the operation name.
		assertEquals("1,1200,Reg 3,1200,Reg", FidoApp.codes(app.run("Reg", Constants.RESULT_TRUE)));

		// position form; the server's answer to the response carries a newUAFRequest, which goes to
		// the FIDO client as the completion status before the final broadcast
		app.server.setNextNewUAFRequest("[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Auth\",\"appID\":\""
				+ app.facetID + "\"}}]");
		// Runs after the Reg above, whose registration the authentication needs.
		app.manager.doOperation("Auth", 0, Constants.EXE_OPTION_AUTH);
		List<VerifyResult> auth = app.finish(Constants.RESULT_TRUE);
		assertEquals("1,1200,Auth 3,1200,Auth", FidoApp.codes(auth));
		// the stand-in's postData is the userName VPClient sent: base64url("<user ID>_KB03_3101")
		assertTrue(new String(Base64URLHelper.decode(auth.get(1).getPostData())).endsWith("_KB03_3101"));
	}
}
