/*
 * Shows one web page with a title bar, taking the title and URL from the Intent extras KEY_TITLE
 * and KEY_URL. The WebView runs JavaScript and answers page alerts and confirms with native
 * dialogs. It sends pop-up window links to an external browser or the market, and exposes a
 * JsBridge under the name "android" for toasts and clipboard copies. The back key first walks the
 * WebView's history and closes the activity, with a slide-out animation, only when there is
 * nothing to go back to.
 */
package net.melnetor.elan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

public class WebActivity extends Activity implements View.OnClickListener
{
    /**
     * Callers must put both extras; a missing title or extras bundle makes onCreate throw.
     */
    public static String KEY_URL = "WEB_URL";
	public static String KEY_TITLE = "WEB_TITLE";

	// 앱 시스템
	private ElanApplication app = null;
	private ImageButton btnBack = null;
	private WebView webView = null;
	private TextView titleView = null;

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        app = ElanApplication.getInstance();

		btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		titleView = findViewById(R.id.txtTitle);
		webView = findViewById(R.id.webview);
		webView.setInitialScale(computeScale());
        webView.setWebViewClient(webClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		// Page scripts reach the bridge as window.android, and only its @JavascriptInterface
		// methods can be called.
		webView.addJavascriptInterface(new JsBridge(this), "android");
        webView.setWebChromeClient(chromeClient);

		String title = getIntent().getExtras().getString(KEY_TITLE);
		// An empty title leaves the layout's own title text in place.
		if (title.length() > 0) {
			titleView.setText(title);
		}

		String url = getIntent().getExtras().getString(KEY_URL);
		webView.loadUrl(url);
    }

	@Override
	public void onBackPressed()
	{
		if (webView.canGoBack()){
			webView.goBack();
		} else {
			finish();
			// Called after finish so the slide-out animation replaces the default exit transition.
			overridePendingTransition(R.anim.animation_slide_in_right, R.anim.animation_slide_out_right);
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.btnBack: {
				finish();
				overridePendingTransition(R.anim.animation_slide_in_right, R.anim.animation_slide_out_right);
			} break;
		}
	}

	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
		{
			// The pop-up gets a fresh WebView added inside the current one and handed back through
			// the transport message. sendToTarget completes the window creation, and returning
			// true tells WebView that a window was supplied.
			WebView webv1 = new WebView(WebActivity.this);
			view.addView(webv1);
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(webv1);
			resultMsg.sendToTarget();
			// This client intercepts every URL the pop-up tries to load, so the pop-up itself
			// never renders a page.
			webv1.setWebViewClient(new WebViewClient() {
				// Hand links from new windows to an external browser, or the market if none opens
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (!ElanUtils.startBasicBrowser(WebActivity.this, url)) {
						app.linkMarket(url);
					}
					// Returning true keeps the pop-up WebView from loading the URL itself.
					return true;
				}
			});
			return true;
		}

		@Override
	    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{
			// Not cancelable, so the dialog closes only through OK, which confirms the JsResult
			// the page is waiting on; returning true tells WebView the app shows its own dialog.
			new AlertDialog.Builder(WebActivity.this).setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setCancelable(false).create().show();

			return true;
	    }

	    @Override
   	    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
		{
   	    	// OK confirms and Cancel cancels the JsResult, which the page's confirm() call
   	    	// receives as true or false.
   	    	new AlertDialog.Builder(WebActivity.this).setMessage(message)
   	    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
   	    	{
   	    	    public void onClick(DialogInterface dialog, int which) {
   	    	    	result.confirm();
   	    	    }
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
   	    	{
   	    	    public void onClick(DialogInterface dialog, int which) {
   	    	    	result.cancel();
   	    	    }
			}).create().show();

   	    	return true;
	    }
	};

	private WebViewClient webClient = new WebViewClient()
	{
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
            // Loads every link in this same WebView instead of handing it to another app.
            view.loadUrl(url);
            return false;
        }
    };

	/**
	 * Returns the WebView's laid-out width as a percentage of the display width, used as the
	 * initial zoom; a 540 px view on a 1080 px display gives 50.
	 */
	private int computeScale()
	{
        int width = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        int screenwidth = (webView.getRight() - webView.getLeft());
        int scaleWidth = (int) ((double) screenwidth / width * 100);

        return scaleWidth;
    }

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	public class JsBridge
	{
		// The activity that created the bridge, used as the context for its toasts.
		private Context context = null;

		public JsBridge(Context context)
		{
			this.context = context;
		}

		// Bridge calls arrive on the WebView's own thread, so toasts are shown on the UI thread.
		@JavascriptInterface
		public void showToast(final String message)
		{
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			});
		}

		/**
		 * 텍스트를 클립보드에 복사한다.
		 * @param text
		 */
		@JavascriptInterface
		public void copyToClipboard(String text)
		{
			try {
				// Any failure while copying shows the failure toast instead of the success one;
				// both go through showToast to reach the UI thread.
				final ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				final ClipData clip = ClipData.newPlainText("text", text);
				cm.setPrimaryClip(clip);

				showToast(getString(R.string.msg_clipboard_done));
			} catch (Exception e) {
				showToast(getString(R.string.msg_clipboard_fail));
			}
		}

	}


}
