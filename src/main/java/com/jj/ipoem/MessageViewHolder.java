package com.jj.ipoem;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of a message row, kept as the row's tag, and the row's position.
 */
class MessageViewHolder {
	View convertView;
	ImageView headImg;
	TextView contentView;
	TextView dateView;
	int position;
}
