/*
 * Bridge to the native "eyebuddy" library, which is loaded when the class initializes.
 * processFrameLowLevel2 passes a frame with its size, a rotation, two cascade handles with their
 * sizes, an output bitmap and result arrays to native code.
 */
package com.bratelix.android.eyebuddy;

import android.content.Context;
import android.graphics.Bitmap;

public class EyeBuddyThreadHelper {

	/**
	 * Very Low Level analyze of a frame using JNI library
	 */
	public native static int processFrameLowLevel2(byte[] frame, int width, int height, float rotationAngle,
			long faceCascade, float faceSize, 
			long eyesCascade, float eyesSize,
			Bitmap outBitmap,
			boolean normalizeHist,
			int[] faces, int facesLength,
			int[] eyes, int eyesLength,
			boolean preview, Context context);	
	
	
	/**
	 * The library loads once, on first use of the class; if it is missing, class initialization
	 * fails with UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("eyebuddy");
	}
	
}
