/*
 * Draws an overlay on an ImageView: a prompt and an indicator drawable framed by a given TV
 * rectangle, plus a freehand line layer kept in an offscreen bitmap. Setters store state and call
 * invalidate, and onDraw then reads mTvRect and mBitmap. startDraw must come before continueDraw,
 * because it sets the stroke and the first start point.
 */
package com.example.viewtest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import calnozo.m.sonostartv.R;

public class FaceView extends ImageView {
	private final static String TAG = "FaceView";
	private Camera.Face[] mFaces;
	/**
	 * The shown code never changes this matrix, so as a new identity Matrix it leaves mapped rects
	 * as they are.
	 */
	private Matrix mMatrix = new Matrix();
	private RectF mRect = new RectF();
	private Drawable mFaceIndicator = null;
	Bitmap mMergedLayersBitmap = null;
	Canvas mMergedLayersCanvas = null;
	/**
	 * This is the freehand layer. continueDraw draws into it through mCanvas, and onDraw copies it
	 * onto the view at (0,0).
	 */
	Bitmap mBitmap = null;
	Canvas mCanvas = null;
	Bitmap bitmap;
	int mBackgroundColor = 0x78000000;
	Paint mDefaultPaint = new Paint();
	Paint mDrawPaint = new Paint();
	Point mDrawCoor = new Point();
	int height = 0;
	int width = 0;
	private Context mContext;

	public void changeColor(int background) {
		this.mBackgroundColor = background;
		this.invalidate();
	}

	public void startDraw(int startX, int startY, int lineWidth, int color) {
		mDrawPaint.setColor(color);
		mDrawPaint.setStyle(Paint.Style.STROKE);
		mDrawPaint.setStrokeWidth(lineWidth);

		mDrawCoor.x = startX;
		mDrawCoor.y = startY;
	}

	/**
	 * Each call draws one segment from the last point to (nowX, nowY) and then moves the last
	 * point there. Starting at (10,10) and calling with (20,10) and then (20,30) gives an L-shaped
	 * path. mCanvas is set only by the sized constructors.
	 */
	public void continueDraw(int nowX, int nowY) {
		mCanvas.drawLine(mDrawCoor.x, mDrawCoor.y, nowX, nowY, mDrawPaint);

		mDrawCoor.x = nowX;
		mDrawCoor.y = nowY;

		this.invalidate();
	}

	private void mergeLayers() {
		mMergedLayersCanvas.drawColor(Color.TRANSPARENT,
				PorterDuff.Mode.CLEAR);
		mMergedLayersCanvas.drawColor(mBackgroundColor);
	}

	/**
	 * Creates both layer bitmaps at the given size, so drawing works before layout. offsetX and
	 * offsetY become the bottom-centre point; for example, 800×600 gives (400, 600).
	 */
	public FaceView(Context context, int wid, int hig) {
		super(context);
		initPaint();
		height = hig;
		width = wid;
		mContext = context;
		offsetX = width / 2;
		offsetY = height;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		mFaceIndicator = getResources()
				.getDrawable(R.drawable.ic_face_find_2);
		mMergedLayersBitmap = Bitmap.createBitmap(wid, hig,
				Bitmap.Config.ARGB_8888);
		mMergedLayersCanvas = new Canvas(mMergedLayersBitmap);
		mBitmap = Bitmap.createBitmap(wid, hig, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
	}

	RotateAnimation rotate;
	ScaleAnimation scale;
	AnimationSet spriteAnimation;
	AlphaAnimation blend;

	public FaceView(Context context, AttributeSet attrs, int wid, int hig) {
		super(context, attrs);
		initPaint();
		height = hig;
		width = wid;
		mContext = context;
		mFaceIndicator = getResources()
				.getDrawable(R.drawable.ic_face_find_2);

		mMergedLayersBitmap = Bitmap.createBitmap(wid, hig,
				Bitmap.Config.ARGB_8888);
		mMergedLayersCanvas = new Canvas(mMergedLayersBitmap);
		mBitmap = Bitmap.createBitmap(wid, hig, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);

	}

	/**
	 * For layout inflation. The size isn't known yet, so the layer bitmaps stay null, and onDraw
	 * skips the freehand layer.
	 */
	public FaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
		mContext = context;
		mFaceIndicator = getResources()
				.getDrawable(R.drawable.ic_face_find_2);
	}

