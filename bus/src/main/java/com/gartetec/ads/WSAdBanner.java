/*
 * A banner view that sizes itself, asks a server for an ad and rotates ads while its window is
 * visible. The constructors start it invisible and register a global layout listener, the fade
 * animations and four broadcast receivers; destroy unregisters those receivers. Loading runs
 * through maybeLoadAd, which either makes a fresh requestAd call (loading config first when no
 * session key exists) or reuses the cached ad URL. The endpoint URLs, the reload interval,
 * adUnitId and lastRequestTime are static, so every banner in the process shares them. Window
 * visibility changes pause or resume the page's timer and carry out any reload left pending.
 */
package com.gartetec.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.gartetec.ads.activities.WSAdActivity;
import com.gartetec.ads.adutils.AdCache;
import com.gartetec.ads.adutils.AdConfig;
import com.gartetec.ads.adutils.AdManager;
import com.gartetec.ads.adutils.QueryBuilder;
import com.gartetec.ads.adutils.ReceiverRegistry;
import com.gartetec.ads.adutils.WSLog;
import com.gartetec.ads.models.AdSize;
import com.gartetec.ads.models.SessionConfig;
import com.gartetec.ads.types.BannerAd;
import com.gartetec.utils.DisplayUtils;
import com.gartetec.utils.http.HttpClient;
import com.gartetec.utils.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;

public class WSAdBanner extends BannerAd {
	private static final boolean debugEnabled;

	/**
	 * Both regexes are decoded once here; matchesUrlPathRegex matches urlPathRegex
	 * case-sensitively, while handleInterceptPath matches interceptPathRegex case-insensitively.
	 */
	private static final String urlPathRegex;
	private static final String interceptPathRegex;

	/**
	 * requestBanner picks receiverUrl while useDefaultUrl is true and fallbackReceiverUrl
	 * otherwise.
	 */
	private static String receiverUrl;
	private static String fallbackReceiverUrl;
	/**
	 * Minimum milliseconds between fresh requests in maybeLoadAd; at 0 every call past the null
	 * checks requests again.
	 */
	private static int reloadIntervalMs;

	/**
	 * Shared by all banners; while null, maybeLoadAd always makes a fresh request instead of
	 * reading the cache.
	 */
	static String adUnitId;
	private static Timestamp lastRequestTime;

	/**
	 * These equal the durations that setupAnimations passes in as literals.
	 */
	public static final int FADEOUT_TIME_PERIOD = 0;
	public static final int FADEIN_TIME_PERIOD = 1000;

	private int measuredWidth;
	private int measuredHeight;
	/**
	 * Bottom until updateAlignment or the three-argument mediationLoadAd replaces it;
	 * getBannerPosition returns it.
	 */
	private int bannerGravity = Gravity.BOTTOM;

	WSAdListener listener;
	private QueryBuilder requestBuilder;

	private AlphaAnimation fadeInAnimation;
	private AlphaAnimation fadeOutAnimation;

	private Handler rotationHandler;

	private BroadcastReceiver reloadReceiver;
	private BroadcastReceiver fadeoutReceiver;
	private BroadcastReceiver showReceiver;
	private BroadcastReceiver disableRotateReceiver;

	boolean fadedOut = false;
	boolean useDefaultUrl = true;
	boolean mediationLoaded = false;
	private boolean firstMediation = true;
	private boolean windowVisible = false;

	boolean loadPending = false;
	/**
	 * Set when the window hides after a failed load, or by triggerAutoReload; the next VISIBLE
	 * window change clears it and calls requestAd.
	 */
	private boolean reloadPending = false;

	boolean adLoadFailed = false;
	boolean pauseRotateOnReceive = false;
	private boolean limitLandscape = false;
	private boolean paused = false;

