/*
 * Shows a live camera picture while the fragment is resumed, fed by messages the app's background
 * thread posts to this fragment's Handler. onResume unregisters the running service's receiver and
 * stops its thread, then sets the preview flag, hands over the handler and starts the thread.
 * onPause stops the thread, clears the handler and flag, and restarts the service's receiver and
 * thread if the service still runs. Messages swap in bitmaps, hold or release a screen wake lock,
 * show errors, or update a legend with picture size, light-sensor lux and proximity info. Whether
 * the legend is visible is saved in shared preferences across pauses.
 */
package com.bratelix.android.eyebuddy.v2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

public class EyeBuddyFragmentPreview extends SherlockFragment implements Handler.Callback, View.OnClickListener, SensorEventListener {

	/**
	 * Message codes read from msg.what in handleMessage; PICTURE carries the width and height in
	 * arg1 and arg2 and a Bitmap in obj.
	 */
	public static final int PREVIEW_MSG_PICTURE = 1;
	
	/**
	 * INVALIDATE: arg1 greater than 0 holds the wake lock; otherwise the lock is released.
	 */
	public static final int PREVIEW_MSG_INVALIDATE = 2;
	
	/**
	 * ERROR: obj is an optional CharSequence shown as the message.
	 */
	public static final int PREVIEW_MSG_ERROR = 3;
	
	public static final int PREVIEW_MSG_TAMPERED = 4;
	
	/**
	 * PROX_STATE_CHANGED: obj must be a Float, which is formatted into the legend.
	 */
	public static final int PREVIEW_MSG_PROX_STATE_CHANGED = 5;
	
	private TextView legendTopRight;
	
	private View legendPanel;
	
	private View imagePanel;
	
	private ImageView imageHolder;
	
	private ProgressBar progressBar;
	
	private TextView previewMsg;
	
	private ImageButton btnRotateLeft;
	
	private ImageButton btnRotateRight;
	
	private ImageButton btnInfo;
	
	private static final String settingsName = "previewSettings";
	
	private static final String settingsLegend = "previewSettingsLegend";
	
	/**
	 * Loaded from preferences in onResume and written back in onPause.
	 */
	private boolean legendVisible = false;
	
	/**
	 * Size of the last picture; it stays -1 until the first PICTURE message, and the legend prints
	 * it as is.
	 */
	private int resolutionX = -1;
	
	private int resolutionY = -1;
	
	private String msgTampered;
	
	private Handler previewHandler;
	
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * False until the first light reading after registering, so the legend leaves out lux until
	 * then.
	 */
	private boolean luxValueValid = false;
	
	private float luxValue = 0.0f; 

	private Sensor luxSensor;
	
	/**
	 * Starts true; while it is set, handleMessage drops messages and raisePowerLock does nothing,
	 * so messages still queued after onPause are ignored.
	 */
	private boolean isPaused = true;
	
	/**
	 * Null until a proximity message arrives; once set, it is added as the legend's last line.
	 */
	private String proxInfo;
	
	public EyeBuddyFragmentPreview() {
		
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.eyebuddy_fragment_preview, container, false);
        
        legendPanel = view.findViewById(R.id.preview_legend);
        
        legendTopRight = (TextView)view.findViewById(R.id.preview_legend_top_right);
        
        imagePanel = view.findViewById(R.id.preview_image_panel);
        
        imageHolder = (ImageView)view.findViewById(R.id.preview_image_holder);
        
        progressBar = (ProgressBar)view.findViewById(R.id.preview_progress);

        previewMsg = (TextView)view.findViewById(R.id.preview_message);
        
        msgTampered = getActivity().getString( R.string.preview_apk_tampered );
        
        btnRotateLeft = (ImageButton)view.findViewById( R.id.preview_rotate_left );
        
        btnRotateRight = (ImageButton)view.findViewById( R.id.preview_rotate_right );
        
        btnInfo = (ImageButton)view.findViewById( R.id.preview_show_legend );
        
        // One listener serves all three buttons; onClick tells them apart by identity.
        btnRotateLeft.setOnClickListener(this);
        btnRotateRight.setOnClickListener(this);
        btnInfo.setOnClickListener(this);
        
