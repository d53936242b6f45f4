/*
 * Adjusts PendingIntent flags for the platform version the app runs on.
 */
package com.obvizo.v2.core.common.utils;

import android.app.PendingIntent;
import android.os.Build;

public class IntentUtils
{
	/**
	 * The given PendingIntent flags, immutable from Android 12 on, where a mutability flag is required.
	 */
	public static int getPendingIntentFlags(int flags) {
		// Example: FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE on API 31 and
		// later, and stays unchanged below that.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
	}
}