	static {
		debugEnabled = AdConfig.isDebugEnabled();

		urlPathRegex = AdConfig
				.decode("bx9fUUZWV10fQmhQEx1TUVpaUUodbVQfEA==");
		interceptPathRegex = AdConfig
				.decode("HltRRlpdXh5GaFAfF1BQXlpRRhdRXVlXX1FK");

		receiverUrl = AdConfig
				.decode("WURARA4XHUFYW1pRFkVQSUdAW0pfH1NbWRtTV0NeUVgbTgAeU0ZVTkEdQ1VXUV1OV0M=");
		fallbackReceiverUrl = AdConfig
				.decode("WURARA4XHUFYW1pRFkVQSUdAW0pfH1NbWRtTV0NeUVgbTgAeUlVaWl1AHkJRV1FRRFRC");
		reloadIntervalMs = 20000;

		adUnitId = null;
		lastRequestTime = null;

		// Test mode points both endpoints at one URL and drops the interval to 0, so maybeLoadAd
		// requests again once a prior request and an adUnitId exist.
		if (DebugFlags.isTestMode()) {
			receiverUrl = "http://65.ads.example/kernel/v2/crazy/receiver";
			fallbackReceiverUrl = "http://65.ads.example/kernel/v2/crazy/receiver";
			reloadIntervalMs = 0;
		}
	}

	/**
	 * One Runnable instance is posted by both scheduleRotation and startRotation, so stopRotation
	 * can remove it by identity.
	 */
	private Runnable rotateRunnable = new BannerRotateTask(this);

	Handler messageHandler = new BannerHandler(this);

	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new BannerLayoutListener(this);

	public WSAdBanner(Context context) {
		super(context);
		initBanner();
	}

