/*
 * Keeps the screen awake while a face is in front of the front camera, by running timed scan
 * cycles on a background thread. Each cycle asks the application whether to scan, opens the
 * camera, and feeds preview frames through one reusable buffer to a looper-based worker thread
 * that runs cascade and Android face detection. The camera is closed when a face is found, the
 * frame budget runs out, or the application's per-frame check returns false. The cycle thread and
 * the callbacks meet on commonWaitLock, where the first frame, the end of a scan, the proximity
 * sensor opening and a stop request each end the matching wait. When a preview handler is set, the
 * same frames are instead drawn with their detections on a bitmap for a preview dialog, and scans
 * end only on stop.
 */
package com.bratelix.android.eyebuddy;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.FaceDetector;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.bratelix.android.eyebuddy.v2.EyeBuddyFragmentPreview;
import com.bratelix.android.eyebuddy.v2.EyeBuddyFragmentService;
import com.bratelix.android.eyebuddy.v2.EyeBuddyTouchDetector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

public class EyeBuddyThread7 implements Runnable, Camera.PreviewCallback, SurfaceHolder.Callback, SensorEventListener
{
    private final EyeBuddyApp mainApp; // reference to the main application that runs the thread
    private final AssetManager assetManager; // copy of application's asset manager
    private Thread buddyThread; // this is detection thread itself
    private boolean threadShouldStop; // method stopBuddyThread() should set it to true, doing on in main thread (UI)
    Camera androidCamera; // object to work with android camera
    private int cameraCX, cameraCY; // camera preview size
    /**
     * Reset to zero at the start of every tick and raised once per frame in scan mode only, then
     * compared with getFaceScanFrameCount() to end a scan that found nothing.
     */
    private int frameCounter; // current frame number
    /**
     * The only buffer handed to the camera, sized cameraCX * cameraCY * bits per pixel / 8, so a
     * new frame arrives only after onGotFrame returns this array with addCallbackBuffer; for
     * example 320x240 at 12 bits per pixel gives 115200 bytes.
     */
    private byte[] frameBuffer; // main buffer for frame data
    private EyeBuddyCascade cascadeFaces, cascadeEyes; // cascases for detections
    private Canvas outputCanvas; // canvas to draw frame on
    private Bitmap outputBitmap; // bitmap that holds frame
    /**
     * Picked from the rotateWhen* values by the current display rotation on every frame; a value
     * of 90 or 270 makes processFrame2 swap the bitmap's width and height.
     */
    private float rotationAngle; // angle of rotation
    /**
     * Cleared at the start of every tick in run() and only ever set to true in processFrame2, so
     * it stays true for the rest of a scan once any detector finds something.
     */
    private boolean faceDetected; // true when we successfully detected face
    private Thread buddyWorkerThread; // worker thread, processes camera frames passed from onPreviewFrame()
    /**
     * While non-null the thread works in preview mode: tickCheck() is skipped, frames are drawn
     * and posted to this handler, and a scan never ends on the frame count.
     */
    private Handler previewHandler; // preview handler, we use it to interact with preview dial
    private boolean faceDetectEnabled; // face detection parameters
    private boolean eyesDetectEnabled;
    private float faceDetectSize;
    private float eyesDetectSize;
    private float rotateWhen0;
    /**
     * These four defaults are replaced by the application's values later in the constructor.
     */
    private float rotateWhen90;
    private float rotateWhen180;
    private float rotateWhen270;
    private final SensorManager sensorManager; // sensor manager
    private final PowerManager powerManager; // power manager
    private PowerManager.WakeLock powerLock; // power lock
    private final WindowManager windowManager; // window manager
    private final Display defaultDisplay; // default display
    private final SurfaceView surfaceView; // our SurfaceView
    private final SurfaceHolder surfaceHolder; // holder of our SurfaceView
    private final WindowManager.LayoutParams surfaceViewParams; // params for SurfaceView
    private boolean cameraFirstOpen; // if true it mean that we need to recalc and reallocate on open
    /**
     * Tracks whether the current bitmap was built transposed; when the newly computed flag
     * differs, processFrame2 builds a new bitmap, canvas and FaceDetector.
     */
    private boolean transMat; // transform matrix for frame
    /**
     * The supported preview width closest to this value is chosen in calculatePreviewSizes();
     * run() compares it with getDesiredPreviewCx() before each setup to catch changes.
     */
    private int cameraCxLimit; // maximum preview cx we want, frame gets resized if needs
    /**
     * Written only through setRunStage() under runStageLock; later steps of run() test this value
     * instead of carrying results in local variables.
     */
    private int runStage; // current stage of the detection cycle
    private boolean surfaceCreated; // used in showSurfaceView() to know when surfaceCreated() callback happened
    private boolean surfaceVisible; // remember if we own non-empty surface
    private int normalizeHistMode; // member for setNormalizeHistMode()
    private float normalizeLowThreshold; // member for setNormalizeHistMode()
    private boolean nativeFaceDetectEnabled; // same as above, but used by native android detector
    private FaceDetector nativeFaceDetector; // native detector object
    private Sensor sensorLux; // sensor lux object
    private float sensorLuxValue; // sensed lux value is here
    private boolean sensorLuxValueValid; // if true then sensorLuxValue is contains real value
    private Sensor sensorProx; // sensor prox object
    /**
     * One of the SENSOR_PROX_STATE_* values; reset to UNKNOWN on both connect and disconnect, so
     * no reading means "not closed".
     */
    private int sensorProxState; // state of proximity sensor
    /**
     * Readings below this value count as closed, for example with 1.0 a reading of 0.0 is closed
     * and 5.0 is opened.
     */
    private float sensorProxThreshold; // threshold to treat prox sensor state as CLOSED
    private int sensorProxMode; // sensor prox mode
    /**
     * Two rectangles of four ints each, read as x, y, width and height; filled by the native call
     * only in preview mode.
     */
    private final int[] openCvFaces = new int[2*4]; // buffer for faces returned from native OpenCV method
    private final int[] openCvEyes = new int[2*4]; // buffer for eyes returned from native OpenCV method
    /**
     * Its length of two matches the maxFaces value passed to each FaceDetector built in
     * processFrame2.
     */
    private final FaceDetector.Face[] nativeFaces = new FaceDetector.Face[2]; // buffer for faces returned from native Java detector method
    private final Paint paintFaceAlt = new Paint(), paintFaceNative, paintEyes; // paints used to draw face and eye rectangles
    /**
     * detectionDetailsLock guards the detection settings and lux reading, cameraLock guards
     * androidCamera, sensorProxLock guards the proximity mode, threshold and state.
     */
    private final Object detectionDetailsLock, cameraLock, sensorProxLock; // locks
    /**
     * buddyWorkerLock guards the worker thread reference and its handshake on stop, runStageLock
     * guards runStage and the wait timing, commonWaitLock is the monitor every wait of run() uses.
     */
    private final Object buddyWorkerLock, shouldStopLock, runStageLock, commonWaitLock; // locks
    private final Object buddyThreadLock, surfaceLock, rotationAnglesLock; // locks
    /**
     * Indexed by the value passed to setRunStage(), so only 0 to 12 are valid there;
     * RUN_STAGE_MAIN_WAIT is only ever returned by getRunStage() and never stored.
     */
    private static final String[] runStageNames = { "RUN_STAGE_UNSPECIFIED", "RUN_STAGE_WAITING_FRAMES", "RUN_STAGE_CAMERA_OPENED", "RUN_STAGE_CAMERA_BUSY", "RUN_STAGE_CAMERA_TUNED", "RUN_STAGE_CAMERA_SETUP_ERROR", "RUN_STAGE_CAMERA_START_PREVIEW_FAILED", "RUN_STAGE_WAITING_FIRST_FRAME", "RUN_STAGE_APP_DISABLED", "RUN_STAGE_SURFACE_CREATION_FAILED", "RUN_STAGE_SCREEN_ON", "RUN_STAGE_PROX_CLOSED", "RUN_STAGE_DONE" }; // run stages names, used in logs
    // run stages, must be unique, used as indexes in runStageNames
    private static final int RUN_STAGE_UNSPECIFIED = 0;
    private static final int RUN_STAGE_WAITING_FRAMES = 1; // main stage - we receive camera frames from here
    private static final int RUN_STAGE_CAMERA_OPENED = 2;
    private static final int RUN_STAGE_CAMERA_BUSY = 3;
    private static final int RUN_STAGE_CAMERA_TUNED = 4;
    private static final int RUN_STAGE_CAMERA_SETUP_ERROR = 5;
    private static final int RUN_STAGE_CAMERA_START_PREVIEW_FAILED = 6;
    private static final int RUN_STAGE_WAITING_FIRST_FRAME = 7;
    private static final int RUN_STAGE_APP_DISABLED = 8;
    private static final int RUN_STAGE_SURFACE_CREATION_FAILED = 9;
    private static final int RUN_STAGE_SCREEN_ON = 10;
    private static final int RUN_STAGE_PROX_CLOSED = 11;
    private static final int RUN_STAGE_DONE = 12;
    // reported by getRunStage() while the timed wait between ticks runs; runStage itself keeps the
    // tick's outcome, which proxSensorOpened() reads
    private static final int RUN_STAGE_MAIN_WAIT = 14;
    private boolean mainWaitRunning; // guarded by runStageLock
    private long mainWaitTime, mainWaitStartTime; // length and elapsedRealtime start of that wait
    private volatile Handler stateCallback; // gets the EyeBuddyFragmentService.CB_MSG_* messages
    private boolean touchDetectorEnabled; // member for setTouchDetectorEnabled()
    private EyeBuddyTouchDetector touchDetector; // runs while the thread runs and is enabled
    
