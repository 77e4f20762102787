package com.symevio.utils;

import android.content.Context;

public class MResource {

	/** The id of the app's resource of that type ("layout", "id", ...) and name; 0 if there is none. */
	public static int getIdByName(Context context, String type, String name) {
		// getIdentifier takes name before type, the reverse of this method's parameters.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
