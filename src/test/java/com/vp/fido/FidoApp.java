package com.vp.fido;

import static org.junit.Assert.assertTrue;

import com.vp.fido.verify.VerifyResult;

import java.util.ArrayList;
import java.util.List;

import standin.FidoServer;

/**
 * The host app after its first-run initialisation, with the FIDO server stand-in started (appID =
 * the app's facet ID), running operations as the app does.
 */
public class FidoApp {

	public final TestDevice device;
	public final VPCManager manager;
	public final String facetID;
	public final FidoServer server = new FidoServer();

	public FidoApp() throws Exception {
		device = new TestDevice("01012345678");
		final FirstRunInitTest.InitCallback callback = FirstRunInitTest.startApp(device);
		assertTrue(TestDevice.idleUntil(() -> callback.finished > 0, 30000));
		manager = VPCManager.getInstance(device.activity);
		// Read after init, so the server's appID matches the facet ID the client reports.
		facetID = manager.getVPClient().getFacetID();
		server.start(18080, facetID);
	}

	/** doOperation(op, "2216#3101", login), then {@link #finish}. */
	public List<VerifyResult> run(String op, int verifyResult) throws Exception {
		manager.doOperation(op, "2216#3101", Constants.EXE_OPTION_LOGIN);
		return finish(verifyResult);
	}

	/**
	 * Answers the local user verification with verifyResult when the broadcast (1, 1200) arrives, as
	 * the host app does; returns the operation's broadcasts up to the final one.
	 */
	public List<VerifyResult> finish(int verifyResult) throws Exception {
		List<VerifyResult> got = new ArrayList<VerifyResult>();
		got.add(next());
		// Only a successful prepare broadcast (1,1200) means verification is pending. Any other
		// first broadcast is final, so at most two are returned.
		if (got.get(0) != null && got.get(0).getReqType() == Constants.BC_CODE_REQ_HTTP_PREPARE && got.get(0).getResult() == Constants.BC_CODE_RESULT_SUCCESS) {
			manager.onVerifyResult(verifyResult);
			got.add(next());
		}
		return got;
	}

	/** "type,code,operation" of each broadcast, space-separated. */
	public static String codes(List<VerifyResult> results) {
		StringBuilder sb = new StringBuilder();
		for (VerifyResult r : results) {
			// Null entries, from a wait that timed out, print as "none".
			sb.append(sb.length() == 0 ? "" : " ").append(r == null ? "none"
					: r.getReqType() + "," + r.getResult() + "," + r.getOpCode());
		}
		return sb.toString();
	}

	private VerifyResult next() throws Exception {
		// The result is ignored: on timeout next() returns null instead of failing.
		TestDevice.idleUntil(() -> !device.results.isEmpty(), 30000);
		// remove(0) keeps broadcasts in arrival order.
		return device.results.isEmpty() ? null : device.results.remove(0);
	}
}
