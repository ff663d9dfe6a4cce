/*
 * Tests the dialog fragment under Robolectric through its static WebView and Instance fields. Each
 * test starts from Setup, which shows the dialog on a fresh Activity, drains the main looper and
 * captures the view's two clients. Tests then call those clients directly, as the browser engine
 * would. They check the Intents the Activity records, the listener events and the values handed to
 * file callbacks.
 */
package com.misaza.crazymonkey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewDialogFragmentTest {

	/**
	 * Also serves as the fragment's tag, which is how ShownDialog finds it again.
	 */
	private static final String URL = "https://example.org/";

	private Activity activity;
	/**
	 * Listener calls recorded in order of arrival; they appear only after the main looper is
	 * drained.
	 */
	private final List<String> events = new ArrayList<>();
	private WebView webView;
	private WebViewClient client;
	private WebChromeClient chromeClient;

	@Before
	public void Setup(){
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		WebViewDialogFragment.Show(activity, URL, new WebViewListener(){
			public void onLoading(String url){ events.add("loading " + url); }
			public void onFinished(String url){ events.add("finished " + url); }
		});
		// The fragment transaction and view creation run only when the looper idles, so the static
		// WebView is read after this.
		Idle();
		webView = WebViewDialogFragment.WebView;
		client = shadowOf(webView).getWebViewClient();
		chromeClient = shadowOf(webView).getWebChromeClient();
	}

	private static void Idle(){
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Dialog ShownDialog(){
		// Looks the fragment up through the FragmentManager rather than the static Instance. This
		// checks that Show really added it under the URL tag.
		return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(URL)).getDialog();
	}

	// Show

	@Test
	public void ShowOpensFullScreenDialogLoadingUrl(){
		Dialog dialog = ShownDialog();
		assertTrue(dialog.isShowing());
		assertFalse(WebViewDialogFragment.Instance.isCancelable());
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// A width and height of -1 are the framework's match-parent value, so the window fills the
		// screen.
		assertEquals(-1, params.width);
		assertEquals(-1, params.height);
		assertNotEquals(0, params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		WebSettings settings = webView.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getDomStorageEnabled());
		assertTrue(settings.getJavaScriptCanOpenWindowsAutomatically());
		assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
		assertTrue(webView.onCheckIsTextEditor());
		assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
	}

	// Close

	@Test
	public void CloseDismissesDialog(){
		Dialog dialog = ShownDialog();
		WebViewDialogFragment.Close();
		Idle();
		assertFalse(dialog.isShowing());
		assertNull(activity.getFragmentManager().findFragmentByTag(URL));
	}

	// Page events

	@Test
	public void PageEventsArePostedToListener(){
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/next"));
		client.onPageFinished(webView, "https://example.org/next");
		// shouldOverrideUrlLoading returned false, so the page stays in the WebView and still
		// emits a loading event. Both events are queued, not delivered, until the looper idles.
		assertTrue(events.isEmpty());

		Idle();
		assertEquals(List.of("loading https://example.org/next", "finished https://example.org/next"), events);
	}

	// Link routing

	@Test
	public void MailtoOpensMailChooser(){
		// Returning true means the WebView does not load the link. The address after the scheme
		// becomes the single EXTRA_EMAIL recipient inside a chooser.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@example.org"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Mail to Support", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("plain/text", send.getType());
		assertArrayEquals(new String[] { "support@example.org" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		Idle();
		// A handled mailto link still reports loading, but no finished event follows because the
		// page never loads.
		assertEquals(List.of("loading mailto:support@example.org"), events);
	}

	@Test
	public void OtherLinksOpenAppsOrStayInWebView(){
		String[][] links = {
			{ "tel:+123456", Intent.ACTION_DIAL },
			{ "https://t.me/support", Intent.ACTION_VIEW },
			{ "https://play.google.com/store/apps", Intent.ACTION_VIEW },
			{ "market://details?id=x", Intent.ACTION_VIEW },
		};
		for(String[] link : links){
			// The link is passed as the assertion message, so a failure names the URL that was not
			// routed.
			assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(link[1], intent.getAction());
			assertEquals(Uri.parse(link[0]), intent.getData());
		}
		// A web link that matches none of the routed hosts stays in the WebView and starts
		// nothing.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://telegram.org/"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void LinkWithNoAppIsIgnored(){
		// With activity checking on, Robolectric's startActivity fails when no app resolves the
		// Intent. The test expects the link still to count as handled and the dialog to stay open.
		shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+123456"));
		assertTrue(ShownDialog().isShowing());
	}

	// Back

	@Test
	public void BackStepsThroughHistoryAndKeepsDialog(){
		// The view is given two history entries, so one back step is possible and a second is not.
		shadowOf(webView).pushEntryToHistory(URL);
		shadowOf(webView).pushEntryToHistory("https://example.org/next");
		PressBack();
		assertEquals(URL, webView.getOriginalUrl());
		PressBack();
		assertEquals(URL, webView.getOriginalUrl());
		// The first press goes back one entry. The second finds no history, calls goBack no more,
		// and neither closes the dialog nor moves the page.
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertTrue(ShownDialog().isShowing());
	}

	private void PressBack(){
		Dialog dialog = ShownDialog();
		// Both key actions are sent so the test holds whichever one the dialog's key handling
		// reacts to.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Idle();
	}

	// File upload

	private final List<Object> answers = new ArrayList<>();

	/**
	 * One generic callback serves both the Uri[] form of onShowFileChooser and the single-Uri form
	 * of openFileChooser; every answer, null included, lands in answers.
	 */
	private <T> ValueCallback<T> Callback(){
		return value -> answers.add(value);
	}

	private IntentForResult StartedChooser(){
		// Returns the next startActivityForResult call the shadow recorded, or null when there is
		// none.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void FileChooserHandsGalleryPickToPage(){
		// Null file chooser params are passed; the chooser must still be built and started.
		assertTrue(chromeClient.onShowFileChooser(webView, Callback(), null));
		IntentForResult started = StartedChooser();
		// Pins the request code the fragment uses for its chooser, which the result path must
		// match.
		assertEquals(3, started.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		assertEquals("Image Chooser", started.intent.getStringExtra(Intent.EXTRA_TITLE));
		Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The camera capture Intent is offered as the first extra initial intent beside the
		// gallery pick.
		Intent camera = (Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

		Uri picked = Uri.parse("content://media/external/images/media/7");
		// receiveResult routes the result back by the recorded Intent. A picked URI of media 7
		// reaches the page as a one-element array.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(1, answers.size());
		assertArrayEquals(new Uri[] { picked }, (Uri[]) answers.get(0));
	}

	@Test
	public void NewFileRequestAnswersEarlierWithNull(){
		chromeClient.openFileChooser(Callback(), "image/*", "camera");
		chromeClient.openFileChooser(Callback(), "image/*", "camera");
		// The second request answers the first callback with null before starting its own chooser.
		// So answers holds only that null, and two choosers are recorded.
		assertEquals(1, answers.size());
		assertNull(answers.get(0));
		assertNotNull(StartedChooser());
		assertNotNull(StartedChooser());
	}

	@Test
	public void CancelledOrEmptyResultAnswersWithNull(){
		chromeClient.onShowFileChooser(webView, Callback(), null);
		shadowOf(activity).receiveResult(StartedChooser().intent, Activity.RESULT_CANCELED, null);
		chromeClient.openFileChooser(Callback(), "image/*", "camera");
		shadowOf(activity).receiveResult(StartedChooser().intent, Activity.RESULT_OK, new Intent());
		// A cancelled result and an OK result with no data and no extras both answer null, one per
		// request.
		assertEquals(2, answers.size());
		assertNull(answers.get(0));
		assertNull(answers.get(1));
	}

	@Test
	public void CameraThumbnailIsSavedAsJpeg(){
		chromeClient.onShowFileChooser(webView, Callback(), null);
		// An Intent with a data Bitmap extra stands for a camera result with no content URI. A 4
		// by 4 bitmap is enough to produce a non-empty file.
		Intent result = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		shadowOf(activity).receiveResult(StartedChooser().intent, Activity.RESULT_OK, result);

		// The thumbnail is written as camphoto.jpg in the app's data directory, and the page
		// receives that file's URI.
		File photo = new File(activity.getApplicationInfo().dataDir, "camphoto.jpg");
		assertArrayEquals(new Uri[] { Uri.fromFile(photo) }, (Uri[]) answers.get(0));
		assertTrue(photo.length() > 0);
	}

	// JavaScript alert

	@Test
	public void AlertIsConfirmedAtOnce(){
		JsResult result = new JsResult(r -> {});
		assertTrue(chromeClient.onJsAlert(webView, URL, "hello", result));
		// A true result means the alert was confirmed straight away, with no dialog or activity
		// shown to the user.
		assertTrue(result.getResult());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
