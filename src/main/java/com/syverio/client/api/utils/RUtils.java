/*
 * Looks up resource ids by name at run time instead of through compiled constants.
 */
package com.syverio.client.api.utils;

import android.content.Context;

/**
 * Finds resources by name in the host package, so the SDK needs no R class of its own.
 * getIdentifier returns 0 when a name is not found.
 */
public class RUtils {

	public static int getLayout(Context context, String layoutName) {
		return getResIdentifier(context, layoutName, "layout");
	}

	public static int getId(Context context, String idName) {
		return getResIdentifier(context, idName, "id");
	}

	/**
	 * Resolves against context.getPackageName(), the app package; callers must check for a 0
	 * result before using the id.
	 */
	public static int getResIdentifier(Context context, String name, String defType) {
		return context.getResources().getIdentifier(name, defType, context.getPackageName());
	}
}
