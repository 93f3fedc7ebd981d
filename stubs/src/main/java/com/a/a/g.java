// Stand-in for the zoomable SurfaceView base class of an unidentified metro-map library that no registry
// serves; the app calls it by its shrunken name. Frames are drawn on demand (resume, surface change,
// invalidate, pinch and drag) rather than by a loop. The canvas handed to a(Canvas, float) has its origin at
// the view's centre, moved by the drag offset and scaled by the zoom; a tap is handed to a(float, float) as
// the unzoomed point in 0..1 of the view's width and height.
package com.a.a;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;

public abstract class g extends SurfaceView implements SurfaceHolder.Callback {

	/** View height and width, set when the surface changes. */
	protected int a, b;

	private float minScale = 1f, maxScale = 1f, zoom = 1f, panX, panY, lastX, lastY;
	private boolean running, moved;
	private ScaleGestureDetector scaler;
	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			drawFrame();
		}
	};

	public g(Context context) {
		super(context);
		init(context);
	}

	public g(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public g(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setWillNotDraw(false);
		scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The content point under the fingers stays there.
				float z = Math.max(minScale, Math.min(maxScale, zoom * detector.getScaleFactor()));
				panX = detector.getFocusX() - b * 0.5f - (detector.getFocusX() - b * 0.5f - panX) * z / zoom;
				panY = detector.getFocusY() - a * 0.5f - (detector.getFocusY() - a * 0.5f - panY) * z / zoom;
				zoom = z;
				drawFrame();
				return true;
			}
		});
	}

	public void setMinScale(float scale) {
		minScale = scale;
		zoom = Math.max(zoom, scale);
	}

	public void setMaxScale(float scale) {
		maxScale = scale;
		zoom = Math.min(zoom, scale);
	}

	public void resume() {
		running = true;
		invalidate();
	}

	public void pause() {
		running = false;
		removeCallbacks(frame);
	}

	/** A tap at (x, y), each in 0..1 of the unzoomed view. */
	protected abstract void a(float x, float y);

	/** Draws a frame; timePercent is 1 as each frame drawn on demand is a finished one. */
	protected abstract void a(Canvas canvas, float timePercent);

	@Override
	public void invalidate() {
		super.invalidate();
		if (running) {
			removeCallbacks(frame);
			post(frame);
		}
	}

	private void drawFrame() {
		if (!running || a <= 0 || b <= 0) {
			return;
		}
		// Keeps the zoomed content over the view.
		panX = Math.max(-(zoom - 1) * b * 0.5f, Math.min((zoom - 1) * b * 0.5f, panX));
		panY = Math.max(-(zoom - 1) * a * 0.5f, Math.min((zoom - 1) * a * 0.5f, panY));
		SurfaceHolder holder = getHolder();
		Canvas canvas = holder.lockCanvas();
		if (canvas == null) {
			return;
		}
		try {
			frame(canvas);
		} finally {
			holder.unlockCanvasAndPost(canvas);
		}
	}

	private void frame(Canvas canvas) {
		canvas.save();
		canvas.translate(b * 0.5f + panX, a * 0.5f + panY);
		canvas.scale(zoom, zoom);
		a(canvas, 1f);
		canvas.restore();
	}

	/** The frame is drawn into the view's own canvas too, so a software picture of the window shows it. */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (a > 0 && b > 0) {
			frame(canvas);
		}
	}

	/** The view's size stands for the surface's until the host reports one. */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (a <= 0 || b <= 0) {
			b = w;
			a = h;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaler.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				moved = false;
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				moved = true;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				int rest = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(rest);
				lastY = event.getY(rest);
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - lastX, dy = event.getY() - lastY;
				if (!moved && Math.abs(dx) + Math.abs(dy) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					break;
				}
				moved = true;
				if (event.getPointerCount() == 1 && !scaler.isInProgress()) {
					panX += dx;
					panY += dy;
					drawFrame();
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				if (!moved && a > 0 && b > 0) {
					a(((event.getX() - b * 0.5f - panX) / zoom + b * 0.5f) / b,
							((event.getY() - a * 0.5f - panY) / zoom + a * 0.5f) / a);
				}
				break;
		}
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		b = width;
		a = height;
		drawFrame();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
