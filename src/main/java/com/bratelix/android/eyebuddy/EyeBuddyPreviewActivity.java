/*
 * Shows the live preview produced by the app's background detector thread. onResume installs
 * previewHandler in the app and starts the thread in preview mode, and onPause stops it and
 * removes the handler again. The thread posts messages that handleMessage processes on the main
 * thread, switching between the progress, image, error and tampered panels and keeping the boolean
 * visibility flags in step. Light sensor readings are cached and added to the resolution legend.
 * The spinner stores a picture rotation in the app separately for each display rotation.
 */
package com.bratelix.android.eyebuddy;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

public class EyeBuddyPreviewActivity extends Activity implements Callback, SensorEventListener
{
	/**
	 * Message codes the worker thread sends to previewHandler; the arg and obj meaning of each is
	 * noted in handleMessage.
	 */
	public final static int HANDLER_MSG_PICTURE 			= 1;
	public final static int HANDLER_MSG_INVALIDATE 			= 2;
	public final static int HANDLER_MSG_ERROR   			= 3;
	public final static int HANDLER_MSG_TAMPERED 			= 4;
	public final static int HANDLER_MSG_PROX_STATE_CHANGED 	= 5;
		
	boolean serviceWasEnabled = false;
		
	// UI components
	private ImageView imageView;
	private View legendView;
	private TextView legendResolution;
	private Spinner rotationSpinner;
	private ProgressBar progressBar;
	private TextView errorPanel;
	private TextView tamperedPanel;
	private TextView proxPanel;
	private TextView displayOrientation;
	
	
	private SensorManager sensorManager;
	private Sensor sensorLux;
	
	/**
	 * These flags mirror the panels' visibility so the show and hide methods can skip redundant
	 * changes; progress starts true to match the state showProgress sets.
	 */
	private boolean progressIsVisible = true,
					errorIsVisible = false,
					legendIsVisible = false,
					tamperedIsVisible = false;

	
	
	/**
	 * Converts the spinner position to an angle and stores it under the display's current
	 * rotation, so each orientation keeps its own correction; a rotation outside the four cases
	 * stores nothing.
	 */
	private final OnItemSelectedListener rotateAngleSelected = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			float newAngle = EyeBuddyDisplayOrientation.getAngleByPosition(pos);
			
