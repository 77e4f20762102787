package com.symevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AdWhirlManagerTest {

	@Test
	public void locationIsTheGpsFixWithFinePermissionTheNetworkFixWithCoarseElseNone() {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers have a fix, so only the granted permissions decide which one is returned.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
				new Location(LocationManager.NETWORK_PROVIDER));
		AdWhirlManager manager = new AdWhirlManager(new WeakReference<Context>(app), "ch-1", "app-1", "ch-secret",
				"app-secret");
		ShadowApplication permissions = shadowOf(app);

		// The grants below add up, so these steps must run in this order.
		permissions.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		assertNull(manager.getLocation());

		permissions.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// Coarse permission alone gives the network fix.
		assertEquals(LocationManager.NETWORK_PROVIDER, manager.getLocation().getProvider());

		permissions.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// With fine permission added to coarse, the GPS fix wins.
		assertEquals(LocationManager.GPS_PROVIDER, manager.getLocation().getProvider());
	}
}
