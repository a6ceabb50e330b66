package com.melvonor.godshiv;

import android.content.Context;

public class ImageLoader2 extends ImageLoader {

	public ImageLoader2(Context context) {
		super(context);
	}
}
