/*
 * Edits one text value: the caller passes a string resource id as "tag" for the field's name and
 * the current text as "value". When the title bar's back button or the device back key closes the
 * screen, the trimmed text is compared with the original and, only if it differs, sent through the
 * application's broadcast manager with the same tag, so the receiver knows which field changed.
 */
package com.jj.ipoem;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;

import cn.solrimex.R;

import com.jj.base.activity.BaseActivity;
import com.jj.base.common.BaseApplication;
import com.jj.base.common.CThemeManager;

public class EditActivity extends BaseActivity
{
	private int nameResource = 1;

	private EditText titleEdit;

	private String value = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.activity_edit);
		
		// Falls back to -1 when no "tag" extra is given; the value is used both as a string
		// resource id for the title and as the tag sent back.
		this.nameResource = this.getIntent().getIntExtra("tag", -1);		
		this.value = this.getIntent().getStringExtra("value");		
		
		titleEdit = (EditText) findViewById(R.id.input);
		titleEdit.setText(value);
		
		titleManager.showBackwardView(CThemeManager.backImg, true);
		titleManager.showForwardView(CThemeManager.getIcon("publish_now.png"), false);
		
		String strTitle = this.getResources().getString(R.string.text_edit);		
		strTitle += " " + this.getResources().getString(this.nameResource);
		
		titleManager.setTitle(strTitle);
	}

	@Override
	public void leftBtnClicked()
	{
		sendBroadCastIfNeeded();
		finish();		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A repeat count of 0 lets a held-down back key close the screen only once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			sendBroadCastIfNeeded();
			finish();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	private void sendBroadCastIfNeeded()
	{
		String outValue = titleEdit.getText().toString().trim();
		// When no "value" extra was given the original is null, so any text, even an empty string,
		// is broadcast.
		if (outValue.equals(value))
		{
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("tag", this.nameResource);
		intent.putExtra("value", outValue);
		intent.setAction(JJConst.getInstance().broadcastEditAction);
		BaseApplication.getBroadcastManager().sendBroadcast(intent);
	}
}
