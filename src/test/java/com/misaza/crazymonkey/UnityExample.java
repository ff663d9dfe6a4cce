/*
 * Runs the dialog through one cycle of show, page finish and close on the main looper. It prints
 * what a caller would see at each step and asserts nothing.
 */
package com.misaza.crazymonkey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stands in for the game engine's script side: builds the player's Activity, calls Show with a
 * listener that prints its events, then calls Close. Robolectric's WebView loads no page, so the
 * page's end is reported to the WebView's client as the browser engine would.
 * Run with: mvn -q test -Dtest=UnityExample -Durl=https://example.org/
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void Run(){
		// Falls back to the same address when no url system property is given, so a plain test run
		// still works.
		String url = System.getProperty("url", "https://example.org/");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WebViewDialogFragment.Show(activity, url, new WebViewListener(){
			public void onLoading(String url){ System.out.println("onLoading " + url); }
			public void onFinished(String url){ System.out.println("onFinished " + url); }
		});
		// Draining the main looper runs the queued fragment transaction, so the dialog exists and
		// is showing before it is read below.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = WebViewDialogFragment.Instance.getDialog();
		System.out.println("dialog showing: " + dialog.isShowing() + ", loaded: " + shadowOf(WebViewDialogFragment.WebView).getLastLoadedUrl());

		shadowOf(WebViewDialogFragment.WebView).getWebViewClient().onPageFinished(WebViewDialogFragment.WebView, url);
		// The onFinished line prints only after this idle, because listener calls are posted to
		// the main looper rather than made at once.
		shadowOf(Looper.getMainLooper()).idle();

		WebViewDialogFragment.Close();
		// Close also takes effect only once the looper is drained, so isShowing is read after this
		// idle.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("dialog showing after Close: " + dialog.isShowing());
	}
}
