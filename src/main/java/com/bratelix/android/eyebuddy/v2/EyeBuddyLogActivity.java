/*
 * Fills the text view with the logger's contents on resume, then takes new entries through
 * logHandler until pause. Before each entry it drops as many old lines as the message asks and can
 * scroll to the end. A menu action shares the shown text through an ACTION_SEND intent.
 */
package com.bratelix.android.eyebuddy.v2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bratelix.android.eyebuddy.EyeBuddyLogger;

/**
 * Shows the logger's text. While resumed and logging is enabled, it appends each entry sent as
 * HANDLER_MSG_NEW_ENTRY.
 */
public class EyeBuddyLogActivity extends SherlockActivity implements Handler.Callback {
    
	private TextView debugTextView;
	
	private EyeBuddyLogger logger;
	
	private CheckBox autoScrollCheckBox;
	
	/**
	 * Created with the activity on the main thread, so handleMessage can change views; the logger
	 * holds it only while the activity is resumed.
	 */
	private final Handler logHandler = new Handler(  this );
	
	private ScrollView scrollView;
	
	public EyeBuddyLogActivity() {
	}

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.eye_buddy_debug );
        debugTextView = (TextView) findViewById( R.id.debug_text_view );
        autoScrollCheckBox = (CheckBox) findViewById( R.id.debug_autoscroll );
        scrollView = (ScrollView)findViewById( R.id.debug_scroll_view );
        final EyeBuddyApp mainApp = ((EyeBuddyApp)getApplication());
        if (mainApp != null) {
			logger = mainApp.getLogger();
		}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
        // When logging is off, nothing is shown and no handler is added.
        if (logger != null && logger.isLogEnabled()) {
	        logger.populateTextView( debugTextView );
	        if (autoScrollCheckBox.isChecked()) {
				// The scroll is posted so it runs after the new text has been laid out.
				scrollView.post( new Runnable() {
					@Override
					public void run() {
						scrollView.fullScroll( View.FOCUS_DOWN );
					}
				} );
			}
	        logger.addConsoleHandler( logHandler );
    	}
    }

    @Override
    public void onPause() {
    	super.onPause();
    	logger.removeConsoleHandler( logHandler );
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate( R.menu.eyebuddy_debug_actions, menu );
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if ( item.getItemId() == R.id.debug_share ) {
			Intent intent = new Intent( Intent.ACTION_SEND );
			intent.setType( "text/html" );
			intent.putExtra( Intent.EXTRA_SUBJECT, "Hold Screen ON debug log" );
			intent.putExtra( Intent.EXTRA_TEXT, debugTextView.getText() );
			startActivity( intent );
			result = true;
		}else {
			result = super.onOptionsItemSelected( item );
		}
		return result;
	}
    
    /**
     * Deletes whole lines from the start: each pass removes up to and including the first newline.
     * For example, "a\nb\nc" with lineCount 2 becomes "c". The cast needs the view to hold
     * Editable text.
     */
    private void removeLines(int lineCount) {
    	if ( lineCount == 0 ) return;
    	
    	int count;
    	int i;
    	int deleted = 0;
    	Editable text = (Editable) debugTextView.getText();
    	while ( text.length() > 0 && deleted < lineCount ) {
    		count = text.length(); 
    		for (i=0; i<count; i++) {
    			if (text.charAt( i ) == '\n') {
    				text.delete( 0, i + 1 );
    				deleted++;
    				break;
    			}
			}
    	}
    }
    
	/**
	 * needRemoveLines comes from msg.arg1; those old lines are dropped before the new entry's line
	 * is appended.
	 */
	private void onNewLogMsg(int needRemoveLines, EyeBuddyLogger.LogEntry logEntry) {
		
		removeLines( needRemoveLines );
		debugTextView.append( logEntry.getLine( getApplicationContext() ) );
		if (autoScrollCheckBox.isChecked()) {
			scrollView.post( new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll( View.FOCUS_DOWN );
				}
			} );
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case EyeBuddyLogger.HANDLER_MSG_NEW_ENTRY:
				onNewLogMsg( msg.arg1, (EyeBuddyLogger.LogEntry)msg.obj );
				break;
		}
		// Every message is reported as handled, including unknown codes.
		return true;
	}

}
