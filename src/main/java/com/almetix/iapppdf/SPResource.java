package com.almetix.iapppdf;

import android.content.Context;

/**
 * Looks up the app's resources by name, so the library needs no R class of the app.
 */
public class SPResource {

	/**
	 * The id of the resource of the given type ("layout", "id", "string", ...) and name in the
	 * app's package, or 0 when there is none.
	 */
	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
