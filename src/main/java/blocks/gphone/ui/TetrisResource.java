package blocks.gphone.ui;

import android.graphics.Bitmap;

import java.util.Hashtable;

/**
 * The scaled cell bitmaps of one board, by image name (prefix + id).
 */
public class TetrisResource {

	private Hashtable<String, Bitmap> images_ = new Hashtable<String, Bitmap>();

	/**
	 * A second put with the same name replaces the bitmap; Hashtable throws on a null name or
	 * bitmap.
	 */
	public void putImage(String name, Bitmap bmp) {
		images_.put(name, bmp);
	}

	/**
	 * Null when no image has that name.
	 */
	public Bitmap getImage(String name) {
		return images_.get(name);
	}
}
