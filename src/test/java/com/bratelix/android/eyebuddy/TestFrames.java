/*
 * Builds camera frames for the tests from grey PNG pictures in the test resources, and copies
 * detector cascade assets to files the thread can open by path. load works on an int array of grey
 * values: for quarter turns it first cuts the landscape picture to a portrait one, then turns it a
 * quarter at a time, then packs it as NV21 bytes.
 */
package com.bratelix.android.eyebuddy;

import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

/**
 * Camera frames for tests, made the way a device delivers them: the grey picture turned back by
 * the angle the thread turns frames by, as NV21 (the grey values, then width*height/2 bytes of
 * 128).
 */
public final class TestFrames {
	public final byte[] data;
	public final int width;
	public final int height;

	private TestFrames(byte[] data, int width, int height) {
		this.data = data;
		this.width = width;
		this.height = height;
	}

	/**
	 * A 320x240 camera frame of the picture turned back by the angle. For 90 and 270 the thread's
	 * picture is 240x320: the photo's middle 240 columns, with grey rows above and below.
	 */
	public static TestFrames load(String name, int angle) throws IOException {
		// getPixels returns one value per band per pixel, so the index y * w + x used below holds
		// only for a single-band grey picture.
		Raster raster = ImageIO.read(TestFrames.class.getResource("/frames/" + name + ".png")).getRaster();
		int w = raster.getWidth(), h = raster.getHeight();
		int[] grey = raster.getPixels(0, 0, w, h, (int[]) null);
		// Cuts the w x h picture into an h-wide, w-tall array: each row's middle h columns,
		// starting at (w - h) / 2, go into row y + (w - h) / 2, and the rows above and below stay
		// 128. For 320x240 that copies columns 40 to 279 into rows 40 to 279 of a 240x320 array,
		// leaving rows 0 to 39 and 280 to 319 grey.
		if (angle == 90 || angle == 270) {
			int[] portrait = new int[h * w];
			java.util.Arrays.fill(portrait, 128);
			for (int y = 0; y < h; y++)
				System.arraycopy(grey, y * w + (w - h) / 2, portrait, (y + (w - h) / 2) * h, h);
			grey = portrait;
			int t = w; w = h; h = t;
		}
		// Each pass builds an array h wide and w tall in which output row y, column x takes input
		// row x, column w - 1 - y. Angle 90 turns once and 270 turns three times. The swap keeps w
		// and h as the current width and height, so 240x320 turned once becomes 320x240.
		for (int turn = 0; turn < angle / 90; turn++) { // a quarter turn counterclockwise each
			int[] turned = new int[grey.length];
			for (int y = 0; y < w; y++)
				for (int x = 0; x < h; x++)
					turned[y * h + x] = grey[x * w + (w - 1 - y)];
			grey = turned;
			int t = w; w = h; h = t;
		}
		byte[] nv21 = new byte[w * h * 3 / 2];
		// The first w * h bytes are luma and the remaining w * h / 2 bytes are set to 128. The
		// byte cast wraps grey values above 127 into negative bytes, as NV21 stores them.
		for (int i = 0; i < nv21.length; i++) nv21[i] = (byte) (i < w * h ? grey[i] : 128);
		return new TestFrames(nv21, w, h);
	}

	/** The asset copied to a file named as the thread names it, for OpenCV to read as gzip. */
	public static String cascadeFile(String asset, String storageName) throws IOException {
		// Every call gets a fresh temporary directory. The source path is relative to the working
		// directory, so the copy needs the project root as working directory.
		File dir = Files.createTempDirectory("cascades").toFile();
		File file = new File(dir, storageName);
		Files.copy(new File("src/main/assets", asset).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return file.getAbsolutePath();
	}

}
