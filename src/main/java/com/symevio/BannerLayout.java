/*
 * A RelativeLayout that shows one WebView banner and drives it from a background scheduler. One
 * task refreshes ad configuration through AdWhirlManager, starting at once and then with a
 * 90-second delay between runs. Another task starts after 4 seconds and then, with a 30-second
 * delay between runs, takes the next Ration from the manager and renders it. Rendering posts HTML
 * or a URL to the WebView on the UI thread and pings the Ration's impression URLs. A tapped link
 * pings the click URLs, then opens a browser or starts MultiDownloadService. Pings answered with
 * ret ≤ 0 are saved under "failData" in shared preferences and re-sent on the next init.
 */
package com.symevio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.symevio.mutidownload.MultiDownloadService;
import com.symevio.utils.DeviceUtil;
import com.symevio.utils.SharedPreferencesManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BannerLayout extends RelativeLayout {
	public WeakReference<Activity> activityReference;
	public WeakReference<RelativeLayout> superViewReference;
	/**
	 * Six threads shared by the fetch, switch and ping tasks; after shutdownNow in
	 * onDetachedFromWindow the executor rejects any new schedule call.
	 */
	public final  ScheduledExecutorService scheduler =  Executors.newScheduledThreadPool(6);
	/**
	 * Volatile because the UI thread writes it in onWindowVisibilityChanged while SwitchRunnable
	 * reads it on a scheduler thread.
	 */
	private volatile boolean hasWindow;
	private boolean isScheduled;
	public  AdWhirlManager adWhirlManager;
	public Ration activeRation;
	private Context mContext = null;
	public int screenOri;
	public int screenWidth;
	public int screenHeight;
	public Ration nextRation;
	public List<Ration> rationList;
	private WebView webView;
    private WebSettings webSettings;
    private Method mWebView_SetLayerType;
    private Field mWebView_LAYER_TYPE_SOFTWARE;
    private Animation fadeInAnimation = null;
    private String chkey;
    private String appkey;
    private String ch_secret_key;
    private String app_secret_key;
	private int maxWidth;
	private int maxHeight;
    private boolean animation;
    Iterator<Ration> it;
    /**
     * Failed tracking URLs from this instance; after each addition the whole list is written back
     * to the "failData" preference.
     */
    public List<String> failData = new ArrayList<String>();
    
    
  
  
    
    /**
     * Lazy fallback: a null or empty key is read from the "chkey" preference and cached; the three
     * getters below follow the same pattern with their own preference names.
     */
    public String getChkey() {
		if(TextUtils.isEmpty(chkey)){
			chkey = SharedPreferencesManager.getInstance(getContext()).getString("chkey");
		}
    	return chkey;
	}

	public void setChkey(String chkey) {
		this.chkey = chkey;
	}

	public String getAppkey() {
		if(TextUtils.isEmpty(appkey)){
			appkey = SharedPreferencesManager.getInstance(getContext()).getString("appkey");
		}
    	return appkey;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public String getCh_secret_key() {
		if(TextUtils.isEmpty(ch_secret_key)){
			ch_secret_key = SharedPreferencesManager.getInstance(getContext()).getString("ch_secret_key");
		}
    	return ch_secret_key;
	}

	public void setCh_secret_key(String ch_secret_key) {
		this.ch_secret_key = ch_secret_key;
	}

	public String getApp_secret_key() {
		if(TextUtils.isEmpty(app_secret_key)){
			app_secret_key = SharedPreferencesManager.getInstance(getContext()).getString("app_secret_key");
		}
    	return app_secret_key;
	}

	public void setApp_secret_key(String app_secret_key) {
		this.app_secret_key = app_secret_key;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	/**
	 * Persists all four keys so that a later view built by the XML constructor, which receives no
	 * keys, can recover them through the getters.
	 */
	public BannerLayout(Activity context, String chkey, String appkey, String ch_secret_key, String app_secret_key){
		super(context);
		
		this.chkey = chkey;
		this.appkey = appkey;
		this.ch_secret_key = ch_secret_key;
		this.app_secret_key = app_secret_key;
		
		SharedPreferencesManager.getInstance(context).putExtra("chkey", this.chkey);
		SharedPreferencesManager.getInstance(context).putExtra("appkey", this.appkey);
		SharedPreferencesManager.getInstance(context).putExtra("ch_secret_key", this.ch_secret_key);
		SharedPreferencesManager.getInstance(context).putExtra("app_secret_key", this.app_secret_key);
		
	    this.init(context);
	}
	
    /**
     * Used for layout inflation; the cast means a context that is not an Activity throws
     * ClassCastException, and the keys must already be in preferences.
     */
    public BannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init((Activity)context);
    }
   
    /**
     * Order matters: the keys must be resolvable before AdWhirlManager is built, and the WebView
     * must exist before SwitchRunnable first calls showContent after 4 seconds.
     */
    protected void init(Activity context) {
		this.activityReference = new WeakReference<Activity>(context);
		this.superViewReference = new WeakReference<RelativeLayout>(this);
    	hasWindow = true;
    	isScheduled = true;
        this.mContext = context;
        this.setHorizontalScrollBarEnabled(false);
		adWhirlManager = new AdWhirlManager(new WeakReference<Context>(this.mContext), getChkey(), getAppkey(), getCh_secret_key(), getApp_secret_key());
		// Zero means no size cap; onMeasure overwrites both values on every pass.
		this.maxWidth = 0;
		this.maxHeight = 0;

    	initCompatibility();
	    buildBannerView();
	    //add thread to look for ad
	    scheduler.scheduleWithFixedDelay(new FetchAdRunnable(this), 0, 90, TimeUnit.SECONDS);
	    // start rotating ads 4 seconds after launch, then every 30 seconds
		it = adWhirlManager.rollovers;
	    scheduler.scheduleWithFixedDelay(new SwitchRunnable(this), 4, 30, TimeUnit.SECONDS);
	    this.reportFailRetry();
	}
    
    /**
     * Schedules an immediate ping for every stored failed URL; a URL that fails again is added
     * back to failData by PingUrlRunnable.
     */
    private void reportFailRetry(){
    	String[] failedUrls =  SharedPreferencesManager.getInstance(mContext).getSharedPreference("failData");
    	for(int i=0 ; i< failedUrls.length; i++){
    		scheduler.schedule(new PingUrlRunnable(failedUrls[i], this), 0, TimeUnit.SECONDS);
    	}
    }
    
    /**
     * One ping task per URL in the active Ration's es array; nothing happens when no Ration is
     * active yet.
     */
    private void countImpression() {
    	if(activeRation!=null){
	    	String[] urlArray = this.activeRation.es;
    		for(int i=0; i<urlArray.length; i++){
				scheduler.schedule(new PingUrlRunnable(urlArray[i], this), 0, TimeUnit.SECONDS);
    		}
    	}
    }
    
    /**
     * Same as countImpression but over the ec array; called from the WebViewClient when a link is
     * tapped.
     */
    private void countClick() {
   	if(activeRation!=null){
    	String[] urlArray = this.activeRation.ec;
    	for(int i=0; i<urlArray.length; i++){
			scheduler.schedule(new PingUrlRunnable(urlArray[i], this), 0, TimeUnit.SECONDS);
    	}
   	}
   }
    
	/**
	 * Holds the view weakly; while the window is not visible it returns before asking the manager
	 * for a Ration, so nothing is rendered or counted.
	 */
	private static class SwitchRunnable implements Runnable {
		private WeakReference<BannerLayout> baReference;
		public SwitchRunnable(BannerLayout bl) {
			baReference = new WeakReference<BannerLayout>(bl);
		}

		public void run() {
			BannerLayout bannerLayout = baReference.get();
			Log.e("into SwitchRunnable run");
			if (!bannerLayout.hasWindow) {
				return;
			}
			//check the ad rotator's index
			bannerLayout.activeRation = bannerLayout.adWhirlManager.getRollover();
			bannerLayout.showContent(bannerLayout.activeRation);
		}
	}
  
    
	/**
	 * Runs fetchConfig on a scheduler thread and keeps running while the window is hidden, because
	 * it does not check hasWindow.
	 */
	private static class FetchAdRunnable implements Runnable {
		private WeakReference<BannerLayout> baReference;
		public FetchAdRunnable(BannerLayout bl) {
			baReference = new WeakReference<BannerLayout>(bl);
		}
		
		public void run() {
			BannerLayout bannerLayout = baReference.get();
			Log.e("into FetchAdRunnable run");
			bannerLayout.adWhirlManager.fetchConfig();
		}
		 
	}
	 
	/**
	 * Sends a GET after removing backslashes (a\/b becomes a/b) and reads "ret" from the JSON
	 * body. When ret ≤ 0 the uncleaned URL is recorded as failed. Network errors, a body that is
	 * not JSON or a missing "ret" are only printed and the URL is not recorded.
	 */
	private static class PingUrlRunnable implements Runnable {
		  private String url;
		  private WeakReference<BannerLayout> baReference;
		  public PingUrlRunnable(String url, BannerLayout bl) {
		    this.url = url;
		    baReference = new WeakReference<BannerLayout>(bl);
		  }

		  public void run() {
			BannerLayout bannerLayout = baReference.get();
			HttpClient client = new DefaultHttpClient();
		    try {
		      String cleanUrl = url.replace("\\", "");
			  if(!TextUtils.isEmpty(cleanUrl)){
				  Log.e("HttpClient url" + cleanUrl);
				  HttpGet  httpGet = new HttpGet(cleanUrl);
				  HttpResponse httpResponse = client.execute(httpGet); 
				  String showReportJsonString = EntityUtils.toString(httpResponse.getEntity());
				  Log.i("showReportJsonString=" + showReportJsonString);
				  JSONObject showReportJSON = new JSONObject(showReportJsonString);
				  int ret = showReportJSON.getInt("ret");
				  if(ret <= 0){
					  // Several ping tasks can run at once on the pool, so the lock keeps the
					  // ArrayList add and the preference write from interleaving.
					  synchronized (SharedPreferencesManager.class) {
						  bannerLayout.failData.add(url);
						  SharedPreferencesManager.getInstance(bannerLayout.mContext).setSharedPreference("failData", bannerLayout.failData);
					  }
				  }
			  }
		    } catch (Exception e) {
		    	 e.printStackTrace();
		    }
		  }
		}
	
	/**
	 * The cap is the size from the previous layout. The first pass sees 0 and applies no cap.
	 * Example: after a layout 720 px wide, a parent offering 1080 gets the spec AT_MOST 720.
	 * Values passed to setMaxWidth/setMaxHeight are overwritten here.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		this.maxHeight = this.getHeight();
		this.maxWidth = this.getWidth();
		Log.e("onMeasure width and height" + width + "  " + height );
		Log.e("onMeasure width and height ===== " + maxHeight + "  " + maxWidth);
		if (this.maxWidth > 0 && width > this.maxWidth) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
		}

		if (this.maxHeight > 0 && height > this.maxHeight) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight,
					MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Only VISIBLE sets hasWindow; INVISIBLE or GONE clears it, which pauses rendering but not
	 * fetching.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
    

			if (visibility == View.VISIBLE) {
				Log.i("onWindowVisibilityChanged");
				hasWindow = true;
				if (isScheduled) {
					Log.i("into onWindowVisibilityChanged");
					isScheduled = true;
				}
			} else {
				hasWindow = false;
			}
		
	}

	/**
	 * shutdownNow cancels the periodic tasks and interrupts running ones; the executor cannot
	 * restart, so attaching the same view again does not resume rotation.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		scheduler.shutdownNow();
	}
    
    /**
     * Drawing is skipped at zero size. The client intercepts every navigation: it counts a click,
     * hands the URL to doOpenUrl and returns true, so the WebView never loads the link itself.
     */
    private WebView  createWebView(Context context){
    	Log.e("into create webview");
    	WebView webView = new WebView(context){
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				Log.e("into create webview toucheven");
				return super.onTouchEvent(event);
			}
			@Override
			public void draw(Canvas canvas) {
				if (this.getWidth() > 0 && this.getHeight() > 0) {
					super.draw(canvas);
				}
			}
		};
		Log.e("into create set");
        this.webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			Log.i("adview onclick" + url);
    			Log.i("report click to server  " + url);
    			BannerLayout.this.countClick();
    			doOpenUrl(url);
    			return true;
    		}
    	});
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        return webView;
    }
    
    
    
    /**
     * Calls setLayerType(LAYER_TYPE_SOFTWARE, null) through reflection only when initCompatibility
     * found both members; reflection errors are logged and ignored.
     */
    private void setLayer(WebView webView) {
		if(mWebView_SetLayerType != null && mWebView_LAYER_TYPE_SOFTWARE != null){
			try {
				Log.v("Set Layer is supported");
				mWebView_SetLayerType.invoke(webView, mWebView_LAYER_TYPE_SOFTWARE.getInt(WebView.class), null);
			} catch (InvocationTargetException ite) {
				Log.v("Set InvocationTargetException");
			}catch (IllegalArgumentException e) {
				Log.v("Set IllegalArgumentException");
			}catch (IllegalAccessException e) {
				Log.v("Set IllegalAccessException");
			}
		}else{
			Log.v("Set Layer is not supported");
		}
	}
    
    /**
     * The WebView fills the layout. When animation is set it slides up from one parent height
     * below into place over 1000 ms.
     */
    private void buildBannerView() {
    	Log.e("Create view banner");
    	this.webView  = createWebView(mContext);
    	Log.d("Create view flipper");
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        this.addView(webView, layoutParams);
        Log.d("animation: " + animation);
        if (animation) {
        	fadeInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        	fadeInAnimation.setDuration(1000);
        	webView.setAnimation(fadeInAnimation);
        }
        
    }
    
    /**
     * Takes the first public method named setLayerType and the static field LAYER_TYPE_SOFTWARE;
     * either stays null when the platform lacks it.
     */
    private void initCompatibility(){
		try {
			for (Method m : WebView.class.getMethods()) {
			    if(m.getName().equals("setLayerType")){
			        mWebView_SetLayerType = m;
			        break;
			    }
			}
			Log.v("set layer " + mWebView_SetLayerType);
			mWebView_LAYER_TYPE_SOFTWARE = WebView.class.getField("LAYER_TYPE_SOFTWARE");
			Log.v("set1 layer " + mWebView_LAYER_TYPE_SOFTWARE);
		} catch (SecurityException e) {
			Log.v("SecurityException");
		}catch (NoSuchFieldException ite) {
			Log.v("NoSuchFieldException");
		}
    }
    
    /**
     * Renders a Ration and counts an impression; a null Ration leaves the current content and
     * counts nothing.
     */
    public void showContent(Ration ration) {
		try {
			if (ration == null) {// no ad return 
				return;
			}
		    Log.e("set image: showContent" + DeviceUtil.getScreenWidth(mContext));
			// In MessageFormat, '"' yields a literal quote, so width becomes e.g. "720dp". The
			// width is turned into a String first, which avoids locale grouping such as "1,080".
			String text = MessageFormat.format("<body style='\"'margin: 0px; padding: 0px; text-align:center;'\"'> <a href ='\"'{0}'\"' > <img src='\"'{1}'\"' width='\"'{2}'dp\"' height='\"'{3}'dp\"'  /> </a></body>", htmlAttr(ration.al), htmlAttr(ration.img), DeviceUtil.getScreenWidth(mContext) + "", 48);

			Log.e("set image: " + text);
			// Wrapping in <html> is what makes WebViewRunnable choose loadDataWithBaseURL rather
			// than loadUrl.
			if (!text.contains("<html>")) {
				text = "<!DOCTYPE html><html><head></head>" + text + "</html>";
			}
			// For at == 100 the raw hs value replaces the built page; if it lacks "<html>" it is
			// loaded as a URL instead.
			if(ration.at == 100){
				text = ration.hs;
			}
			Log.i("text = " + text);
			webView.post(new WebViewRunnable(text, webView));
			if (animation) {
				webView.startAnimation(fadeInAnimation);
			}
			// The impression is counted right after posting, before the page has actually loaded,
			// on every rotation.
			countImpression();
		} catch (Throwable t) {
			Log.e("Exception in show content", t);
		}
	}
    
    
    /**
     * Escapes HTML special characters for use inside an attribute; null stays null, which
     * MessageFormat renders as the text "null".
     */
    private static String htmlAttr(String value) {
    	return value == null ? null : TextUtils.htmlEncode(value);
    }
    
    /**
     * Posted through webView.post so the load runs on the UI thread; url holds either full markup
     * or an address.
     */
    private static class WebViewRunnable implements Runnable {
    	  private String url;
    	  private WebView webview;
    	  public WebViewRunnable(String url, WebView webview) {
    	    this.url = url;
    	    this.webview = webview;
    	  }

    	  public void run() {
    		if(url.contains("<html>")){
    			this.webview.loadDataWithBaseURL("", url, "text/html", "UTF-8", null);
    		}else{
    			this.webview.loadUrl(url);
    		}
    	    
    	  }
    	}
    
    // open the link in a browser or start downloading the app
	private void doOpenUrl(String url) {
		// act 0 opens the URL with ACTION_VIEW through the Activity context. act 1 starts
		// MultiDownloadService unless the "isDownloading" preference is set, in which case only a
		// long toast is shown. Any other act value does nothing.
		if(this.activeRation.act==0){
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			mContext.startActivity(intent);
		}else if(this.activeRation.act==1){
			if(!SharedPreferencesManager.getInstance(mContext).getBoolean("isDownloading")){
				Intent  intent = new Intent(mContext.getApplicationContext(), MultiDownloadService.class);
	  		  	// The arrays are stored as Arrays.toString text, e.g. "[a, b]", while the intent
	  		  	// carries the real arrays.
	  		  	SharedPreferencesManager.getInstance(mContext).putExtra("ed", Arrays.toString(this.activeRation.ed));
		  		SharedPreferencesManager.getInstance(mContext).putExtra("ei", Arrays.toString(this.activeRation.ei));
		  		SharedPreferencesManager.getInstance(mContext).putExtra("pname", this.activeRation.pname);
		  		SharedPreferencesManager.getInstance(mContext).putExtra("aname", this.activeRation.aname);
		  		SharedPreferencesManager.getInstance(mContext).putExtra("appUrl", this.activeRation.al);
	  		  	intent.putExtra("appUrl", this.activeRation.al);
			  	intent.putExtra("aname", this.activeRation.aname);
			  	intent.putExtra("pname", this.activeRation.pname);
			  	intent.putExtra("ed", this.activeRation.ed);
			  	intent.putExtra("ei", this.activeRation.ei);
			  
				mContext.startService(intent);
			}else{
				Toast.makeText(mContext, "正在下载中", Toast.LENGTH_LONG).show();
			}
		}
	        
	}
	
}
