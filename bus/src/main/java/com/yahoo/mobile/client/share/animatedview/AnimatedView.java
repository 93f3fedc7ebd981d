/*
 * A View that plays an animated image from a stream, file path or raw resource, showing a static
 * bitmap until frames are ready. Setting a source scales the given bitmap to the measured size.
 * resetState then clears per-view state, and startDecoding hands a new Breadcrumbs decoder to a
 * shared thread pool, whose worker sets loadState and displayState and posts an invalidate.
 * drawFrame, called from onDraw, picks the bitmap from those two states, steps frames by elapsed
 * time while animating and schedules its next redraw after the frame delay. Scaled bitmaps are
 * shared across instances in a static map keyed by path and size.
 */
package com.yahoo.mobile.client.share.animatedview;

import util.ObjectUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.yahoo.mobile.client.share.logging.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AnimatedView extends View {

    /**
     * bitmapCache is static and shared by every instance. Scaled bitmaps are keyed by "path-WxH"
     * and then by frame index. frameCache belongs to each view and is keyed by frame index.
     */
    private static final Map<String, SparseArray<Bitmap>> bitmapCache = new HashMap<>();
    private final SparseArray<Bitmap> frameCache = new SparseArray<>();
    /**
     * Cached pool shared by all instances; each startDecoding submits one load task to it.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private Matrix matrix = new Matrix();
    private int bitmapHeight;
    private int bitmapWidth;
    /**
     * Volatile because the worker compares it with the decoder it started; a newer decoder or
     * releaseDecoder makes an older task skip its state updates.
     */
    private volatile Breadcrumbs decoder;
    private Paint fillPaint = null;
    private int frameIndex;
    private int alpha = 255;
    private int foregroundColor = Color.WHITE;
    private int placeholderColor = Color.argb(255, 255, 0, 0);
    private Paint bitmapPaint = null;
    private Paint backgroundPaint = null;
    private Rect dstRect = null;
    private Rect srcRect = null;
    private String filePath;
    private InputStream inputStream;
    /**
     * Added to frameIndex in advanceFrame to decide when the decoder must decode again; set to the
     * loop start when animation starts or stops, and to 0 when decoding restarts.
     */
    private int frameOffset;
    /**
     * Elapsed-realtime milliseconds of the last frame change, written by both the worker and the
     * UI thread.
     */
    private volatile long lastFrameTime;
    private boolean needsRecenter = false;
    private int resourceId;
    private Bitmap scaledBitmap;

    public static final int LOAD_STATE_NONE = 0;
    public static final int LOAD_STATE_ERROR = 1;
    public static final int LOAD_STATE_DONE = 2;
    /**
     * Written by the decoding worker: ERROR when the decoder reports zero width or height after
     * its first frame, DONE otherwise.
     */
    public volatile int loadState = LOAD_STATE_NONE;

    public static final int DISPLAY_STATE_PLACEHOLDER = 0;
    public static final int DISPLAY_STATE_LOADING = 1;
    public static final int DISPLAY_STATE_FRAMES = 2;
    /**
     * PLACEHOLDER until decoding starts, LOADING while the worker runs, FRAMES once the worker has
     * finished.
     */
    public volatile int displayState = DISPLAY_STATE_PLACEHOLDER;

    private int lastWidth = -1;
    private int lastHeight = -1;
    /**
     * Content size inside the padding, set in onSizeChanged; -1 until the first size change.
     */
    protected int viewHeight = -1;
    protected int viewWidth = -1;

    private boolean showBounds = false;
    private boolean animating = false;
    private boolean renderLuminance = false;
    private Paint tintPaint = new Paint();
    private Paint boundsPaint = new Paint();
    private float progress;
    private Point offset = new Point();
    /**
     * Posted with the current frame's delay to schedule the next animated draw.
     */
    private Runnable invalidateRunnable = new Runnable(){
        @Override
        public void run() {
            invalidate();
        }
    };

    public AnimatedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    public AnimatedView(Context context) {
        super(context);
    }

    public AnimatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The key depends only on path and size, so instances sharing that path and measured size lose
     * their cached bitmaps too.
     */
    private void clearCache() {
        String cacheSizeKey = getCacheKey(getMeasuredWidth(), getMeasuredHeight());
        bitmapCache.remove(cacheSizeKey);
    }

    private void startDecoding() {
        // Dropping the old decoder first makes any task still running for it skip its state
        // updates.
        releaseDecoder();
        frameIndex = 0;
        frameOffset = 0;

        decoder = new Breadcrumbs();
        // Captured locally so the worker can check later whether this decoder is still the current
        // one.
        final Breadcrumbs currentDecoder = decoder;

        if(renderLuminance) {
            decoder.setRenderMode(Breadcrumbs.Mode.LUMINANCE);
        }

        decoder.setBackgroundColor(foregroundColor);
        // Sets DISPLAY_STATE_LOADING; in that state drawFrame keeps invalidating until it sees the
        // worker's result.
        displayState = 1;

        executor.execute(new Runnable() {

            @Override
            public void run() {
                // Stream loading and first-frame decoding both happen on the pool thread, off the
                // UI thread.
                currentDecoder.load(getInputStream(), -1);
                currentDecoder.decodeNextFrame();

                // A superseded decoder leaves loadState and displayState alone, so it cannot
                // override a newer load.
                if (decoder != currentDecoder) {
                    return;
                }
                // Zero width or height counts as a failed load, so drawFrame falls back to the
                // static bitmap.
                if (currentDecoder.width == 0 || currentDecoder.height == 0) {
                    loadState = LOAD_STATE_ERROR;
                } else {
                    loadState = LOAD_STATE_DONE;
                }

                // request a redraw
                AnimatedView.this.postInvalidate();

                lastFrameTime = SystemClock.elapsedRealtime();
                // Written after loadState and lastFrameTime, so a draw that reads FRAMES also sees
                // the load result.
                displayState = DISPLAY_STATE_FRAMES;
            }
        });
    }

    /**
     * Steps back one frame; at frame 0 it wraps to the last frame only if that frame is already in
     * frameCache, otherwise it stays at 0.
     */
    private void previousFrame() {
        if (decoder == null || decoder.getFrameCount() == 0) {
            return;
        }
        if (frameIndex == 0) {
            if (frameCache.get(decoder.getFrameCount() - 1) != null) {
                frameIndex = decoder.getFrameCount() - 1;
            }
        } else {
            frameIndex--;
        }
    }

    private void drawFrame(Canvas canvas) {
        if (alpha <= 0) {
            return;
        }
        int height = canvas.getHeight();
        int width = canvas.getWidth();

        if (dstRect == null) {
            dstRect = new Rect(0, 0, 0, 0);
        }
        if (srcRect == null) {
            srcRect = new Rect(0, 0, 0, 0);
        }
        if (fillPaint == null) {
            fillPaint = new Paint();
        }

        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int destWidth = width - paddingLeft - paddingRight;
        int destHeight = height - paddingTop - paddingBottom;
        boolean showBackground = false;
        boolean checkNextFrame = false;

        // Padding leaves no room to draw, e.g. a 20px wide view with 10px padding on each side
        // gives destWidth 0.
        if (destWidth <= 0 || destHeight <= 0) {
            // not ready to draw
            return;
        }

        Bitmap bmp = null;
        // Shows the scaled static bitmap, or the placeholder fill if there is none; when
        // animating, decoding starts from this draw and moves the state to LOADING.
        if (displayState == DISPLAY_STATE_PLACEHOLDER) {
            bmp = scaledBitmap;
            showBackground = bmp == null;

            if (animating) {
                startDecoding();
            }
        } else if (displayState == DISPLAY_STATE_LOADING) {
            // The static bitmap stays up while the worker runs; the invalidate at the end keeps
            // polling until the state becomes FRAMES.
            bmp = scaledBitmap;

            // always check for the next frame
            checkNextFrame = true;
        } else if (displayState == DISPLAY_STATE_FRAMES) {
            if (loadState == LOAD_STATE_ERROR) {
                bmp = scaledBitmap;
                showBackground = bmp == null;
            } else if (loadState == LOAD_STATE_DONE) {
                // Advances once more than the loop-start frame's delay has passed since
                // lastFrameTime, e.g. with lastFrameTime 1000 and a delay of 100, a draw at 1101
                // advances and one at 1050 does not; the next draw is then posted after the
                // current frame's delay.
                if (animating) {
                    long now = SystemClock.elapsedRealtime();
                    bmp = decoder.getCurrentFrame();
                    if(lastFrameTime + decoder.getFrameDelay(decoder.getLoopStart()) < now) {
                        lastFrameTime = now;
                        advanceFrame();
                    }
                    postDelayed(invalidateRunnable, decoder.getFrameDelay(frameIndex));
                } else {
                    // Paused frames are stored in frameCache through Bitmap.createBitmap on first
                    // use, so later draws and setProgress reuse them.
                    Bitmap bitmap = frameCache.get(frameIndex);
                    if (bitmap != null) {
                        bmp = bitmap;
                    } else {
                        bmp = decoder.getCurrentFrame();
                        frameCache.put(frameIndex, Bitmap.createBitmap(bmp));
                    }
                }
            } else {
                // FRAMES with LOAD_STATE_NONE shows the static bitmap.
                bmp = scaledBitmap;
            }
        }
        // With no bitmap, the source size falls back to the padded content size.
        int bitmapW = width - paddingLeft - paddingRight;
        int bitmapH = height - paddingTop - paddingBottom;
        if (bmp != null) {
            bitmapW = bmp.getWidth();
            bitmapH = bmp.getHeight();
        }

        // Runs once after each size change, e.g. viewWidth 200 and a 100px wide bitmap give
        // offset.x 50, which is added to matrix.
        if (needsRecenter) {
            needsRecenter = false;

            lastWidth = bitmapW;
            lastHeight = bitmapH;

            offset.x = viewWidth / 2 - bitmapW / 2;
            offset.y = viewHeight / 2 - bitmapH / 2;
            matrix.postTranslate(offset.x, offset.y);
        }

        int destOutWidth, destOutHeight;
        destOutWidth = destWidth;
        // Height follows the bitmap's aspect ratio at full content width, e.g. a 100x50 bitmap in
        // a 300px wide area gives 150; dl therefore stays at paddingLeft.
        destOutHeight = destWidth * bitmapH / bitmapW;
        int dl = paddingLeft + (destWidth - destOutWidth) / 2;
        int dt = paddingTop + (destHeight - destOutHeight) / 2;

        dstRect.set(dl, dt, dl + destOutWidth, dt + destOutHeight);

        if (bmp != null) {
            srcRect.set(0, 0, bitmapW, bitmapH);
        }

        // Fills only the parts of the padded area that lie outside dstRect with placeholderColor.
        if (showBackground) {

            fillPaint.setColor(placeholderColor);

            if (dstRect.top > paddingTop) {
                canvas.drawRect(paddingLeft, paddingTop, paddingLeft + destWidth, dstRect.top, fillPaint);
            }
            if (dstRect.bottom < paddingTop + destHeight) {
                canvas.drawRect(paddingLeft, dstRect.bottom, paddingLeft + destWidth, paddingTop + destHeight, fillPaint);
            }
            if (dstRect.left > paddingLeft) {
                canvas.drawRect(paddingLeft, dstRect.top, dstRect.left, dstRect.bottom, fillPaint);
            }
            if (dstRect.right < paddingLeft + destWidth) {
                canvas.drawRect(dstRect.right, dstRect.top, paddingLeft + destWidth, dstRect.bottom, fillPaint);
            }
        }

        if (bmp != null) {

            if (bitmapPaint == null) {
                bitmapPaint = new Paint();
            }
            bitmapPaint.reset();
            bitmapPaint.setFilterBitmap(true);
            // Takes the filter set by setStaticTint; reset() above clears any alpha left from an
            // earlier draw.
            bitmapPaint.setColorFilter(tintPaint.getColorFilter());
            if (alpha < 255) {
                bitmapPaint.setAlpha(alpha);

            }

            // The bitmap is drawn stretched over the content size from onSizeChanged, starting at
            // the canvas origin.
            dstRect.set(0, 0, viewWidth, viewHeight);
            canvas.drawBitmap(bmp, srcRect, dstRect, bitmapPaint);

        } else if (backgroundPaint != null) {

            // Without a bitmap, the grey gradient from onSizeChanged fills dstRect;
            // backgroundPaint is null for a zero-size view, so nothing is drawn then.
            canvas.drawRect(dstRect, backgroundPaint);

        }

        if (showBounds) {
            if (boundsPaint == null) {
                boundsPaint = new Paint();
                boundsPaint.setColor(Color.argb(128, 16, 192, 255));
            }
            canvas.drawRect(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom, boundsPaint);
        }

        // Set only in the loading state, so the view keeps redrawing until the worker changes
        // displayState.
        if (checkNextFrame) {
            invalidate();
        }
    }

    /**
     * Sources are tried in order: stream, then file path, then a positive resource id; returns
     * null when none applies or the file cannot be opened.
     */
    private InputStream getInputStream() {
        InputStream inputStream = this.inputStream;
        if (inputStream != null) {
            return inputStream;
        }
        String filePath = this.filePath;
        if (filePath != null) {
            try {
                return new FileInputStream(filePath);
            } catch (FileNotFoundException exception) {
                if (Log.logLevel <= 3) {
                    exception.printStackTrace();
                    Log.logError("AnimatedView", "Error while reading the stream");
                }
            }
        }
        if (resourceId > 0) {
            return getContext().getResources().openRawResource(resourceId);
        }
        return null;
    }

    /**
     * An empty path is replaced by a random UUID kept in filePath, so this view's later keys stay
     * stable and setGif compares against that value.
     */
    private String getCacheKey(int width, int height) {
        if (ObjectUtils.isEmpty(filePath)) {
            filePath = UUID.randomUUID().toString();
        }
        return buildCacheKey(filePath, width, height);
    }

    /**
     * Returns null for an empty key; otherwise "a.gif" at 320x240 gives "a.gif-320x240".
     */
    private String buildCacheKey(final String key, int width, int height) {
        if (ObjectUtils.isEmpty(key)) {
            return null;
        }
        return key + "-" + width + "x" + height;
    }

    /**
     * Decodes another frame when frameIndex plus frameOffset, modulo the frame count, equals the
     * loop start, then wraps frameIndex; with 10 frames, loop start 0 and offset 0, index 0
     * decodes before moving to 1, while 9 moves to 0 without decoding.
     */
    private void advanceFrame() {
        if (decoder == null || decoder.getFrameCount() == 0) {
            return;
        }
        if ((frameIndex + frameOffset) % decoder.getFrameCount() == decoder.getLoopStart()) {
            decoder.decodeNextFrame();
        }
        frameIndex = (frameIndex + 1) % decoder.getFrameCount();
    }

    /**
     * frameCache is cleared because its indices belong to the old source; animating turns on only
     * when a static bitmap exists, and decoding restarts at the end.
     */
    private void resetState() {
        loadState = LOAD_STATE_NONE;
        displayState = DISPLAY_STATE_PLACEHOLDER;
        frameCache.clear();
        if (scaledBitmap == null) {
            bitmapWidth = 0;
            bitmapHeight = 0;
            animating = false;
        } else {
            bitmapWidth = scaledBitmap.getWidth();
            bitmapHeight = scaledBitmap.getHeight();
            animating = true;
        }
        startDecoding();
    }

    /**
     * Only shrinks: when the measured size fits inside the source, the bitmap is scaled to it and
     * stored under the path-size key at frameIndex, with -1 skipping the store; a 400x300 source
     * measured at 200x150 is scaled, at 500x150 it is returned unchanged.
     */
    private Bitmap getScaledBitmap(Bitmap src, int frameIndex) {
        if (src == null) return null;
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (height <= src.getHeight() && width <= src.getWidth()) {
            String cacheSizeKey = getCacheKey(width, height);
            if (!bitmapCache.containsKey(cacheSizeKey)) {
                bitmapCache.put(cacheSizeKey, new SparseArray<Bitmap>());
            }
            SparseArray<Bitmap> cache = bitmapCache.get(cacheSizeKey);

            if (!ObjectUtils.isEmpty(cache)) {
                Bitmap bmp = cache.get(frameIndex);
                if (bmp != null) {
                    return bmp;
                }
            }

            if (width > 0 && height > 0) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(src, width, height, true);
                if (scaledBitmap != null && frameIndex >= 0) {
                    cache.put(frameIndex, scaledBitmap);
                }
                src = scaledBitmap;
            }
        }
        return src;
    }

    private void setBitmap(Bitmap bitmap) {
        scaledBitmap = getScaledBitmap(bitmap, -1);
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Restarts from frame 0 with the clock reset, so the first frame gets its full delay; cached
     * paused frames are dropped.
     */
    public void startAnimation() {
        lastFrameTime = SystemClock.elapsedRealtime();
        animating = true;
        frameIndex = 0;
        if (decoder != null) {
            frameOffset = decoder.getLoopStart();
        }
        frameCache.clear();
        invalidate();
    }

    /**
     * Only clears the field; a worker still running on the old decoder sees the mismatch and skips
     * its updates.
     */
    public void releaseDecoder() {
        if (decoder != null) {
            decoder = null;
        }
    }

    /**
     * Clears the other two sources so getInputStream picks the resource, then scales the preview
     * and restarts decoding.
     */
    public void setResource(int resId, Bitmap bitmap) {
        filePath = null;
        inputStream = null;
        resourceId = resId;
        setBitmap(bitmap);
        resetState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the shared scaled bitmaps for this path and measured size when the view leaves
        // the window.
        clearCache();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawFrame(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rescales from the current scaled bitmap, which getScaledBitmap never enlarges, so a view
        // that grows keeps the smaller bitmap.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // resample if our source image is higher resolution
        if (scaledBitmap != null) {
            setBitmap(scaledBitmap);
        }

    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        // The content size excludes padding; the view is marked for recentering even when the size
        // is unchanged.
        viewWidth = width - paddingLeft - paddingRight;
        viewHeight = height - paddingTop - paddingBottom;
        markNeedsRecenter();

        if(width == oldWidth && height == oldHeight) {
            return;
        }

        if (width > 0 && height > 0) {

            if (backgroundPaint == null) {
                backgroundPaint = new Paint();
            } else {
                backgroundPaint.reset();
            }
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setAntiAlias(true);
            // The gradient runs diagonally from the lighter to the darker grey across the padded
            // area, clamped at its ends.
            int greyHi = Color.argb(255, 64, 64, 64);
            int greyLow = Color.argb(255, 16, 16, 16);

            Shader shader =
                new LinearGradient(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom, greyHi, greyLow,
                    Shader.TileMode.CLAMP);

            backgroundPaint.setShader(shader);

        } else {
            // A zero or negative size drops the paint, so drawFrame skips the background fill.
            backgroundPaint = null;
        }
    }

    public void setFile(String file, Bitmap bitmap) {
        resourceId = 0;
        filePath = file;
        inputStream = null;
        setBitmap(bitmap);
        resetState();
    }

    /**
     * Also returns to frame 0 and drops cached frames, so paused drawing caches them again from
     * the decoder.
     */
    public void stopAnimation() {
        animating = false;
        frameIndex = 0;
        if (decoder != null) {
            frameOffset = decoder.getLoopStart();
        }
        frameCache.clear();
        invalidate();
    }

    void markNeedsRecenter() {
        needsRecenter = true;
    }

    public void setForegroundColor(int color) {
        foregroundColor = color;
    }

    public void setGif(String path) {
        // Reloads only for a non-empty path that differs from the current one; BitmapFactory
        // decodes the preview shown until frames are ready.
        if ((filePath == null || !filePath.equals(path)) && !ObjectUtils.isEmpty(path)) {
            setFile(path, BitmapFactory.decodeFile(path));
        }
    }

    void setImageMatrix(Matrix matrix) {
        postInvalidate();
    }

    public void setPlaying(boolean playing) {
        if(playing) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    /**
     * Ignored while animating or before frames are ready; p from 0 to 1 maps to a frame, e.g. p
     * 0.5 with 11 frames gives frame 5, reached one step at a time, caching each frame passed when
     * moving forward.
     */
    public void setProgress(float p) {
        if(animating) return;

        if(displayState == DISPLAY_STATE_FRAMES) {
            int destFrameIndex = (int)((decoder.getFrameCount()-1) * p);
            while (destFrameIndex < frameIndex) {
                previousFrame();
            }
            while (destFrameIndex > frameIndex) {
                advanceFrame();
                if(frameCache.get(frameIndex) == null) {
                    frameCache.put(frameIndex, Bitmap.createBitmap(decoder.getCurrentFrame()));
                }
            }
            progress = p;
            invalidate();
        }
    }

    public void setRenderLuminance(boolean flag) {
        renderLuminance = flag;
    }

    public void setStaticBitmap(Bitmap bitmap) {
        // animating is forced off after resetState, which turns it on for a non-null bitmap.
        stopAnimation();
        filePath = null;
        inputStream = null;
        resourceId = 0;
        setBitmap(bitmap);
        resetState();
        animating = false;
    }

    public void setStaticTint(int color) {
        // MULTIPLY tints the bitmap by the colour; drawFrame copies this filter onto its bitmap
        // paint.
        tintPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        // Hiding the view stops the animation and drops the frame cache.
        if (visibility != View.VISIBLE) {
            stopAnimation();
            frameCache.clear();
        }
        super.setVisibility(visibility);
    }

    public void setGif(int resId) {
        // The resource is also decoded by BitmapFactory to give the static preview shown until
        // frames are ready.
        setResource(resId, BitmapFactory.decodeResource(getResources(), resId));
    }
}
