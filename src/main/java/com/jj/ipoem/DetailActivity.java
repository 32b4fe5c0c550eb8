/*
 * Shows one poem with its tags, comments and like and share notifications in a list, either from
 * the server or as a local preview. onCreate takes the poem from the intent or the local database
 * and treats a missing poem id as preview mode. It then wires the send bar, the list, the title
 * and a login broadcast receiver. After that it either fills default tags and a preview comment or
 * requests the poem detail. Server replies come back through parseSuccess, parseFail or httpFail,
 * keyed by the request tag string, and success paths replace or prepend to the shared lists before
 * refreshing the adapter.
 */
package com.jj.ipoem;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.solrimex.R;

import com.jj.base.activity.BaseListActivity;
import com.jj.base.common.BaseApplication;
import com.jj.base.common.CThemeManager;
import com.jj.base.common.ShareManager;
import com.jj.ipoem.data.CComment;
import com.jj.ipoem.data.CMessage;
import com.jj.ipoem.data.CPoemItem;
import com.jj.ipoem.data.CTag;
import com.jj.ipoem.data.CUser;
import com.jj.ipoem.data.IUIProvider;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends BaseListActivity implements
		View.OnClickListener, ISimpleDialogListener, IUIProvider {
	/**
	 * Created in loadListView with this activity and refreshed each time one of the list fields
	 * below is replaced or changed.
	 */
	private DetailAdapter adapter;

	/**
	 * Set in onCreate from the intent, the database or a bare id, then replaced by the first poem
	 * of a detail reply; a null poem id means preview mode.
	 */
	public CPoemItem poemItem = null;
	/**
	 * Filled together with shareArray from the Notifys array of a detail reply, split by message
	 * type; both stay null in preview mode and until that reply arrives.
	 */
	public List<CMessage> goodArray = null;
	public List<CMessage> shareArray = null;
	/**
	 * Holds the nine default titles in preview mode, otherwise the server's Tags.
	 */
	public List<CTag> tagArray = null;
	/**
	 * Starts empty so a successful comment post can prepend to it; preview and detail loads
	 * replace it with a new list.
	 */
	public List<CComment> commentArray = new ArrayList<CComment>();

	/**
	 * Re-runs updateSendBar on the login-success broadcast, so a user who logs in from this screen
	 * can type without reopening it.
	 */
	public class LocalReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(JJConst.getInstance().broadcastLoginSuccessAction)) {
				updateSendBar();
			}
		}
	}

	/**
	 * This same instance is registered in onCreate and unregistered in onDestroy.
	 */
	private LocalReceiver localReceiver = new LocalReceiver();
	
	public boolean isPreviewMode = false;
	private Bitmap currentBackground = null;// 记录当前背景图
	/**
	 * Only read by getFontColor.
	 */
	private int currentTextColor = Color.parseColor("#000000");

	public HashMap<String, String> selectedMap = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, R.layout.activity_detail, false);
		
		poemItem = (CPoemItem) getIntent().getSerializableExtra("poemitem");
		if (poemItem != null) {
			// 判断是预览模式还是正常的数据
			if (poemItem.getStrPoemId() == null) {
				isPreviewMode = true;

				// The preview background arrives as encoded image bytes; without them
				// currentBackground stays null and updateTheme uses the default theme.
				byte[] bitmapdata = getIntent().getByteArrayExtra("bitmap");
				if (bitmapdata!=null) {
					currentBackground = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
				}
			}
		}else{
            // No poem object was passed, so look the id up locally; if nothing is found, an
            // id-only poem is used and its details come from getPoemDetail.
            String poemid = (String)getIntent().getSerializableExtra("poemid");
        	//去数据库中查找数据是否已经被拉取下来了
			try {
				CPoemItem poemitem = getDb().findFirst(Selector.from(CPoemItem.class).where(WhereBuilder.b("strPoemId", "=", poemid)));
				if(poemitem!=null){
					poemItem = poemitem;
				}else{//没查到，构建一个只带id的poem
					poemItem = new CPoemItem(poemid);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}

		}
        
		// The send bar, list adapter and title must exist before the data loads that refresh them;
		// loadMTagTitles must run before loadDefaultArray, which reads mTagTitles.
		loadSendBar();
		updateSendBar();

		loadListView();

		loadTitleManager();
		
		loadMTagTitles();

		loadBroadcastReceiver();
		
		updateTheme();//刷新换肤

		// 预览状态加载默认的tag和comment，否则从网络获取数据
		if (isPreviewMode) {
			loadDefaultArray();
			//获取默认的预览文字
			getPreviewDetail();
		} else {
			getPoemDetail();
		}
	}

	/**
	 * Builds one tag per title in mTagTitles, nine in all, each bound to the poem id, which is
	 * null in preview mode.
	 */
	private void loadDefaultArray() {
		// 构造tag
		tagArray = new ArrayList<CTag>();
		for (int i = 0; i < mTagTitles.length; i++) {
			tagArray.add(new CTag(mTagTitles[i], poemItem.getStrPoemId()));
		}
	}

	@Override
	protected void updateTheme() {
		//预览模式 有背景图
		if(isPreviewMode&&currentBackground!=null){
			CThemeManager.refreshNavi(findViewById(R.id.layout_titlebar));
			Drawable d = new BitmapDrawable(currentBackground);
			CThemeManager.refreshDrawable(findViewById(R.id.layout_content), d);
		}//预览模式 没有背景图
		else if (isPreviewMode&&currentBackground==null) {
			super.updateTheme();
		}
		//普通模式 没有诗词数据
		else if (poemItem == null) {
			super.updateTheme();
		}
		//普通模式
		else {
			String url = poemItem.getStrImageUrl();
			// A null or empty URL, or the literal text "null", counts as no image.
			if (url != null && url.length() != 0 && !url.equals("null")) {
				// 如果内存中存在缓存就用缓存样式，否则就刷新一下主题接着加载背景图
				List<Bitmap> cache = MemoryCacheUtils
						.findCachedBitmapsForImageUri(url, ImageLoader
								.getInstance().getMemoryCache());
				// With a cached bitmap only the navigation bar is refreshed, because
				// loadCustomBackground then applies the cached image to the content; otherwise the
				// default theme is applied first and replaced once the image arrives.
				if (cache != null && cache.size() > 0) {
					CThemeManager.refreshNavi(findViewById(R.id.layout_titlebar));
					loadCustomBackground();
				} else {
					super.updateTheme();
					loadCustomBackground();
				}
			} else {
				super.updateTheme();
			}
		}
	}

	/**
	 * Loads the poem image asynchronously through the shared ImageLoader and sets it as the
	 * content background on completion; a failed load leaves the current theme in place.
	 */
	private void loadCustomBackground() {
		String imageUrl = poemItem.getStrImageUrl();
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.loadImage(imageUrl, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				Drawable d = new BitmapDrawable(loadedImage);
				CThemeManager.refreshDrawable(findViewById(R.id.layout_content),
						d);
			}
		});

	}

	private void loadSendBar() {
		EditText input_sms = (EditText) findViewById(R.id.input_sms);
		input_sms.setOnClickListener(this);
		Button send_sms = (Button) findViewById(R.id.send_sms);
		send_sms.setOnClickListener(this);
	}

	/**
	 * Only a logged-in user can focus the input; a tap from a logged-out user still reaches
	 * onClick, which opens LoginActivity.
	 */
	private void updateSendBar() {
		EditText input_sms = (EditText) findViewById(R.id.input_sms);
		input_sms.setFocusableInTouchMode(CUser.getInstance().isLogIn());
		input_sms.setFocusable(CUser.getInstance().isLogIn());
	}

	private void loadListView() {
		adapter = new DetailAdapter(this);
		adapter.notifyDataSetChanged();
		getListView().setAdapter(adapter);
	}

	private void loadTitleManager() {
		// In preview mode the title is prefixed with the preview label.
		String str = isPreviewMode?getResources().getString(R.string.detail_preview):"";
		titleManager.setTitle(str+poemItem.getStrTitle());
		titleManager.showForwardView(CThemeManager.getIcon("setting.png"), false);
		titleManager.showBackwardView(CThemeManager.backImg, true);
		// 只有指定用户才显示右边功能区
		if (CUser.getInstance().un.equals("user001")) {
			titleManager.showForwardView(R.string.detail_delete, true);
		}
	}

	private void loadBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(JJConst.getInstance().broadcastLoginSuccessAction);
		BaseApplication.getBroadcastManager().registerReceiver(localReceiver,
				intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseApplication.getBroadcastManager().unregisterReceiver(localReceiver);
	}

	/**
	 * 获取诗词详情
	 */
	private void getPoemDetail() {
		// A preview poem has no id to query.
		if (isPreviewMode) {
			return;
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("poemid", poemItem.getStrPoemId());
		map.put("tagsupport", "true");

		// The reply is routed to parseSuccess under the tag "tag_poemdetail", which rebuilds every
		// list.
		super.getWebServiceJson("tag_poemdetail", null, "poemdetail", map);
	}

	/**
	 * Replaces the comments with a single placeholder comment from the current user, with a null
	 * comment id.
	 */
	private void getPreviewDetail() {

		String str = getResources().getString(R.string.detail_preview_comment);
		CComment comment = constructComment(null, str);
		commentArray = new ArrayList<CComment>();
		commentArray.add(0, comment);

		adapter.notifyDataSetChanged();
	}

	public void putAttitude(String poemId, String type) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", type);
		map.put("poemid", poemId);

		super.putWebServiceJson("tag_post_good_bad", null, "poems", map);
	}

	/**
	 * 删除诗词
	 */
	private void deletePoem() {
		if (isPreviewMode) {
			return;
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("un", CUser.getInstance().un);
		map.put("uk", CUser.getInstance().uk);
		map.put("poemid", poemItem.getStrPoemId());

		super.deleteWebServiceJson("tag_delete_poem", null, "poems", map);
	}

	/**
	 * createTag travels as the request param and returns in the callbacks; only "true" triggers
	 * the reload and the toasts, so any other value posts silently. Credentials are added only
	 * when logged in.
	 */
	public void postTag(String poemid, String tagString, String createTag) {
		if (poemid == null || tagString == null) {
			return;
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("poemid", poemid);
		map.put("tag", tagString);
		if (CUser.getInstance().isLogIn()) {
			map.put("uk", CUser.getInstance().uk);
		}
		if (CUser.getInstance().isLogIn()) {
			map.put("un", CUser.getInstance().un);
		}

		super.postWebServiceJson("post_tags", createTag, "tags", map);
	}

	@Override
	protected void parseSuccess(String tag, Object param, JSONObject object)
			throws JSONException, DbException {
		// optBoolean gives false when Error is absent, so such replies are handled as success;
		// replies with Error true are ignored without a message.
		boolean error = object.optBoolean("Error");
		if (!error) {
			if (tag.equals("tag_delete_poem")) {
				Toast.makeText(this, R.string.detail_delete_success,
						Toast.LENGTH_LONG).show();
			} else if (tag.equals("post_tags")) {
				if (param.equals("true")) {
					getPoemDetail();
					Toast.makeText(this, R.string.tag_success,
							Toast.LENGTH_LONG).show();
				}
			} else if (tag.equals("tag_poemdetail")) {
				JSONArray array = object.optJSONArray("Poems");
				JSONObject eachObj = null;
				CComment item;
				// Only the first entry of Poems is used; an empty array keeps the current
				// poemItem.
				if (array.length() > 0) {
					eachObj = (JSONObject) (array.get(0));
					poemItem = new CPoemItem(eachObj);
				}
				array = object.optJSONArray("Comments");
				List<CComment> listComment = new ArrayList<CComment>();
				for (int i = 0; i < array.length(); i++) {
					eachObj = (JSONObject) (array.get(i));
					item = new CComment(eachObj);
					listComment.add(item);
				}
				commentArray = listComment;

				array = object.optJSONArray("Tags");
				List<CTag> listTag = new ArrayList<CTag>();
				for (int i = 0; i < array.length(); i++) {
					eachObj = (JSONObject) (array.get(i));
					CTag tagitem = new CTag(eachObj);
					listTag.add(tagitem);
				}
				tagArray = listTag;
				
				// Notifications whose type is neither goodcount nor sharecount are dropped.
				array = object.optJSONArray("Notifys");
				List<CMessage> listgood = new ArrayList<CMessage>();
				List<CMessage> listshare = new ArrayList<CMessage>();
				for (int i = 0; i < array.length(); i++) {
					eachObj = (JSONObject) (array.get(i));
					CMessage entity = new CMessage(eachObj);
					if (entity.strMessageType.equals("goodcount")) {
						listgood.add(entity);
					}else if(entity.strMessageType.equals("sharecount")){
						listshare.add(entity);
					}
				}
				goodArray = listgood;
				shareArray = listshare;
				
				adapter.notifyDataSetChanged();

			} else if (tag.equals("post_comment")) {
				// The comment content is read from the input box, so the box is cleared only after
				// the comment is built; index 0 puts the newest comment first.
				EditText input_sms = (EditText) findViewById(R.id.input_sms);
				String commentid = object.getString("commentid");
				CComment comment = constructComment(commentid, input_sms
						.getText().toString());
				commentArray.add(0, comment);
				adapter.notifyDataSetChanged();

				input_sms.setText("");

				Toast.makeText(this, R.string.comment_success,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private CComment constructComment(String commentid, String content) {
		// Timestamps are Unix seconds narrowed to int, e.g. 1700000000123 ms becomes 1700000000.
		long currentTimestamp = System.currentTimeMillis() / 1000;
		CComment comment = new CComment(commentid);
		comment.updateat = (int) currentTimestamp;
		comment.createat = (int) currentTimestamp;
		comment.author = CUser.getInstance().un;
		comment.content = content;
		comment.poemid = poemItem.getStrPoemId();
		comment.headurl = CUser.getInstance().headurl;
		comment.nickname = CUser.getInstance().nickname;
		return comment;
	}

	@Override
	protected void parseFail(String tag, Object param) {
		// Reports server-flagged failures for delete, comment and user-created tag requests; other
		// tags fail silently.
		if (tag.equals("tag_delete_poem")) {
			Toast.makeText(this, R.string.detail_delete_fail, Toast.LENGTH_LONG)
					.show();
		} else if (tag == "post_comment") {
			Toast.makeText(this, R.string.comment_fail, Toast.LENGTH_LONG)
					.show();
		} else if (tag.equals("post_tags")) {
			if (param.equals("true")) {
				Toast.makeText(this, R.string.tag_fail, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	@Override
	protected void httpFail(String tag, Object param, HttpException exception,
			String msg) {
		// A network failure on any other tag, including the detail and comment requests, shows the
		// generic network message.
		if (tag.equals("tag_delete_poem")) {
			Toast.makeText(this, R.string.detail_delete_fail, Toast.LENGTH_LONG)
					.show();
		} else if (tag.equals("post_tags")) {
			if (param.equals("true")) {
				Toast.makeText(this, R.string.tag_fail, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this, R.string.text_network_fail, Toast.LENGTH_LONG)
					.show();
		}
	}

	public void loadShareView(View convertView, Integer position) {
		ShareManager.getInstance().loadShareView(this, convertView,position);
	}

	@Override
	public void onClick(View v) {
		// Title bar buttons are handled by the base class.
		switch (v.getId()) {
		case R.id.imagebutton_backward:
		case R.id.button_backward:
		case R.id.imagebutton_forward:
		case R.id.button_forward:
			super.onClick(v);
			break;
		case R.id.send_sms:
			// Logged-out users are sent to LoginActivity instead of posting.
			if (!CUser.getInstance().isLogIn()) {
				Intent it = new Intent(this, LoginActivity.class);
				startActivity(it);
				break;				
			}
			
			EditText input_sms = (EditText) findViewById(R.id.input_sms);
			// Focus is cleared and the keyboard hidden before the empty check, so an empty send
			// also closes the keyboard.
			input_sms.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(input_sms.getWindowToken(), 0);
			if (input_sms.getText().toString().length() == 0) {
				Toast.makeText(this, R.string.comment_empty, Toast.LENGTH_LONG)
						.show();
				break;
			}

			Map<String, String> map = new HashMap<String, String>();
			map.put("uk", CUser.getInstance().uk);
			map.put("author", CUser.getInstance().un);
			map.put("poemid", poemItem.getStrPoemId());
			map.put("content", input_sms.getText().toString());

			// On success, parseSuccess prepends the comment using the returned commentid.
			super.postWebServiceJson("post_comment", null, "comments", map);
			break;
		case R.id.input_sms:
			if (!CUser.getInstance().isLogIn()) {
				Intent it = new Intent(this, LoginActivity.class);
				startActivity(it);
				break;	
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Null until loadMTagTitles runs in onCreate; shared by the preview tags and the picker in
	 * onTag.
	 */
	private String[] mTagTitles = null;

	private void loadMTagTitles() {
		mTagTitles = new String[9];
		mTagTitles[0] = getResources().getString(R.string.detail_tag0);
		mTagTitles[1] = getResources().getString(R.string.detail_tag1);
		mTagTitles[2] = getResources().getString(R.string.detail_tag2);
		mTagTitles[3] = getResources().getString(R.string.detail_tag3);
		mTagTitles[4] = getResources().getString(R.string.detail_tag4);
		mTagTitles[5] = getResources().getString(R.string.detail_tag5);
		mTagTitles[6] = getResources().getString(R.string.detail_tag6);
		mTagTitles[7] = getResources().getString(R.string.detail_tag7);
		mTagTitles[8] = getResources().getString(R.string.detail_tag8);
	}

	/**
	 * Choosing an item posts that title with createTag "true", so success reloads the detail and
	 * shows a toast.
	 */
	public void onTag() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tag_create);
		builder.setItems(mTagTitles, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				String tagString = mTagTitles[item];
				postTag(poemItem.getStrPoemId(), tagString, "true");
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Asks for confirmation: the positive button reaches deletePoem through
	 * onPositiveButtonClicked, while the negative button does nothing. Both callbacks ignore the
	 * request code. The light theme is set before the dialog is built.
	 */
	private void onDelete() {
		setTheme(R.style.DefaultLightTheme);
		FragmentManager fragManager = getSupportFragmentManager();
		SimpleDialogFragment.createBuilder(DetailActivity.this, fragManager,
				DetailActivity.this).setTitle("")
				.setMessage(R.string.detail_delete_tip)
				.setPositiveButtonText(R.string.text_confirm)
				.setRequestCode(42).setNegativeButtonText(R.string.text_cancle)
				.setTag("custom-tag").show();
	}

	@Override
	public void rightBtnClicked() {
		onDelete();
	}

	/*
	 * 删除提示选中之后的回调
	 */
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		deletePoem();
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}

	/**
	 * Always black, the initial value of currentTextColor.
	 */
	@Override
	public int getFontColor() {
		return currentTextColor;
	}

}
