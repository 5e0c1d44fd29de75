/*
 * Shows a video call page inside a WebView that this fragment owns. onCreateView builds the
 * WebView inside a full-size LinearLayout. onActivityCreated then reads the destination argument,
 * asks the stack for the page URL, sets up the WebView, attaches a chrome client and a JavaScript
 * bridge, and loads the page, so it relies on the view already existing. The static instance field
 * holds the latest fragment, and callWebphoneFunction lets Java code run script in the loaded
 * page. Stopping or destroying the fragment reports it to sipStack when one is attached.
 */
package com.lanmelio.mizudroid.sipstack;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import p.f3.DeferredRunnable;
import p.n7.SettingsHelper;
import p.n7.VideoChromeClient;
import p.v7.GVideoJsInterface;
import lib.core.AppCore;

public class GVideo extends Fragment {

	/**
	 * Static handle to the latest fragment, set in onCreate and onCreateView and cleared in
	 * onDestroy only while it still points to the fragment being destroyed.
	 */
	public static GVideo instance = null;
	/**
	 * Call target read from the "destination" argument in onActivityCreated, and empty when no
	 * arguments were given.
	 */
	public String destination = "";
	public String webphoneUrl = "";
	/**
	 * Created in onCreateView and used by every later step, so it stays null until the view
	 * exists.
	 */
	public WebView webView = null;
	public SipStack sipStack = null;
	/**
	 * Shared by all instances and 0 until the first remote page load reads the persisted value;
	 * after that it holds the highest WebView version code already handled, so the cache is wiped
	 * only once for each newer version.
	 */
	public static int lastWebViewCodeVersion;

