/*
 * Hosts a WebView that loads the bundled index.html page and links it to WatchManagerService in
 * both directions. onCreate takes a partial wake lock, sets up the WebView, exposes
 * WebViewInterface to page scripts under the name "Android", then starts and binds the service and
 * registers a broadcast receiver. Calls from the page go to the bound service, while
 * ACTION_CMD_EVT broadcasts carry a URL string that is loaded back into the page. onDestroy undoes
 * the binding, the receiver and the wake lock.
 */
package com.dravaVan.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

public class MainActivity extends Activity {
	private static final String       TAG          = Watch.class.getName();
	/**
	 * Assigned in onCreate and used later by the broadcast receiver, which loads each event URL
	 * into it.
	 */
	WebView                   webview;
	/**
	 * Set and cleared only by mConnection's callbacks; every bridge method reads it and skips the
	 * call while it is null.
	 */
	private WatchManagerService mService;
	/**
	 * Acquired with no timeout in onCreate and held until onDestroy releases it.
	 */
	private PowerManager.WakeLock wl;
	/**
	 * Created by registerReceiver; unbindService unregisters it only when it is non-null.
	 */
	private BroadcastReceiver mReceiver;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The activity registers itself with the service as soon as the binder arrives, which
            // is the earliest point the service instance is available here.
            WatchManagerService.WatchBinder b = (WatchManagerService.WatchBinder) binder;
            mService = b.getService();
            mService.registerActivity(MainActivity.this);
            Log.d(TAG, "mService connected");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            Log.d(TAG, "mService disconnected");
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen is off, so the service work
		// started below can continue in the background.
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "My Tag");
		wl.acquire();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Log.d(getPackageName(), "on create: ");

		webview = findViewById(R.id.webView);
		webview.getSettings().setDefaultTextEncodingName("utf-8");
		webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		CookieManager.setAcceptFileSchemeCookies(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.setAcceptThirdPartyCookies(webview, true);
		}
		// Routes the page's console output to logcat; returning true marks each message as
		// handled.
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d("MyApplication", cm.message() + " -- From line "
						+ cm.lineNumber() + " of "
						+ cm.sourceId() );
				return true;
			}
		});
        // Enable Javascript
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Expose the native interface to the page and load the local UI
		webview.addJavascriptInterface(new WebViewInterface(this), "Android");
        // The interface is added before loadUrl because WebView only injects it on the next page
        // load, so the Android object exists when index.html runs.
        webview.loadUrl("file:///android_asset/index.html");
        
        // Bind to Watch Manager Service, register for service events
        bindService();
	} 
	
	private void forceISetServiceClosing() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (WatchManagerService.class.getName().equals(service.service.getClassName())) {
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "ON RESUME");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "ON PAUSE");
		super.onPause();
	}

	@Override  
	protected void onStop() {
		Log.d(TAG, "ON STOP");
		super.onStop();
	}

	/**
	 * Unbinding and unregistering come before the wake lock release, so no service call or
	 * broadcast arrives after the lock is dropped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService();
		wl.release();
	}
	
    /**
     * Calls to finish() send the whole task to the background instead of ending the activity, so
     * the WebView and the service binding stay alive.
     */
    @Override
    public void finish() {
        moveTaskToBack(true);
    }

    /**
     * startService comes before bindService so the service stays started after unbindService;
     * BIND_AUTO_CREATE creates it if it is not running yet.
     */
    private void bindService() {
    	Intent in = new Intent(this, WatchManagerService.class);
    	startService(in);
		bindService(in, mConnection, BIND_AUTO_CREATE);
		registerReceiver();
    }
    
    private void unbindService() {
    	unbindService(mConnection);
   		if(mReceiver != null) {
    		unregisterReceiver(mReceiver);
    	}
    }
    
	private void registerReceiver()
	{
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each event's "evtString" extra is loaded as a URL into the page. The receiver is
				// not exported on Android 13 and later, and before that it takes only senders that
				// hold this app's signature permission, so only broadcasts from this app arrive.
				if(intent.getAction().equals(WatchManagerService.ACTION_CMD_EVT) ) {
					String evt = intent.getExtras().getString(WatchManagerService.EXTRA_STRING);
					webview.loadUrl(evt);
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(WatchManagerService.ACTION_CMD_EVT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter, getPackageName() + ".permission.CMD_EVT", null);
		}
	}

	public class WebViewInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebViewInterface(Context c) {
			mContext = c;
		}

		/** Functions for performing watch operations */
		@JavascriptInterface
		public void initOAD() {
			// mService is null until onServiceConnected runs and after onServiceDisconnected; a
			// call from the page then does nothing.
			Log.d(getPackageName(), "Sent from webview: startOAD");
			if (mService != null) mService.initOAD();
		}

		@JavascriptInterface
		public void startOADTransfer() {
			Log.d(getPackageName(), "Sent from webview: startOADTransfer");
			if (mService != null) mService.startOADTransfer();
		}

		@JavascriptInterface
		public void stopOAD() {
			Log.d(getPackageName(), "Sent from webview: stopOAD");
			if (mService != null) mService.stopOAD();
		}
		
		@JavascriptInterface
		public void unpairWatch(final String JsonString) {
			// The JSON is parsed only to log it; a parse failure is swallowed and the raw string
			// is still forwarded.
			Log.d(getPackageName(), "Sent from webview: unpairWatch ("+ JsonString +")");
			try {
				JSONObject ob = new JSONObject(JsonString);
				Log.d("My App", ob.toString());
			} catch (Throwable tx) {
			}
			if (mService != null) mService.unpairWatch(JsonString);
		}

		@JavascriptInterface
		public void initializeCompanionMgr() {
			Log.d(getPackageName(), "Sent from webview: initializeCompanionMgr");
			forceISetServiceClosing();
			if (mService != null) mService.initializeCompanionMgr();
		}

		@JavascriptInterface
		public void startWatchPairing(final String JsonString) {
			Log.d(getPackageName(), "Sent from webview: startWatchPairing (" + JsonString + ")");
			if (mService != null) mService.startWatchPairing(JsonString);
		}

		@JavascriptInterface
		public void cancelWatchPairing() {
			Log.d(getPackageName(), "Sent from webview: cancelWatchPairing" );
			if (mService != null) mService.cancelWatchPairing();
		}

		@JavascriptInterface
		public void startMatch(final String JsonString) {
			Log.d(getPackageName(), "Sent from webview: startMatch (" + JsonString + ")");
			if (mService != null) mService.startMatch(JsonString);
		}

		@JavascriptInterface
		public void requestMatchStatsUpdates() {
			Log.d(getPackageName(), "Sent from webview: requestMatchStatsUpdates");
			if (mService != null) mService.requestMatchStatsUpdates();
		}
	}
}
