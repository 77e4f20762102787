package com.symevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.symevio.mutidownload.MultiDownloadService;
import com.symevio.utils.SharedPreferencesManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BannerLayoutTest extends WithAdServer {
	private Activity activity;
	private BannerLayout banner;

	@Before
	public void openActivity() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopBanner() {
		if (banner != null) {
			// Stops the banner's scheduler so its requests do not reach the next test's server.
			banner.scheduler.shutdownNow();
		}
	}

	private BannerLayout showBanner() {
		banner = new BannerLayout(activity, "ch-1", "app-1", "ch-secret", "app-secret");
		activity.setContentView(banner);
		return banner;
	}

	private WebView webView() {
		return (WebView) banner.getChildAt(0);
	}

	private String lastLoadedHtml() {
		return shadowOf(webView()).getLastLoadDataWithBaseURL() == null ? null
				: shadowOf(webView()).getLastLoadDataWithBaseURL().data;
	}

	/** The query of the last ad request that the stand-in got. */
	private Uri lastAdRequest() {
		String last = null;
		// Iterated under the list's lock, as requestsOf does.
		synchronized (server.requests) {
			for (String request : server.requests) {
				if (request.startsWith("/WebSystem/agent/sspGetAd?")) {
					last = request;
				}
			}
		}
		return last == null ? null : Uri.parse(server.baseUrl() + last);
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		// "%032x" keeps leading zeros, the same form that Md5Encrypt gives.
		return String.format("%032x", new BigInteger(1, digest));
	}

	private static void assertSigned(Uri request, String chkey, String appkey, String chSecret, String appSecret)
			throws Exception {
		assertEquals(chkey, request.getQueryParameter("chkey"));
		assertEquals(appkey, request.getQueryParameter("akey"));
		// The token is the MD5 of these fields in this exact order: appSecret, uuid, imei, a
		// literal "0", cr, bundle, time, appkey, chkey, chSecret. Any change of order fails the
		// check.
		String signed = appSecret + request.getQueryParameter("uuid") + request.getQueryParameter("imei") + "0"
				+ request.getQueryParameter("cr") + request.getQueryParameter("bundle")
				+ request.getQueryParameter("time") + appkey + chkey + chSecret;
		assertEquals(md5(signed), request.getQueryParameter("token"));
	}

	@Test
	@Config(qualifiers = "w1080dp")
	public void bannerRequestsSignedAdsShowsTheFirstAndReportsItsImpression() throws Exception {
		showBanner();

		await("the first ad", () -> lastLoadedHtml() != null);
		assertSigned(lastAdRequest(), "ch-1", "app-1", "ch-secret", "app-secret");
		// The test app's package name.
		assertEquals("com.symevio", lastAdRequest().getQueryParameter("bundle"));
		String html = lastLoadedHtml();
		assertTrue(html, html.contains("<a href =\"" + server.baseUrl() + "/landing/1001\""));
		assertTrue(html, html.contains("<img src=\"" + server.baseUrl() + "/img/1001.png\" width=\"1080dp\""));
		await("the impression report", () -> requestsOf(report("1001", "show")) == 1);

		// The next rollover is an HTML ad (at 100), whose hs must be loaded as it is.
		Ration htmlAd = banner.adWhirlManager.getRollover();
		assertEquals(100, htmlAd.at);
		banner.showContent(htmlAd);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(htmlAd.hs, lastLoadedHtml());
	}

	@Test
	public void answerThatIsNotAnAdListLeavesTheBannerEmpty() throws Exception {
		// Pointing ad requests at the report endpoint makes the answer something other than an ad
		// list.
		System.setProperty("symevio.base_url", server.baseUrl() + "/WebSystem/agent/report?");
		showBanner();
		// Stops the banner's own fetching and waits for it, so the fetch below is the only one.
		banner.scheduler.shutdownNow();
		assertTrue(banner.scheduler.awaitTermination(10, TimeUnit.SECONDS));

		banner.adWhirlManager.fetchConfig();
		banner.showContent(banner.adWhirlManager.getRollover());
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(lastLoadedHtml());
	}

	@Test
	public void bannerFromALayoutUsesTheKeysOfTheLastBannerMadeWithKeys() throws Exception {
		showBanner();
		await("the keyed banner's request", () -> lastAdRequest() != null);
		banner.scheduler.shutdownNow();
		// Cleared so that lastAdRequest only sees the layout banner's request.
		server.requests.clear();

		// A banner built from an attribute set is given no keys of its own.
		banner = new BannerLayout(activity, Robolectric.buildAttributeSet().build());

		await("the layout banner's request", () -> lastAdRequest() != null);
		assertSigned(lastAdRequest(), "ch-1", "app-1", "ch-secret", "app-secret");
	}

	@Test
	public void hiddenBannerShowsNoAdAndARemovedOneStopsItsThreads() throws Exception {
		showBanner();
		shadowOf(Looper.getMainLooper()).idle();
		// Hidden before the first ad is shown. After 5 s no rollover has been used and no
		// impression has been reported.
		banner.dispatchWindowVisibilityChanged(View.GONE);
		Thread.sleep(5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(banner.adWhirlManager.rollovers.hasNext());
		assertNull(lastLoadedHtml());
		assertEquals(0, requestsOf(report("1001", "show")));

		// Replacing the content view detaches the banner, which must shut down its scheduler.
		activity.setContentView(new View(activity));

		assertTrue(banner.scheduler.isShutdown());
	}

	@Test
	public void tapOpensTheLinkOrStartsTheAppDownloadUnlessOneRuns() throws Exception {
		showBanner();
		await("the first ad", () -> banner.activeRation != null);
		WebViewClient client = shadowOf(webView()).getWebViewClient();

		String link = banner.activeRation.al;
		// true means the banner handled the tap and the WebView does not load the link itself.
		assertTrue(client.shouldOverrideUrlLoading(webView(), link));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(link, view.getDataString());
		await("the click report", () -> requestsOf(report("1001", "click")) == 1);

		// The next rollover is an app ad (act 1), whose tap starts the download service instead of
		// a view.
		banner.activeRation = banner.adWhirlManager.getRollover();
		assertEquals(1, banner.activeRation.act);
		client.shouldOverrideUrlLoading(webView(), banner.activeRation.al);
		Intent download = shadowOf(activity).getNextStartedService();
		assertEquals(MultiDownloadService.class.getName(), download.getComponent().getClassName());
		String appUrl = server.baseUrl() + "/download/demo-game.apk";
		String[] ed = {report("1002", "download")};
		String[] ei = {report("1002", "install")};
		assertEquals(appUrl, download.getStringExtra("appUrl"));
		assertEquals("Demo Game", download.getStringExtra("aname"));
		assertEquals("com.example.demogame", download.getStringExtra("pname"));
		assertArrayEquals(ed, download.getStringArrayExtra("ed"));
		assertArrayEquals(ei, download.getStringArrayExtra("ei"));
		// The same values are saved, so a restarted service with no intent can still download.
		SharedPreferencesManager saved = SharedPreferencesManager.getInstance(activity);
		assertEquals(appUrl, saved.getString("appUrl"));
		assertEquals("Demo Game", saved.getString("aname"));
		assertEquals("com.example.demogame", saved.getString("pname"));
		assertArrayEquals(ed, saved.getSharedPreference("ed"));
		assertArrayEquals(ei, saved.getSharedPreference("ei"));
		await("the click report", () -> requestsOf(report("1002", "click")) == 1);

		// While a download runs, a tap starts no service and only shows the in-progress toast.
		saved.putExtra("isDownloading", true);
		client.shouldOverrideUrlLoading(webView(), banner.activeRation.al);
		assertNull(shadowOf(activity).getNextStartedService());
		assertEquals("正在下载中", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reportAnsweredWithFailureIsKeptAndRetriedByTheNextBanner() throws Exception {
		showBanner();
		String refused = report("gone", "show");
		Ration gone = new Ration();
		gone.es = new String[] {refused};
		banner.activeRation = gone;
		banner.showContent(gone);
		SharedPreferencesManager saved = SharedPreferencesManager.getInstance(activity);
		await("the refused report kept", () -> Arrays.asList(saved.getSharedPreference("failData")).contains(refused));
		banner.scheduler.shutdownNow();

		// A new banner retries the kept report, which brings its requests to 2.
		showBanner();

		await("the retry", () -> requestsOf(refused) == 2);
	}
}
