/*
 * Picasso transformation that crops the centred square of a bitmap and paints it as an
 * anti-aliased disc on a new transparent ARGB bitmap, at the alpha held in a field that subclasses
 * set.
 */
package com.it7.toplikers;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

// Crops a picture to the largest circle in its middle
public class CircleTransform implements Transformation {

	protected int alpha = 255;

	@Override
	public Bitmap transform(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		// The offsets centre the square: a 300×200 source gives size 200 and a crop from x 50, y
		// 0.
		Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		paint.setAntiAlias(true);
		paint.setAlpha(alpha);
		new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// createBitmap can hand back the source itself, so the crop is recycled only when it
		// differs.
		if (squared != source) {
			squared.recycle();
		}
		source.recycle();
		return result;
	}

	@Override
	public String key() {
		return "circle" + alpha;
	}
}
