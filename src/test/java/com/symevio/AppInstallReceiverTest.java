package com.symevio;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.symevio.utils.SharedPreferencesManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInstallReceiverTest extends WithAdServer {

	@Test
	public void installOfTheAdvertisedAppIsReportedAndARefusedReportKept() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.demogame"));
		// Checks that the manifest registers AppInstallReceiver for package installs.
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(added, 0);
		assertEquals(1, receivers.size());
		assertEquals(AppInstallReceiver.class.getName(), receivers.get(0).activityInfo.name);
		String installed = report("1002", "install");
		String refused = report("gone", "install");
		SharedPreferencesManager saved = SharedPreferencesManager.getInstance(app);
		saved.putExtra("pname", "com.example.demogame");
		// Saved in the Arrays.toString() form that the banner saves.
		saved.putExtra("ei", Arrays.toString(new String[] {installed, refused}));
		AppInstallReceiver receiver = new AppInstallReceiver();

		// Another package's install comes first. It must send nothing, or the counts below would
		// be 2.
		receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
		receiver.onReceive(app, added);

		await("the refused report kept", () -> Arrays.asList(saved.getSharedPreference("failData")).contains(refused));
		assertEquals(1, requestsOf(installed));
		assertEquals(1, requestsOf(refused));
	}
}