	public GVideo() {
		new Handler();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		
		instance = this;
		
		SipSettings.getInstance().log(5, "EVENT, gvideo created", false);
	}

	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)	{
		View view = null;
		try	{
			SipSettings common = SipSettings.getInstance();
			common.log(3, "EVENT, gvideo onCreateView", false);
			
			instance = this;

			{// webView
		        FrameLayout.LayoutParams params = null;

		        // The wrapper fills its parent and the WebView fills the wrapper, so the page
		        // takes the whole fragment area.
		        LinearLayout layout = new LinearLayout(getActivity());
				webView = new WebView(getActivity());
				
				params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				layout.setLayoutParams(params);
				
				
		        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		        webView.setLayoutParams(webViewParams);

	        	webView.setScrollContainer(false);
				
				layout.addView(webView);

				view = layout;
			}
			return view;
		} catch(Throwable e) {
			// On failure null is returned and webView may be unset, so onActivityCreated then
			// throws on its first settings call and its catch logs that.
			SipSettings.getInstance().logException(3, "phone onCreateView", e);
		}
		return null;
	}


	
	
	@Override
	public final void onResume()	{
		try	{
			super.onResume();
			
			SipSettings.getInstance().log(5, "EVENT, gvideo resumed", false);
		}
		catch(Throwable e)	{
			SipSettings.getInstance().logException(2, "gvideo resume", e);
		}
	}

	@Override
	public final void onPause()	{
		try	{
			super.onPause();
			
			SipSettings.getInstance().log(5, "EVENT, gvideo paused", false);
		}
		catch(Throwable e)	{
			SipSettings.getInstance().logException(2, "gvideo pause", e);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onActivityCreated(Bundle savedInstanceState) {
		try{
			super.onActivityCreated(savedInstanceState);
			
			SipSettings.getInstance().log(5, "EVENT, gvideo started", false);
	    
		    // Only the "destination" key is read; with no arguments, destination keeps its earlier
		    // value, which is empty at first.
		    BaseBundle arguments = getArguments();
		    if(arguments!=null){
		    	destination = arguments.getString("destination", "");
		    }
		    
		    webphoneUrl = SipStack.GetObj().GetGUtilityObj().buildWebphoneUrl(destination,true);
			SipSettings.getInstance().log(2, "EVENT, AjVoip SDK Initiate WebRTC video call to: "+destination, false);
			SipSettings.getInstance().log(4, "EVENT, AjVoip SDK Initiate WebRTC video call with webphone url: "+webphoneUrl, false);

			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			settings.setDisplayZoomControls(false);
			settings.setAllowContentAccess(true);
			settings.setAllowFileAccess(true);
			settings.setDomStorageEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			// Lets the page start audio and video without a tap on the screen.
			if(SipSettings.getApiLevel()>=Build.VERSION_CODES.JELLY_BEAN_MR1)
				settings.setMediaPlaybackRequiresUserGesture(false);
			
			settings.setSupportMultipleWindows(true);
			settings.setLoadWithOverviewMode(true);
			
			if (!webphoneUrl.startsWith("file:"))
			{// ha remoterol jon
				String verStr = "";
				SipSettings common = SipSettings.getInstance();
				if (SipSettings.getApiLevel()>=Build.VERSION_CODES.O && WebView.getCurrentWebViewPackage()!=null) // the device's WebView: a new version loads the page without cache once
					common.webViewVersion = String.valueOf(WebView.getCurrentWebViewPackage().versionCode);
				String webViewVersion = common.webViewVersion;
				// Keeps only the digits of the version text, so 443.0.6 gives 44306; when the
				// result is not positive, the default version is used.
				for(int i=0;i<webViewVersion.length();i++)
				{
					if (webViewVersion.charAt(i)>='0' && webViewVersion.charAt(i)<='9')
						verStr += webViewVersion.charAt(i);
				}
				int version = AppCore.toInt(verStr, -1);
				if (version<=0)
					version = common.defaultWebViewVersion;

				// On the first load in this process the persisted version is read, and a missing
				// or small value becomes 10, so any real version code above 10 counts as new on
				// first run: a stored -1 becomes 10, and 44306 is then newer.
				if (lastWebViewCodeVersion<10 && version>10)
				{
					lastWebViewCodeVersion = SipSettings.getInstance().getIntSetting(-1, "lastwebviewcodeversion");
					if (lastWebViewCodeVersion<10)
						lastWebViewCodeVersion = 10;
				}
				
				// Persists the current version whenever it differs, so the next process start
				// compares against it.
				if (version>10 && lastWebViewCodeVersion!=version)
					SipSettings.getInstance().setIntSetting(version, "lastwebviewcodeversion");

				
				// Example: with 44000 stored and 44306 current, the cache is wiped and
				// LOAD_NO_CACHE is used once; on the next load both values are 44306 and cached
				// content is preferred.
				if (version>lastWebViewCodeVersion && version>10)
				{
					webView.clearCache(true);
					settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
					lastWebViewCodeVersion = version;
				}
				else
				{
					settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				}
				
			}
			
			settings.setDatabaseEnabled(true);

			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setLoadsImagesAutomatically(true);

			if(SipSettings.getApiLevel()>=Build.VERSION_CODES.O) 
				SettingsHelper.configureApi26(settings);
			
			if(SipSettings.getApiLevel()>=Build.VERSION_CODES.KITKAT) 
				webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			else
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			webView.setNetworkAvailable(true);
			
			// Remote debugging of page content is turned off only below debug level 7; at 7 or
			// above the setting is left as it is.
			if(SipSettings.getInstance().webDebugLevel<7 && SipSettings.getApiLevel()>=Build.VERSION_CODES.KITKAT) 
				WebView.setWebContentsDebuggingEnabled(false);
			
			
			webView.setWebChromeClient(new VideoChromeClient(1, this));
			
			SipSettings.getInstance().log(4, "EVENT, gvideo Javascript interface added", false);
			// Page script reaches the Java side through a global object named
			// AndroidWebphoneJsInterface.
			webView.addJavascriptInterface(new GVideoJsInterface(this), "AndroidWebphoneJsInterface");
			
			if (webphoneUrl!=null && webphoneUrl.length()>0 )
			{
				if (webphoneUrl.toLowerCase().indexOf("http:")!=0 && webphoneUrl.toLowerCase().indexOf("https:")!=0 && webphoneUrl.toLowerCase().indexOf("file:")!=0)
					webphoneUrl = "https://"+webphoneUrl;
				
				SipSettings.getInstance().log(4, "EVENT, gvideo load url (GET): "+webphoneUrl, false);
				
				webView.loadUrl(webphoneUrl);
			}
			
			SipSettings.getInstance().log(4, "EVENT, gvideo load initiated", false);
			
		}
		catch(Throwable e)	{
			SipSettings.getInstance().logException(2, "gvideo oncreate", e);
		}
	}

	 

	@Override
	public final void onDestroy()	{
		try	{
			super.onDestroy();
			
			
		    // Clears the static handle only if no newer fragment has replaced it.
		    if (instance == this)
		    	instance = null;
		    
		    // Reports removal to the attached stack; onStop does the same, so the stack can get
		    // this twice for one fragment.
		    if (sipStack!=null)
		    	sipStack.API_OnVideoRemoved(GVideo.this);
			
			SipSettings.getInstance().log(5, "EVENT, gvideo destroyed", false);
		}
		catch(Throwable e)	{
			SipSettings.getInstance().logException(2, "gvideo destroy", e);
		}
		
	}


	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		try	{
			super.onConfigurationChanged(newConfig);
		}
		catch(Throwable e)	{
			SipSettings.getInstance().logException(2, "gvideo onConfigurationChanged", e);
		}
	}
	
	
	 

	@Override
	public final void onStop()	{
		try	{
			super.onStop();
			
		    if (sipStack!=null)
		    	sipStack.API_OnVideoRemoved(this);
			
			SipSettings.getInstance().log(5, "EVENT, gvideo stopped", false);		 
		}
		catch(Throwable e)	{
			SipSettings.getInstance().logException(2, "gvideo stop", e);
		}
		
	}

 

	
	
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// calls JS function on the webview
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public final boolean callWebphoneFunction(String function)
	{
		try {
			// A null or empty function returns false without logging.
			if (function!=null && function.length()>=1) {
				if (webView!=null) {
					if (function.length()<1) 
					{
						SipSettings.getInstance().log(2, "ERROR, call webphone function, invalid function: "+function, false);
						return false;
					}

					// The javascript: prefix makes the WebView run the text as script in the
					// loaded page instead of navigating.
					final String script = "javascript:" + function;

					SipSettings.getInstance().log(2, "EVENT, call webphone function: "+script, false);
					// Runs later on the WebView's UI thread queue, so true means the script was
					// queued, not that it ran.
					webView.post(new DeferredRunnable(this, script, 21, false));
					return true;
				}
				else if (!function.equals("webphone_api.stop()"))
				{
					SipSettings.getInstance().log(2, "ERROR, call webphone function: "+function+"; webview is NULL", false);
					return false;
				}
			}
		} catch(Throwable e) {
			SipSettings.getInstance().logException(2, "gvideo MyJavaScriptInterface jstoandroidEvents", e);
		}
		
		return false;
	}
	
	
	
}