        return view;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
		
		EyeBuddyApp mainApp = ((EyeBuddyApp)getActivity().getApplication());
		mainApp.LogIt("EyeBuddyFragmentPreview.onResume(), camera = " + EyeBuddyApp.getFrontCameraId() );
		
		// -1 means the app has no front camera id; then no handler, sensor or thread is set up
		// here and only the message is shown.
		if ( EyeBuddyApp.getFrontCameraId() == -1 ) {
			showPreviewMsg( getActivity().getString( R.string.preview_no_camera ), true );
		}else {
			
			// The handler is kept across pauses, so the app gets the same callback each time.
			if ( previewHandler == null ) {
				previewHandler = new Handler( this );
			}
	
			loadSettings();
			
			showProgress();
			 
			// Only visibility is restored here; the legend text is filled by populateLegend once
			// data arrives.
			legendPanel.setVisibility( legendVisible? View.VISIBLE: View.GONE );
			
			connectLuxSensor();
			
			// While the service runs, its receiver is unregistered and its thread stopped with a
			// notice before the thread is started again below; onPause reverses this.
			if (mainApp.isBuddyServiceRunning(false) ) {
				mainApp.unregisterBuddyReceiver();
				if ( mainApp.isBuddyThreadRunning() ) {
					mainApp.stopBuddyThread(true, getString( R.string.notify_preview_is_running) );
				}
			}
			
			// The flag and handler are set before the thread starts, and onPause clears them only
			// after the thread is stopped.
			mainApp.setPreviewIsRunning( true );
			mainApp.setThreadPreviewHandler( previewHandler );
			mainApp.startBuddyThread( true ); 
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Set first so any message still queued for previewHandler is ignored from here on.
		isPaused = true;
		EyeBuddyApp mainApp = ((EyeBuddyApp)getActivity().getApplication());

		mainApp.LogIt("EyeBuddyFragmentPreview.onPause()");
		disconnectLuxSensor();
		saveSettings();
		// The thread is stopped before its handler is cleared; then, if the service still runs,
		// its receiver is registered again and its thread restarted unless it is already running.
		mainApp.stopBuddyThread(false, null);
		mainApp.setThreadPreviewHandler(null);
		mainApp.setPreviewIsRunning( false );
		
		if (mainApp.isBuddyServiceRunning(false) ) {
			mainApp.registerBuddyReceiver();
			if ( ! mainApp.isBuddyThreadRunning() ) {
				mainApp.startBuddyThread(true);
			}
		}
		
		// Released last so the screen is no longer held on after leaving the preview.
		freePowerLock();
	}
	
