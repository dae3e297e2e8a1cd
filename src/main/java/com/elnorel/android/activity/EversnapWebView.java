/*
 * Shows one web page, whose address comes from the "url_to_open" intent extra, with up navigation
 * in the action bar. Analytics start and stop with the activity, and the "web-view" screen is
 * recorded on start.
 */
package com.elnorel.android.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.google.analytics.tracking.android.EasyTracker;
import com.elnorel.android.R;
import com.elnorel.android.util.AnalyticsTracker;

public class EversnapWebView extends EversnapBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_web_view);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		WebView webView = (WebView) findViewById(R.id.web_view);
		webView.loadUrl(getIntent().getStringExtra("url_to_open"));
	}

	/**
	 * Left empty, so an email-confirmation request shows nothing on this screen.
	 */
	@Override public void requireEmailConfirmed(String email) {

	}

	@Override
	public void onStart() {
		super.onStart();
		// Start analytics tracking for this activity
		EasyTracker.getInstance(this).activityStart(this);
		AnalyticsTracker.trackScreen(this, "web-view");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean handleBackPress(){
		// Never consumes back, so the base activity handles it.
		return false;
	}
}
