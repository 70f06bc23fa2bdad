/*
 * Stand-in for the FIDO (RP) server, for tests and the example only: a plain, small HTTP server on
 * a loopback port, where the test properties' reqUrl/resUrl point (rpclient_test.properties:
 * http://localhost:18080/fido/request and /fido/response). Not a real sign-in service: it checks
 * the challenge of each response but verifies no signature or attestation.
 *   reqUrl  <- GetUAFRequest {op, context}        -> ReturnUAFRequest {statusCode, uafRequest, op}
 *              (uafRequest = UAFMessage JSON holding one UAF 1.0 Reg/Auth/Dereg request)
 *   resUrl  <- SendUAFResponse {uafResponse}      -> ServerResponse {statusCode, postData, newUAFRequest}
 * Reg/Auth requests carry a random challenge, its configured appID and a policy accepting the
 * requested AAID; a Dereg request names the AAID and the KeyID recorded at that user's registration.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class FidoServer {

	public static final String REQ_PATH = "/fido/request";
	public static final String RES_PATH = "/fido/response";

	private final Gson mGson = new Gson();
	private final SecureRandom mRandom = new SecureRandom();
	private HttpServer mServer;
	private String mAppID;
	/** challenge issued and not yet answered -> {userName, aaid} of its GetUAFRequest */
	private final Map<String, String[]> mChallenges = new HashMap<String, String[]>();
	/** userName -> {aaid, keyID} recorded at registration */
	private final Map<String, String[]> mRegistrations = new HashMap<String, String[]>();
	/** test hooks, each used once */
	private Integer mNextFirstStatus;
	private String mNextNewUAFRequest;
	private String mNextDeregKeyID;

	public void start(int port, String appID) throws IOException {
		mAppID = appID;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext(REQ_PATH, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String json;
				try {
					json = onRequest(read(ex));
				} catch (RuntimeException e) {
					json = "{\"statusCode\":1400}";
				}
				answer(ex, json);
			}
		});
		mServer.createContext(RES_PATH, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				answer(ex, onResponse(read(ex)));
			}
		});
		mServer.start();
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	/** The next ReturnUAFRequest carries this status (and no uafRequest) instead of 1200. */
	public synchronized void setNextFirstStatus(int statusCode) {
		mNextFirstStatus = statusCode;
	}

	/** The next ServerResponse carries this newUAFRequest. */
	public synchronized void setNextNewUAFRequest(String newUAFRequest) {
		mNextNewUAFRequest = newUAFRequest;
	}

	/** The next Dereg request names this KeyID (and the requested AAID) and leaves the records alone. */
	public synchronized void setNextDeregKeyID(String keyID) {
		mNextDeregKeyID = keyID;
	}

	synchronized String onRequest(String body) {
		JsonObject req = mGson.fromJson(body, JsonObject.class);
		String op = req.get("op").getAsString();
		JsonObject rp = mGson.fromJson(req.get("context").getAsString(), JsonObject.class)
				.getAsJsonObject("rpContext");
		String userName = str(rp, "userName");
		String aaid = str(rp, "authenticator");

		JsonObject ret = new JsonObject();
		ret.addProperty("op", op);
		if (mNextFirstStatus != null) {
			ret.addProperty("statusCode", mNextFirstStatus);
			mNextFirstStatus = null;
			return ret.toString();
		}

		JsonObject header = new JsonObject();
		JsonObject upv = new JsonObject();
		upv.addProperty("major", 1);
		upv.addProperty("minor", 0);
		header.add("upv", upv);
		header.addProperty("op", op);
		header.addProperty("appID", mAppID);
		header.addProperty("serverData", b64(random(16)));
		JsonObject uafReq = new JsonObject();
		uafReq.add("header", header);

		if ("Dereg".equals(op)) {
			String[] reg = mNextDeregKeyID != null ? new String[] { aaid, mNextDeregKeyID } : mRegistrations.remove(userName);
			mNextDeregKeyID = null;
			if (reg == null) {
				ret.addProperty("statusCode", 1404);
				return ret.toString();
			}
			JsonObject auth = new JsonObject();
			auth.addProperty("aaid", reg[0]);
			auth.addProperty("keyID", reg[1]);
			JsonArray auths = new JsonArray();
			auths.add(auth);
			uafReq.add("authenticators", auths);
		} else {
			String challenge = b64(random(32));
			mChallenges.put(challenge, new String[] { userName, aaid });
			uafReq.addProperty("challenge", challenge);
			if ("Reg".equals(op)) {
				uafReq.addProperty("username", userName);
			}
			uafReq.add("policy", mGson.fromJson("{\"accepted\":[[{\"aaid\":[" + mGson.toJson(aaid) + "]}]]}", JsonObject.class));
		}
		JsonArray protocolMessage = new JsonArray();
		protocolMessage.add(uafReq);
		JsonObject uafMessage = new JsonObject();
		uafMessage.addProperty("uafProtocolMessage", protocolMessage.toString());

		ret.addProperty("statusCode", 1200);
		ret.addProperty("uafRequest", uafMessage.toString());
		return ret.toString();
	}

	synchronized String onResponse(String body) {
		JsonObject ret = new JsonObject();
		int status = 1200;
		String postData = null;
		try {
			String uafResponse = mGson.fromJson(body, JsonObject.class).get("uafResponse").getAsString();
			for (JsonElement e : mGson.fromJson(uafResponse, JsonArray.class)) {
				JsonObject resp = e.getAsJsonObject();
				String op = resp.getAsJsonObject("header").get("op").getAsString();
				JsonObject fcp = mGson.fromJson(new String(Base64.getUrlDecoder().decode(
						resp.get("fcParams").getAsString()), "UTF-8"), JsonObject.class);
				String[] issued = mChallenges.remove(fcp.get("challenge").getAsString());
				if (issued == null) {
					status = 1401;
					break;
				}
				if ("Reg".equals(op)) {
					for (JsonElement a : resp.getAsJsonArray("assertions")) {
						byte[] tlv = Base64.getUrlDecoder().decode(a.getAsJsonObject().get("assertion").getAsString());
						byte[] regAssertion = tlv(tlv, 0x3E01);
						byte[] keyID = tlv(tlv(regAssertion, 0x3E03), 0x2E09);
						mRegistrations.put(issued[0], new String[] { issued[1], b64(keyID) });
					}
				} else {
					postData = issued[0];
				}
			}
		} catch (Exception e) {
			status = 1400;
		}
		ret.addProperty("statusCode", status);
		if (status == 1200 && postData != null) {
			ret.addProperty("postData", postData);
		}
		if (mNextNewUAFRequest != null) {
			ret.addProperty("newUAFRequest", mNextNewUAFRequest);
			mNextNewUAFRequest = null;
		}
		return ret.toString();
	}

	/** value of the first element with this tag (little-endian u16 tag and length) */
	private static byte[] tlv(byte[] b, int tag) {
		for (int p = 0; p + 4 <= b.length; ) {
			int t = (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8;
			int len = (b[p + 2] & 0xFF) | (b[p + 3] & 0xFF) << 8;
			if (t == tag) {
				return Arrays.copyOfRange(b, p + 4, p + 4 + len);
			}
			p += 4 + len;
		}
		throw new IllegalArgumentException("no tag " + Integer.toHexString(tag));
	}

	private static String str(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private byte[] random(int n) {
		byte[] b = new byte[n];
		mRandom.nextBytes(b);
		return b;
	}

	private static String b64(byte[] b) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	private static String read(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1; ) {
			buf.write(b, 0, n);
		}
		return new String(buf.toByteArray(), "UTF-8");
	}

	private static void answer(HttpExchange ex, String json) throws IOException {
		byte[] out = json.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/fido+uaf; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}
}
