package blocks.gphone.main;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * A row of the avatar file browser: its text and icon. A thumbnail set with setIcon replaces the
 * icon until clearIcon puts the first icon back.
 */
public class FileItem implements Comparable<FileItem> {

	private String text_;
	private Drawable baseIcon_;
	private Drawable icon_;
	/**
	 * Only stored and returned here; setIcon and clearIcon leave it alone.
	 */
	private boolean iconUpdated_;

	public FileItem(String text, Drawable icon) {
		text_ = text;
		baseIcon_ = icon;
		icon_ = icon;
	}

	public String getText() {
		return text_;
	}

	public Drawable getIcon() {
		return icon_;
	}

	public void setIcon(Bitmap bm) {
		// A null bitmap leaves the row with no icon at all, not the base icon.
		icon_ = (bm == null) ? null : new BitmapDrawable(bm);
	}

	public void clearIcon() {
		icon_ = baseIcon_;
	}

	public boolean isIconUpdated() {
		return iconUpdated_;
	}

	public void setIconUpdated(boolean iconUpdated) {
		iconUpdated_ = iconUpdated;
	}

	/**
	 * Case-sensitive order by text; a null text throws.
	 */
	public int compareTo(FileItem other) {
		return text_.compareTo(other.getText());
	}
}
