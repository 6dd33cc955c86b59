/*
 * Wraps a filesystem path in a file-scheme Uri through java.io.File.
 */
package com.syverio.client.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class UriUtils {

	/**
	 * A file Uri for the picture at path.
	 */
	public static Uri getImageUriFromPath(Context context, String path) {
		return Uri.fromFile(new File(path));
	}
}