	Paint paint;
	float offsetX;
	float offsetY;
	float centerX, centerY;

	private void createAnimation(Canvas canvas) {

		rotate = new RotateAnimation(0, 360, centerX, centerY);
		rotate.setRepeatMode(Animation.REVERSE);
		rotate.setRepeatCount(RotateAnimation.INFINITE);
		scale = new ScaleAnimation(0, 2, 0, 2, centerX, centerY);
		scale.setRepeatMode(Animation.REVERSE);
		scale.setRepeatCount(RotateAnimation.INFINITE);
		scale.setInterpolator(new AccelerateDecelerateInterpolator());
		spriteAnimation = new AnimationSet(true);
		spriteAnimation.addAnimation(rotate);
		spriteAnimation.addAnimation(scale);
		spriteAnimation.setDuration(10000);
		this.startAnimation(spriteAnimation);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The save and restore pair keeps any canvas changes made here from affecting the
		// ImageView content that super.onDraw draws.
		canvas.save();

		if (mTvRect != null) {
			// With the default left alignment, the text starts at the centre rather than being
			// centred on it, for example at (400, 300) for 800×600. With the inflation
			// constructor, width and height stay 0, so the text lands at (0,0).
			canvas.drawText("請對準電視不要移動", width / 2, height / 2, mLinePaint);
			// The rect is copied into mRect, so mapping never alters the caller's Rect. Rounding
			// turns the float bounds into the int bounds that setBounds takes.
			mRect.set(mTvRect);
			mMatrix.mapRect(mRect);
			mFaceIndicator.setBounds(Math.round(mRect.left),
					Math.round(mRect.top), Math.round(mRect.right),
					Math.round(mRect.bottom));

			mFaceIndicator.draw(canvas);



		}
		if (mBitmap != null)
			canvas.drawBitmap(mBitmap, 0, 0, null);
		canvas.restore();
		// This runs after the overlay, so an image set on this ImageView is painted on top of the
		// indicator and the freehand layer.
		super.onDraw(canvas);

	}

	private Paint mLinePaint;
	private Rect mTvRect;

	private void initPaint() {
		mLinePaint = new Paint(Paint.DEV_KERN_TEXT_FLAG);
		int color = Color.rgb(255, 0, 0);
		mLinePaint.setTextSize(25);
		mLinePaint.setColor(color);
		// setAlpha has to come after setColor, because setColor replaces the alpha with the
		// colour's own value of 255.
		mLinePaint.setAlpha(180);
	}

	public void setFaces(Camera.Face[] faces) {
		this.mFaces = faces;
		this.invalidate();
	}

	/**
	 * Only a reference to the rect is kept, and it is read on every onDraw, so later changes to
	 * that Rect show up at the next redraw.
	 */
	public void setTVRect(Rect rect) {
		this.mTvRect = rect;
		this.invalidate();
	}

	/**
	 * Shows the first rect only. A null or empty array clears it.
	 */
	public void setTVRect(Rect[] rects) {
		if (rects == null || rects.length == 0) {
			clearTVRect();
		} else {
			setTVRect(rects[0]);
		}
	}

	public void clearFaces() {
		mFaces = null;
		this.invalidate();
	}

	public void clearTVRect() {
		mTvRect = null;
		this.invalidate();
	}

	public void setBitmap(Bitmap bit) {
		bitmap = bit;
		this.invalidate();
	}

	/**
	 * This recycles the bitmap passed to setBitmap, so the caller must not use that bitmap
	 * afterwards.
	 */
	public void clearBitmap() {
		if (bitmap != null)
			bitmap.recycle();
		bitmap = null;
		this.invalidate();
	}

}