	public static final int SENSOR_PROX_STATE_OPENED = 0; // if main activity want to get sensor prox state 
	public static final int SENSOR_PROX_STATE_CLOSED = 1; // this values should be used for comparison
	public static final int SENSOR_PROX_STATE_UNKNOWN = -1;

    /**
     * Runs a Looper on its own thread so camera frames are handled one at a time in arrival order,
     * away from the thread that delivers preview callbacks.
     */
    private static class BuddyWorker implements Runnable, Handler.Callback
    {
        public static final int WORKER_MSG_QUIT = 1;
        public static final int WORKER_MSG_GOT_FRAME = 2;
        /**
         * Null until run() has prepared the Looper on the worker thread and again after the loop
         * ends; every sender checks it first.
         */
        public Handler workerHandler;
        private final EyeBuddyThread7 mainThread;

        public BuddyWorker(EyeBuddyThread7 mainThread)
        {
            this.mainThread = mainThread;
        }

        @Override
        public void run()
        {
            mainThread.mainApp.LogIt("EyeBuddyThread.BuddyWorker.run: entered");
            // The Handler must be created after Looper.prepare() so it binds to this thread's
            // queue; loop() then blocks until WORKER_MSG_QUIT calls quit().
            Looper.prepare();
            workerHandler = new Handler(this);
            Looper.loop();
            // Clearing both references and notifying under the lock releases stopBuddyThread(),
            // which is waiting on this monitor without a timeout.
            synchronized (mainThread.buddyWorkerLock)
            {
                mainThread.buddyWorkerThread = null;
                workerHandler = null;
                mainThread.buddyWorkerLock.notify();
            }
            mainThread.mainApp.LogIt("EyeBuddyThread.BuddyWorker.run: exited");
        }

        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case WORKER_MSG_QUIT:
                    {
                        mainThread.mainApp.LogIt("EyeBuddyThread.BuddyWorker.handleMessage: got WORKER_MSG_QUIT");
                        // quit() drops messages still queued, so frames posted after the quit
                        // request are never processed.
                        Looper.myLooper().quit();
                    }

                    break;

                case WORKER_MSG_GOT_FRAME:
                    // Frames that arrive after a stop was requested are dropped, and their buffer
                    // is not handed back to the camera.
                    if ( msg.obj != null && mainThread != null && !mainThread.isThreadShouldStop() )
                    {
                        mainThread.onGotFrame((byte[])msg.obj);
                    }

                    break;
            }

