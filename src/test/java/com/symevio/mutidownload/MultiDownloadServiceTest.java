package com.symevio.mutidownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.symevio.R;
import com.symevio.WithAdServer;
import com.symevio.utils.SharedPreferencesManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MultiDownloadServiceTest extends WithAdServer {
	/**
	 * Must be the id the service posts its notification under.
	 */
	private static final int NOTIFICATION_ID = 1123213;
	/**
	 * Enough free storage blocks for the demo file. The no-space test registers only 10.
	 */
	private static final int ENOUGH_BLOCKS = 1000;

	private Application app;
	private SharedPreferencesManager saved;
	private String appUrl;
	private File appFile;
	private String[] ed;
	private String[] ei;

	@Before
	public void mountStorage() {
		app = RuntimeEnvironment.getApplication();
		saved = SharedPreferencesManager.getInstance(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		appUrl = server.baseUrl() + "/download/demo-game.apk";
		// The service saves under .snscity, using the last path segment of the URL as the name.
		appFile = new File(Environment.getExternalStorageDirectory(), ".snscity/demo-game.apk");
		ed = new String[] {report("1002", "download")};
		ei = new String[] {report("1002", "install")};
	}

	private static void freeBlocks(int blocks) {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
	}

	private MultiDownloadService startWith(String url) {
		Intent intent = new Intent(app, MultiDownloadService.class).putExtra("appUrl", url)
				.putExtra("aname", "Demo Game").putExtra("ed", ed).putExtra("ei", ei);
		// Flags 0 and start id 1.
		return Robolectric.buildService(MultiDownloadService.class, intent).create().startCommand(0, 1).get();
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(NOTIFICATION_ID);
	}

	private static String title(Notification notification) {
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private void assertInstallerOpened(MultiDownloadService service) {
		Intent installer = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(appFile), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	private void assertDownloadedAndReported(MultiDownloadService service) throws Exception {
		// Waits both for the flag to clear and for the download report to be sent.
		await("the download's end", () -> !saved.getBoolean("isDownloading") && requestsOf(ed[0]) == 1);
		byte[] served;
		// Fetches the served bytes again for comparison. This counts as one request of appUrl.
		try (InputStream in = new URL(appUrl).openStream()) {
			served = in.readAllBytes();
		}
		assertArrayEquals(served, Files.readAllBytes(appFile.toPath()));
		assertInstallerOpened(service);
		// The finished notification is titled with the app's name from the intent.
		assertEquals("Demo Game", title(notification()));
		assertEquals("文件下载完成", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsTheAppInPartsWithProgressThenOpensTheInstallerAndReports() throws Exception {
		freeBlocks(ENOUGH_BLOCKS);

		MultiDownloadService service = startWith(appUrl);

		// The progress notification uses the SDK's own layout.
		assertEquals(R.layout.software_update_notification_item, notification().contentView.getLayoutId());
		assertTrue(saved.getBoolean("isDownloading"));
		assertDownloadedAndReported(service);
		// its size, then its MAX_THREAD_COUNT parts, then the test's own read
		assertEquals(1 + 3 + 1, requestsOf(appUrl));
	}

	@Test
	public void restartWithNoIntentDownloadsWhatTheBannerSaved() throws Exception {
		freeBlocks(ENOUGH_BLOCKS);
		saved.putExtra("appUrl", appUrl);
		saved.putExtra("aname", "Demo Game");
		saved.putExtra("ed", Arrays.toString(ed));
		saved.putExtra("ei", Arrays.toString(ei));
		// Created without a start command, then started with a null intent, as when the system
		// restarts the service.
		MultiDownloadService service = Robolectric.buildService(MultiDownloadService.class).create().get();

		service.onStartCommand(null, 0, 1);

		assertDownloadedAndReported(service);
	}

	@Test
	public void fileAlreadyThereOpensTheInstallerAtOnce() throws Exception {
		// Any file with the target's name counts as downloaded, whatever its content.
		appFile.getParentFile().mkdirs();
		Files.write(appFile.toPath(), new byte[] {1, 2, 3});

		MultiDownloadService service = startWith(appUrl);

		assertInstallerOpened(service);
		// Nothing is fetched when the file is already there.
		assertEquals(0, requestsOf(appUrl));
	}

	@Test
	public void emptyOrSlashlessUrlIsOnlyLogged() throws Exception {
		// "" has no path segment and "demo-game.apk" has no slash. Neither may reach the server.
		for (String url : new String[] {"", "demo-game.apk"}) {
			MultiDownloadService service = startWith(url);

			assertNull(shadowOf(service).getNextStartedActivity());
			assertNull(notification());
		}
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void failedDownloadClearsItsNotificationAndAllowsAnother() throws Exception {
		freeBlocks(ENOUGH_BLOCKS);

		MultiDownloadService service = startWith(server.baseUrl() + "/download/missing.apk");

		await("the stop", () -> shadowOf(service).isStoppedBySelf());
		assertNull(notification());
		assertFalse(saved.getBoolean("isDownloading"));
	}

	@Test
	public void fileLargerThanTheFreeSpaceGivesTheNoSpaceNotificationAndStops() throws Exception {
		// Fewer free blocks than the file needs.
		freeBlocks(10);

		MultiDownloadService service = startWith(appUrl);

		await("the stop", () -> shadowOf(service).isStoppedBySelf());
		// Leaves time for a late installer start or notification change to show up before the
		// checks.
		Thread.sleep(1000);
		// The no-space notification is titled with the SDK's app_name, not the ad's app name.
		assertEquals(app.getString(R.string.app_name), title(notification()));
		assertNull(shadowOf(service).getNextStartedActivity());
		assertFalse(saved.getBoolean("isDownloading"));
	}
}
