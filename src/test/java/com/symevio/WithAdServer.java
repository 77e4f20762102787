package com.symevio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import stubs.AdServer;

/** Starts the ad server's stand-in for each test and points the SDK at it. */
public abstract class WithAdServer {
	protected AdServer server;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port.
		server = new AdServer(0);
		// The SDK takes its ad URL from this property. A test may point it elsewhere after this.
		System.setProperty("symevio.base_url", server.baseUrl() + "/WebSystem/agent/sspGetAd?");
	}

	@After
	public void stopServer() {
		server.stop();
		// Cleared so that no later test inherits this server's URL.
		System.clearProperty("symevio.base_url");
	}

	protected String report(String adi, String type) {
		return server.baseUrl() + "/WebSystem/agent/report?adi=" + adi + "&type=" + type;
	}

	/** How many times the stand-in got the request of this URL. */
	protected int requestsOf(String url) {
		String request = url.substring(server.baseUrl().length());
		synchronized (server.requests) {
			return Collections.frequency(server.requests, request);
		}
	}

	/** Runs the main looper's due tasks until the condition holds; fails after 10 s. */
	protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10_000;
		while (true) {
			// Runs the callbacks that the SDK's threads have posted, so the condition can become
			// true.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails only once the deadline has passed.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}
}
