package com.weltevio.bustracker.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out its children vertically as a top pane, a divider and a bottom pane.
 * <ul>
 *  <li>Children of view must be exactly three top level views.</li>
 *  <li>Dragging the divider view between the given first and second views
 *  	 resizes all views.</li>
 * </ul>
 */
public class SplitPaneLayout extends ViewGroup {

	/**
	 * Saved state provided to keep the splitter position across
	 * orientation changes.
	 */
	public static class SavedState extends BaseSavedState {
		float splitPercent;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			splitPercent = in.readFloat();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeFloat(splitPercent);
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}
			@Override public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	/**
	 * Only the Context-only constructor keeps 12 px; readAttributes uses 36 dp.
	 */
	private int dividerSize = 12;
	private boolean draggable = true;
	/**
	 * Integer.MIN_VALUE means unset and splitPercent decides the position; a negative splitPercent
	 * means splitY decides and the percent is derived on the next measure.
	 */
	private int splitY = Integer.MIN_VALUE;
	private float splitPercent = 0.5f;
	private Drawable dividerDrawable;
	private Rect dividerRect = new Rect();
	private Drawable dragDrawable;
	private Rect dragRect = new Rect();
	private boolean dragging = false;
	private int dragStartY;
	private int minY = 0;	
	private int maxY = 0;

	public SplitPaneLayout(Context context) {
		super(context);
		splitPercent = 0.5f;
		dividerDrawable = new PaintDrawable(0x88ffffff);
		dragDrawable = new PaintDrawable(0x88ffffff);
	}

	/**
	 * Unlike the Context-only constructor, this leaves dividerDrawable and dragDrawable null until
	 * a drag captures a snapshot.
	 */
	public SplitPaneLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public SplitPaneLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	@SuppressWarnings("deprecation")
	private void readAttributes(AttributeSet attrs) {
		if (attrs == null) {
			return;
		}

		dividerSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 36f,
				getResources().getDisplayMetrics());

		draggable = true;
		splitY = Integer.MIN_VALUE;
		splitPercent = 0.5f;
	}

	/**
	 * Renders a view into a {@link BitmapDrawable}, allowing the view to be resized
	 * separately from the layout with {@link Rect} objects.
	 */
	@SuppressWarnings("deprecation")
	private BitmapDrawable captureViewBitmap(View view) {
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache(true);
		Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);
		return new BitmapDrawable(getResources(), bitmap);
	}

	/**
	 * Measure children view and place them in pane.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// checkChildCount throws unless there are exactly three children. A zero width or height,
		// as from remeasure before the first layout, skips child measuring.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		checkChildCount();

		if (width > 0 && height > 0) {
			if (splitY == Integer.MIN_VALUE && splitPercent < 0) {
				splitY = height / 2;
			} else if (splitY == Integer.MIN_VALUE && splitPercent >= 0) {
				splitY = (int) (height * splitPercent);
			} else if (splitY != Integer.MIN_VALUE && splitPercent < 0) {
				splitPercent = (float) splitY / (float) height;
			}

			// Example: height 1000, splitPercent 0.5 and dividerSize 12 give splitY 500, a 494 px
			// top pane, a 12 px divider and a 494 px bottom pane.
			getChildAt(0).measure(
					MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(splitY - dividerSize / 2, MeasureSpec.EXACTLY));

			getChildAt(1).measure(
					MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(dividerSize, MeasureSpec.EXACTLY));

			getChildAt(2).measure(
					MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height - dividerSize / 2 - splitY, MeasureSpec.EXACTLY));
		}	
	}

	/**
	 * Layout children view and place them in pane.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l;
		final int height = b - t;

		final int halfSize = dividerSize / 2;

		getChildAt(0).layout(
				0, 0,
				width, splitY - halfSize);

		dividerRect.set(
				0, splitY - halfSize,
				width, splitY + halfSize);

		getChildAt(1).layout(
				0, splitY - halfSize,
				width, splitY + halfSize);

		getChildAt(2).layout(
				0, splitY + halfSize,
				width, height);

		// Touches are clamped to this range so the divider stays inside the layout. Example:
		// height 1000 and dividerSize 36 give 18 to 982.
		minY = halfSize;
		maxY = height - halfSize;
	}

	/**
	 * Divider dragging is locked to the vertical axis ONLY. The dragged divider
	 * is drawn using a bitmap of the divider's normal view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!draggable) {
			return false;
		}

		final int x = (int) ev.getX();
		int y = (int) ev.getY();

		// Clamping comes before the divider hit test, so a touch above minY is tested at minY.
		if (y >= maxY) {
			y = maxY;
		} else if (y < minY) {
			y = minY;
		}

		// Returning true on ACTION_DOWN, even off the divider, keeps the following MOVE and UP
		// events coming here.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (dividerRect.contains(x, y)) {
				dragDrawable = dividerDrawable = captureViewBitmap(getChildAt(1));
				performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				dragging = true;
				dragRect.set(dividerRect);
				invalidate(dragRect);
				dragStartY = y;
			}
			return true;

		case MotionEvent.ACTION_UP:
			if (dragging) {
				// Clearing dividerDrawable stops the snapshot being drawn over the divider child
				// after the drop.
				dividerDrawable = dragDrawable = null;
				dragging = false;
				// splitPercent of -1 makes the remeasure below derive the percent from the dropped
				// splitY, so the position survives save and restore.
				splitY = y;
				splitPercent = -1;
				remeasure();
				requestLayout();
			}
			return true;

		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				dragRect.offset(0, y - dragStartY);
				dragStartY = y;
				invalidate();
			}
			return true;
		}

		return true;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.splitPercent = splitPercent;
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState)state;
		super.onRestoreInstanceState(ss.getSuperState());
		// The saved value is clamped to 0..1 and splitY cleared, so measuring places the divider
		// from the percent.
		setSplitterPositionPercent(ss.splitPercent);
	}

	private void remeasure() {
		requestLayout();
		this.measure(
				MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
	}

	private void checkChildCount() {
		if (getChildCount() != 3) {
			throw new RuntimeException("SplitPaneLayout must have exactly three child views.");
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if (dividerDrawable != null) {
			dividerDrawable.setBounds(dividerRect);
			dividerDrawable.draw(canvas);
		}

		// dragDrawable is set on ACTION_DOWN before dragging turns true.
		if (dragging) {
			dragDrawable.setBounds(dragRect);
			dragDrawable.draw(canvas);
		}
	}

	/**
	 * Returns the splitter position as a percent, where a value of 0 puts the splitter at
	 * the very top and a value of 1 puts the splitter at the very bottom. It is -1 after
	 * the divider has been dragged.
	 */
	public float getSplitterPositionPercent() {
		return splitPercent;
	}

	/**
	 * Set the splitter position as a percent, where a value of 0 puts the splitter at
	 * the very top and a value of 1 puts the splitter at the very bottom.
	 *
	 * @param percent value between 0 and 1.
	 */
	public void setSplitterPositionPercent(float percent) {
		// Example: 1.3 becomes 1 and -0.2 becomes 0.
		if (percent < 0) {
			percent = 0;
		}
		if (percent > 1) {
			percent = 1;
		}
		splitY = Integer.MIN_VALUE;
		splitPercent = percent;
		remeasure();
	}
}
