package com.symevio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

/**
 * The start, as README.md runs it against the ad server's stand-in: an app's Activity adds a banner
 * with its keys, and each ad is printed as the banner shows it, until two have been shown (about
 * 35 s). Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerExample {

	@Test
	public void showTwoAds() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BannerLayout banner = new BannerLayout(activity, "demo-channel", "demo-app", "demo-channel-secret",
				"demo-app-secret");
		activity.setContentView(banner);

		// The banner's first child is its WebView.
		WebView webView = (WebView) banner.getChildAt(0);
		LoadDataWithBaseURL shown = null;
		int ads = 0;
		// Two ads take about 35 s. The bound stops a stalled run.
		long deadline = System.currentTimeMillis() + 60_000;
		while (ads < 2 && System.currentTimeMillis() < deadline) {
			// Runs the UI work that the banner's threads have posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			LoadDataWithBaseURL last = shadowOf(webView).getLastLoadDataWithBaseURL();
			// Compared by reference: each load is a new record, even when it loads the same HTML
			// again.
			if (last != shown) {
				shown = last;
				ads++;
				System.out.println("banner shows ad " + ads + ": " + last.data);
			}
			Thread.sleep(100);
		}
		// Stops the banner's scheduler so its thread does not outlive the test.
		banner.scheduler.shutdownNow();
		assertEquals(2, ads);
	}
}
