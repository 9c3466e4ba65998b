/*
 * Shows the app binding help text from resources under the app binding title, inside a scroll view
 * so a long text can be read on a small screen.
 */
package com.bratelix.android.eyebuddy;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The app binding help screen, opened from EyeBuddyAppBindActivity.
 */
public class EyeBuddyAppBindHelp extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.text_app_binding);
		TextView helpText = new TextView(this);
		helpText.setPadding(16, 16, 16, 16);
		helpText.setText(R.string.appbind_help_text);
		// Wrapping the text view in a scroll view is what lets text taller than the screen be
		// scrolled; a bare text view would cut it off.
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(helpText);
		setContentView(scrollView);
	}
}