            // Returning true marks every message as handled, including unknown ones.
            return true;
        }
    }

    private final BuddyWorker buddyWorker;

    /**
     * Sets defaults, then replaces most of them with the application's stored settings, gets
     * system services and builds a one-pixel overlay SurfaceView that is not added to the window
     * until a scan needs it.
     */
    public EyeBuddyThread7(EyeBuddyApp mainApp)
    {
        threadShouldStop = false;
        cameraCX = cameraCY = 0;
        frameCounter = 0;
        rotationAngle = 0.0f;
        faceDetected = false;
        detectionDetailsLock = new Object();
        // These values are overwritten a few lines below from mainApp.
        rotateWhen0 = 90.0f;
        rotateWhen90 = 0.0f;
        rotateWhen180 = 270.0f;
        rotateWhen270 = 180.0f;
        rotationAnglesLock = new Object();
        cameraFirstOpen = true;
        transMat = false;
        cameraCxLimit = 320;
        runStage = RUN_STAGE_UNSPECIFIED;
        surfaceCreated = false;
        surfaceVisible = false;
        normalizeHistMode = 0;
        normalizeLowThreshold = 10.0f;
        nativeFaceDetectEnabled = true;
        sensorLux = null;
        sensorLuxValue = 0.0f;
        sensorLuxValueValid = false;
        sensorProx = null;
        sensorProxThreshold = 1.0f;
        sensorProxMode = 0;
        paintFaceAlt.setColor(0xff00ff00); // green color
        paintFaceAlt.setStyle(Paint.Style.STROKE);
        paintFaceNative = new Paint();
        paintFaceNative.setColor(0xffffff00); // yellow color
        paintFaceNative.setStyle(Paint.Style.FILL);
        paintEyes = new Paint();
        paintEyes.setColor(0xff0000ff); // blue color
        paintEyes.setStyle(Paint.Style.STROKE); // stroke to see what inside

        // locks
        buddyWorkerLock = new Object(); //locks
        shouldStopLock = new Object();
        runStageLock = new Object();
        buddyThreadLock = new Object();
        commonWaitLock = new Object();
        cameraLock = new Object();
        surfaceLock = new Object();
        sensorProxLock = new Object();
        buddyWorker = new BuddyWorker(this);

        // get links to the main application that creates us
        this.mainApp = mainApp;

        // get assets manager
        this.assetManager = mainApp.getAssets();

        // get copies of state of detection detailes
        faceDetectEnabled = mainApp.isFaceDetectEnabled();
        eyesDetectEnabled = mainApp.isEyesDetectEnabled();
        faceDetectSize = mainApp.getFaceDetectSize();
        eyesDetectSize = mainApp.getEyesDetectSize();
        rotateWhen0 = mainApp.getRotateWhen0(); // get rotation angles
        rotateWhen90 = mainApp.getRotateWhen90();
        rotateWhen180 = mainApp.getRotateWhen180();
        rotateWhen270 = mainApp.getRotateWhen270();
        normalizeHistMode = mainApp.getHistNormalizeMode(); // get histogram parameters
        normalizeLowThreshold = mainApp.getHistNormalizeLowThreshold();
        sensorProxMode = mainApp.getSensorProxMode(); // get proximity sensor parameters
        sensorProxThreshold = mainApp.getSensorProxThreshold();
        // The touch detector can start enabled only when mainApp is the v2 EyeBuddyApp and that
        // app reports it enabled; otherwise the flag starts false.
        touchDetectorEnabled = (mainApp instanceof com.bratelix.android.eyebuddy.v2.EyeBuddyApp)
                && ((com.bratelix.android.eyebuddy.v2.EyeBuddyApp)mainApp).isTouchDetectorEnabled();

        // get Android system services
        sensorManager = (SensorManager)mainApp.getSystemService(Context.SENSOR_SERVICE);
        powerManager = (PowerManager)mainApp.getSystemService(Context.POWER_SERVICE);
        windowManager = (WindowManager)mainApp.getSystemService(Context.WINDOW_SERVICE);
        defaultDisplay = windowManager.getDefaultDisplay();

        // create our SurfaceView
        surfaceView = new SurfaceView(mainApp);
        surfaceHolder = surfaceView.getHolder();
        // Marks the surface as fed by an external producer, as the camera preview does, instead of
        // being drawn by the app.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(this);
        // A one-by-one pixel system overlay that takes neither focus nor touches, pinned to the
        // top right, so the camera has a preview surface without covering the screen.
        surfaceViewParams = new WindowManager.LayoutParams( 1, 1, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT );
        surfaceViewParams.gravity = Gravity.RIGHT | Gravity.TOP;
        // frame prerferences
        cameraCxLimit = mainApp.getDesiredPreviewCx();
    }

    // THROUGH ALL SETTERS ARE USED BY MAIN APP TO SYNCHRONOUSLY ASK THREAD TO CHANGE A PARAMETER
    // THESE CHANGES TAKE EFFECT ON NEXT PROCESSED FRAME

    // worker that adds view. MUST BE CALLED IN MAIN (UI) THREAD
    private void showSurfaceViewWorker()
    {

        mainApp.LogIt("EyeBuddyThread.showSurfaceViewWorker: entered");

        synchronized (surfaceLock)
        {
            if ( surfaceVisible )
            {
                mainApp.LogIt(EyeBuddyLogger.LOG_CAT_WARN, "EyeBuddyThread.showSurfaceViewWorker: surfaceVisible = true");
            }
            else
            {
                windowManager.addView(surfaceView, surfaceViewParams);
                surfaceVisible = true;
            }
        }
    }

    // method that creates surface view if it hadn't been created yet
    private boolean showSurfaceView()
    {
        Looper looper;
        boolean result = false;

        mainApp.LogIt("EyeBuddyThread.showSurfaceView: entered");
        if ( (looper = Looper.getMainLooper()) == null )
        {
            mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.showSurfaceView: Looper.getMainLooper() return null");
        }
        else
        {
            Handler mainHandler = new Handler(looper);
            // Cleared before posting so a true left from an earlier scan is not mistaken for the
            // new surface.
            surfaceCreated = false;
            mainApp.LogIt("EyeBuddyThread.showSurfaceView: before wait");
            mainHandler.post( new Runnable()
            {
                public void run()
                {
                    showSurfaceViewWorker();
                }
            } );
            synchronized (surfaceLock)
            {
                try
                {
                    surfaceLock.wait(5000);
                }
                catch (InterruptedException e)
                {
                }
            }
            mainApp.LogIt("EyeBuddyThread.showSurfaceView: after wait");
            // The flag, not the wake-up, decides the result, so a callback that lands before the
            // wait begins still yields true once the wait ends.
            result = surfaceCreated;
        }

        return result;
    }

    // hide the surface
    private void hideSurfaceViewWorker()
    {
        mainApp.LogIt("EyeBuddyThread.hideSurfaceViewWorker: entered");
        synchronized (surfaceLock)
        {
            if ( surfaceVisible )
            {
                windowManager.removeViewImmediate(surfaceView);
                surfaceVisible = false;
            }
            else
            {
                mainApp.LogIt(EyeBuddyLogger.LOG_CAT_WARN, "EyeBuddyThread.hideSurfaceViewWorker: surfaceVisible = false");
            }
        }
    }

    /**
     * Posts the removal and returns at once, so surfaceVisible can still read true right after the
     * call; a second post while one is pending only logs a warning in the worker.
     */
    private void hideSurfaceView()
    {
        Looper looper;

        mainApp.LogIt("EyeBuddyThread.hideSurfaceView: entered");
        if ( (looper = Looper.getMainLooper()) == null )
        {
            mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.hideSurfaceView: Looper.getMainLooper() return null");
        }
        else
        {
            Handler mainHandler = new Handler(looper);
            mainHandler.post( new Runnable()
            {
                public void run()
                {
                    hideSurfaceViewWorker();
                }
            } );
        }
    }

    /**
     * Both values are read under the same lock by processFrame2; choosing HIST_NORMALIZE_AUTO also
     * makes the next scan connect the light sensor.
     */
    public void setNormalizeHistMode(int modeValue, float thresholdValue)
    {
        synchronized (detectionDetailsLock)
        {
            normalizeHistMode = modeValue;
            normalizeLowThreshold = thresholdValue;
        }
    }

	/**
	 * While the thread runs, switching from PROX_MODE_CLOSE_NONE to another mode connects the
	 * proximity sensor and switching back disconnects it; the old mode is compared before the new
	 * one is stored, so the order matters.
	 */
	public void setSensorProxMode(int modeValue, float thresholdValue)
	{
		synchronized (sensorProxLock)
		{
			if ( isBuddyThreadRunning() )
			{
                if ( modeValue != EyeBuddyApp.PROX_MODE_CLOSE_NONE && sensorProxMode == EyeBuddyApp.PROX_MODE_CLOSE_NONE )
                {
                    sensorProxConnect();
                }
                if ( modeValue == EyeBuddyApp.PROX_MODE_CLOSE_NONE && sensorProxMode != EyeBuddyApp.PROX_MODE_CLOSE_NONE )
                {
                    sensorProxDisconnect();
                }
            }
			sensorProxMode = modeValue;
			sensorProxThreshold = thresholdValue;
		}
	}

    public void setStateCallback(Handler value)
    {
        // A null value turns off all state messages; the field is volatile so the cycle thread
        // sees the change.
        stateCallback = value;
    }

    /**
     * Reads the volatile field once into a local, so a concurrent change to null between the check
     * and the send cannot fail.
     */
    private void sendState(int what)
    {
        Handler handler = stateCallback;
        if ( handler != null ) handler.sendEmptyMessage(what);
    }

    /**
     * Reports RUN_STAGE_MAIN_WAIT while the pause between ticks runs, otherwise the stage the last
     * tick reached.
     */
    public int getRunStage()
    {
        synchronized (runStageLock)
        {
            return mainWaitRunning ? RUN_STAGE_MAIN_WAIT : runStage;
        }
    }

    /**
     * With getMainWaitStartTime() a caller can work out the time left, for example a 60000 ms wait
     * started at elapsedRealtime 1000000 has 30000 ms left at 1030000; both values keep the last
     * wait after it ends.
     */
    public long getMainWaitTime()
    {
        synchronized (runStageLock)
        {
            return mainWaitTime;
        }
    }

    public long getMainWaitStartTime()
    {
        synchronized (runStageLock)
        {
            return mainWaitStartTime;
        }
    }

    /**
     * Synchronized on this object, the same monitor run() and the detector helpers use; the change
     * is applied at once when the thread runs, otherwise it is picked up on the next start.
     */
    public synchronized void setTouchDetectorEnabled(boolean value)
    {
        touchDetectorEnabled = value;
        if ( isBuddyThreadRunning() ) touchDetectorConnect(value);
    }

    // shows or hides the touch detector's overlay; the detector's owner is the v2 app
    private synchronized void touchDetectorConnect(boolean connect)
    {
        if ( connect && touchDetector == null )
        {
            touchDetector = new EyeBuddyTouchDetector((com.bratelix.android.eyebuddy.v2.EyeBuddyApp)mainApp);
        }
        if ( touchDetector != null ) touchDetector.setDetectorEnabled(connect);
    }

    /**
     * Any non-zero result of checkTouch() counts as a touch; with no detector the answer is false.
     */
    private synchronized boolean isTouchDetected()
    {
        return touchDetector != null && touchDetector.checkTouch() != 0;
    }

    /**
     * calculateRotationAngle() reads these under the same lock on the next frame.
     */
    public void setRotationAngles(float angleWhen0, float angleWhen90, float angleWhen180, float angleWhen270)
    {
        synchronized (rotationAnglesLock)
        {
            rotateWhen0 = angleWhen0;
            rotateWhen90 = angleWhen90;
            rotateWhen180 = angleWhen180;
            rotateWhen270 = angleWhen270;
        }
    }

    /**
     * Copies the asset into the app's private "cascades" folder in 4096-byte blocks unless a
     * non-empty copy already exists, then loads the cascade from that file's absolute path.
     */
    private EyeBuddyCascade loadAssetCascade(String assetFilename, String storageFilename)
    {
        int blockSize = 0x1000;
        byte[] block = new byte[blockSize];
        int bytesRead;
        File outputFile;
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        EyeBuddyCascade result;

        long millisBefore = SystemClock.uptimeMillis();

        File cascadesDir = mainApp.getDir("cascades", Context.MODE_PRIVATE);
        outputFile = new File(cascadesDir, storageFilename);

        boolean isOk = false;
        // check to see whether the file exists and not empty
        if ( !outputFile.exists() || outputFile.length() == 0 )
        {
            try
            {
                outputStream = new FileOutputStream(outputFile);
                inputStream = assetManager.open(assetFilename);
                do
                {
                    bytesRead = inputStream.read(block);
                    // A read of -1 marks the end of the asset stream.
                    if ( bytesRead == -1 ) break;
                    outputStream.write(block, 0, bytesRead);
                }
                while (true);
                outputStream.close();
                inputStream.close();
                isOk = true;
            }
            catch (FileNotFoundException fnfe)
            {
                mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.loadAssetCascade: FileNotFoundException " + fnfe.getMessage());
            }
            catch (IOException ioe)
            {
                mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.loadAssetCascade: IOException " + ioe.getMessage());
            }

            // On a failed copy the partial file is deleted and null is returned, so the existence
            // check copies again on the next call.
            if ( !isOk )
            {
                // a failed copy still closes whichever stream it opened
                try { if ( outputStream != null ) outputStream.close(); } catch (IOException e) { }
                try { if ( inputStream != null ) inputStream.close(); } catch (IOException e) { }
                outputFile.delete();
                return null;
            }
        }

        // An existing non-empty file is reused as is; a cascade that loads empty is still returned
        // and only logged.
        result = new EyeBuddyCascade(outputFile.getAbsolutePath());
        // The measured time covers both the copy, when one ran, and the cascade load.
        float deltaSeconds = (float)(SystemClock.uptimeMillis() - millisBefore) / 1000.0f;
        if ( result.isEmpty() )
        {
            mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.loadAssetCascade: couldn't load cascade " + storageFilename);
        }
        else
        {
            mainApp.LogIt("EyeBuddyThread.loadAssetCascade: cascade loaded (" + deltaSeconds + " s) " + storageFilename);
        }

        return result;
    }

    /**
     * Disabling also makes processFrame2 pass a zero cascade address to the native call and stop
     * drawing the face rectangles in preview mode.
     */
    public void setFaceDetectEnabled(boolean value)
    {
        synchronized (detectionDetailsLock)
        {
            faceDetectEnabled = value;
        }
    }

    public void setFaceDetectSize(float value)
    {
        synchronized (detectionDetailsLock)
        {
            faceDetectSize = value;
        }
    }

    /**
     * Disabling passes a zero eye cascade address to the native call and stops drawing eye
     * rectangles in preview mode.
     */
    public void setEyesDetectEnabled(boolean value)
    {
        synchronized (detectionDetailsLock)
        {
            eyesDetectEnabled = value;
        }
    }

    public void setEyesDetectSize(float value)
    {
        synchronized (detectionDetailsLock)
        {
            eyesDetectSize = value;
        }
    }

    /**
     * When enabled, the Android FaceDetector runs on every preview frame, but in scan mode only on
     * frames where the cascade found nothing.
     */
    public void setNativeFaceDetectEnabled(boolean value)
    {
        synchronized (detectionDetailsLock)
        {
            nativeFaceDetectEnabled = value;
        }
    }

    // NOTE: you should set this param from main thread (where you set value of handler parameter in the dialog invocation)
    // NOTE: yu should call it also with null-argiment as part of onDestroy() for your dial
    public void setPreviewHandler(Handler value)
    {
        previewHandler = value;
        if ( previewHandler != null && outputBitmap != null )
        {
            outputBitmap.recycle();
            outputBitmap = null;
        }
    }

    /**
     * Read by the camera callback, the worker thread and the cycle thread, so every access goes
     * through shouldStopLock.
     */
    private boolean isThreadShouldStop()
    {
        synchronized (shouldStopLock)
        {
            return threadShouldStop;
        }
    }

    private void setThreadShouldStop(boolean newValue)
    {
        synchronized (shouldStopLock)
        {
            threadShouldStop = newValue;
        }
    }

    /**
     * Stops in two phases: it first quits the worker and waits without a timeout until its loop
     * ends, so no frame is processed during shutdown, then, if the cycle thread is alive, it sets
     * the stop flag, wakes whatever wait run() is in and waits up to 5000 ms for run()'s final
     * notify.
     */
    public void stopBuddyThread()
    {
        mainApp.LogIt("EyeBuddyThread.stopBuddyThread");
        synchronized ( buddyWorkerLock )
        {
            if ( buddyWorkerThread != null )
            {
                if ( buddyWorkerThread.isAlive() && buddyWorker.workerHandler != null )
                {
                    buddyWorker.workerHandler.sendEmptyMessage(BuddyWorker.WORKER_MSG_QUIT);
                    try
                    {
                        mainApp.LogIt("EyeBuddyThread.stopBuddyThread, stopping worker thread");
                        // wait() releases buddyWorkerLock so the worker can enter its own
                        // synchronized block after the loop and notify.
                        buddyWorkerLock.wait();
                        mainApp.LogIt("EyeBuddyThread.stopBuddyThread, worker thread stopped");
                    }
                    catch (InterruptedException e) { }
                }
                else
                {
                    // A worker that has already died only has its reference dropped.
                    buddyWorkerThread = null;
                }
            }
        }

        boolean notifyOnExit = false;

        synchronized ( buddyThreadLock )
        {
            if ( buddyThread != null )
            {
                if ( buddyThread.isAlive() )
                {
                    notifyOnExit = true;
                }
                else
                {
                    mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.stopBuddyThread: thread is dead");
                    buddyThread = null;
                }
            }
        }

        if ( notifyOnExit )
        {
            // The flag is set before the notify so the woken loop sees it when it rechecks.
            setThreadShouldStop(true);
            synchronized ( commonWaitLock )
            {
                // This notify ends a wait run() may be blocked in; the following wait releases the
                // monitor so run() can take it for its closing notify.
                commonWaitLock.notify();
                try
                {
                    mainApp.LogIt("EyeBuddyThread.stopBuddyThread, before wait");
                    commonWaitLock.wait(5000); // if thread doesn't exit within 5 seconds, then that's BAD BAD BAD BAD BAD news
                    mainApp.LogIt("EyeBuddyThread.stopBuddyThread, after wait");
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    /**
     * Does nothing while a previous cycle thread is alive; otherwise it starts a fresh worker
     * before the cycle thread and clears the stop flag, so a thread started after a stop does not
     * exit at once.
     */
    public void startBuddyThread()
    {
        mainApp.LogIt("EyeBuddyThread.startBuddyThread");
        synchronized ( buddyThreadLock )
        {
            if ( buddyThread != null )
            {
                if ( buddyThread.isAlive() )
                {
                    mainApp.LogIt(EyeBuddyLogger.LOG_CAT_WARN, "EyeBuddyThread.startBuddyThread: prev thread is alive, exiting");
                    return;
                }
                else
                {
                    mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.startBuddyThread: prev thread is dead");
                    buddyThread = null;
                }
            }

            buddyWorkerThread = new Thread(buddyWorker);
            buddyWorkerThread.start();

            setThreadShouldStop(false);
            buddyThread = new Thread(this);
            buddyThread.start();
        }
    }

    /**
     * Becomes false as soon as run() clears buddyThread during its teardown, even if the thread
     * has not quite ended.
     */
    public boolean isBuddyThreadRunning()
    {
        boolean result;

        synchronized ( buddyThreadLock )
        {
            if ( buddyThread != null && buddyThread.isAlive() )
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Picks the supported width nearest to cameraCxLimit, keeping the first size on ties and
     * stopping at an exact match; with a limit of 320 and sizes 800x600, 352x288, 176x144 the
     * differences 480, 32, 144 give 352x288.
     */
    private void calculatePreviewSizes()
    {
        android.hardware.Camera.Parameters params;

        synchronized ( cameraLock )
        {
            params = androidCamera.getParameters();
        }

        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        // A camera with a single preview size gets that size whatever the limit is; an empty list
        // leaves both sizes at zero.
        if ( sizes.size() != 1 )
        {
            Camera.Size currentSize;
            cameraCX = cameraCY = 0;
            int diff, diffMin = Integer.MAX_VALUE;
            Iterator<Camera.Size> it = sizes.iterator();
            while ( it.hasNext() )
            {
                currentSize = it.next();
                diff = Math.abs(currentSize.width-cameraCxLimit);
                if ( diff < diffMin )
                {
                    diffMin = diff;
                    cameraCX = currentSize.width;
                    cameraCY = currentSize.height;
                }
                if ( diff == 0 ) break;
            }
            mainApp.LogIt("calculatePreviewSizes, stage1, cameraCX = " + cameraCX + ", " + cameraCY);
        }
        else
        {
            Camera.Size onlySize = sizes.get(0);
            cameraCX = onlySize.width;
            cameraCY = onlySize.height;
            mainApp.LogIt("calculatePreviewSizes, stage0, cameraCX = " + cameraCX + ", cameraCY = " + cameraCY);
        }
    }

    /**
     * Sizes the buffer from the preview format the camera reports at this moment, which is before
     * setupCamera() asks for NV21.
     */
    private void allocateFrameBuffer()
    {
        android.hardware.Camera.Parameters params;

        synchronized ( cameraLock )
        {
            params = androidCamera.getParameters();
        }

        // Multiplying before dividing keeps the result exact, for example 320 * 240 * 12 / 8 =
        // 115200.
        int bufferSize = cameraCX * cameraCY * ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8;
        frameBuffer = new byte[bufferSize];
    }

    /**
     * Applies the computed preview size, continuous video focus and NV21 when each is supported,
     * then registers the buffered callback and the preview surface; returns false if setParameters
     * throws or setPreviewDisplay fails.
     */
    private boolean setupCamera(SurfaceHolder sHolder)
    {
        android.hardware.Camera.Parameters params;

        synchronized ( cameraLock )
        {
            params = androidCamera.getParameters();
        }

        android.hardware.Camera.Size currentPreviewSize = params.getPreviewSize();
        if ( currentPreviewSize == null || (currentPreviewSize.width != cameraCX || currentPreviewSize.height != cameraCY) )
        {
            params.setPreviewSize(cameraCX, cameraCY);
        }
        List<String> supportedFocusModes = params.getSupportedFocusModes();
        if ( supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) )
        {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        List<Integer> supportedPreviewFormats = params.getSupportedPreviewFormats();
        if ( supportedPreviewFormats != null && supportedPreviewFormats.contains(ImageFormat.NV21) )
        {
            params.setPreviewFormat(ImageFormat.NV21);
        }

        boolean paramsOk = true;
        try
        {
            synchronized ( cameraLock )
            {
                androidCamera.setParameters(params);
            }
        }
        catch (RuntimeException rte)
        {
            mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.setupCamera: setParameters failed (" + rte.getMessage() + ")");
            paramsOk = false;
        }

        if ( paramsOk )
        {
            synchronized ( cameraLock )
            {
                androidCamera.setPreviewCallbackWithBuffer(this);
                // The single buffer is queued here; each frame consumes it until onGotFrame hands
                // it back.
                androidCamera.addCallbackBuffer(frameBuffer);
            }
            try
            {
                synchronized ( cameraLock )
                {
                    // In null surface mode no overlay exists, so the preview is started with no
                    // display surface.
                    androidCamera.setPreviewDisplay( mainApp.isNullSurfacePreview() ? null : sHolder);
                }
            }
            catch (IOException ioe)
            {
                mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.setupCamera: setPreviewDisplay failed (" + ioe.getMessage() + ")");
                paramsOk = false;
            }
        }

        return paramsOk;
    }

    /**
     * Stops the preview, removes the callback, detaches the surface and releases the camera; a
     * second call does nothing because the field is then null.
     */
    private void closeCamera()
    {
        mainApp.LogIt("EyeBuddyThread.closeCamera");
        synchronized ( cameraLock )
        {
            if ( androidCamera != null )
            {
                androidCamera.stopPreview();
                androidCamera.setPreviewCallbackWithBuffer(null);
                if ( !mainApp.isNullSurfacePreview() )
                {
                    try
                    {
                    	androidCamera.setPreviewDisplay(null);
                    }
                    catch (IOException ioe) { }
                }
                androidCamera.release();
                androidCamera = null;
            }
        }
    }

    /**
     * Maps the display rotation to the matching configured angle; a rotation value outside the
     * four cases keeps the previous angle. With the defaults, ROTATION_0 gives 90, which makes the
     * frame transposed.
     */
    private void calculateRotationAngle()
    {
        // Access default display pointer
        int displayRotation = defaultDisplay.getRotation();

        // Calculate current angle of rotation
        synchronized (rotationAnglesLock)
        {
            switch (displayRotation)
            {
                case Surface.ROTATION_0:
                    rotationAngle = rotateWhen0;
                    break;

                case Surface.ROTATION_90:
                    rotationAngle = rotateWhen90;
                    break;

                case Surface.ROTATION_180:
                    rotationAngle = rotateWhen180;
                    break;

                case Surface.ROTATION_270:
                    rotationAngle = rotateWhen270;
                    break;
            }
        }
    }

    /**
     * Stores under runStageLock and logs the stage name, so the value must be one of the
     * RUN_STAGE_* constants up to RUN_STAGE_DONE.
     */
    private void setRunStage(int value)
    {
        synchronized (runStageLock)
        {
            runStage = value;
        }
        mainApp.LogIt("EyeBuddyThread runStage = " + runStageNames[value]);
    }

    private boolean isRunStage(int value)
    {
        synchronized (runStageLock)
        {
            return runStage == value;
        }
    }

	// called when face scan hit face: wakes the screen and either pulses or keeps holding the power lock
    private void onFaceDetected()
    {
        powerManager.userActivity(SystemClock.uptimeMillis(), false);
        if( mainApp.isSoftPowerLock() )
        {
            createPowerLock(false, true);
            freePowerLock();
        }
        else
        {
            createPowerLock(true, true);
        }
    }

    // a tick that keeps the screen on without a scan: wakes it, notifies and tells the screen why
    private void keepScreenOnTick(int notifyCat, int stateMsg)
    {
        onFaceDetected();
        mainApp.showNotify(notifyCat, null);
        setRunStage(RUN_STAGE_SCREEN_ON);
        sendState(stateMsg);
    }

    /**
     * Runs on the worker thread for each frame. In scan mode it ends the scan on a face, on
     * reaching the frame budget or when onBuddyThreadFrame() returns false, and otherwise hands
     * the buffer back for the next frame; ending means notifying commonWaitLock, which releases
     * run() from its open wait.
     */
    private void onGotFrame(byte[] frameData)
    {
        mainApp.LogIt("EyeBuddyThread.onGotFrame");

        processFrame2(frameData);
        if ( previewHandler == null )
        {
            boolean stopIt = false;

            // The counter starts from zero each tick, so with a budget of 10, frames 1 to 9
            // without a face ask for more and frame 10 ends the scan.
            frameCounter++;
            if ( mainApp.onBuddyThreadFrame() )
            {
                if ( faceDetected )
                {
    				mainApp.LogIt("EyeBuddyThread.onGotFrame: got face :)");
    				// While the proximity sensor reads closed a face does not wake the screen, but
    				// the scan still ends.
    				if ( !isProxSensorClosed() )
    				{
    					onFaceDetected();
						mainApp.showNotify(EyeBuddyApp.NOTIFY_CAT_DETECTED, null);
						sendState(EyeBuddyFragmentService.CB_MSG_FACE_DETECTED);
    				}
    				stopIt = true;
                }
                else
                {
                    if ( frameCounter >= mainApp.getFaceScanFrameCount() )
                    {
                        mainApp.LogIt("EyeBuddyThread.onGotFrame: got no face :(");
						if ( !isProxSensorClosed() )
						{
							mainApp.showNotify(EyeBuddyApp.NOTIFY_CAT_NOT_DETECTED, null);
							sendState(EyeBuddyFragmentService.CB_MSG_FACE_NOT_DETECTED);
							// Only the hard lock mode holds a lock across scans, so only that one
							// is released when no face is seen.
							if ( !mainApp.isSoftPowerLock() && powerLock != null ) freePowerLock();
						}
                        stopIt = true;
                    }
                    else
                    {
                        // add frame data buffer back to camera
                        synchronized ( cameraLock )
                        {
                            if ( androidCamera != null && frameData != null )
                            {
                                androidCamera.addCallbackBuffer(frameData);
                            }
                        }
                    }
                }
            }
            else
            {
                mainApp.LogIt("EyeBuddyThread.onGotFrame: demo period ended");
                stopIt = true;
            }

            // The buffer is not handed back when stopping, so no further frames arrive before
            // run() closes the camera.
            if ( stopIt )
            {
                synchronized ( commonWaitLock )
                {
                    commonWaitLock.notify();
                }
            }
        }
        else
        {
            // add frame data buffer back to camera
            synchronized ( cameraLock )
            {
                if ( androidCamera != null && frameData != null )
                {
                    androidCamera.addCallbackBuffer(frameData);
                }
            }
        }
    }

    /**
     * The first frame moves the stage from WAITING_FIRST_FRAME to WAITING_FRAMES and ends run()'s
     * 4000 ms wait; each frame is then forwarded to the worker.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        if ( isThreadShouldStop() )
        {
            mainApp.LogIt("EyeBuddyThread.onPreviewFrame: threadShouldStop");
        }
        else 
        {
            if ( isRunStage(RUN_STAGE_WAITING_FIRST_FRAME) )
            {
            	setRunStage(RUN_STAGE_WAITING_FRAMES);
            	synchronized (commonWaitLock)
				{
					commonWaitLock.notify();
				}
            }
            // Holding buddyWorkerLock keeps stopBuddyThread() from clearing the worker while the
            // frame is posted; with no worker the frame and its buffer are dropped, so frames
            // stop.
            synchronized ( buddyWorkerLock )
            {
                if ( buddyWorkerThread != null && buddyWorker.workerHandler != null )
                {
                    // The message carries the buffer itself, and the worker owns it until it hands
                    // it back with addCallbackBuffer.
                    buddyWorker.workerHandler.obtainMessage(BuddyWorker.WORKER_MSG_GOT_FRAME, data).sendToTarget();
                }
            }
        }
    }

    /**
     * In preview mode the text goes to the dialog; otherwise it becomes a notification and a state
     * message, error or sleep depending on isError.
     */
    private void showErrorMsg(CharSequence msg, boolean isError)
    {
        if ( previewHandler != null )
        {
            previewHandler.obtainMessage(EyeBuddyFragmentPreview.PREVIEW_MSG_ERROR, msg).sendToTarget();
        }
        else
        {
            mainApp.showNotify(isError ? EyeBuddyApp.NOTIFY_CAT_ERROR : EyeBuddyApp.NOTIFY_CAT_SLEEPING, msg);
            sendState(isError ? EyeBuddyFragmentService.CB_MSG_ERROR : EyeBuddyFragmentService.CB_MSG_SLEEP);
        }
    }

    /**
     * Loops one tick at a time until stopped: decides whether to scan, runs the camera scan if so,
     * then pauses. A camera setup error or a surface failure leaves the loop and ends the thread;
     * every exit runs the teardown below and sends CB_MSG_STOPPED.
     */
    @Override
    public void run()
    {
        mainApp.LogIt("EyeBuddyThread.run: entered");

        int tickCode;

        // Cascades are kept across starts; a copy failure leaves null, which is retried on the
        // next start while detection passes a zero address meanwhile.
        if ( cascadeFaces == null )
        {
            cascadeFaces = loadAssetCascade("face_1.cascade", "face_1.xml.gz");
        }
        if ( cascadeEyes == null )
        {
            cascadeEyes = loadAssetCascade("eye_glasses_1.cascade", "eye_1.xml.gz");
        }

        mainApp.onStartBuddyThread();

		// The mode check and the connect happen under sensorProxLock as one step against
		// setSensorProxMode().
		synchronized (sensorProxLock)
		{
			if ( sensorProxMode != EyeBuddyApp.PROX_MODE_CLOSE_NONE )
			{
				sensorProxConnect();
			}
		}

        // This object's monitor also guards the touch detector and its flag.
        synchronized (this)
        {
            if ( touchDetectorEnabled ) touchDetectorConnect(true);
        }

        while (!isThreadShouldStop())
        {
            mainApp.LogIt("EyeBuddyThread.run: tick");

            // Per-tick reset so each scan counts frames and decides on a face from scratch.
            frameCounter = 0;
            tickCode = EyeBuddyApp.TICK_CHECK_OK;
            faceDetected = false; // face is not detected

            // if we should stop or not now
            // for BuddyApp or if we should keep holding the screen on
            if ( previewHandler == null )
            {
                // check to see if we should hold screen on or proceed with face detection
                tickCode = mainApp.tickCheck();
                // a touch since the last tick keeps the screen on in place of a scan
                if ( tickCode == EyeBuddyApp.TICK_CHECK_OK && isTouchDetected() ) tickCode = com.bratelix.android.eyebuddy.v2.EyeBuddyApp.TICK_CHECK_TOUCH;
                // Only TICK_CHECK_OK goes on to scan. SLEEP skips the scan and drops any power lock,
                // ON keeps the screen on without scanning, and any other value skips the scan
                // without changing the stage. In preview mode tickCheck() is not called and
                // tickCode stays TICK_CHECK_OK.
                switch (tickCode)
                {
                    case EyeBuddyApp.TICK_CHECK_SLEEP:
                        mainApp.showNotify(EyeBuddyApp.NOTIFY_CAT_SLEEPING, mainApp.getString(R.string.due_to_app_binding));
                        setRunStage(RUN_STAGE_APP_DISABLED);
                        // The lock is dropped so the screen can time out while the application is
                        // disabled.
                        if ( powerLock != null ) freePowerLock(); // make sure we don't hold the lock
                        sendState(EyeBuddyFragmentService.CB_MSG_SLEEP);
                        break;

                    case EyeBuddyApp.TICK_CHECK_ON:
                        // Keeps the screen on without a camera scan, as the TOUCH and RUN_BY_USER
                        // cases do with their own notification and message.
                        keepScreenOnTick(EyeBuddyApp.NOTIFY_CAT_SUN, EyeBuddyFragmentService.CB_MSG_SUN);
                        break;

                    case com.bratelix.android.eyebuddy.v2.EyeBuddyApp.TICK_CHECK_TOUCH:
                        keepScreenOnTick(com.bratelix.android.eyebuddy.v2.EyeBuddyApp.NOTIFY_CAT_TOUCH_DETECTED, EyeBuddyFragmentService.CB_MSG_TOUCH_DETECTED);
                        break;

                    case com.bratelix.android.eyebuddy.v2.EyeBuddyApp.TICK_CHECK_RUN_BY_USER:
                        keepScreenOnTick(com.bratelix.android.eyebuddy.v2.EyeBuddyApp.NOTIFY_CAT_USER_DETECTED, EyeBuddyFragmentService.CB_MSG_RUN_BY_USER);
                        break;

                    default:
                        break;
                }

				// The proximity check runs only when the tick would scan; turning tickCode into
				// SLEEP skips the scan, and the PROX_CLOSED stage lets proxSensorOpened() end the
				// following pause early.
				if ( tickCode == EyeBuddyApp.TICK_CHECK_OK )
				{
					// skip the scan while the proximity sensor is closed
					if ( isProxSensorClosed() )
					{
						tickCode = EyeBuddyApp.TICK_CHECK_SLEEP;
						setRunStage(RUN_STAGE_PROX_CLOSED);
						if ( powerLock != null ) freePowerLock();
						sendState(EyeBuddyFragmentService.CB_MSG_PROXY_CLOSED);
					}

                }
            }

            // In preview mode tickCode is still TICK_CHECK_OK here, so every tick scans.
            if ( tickCode == EyeBuddyApp.TICK_CHECK_OK )
            {
                sendState(EyeBuddyFragmentService.CB_MSG_BEGIN_SCAN);

                // connect lux sensor if needed
                synchronized (detectionDetailsLock)
                {
                    // The light sensor is used only in AUTO mode and is disconnected after the
                    // scan; until its first reading arrives the value is invalid and frames are
                    // not normalized.
                    if ( normalizeHistMode == EyeBuddyApp.HIST_NORMALIZE_AUTO )
                    {
                        sensorLuxConnect();
                    }
                }

                // The whole open and setup sequence runs under cameraLock so onGotFrame cannot
                // hand a buffer to a camera that is half set up or being closed.
                synchronized (cameraLock)
                {
                    try
                    {
                        // Camera.open() throws a RuntimeException when the camera is unavailable,
                        // which is recorded as busy.
                        androidCamera = Camera.open( EyeBuddyApp.getFrontCameraId() );
                        setRunStage(RUN_STAGE_CAMERA_OPENED);
                    }
                    catch (RuntimeException rte)
                    {
                        setRunStage(RUN_STAGE_CAMERA_BUSY);
                        mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.run: camera busy (" + rte.getMessage() + ")");
                    }

                    if ( isRunStage(RUN_STAGE_CAMERA_OPENED) )
                    {
                        try
                        {
                            // A failure to lock is treated like a busy camera and the camera is
                            // closed again at once.
                            androidCamera.lock();
                        }
                        catch (RuntimeException rte)
                        {
                            setRunStage(RUN_STAGE_CAMERA_BUSY);
                            mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.run: camera busy when trying to lock (" + rte.getMessage() + ")");
                        }
                        if ( isRunStage(RUN_STAGE_CAMERA_BUSY) )
                        {
                            closeCamera();
                        }
                    }

                    // Breaking here leaves the lock and the loop; the teardown after the loop
                    // closes a camera still open.
                    if ( isThreadShouldStop() ) break; // we need exit ASAP

                    if ( isRunStage(RUN_STAGE_CAMERA_OPENED) )
                    {
                        if ( mainApp.isNullSurfacePreview() )
                        {
                            mainApp.LogIt("EyeBuddyThread.run: null surface preview");
                        }
                        else
                        {
                            if ( !showSurfaceView() )
                            {
                                setRunStage(RUN_STAGE_SURFACE_CREATION_FAILED);
                            }
                        }
                    }

                    if ( isRunStage(RUN_STAGE_CAMERA_OPENED) )
                    {
                        // check to see if we need to recalculate preview resolution
                        if ( mainApp.getDesiredPreviewCx() != cameraCxLimit )
                        {
                            mainApp.LogIt("EyeBuddyThread.run, cameraCxLimit changed from " + cameraCxLimit + " to "
                                    + mainApp.getDesiredPreviewCx());
                            cameraCxLimit = mainApp.getDesiredPreviewCx();
                            cameraFirstOpen = true;
                            outputBitmap = null;
                        }

                        // need recalculating?
                        if ( cameraFirstOpen )
                        {
                            cameraFirstOpen = false;

                            // calculate frame sizes to be used with this device
                            calculatePreviewSizes();

                            // allocate preview buffer to fit that size
                            allocateFrameBuffer();

                            // set stroke widths
                            paintFaceAlt.setStrokeWidth(cameraCX < 640 ? 2 : 4); // hardcode offset value
                            paintEyes.setStrokeWidth(cameraCX < 640 ? 2 : 4);

                            // Half the side of the square drawn at each Android face mid point.
                            midPointRadius = cameraCX < 640 ? 4 : 8; // hardcode offset value
                        }

                        // setup camera device with currently set shooting parameters 
                        if ( setupCamera(surfaceHolder) )
                        {
                            setRunStage(RUN_STAGE_CAMERA_TUNED);
                        }
                        else
                        {
                            setRunStage(RUN_STAGE_CAMERA_SETUP_ERROR);
                        }
                    }
                }

                // Setup and surface failures end the thread, unlike a busy camera, which is
                // retried after a 1000 ms pause.
                if ( isRunStage(RUN_STAGE_CAMERA_SETUP_ERROR) )
                {
                    closeCamera();
                    showErrorMsg(mainApp.getString(R.string.camera_setup_error), true);
                    break;
                }

                if ( isRunStage(RUN_STAGE_SURFACE_CREATION_FAILED) )
                {
                    closeCamera();
                    showErrorMsg(mainApp.getString(R.string.surface_creation_failed), true);
                    break;
                }

                if ( isThreadShouldStop() ) break; // we need exit ASAP

                // A busy camera was already closed above, and the stage stays BUSY, which gives
                // the short pause below.
                if ( isRunStage(RUN_STAGE_CAMERA_BUSY) )
                {
                    showErrorMsg( mainApp.getString(R.string.camera_is_busy), true);
                }
                else
                {
                    try
                    {
                        synchronized ( cameraLock )
                        {
                            androidCamera.startPreview(); // start camera preview
                            // Set right after startPreview() under cameraLock; onPreviewFrame
                            // moves it on when the first frame arrives.
                            setRunStage(RUN_STAGE_WAITING_FIRST_FRAME); // thread will set it to RUN_STAGE_WAITING_FRAMES when first frame arrives
                        }
                    }
                    catch (RuntimeException e)
                    {
                        setRunStage(RUN_STAGE_CAMERA_START_PREVIEW_FAILED);
                        mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.setupCamera: startPreview failed (" + e.getMessage() + ")");
                        showErrorMsg("startPreview() failed", true);
                    }

                    // Waits up to 4000 ms for the first frame; onPreviewFrame or stopBuddyThread()
                    // ends the wait early.
                    if ( isRunStage(RUN_STAGE_WAITING_FIRST_FRAME) && !isThreadShouldStop() )
                    {
                        synchronized ( commonWaitLock )
                        {
                            try
                            {
                                mainApp.LogIt("EyeBuddyThread.run: before wait0");
                                commonWaitLock.wait(4000);
                                mainApp.LogIt("EyeBuddyThread.run: after wait0");
                            }
                            catch (InterruptedException e) { }
                        }
                    }

                    // app should be in RUN_STAGE_WAITING_FRAMES if frames came ok
                    if ( isRunStage(RUN_STAGE_WAITING_FIRST_FRAME) && !isThreadShouldStop() )
                    {
                        mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.run: timeout during wating first frame");
                        showErrorMsg(mainApp.getString(R.string.camera_first_frame_timeout), true);
                    }

                    // Waits without a timeout until onGotFrame ends the scan or a stop is
                    // requested; in preview mode only a stop ends it.
                    if ( isRunStage(RUN_STAGE_WAITING_FRAMES) && !isThreadShouldStop() )
                    {
                        synchronized ( commonWaitLock )
                        {
                            try
                            {
                                mainApp.LogIt("EyeBuddyThread.run: before wait1");
                                commonWaitLock.wait();
								// DONE is set whatever woke the wait, which selects the full scan
								// interval for the pause.
								setRunStage(RUN_STAGE_DONE);
                                mainApp.LogIt("EyeBuddyThread.run: after wait1");
                            }
                            catch (InterruptedException e) { }
                        }
                    }

                    // The camera, the overlay and the light sensor are released after every scan
                    // that got as far as starting the preview.
                    closeCamera();

                    if ( surfaceVisible ) hideSurfaceView();
                    sensorLuxDisconnect();
                }
            }

            // The pause is skipped when stopping and in preview mode, where the next scan starts
            // straight away.
            if ( !isThreadShouldStop() && previewHandler == null )
            {
                if ( isRunStage(RUN_STAGE_WAITING_FIRST_FRAME) )
                {
                    mainApp.LogIt("EyeBuddyThread.run: first frame not gathered, skip wait2");
                }
                else
                {
                    synchronized ( commonWaitLock )
                    {
                        long waitTicks;

                        try
                        {
                            // Uses the application's scan interval after a finished scan, a
                            // disabled app, a screen-on tick or a closed proximity sensor, and
                            // 1000 ms after a busy camera or a failed preview start. Other tick
                            // codes leave the stage of the previous tick, which then decides.
                            waitTicks = ( isRunStage(RUN_STAGE_DONE) || isRunStage(RUN_STAGE_APP_DISABLED) 
                                    || isRunStage(RUN_STAGE_SCREEN_ON) || isRunStage(RUN_STAGE_PROX_CLOSED) )
                                    ? mainApp.getFaceScanInterval() 
                                    : 1000;
    
                            mainApp.LogIt("EyeBuddyThread.run: before wait2, waitTime = " + waitTicks);
                            // Published before the state message, so a receiver calling
                            // getRunStage() already sees RUN_STAGE_MAIN_WAIT.
                            synchronized (runStageLock)
                            {
                                mainWaitTime = waitTicks;
                                mainWaitStartTime = SystemClock.elapsedRealtime();
                                mainWaitRunning = true;
                            }
                            sendState(EyeBuddyFragmentService.CB_MSG_BEGIN_WAIT);
                            // Ended early by stopBuddyThread(), or by proxSensorOpened() when the
                            // stage is DONE or PROX_CLOSED.
                            commonWaitLock.wait(waitTicks);
                            mainApp.LogIt("EyeBuddyThread.run: after wait2");
                        }
                        catch (InterruptedException e)
                        {
                        }
                        // Cleared on every path out of the wait, including an interrupt.
                        synchronized (runStageLock)
                        {
                            mainWaitRunning = false;
                        }
                        sendState(EyeBuddyFragmentService.CB_MSG_END_WAIT);
                    }
                }
            }
        }

        // Teardown releases sensors, the touch detector, the wake lock, any camera and the overlay
        // before clearing buddyThread, so isBuddyThreadRunning() turns false only after them.
        sensorLuxDisconnect();
	    sensorProxDisconnect();
	    // Disabling leaves the detector object in place for the next start.
	    touchDetectorConnect(false);

        if ( powerLock != null ) freePowerLock();

        if (androidCamera != null)
        {
            mainApp.LogIt(EyeBuddyLogger.LOG_CAT_WARN, "EyeBuddyThread.run: camera left opened, trying to close");
            closeCamera();
        }

        if (surfaceVisible)
        {
            mainApp.LogIt(EyeBuddyLogger.LOG_CAT_WARN, "EyeBuddyThread.run: surface left created, trying to delete");
            hideSurfaceView();
        }

        synchronized ( buddyThreadLock )
        {
            buddyThread = null;
        }

        // Only a requested stop is notified; stopBuddyThread() is waiting on commonWaitLock for
        // this, while exits after an error have no waiter.
        if ( isThreadShouldStop() )
        {
            mainApp.LogIt("EyeBuddyThread.run: threadShouldStop");
            synchronized ( commonWaitLock )
            {
                commonWaitLock.notify();
            }
        }
        
        sendState(EyeBuddyFragmentService.CB_MSG_STOPPED);
        mainApp.LogIt("EyeBuddyThread().run() exited");
    }
    
    ///////////////////////////////////////////////////////////////////////////
    private int midPointRadius;
    
    /**
     * Reads the buffer as groups of x, y, width and height and skips any group with a negative
     * value; for example 10, 20, 30, 40 draws the rectangle from (10, 20) to (40, 60).
     */
    private void drawRectsOnCanvas(int[] buffer, Paint paint)
    {
        Rect rect = new Rect();
        
        int count = buffer.length/4;
        for (int i = 0; i < count; i++)
        {
        	int ptr = 4 * i;
        	if ( buffer[ptr+0] >= 0 && buffer[ptr+1] >= 0 && buffer[ptr+2] >= 0 && buffer[ptr+3] >= 0 )
        	{
        		rect.set(buffer[ptr+0],  buffer[ptr+1], buffer[ptr+0]+buffer[ptr+2], buffer[ptr+1]+buffer[ptr+3]);
        		outputCanvas.drawRect(rect, paint);
        	}
        }
    }
    
    /**
     * Draws a filled square of side 2 * midPointRadius centred on each face's mid point; only the
     * first numFaces entries hold results from the last findFaces() call.
     */
    private void drawFacesOnCanvas(int numFaces)
    {
        if ( numFaces < 1 ) return;

        android.graphics.PointF midPoint = new android.graphics.PointF();
        android.graphics.RectF rect = new android.graphics.RectF();

        for (int i = 0; i < numFaces; i ++)
        {
            FaceDetector.Face currentFace = nativeFaces[ i ];

			currentFace.getMidPoint(midPoint);
			rect.left = midPoint.x-midPointRadius;
			rect.top = midPoint.y-midPointRadius;
			rect.right = midPoint.x+midPointRadius;
			rect.bottom = midPoint.y+midPointRadius;
			outputCanvas.drawRect(rect, paintFaceNative); // square marker at face mid point
        }
    }

    /**
     * Runs detection on one raw frame into outputBitmap: the native call rotates and scans with
     * the cascades, the Android detector may add its own count, and any positive total marks the
     * face as detected. In preview mode it also draws the results and posts the bitmap.
     */
    private void processFrame2(byte[] cameraRaw)
    {
        int detectResult = 0, detectResultAll = 0, nativeFacesDetected = 0;
        boolean newPicture = false;

        calculateRotationAngle();

        // Calculate transposing flag
        boolean newTransMat = ( rotationAngle == 90.0f || rotationAngle == 270.0f );

        // A transposed frame swaps the bitmap's sides, for example a 320x240 preview at 90 degrees
        // gives a 240x320 bitmap; the FaceDetector is rebuilt too because it needs the bitmap's
        // exact size.
        if ( outputBitmap == null || newTransMat != transMat )
        {
            transMat = newTransMat;
            mainApp.LogIt("EyeBuddyThread.processFrame2: creating new bitmap and detector, transMat = " + transMat);
            mainApp.LogIt("EyeBuddyThread.processFrame2: size = " + (transMat?cameraCY:cameraCX) + ", " +  (transMat?cameraCX:cameraCY));

            // RGB_565 is the only bitmap format FaceDetector.findFaces() accepts.
            outputBitmap = Bitmap.createBitmap( transMat?cameraCY:cameraCX, transMat?cameraCX:cameraCY, Bitmap.Config.RGB_565);
            outputCanvas = new Canvas( outputBitmap );
            nativeFaceDetector = new FaceDetector( transMat?cameraCY:cameraCX, transMat?cameraCX:cameraCY, 2); // max faces
            newPicture = true;
        }

        synchronized (detectionDetailsLock)
        {
            // All settings are read under detectionDetailsLock, so one frame uses one consistent
            // set and the setters wait until the frame is done.
            if ( !isThreadShouldStop() )
            {
                boolean normalizeHist;
                switch (normalizeHistMode)
                {
                    case EyeBuddyApp.HIST_NORMALIZE_OFF:
                        normalizeHist = false;
                        break;

                    case EyeBuddyApp.HIST_NORMALIZE_ON:
                        normalizeHist = true;
                        break;

                    case EyeBuddyApp.HIST_NORMALIZE_AUTO: // depends on the light level
                        // With a threshold of 10, a reading of 4 turns normalization on, 25 leaves
                        // it off, and no reading yet leaves it off.
                        normalizeHist = sensorLuxValueValid && sensorLuxValue < normalizeLowThreshold;
                        break;

                    default:
                        normalizeHist = false;
                        break;
                }

                // A disabled or missing cascade is passed as address 0; in scan mode the result
                // arrays are null with length 0, so only the count comes back.
                detectResultAll = detectResult = EyeBuddyThreadHelper.processFrameLowLevel2(cameraRaw, cameraCX, cameraCY,
                        rotationAngle, (!faceDetectEnabled||cascadeFaces==null)?0:cascadeFaces.getNativeObjAddr(), faceDetectSize,
                        (!eyesDetectEnabled||cascadeEyes==null)?0:cascadeEyes.getNativeObjAddr(), eyesDetectSize,
                        outputBitmap, normalizeHist,
                        (previewHandler==null)?null:openCvFaces, (previewHandler==null)?0:openCvFaces.length,
                        (previewHandler==null)?null:openCvEyes, (previewHandler==null)?0:openCvEyes.length,
                        (previewHandler!=null), mainApp.getApplicationContext() );
            }

            // In scan mode the Android detector is a fallback for frames where the cascades found
            // nothing; in preview mode it runs on every frame.
            if ( !isThreadShouldStop() && nativeFaceDetectEnabled && nativeFaceDetector != null && (previewHandler != null || detectResult == 0) )
            {
                nativeFacesDetected = nativeFaceDetector.findFaces(outputBitmap, nativeFaces);
                detectResultAll += nativeFacesDetected;
            }
        }

        // Any positive count from either detector marks the tick as having seen a face.
        if ( !faceDetected && (detectResultAll > 0) )
        {
            faceDetected = true;
        }

        if ( !isThreadShouldStop() && previewHandler != null )
        {
            // paint face rectangle on bitmap
            if ( nativeFaceDetectEnabled ) drawFacesOnCanvas(nativeFacesDetected);
            if ( faceDetectEnabled ) drawRectsOnCanvas(openCvFaces, paintFaceAlt);
            if ( eyesDetectEnabled ) drawRectsOnCanvas(openCvEyes, paintEyes);

            // post message on dial
            previewHandler.obtainMessage(newPicture ? EyeBuddyFragmentPreview.PREVIEW_MSG_PICTURE : EyeBuddyFragmentPreview.PREVIEW_MSG_INVALIDATE, cameraCX, cameraCY,
                    newPicture?outputBitmap:null).sendToTarget();
            
            // native code marks a remote exception with these values in the first face slot
        	if ( openCvFaces[0] == -201 && openCvFaces[1] == -202 )
        	{
        		previewHandler.obtainMessage(EyeBuddyFragmentPreview.PREVIEW_MSG_TAMPERED).sendToTarget();
        	}
        }
    }
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mainApp.LogIt("EyeBuddyThread.surfaceChanged");        
    }

    /**
     * Called on the main thread after the overlay is added; setting the flag and notifying under
     * surfaceLock releases showSurfaceView().
     */
    public void surfaceCreated(SurfaceHolder holder) {
        mainApp.LogIt("EyeBuddyThread.surfaceCreated");        
        synchronized ( surfaceLock )
        {
            surfaceCreated = true;
            surfaceLock.notify();
        }
    }

    /**
     * Only the flag is cleared; nothing waits for the destruction.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        mainApp.LogIt("EyeBuddyThread.surfaceDestroyed");        
        synchronized ( surfaceLock )
        {
            surfaceCreated = false;
        }
    }
	
	private static final String powerLockTag = "HoldScreenOnPowerLock";
	
    /**
     * With recreate false and a lock present it does nothing. Otherwise the new lock is acquired
     * before the old one is released, so the screen is never left without a lock in between, and
     * the old lock is released until no hold remains.
     */
    private void createPowerLock(boolean recreate, boolean acquire)
    {
        if ( !recreate && powerLock != null )
        {
            mainApp.LogIt(EyeBuddyLogger.LOG_CAT_WARN, "EyeBuddyThread.createPowerLock: already created");
        }
        else
        {
            // Bright screen lock that turns the screen on when acquired and keeps it on for a
            // while after release.
            PowerManager.WakeLock newLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                powerLockTag);

            if ( acquire )
            {
                newLock.acquire();
            }

            if ( powerLock != null )
            {
                while (powerLock.isHeld()) powerLock.release();
            }

			powerLock = newLock;
            mainApp.LogIt("EyeBuddyThread.createPowerLock: powerLock created, acquire = " + acquire);
        }
    }

    /**
     * Wake locks count each acquire, so release() repeats until the lock is no longer held before
     * the reference is dropped.
     */
    private void freePowerLock()
    {
        if ( powerLock != null )
        {
            while (powerLock.isHeld()) powerLock.release();
			powerLock = null;
            mainApp.LogIt("EyeBuddyThread.freePowerLock: powerLock freed");
        }
    }
    
    /**
     * Marks the lux value invalid before registering, so a reading from an earlier scan is not
     * reused; a device without a light sensor leaves it invalid for good, and AUTO then never
     * normalizes.
     */
    private void sensorLuxConnect()
    {
        if ( sensorManager != null && sensorLux == null )
        {
            synchronized (detectionDetailsLock)
            {
                sensorLuxValueValid = false;
            }
            sensorLux = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if ( sensorLux != null )
            {
                boolean result = sensorManager.registerListener(this, sensorLux, SensorManager.SENSOR_DELAY_NORMAL);
                mainApp.LogIt("EyeBuddyThread.sensorLuxConnect(), connected, result = " + result);
            }
        }
    }

    /**
     * The value is invalidated even when no sensor was connected.
     */
    private void sensorLuxDisconnect()
    {
        if ( sensorManager != null && sensorLux != null )
        {
            sensorManager.unregisterListener(this, sensorLux);
            sensorLux = null;
            mainApp.LogIt("EyeBuddyThread.sensorLuxDisconnect(), disconnected");
        }
        
        synchronized (detectionDetailsLock)
        {
            sensorLuxValueValid = false;
        }
    }

    /**
     * State starts UNKNOWN, counted as not closed, until the first reading arrives in
     * onSensorChanged().
     */
    private void sensorProxConnect()
    {
        if ( sensorManager != null && sensorProx == null )
        {
            sensorProx = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if ( sensorProx != null )
            {
                synchronized ( sensorProxLock )
                {
                    sensorProxState = SENSOR_PROX_STATE_UNKNOWN;
                }
                boolean result = sensorManager.registerListener(this, sensorProx, SensorManager.SENSOR_DELAY_NORMAL);
                mainApp.LogIt("EyeBuddyThread.sensorProxConnect(), connected, result = " + result);
            }
        }
    }

    /**
     * Unregisters, and if the sensor last read closed while the thread runs, wakes the pause
     * between ticks so scanning can resume at once; the state then returns to UNKNOWN.
     */
    private void sensorProxDisconnect()
    {
        if ( sensorManager != null && sensorProx != null )
        {
            sensorManager.unregisterListener(this, sensorProx);

            // if proximity was closed and now it's disabled and thread is running - we call proxSensorOpened()
            if ( sensorProxState == SENSOR_PROX_STATE_CLOSED && isBuddyThreadRunning() && !isThreadShouldStop() )
            {
                proxSensorOpened();
            }

            synchronized ( sensorProxLock )
            {
                sensorProxState = SENSOR_PROX_STATE_UNKNOWN;
            }

            sensorProx = null;
            mainApp.LogIt("EyeBuddyThread.sensorProxDisconnect(), disconnected");
        }
    }

	/**
	 * True only when a proximity mode is active and the last reading was closed; UNKNOWN counts as
	 * open.
	 */
	private boolean isProxSensorClosed()
	{
		boolean result;

		synchronized ( sensorProxLock )
		{
			result = ( sensorProxMode != EyeBuddyApp.PROX_MODE_CLOSE_NONE && sensorProxState == SENSOR_PROX_STATE_CLOSED );
		}

		return result;
	}

	/**
	 * Does not touch the cycle; the next tick sees the closed sensor and skips its scan. In scan
	 * mode, outside a screen-on tick, it shows the sleeping notice and drops any wake lock.
	 */
	private void proxSensorClosed()
	{
		mainApp.LogIt("EyeBuddyThread.proxSensorClosed()");
		if ( previewHandler == null && !isRunStage(RUN_STAGE_SCREEN_ON) )
		{
			mainApp.showNotify(EyeBuddyApp.NOTIFY_CAT_SLEEPING, "due to proximity sensor");
            if ( powerLock != null ) freePowerLock();
		}
	}

	/**
	 * Ends the pause between ticks early only in scan mode and only after a finished scan or a
	 * tick skipped for a closed sensor; runStage still holds that outcome during the pause.
	 */
	private void proxSensorOpened()
	{
		mainApp.LogIt("EyeBuddyThread.proxSensorOpened()");
		if ( previewHandler == null && !isThreadShouldStop() && (isRunStage(RUN_STAGE_DONE) || isRunStage(RUN_STAGE_PROX_CLOSED)) )
		{
			synchronized (commonWaitLock)
			{
				commonWaitLock.notify();
			}
		}
	}

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    /**
     * Stores each light reading for AUTO normalization, and turns each proximity reading into
     * opened or closed against the threshold, calling the closed or opened handler only when the
     * state changes.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        int currentType = event.sensor.getType();
        switch (currentType)
        {
            case Sensor.TYPE_LIGHT:
                synchronized (detectionDetailsLock)
                {
                    sensorLuxValue = event.values[0];
                    sensorLuxValueValid = true;
                }
                break;

			case Sensor.TYPE_PROXIMITY:
				int newState;
				synchronized (sensorProxLock)
				{
					// While no proximity mode is set readings are ignored; this break leaves the
					// switch and the lock.
					if ( sensorProxMode == EyeBuddyApp.PROX_MODE_CLOSE_NONE ) break;
					newState = event.values[0] < sensorProxThreshold ? SENSOR_PROX_STATE_CLOSED : SENSOR_PROX_STATE_OPENED;
					// In preview mode every reading is posted, with the raw value, even when the
					// state has not changed.
					if ( isBuddyThreadRunning() && previewHandler != null )
					{
						previewHandler.obtainMessage(EyeBuddyFragmentPreview.PREVIEW_MSG_PROX_STATE_CHANGED, newState, 0, Float.valueOf(event.values[0])).sendToTarget();
					}
					// A repeated state triggers neither handler.
					if ( newState == sensorProxState ) break;
					sensorProxState = newState;
					if ( sensorProxState == SENSOR_PROX_STATE_CLOSED && isBuddyThreadRunning() )
					{
						proxSensorClosed();
					}
					if ( sensorProxState == SENSOR_PROX_STATE_OPENED && isBuddyThreadRunning() )
					{
						proxSensorOpened();
					}
				}
				break;
        }
    }

}
