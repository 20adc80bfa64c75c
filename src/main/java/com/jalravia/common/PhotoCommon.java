/*
 * Static bitmap and drawable helpers: dp-to-pixel conversion, round and greyed copies, resizing,
 * drawing a detached view into a bitmap, and saving a bitmap as a PNG file. Each helper draws into
 * a new ARGB_8888 bitmap through a Canvas, except one case: fromBigBitmapToSmallBitmap returns its
 * input unchanged when it already fits. calculateInSampleSize is the only instance method and
 * works only on sizes already read into BitmapFactory.Options.
 */
package com.jalravia.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoCommon {

	public PhotoCommon() {
	}

	public static float dpToPx(Context context, float value) {
		// Scales by the context's display density, so 16 dp at density 2.0 gives 32.0 px,
		// unrounded.
		return value * context.getResources().getDisplayMetrics().density;
	}

	public static int dpToPx(int dp) {
		// Uses the system's display metrics instead of a context and rounds, so 15 dp at density
		// 1.5 gives 22.5, rounded to 23.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * 裁成圓形
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		// The output is a square on the shorter side, so a 200 x 120 input gives a 120 x 120
		// circle.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Draws an opaque disc first; it is the mask for the next draw.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps the source pixels only where the disc already covers the output, which
		// leaves the corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Centres the source on the square: for 200 x 120 the x offset is (120 - 200) / 2 = -40,
		// so 40 px are cut from each side.
		canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
		return output;
	}

	/**
	 * 灰化: a grey, faded copy
	 */
	public static Bitmap bitmapLight(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix colorMatrix = new ColorMatrix();
		// Saturation 0 turns every colour into grey.
		colorMatrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		// Alpha 160 out of 255 draws the grey copy at about 63% opacity.
		paint.setAlpha(160);
		new Canvas(output).drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	public static Drawable bitmapToDrawable(Context context, Bitmap bitmap) {
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	public static Drawable setDrawableReSize(Context context, Drawable drawable, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The drawable is drawn into a bitmap of the new size, so the result no longer depends on
		// the drawable's own size.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Lays out a detached view (e.g. a marker layout) and draws it into a bitmap.
	 */
	public static Bitmap fromViewToBitmap(Context context, View view) {
		// UNSPECIFIED lets the view take whatever size its content asks for.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		// A detached view has no size until it is laid out; createBitmap throws if the measured
		// width or height is 0.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Scales down to fit within width x height, keeping the aspect ratio.
	 */
	public static Bitmap fromBigBitmapToSmallBitmap(Bitmap bitmap, int width, int height) {
		// A bitmap that already fits is returned as the same object, not a copy.
		if (bitmap.getWidth() <= width && bitmap.getHeight() <= height) {
			return bitmap;
		}
		// The smaller ratio keeps both sides inside the box: 800 x 600 into 400 x 400 gives
		// min(0.5, 0.667) = 0.5, so the result is 400 x 300.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		// Math.max(1, ...) keeps very thin images from rounding down to a zero-sized side.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	public static void bitmapToFile(Bitmap bitmap, String path) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			// Closing in finally releases the file even when compress throws.
			out.close();
		}
	}

	/**
	 * Largest power of two that keeps both sides at or above the requested size.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Expects outWidth and outHeight to be filled already, as they are after a bounds-only
		// decode. For 4000 x 3000 with a request of 1000 x 700, the loop doubles to 2 and then 4,
		// and stops because 3000 / 8 = 375 is below 700, so it returns 4.
		int inSampleSize = 1;
		while ((options.outHeight / (inSampleSize * 2)) >= reqHeight && (options.outWidth / (inSampleSize * 2)) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
