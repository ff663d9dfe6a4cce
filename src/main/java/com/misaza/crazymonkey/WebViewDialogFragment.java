/*
 * Shows a full-screen dialog that cannot be cancelled, hosting a WebView that loads a given URL,
 * and reports page-loading and page-finished events to a listener. Show stores the listener, the
 * URL and a Handler for the calling thread in static fields, then creates the fragment on the UI
 * thread. onCreateDialog builds the WebView with the two client classes, which call back through
 * Instance. CustomWebViewClient hands mailto, tel, t.me and store links to other apps.
 * CustomChromeClient answers page file-upload requests with a camera or gallery image, which
 * arrives through onActivityResult. Because all state is static, one dialog is tracked at a time,
 * and a later Show replaces the listener, URL and handler.
 */
package com.misaza.crazymonkey;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WebViewDialogFragment extends DialogFragment implements WebViewListener {

	/**
	 * Set on the UI thread by Show. The client classes route events and startActivity calls
	 * through it, so they depend on it pointing at the visible fragment.
	 */
	public static WebViewDialogFragment Instance;
	/**
	 * Replaced each time a dialog is built; the dialog's back-press handler reads it.
	 */
	public static CustomWebView WebView;
	
	private static WebViewListener 	 _listener;
	/**
	 * Created in Show on the calling thread; runOnUnityThread posts listener callbacks to it.
	 */
	private static Handler 			 _unityThreadHandler;
	private static CustomChromeClient _chromeClient;
	/**
	 * Read by CreateDialog, which runs only after the Runnable posted by Show has shown the
	 * fragment.
	 */
	private static String _url;

	/**
	 * The Handler binds to the calling thread's Looper, so listener callbacks come back on the
	 * thread that called Show. url is both the URL loaded and the fragment tag.
	 */
	public static void Show(final Activity activity, final String url, WebViewListener listener){
		_listener = listener;
		_url = url;
		// The no-argument Handler constructor needs a Looper on the calling thread and throws if
		// there is none.
		_unityThreadHandler = new Handler();
		activity.runOnUiThread(new Runnable() {
			public void run(){
				Instance = new WebViewDialogFragment();
				Instance.show(activity.getFragmentManager(), url);
			} 
		});
	}
	
	public static void Close(){
		Instance.dismiss();
	}
	
    @Override
    public void onCreate(Bundle bundle){
    	super.onCreate(bundle);
        // Together with the dialog's own flags, this stops back presses and outside touches from
        // dismissing it, so only Close ends it.
        setCancelable(false);
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return CreateDialog();
	}

	private Dialog CreateDialog(){
		Dialog dialog = new Dialog(getActivity()){
			// Back steps through the WebView history instead of closing; on the first page it does
			// nothing.
			public void onBackPressed(){
				 if(WebView != null){
					 if(WebView.canGoBack()){
						 WebView.goBack();
					 }
				 }
			}
		};
	 
		WebView = new CustomWebView(getActivity());
		WebView.setWebViewClient(new CustomWebViewClient());
		_chromeClient = new CustomChromeClient();
		WebView.setWebChromeClient(_chromeClient);
		// Settings are applied before loadUrl so the first page already runs with JavaScript and
		// DOM storage enabled.
		WebView.Setup();
		WebView.loadUrl(_url);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(WebView);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		SetupWindow(dialog.getWindow());
		
		dialog.show();
		
		return dialog;
	}
	
	private void SetupWindow(Window window){
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// setFlags with the mask equal to the flag sets that bit without clearing any other window
		// flags.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request starts the chooser through this fragment's startActivityForResult, so the result
		// comes back here and must be handed to the chrome client.
		_chromeClient.onActivityResult(getActivity(), requestCode, resultCode, data);
	}
	
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	// WebView Events
	@Override
	public void onLoading(final String url){
		// WebView client events arrive on the UI thread and are reposted to the thread that called
		// Show. The listener null check runs there, at delivery time.
		runOnUnityThread(new Runnable(){
			public void run(){
				if(_listener != null){
			    	_listener.onLoading(url);
			 	}
			}
		});
	}

	@Override
	public void onFinished(final String url){
		runOnUnityThread(new Runnable() {
			public void run() {
				if(_listener != null){
			    	_listener.onFinished(url);
			 	}
			}
		});
	}
	
	private static void runOnUnityThread(Runnable run){
		// Before any Show the handler is null, and events are dropped silently.
		if(_unityThreadHandler != null && run != null){
			_unityThreadHandler.post(run);
		}
	}
	
	public class CustomWebView extends WebView{
		
		public CustomWebView(Context context){
			super(context);
		}
		
		public void Setup(){
			this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			UpdateWebSettings(this.getSettings());
		}
		
		private void UpdateWebSettings(WebSettings settings){
			settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
			settings.setJavaScriptEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setDomStorageEnabled(true);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}
		}
		
		@Override
		public boolean onCheckIsTextEditor(){
			return true;
		}
	}
	
	
	public class CustomWebViewClient extends WebViewClient{
		
		private String lastUrl;
		
		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			// Fires for every navigation checked here, including links that are then handed to
			// other apps.
			Instance.onLoading(url);
			
			// The prefix test omits the colon, but replace strips "mailto:". For example,
			// "mailto:support" gives the recipient "support".
			if(url.startsWith("mailto")){
				try{
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("plain/text");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { url.replace("mailto:", "") });
					Instance.startActivity(Intent.createChooser(intent, "Mail to Support"));
				} 
				catch (Exception e){
					
				}
				// Failures such as no app being able to handle the intent are ignored, and true is
				// still returned, so the WebView never loads these links itself.
				return true;
			}
			
			if(url.startsWith("tel:")) {
		        try{
		    	    Intent intent = new Intent(Intent.ACTION_DIAL);
		    	    intent.setData(Uri.parse(url));
		    	    Instance.startActivity(intent);
		    	}
		    	catch (Exception e){
		    	
		    	}
		    	return true;
			}
			
			if(url.startsWith("https://t.me")){
		        try{
		        	Intent intent= new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		        	Instance.startActivity(intent);
		        }
		 		catch (Exception e){
		 		
		 		}
		        
		        return true;
			}
			
			if(url.startsWith("https://play.google.com") || url.startsWith("market://")){
		        try{
		        	Intent intent= new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		        	Instance.startActivity(intent);
		        }
		 		catch (Exception e){
		 		
		 		}
		        
		        return true;
			}
		
			// false lets the WebView load every other URL itself.
			return false;
		}
		
		@Override
		public void onPageFinished(WebView webView, String url){
			super.onPageFinished(webView, url);
			Instance.onFinished(url);
			// From Lollipop, third-party cookies are allowed for this WebView and cookies are
			// flushed to storage. Older versions sync through CookieSyncManager instead.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
				CookieManager.getInstance().flush();
			}
			else {
				CookieSyncManager.getInstance().sync();
			}
		}
	}

	public class CustomChromeClient extends WebChromeClient{
		
		    /**
		     * Pending callbacks: the single-Uri one comes from openFileChooser, the array one from
		     * onShowFileChooser. Each slot holds at most one request.
		     */
		    private ValueCallback<Uri> mUploadMessage;
		    private ValueCallback<Uri[]> mFilePathCallback;

		    /**
		     * Request code that onActivityResult matches to recognise the chooser's result.
		     */
		    private int TAKE_REQUEST = 3;

		    public CustomChromeClient(){
		    	
		    }
		    
		    @Override
		    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams){
		    	// A still-pending callback is answered with null before it is replaced, so every
		    	// callback the WebView hands over receives an answer.
		    	if(mFilePathCallback != null){
		    		mFilePathCallback.onReceiveValue(null);
		    	}
		    	mFilePathCallback = filePathCallback;
		    	Request();
		    	return true;
		    }
		    
		    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType){
		    	if (mUploadMessage != null) {
		        	mUploadMessage.onReceiveValue(null);
		        }
		    	mUploadMessage = valueCallback;
		    	Request();
		    }

		    public void openFileChooser(ValueCallback<Uri> uploadMsg){
		    	openFileChooser(uploadMsg, "");
		    }

		    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
		    	openFileChooser(uploadMsg, acceptType);
		    }
		    
		    @Override
		    public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result){
		        result.confirm();
		        return true;
		    }
		    
		    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent){
		    	if (requestCode == TAKE_REQUEST) {
		    		// picked is true only for RESULT_OK with a non-null intent, so a cancelled
		    		// chooser yields result null.
		    		boolean picked = resultCode == Activity.RESULT_OK && intent != null;
		    		Uri result = null;
		    		Bundle extras = picked ? intent.getExtras() : null;
		    		// A camera capture without an output file returns a small bitmap in the "data"
		    		// extra, which is saved so that a file Uri can be returned. A gallery pick
		    		// returns its Uri through getData.
		    		if (extras != null && extras.containsKey("data")) {
		    			Bitmap bitmap = (Bitmap) extras.get("data");
		    			result = SaveImage(bitmap);			
		    		}
		    		else if (picked) {
		    			result = intent.getData();
		    		}
		    		// A cancelled result, or one with no image, answers the callbacks with null so
		    		// the WebView can open a chooser again.
		    		if (mUploadMessage != null) {
		    			mUploadMessage.onReceiveValue(result);
		    			mUploadMessage = null;
		    		}
		    		
		    		if (mFilePathCallback != null) {
		    			// The array callback expects Uri[], so a single result is wrapped in a
		    			// one-element array.
		    			mFilePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
		    			mFilePathCallback = null;
		    		}
		    	}
		    	
		    }

		    
		    private void Request(){
		    	Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    	intentCamera.putExtra("Type", "Camera");
		    	
		    	// The gallery pick is the chooser's main intent, and the camera capture is offered
		    	// as an extra initial option.
		    	Intent intentPick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		    	intentPick.putExtra("Type", "Pick");
		    	
		    	Intent[] intentArray = new Intent[1];
		    	intentArray[0] = intentCamera;

		    	Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		    	chooserIntent.putExtra(Intent.EXTRA_INTENT, intentPick);
		    	chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
		    	chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
		    	
		    	// The result returns to the fragment's onActivityResult with TAKE_REQUEST.
		    	Instance.startActivityForResult(chooserIntent, TAKE_REQUEST);
		    }

		
		    private Uri SaveImage(Bitmap bitmap){
		    	try {
		    		String dataDir = Instance.getActivity().getApplicationInfo().dataDir;
		    		// Fixed file name, so each capture overwrites the previous one.
		    		String path = dataDir + "/camphoto.jpg";
		    		
		    		FileOutputStream stream = new FileOutputStream(path);
		    		// JPEG quality 20 on the 0–100 scale.
		    		bitmap.compress(Bitmap.CompressFormat.JPEG, 20, stream);
		    		stream.close();
		    		
		            return Uri.fromFile(new File(path));
		    	} 
		    	catch (IOException e) {
		    		e.printStackTrace();
		    	}
		    	// On an I/O failure, null reaches onActivityResult, which passes it to the
		    	// callbacks as no selection.
		    	return null;
		    }
		}


}
