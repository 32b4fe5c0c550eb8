/*
 * Lets the user write a poem with a title and body, optionally pick and crop a background picture,
 * preview it, and publish it to the server. The cropped picture is kept only as compressed bytes
 * in currentBackground, and whether those bytes exist decides which upload path rightBtnClicked
 * takes. Both uploads use the tag "post_poem", so the same success and failure callbacks handle
 * either one. Leaving through the title bar's back action or the hardware back key asks for
 * confirmation whenever either field still holds non-blank text.
 */
package com.jj.ipoem;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.solrimex.R;

import com.jj.base.activity.BaseActivity;
import com.jj.base.common.CThemeManager;
import com.jj.ipoem.data.CPoemItem;
import com.jj.ipoem.data.CUser;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.ByteArrayBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;
import com.soundcloud.android.crop.Crop;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import it.gmariotti.android.example.colorpicker.calendarstock.ColorPickerSwatch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishActivity extends BaseActivity implements View.OnClickListener,
		ISimpleDialogListener {
	private EditText titleEdit;
	private EditText contentEdit;
	@SuppressWarnings("unused")
	private int mSelectedColorCal0 = 0x0;
	/**
	 * Compressed JPEG bytes of the last successful crop; null until handleCrop succeeds, and
	 * passed as-is to the preview screen.
	 */
	private byte[] currentBackground = null;
	private int currentTextColor = Color.parseColor("#000000");

	ColorPickerSwatch.OnColorSelectedListener colorcalendarListener = new ColorPickerSwatch.OnColorSelectedListener() {

		@Override
		public void onColorSelected(int color) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_publish);
		titleEdit = (EditText) findViewById(R.id.editTitle);
		contentEdit = (EditText) findViewById(R.id.editContent);
		findViewById(R.id.layout_content).setOnClickListener(this);
		findViewById(R.id.previewBtn).setOnClickListener(this);
		findViewById(R.id.backgroundBtn).setOnClickListener(this);
		titleManager.setTitle(R.string.text_publish);
		titleManager.showBackwardView(CThemeManager.backImg, true);
		titleManager.showForwardView(CThemeManager.getIcon("publish_now.png"),
				true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the content area outside the text fields hides the soft keyboard.
		case R.id.layout_content: {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		}
		case R.id.backgroundBtn:  
			onBackgroundBtn();
			break;
		case R.id.previewBtn:
			onPreviewBtn();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * Builds a CPoemItem from the raw, untrimmed field text and hands it, with the background
	 * bytes (possibly null), to DetailActivity under the keys "poemitem" and "bitmap".
	 */
	protected void onPreviewBtn() {
		ImageView imagebtn = (ImageView)findViewById(R.id.previewBtn);
		int color = imagebtn.getDrawingCacheBackgroundColor();
		CPoemItem item  = new CPoemItem(titleEdit.getText().toString(),contentEdit.getText().toString(),color);
		Intent it = new Intent(PublishActivity.this, DetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("poemitem", item);
		bundle.putByteArray("bitmap", currentBackground);
		it.putExtras(bundle);
		startActivity(it);
	}

	/**
	 * Starts the crop library's image picker; the chosen picture comes back through
	 * onActivityResult.
	 */
	protected void onBackgroundBtn() {
		Crop.pickImage(this);
	}
	
	@Override
	public void rightBtnClicked() {
		// Nothing is sent unless both trimmed fields are non-empty; the user key and name come
		// from the CUser singleton.
		if (checkValidate()) {
			Map<String, String> query = new HashMap<String, String>(); 
			query.put("uk", CUser.getInstance().uk); 
			query.put("author", CUser.getInstance().un);
			query.put("title", titleEdit.getText().toString().trim());
			query.put("content", contentEdit.getText().toString().trim());
			// No background means a plain post to "poems"; a background means a multipart post to
			// the base URL plus "poems2".
			if (currentBackground == null) 
				this.postPoem(query);
			else 
				this.postPoemWithImage(query);
		}
	}

	/**
	 * Checks the title first, so when both fields are blank only the empty-title message appears.
	 */
	private boolean checkValidate() {
		boolean validate = false;
		if (titleEdit.getText().toString().trim().length() == 0) 
			Toast.makeText(PublishActivity.this, R.string.publish_empty_title, Toast.LENGTH_LONG).show();
		else if (contentEdit.getText().toString().trim().length() == 0) 
			Toast.makeText(PublishActivity.this, R.string.publish_empty_content, Toast.LENGTH_LONG).show();
		else 
			validate = true;
		return validate;
	}

	private void postPoem(Map<String, String> query) {
		super.postWebServiceJson("post_poem",  null, "poems",  query);
	}
	
	@SuppressWarnings("deprecation")
	private void postPoemWithImage(Map<String, String> query) {
		// Each text field becomes a UTF-8 part; if one cannot be encoded it is skipped and the
		// rest still go out.
		MultipartEntity entity = new MultipartEntity(); 
		for (Map.Entry<String, String> entry : query.entrySet()) {
			try {
				entity.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} 
		}
		ByteArrayBody bab = new ByteArrayBody(currentBackground, "photo.png");
		entity.addPart("photo", bab);
		
		RequestParams params = new RequestParams();
		params.setBodyEntity(entity);
		
		String url = JJConst.getInstance().getBaseUrl()+"poems2";
		super.simpleWebServiceJson("post_poem", null, HttpRequest.HttpMethod.POST, url, params);
	}
	
	/**
	 * Any parsed response counts as success; the JSON is not inspected before the toast and
	 * closing the screen.
	 */
	@Override
	protected void parseSuccess(String tag, Object param, JSONObject jsonObject)
			throws JSONException, DbException {
		Toast.makeText(PublishActivity.this, "发送成功!", Toast.LENGTH_LONG).show();
		this.finish();
	}

	@Override
	protected void parseFail(String tag, Object param) {
		Toast.makeText(PublishActivity.this, "发送失败!", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void httpFail(String tag, Object param, HttpException exception,
			String e) {
		Toast.makeText(PublishActivity.this, "发送失败!", Toast.LENGTH_LONG).show();
	}
   
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// A picked image goes on to cropping; a cancelled pick is ignored. Crop results go to
		// handleCrop whatever their result code, and it sorts out OK, error and cancel.
		if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
			beginCrop(result.getData());
		} else if (requestCode == Crop.REQUEST_CROP) {
			handleCrop(resultCode, result);
		}
	}

	private void beginCrop(Uri source) {
		// Every crop writes to the same "cropped" file in the cache directory, so each new crop
		// overwrites the last.
		Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
		// An aspect of 720 by 1280 asks for a 9:16 portrait crop.
		Crop.of(source, destination).withAspect(720, 1280).start(this);
	}
	
	@SuppressWarnings("deprecation")
	private void handleCrop(int resultCode, Intent result) {
		// First shows the cropped image as the content background; if it cannot be read, the
		// method returns and currentBackground keeps its old value.
		if (resultCode == RESULT_OK) {
			Drawable drawable = null;
			try {
				Uri output = Crop.getOutput(result);
				InputStream inputStream = getContentResolver().openInputStream(output);
				drawable = Drawable.createFromStream(inputStream, output.toString());
				inputStream.close();
				View view = findViewById(R.id.layout_content);
				view.setBackgroundDrawable(drawable);
			} catch (IOException e) {
				return;
			}
			// Re-encodes the displayed bitmap as JPEG at the configured rate, so what is uploaded
			// and previewed is this recompressed copy, not the cropped file.
			try {
				Bitmap bitmap =  ((BitmapDrawable)drawable).getBitmap();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// JPEG quality 30 keeps the upload small
				bitmap.compress(Bitmap.CompressFormat.JPEG, JJConst.getInstance().image_compress_rate, baos);
				this.currentBackground = baos.toByteArray();
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void leftBtnClicked() {
	    // Same check as the back key in onKeyDown: any non-blank text needs confirmation,
	    // otherwise the screen just closes.
	    String title = titleEdit.getText().toString().trim();
	    String content = contentEdit.getText().toString().trim();
	    if (title.length()>0 || content.length()>0)
	    	showConfirmTip();
	    else
	    	this.finish();
	}


	private void showConfirmTip() {
		// The light theme is set before the dialog is built.
		setTheme(R.style.DefaultLightTheme);
		FragmentManager supportFragmentManager = getSupportFragmentManager();
		SimpleDialogFragment
				.createBuilder(PublishActivity.this, supportFragmentManager,
						PublishActivity.this).setTitle("")
				.setMessage(R.string.publish_exit_tip)
				.setPositiveButtonText(R.string.text_confirm).setRequestCode(42)
				.setNegativeButtonText(R.string.text_cancle)
				.setTag("custom-tag").show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event is consumed; repeated events from a held key go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			String title = titleEdit.getText().toString().trim();
		    String content = contentEdit.getText().toString().trim();
		    if (title.length()>0 || content.length()>0)
		    	showConfirmTip();
		    else
		    	this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Confirming discards the draft by closing the screen; the request code is not checked.
	 */
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		this.finish();
	}

	/**
	 * Cancelling keeps the user on the screen with the text intact.
	 */
	@Override
	public void onNegativeButtonClicked(int requestCode) {

	}

}
