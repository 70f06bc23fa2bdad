package com.vp.fido.example;

import com.vp.fido.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example app under Robolectric: sets up the device, starts the Activity and prints what
 * the app receives. Started by the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		TestDevice.setUp("01012345678");
		final ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		TestDevice.idleUntil(() -> app.initFinished, 30000);
	}
}
