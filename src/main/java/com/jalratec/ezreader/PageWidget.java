package com.jalratec.ezreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.view.View;
import android.widget.Scroller;

/**
 * The reading screen's page: shows the current page bitmap and turns to the next one by
 * folding a corner over along a straight line. It takes no touches; mainwin drives it.
 */
public class PageWidget extends View {
	private static final int SHADOW_WIDTH = 25;

	private int mWidth;
	private int mHeight;
	private int mCornerX, mCornerY;
	private PointF mTouch = new PointF();
	private Bitmap mCurPageBitmap, mNextPageBitmap;
	private Scroller mScroller;
	private Paint mBackPaint = new Paint();
	private Paint mShadowPaint = new Paint();

	/**
	 * width and height are the screen size that the corner and fold are worked out from, not the
	 * measured size of the view.
	 */
	public PageWidget(Context context, int width, int height) {
		super(context);
		mWidth = width;
		mHeight = height;
		mScroller = new Scroller(context);
		setDaylight(true);
	}

	public void setBitmaps(Bitmap current, Bitmap next) {
		mCurPageBitmap = current;
		mNextPageBitmap = next;
	}

	/** Light colours for the back of the page and its shadow by day, dark ones by night. */
	public void setDaylight(boolean daylight) {
		mBackPaint.setColor(daylight ? 0xFFE8E4DA : 0xFF3A3A3A);
		// In the fold's frame the fold lies on x = 0 and the next page on negative x.
		mShadowPaint.setShader(new LinearGradient(0, 0, -SHADOW_WIDTH, 0,
				daylight ? 0x60000000 : 0xC0000000, 0, Shader.TileMode.CLAMP));
	}

	/** The right half turns from a right corner, the left half from a left one; top or bottom by y. */
	public void calcCornerXY(float x, float y) {
		// Example on a 480x800 screen: a touch at (300, 100) turns from corner (480, 0).
		mCornerX = (x < mWidth / 2) ? 0 : mWidth;
		mCornerY = (y < mHeight / 2) ? 0 : mHeight;
	}

	public void updateTouchPostion(float x, float y) {
		mTouch.set(x, y);
	}

	/**
	 * Pulls the corner from the touch point to the mirror of the corner across the far edge,
	 * where the fold reaches that edge and the next page fills the screen.
	 */
	public void startAnimation(int millis) {
		// Example with width 480: corner x 480 travels to -480, while corner x 0 travels to 960. y
		// ends back on the corner's own edge.
		int endX = (mCornerX == 0) ? 2 * mWidth : -mWidth;
		mScroller.startScroll((int) mTouch.x, (int) mTouch.y,
				endX - (int) mTouch.x, mCornerY - (int) mTouch.y, millis);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			mTouch.set(mScroller.getCurrX(), mScroller.getCurrY());
			// Another frame is asked for even after the last step, so the end is drawn too.
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The vector from the corner to the touch point. When it is zero there is no fold to draw.
		float dx = mTouch.x - mCornerX, dy = mTouch.y - mCornerY;
		// With no turn running the next bitmap is shown: mainwin passes the current page twice,
		// and once a turn has ended the next page is the one read.
		if (mScroller.isFinished() || (dx == 0 && dy == 0)) {
			canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
			return;
		}
		// The fold is the perpendicular bisector of the corner and the touch point. In its frame
		// the fold lies on x = 0, the corner's side (the next page) on x < 0.
		float mx = (mTouch.x + mCornerX) / 2, my = (mTouch.y + mCornerY) / 2;
		// After the rotate, the x axis points from the corner towards the touch, so the corner
		// lies at negative x and the fold on x = 0.
		float deg = (float) Math.toDegrees(Math.atan2(dy, dx));
		// Any screen point is within width + height of the midpoint, so rectangles this large
		// cover the screen at every angle.
		float far = 2 * (mWidth + mHeight);
		// The current page goes first, and the next page, shadow and flap are drawn over it.
		canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
		canvas.save();
		canvas.translate(mx, my);
		canvas.rotate(deg);
		// This inner save lets the clip to the corner side be dropped before the shadow and flap.
		canvas.save();
		canvas.clipRect(-far, -far, 0, far);
		// Undoing the rotate and translate inside the clip puts the bitmap at the screen origin
		// while the clip stays in the fold's frame.
		canvas.rotate(-deg);
		canvas.translate(-mx, -my);
		canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
		canvas.restore();
		// The shadow lies on the next page along the fold, fading from x = 0 to -SHADOW_WIDTH.
		canvas.drawRect(-SHADOW_WIDTH, -far, 0, far, mShadowPaint);
		// The flap is the corner's side of the page mirrored over the fold, lying on the
		// current page.
		canvas.clipRect(0, -far, far, far);
		// Mirroring x in the fold's frame maps the corner side onto x > 0, so the page rectangle
		// clipped there has the flap's shape.
		canvas.scale(-1, 1);
		canvas.rotate(-deg);
		canvas.translate(-mx, -my);
		canvas.drawRect(0, 0, mWidth, mHeight, mBackPaint);
		// Restores the outer save and clears the translate, rotate and both clips for the next
		// frame.
		canvas.restore();
	}
}
