/*
 * Lays out a FileItem's icon and text side by side. Both are copied in at construction, so later
 * changes to the FileItem show only when setIcon or setText is called with them.
 */
package blocks.gphone.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row showing a FileItem's icon and text.
 */
public class FileItemView extends LinearLayout {

	private ImageView icon_;
	private TextView text_;

	public FileItemView(Context context, FileItem item) {
		super(context);
		setOrientation(HORIZONTAL);
		icon_ = new ImageView(context);
		// Right padding keeps the text 5 px clear of the icon.
		icon_.setPadding(0, 2, 5, 0);
		icon_.setImageDrawable(item.getIcon());
		addView(icon_, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		text_ = new TextView(context);
		text_.setText(item.getText());
		addView(text_, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setText(String text) {
		text_.setText(text);
	}

	public void setIcon(Drawable icon) {
		icon_.setImageDrawable(icon);
	}
}
