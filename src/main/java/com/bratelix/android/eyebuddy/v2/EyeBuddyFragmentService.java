/*
 * Shows and controls the background service: a switch starts or stops it and stores the enabled
 * flag, while a knob view and a text line show what the service's thread is doing. On resume the
 * display is built from the app's current run stage and notification, then the fragment's Handler
 * is given to the app so the thread's CB_MSG_* messages update the knob and text as they happen.
 * onPause withdraws that handler and the switch listener. When the app reports no front camera id,
 * the switch is disabled and the service is stopped and marked disabled.
 */
package com.bratelix.android.eyebuddy.v2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

public class EyeBuddyFragmentService extends SherlockFragment implements CompoundButton.OnCheckedChangeListener, Handler.Callback {

	private CompoundButton serviceSwitch;
	
	private TextView serviceControlDesc;
	
	private TextView serviceStateDesc;
	
	private EyeBuddyKnob knob;
	
	/**
	 * Created on the first resume and reused; the app holds it only between onResume and onPause.
	 */
	private Handler callbackStateHandler = null;
	
	/**
	 * Codes the thread sends through callbackStateHandler; handleMessage maps each one to a knob
	 * mode or state text.
	 */
	public static final int CB_MSG_TOUCH_DETECTED = 1;
	
	public static final int CB_MSG_BEGIN_WAIT = 2;
	
	public static final int CB_MSG_END_WAIT = 3;
	
	public static final int CB_MSG_BEGIN_SCAN = 4;
	
	public static final int CB_MSG_STOPPED = 5;
	
	public static final int CB_MSG_FACE_DETECTED = 6;
	
	public static final int CB_MSG_FACE_NOT_DETECTED = 7;
	
	public static final int CB_MSG_ERROR = 8;
	
	public static final int CB_MSG_SLEEP = 9;
	
	public static final int CB_MSG_SUN = 10;
	
	public static final int CB_MSG_PROXY_CLOSED = 11;

	public static final int CB_MSG_RUN_BY_USER = 12;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final EyeBuddyApp mainApp = ((EyeBuddyApp)getActivity().getApplication());

		View view = inflater.inflate( R.layout.eyebuddy_fragment_service, container, false );
        
        serviceControlDesc = (TextView)view.findViewById( R.id.frag_service_desc );
        
        serviceStateDesc = (TextView)view.findViewById( R.id.frag_service_state_desc );
               
        serviceSwitch = (CompoundButton)view.findViewById( R.id.frag_service_switch );
        
        knob = (EyeBuddyKnob)view.findViewById( R.id.frag_service_knob );
        
        // Hands the inflated view to the app before returning it.
        mainApp.onCreateFragmentService( view );
        
        return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if ( callbackStateHandler == null ) {
			callbackStateHandler = new Handler( this );
		}

		EyeBuddyApp mainApp = ((EyeBuddyApp)getActivity().getApplication());

		// The checked state is set before the listener is attached, so restoring it does not start
		// or stop the service.
		serviceSwitch.setChecked( mainApp.isBuddyServiceRunning(false) );
        serviceSwitch.setOnCheckedChangeListener( this );
        // setupAllDesc may uncheck and disable the switch, so it detaches the listener itself
        // before doing so.
        setupAllDesc();
        setupState();
        
