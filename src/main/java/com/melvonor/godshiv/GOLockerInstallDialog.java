/*
 * Static helpers for starting an activity from any context: safeStartActivity swallows every
 * exception, while gotoMarket opens a URI with ACTION_VIEW and returns whether an activity took
 * it.
 */
package com.melvonor.godshiv;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class GOLockerInstallDialog {

	public static void safeStartActivity(Context context, Intent intent) {
		try {
			// NEW_TASK lets a context that is not an activity, such as the application or a
			// service, start the activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			// no intent, or no activity to take it
			e.printStackTrace();
		}
	}

	public static boolean gotoMarket(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			// Only a missing handler returns false; any other exception from startActivity still
			// reaches the caller.
			return false;
		}
	}
}
