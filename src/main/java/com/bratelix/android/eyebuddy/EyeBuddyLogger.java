/*
 * Keeps a bounded in-memory log of color-tagged entries and pushes each new entry to every
 * registered Handler. Entries are stored and sent only while logging is enabled, and turning
 * logging off drops both the stored entries and the handlers. All methods that touch the entry
 * list and handler list are synchronized on the logger. populateTextView rebuilds a TextView from
 * the stored entries, and each entry formats itself through LogEntry.getLine.
 */
package com.bratelix.android.eyebuddy;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Simple log performed with colors
 * 
 */
public class EyeBuddyLogger {

	/**
	 * Message to handler in java part of thread
	 * arg1 - number of removed lines
	 * obj  - instance of LogEntry
	 */
	public static final int HANDLER_MSG_NEW_ENTRY = 1;	

	/**
	 * Category values are used as indexes into logCatStrings and logCatColors, so getLine throws
	 * ArrayIndexOutOfBoundsException for any value outside 0..2.
	 */
	public static final int LOG_CAT_INFO  = 0; 
	public static final int LOG_CAT_WARN  = 1;
	public static final int LOG_CAT_ERROR = 2;
	
	private static final CharSequence[] logCatStrings = new CharSequence[] { "I", "W", "E" }; 

	private static final int[] logCatColors = new int[] {
		Color.BLUE, Color.YELLOW, Color.RED
	};
	
	/**
	 * addEntry trims the oldest entries so that no more than this many are kept.
	 */
	private static final int maxLines = 100;

	
	private Context context;
	private boolean logEnabled;
	private List<LogEntry> logEntries;
	private List<Handler> consoleHandlers;
	
	public EyeBuddyLogger(Context context)
	{
		this.context = context;
		this.logEnabled = false;
		this.logEntries = new ArrayList<LogEntry>();
		this.consoleHandlers = new ArrayList<Handler>();		
	}

	synchronized public void addConsoleHandler(Handler handler)
	{
		if (handler != null) {
			if (!consoleHandlers.contains(handler)) {
				consoleHandlers.add(handler);
			}
		}
	}
	
	
	/**
	 * Removes every occurrence and returns how many were removed; since addConsoleHandler rejects
	 * duplicates, the result is normally 0 or 1.
	 */
	synchronized public int removeConsoleHandler(Handler handler)
	{
		int count = 0; 
		
		if (handler != null) {
			while (consoleHandlers.remove(handler)) {
				count++;
			}
		}
		
		return count; 
	}
	

	public final synchronized boolean isLogEnabled()
	{
		return logEnabled;
	}	

	
	/**
	 * Setting the same value does nothing; switching off clears both lists, so handlers must be
	 * added again after logging is re-enabled.
	 */
	synchronized public void setLogEnabled(boolean logEnabled)
	{
		if (this.logEnabled != logEnabled) {
			this.logEnabled = logEnabled;
			
			if (!logEnabled) {
				// clean all resources
				logEntries.clear();
				consoleHandlers.clear();
			}
		}
	}
	
	
	/**
	 * With 100 entries stored, the loop drops index 0 once, so linesRemoved is 1 and the list is
	 * back to 100 after the add. Each handler receives that count as arg1 so it can trim its own
	 * view, and all handlers share the same entry object. When logging is disabled the entry is
	 * dropped silently.
	 */
	synchronized public void addEntry(LogEntry entry)
	{
		if (isLogEnabled()) {
			int linesRemoved = 0;
			// purge old messages
			while (logEntries.size() >= maxLines) {
				logEntries.remove(0);
				linesRemoved++;
			}
			logEntries.add(entry);
			
			// send message to handlers
			for (Handler h: consoleHandlers) {
				// message only one instance of log entry
				h.obtainMessage(HANDLER_MSG_NEW_ENTRY, linesRemoved, 0, entry).sendToTarget();
			}
		}
	}

	
	/**
	 * Resets the view to empty editable text, then appends each stored entry's spanned line,
	 * oldest first.
	 */
	synchronized public void populateTextView(TextView tv)
	{
		if (tv != null) {
			tv.setText("", TextView.BufferType.EDITABLE);
			for (LogEntry entry : logEntries) {
				tv.append(entry.getLine(context));
			}
		}
	}
	
	
	@Override 
	protected void finalize()
	{
		// remove all strongly bounds
		logEntries.clear();
		consoleHandlers.clear();
		
		try {
			super.finalize();
		} catch (Throwable e) {
			// ignore finalize exceptions
		}
	}
	
	
	public static class LogEntry {
		/**
		 * The span offset of 18 in getLine expects the formatted date to be 17 characters long.
		 */
		protected static final CharSequence dateTimeFormat = "dd.MM.y kk:mm:ss";
		protected final long logTime;
		protected final int logCat;
		protected final CharSequence logMsg;
		
		
		public LogEntry(CharSequence msg)
		{
			this(LOG_CAT_INFO, msg);
		}
			
			
		public LogEntry(int cat, CharSequence msg)
		{
			// The timestamp is taken when the entry is built, not when addEntry stores it.
			this.logTime = System.currentTimeMillis();
			this.logCat = cat;
			this.logMsg = msg;
		}
		
		
		final public CharSequence getLine(Context context)
		{
			String result = "";
			CharSequence strDate = DateFormat.format(dateTimeFormat, logTime);
			CharSequence strLogCat = logCatStrings[logCat];
			result += strDate + " " + strLogCat + " " + logMsg + "\n";

			// the category letter follows the formatted date and a space
			SpannableString spanResult = new SpannableString(result);
			// For a warning entry this colors the range 18 to 19, the single letter "W", in
			// yellow.
			spanResult.setSpan(new ForegroundColorSpan(logCatColors[logCat]), 18, 18 + strLogCat.length(), 0);
			
			return spanResult;
		}
	}
}