        // Registered last, after the current state is drawn, and cleared again in onPause.
        mainApp.setBuddyThreadStateCallback( callbackStateHandler );
	}
	
	@Override
	public void onPause() {
		super.onPause();
		EyeBuddyApp mainApp = ((EyeBuddyApp)getActivity().getApplication());
        
        mainApp.setBuddyThreadStateCallback( null );
        // Detached so later changes to the switch while paused do not act on the service.
        serviceSwitch.setOnCheckedChangeListener( null );
	}
	
	/**
	 * Once the current text has wrapped past one line, that count becomes the minimum, so the view
	 * keeps at least that height when a shorter message replaces it.
	 */
	private void setupStateText(String stateMsg ) {
		
		int lCount = serviceStateDesc.getLineCount();
		
		if ( lCount > 1 ) {
			serviceStateDesc.setMinLines( lCount );
		}
		
		serviceStateDesc.setText( stateMsg );
	}
	
	private void setupStateText(int resid ) {
		setupStateText(getActivity().getApplication().getString( resid ));
	}

	private void setupStateStopped() {
		knob.setKnobMode( EyeBuddyKnob.KNOB_MODE_STOPPED, 0, 0 );
		setupStateText( R.string.frag_service_state_stopped );
	}

	private void setupStateScanning() {
		final EyeBuddyApp mainApp = ((EyeBuddyApp)getActivity().getApplication());
		knob.setKnobMode( EyeBuddyKnob.KNOB_MODE_SCANNING, 0, 0 );
		setupStateText( mainApp.getString(R.string.notify_service_is) + " " +
                        mainApp.getString(R.string.notify_service_scanning) );
	}
	
	/**
	 * With the service off the knob shows stopped. Otherwise the thread's run stage picks the
	 * display: stages 1, 2, 4 and 7 show scanning, 14 restarts the wait animation, and any other
	 * stage shows the icon and text of the app's current notification.
	 */
	private void setupState() {
		final EyeBuddyApp mainApp = ((EyeBuddyApp)getActivity().getApplication());
		if ( ! mainApp.isBuddyServiceRunning(false) ) {
			setupStateStopped();
		}else {
			switch ( mainApp.getBuddyThreadRunStage() ) {
				case 1:
				case 2:
				case 4:
				case 7:
					setupStateScanning();
					break;
				case 14: {
					// resume the knob's wait animation at the elapsed position
					long position = 0;
					// A start time of 0 or less, or one not yet reached, leaves the position at 0;
					// for example, a wait started 3000 ms ago resumes 3000 ms into the wait time.
					long start = mainApp.getBuddyThreadMainWaitStartTime();
					if ( start > 0 ) {
						long now = SystemClock.elapsedRealtime();
						if ( now > start ) {
							position = now - start; 
 						}
					}
					knob.setKnobMode( EyeBuddyKnob.KNOB_MODE_WAITING, mainApp.getBuddyThreadMainWaitTime(), position );
					setupStateFromNotify();
					break;
				}
				default:
					setupStateFromNotify();
					break;
			}
		}
	}
	
	private void setupAllDesc() {
		final EyeBuddyApp mainApp = ((EyeBuddyApp)getActivity().getApplication());
		// -1 means no front camera id; the listener is removed first so unchecking does not call
		// onCheckedChanged, then the service is stopped and marked disabled.
		if ( EyeBuddyApp.getFrontCameraId() == -1 ) {
			serviceSwitch.setOnCheckedChangeListener(null);
			serviceSwitch.setChecked( false );
			serviceSwitch.setEnabled( false );
			serviceControlDesc.setText( R.string.pref_summary_service_disabled );
			mainApp.stopBuddyService();
			mainApp.setBuddyServiceEnabled( false );
		}else {
			setupServiceDesc( mainApp.isBuddyServiceRunning(false) );
		}
	}
	
	/**
	 * Uses the same line-count rule as setupStateText, here on the control description.
	 */
	private void setupServiceDesc(boolean active) {
		int lCount = serviceControlDesc.getLineCount();
		
		if ( lCount > 1 ) {
			serviceControlDesc.setMinLines( lCount );
		}
		
		serviceControlDesc.setText( active ?
                R.string.frag_service_control_active :
                R.string.frag_service_control_not_active  );

	}
	
	/**
	 * Maps the app's current notification category to a knob icon; a category not listed keeps the
	 * previous icon. The text always comes from the app's notification text.
	 */
	private void setupStateFromNotify() {
		final EyeBuddyApp mainApp = ((EyeBuddyApp)getActivity().getApplication());
		switch ( mainApp.getCurrentNotifyCat() ) {
			case EyeBuddyApp.NOTIFY_CAT_DETECTED:
				knob.manageStateIcon( R.drawable.ic_smile );
				break;
			case EyeBuddyApp.NOTIFY_CAT_NOT_DETECTED:
				knob.manageStateIcon( R.drawable.ic_sad );
				break;
			case EyeBuddyApp.NOTIFY_CAT_ERROR:
				knob.manageStateIcon( R.drawable.ic_bad );
				break;
			case EyeBuddyApp.NOTIFY_CAT_SLEEPING:
				knob.manageStateIcon( R.drawable.ic_sleep );
				break;
			case EyeBuddyApp.NOTIFY_CAT_SUN:
				knob.manageStateIcon( R.drawable.ic_sun );
				break;
			case EyeBuddyApp.NOTIFY_CAT_USER_DETECTED:
			case EyeBuddyApp.NOTIFY_CAT_TOUCH_DETECTED:
				knob.manageStateIcon( R.drawable.ic_smile );
				break;
		}
		setupStateText( mainApp.getNotifyContentText() );
	}
	
	/**
	 * Implements OnCheckedChangeListener#onCheckedChanged
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the service switch is handled. Turning it off shows the stopped state at once only
		// when no thread is running; otherwise the current display is left as is. The enabled flag
		// and description follow the new state either way.
		if ( buttonView.getId() == R.id.frag_service_switch ) {
			final EyeBuddyApp mainApp = ((EyeBuddyApp)getActivity().getApplication());
			if ( isChecked ) {
				mainApp.startBuddyService( true );
			}else {
				if (! mainApp.isBuddyThreadRunning() ) {
					setupStateStopped();
				}
				mainApp.stopBuddyService();
			}
			mainApp.setBuddyServiceEnabled( isChecked );
			setupServiceDesc( isChecked );
		}
	}

	/**
	 * Implements Handler.Callback#handleMessage
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Runs on the main thread, where callbackStateHandler was created. Unknown codes return
		// false.
		final EyeBuddyApp mainApp = ((EyeBuddyApp)getActivity().getApplication());
		boolean result;
		switch ( msg.what ) {
			case CB_MSG_BEGIN_SCAN:
				setupStateScanning();
				result = true;
				break;
			case CB_MSG_END_WAIT:
				knob.endWaiting();
				result = true;
				break;
			// A new wait starts the knob's animation at position 0 with the app's current wait
			// time, while setupState resumes a wait partway through.
			case CB_MSG_BEGIN_WAIT:
				setupStateFromNotify();
				knob.setKnobMode( EyeBuddyKnob.KNOB_MODE_WAITING, mainApp.getBuddyThreadMainWaitTime(), 0 );
				result = true;
				break;
			// These codes share one path: the icon and text are read back from the app's current
			// notification.
			case CB_MSG_TOUCH_DETECTED:
			case CB_MSG_FACE_DETECTED:
			case CB_MSG_FACE_NOT_DETECTED:
			case CB_MSG_ERROR:
			case CB_MSG_SLEEP:
			case CB_MSG_SUN:
			case CB_MSG_PROXY_CLOSED:
			case CB_MSG_RUN_BY_USER:
				setupStateFromNotify();
				result = true;
				break;
			case CB_MSG_STOPPED:
				setupStateStopped();
				result = true;
				break;
			default:
				result = false;
		}
		return result;
    }
}
