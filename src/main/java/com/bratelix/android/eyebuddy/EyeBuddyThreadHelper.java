package com.bratelix.android.eyebuddy;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Holds the native frame analysis entry point.
 */
public class EyeBuddyThreadHelper {

	/**
	 * Very Low Level analyze of a frame using JNI library
	 */
	public native static int processFrameLowLevel2(byte[] frame, int width, int height, float threshold,
			long tsUserActive, float stTimeActive, 
			long tsUserInactive, float stTimeInactive,
			Bitmap outBitmap,
			boolean preview,
			int[] debugInfo, int debugInfoPunch,
			int[] result, int result_len,
			boolean fixTooDark, Context context);	
	
	
	static
	{
		// Loads libeyebuddy when the class is first used, before any native call; if the library
		// is missing, an UnsatisfiedLinkError is thrown.
		System.loadLibrary("eyebuddy");
	}
	
}