			Display display = ((WindowManager)EyeBuddyPreviewActivity.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			EyeBuddyApp mainApp = (EyeBuddyApp)EyeBuddyPreviewActivity.this.getApplication();			
			
			switch (display.getRotation()) {
				case Surface.ROTATION_0 : 
					mainApp.setRotateWhen0(newAngle);
					break;
				case Surface.ROTATION_90 : 
					mainApp.setRotateWhen90(newAngle);
					break;
				case Surface.ROTATION_180 : 
					mainApp.setRotateWhen180(newAngle);
					break;
				case Surface.ROTATION_270 : 
					mainApp.setRotateWhen270(newAngle);
					break;
			}
		}
	
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {}
	};
	
	
	/**
	 * Each tap on the image toggles the legend between visible and gone.
	 */
	private final OnClickListener listenerImageClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			EyeBuddyPreviewActivity.this.legendIsVisible = !EyeBuddyPreviewActivity.this.legendIsVisible;
			EyeBuddyPreviewActivity.this.legendView.setVisibility(EyeBuddyPreviewActivity.this.legendIsVisible ? View.VISIBLE : View.GONE);
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Keeps the screen on while the preview is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// get system sensor service
    	sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    	
		// show UI
		setContentView(R.layout.eye_buddy_preview);
		
		// prepare UI components
		imageView = (ImageView)findViewById(R.id.preview_image_holder);
		imageView.setOnClickListener(listenerImageClick);
		legendView = findViewById(R.id.preview_legend);
		legendResolution = (TextView)findViewById(R.id.preview_legend_resolution);
		progressBar = (ProgressBar)findViewById(R.id.preview_progress);
		errorPanel = (TextView)findViewById(R.id.preview_message_panel);
		tamperedPanel = (TextView)findViewById(R.id.preview_tampered_panel);
		proxPanel = (TextView)findViewById(R.id.preview_prox_panel);
		displayOrientation = (TextView)findViewById(R.id.preview_display_orientation);
		rotationSpinner = (Spinner)findViewById(R.id.preview_rotation_spinner);
		rotationSpinner.setAdapter(EyeBuddyDisplayOrientation.createRotationsSpinnerAdapter(this));
		// populateDisplayOrientation later calls setSelection, which can fire this listener and
		// write back the angle that was just read.
		rotationSpinner.setOnItemSelectedListener(rotateAngleSelected);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		
    	EyeBuddyApp mainApp =  (EyeBuddyApp)getApplication();
		mainApp.LogIt("EyeBuddyPreviewActivity.onResume");

		// The proximity panel stays hidden until the thread reports a proximity state.
		proxPanel.setVisibility(View.GONE);
		// Progress stays visible until the first picture, invalidate or error message arrives.
		showProgress();
		// show rotation of display
		populateDisplayOrientation();
		// set reconnect sensor
		connectLuxSensor();
		
		// The handler is installed before startBuddyThread(true), so the app already has it when
		// the preview thread begins.
		mainApp.setThreadPreviewHandler(previewHandler);
		mainApp.startBuddyThread(true);
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		populateDisplayOrientation();
	}

	
	@Override
	protected void onPause()
	{
		super.onPause();
    	EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
		mainApp.LogIt("EyeBuddyPreviewActivity.onPause");
    
		// The thread is stopped before the handler is cleared, so the app still holds a handler
		// while the thread shuts down.
		disconnectLuxSensor();
		mainApp.stopBuddyThread(false, null);
		mainApp.setThreadPreviewHandler(null);
		
		setResult(RESULT_OK);
	}

	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	/**
	 * luxValue is meaningful only while luxValueValid is true; both connect and disconnect reset
	 * the flag, so a reading from before a pause is not shown.
	 */
	private float luxValue;
	private boolean luxValueValid = false;
	
	public void onSensorChanged(SensorEvent event) {
		// For a light sensor the first value is the illuminance in lux.
		luxValue = event.values[0];
		luxValueValid = true;
	}

	
	private void connectLuxSensor()
	{
		luxValueValid = false;

		
    	EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();		
		// A device without a light sensor returns null here; no readings then arrive, and the
		// legend shows only the resolution.
		sensorLux = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		mainApp.LogIt("EyeBuddyPreviewActivity.connectLuxSensor(), lux sensor "+(sensorLux == null ? "not exists" : "exists"));
		
		if (sensorLux != null) {
			sensorManager.registerListener(this, sensorLux, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	
	private void disconnectLuxSensor()
	{
		luxValueValid = false;
		
		if (sensorLux != null) {
			sensorManager.unregisterListener(this, sensorLux);
			sensorLux = null;
		}
	}	
	
	
	/**
	 * Recycles the bitmap currently shown to free its pixel memory before showing the new one.
	 */
	private void receiveBitmap(Bitmap bitmap)
	{
		BitmapDrawable bitmapDrawable = (BitmapDrawable)imageView.getDrawable();
		// dispose drawn area
		if (bitmapDrawable != null) {
			Bitmap oldBitmap = bitmapDrawable.getBitmap();				
			if (oldBitmap != null) {
				oldBitmap.recycle();
			}
		}
		
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
	
	
	/**
	 * Resets the screen to the loading state: only the progress bar is visible, and all flags
	 * except progress are cleared.
	 */
	private void showProgress()
	{
		progressIsVisible = true;
		errorIsVisible = false;
		legendIsVisible = false;
		tamperedIsVisible = false;
		
		legendView.setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);
		errorPanel.setVisibility(View.GONE);
		tamperedPanel.setVisibility(View.GONE);

		progressBar.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * showError passes false so that hiding the progress bar does not reveal the image.
	 */
	private void hideProgress(boolean showImage)
	{
		if (progressIsVisible) {
			progressIsVisible = false;
			progressBar.setVisibility(View.GONE);
		}
		if (showImage) {
			imageView.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Runs only on the change into the error state; the caller sets the panel text first, so
	 * repeated errors just update that text.
	 */
	private void showError()
	{
		if (!errorIsVisible) {
			errorIsVisible = true;
			legendIsVisible = false;
			tamperedIsVisible = false;
			
			hideProgress(false);
			legendView.setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);			
			tamperedPanel.setVisibility(View.GONE);
			errorPanel.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * The tampered panel is laid over whatever is shown and is hidden again only by showProgress
	 * or showError.
	 */
	private void showTampered()
	{
		if (!tamperedIsVisible) {
			tamperedPanel.setVisibility(View.VISIBLE);
			tamperedIsVisible = true;
		}
	}
	
	
	private void hideError()
	{
		if (errorIsVisible) {
			errorIsVisible = false;
			errorPanel.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * The last resolution from a picture message is kept so an invalidate can redraw the legend
	 * with a fresh lux value.
	 */
	int resolutionY = 0;
	int resolutionX = 0;
	
	/**
	 * For 640 and 480 with a valid reading of 12.34 the text is "640 x 480" and then "12.3 lux" on
	 * a second line.
	 */
	private void drawResolutionPane()
	{
		String text = String.format("%1$d x %2$d", resolutionX, resolutionY);
		
		if (luxValueValid) {
			text += String.format("\n%1$.1f lux", luxValue);
			
		}
		
		legendResolution.setText(text);
	}
	
	
	private void populateDisplayOrientation()
	{
		// Does nothing when the layout has no orientation text view.
		if (displayOrientation != null)
		{
	    	EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();			
			// Get an instance of the WindowManager
			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			int displayRotation = display.getRotation();
			float displayRotationAngle = EyeBuddyDisplayOrientation.getSurfaceRotationAngle(displayRotation); 
	
			// update UI - get current display rotation 0, 90, 180, 270
			displayOrientation.setText(getString(R.string.display_orientation_hint, displayRotationAngle));
			// set spinner according of current picture rotation			
			float rotationAngle = 0;
			
			switch (displayRotation) {
				case Surface.ROTATION_0: 
					rotationAngle = mainApp.getRotateWhen0();
					break;
				case Surface.ROTATION_90: 
					rotationAngle = mainApp.getRotateWhen90();				
					break;
				case Surface.ROTATION_180: 
					rotationAngle = mainApp.getRotateWhen180();				
					break;
				case Surface.ROTATION_270: 
					rotationAngle = mainApp.getRotateWhen270();				
					break;
			}
			
			// Moves the spinner to the angle stored for the current display rotation; an unknown
			// rotation leaves the angle at 0.
			rotationSpinner.setSelection(EyeBuddyDisplayOrientation.getPositionByAngle(rotationAngle));
		}
	}
	
	
	/**
	 * Built with this activity as its Callback while the activity is constructed, so messages are
	 * handled in handleMessage on the thread that created the activity.
	 */
	private final Handler previewHandler = new Handler(this);
	
	/**
	 * Message handler
	 */	
	@Override
	public boolean handleMessage(Message msg)
	{
		// Returns true for every message, so the Handler's own handleMessage never runs.
		switch (msg.what) {
			case HANDLER_MSG_PICTURE :
				hideError();
				hideProgress(true);
				// arg1 - resX, arg2 - resY, obj - bitmap
				if (msg.obj != null) {
					receiveBitmap((Bitmap)msg.obj);
				}
				// A picture message carries the frame width in arg1 and the height in arg2.
				resolutionX = msg.arg1;
				resolutionY = msg.arg2;
				drawResolutionPane();
				break;
			// Used when the displayed bitmap has changed in place; invalidating redraws it without
			// replacing the drawable.
			case HANDLER_MSG_INVALIDATE :
				hideError();
				hideProgress(true);
				// other parameters ignored
				imageView.invalidate();
				if (luxValueValid) {
					drawResolutionPane(); // redraw last lux value
				}
				break;
			case HANDLER_MSG_ERROR :
				// The text is set before showError so the panel shows the new message even when it
				// is already visible.
				if (msg.obj != null) {
					errorPanel.setText((CharSequence)msg.obj);
				}
				showError();
				break;
			case HANDLER_MSG_TAMPERED :
				showTampered();
				break;
			case HANDLER_MSG_PROX_STATE_CHANGED :
				// update proximity panel  
				// message.obj - float value
				// msg.arg1 - SENSOR_PROX_STATE_CLOSED is close, otherwise open
				// obj must be a Float, or this throws; a closed state selects the close text.
				proxPanel.setText(String.format(
					getString(msg.arg1 == EyeBuddyThread7.SENSOR_PROX_STATE_CLOSED ? R.string.prox_sensor_info_close : R.string.prox_sensor_info_open), 
					((Float)msg.obj).floatValue()
					)
				);
				// Once shown, the proximity panel stays visible until the next onResume hides it.
				if (proxPanel.getVisibility() != View.VISIBLE) {
					proxPanel.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
		}
			
		return true;
	}
}