	/**
	 * Creates the wake lock on first use and acquires it only when it is not held, so repeated
	 * INVALIDATE messages with a positive arg1 hold it once. FULL_WAKE_LOCK keeps the screen
	 * bright, ACQUIRE_CAUSES_WAKEUP turns it on when acquired, and ON_AFTER_RELEASE keeps it lit
	 * briefly after release. Does nothing while paused.
	 */
	private void raisePowerLock() {
		if ( ! isPaused ) {
			if ( wakeLock == null ) {
				PowerManager powerManager = (PowerManager) getActivity().getSystemService( Activity.POWER_SERVICE );
				wakeLock = powerManager.newWakeLock( (PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "HoldScreenON_preview" );
			}
			if (wakeLock != null ) {
				if ( ! wakeLock.isHeld() ) {
					wakeLock.acquire();
				}
			}
		}
	}
	
	/**
	 * Releases until isHeld is false, which also clears a reference-counted lock acquired more
	 * than once; a lock never created is skipped.
	 */
	private void freePowerLock() {
		if ( wakeLock != null) {
			while ( wakeLock.isHeld() ) {
				wakeLock.release();
			}
		}
	}
	
	/**
	 * Only the legend flag is stored, in its own preferences file; commit writes it synchronously.
	 */
	private void saveSettings() {
		SharedPreferences sharedPrefs = getActivity().getSharedPreferences(settingsName, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	
    	editor.putBoolean(settingsLegend, legendVisible );
    	
    	editor.commit();
	}
	
	private void loadSettings() {
		// Defaults to hidden when nothing has been saved.
		legendVisible = getActivity().getSharedPreferences( settingsName, Context.MODE_PRIVATE ).getBoolean( settingsLegend, false );
	}
	
	/**
	 * Each of the three show methods leaves exactly one of the progress bar, image panel and
	 * message visible.
	 */
	private void showProgress() {
		imagePanel.setVisibility( View.GONE );
		previewMsg.setVisibility( View.GONE );
		progressBar.setVisibility( View.VISIBLE );
	}
	
	private void showImage() {
		progressBar.setVisibility( View.GONE );
		previewMsg.setVisibility( View.GONE );
		imagePanel.setVisibility( View.VISIBLE );
	}
	
	/**
	 * A null msg keeps the text set earlier but still shows the message view.
	 */
	private void showPreviewMsg(CharSequence msg, boolean lockScreenOn) {
		
		progressBar.setVisibility( View.GONE );

		imagePanel.setVisibility( View.GONE );

		if ( msg != null ) {
			previewMsg.setText( msg );
		}
		
		previewMsg.setVisibility( View.VISIBLE );
	}
	
	/**
	 * The text is refreshed only when turning the legend on, because populateLegend writes nothing
	 * while it is hidden.
	 */
	private void toggleLegend() {
		this.legendVisible = ! this.legendVisible;
		
		if ( legendVisible ) {
			populateLegend();
		}
		
		legendPanel.setVisibility( legendVisible? View.VISIBLE: View.GONE );
	}
	
	/**
	 * Recycles the bitmap currently shown before setting the new one, so the view holds one bitmap
	 * at a time; a null obj leaves the current image. The cast needs the view's drawable to be a
	 * BitmapDrawable or null.
	 */
	private void receiveBitmap(Object obj) {
		if ( obj != null ) {
			Bitmap oldBitmap;
			Bitmap newBitmap = (Bitmap)obj;
			BitmapDrawable drawable = (BitmapDrawable)imageHolder.getDrawable();
			if ( drawable != null ) {
				oldBitmap = drawable.getBitmap();
				if ( oldBitmap != null ) {
					oldBitmap.recycle();
				}
			}
			imageHolder.setImageBitmap( newBitmap );		
		}
	}

	/**
	 * Steps a rotation of 0, 90, 180 or 270 degrees by a quarter turn and wraps around: 270
	 * forward gives 0, and 0 backward gives 270. The float comparisons are exact, so any other
	 * value is returned unchanged.
	 */
	private float getNextAngle(float curValue, boolean backward) {
		if (curValue == 0 ) {
			return backward? 270.0f: 90.0f;
		}
		if (curValue == 90 ) {
			return backward? 0.0f: 180.0f;
		}
		if (curValue == 180 ) {
			return backward? 90.0f: 270.0f;
		}
		if (curValue == 270 ) {
			return backward? 180.0f: 0.0f;
		}
		return curValue;
	}
	
	/**
	 * Keeps a separate image rotation for each display rotation, so stepping the one for the
	 * current orientation leaves the other three alone. clockwise is passed as getNextAngle's
	 * backward argument: the right button (true) steps 90 to 0, and the left button steps 90 to
	 * 180.
	 */
	private void rotateImage(boolean clockwise) {
		Activity activity = getActivity();
		EyeBuddyApp mainApp = ((EyeBuddyApp)activity.getApplication());
		Display display = ((WindowManager)activity.getSystemService( Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		switch (display.getRotation() ) {
			case Surface.ROTATION_0:
				mainApp.setRotateWhen0( getNextAngle( mainApp.getRotateWhen0(), clockwise) );
				break;
			case Surface.ROTATION_90:
				mainApp.setRotateWhen90( getNextAngle( mainApp.getRotateWhen90(), clockwise) );
				break;
			case Surface.ROTATION_180:
				mainApp.setRotateWhen180( getNextAngle( mainApp.getRotateWhen180(), clockwise) );
				break;
			case Surface.ROTATION_270:
				mainApp.setRotateWhen270( getNextAngle( mainApp.getRotateWhen270(), clockwise) );
				break;
		}
		
	}

	/**
	 * Builds text such as "640 x 480", then "E = 12.5 lux" once a light reading exists, then the
	 * proximity text, one item per line. It is called on every picture, light and proximity update
	 * but writes only while the legend is visible.
	 */
	private void populateLegend() {
		if ( legendVisible ) {
			String str = String.format( "%1$d x %2$d", resolutionX, resolutionY );
			if ( luxValueValid ) {
				str += String.format( "\nE = %1$.1f lux", luxValue );
			}
			if ( proxInfo != null ) {
				str += "\n" + proxInfo;
			}
			legendTopRight.setText( str );
		}
	}
	
	/**
	 * Registers only once; luxSensor stays null on a device without a light sensor, so each
	 * onResume looks it up again.
	 */
	private void connectLuxSensor() {
		if ( luxSensor == null ) {
			SensorManager sensorManager = (SensorManager)getActivity().getSystemService( Activity.SENSOR_SERVICE );
			if (sensorManager != null) {
				luxSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
				if ( luxSensor != null) {
					luxValueValid = false;
					sensorManager.registerListener(this, luxSensor, SensorManager.SENSOR_DELAY_NORMAL );
				}
			}
		}
	}
	
	/**
	 * Unregisters only this sensor and clears the field so the next connectLuxSensor registers it
	 * again; lux stays invalid until a new reading.
	 */
	private void disconnectLuxSensor() {
		if (luxSensor != null) {
			SensorManager sensorManager = (SensorManager)getActivity().getSystemService( Activity.SENSOR_SERVICE );
			if (sensorManager != null) {
				sensorManager.unregisterListener( this, luxSensor );
				luxSensor = null;
				luxValueValid = false;
			}
		}
	}
	
	/**
	 * Runs on the main thread, where previewHandler was created in onResume, so views can be
	 * changed here. Returns false, leaving the message unhandled, while paused or for an unknown
	 * code.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean result;
		if ( isPaused ) {
			return false;
		}
		
		switch ( msg.what ) {
			case PREVIEW_MSG_PICTURE:
				result = true;
				
				// The legend is updated before the image panel is shown and the new bitmap is
				// swapped in.
				resolutionX = msg.arg1;
				resolutionY = msg.arg2;
				populateLegend();
				
				showImage();
				
				receiveBitmap( msg.obj );
				break;
			case PREVIEW_MSG_INVALIDATE:
				// A positive arg1 keeps the screen on while frames arrive; 0 or less lets it go.
				if ( msg.arg1 > 0 ) {
					raisePowerLock();
				}else {
					freePowerLock();
				}
				showImage();
				imageHolder.invalidate();
				result = true;
				break;
			case PREVIEW_MSG_ERROR:
				result = true;
				// obj must be a CharSequence when present.
				showPreviewMsg( msg.obj != null ? (CharSequence)msg.obj: "Unknown error", true );
				break;
			case PREVIEW_MSG_TAMPERED:
				result = true;
				showPreviewMsg( msgTampered, false );
				break;
			case PREVIEW_MSG_PROX_STATE_CHANGED:
				result = true;
				// obj is unboxed from a Float; the string resource supplies the format for that
				// one value.
				proxInfo = String.format( getString( R.string.prox_sensor_info ), ((Float)msg.obj).floatValue() );
				populateLegend();
				break;
			default:
				result = false;
				break;
		}
		
		return result;
	}

	@Override
	public void onClick(View view) {
		// The right button steps the rotation with clockwise true and the left button with false;
		// the info button toggles the legend.
		if ( view == btnRotateLeft || view == btnRotateRight ) {
			rotateImage( view == btnRotateRight );
		}
		if ( view == btnInfo ) {
			toggleLegend();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// For TYPE_LIGHT, values[0] is the ambient light level in lux; the legend shows it with
		// one decimal.
		luxValue = sensorEvent.values[0];
		luxValueValid = true;
		populateLegend();
	}

}
