package com.symevio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

public class BannerlUtil {

	/** The type of the active network (ConnectivityManager.TYPE_*), -1 when there is none. */
	public static int GetNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info == null ? -1 : info.getType();
	}

	/** Whether "/name.apk" is already in the folder that MultiDownloadService saves downloads in. */
	public static boolean fileIsExists(String fileName) {
		// fileName is appended as it is, so it must carry its own leading slash: "/demo-game.apk"
		// gives .snscity/demo-game.apk in external storage.
		return new File(Environment.getExternalStorageDirectory() + "/.snscity" + fileName).exists();
	}
}
