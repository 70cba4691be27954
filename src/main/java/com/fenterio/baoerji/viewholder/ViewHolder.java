/*
 * Bundles public references to one checkbox, three text views, an image view, a progress bar and a
 * divider view, with no behavior of its own.
 */
package com.fenterio.baoerji.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ViewHolder {
	public CheckBox cb;
	public TextView tvindex;
	public ImageView ivdelete;
	public ProgressBar pb;
	public TextView tvarter;
	public TextView tvname;
	public View devider;
}
