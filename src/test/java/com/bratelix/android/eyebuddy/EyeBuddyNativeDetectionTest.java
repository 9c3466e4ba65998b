/*
 * Runs the native detector on stored test frames the same way the detection thread does. Cascades
 * are loaded once per class from copied files. Each call gets a bitmap sized for the rotated frame
 * and fixed-size arrays for face and eye rectangles. The tests check that a face is found at every
 * right angle, that the face rectangles fall inside the bitmap, and that no face or no cascade
 * gives zero detections.
 */
package com.bratelix.android.eyebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** libeyebuddy through EyeBuddyCascade and EyeBuddyThreadHelper, called as the thread calls it. */
@RunWith(RobolectricTestRunner.class)
public class EyeBuddyNativeDetectionTest {
	private static String faceFile, eyesFile;

	@BeforeClass
	public static void copyCascades() throws Exception {
		faceFile = TestFrames.cascadeFile("face_1.cascade", "face_1.xml.gz");
		eyesFile = TestFrames.cascadeFile("eye_glasses_1.cascade", "eye_1.xml.gz");
	}

	private static int detect(TestFrames frame, int angle, long face, long eyes, int[] faces, int[] eyeRects) {
		// At 90 and 270 degrees the output bitmap swaps width and height, because the frame is
		// turned onto its side.
		boolean turned = angle == 90 || angle == 270;
		Bitmap bitmap = Bitmap.createBitmap(turned ? frame.height : frame.width,
				turned ? frame.width : frame.height, Bitmap.Config.RGB_565);
		return EyeBuddyThreadHelper.processFrameLowLevel2(frame.data, frame.width, frame.height, angle,
				face, 0.25f, eyes, 0.10f, bitmap, false,
				faces, faces.length, eyeRects, eyeRects.length, true, null);
	}

	@Test
	public void findsTheFaceAtEveryAngleWithRectanglesInsideTheBitmap() throws Exception {
		EyeBuddyCascade face = new EyeBuddyCascade(faceFile);
		EyeBuddyCascade eyes = new EyeBuddyCascade(eyesFile);
		assertFalse(face.isEmpty());
		for (int angle = 0; angle < 360; angle += 90) {
			int[] faces = new int[8], eyeRects = new int[8];
			int found = detect(TestFrames.load("face", angle), angle, face.getNativeObjAddr(), eyes.getNativeObjAddr(), faces, eyeRects);
			assertTrue("angle " + angle, found >= 1);
			// 320 wide at 0 and 180 degrees, otherwise 240; the height is 560 minus the width.
			// That gives 320x240 or 240x320, the frame turned as the angle requires.
			int bitmapWidth = angle % 180 == 0 ? 320 : 240, bitmapHeight = 560 - bitmapWidth;
			assertTrue("angle " + angle, faces[0] >= 0 && faces[1] >= 0
					&& faces[0] + faces[2] <= bitmapWidth && faces[1] + faces[3] <= bitmapHeight);
			// A width of at least 60, which is a quarter of the 240 short side.
			assertTrue("face of at least a quarter of 240", faces[2] >= 60);
		}
	}

	@Test
	public void findsNothingWithoutAFaceOrWithoutACascade() throws Exception {
		EyeBuddyCascade face = new EyeBuddyCascade(faceFile);
		int[] faces = new int[8], eyeRects = new int[8];
		assertEquals(0, detect(TestFrames.load("noface", 0), 0, face.getNativeObjAddr(), 0, faces, eyeRects));
		// With no face found, the first slot of the face array holds -1.
		assertEquals(-1, faces[0]);
		// A face cascade address of 0 gives no detections, even on a frame that has a face.
		assertEquals(0, detect(TestFrames.load("face", 0), 0, 0, 0, faces, eyeRects));
	}

	@Test
	public void aMissingFileGivesAnEmptyCascade() {
		assertTrue(new EyeBuddyCascade("/no/such/cascade.xml.gz").isEmpty());
		// Both a path that does not exist and the no-argument constructor give an empty cascade.
		assertTrue(new EyeBuddyCascade().isEmpty());
	}
}
