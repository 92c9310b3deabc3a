package com.jalratec.ezreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

// SKELETON: to be written (issue 3)
public class PageWidget extends View {
	private Bitmap mCurPageBitmap, mNextPageBitmap;

	public PageWidget(Context context, int width, int height) {
		super(context);
	}

	public void setBitmaps(Bitmap current, Bitmap next) {
		mCurPageBitmap = current;
		mNextPageBitmap = next;
	}

	public void setDaylight(boolean daylight) {
	}

	public void calcCornerXY(float x, float y) {
	}

	public void updateTouchPostion(float x, float y) {
	}

	public void startAnimation(int delayMillis) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
	}
}
