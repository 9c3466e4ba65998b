package com.bratelix.android.eyebuddy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * An activity for showing the current log.
 *
 */
public class EyeBuddyLogActivity extends Activity implements Handler.Callback {
	/**
	 * Stays null if the application object is missing, and onResume then shows nothing.
	 */
	private EyeBuddyLogger logger;
	private CheckBox autoScrollCheckBox;
	private ScrollView scrollView;
	private TextView debugTextView;
	private Button buttonShare;

	View.OnClickListener listenerShare = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/html");
			sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Hold Screen ON debug log");
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, debugTextView.getText());
			startActivity(sendIntent);

		}
	};

	/**
	 * Created during field initialization on the UI thread, so log messages are handled on the UI
	 * thread where the views live.
	 */
	private final Handler logHandler = new Handler(this);

	// //////////////////////////////////////////
	// Lifecycle...
	// //////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eye_buddy_debug);
		debugTextView = (TextView) findViewById(R.id.debug_text_view);
		autoScrollCheckBox = (CheckBox) findViewById(R.id.debug_autoscroll);
		scrollView = (ScrollView) findViewById(R.id.debug_scroll_view);
		buttonShare = (Button) findViewById(R.id.debug_button_share);
		buttonShare.setOnClickListener(listenerShare);
		buttonShare.setVisibility(View.VISIBLE); // hidden in the layout, which the newer console shares
		final EyeBuddyApp app = (EyeBuddyApp) getApplication();
		if (app != null) {
			logger = app.getLogger();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The text is loaded and live updates are registered only when logging is enabled.
		if ((logger != null) && logger.isLogEnabled()) {
			logger.populateTextView(debugTextView);
			if (autoScrollCheckBox.isChecked()) {
				// Posted so the scroll runs after the new text is laid out. Scrolling immediately
				// would use the old content height.
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
			// Live messages arrive only between resume and pause. onPause removes this handler.
			logger.addConsoleHandler(logHandler);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		logger.removeConsoleHandler(logHandler);
	}

	// //////////////////////////////////////////
	// Logic...
	// //////////////////////////////////////////

	/**
	 * Delete text entries from the log and ScrollView if logged messages count
	 * exceeds the log capacity.
	 * 
	 * @param linesToDelete
	 *            how many messages, oldest going first, to remove from the log.
	 */
	private void removeLines(final int linesToDelete) {
		if (linesToDelete != 0) {
			int lineNo = 0;
			// Edits the view's text in place, which requires its buffer to be Editable.
			final Editable editable = (Editable) debugTextView.getText();
			// Removes one line per pass from the start, stopping after linesToDelete lines or when
			// the text is empty.
			while ((editable.length() > 0) && (lineNo < linesToDelete)) {
				final int len = editable.length();
				for (int charNo = 0; charNo < len; ++charNo) {
					if (editable.charAt(charNo) == '\n') {
						// Delete the current line...
						editable.delete(0, charNo + 1);
						++lineNo;
						break;
					}
				}
			}
		}
	}

	/**
	 * Callback processing new logged message.
	 * 
	 * @param linesToDelete
	 *            how many messages, oldest going first, to remove from the log.
	 * @param entry
	 *            new message to append to log.
	 */
	private void onNewLogMsg(final int linesToDelete, final EyeBuddyLogger.LogEntry entry) {
		// Delete extra text...
		removeLines(linesToDelete);
		// Append the new line...
		debugTextView.append(entry.getLine(getApplicationContext()));
		// Scroll the ScrollView to newly appended lines...
		if (autoScrollCheckBox.isChecked()) {
			// Posted for the same reason as in onResume: the appended line must be laid out before
			// scrolling.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}
	}

	// //////////////////////////////////////////
	// Bindings...
	// //////////////////////////////////////////

	/**
	 * Handle the message from the application for this activity. Message types
	 * supported: new log entry (HANDLER_MSG_NEW_ENTRY) only.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Only HANDLER_MSG_NEW_ENTRY is handled. Returning true marks every message as consumed,
		// including unknown types.
		switch (msg.what) {
		case EyeBuddyLogger.HANDLER_MSG_NEW_ENTRY:
			// arg1 is the number of oldest lines to drop before appending the entry carried in
			// obj.
			onNewLogMsg(msg.arg1, (EyeBuddyLogger.LogEntry) msg.obj);
			break;
		}
		return true;
	}
}
