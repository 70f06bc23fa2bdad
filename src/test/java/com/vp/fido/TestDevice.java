package com.vp.fido;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.vp.fido.util.UtilitiesForAndroid;
import com.vp.fido.verify.VerifyResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host device's part, as the guide gives it to tests: phone line, permission, signing certificate. */
public class TestDevice {

	/** Broadcasts the app received (Constants.BC_ACTION_FIDO_UI), decoded as the app decodes them. */
	public final List<VerifyResult> results = new CopyOnWriteArrayList<VerifyResult>();
	public final Activity activity;

	/**
	 * setUp must come before the activity is built, so the line number, permission and signature
	 * are in place when the app first reads them.
	 */
	public TestDevice(String lineNumber) throws Exception {
		setUp(lineNumber);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Every FIDO UI broadcast is kept in results until awaitResult takes it out.
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(UtilitiesForAndroid.getVerifyResultVO(intent));
			}
		}, new IntentFilter(Constants.BC_ACTION_FIDO_UI));
	}

	/** Grants READ_PHONE_STATE, gives the phone a line number (or none) and the app a signing certificate. */
	public static void setUp(String lineNumber) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number(lineNumber);

		PackageManager pm = app.getPackageManager();
		PackageInfo info = pm.getPackageInfo(app.getPackageName(), 0);
		// Replaces the package's signatures with the certificate from the assets, so code reading
		// the app signature finds it.
		info.signatures = new Signature[] { new Signature(readAsset(app, "2216_3101_attestation.cer")) };
		shadowOf(pm).installPackage(info);
	}

	private static byte[] readAsset(Application app, String name) throws Exception {
		InputStream in = app.getAssets().open(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// read answers -1 at the end of the stream; with a 4096-byte buffer it never answers 0
		// before that.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** Runs the main looper until the condition holds or the time-out passes; answers the condition. */
	public static boolean idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		// Wall-clock deadline; a condition that already holds returns true without waiting.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep lets background threads post their work to the main looper before the next
			// idle.
			Thread.sleep(20);
		}
		// One more idle runs whatever the step that met the condition posted.
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	/** Waits for a broadcast of the given request type and answers it (null after the time-out). */
	public VerifyResult awaitResult(final int reqType, long timeoutMillis) throws Exception {
		final VerifyResult[] found = new VerifyResult[1];
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (VerifyResult r : results) {
					// Only the first match is taken and removed, so a second broadcast of the same
					// type is left for the next call. Removing inside the loop works because a
					// CopyOnWriteArrayList iterates over a snapshot.
					if (r.getReqType() == reqType) {
						found[0] = r;
						results.remove(r);
						return true;
					}
				}
				return false;
			}
		}, timeoutMillis);
		// Still null when idleUntil timed out.
		return found[0];
	}
}
