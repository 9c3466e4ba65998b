/*
 * Draws a circular ring whose state comes from setKnobMode and endWaiting, and an optional icon
 * set through manageStateIcon in its centre. In waiting mode the ring fills clockwise from the top
 * as wall time passes. The view keeps redrawing itself on animation frames until the fill is
 * complete.
 */
package com.bratelix.android.eyebuddy.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The service state knob of EyeBuddyFragmentService: a ring that is grey while the service is
 * stopped, full while a scan runs and fills up during the timed wait between scans, with the
 * icon of the current notification in its middle.
 */
public class EyeBuddyKnob extends View {

	public static final int KNOB_MODE_STOPPED = 0;
	public static final int KNOB_MODE_SCANNING = 2;
	public static final int KNOB_MODE_WAITING = 3;

	int knobMode = KNOB_MODE_STOPPED;
	int stateIconId = 0;
	private Drawable stateIcon;
	private long waitTime;
	private long waitStart;

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ringRect = new RectF();

	public EyeBuddyKnob(Context context, AttributeSet attrs) {
		super(context, attrs);
		ringPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * mode 0 stopped, 2 scanning, 3 a timed wait of waitTime ms shown from position ms on.
	 */
	public void setKnobMode(int mode, long waitTime, long position) {
		knobMode = mode;
		this.waitTime = waitTime;
		// Moving the start back by position means a wait that is already under way resumes
		// part-filled. For example, waitTime 10000 with position 2500 draws a quarter ring at
		// once.
		waitStart = SystemClock.elapsedRealtime() - position;
		if (mode == KNOB_MODE_STOPPED) {
			// Only stopped mode clears the icon. The other modes keep whatever icon was last set.
			manageStateIcon(0);
		}
		invalidate();
	}

	public void manageStateIcon(int resId) {
		// Loading is skipped when the id is unchanged. Id 0 means no icon.
		if (resId != stateIconId) {
			stateIconId = resId;
			stateIcon = resId == 0 ? null : getContext().getResources().getDrawable(resId);
			invalidate();
		}
	}

	public void endWaiting() {
		// The switch happens only from waiting mode, so calling this when stopped or scanning has
		// no effect.
		if (knobMode == KNOB_MODE_WAITING) {
			knobMode = KNOB_MODE_SCANNING;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is a tenth of the shorter side, and it is inset by half its width so that the
		// ring stays inside the view. A 200x200 view gets a stroke of 20 on a rectangle from 10 to
		// 190.
		float stroke = Math.min(getWidth(), getHeight()) / 10.0f;
		float inset = stroke / 2;
		ringRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
		ringPaint.setStrokeWidth(stroke);

		ringPaint.setColor(0xffbdbdbd);
		canvas.drawArc(ringRect, 0, 360, false, ringPaint);
		if (knobMode == KNOB_MODE_SCANNING) {
			ringPaint.setColor(0xff1e88e5);
			canvas.drawArc(ringRect, 0, 360, false, ringPaint);
		} else if (knobMode == KNOB_MODE_WAITING && waitTime > 0) {
			// Elapsed time is capped at waitTime, so the sweep never goes past 360. With a 10000
			// ms wait and 5000 ms elapsed, it draws 180 degrees starting at 12 o'clock (-90).
			long elapsed = Math.min(SystemClock.elapsedRealtime() - waitStart, waitTime);
			ringPaint.setColor(0xff43a047);
			canvas.drawArc(ringRect, -90, 360.0f * elapsed / waitTime, false, ringPaint);
			if (elapsed < waitTime) {
				// Redraws on the next animation frame until the ring is full, then stops. The
				// waitTime > 0 check above guards the division.
				postInvalidateOnAnimation();
			}
		}
		if (stateIcon != null) {
			// The icon is a centred square 1/2.5 of the shorter side. A 200x200 view gives an 80
			// px square at 60,60.
			int side = (int) (Math.min(getWidth(), getHeight()) / 2.5f);
			int left = (getWidth() - side) / 2;
			int top = (getHeight() - side) / 2;
			stateIcon.setBounds(left, top, left + side, top + side);
			stateIcon.draw(canvas);
		}
	}
}
