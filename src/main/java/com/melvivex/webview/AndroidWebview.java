/*
 * Keeps one WebView, in a full-screen FrameLayout laid over the Unity activity, behind a lazily
 * built singleton. View work is posted to the activity's UI thread, and those runnables reach the
 * view through Instance(). Page events, load errors and JavaScript callbacks become JSON status
 * messages for the Unity object and method set by _WebViewPluginSetCallBack. Strings the page
 * pushes wait in a hand-off queue until Unity polls for them. The view starts hidden, and
 * DestroyInstance tears everything down so the next Instance() builds it all again.
 */
package com.melvivex.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.melvivex.plugin.screenshot.ScreenShotHandler;
import com.melvivex.unity.UnityInterface;

import java.io.File;
import java.util.concurrent.SynchronousQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidWebview {
	private static String TAG = "[AndroidWebview] : ";
	/**
	 * Set by Instance() and cleared only by DestroyInstance().
	 */
	private static AndroidWebview      mInstance          = null;
	/**
	 * Assigned inside CreateWebView's UI-thread runnable, so it stays null until that runnable has
	 * run.
	 */
	private WebView                    mWebView           = null;
	private FrameLayout                layout             = null;
	// Created with the instance, so a poll before the web view exists returns null; the page
	// reaches both jsInterface and pushMessage through iProUnityInterface.
	private JSInterface                mJSInterface       = new JSInterface() {
		// Sends page data to Unity with status 200 and response_type 4; data must be the text of a
		// JSON object, because sendMessageToUnity parses it and only prints a parse failure, so
		// such data reaches Unity as nothing.
		@JavascriptInterface
		public void jsInterface(String data) {
			UnityInterface.Log(TAG + "JavaSciptCallback with value :" + data);
			sendMessageToUnity(null, "200", "4", "", data);

		}
	};
	private ProgressBar                mProgress          = null;
	/**
	 * While either callback field is null, UnityInterface.SendMessage only logs the message and
	 * nothing reaches Unity.
	 */
	private String callBackObject = null;
	private String callBackMethod = null;

	/**
	 * Page-side function that _WebViewPluginCallbackJS calls with one quoted string argument.
	 */
	final String JS_METHOD_NAME = "callbackFromiProMobileClient";

	/**
	 * Destroys the WebView, removes its layout from the activity and drops the singleton.
	 */
	public static void DestroyInstance(){
        
        // Does nothing when no instance exists; the container leaves the activity first, then the
        // web view is destroyed.
        if (mInstance != null) {
            // The next instance adds a layout of its own.
            if(mInstance.layout != null) {
                ((ViewGroup) mInstance.layout.getParent()).removeView(mInstance.layout);
                mInstance.layout = null;
            }
            if(mInstance.mWebView != null) {
                mInstance.mWebView.destroy();
                mInstance.mWebView = null;
            }
            if(mInstance.mProgress != null) {
                mInstance.mProgress.destroyDrawingCache();
                mInstance.mProgress = null;
            }
            
            // Every field is nulled above, so the next Instance() creates a new object, web view
            // and container.
            mInstance = null;
        }
	}
	
	/**
	 * 현재 액티비티에서 WebView 객체를 생성하고 AndroidWebview 객체를 리턴한다.
	 * @return AndroidWebview 객체 리턴
	 */
	public static AndroidWebview Instance() {
		// Instance() creates the object and calls CreateWebView, which only posts the view setup
		// to the UI thread, so the returned instance can still have a null mWebView.
		if(mInstance == null ) {
			UnityInterface.Log(TAG + "Instance()");
            mInstance = new AndroidWebview();
			mInstance.CreateWebView();
		}
		return mInstance;
	}

	/**
	 * WebView에 보이는 페이지를 capture한다.
	 * File 경로를 리턴해준다
	 * @return 파일경로
	 */
	public static String _WebViewPluginCaptureWebScreenShot() {
		UnityInterface.Log(TAG + "_WebViewPluginCaptureWebScreenShot() = ");

		try {
			// App-specific folder under the external storage root; mkdirs creates any missing
			// parent folders.
			String folderPath = "/Android/data/" + UnityInterface.GetApplicationContext().getPackageName() +  "/files";
			File destDir = new File(Environment.getExternalStorageDirectory(), folderPath);
			if (destDir.exists() == false) {
				destDir.mkdirs();
			}

			// Every capture uses the same file name in that folder.
			String path = destDir + "/screenshot.jpg";

			// The path is returned only when an instance exists and SavePicture reports success;
			// every other case ends in null.
			if(mInstance != null && ScreenShotHandler.SavePicture(ScreenShotHandler.TakeScreenShot(mInstance.mWebView), path)) {
				return path;
			}

		} catch(NullPointerException ex) {
			// A NullPointerException above, for example from a missing current activity inside
			// GetApplicationContext, is printed and the method returns null.
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds an ACTION_SEND intent from a parsed mailto link, adding only the parts the link has;
	 * To and Cc are wrapped in one-element arrays because EXTRA_EMAIL and EXTRA_CC take string
	 * arrays.
	 */
	private Intent newEmailIntent(Context context, MailTo mailTo) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (mailTo.getTo() != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
		}
		if (mailTo.getBody() != null) {
			intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
		}
		if (mailTo.getSubject() != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
		}
		if (mailTo.getCc() != null) {
			intent.putExtra(Intent.EXTRA_CC, new String[] { mailTo.getCc() });
		}
		// The MIME type message/rfc822 marks the content as an email message, so email apps match
		// the intent.
		intent.setType("message/rfc822");
		return intent;
	}

	/**
	 * Exposed to page JavaScript; pushMessage hands strings to Unity through a SynchronousQueue,
	 * which has no capacity.
	 */
	private class JSInterface {
		public SynchronousQueue<String> mMessageQueue = new SynchronousQueue<String>();
		JSInterface() {

		}

		@JavascriptInterface
		public void pushMessage(String message) {
			UnityInterface.Log(TAG + "message - " + message);
			try {
				// put blocks the thread that called the JavaScript interface until
				// _WebViewPluginPollMessage takes this message, so one push waits at a time per
				// calling thread.
				mMessageQueue.put(message);
			} catch (InterruptedException e) {
				// If interrupted while waiting, the message is dropped after logging.
				UnityInterface.Log(TAG + "Queueing error - " + e.getMessage());
			}
		}
	}

	/**
	 * Response types used in this class are 1 for start, followed link or init (status 201), 2 for
	 * finished, 3 for error (status 800) and 4 for page data. status_code and response_type are
	 * always set; content appears only when url or jsData is non-empty; error appears whenever it
	 * is non-null, including the empty string success calls pass. Example: onPageFinished for a
	 * loaded URL sends status_code 200, response_type 2, content.url set to that URL and error
	 * empty.
	 */
	private void sendMessageToUnity(String url, String status_code, String responseType, String error, String jsData) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("status_code", status_code);
			obj.put("response_type", responseType);
			JSONObject content = new JSONObject();
			if (url != null && !url.isEmpty()) {
				content.put("url", url);
			}
			if (jsData != null && !jsData.isEmpty()) {
				content.put("jsData", new JSONObject(jsData));
			}
			if(content.length() > 0) {
				obj.put("content", content);
			}
			if(error != null)
			{
				obj.put("error", error);
			}

			// The callback target is read through Instance(), which builds a new instance if
			// DestroyInstance cleared the old one.
			UnityInterface.SendMessage(Instance().callBackObject, Instance().callBackMethod, obj.toString());
		} catch (JSONException e) {
			// A parse failure, such as jsData that is not a JSON object, is printed and nothing is
			// sent.
			e.printStackTrace();
		}
	}

	/**
	 * Everything below runs later on the UI thread; Instance() there returns the singleton this
	 * call was made for unless it was destroyed in between.
	 */
	public void CreateWebView() {
		UnityInterface.Log(TAG + "CreateWebView()");
		UnityInterface.GetCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Context context = UnityInterface.GetApplicationContext();
				Instance().mWebView = new WebView(context);
				// The layout is created and attached to the activity once for each instance.
				if(layout == null) {
					Instance().layout = new FrameLayout(context);
					// addContentView places the container over the activity's existing content,
					// filling its full size.
					UnityInterface.GetCurrentActivity().addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				// The web view fills the container; _WebViewPluginSetMargins later replaces these
				// params.
				Instance().layout.addView(Instance().mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
				WebSettings webSettings = Instance().mWebView.getSettings();
				webSettings.setSupportZoom(false);
				// JavaScript must be on for the iProUnityInterface bridge and for
				// _WebViewPluginCallbackJS calls.
				webSettings.setJavaScriptEnabled(true);
				webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
				webSettings.setDomStorageEnabled(true);
				// This code already runs on the UI thread, so runOnUiThread inside it runs at
				// once; a null colour gives a transparent background.
				_WebViewPluginSetBackgroundColor(null);

				// Remote debugging of web contents follows IsDebug on KitKat and later; older
				// versions do not have this setting.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && UnityInterface.IsDebug) {
					WebView.setWebContentsDebuggingEnabled(true);
				}
				else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					WebView.setWebContentsDebuggingEnabled(false);
				}
				Instance().mWebView.setWebViewClient(new WebViewClient(){
					@Override
					public void onPageFinished(WebView view, String url) {
						UnityInterface.Log(TAG + " onPageFinished()");
						sendMessageToUnity(url, "200", "2", "", null);
					}

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						UnityInterface.Log(TAG + " onPageStarted()");
						sendMessageToUnity(url, "200", "1", "", null);
						// Loads of a URL that begins with the app's package name are stopped after
						// the start message has been sent.
						if(url != null && !url.isEmpty() && url.startsWith(UnityInterface.GetApplicationContext().getPackageName())) {
							view.stopLoading();
						}
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						UnityInterface.Log(TAG + "onReceivedError()");

						// A failed load reports status 800, response_type 3 and the description as
						// the error.
						sendMessageToUnity(failingUrl, "800", "3", description, null);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						UnityInterface.Log(TAG + "shouldOverrideUrlLoading() -> Link : " + url);

						// mailto links open an email app and return true so the web view does not
						// load them; with no current activity they fall through and return false.
						if (url.startsWith("mailto:")) {
							Activity activity = UnityInterface.GetCurrentActivity();
							if (activity != null) {
								MailTo mt = MailTo.parse(url);
								Intent newmail = newEmailIntent(activity, mt);
								// With no email app the link is only logged.
								try {
									activity.startActivity(newmail);
								} catch (ActivityNotFoundException e) {
									UnityInterface.Log(TAG + "No app for " + url);
								}
								return true;
							}
						}
						else
						{
							// Other links are reported like a page start, and returning false lets
							// the web view load them itself.
							sendMessageToUnity(url, "200", "1", "", null);
						}

						return false;
					}
				});

				Instance().mWebView.addJavascriptInterface(Instance().mJSInterface, "iProUnityInterface");

				// Browser mode (default : invisible)

				Instance().mWebView.setVisibility(View.GONE);
				UnityInterface.Log(TAG + "mWebView INIT complete()");

				// 201 - WebView init complete
				sendMessageToUnity(null, "201", "1", "", null);
			}
		});
	}

	/**
	 * Null data is ignored.
	 */
	public void _WebViewPluginCallbackJS(final String data) {
		UnityInterface.Log(TAG + "_WebViewPluginCallbackJS(data) = " + data);

		if(data != null) {
			UnityInterface.GetCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// data is passed as an escaped JS string literal
					String arg = "javascript:" + Instance().JS_METHOD_NAME + "(" + JSONObject.quote(data) + ")";
					UnityInterface.Log(TAG + "arg = " + arg);
					// Loading a javascript: URL runs the call in the current page; for data a"b
					// the call is callbackFromiProMobileClient("a\"b").
					Instance().mWebView.loadUrl(arg);
				}
			});
		}
	}

	/**
	 * Only the cache mode changes: true uses cached copies before the network, false skips the
	 * cache for loads.
	 */
	public void _WebViewPluginClearCache(final boolean aCache) {

		UnityInterface.Log(TAG + " _WebViewPluginClearCache(aCache) = " + aCache);

		UnityInterface.GetCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				WebSettings settings = Instance().mWebView.getSettings();
				if(aCache) {
					settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				}
				else {
					settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				}
			}
		});
	}

	/**
	 * Callbacks are cleared first, so the about:blank load that follows reaches no Unity object;
	 * the instance and web view stay for reuse.
	 */
	public void _WebViewPluginDeInit() {
		callBackObject = null;
		callBackMethod = null;

		if(mWebView != null){
			_WebViewPluginLoadUrl("about:blank");
			_WebViewPluginSetMargins(0, 0, 0, 0);
			_WebViewPluginSetVisibility(false);
		}
	}

	public void _WebViewPluginLoadUrl(final String aUrl) {
		UnityInterface.Log(TAG + "_WebViewPluginLoadUrl(aUrl) = " + aUrl);
		// A null URL is ignored.
		if(aUrl != null) {
			UnityInterface.GetCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Instance().mWebView.loadUrl(aUrl);
				}
			});
		}
	}

	/**
	 * Returns a message only while a pushMessage call is waiting to hand one over, otherwise null;
	 * it never blocks.
	 */
	public String _WebViewPluginPollMessage() {
		return mJSInterface.mMessageQueue.poll();
	}

	/**
	 * A non-null colour goes through Color.parseColor, which accepts forms such as #RRGGBB or
	 * #AARRGGBB and throws IllegalArgumentException on text it cannot parse.
	 */
	public void _WebViewPluginSetBackgroundColor(final String aColor) {
		UnityInterface.Log(TAG + "_WebViewPluginSetBackgroundColor(aColor) = " + aColor);

		UnityInterface.GetCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(aColor == null) {
					Instance().mWebView.setBackgroundColor(Color.TRANSPARENT);
				}
				else {
					Instance().mWebView.setBackgroundColor(Color.parseColor(aColor));
				}
			}
		});
	}

	/**
	 * Passing null for either name stops delivery of status messages to Unity.
	 */
	public void _WebViewPluginSetCallBack(String callBackObject, String callBackMethod) {
		this.callBackObject = callBackObject;
		this.callBackMethod = callBackMethod;
		UnityInterface.Log(TAG + "setUnityCallBack - callBackObject=" + this.callBackObject + " || callBackMethod=" + this.callBackMethod);
	}

	/**
	 * Margins are in pixels and replace the previous layout params, so calls do not add up; (0,
	 * 100, 0, 0) keeps the top 100 pixels free of the web view.
	 */
	public void _WebViewPluginSetMargins(final int leftMargin, final int topMargin, final int rightMargin, final int bottomMargin) {
		UnityInterface.Log(TAG + " leftMargin = " + leftMargin + "\n"
				+ "topMargin = " + topMargin + "\n"
				+ "rightMargin = " + rightMargin + "\n"
				+ "bottomMargin = " + bottomMargin);
		UnityInterface.GetCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
				params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
				Instance().mWebView.setLayoutParams(params);
			}
		});
	}

	public void _WebViewPluginSetVisibility(final boolean aVisible) {
		UnityInterface.Log(TAG + "_WebViewPluginSetVisibility(aVisible) = " + aVisible);

		// Checks mInstance directly rather than calling Instance(), so with no instance or view
		// nothing is created and the call does nothing.
		if(mInstance != null && mInstance.mWebView != null) {
			UnityInterface.GetCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(aVisible) {
						UnityInterface.Log(TAG + " visible");
						Instance().mWebView.setVisibility(View.VISIBLE);
						// The shown page takes input focus.
						Instance().mWebView.requestFocus();
					}
					else {
						UnityInterface.Log(TAG + " Hide");
						// GONE also removes the view from layout, so it takes no space in the
						// container.
						Instance().mWebView.setVisibility(View.GONE);
					}
				}
			});
		}
	}
}
