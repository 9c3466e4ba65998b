/*
 * Wraps a native cascade classifier: each constructor asks the native side for a handle, kept as a
 * long, passed on through getNativeObjAddr and freed in finalize.
 */
package com.bratelix.android.eyebuddy;

/**
 * Wrapper around a native cascade classifier.
 *
 */
public class EyeBuddyCascade {
	protected final long nativeObj;
	static {
		System.loadLibrary("eyebuddy");
	}

    public EyeBuddyCascade() {
        nativeObj = createNativeCascade(null);
    }
    /** @param filename path to the cascade file. */
    public EyeBuddyCascade(String filename) { nativeObj = createNativeCascade(filename); }

	public final boolean isEmpty() { return isEmptyNative(nativeObj); }
	public final long getNativeObjAddr() { return nativeObj; }

    private static native long createNativeCascade(String filename);

    // native support for java finalize()
    private static native void freeNativeCascade(long nativePointerToEyeBuddyCascade);
    @Override
    protected void finalize() {
        if (nativeObj != 0)
            freeNativeCascade(nativeObj);
        try {
            super.finalize();
        } catch (Throwable throwable) {
        }
    }

	private static native boolean isEmptyNative(long nativeObj);
}
