/*
 * Checks whether a package is installed by trying to build a context for it from the context given
 * at construction.
 */
package com.melvonor.godshiv;

import android.content.Context;
import android.content.pm.PackageManager;

public class Functions {
	Context context = null;
	
	public Functions(Context context) {
		this.context = context;
	}

	/**
	 * Returns true only when createPackageContext succeeds; the created context is thrown away, so
	 * the call serves purely as a presence test.
	 */
	boolean isExistSkin(String packageName) {
		boolean isExist = false;
		try {
			// Throws NameNotFoundException when the package is not installed
			context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
			isExist = true;
		} catch (PackageManager.NameNotFoundException e) {
			isExist = false;
		}
		return isExist;
	}
}
