// Stand-in for the imagezoom library's ImageViewTouch, which no registry serves in this form:
// an ImageView whose setImageBitmapReset shows a bitmap turned by the given rotation, unzoomed.
package com.theappguruz.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView {

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
		setImageBitmap(bitmap);
		setRotation(rotation);
		if (reset) {
			setScaleX(1f);
			setScaleY(1f);
		}
	}
}