	public WSAdBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBanner();
	}

	public WSAdBanner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBanner();
	}

	/**
	 * EXACTLY keeps the parent's size; any other mode uses 320dp in pixels. With limitLandscape
	 * and a width over 320dp, width becomes the shorter screen side: on a 1920x1080 landscape
	 * screen height is less than width, so width becomes 1080.
	 */
	private int measureWidth(int widthSpec) {
		int specMode = View.MeasureSpec.getMode(widthSpec);
		int widthSize = View.MeasureSpec.getSize(widthSpec);
		int width;
		if (specMode == View.MeasureSpec.EXACTLY) {
			width = widthSize;
		}
		else if (specMode == View.MeasureSpec.AT_MOST) {
			width = (int) DisplayUtils.dpToPx(320, context);
		}
		else {
			width = (int) DisplayUtils.dpToPx(320, context);
		}

		if (limitLandscape && width > (int) DisplayUtils.dpToPx(320, context)) {
			AdSize adSize = DisplayUtils.getScreenSize(context);
			if (adSize.getHeight() >= adSize.getWidth()) {
				width = DisplayUtils.getScreenSize(context).getWidth();
			}
			else {
				width = DisplayUtils.getScreenSize(context).getHeight();
			}
		}

		return width;
	}

	/**
	 * Each pair is copied into RequestParams by name and value; the callback gets isClick plus the
	 * original URL and list.
	 */
	final void sendRequest(URI requestUrl, List<NameValuePair> parameters, boolean isClick) {
		RequestParams params = new RequestParams();
		for (NameValuePair pair : parameters) {
			params.put(pair.getName(), pair.getValue());
		}

		HttpClient client = new HttpClient();
		client.send(DisplayUtils.toUrlString(requestUrl), params, new RequestCallback(this, isClick, requestUrl, parameters));
	}

	/**
	 * Returns true, and sends the request as a click, only when the whole path matches; otherwise
	 * it sends nothing.
	 */
	private boolean handleInterceptPath(URI url, List<NameValuePair> parameters) {
		String path = url.getPath();
		Pattern p = Pattern.compile(interceptPathRegex, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(path);
		if (m.matches()) {
			sendInterceptedRequest(url, parameters);
			return true;
		}
		return false;
	}

	/**
	 * Outside EXACTLY mode the height keeps a 320:50 ratio to measuredWidth, so measureWidth must
	 * run first. Example: 720 px wide gives 720*50/320 = 112 after integer division.
	 */
	private int measureHeight(int heightSpec) {
		int specMode = View.MeasureSpec.getMode(heightSpec);
		int heightSize = View.MeasureSpec.getSize(heightSpec);

		if (specMode == View.MeasureSpec.EXACTLY) {
			return heightSize;
		}
		else if (specMode == View.MeasureSpec.AT_MOST) {
			return measuredWidth * 50 / 320;
		}
		else {
			return measuredWidth * 50 / 320;
		}
	}

	private void sendInterceptedRequest(URI requestUrl, List<NameValuePair> parameters) {
		sendRequest(requestUrl, parameters, true);
	}

	/**
	 * The string is percent-decoded as UTF-8 before parsing, and a syntax or encoding error yields
	 * false. matches() requires the whole path to fit the pattern.
	 */
	final boolean matchesUrlPathRegex(String url) {
		URI uri = null;
		try {
			uri = new URI(URLDecoder.decode(url, "UTF-8"));
		}
		catch (URISyntaxException e) {
			WSLog.w("String to URI convert error", e);
			return false;
		}
		catch (UnsupportedEncodingException e) {
			WSLog.w("String to URI convert UnsupportedEncodingException", e);
			return false;
		}
		String path = uri.getPath();
		Pattern p = Pattern.compile(urlPathRegex);
		Matcher m = p.matcher(path);
		return m.matches();
	}

	/**
	 * registerReceivers calls webView.hashCode(), so webView must be non-null by this point. The
	 * view stays INVISIBLE until something makes it visible.
	 */
	private void initBanner() {
		WSLog.i("Start create banner view");
		AdConfig.isDebugEnabled();
		setVisibility(View.INVISIBLE);

		requestBuilder = new QueryBuilder(context);
		setupListener();
		getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		setupAnimations();

		registerReceivers();
	}

	/**
	 * Measured pixels become dp; if either is 0 (not yet measured) both fall back to 320x50dp, so
	 * a 720x112 px banner at density 2.25 asks for 320x49dp.
	 */
	final void requestBanner() {
		int widthDp = (int) DisplayUtils.pxToDp(measuredWidth, context);
		int heightDp = (int) DisplayUtils.pxToDp(measuredHeight, context);
		if (widthDp == 0 || heightDp == 0) {
			widthDp = 320;
			heightDp = 50;
		}
		WSLog.v("Request for banner with size:" + widthDp + "dp x " + heightDp + "dp");

		String url = useDefaultUrl ? receiverUrl : fallbackReceiverUrl;
		String parameters = "wsinfo=" + requestBuilder.buildBannerInfo(widthDp, heightDp);
		postAdRequest(url, parameters);

		// The time is stamped after posting, and maybeLoadAd's throttle counts from it.
		recordRequestTime();
	}

	/**
	 * Because && binds tighter than ||, the isReturning check limits only the interval clause: a
	 * missing prior request or adUnitId always forces requestAd. Example with 20000 ms: 25 s since
	 * the last request while not returning requests anew; 10 s uses the cache path.
	 */
	final void maybeLoadAd() {
		WSAdBanner adBanner = this;
		Timestamp timeNow = new Timestamp(Calendar.getInstance().getTimeInMillis());
		if ((lastRequestTime == null) ||
				(adUnitId == null) ||
				(Math.abs(DisplayUtils.timeDifference(timeNow, lastRequestTime)) >= reloadIntervalMs) &&
				WSAdActivity.isReturning() == false) {
			adBanner.requestAd();
		}
		else {
			if (AdCache.getInstance().isReady()) {
				// A ready cached web view is attached first; a null cached URL then leaves the
				// banner without a new load.
				AdCache.getInstance().attach(adBanner.webView);
			}
			int widthDp = (int) DisplayUtils.pxToDp(measuredWidth, context);
			int heightDp = (int) DisplayUtils.pxToDp(adBanner.measuredHeight, context);
			if (widthDp == 0 || heightDp == 0) {
				widthDp = 320;
				heightDp = 50;
			}
			String url = AdCache.getInstance().getAdUrl(adUnitId, widthDp, heightDp);
			if (url != null) {
				WSLog.i("Request for banner ad");
				adBanner.loadAdUrl(url);
			}
		}
	}

	/**
	 * The registry is keyed by the web view's hash code, and each returned receiver is stored so
	 * destroy can unregister it; a null field is skipped there.
	 */
	private void registerReceivers() {
		ReceiverRegistry registry = new ReceiverRegistry(context, webView.hashCode());
		reloadReceiver = registry.register("reloadBanner", new ReloadListener(this));
		fadeoutReceiver = registry.register("bannerFadeout", new FadeoutListener(this));
		showReceiver = registry.register("showBanner", new ShowListener(this));
		disableRotateReceiver = registry.register("disableAdRotate", new DisableRotateListener(this));
	}

	private void setupListener() {
		super.setAdListener(new AdListenerBridge(this));
	}

	/**
	 * Depends on measuredHeight, so it gives the intended result only after measuring or after
	 * mediationLoadAd has set the size.
	 */
	final void updateAlignment() {
		if (DisplayUtils.isAlignedTop(context, this, measuredHeight)) {
			bannerGravity = Gravity.TOP;
			WSLog.v("Banner is align top");
		}
		else {
			bannerGravity = Gravity.BOTTOM;
			WSLog.v("Banner is align bottom");
		}
	}

	/**
	 * Fade-in runs from transparent to opaque over one second; fade-out goes to transparent with
	 * zero duration, so it applies at once.
	 */
	private void setupAnimations() {
		fadeInAnimation = new AlphaAnimation(0, 1);
		fadeInAnimation.setDuration(1000);
		fadeInAnimation.setAnimationListener(new FadeInListener(this));
		fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setDuration(0);
		fadeOutAnimation.setAnimationListener(new FadeOutListener(this));
	}

	/**
	 * fadedOut is set before the animation starts, so it reflects the requested state while the
	 * animation runs.
	 */
	final void fadeIn() {
		fadedOut = false;
		startAnimation(fadeInAnimation);
	}

	final void fadeOut() {
		fadedOut = true;
		startAnimation(fadeOutAnimation);
	}

	private void recordRequestTime() {
		lastRequestTime = new Timestamp(Calendar.getInstance().getTimeInMillis());
	}

	@Override
	protected void requestAd() {
		WSLog.i("Request for banner ad");
		super.requestAd();
		if (SessionConfig.getInstance().getSessionKey() != null && SessionConfig.getInstance().getSessionKey().length() != 0) {
			requestBanner();
		}
		else {
			requestBuilder.loadConfig(new ConfigLoadCallback(this));
		}
	}

	@Override
	protected void scheduleRotation(long interval) {
		if (windowVisible) {
			super.scheduleRotation(interval);

			rotationHandler = new Handler();
			rotationHandler.postDelayed(rotateRunnable, interval);
		}
	}

	@Override
	protected void startRotation() {
		super.startRotation();

		rotationHandler = new Handler();
		rotationHandler.postDelayed(rotateRunnable, 500);
	}

	@Override
	protected void stopRotation() {
		super.stopRotation();

		if (rotationHandler != null) {
			rotationHandler.removeCallbacks(rotateRunnable);
		}
	}

	@Override
	public void destroy() {
		super.destroy();

		if (reloadReceiver != null) {
			context.unregisterReceiver(reloadReceiver);
			WSLog.v("Unregister reload banner broadcast receiver");
		}

		if (fadeoutReceiver != null) {
			context.unregisterReceiver(fadeoutReceiver);
			WSLog.v("Unregister banner fadeout broadcast receiver");
		}

		if (showReceiver != null) {
			context.unregisterReceiver(showReceiver);
			WSLog.v("Unregister show banner broadcast receiver");
		}

		if (disableRotateReceiver != null) {
			context.unregisterReceiver(disableRotateReceiver);
			WSLog.v("Unregister disable ad rotate broadcast receiver");
		}

		WSLog.i("Destroy banner ad");
		AdManager.getInstance().release(context);
	}

	public int getBannerPosition() {
		return bannerGravity;
	}

	/**
	 * The current parent is cast to RelativeLayout, so any other parent type throws
	 * ClassCastException. The banner moves into a new RelativeLayout sized width x height, and
	 * that wrapper is returned.
	 */
	public View getViewForSmartBanner(int width, int height) {
		RelativeLayout bannerLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		bannerLayout.setLayoutParams(lp);

		if (getParent() != null) {
			RelativeLayout parentView = (RelativeLayout) getParent();
			parentView.removeView(this);
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		bannerLayout.addView(this, params);

		return bannerLayout;
	}

	public boolean get_firstMediation() {
		return firstMediation;
	}

	public void limitSizeInLandscapeOrientation(boolean limit) {
		limitLandscape = limit;
	}

	public void mediationLoadAd() {
		mediationLoaded = true;

		maybeLoadAd();
	}

	/**
	 * Caller-supplied size and gravity replace the measured values before maybeLoadAd, so the
	 * request uses them rather than onMeasure's.
	 */
	public void mediationLoadAd(int width, int height, int gravity) {
		mediationLoaded = true;

		measuredWidth = width;
		measuredHeight = height;
		bannerGravity = gravity;

		maybeLoadAd();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		measuredWidth = measureWidth(widthMeasureSpec);
		measuredHeight = measureHeight(heightMeasureSpec);

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected void onWindowVisibilityChanged(int vis) {
		try {
			if (vis == View.VISIBLE) {
				windowVisible = true;

				resumeAdRotate();

				if (reloadPending) {
					reloadPending = false;
					requestAd();
				}
			}
			else {
				windowVisible = false;

				pauseAdRotate();

				if (adLoadFailed) {
					reloadPending = true;
					stopRotation();
				}
			}
		}
		catch (Exception e) {
			WSLog.w("Exception occured during banner visibility changed", e);
		}

		super.onWindowVisibilityChanged(vis);
	}

	@Override
	public void pause() {
		super.pause();

		pauseAdRotate();
		paused = true;
		WSLog.i("Pause banner ad");
	}

	/**
	 * Runs timer.pause() inside the loaded page through a javascript: URL; with no webView it does
	 * nothing.
	 */
	public void pauseAdRotate() {
		try {
			if (webView != null) {
				webView.loadUrl("javascript:timer.pause()");
			}
		}
		catch (Exception e) {
			WSLog.d("Expception occured when pause ad", e);
		}
	}

	@Override
	public void resume() {
		super.resume();

		if (paused) {
			resumeAdRotate();
			WSLog.i("Resume banner ad");
		}
	}

	public void resumeAdRotate() {
		try {
			if (webView != null) {
				webView.loadUrl("javascript:timer.resume()");
			}
		}
		catch (Exception e) {
			WSLog.d("Expception occured when resume ad", e);
		}
	}

	/**
	 * Hides the banner and sets both the inherited loadFailed and adLoadFailed;
	 * onWindowVisibilityChanged reads adLoadFailed to queue a reload when the window hides.
	 */
	public void setAdLoadFailed(boolean useCachedAd) {
		setVisibility(View.INVISIBLE);

		loadFailed = true;
		adLoadFailed = true;
		onAdLoadFailed(useCachedAd);

		WSLog.w("Get no ad");
	}

	public void setApplicationId(String appId) {
		requestBuilder.setApplicationId(appId);
	}

	public void setWSAdListener(WSAdListener listener) {
		this.listener = listener;
	}

	public void set_firstMediation(boolean mediation) {
		firstMediation = mediation;
	}

	/**
	 * Only sets the flag; the request happens on the next VISIBLE window change.
	 */
	public void triggerAutoReload() {
		reloadPending = true;
		WSLog.v("triggerAutoReload");
	}

	public void triggerPauseAdRotateOnBannerReceived() {
		pauseRotateOnReceive = true;
	}
}
