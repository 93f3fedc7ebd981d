/*
 * Color picker dialog built in code from a hue/saturation wheel, a brightness strip and a preview
 * swatch. Touching the wheel yields a full-brightness color, which goes to the strip with the
 * strip's own brightness kept. The strip then reports the combined color, which becomes
 * selectedColor and fills the preview, and OK hands that value to the listener. Both custom views
 * render into bitmaps in onSizeChanged, so nothing is drawn until layout gives them a size.
 */
package com.weltevio.bustracker.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class ColorPickerDialog extends AlertDialog {

	public interface OnColorChangedListener {
		public void onColorChanged(Integer color);
	}

	private final OnColorChangedListener listener;
	/**
	 * Latest combined color reported by the strip; it starts as initialColor and is the value OK
	 * delivers.
	 */
	private int selectedColor;
	private SatValPanel satValPanel;
	private HueBar hueBar;
	private View previewView;
	/**
	 * Shared by the buttons: OK reports selectedColor to the listener, and Cancel dismisses
	 * without reporting.
	 */
	private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					listener.onColorChanged(selectedColor);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					dialog.dismiss();
					listener.onColorChanged(-1);
					break;
			}
		}
	};

	public ColorPickerDialog(Context context, int initialColor, OnColorChangedListener listener) {
		super(context);

		selectedColor = initialColor;
		this.listener = listener;

		// Ids 1 and 2 are the targets of the BELOW rules: the strip's frame sits under the wheel,
		// and the preview frame sits under the strip's frame.
		satValPanel = new SatValPanel(context);
		satValPanel.setId(1);
		hueBar = new HueBar(context);

		// dp values are converted to pixels; at density 2 the margin is 40 px, the border is 2 px
		// and each frame is 50*2 + 2*2 = 104 px tall.
		int panelMargin = (int)(20 * context.getResources().getDisplayMetrics().density);
		int previewBorderWidth = (int)(1 * context.getResources().getDisplayMetrics().density);

		RelativeLayout layout = new RelativeLayout(context);
		RelativeLayout.LayoutParams satValParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
				.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		satValParams.bottomMargin = (int)(20 * context.getResources().getDisplayMetrics().density);
		// Passes keepOldValue true, so the wheel sets hue and saturation while the strip keeps its
		// brightness.
		satValPanel.setListener(new OnColorChangedListener() {
			@Override
			public void onColorChanged(Integer color) {
				hueBar.setColor(color, true);
			}
		});
		satValPanel.setHue(initialColor);

		layout.addView(satValPanel, satValParams);

		int previewHeight = (int)(50 * context.getResources().getDisplayMetrics().density);
		FrameLayout previewFrame = new FrameLayout(context);
		previewFrame.setId(2);
		previewFrame.setBackgroundColor(Color.BLACK);
		previewFrame.setPadding(previewBorderWidth, previewBorderWidth, previewBorderWidth, previewBorderWidth);
		RelativeLayout.LayoutParams hueBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
				.MATCH_PARENT, previewHeight + previewBorderWidth * 2);
		hueBarParams.bottomMargin = (int)(20 * context.getResources().getDisplayMetrics().density);
		hueBarParams.addRule(RelativeLayout.BELOW, 1);
		layout.addView(previewFrame, hueBarParams);

		// Runs before the strip's listener is attached, so it only loads the initial HSV; that
		// listener writes to previewView, which is created further down.
		hueBar.setColor(initialColor, false);
		hueBar.setListener(new OnColorChangedListener() {
			@Override
			public void onColorChanged(Integer color) {
				selectedColor = color;
				previewView.setBackgroundColor(selectedColor);
			}
		});
		previewFrame.addView(hueBar);

		FrameLayout colorFrame = new FrameLayout(context);
		colorFrame.setBackgroundColor(Color.BLACK);
		RelativeLayout.LayoutParams colorLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
				.MATCH_PARENT, previewHeight + previewBorderWidth * 2);
		colorFrame.setPadding(previewBorderWidth, previewBorderWidth, previewBorderWidth, previewBorderWidth);
		colorLayoutParams.addRule(RelativeLayout.BELOW, 2);
		layout.addView(colorFrame, colorLayoutParams);
		previewView = new View(context);
		previewView.setBackgroundColor(selectedColor);
		colorFrame.addView(previewView);


		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), dismissListener);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), dismissListener);

		setView(layout, panelMargin, panelMargin, panelMargin, panelMargin);
	}

	/**
	 * Brightness strip: it holds a full HSV triple, shows the current hue and saturation from dark
	 * at the left to full value at the right, and maps a touch's x to the value.
	 */
	private static class HueBar extends View {

		float[] hsv = new float[] { 0.0f, 0.0f, 1.0f };
		private Bitmap bitmap;
		private int[] pixels;
		private Rect bounds;
		private Rect destRect;
		private OnColorChangedListener listener;

		public HueBar(Context context) {
			super(context);
		}

		public void setListener(OnColorChangedListener listener) {
			this.listener = listener;
		}

		/**
		 * keepOldValue restores the earlier value after conversion; e.g. a wheel color with H 120,
		 * S 0.5, V 1 and a stored V of 0.3 reports H 120, S 0.5, V 0.3.
		 */
		public void setColor(int color, boolean keepOldValue) {
			float v = hsv[2];

			Color.colorToHSV(color, hsv);
			if (keepOldValue)
				hsv[2] = v;

			if (listener != null)
				listener.onColorChanged(Color.HSVToColor(hsv));

			refreshBitmap();
		}

		/**
		 * A single one-pixel row is stretched over the whole height, since every row would be
		 * identical.
		 */
		@Override protected void onDraw(Canvas canvas) {
			if (bitmap != null)
				canvas.drawBitmap(bitmap, bounds, destRect, null);
		}

		@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			bounds = new Rect(0, 0, w, 1);
			destRect = new Rect(0, 0, w, h);

			bitmap = Bitmap.createBitmap(w, 1, Bitmap.Config.ARGB_8888);
			pixels = new int[w];

			refreshBitmap();
		}

		private void refreshBitmap() {
			// Calls made before the first layout, such as setColor from the dialog constructor,
			// only update hsv; the row is built once onSizeChanged supplies a width.
			if (bitmap == null)
				return;

			int w = getWidth();
			float[] tempHsv = new float[] { hsv[0], hsv[1], 1.0f };
			int hueX = (int)(w * hsv[2]);
			float dv = 1.0f / w;
			float v = 0.0f;

			for (int x = 0; x < w; x++) {
				// Incrementing before use gives x = 0 a value of 1/w and the last pixel full
				// value.
				v += dv;
				// draw an inverted gray marker around the current value
				if ((x >= (hueX - 1)) && (x <= (hueX + 1)))
					pixels[x] = ((255 - (int)(255 * v)) * 0x10101) - 0x1000000;
				else {
					tempHsv[2] = v;
					pixels[x] = Color.HSVToColor(tempHsv);
				}
			}

			bitmap.setPixels(pixels, 0, w, 0, 0, w, 1);

			invalidate();
		}

		@Override public boolean onTouchEvent(MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					// Clamps x to the bitmap, so v runs from 0 to (w-1)/w; e.g. w 200 and a drag
					// to x 250 give v 0.995.
					int i = Math.max(0, Math.min(bitmap.getWidth() - 1, (int)event.getX()));
					float v = (float)i / bitmap.getWidth();
					// Repeated MOVE events at the same x skip both the listener call and the
					// redraw.
					if (hsv[2] != v) {
						hsv[2] = v;

						if (listener != null)
							listener.onColorChanged(Color.HSVToColor(hsv));

						refreshBitmap();
						invalidate();
					}
					return true;
			}

			return super.onTouchEvent(event);
		}
	}

	/**
	 * Hue/saturation wheel: the angle around the center is hue and the distance is saturation. It
	 * is rendered once per size from a coarse grid into a bitmap, with a crosshair drawn at the
	 * current hsv.
	 */
	private static class SatValPanel extends View {

		float[] hsv = new float[] { 0.0f, 0.0f, 1.0f };
		private Bitmap bitmap;
		private int[] pixels;
		private int[] gridPixels;
		private Paint strokePaint = new Paint();
		private OnColorChangedListener listener;
		private int crosshairSize;
		private Point crosshair = new Point();
		private int sampleStep;
		private int inset;
		private Rect wheelBounds;
		private final Context context;
		private float outerRadius;
		private float innerRadius;
		private float center;
		private float gridRadius;
		private float fadeWidth;
		private int gridWidth;
		private int gridHeight;

		public SatValPanel(Context context) {
			super(context);
			this.context = context;
			updateMetrics();
		}

		/**
		 * At density 2 the grid step is 4 px, the crosshair arms are 20 px, the stroke is 4 px and
		 * the inset is 10 px, leaving half a crosshair of room around the wheel.
		 */
		private void updateMetrics() {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			sampleStep = (int)(2 * dm.density);
			crosshairSize = (int)(10 * dm.density);
			strokePaint.setStrokeWidth((int)(2 * dm.density));
			inset = crosshairSize / 2;
		}

		public void setListener(OnColorChangedListener listener) {
			this.listener = listener;
		}

		/**
		 * Copies all three HSV parts and only redraws; the listener is not called.
		 */
		public void setHue(int color) {
			Color.colorToHSV(color, hsv);

			invalidate();
		}

		@Override protected void onDraw(Canvas canvas) {
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, null, wheelBounds, null);

				// convert hue from degrees to radians
				float hue = hsv[0] / 180 * (float) Math.PI;

				// Negating cos and sin cancels the 180 degree offset added in buildPixels and
				// colorAt, so the crosshair lands on the pixel showing this hue, with full
				// saturation at outerRadius.
				crosshair.x = wheelBounds.left + (int)(-(float)Math.cos(hue) * hsv[1] * outerRadius + center);
				crosshair.y = wheelBounds.top + (int)(-(float)Math.sin(hue) * hsv[1] * outerRadius + center);

				canvas.drawLine(crosshair.x - crosshairSize, crosshair.y, crosshair.x + crosshairSize, crosshair.y, strokePaint);
				canvas.drawLine(crosshair.x, crosshair.y - crosshairSize, crosshair.x, crosshair.y + crosshairSize, strokePaint);
			}
		}

		@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			// Example: a 400 px view at density 2 gives wheelBounds of 380 px, center 190,
			// outerRadius 184.3, a 95 by 95 grid, gridRadius 47 after integer halving, innerRadius
			// 45.59 and fadeWidth 1.41.
			wheelBounds = new Rect(inset, inset, w - inset, h - inset);

			bitmap = Bitmap.createBitmap(w - inset * 2, h - inset * 2, Bitmap.Config.ARGB_8888);

			center = Math.min(wheelBounds.width(), wheelBounds.height()) / 2;
			outerRadius = center * 0.97f;
			gridWidth  = wheelBounds.width() / sampleStep;
			gridHeight = wheelBounds.height() / sampleStep;
			gridRadius = Math.min(gridWidth, gridHeight) / 2;
			innerRadius = gridRadius * 0.97f;
			fadeWidth = gridRadius - innerRadius;
			gridPixels = new int[gridWidth * gridHeight];
			pixels = new int[wheelBounds.width() * wheelBounds.height()];

			buildPixels();
		}

		private void buildPixels() {
			// use distance for a correct saturation-effect
			int width = wheelBounds.width();
			int height = wheelBounds.height();
			float[] tempHsv = new float[] { 0f, 0f, 1f };
			// The first index increments colDiff at once; with gridWidth 95 and gridRadius 47,
			// rowDiff runs from -47 to 47 within each run and colDiff from -46 to 48.
			int rowDiff = (int)-gridRadius;
			int colDiff = (int)-gridRadius;
			for (int y=0; y<gridPixels.length; y++) {
				if (y % gridWidth == 0) {
					rowDiff = (int)-gridRadius;
					colDiff++;
				}
				else rowDiff++;
				double rowDiffSquare = rowDiff * rowDiff;
				double colDiffSquare = colDiff * colDiff;
				double diff = Math.sqrt(rowDiffSquare + colDiffSquare);
				// Alpha stays 255 up to innerRadius and then fades linearly, e.g. halfway through
				// the fade ring it is 255 - 127 = 128; cells beyond gridRadius stay transparent.
				if (diff <= gridRadius) {
					tempHsv[0] = (float)(Math.atan2(colDiff, rowDiff) / Math.PI * 180) + 180;
					tempHsv[1] = (float)(diff / innerRadius);
					int alpha = diff <= innerRadius ? 0xFF : 0xFF - (int)((diff - innerRadius) / fadeWidth * 0xFF);
					gridPixels[y] = Color.HSVToColor(alpha, tempHsv);
				}
				else gridPixels[y] = 0;
			}
			// scale the coarse grid up to the full bitmap size
			for (int row=0, px=0; row<width; row++, px++){
				// Each grid cell fills a sampleStep-square block, and indices past the last cell
				// are clamped; e.g. 382 px at step 4 maps pixels 380 and 381 to cell 94.
				int i = (row / sampleStep);
				if (i >= gridWidth) i = gridWidth - 1;
				for (int col=0, py=0; col<height; col++, py++){
					int j = (col / sampleStep);
					if (j >= gridHeight) j = gridHeight - 1;
					pixels[px * height + py] = gridPixels[i * gridHeight + j];
				}
			}
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			invalidate();
		}

		/**
		 * Measures a square from the smaller offered side, which keeps the wheel round.
		 */
		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int w = View.MeasureSpec.getSize(widthMeasureSpec);
			int h = View.MeasureSpec.getSize(heightMeasureSpec);
			int s = Math.min(w, h);
			setMeasuredDimension(s, s);
		}

		/**
		 * Writes hue and saturation into tempHsv, which the touch handler passes as hsv so the
		 * crosshair follows. It returns that color at full value, and clamping saturation to 0..1
		 * makes touches outside the wheel pick its rim.
		 */
		public int colorAt(int px, int py, float[] tempHsv) {
			int dx = (int)(px - center);
			int dy = (int)(py - center);
			double d = Math.sqrt(dx * dx + dy * dy);
			tempHsv[0] = (float)(Math.atan2(dy, dx) / Math.PI * 180) + 180;
			tempHsv[1] = Math.max(0f, Math.min(1f, (float)(d / outerRadius)));

			return Color.HSVToColor(new float[] { tempHsv[0], tempHsv[1], 1.0f });
		}

		@Override public boolean onTouchEvent(MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					if (listener != null)
						listener.onColorChanged(colorAt((int)event.getX(), (int)event.getY(), hsv));

					invalidate();
					return true;
			}

			return super.onTouchEvent(event);
		}
	}
}
