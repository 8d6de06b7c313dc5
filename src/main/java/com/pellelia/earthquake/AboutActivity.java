/*
 * Shows an about screen whose buttons each log an analytics event and then open another activity:
 * a prefilled feedback email, the app's store listing, or a social web page. Analytics sessions
 * open in onStart and close in onStop, so each visible period of the screen is counted. The home
 * action just finishes the activity.
 */
package com.pellelia.earthquake;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class AboutActivity extends SherlockActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		if (getSupportActionBar() != null) {
			// Use the app icon as the "up" button
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Appends the version to the title, so a title "T" and version "1.0" give "T 1.0".
		setTitle(getTitle() + " " + App.getVersion());
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.endSession(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Passes null because onHomeClicked ignores its View; the View parameter lets the same
			// method also act as a click handler.
			onHomeClicked(null);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	public void onHomeClicked(View v) {
		Analytics.trackEvent("Home", "Screen", "About");
		finish();
	}
	
	public void onFeedbackClicked(View v) {
		Analytics.trackEvent("Feedback");
		sendFeedbackEmail();
	}
	
	public void onRateClicked(View v) {
		Analytics.trackEvent("Rate");
		rateApp();
	}
	
	public void onLikeClicked(View v) {
		Analytics.trackEvent("Like");
		like();
	}
	
	public void onGooglePlusClicked(View v) {
		Analytics.trackEvent("Google Plus");
		googlePlus();
	}
	
	private void sendFeedbackEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.feedback_to) } );
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
        // The feedback_body string resource is formatted with four arguments in this order: app
        // version, device model, OS release and build display id.
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_body, App.getVersion(), Build.MODEL, Build.VERSION.RELEASE, Build.DISPLAY));
        // The message/rfc822 type limits the choice of handlers to apps that handle email
        // messages.
        emailIntent.setType("message/rfc822");
        // The launched activity is dropped from the task when the task is reset, so reopening the
        // app from the launcher returns here rather than to the composer.
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // The email intent is started only when Utils.canStartActivity approves it.
        if (Utils.canStartActivity(this, emailIntent)) {
        	startActivity(emailIntent);
        }
	}
	
	private void rateApp() {
		// The market scheme with this package name opens the app's own store listing.
		Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName()));
		rateAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		if (Utils.canStartActivity(this, rateAppIntent)) {
			startActivity(rateAppIntent);
		}
	}

	private void like() {
		String fbPageUrl = "http://www.facebook.com/exampleapp";
		Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbPageUrl));
		facebookIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(facebookIntent);
	}

	private void googlePlus() {
		String googlePlusUrl = "https://plus.google.com/000000000000000000000/about";
		Intent googlePlusIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlusUrl));
		googlePlusIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(googlePlusIntent);
	}
}
