/*
 * Converts between Surface rotation constants, angles in degrees and spinner positions 0 to 3, and
 * builds a spinner adapter whose labels follow the same position order.
 */
package com.bratelix.android.eyebuddy;

import android.content.Context;
import android.view.Surface;
import android.widget.ArrayAdapter;

public class EyeBuddyDisplayOrientation {
	private static final String[] rotationAnglesStrings = { "0°", "90°", "180°", "270°" };

	public static float getSurfaceRotationAngle(int surfaceRotation)
	{
		// Any value other than the four Surface constants falls through the switch and gives 0.
		float angle = 0.0f;
		switch (surfaceRotation)
		{
			case Surface.ROTATION_0:
				angle = 0.0f;
				break;
			case Surface.ROTATION_90:
				angle = 90.0f;
				break;
			case Surface.ROTATION_180:
				angle = 180.0f;
				break;
			case Surface.ROTATION_270:
				angle = 270.0f;
				break;
		}
		return angle;
	}

	public static int getPositionByAngle(float angle)
	{
		// Only exact matches count: 45 or 360 gives position 0, the same as 0 degrees.
		int ret = 0;
		// unknown angle by default
		if (angle == 0.0f) ret = 0;
		else
		if (angle == 90.0f) ret = 1;
		else
		if (angle == 180.0f) ret = 2;
		else
		if (angle == 270.0f) ret = 3;
		return ret;
	}

	public static float getAngleByPosition(int position)
	{
		float angle = 0.0f;
		switch (position)
		{
			case 0: angle = 0.0f; break;
			case 1: angle = 90.0f; break;
			case 2: angle = 180.0f; break;
			case 3: angle = 270.0f; break;
		}
		return angle;
	}

	// "0°" must be a position 0

	public static ArrayAdapter<String> createRotationsSpinnerAdapter(Context context)
	{
		// Position i shows rotationAnglesStrings[i], so getAngleByPosition(2) gives 180 for the
		// "180°" entry.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, rotationAnglesStrings);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}


}
