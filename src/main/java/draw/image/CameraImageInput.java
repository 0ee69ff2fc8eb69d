/*
 * Loads the main_client native library and declares its native InputImage entry.
 */
package draw.image;

public class CameraImageInput {
	public native static boolean InputImage(byte[] data, int []mbuffer, int mw, int mh, String tvtype);

	static {
		System.loadLibrary("main_client");
	}

	public CameraImageInput() {

	}

}
