/*
 * Shows the theme backgrounds listed in the asset plist as thumbnails and lets the user pick one.
 * Each list entry is a Dict whose "name" picks its asset folder, and entry i is tied to the
 * ImageView whose id is R.id.imageTemplate1 + i, so the image view ids must be consecutive.
 * onCreate loads the list first because every later step loops over it. A click highlights the
 * chosen thumbnail, recolours the title bar from that entry, saves the theme name in the "theme"
 * preferences, and passes the entry to CThemeManager.
 */
package com.jj.ipoem;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrimex.R;

import com.jj.base.activity.BaseActivity;
import com.jj.base.common.BaseApplication;
import com.jj.base.common.CThemeManager;
import com.jj.base.common.Util;
import com.lidroid.xutils.BitmapUtils;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.util.List;

public class SelectionActivity extends BaseActivity {
	/**
	 * Entries from theme/bgTemplate.plist; their order fixes the index-to-view mapping.
	 */
	private List<PListObject> selectionArray = null;
	/**
	 * Index into selectionArray of the highlighted theme; it stays null until loadCurrentIndex
	 * finds a name equal to CThemeManager's current theme or the user clicks one.
	 */
	private Integer currentIndex;
	
	@Override		
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,R.layout.activity_selection);
		loadPlist();
		loadCurrentIndex();
		loadTitleView();
		loadImages();
		loadListener();
		updateSelectionMark();
		updateSelection();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.selection, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void loadTitleView() {
		titleManager.setTitle(R.string.text_setting_bg);
		titleManager.showBackwardView( CThemeManager.backImg,true);
	}
	
	/**
	 * Previews a theme on this screen: the back icon and content background come from the theme's
	 * folder, and the title bar colour and title text colour come from "navicolor" and
	 * "titlefontcolor", using CThemeManager's defaults when a key is absent. Color.parseColor
	 * throws IllegalArgumentException for a value it cannot parse.
	 */
	private void loadTitleView(PListObject object) {
		Dict dict = (Dict)object;
		String theme = dict.getConfiguration("name").getValue();
		titleManager.setTitle(R.string.text_setting_bg);
		titleManager.showBackwardView( CThemeManager.getIcon("back.png", theme),true);
		String navicolor = dict.getConfigurationString("navicolor", CThemeManager.navicolorDefault);
		String titlefontcolor = dict.getConfigurationString("titlefontcolor", CThemeManager.titlefontcolorDefault);
		findViewById(R.id.layout_titlebar).setBackgroundColor(Color.parseColor(navicolor));
		findViewById(R.id.layout_content).setBackgroundDrawable(CThemeManager.getIcon("bg.png", theme));
		((TextView)findViewById(R.id.text_title)).setTextColor(Color.parseColor(titlefontcolor));
	}
	
	private void loadPlist() {
		selectionArray = Util.readPlistAssets("theme/bgTemplate.plist");
	}
	
	private void loadCurrentIndex() {
		// Stops at the first match, so if two entries share a name the earlier one wins.
		for (int index = 0; index < selectionArray.size(); index++) {
			String theme = ((Dict) selectionArray.get(index)).getConfiguration("name").getValue();
			if (theme.equals(CThemeManager.getCurrentTheme())) {
				currentIndex = index;
				break;
			}
		}
	}
	
	private void loadImages() {
		for (int index = 0; index < selectionArray.size(); index++) {
			// For example, entry 2 goes to the view with id R.id.imageTemplate1 + 2.
			setImage(R.id.imageTemplate1 + index, selectionArray.get(index));
		}
	}
	
	private class OnSettingListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Reverses the id mapping used when the views were set up: a view with id
			// imageTemplate1 + 3 gives index 3.
			Integer index =  v.getId() - R.id.imageTemplate1;
			PListObject plist = selectionArray.get(index);
			String theme = ((Dict) plist).getConfiguration("name").getValue();
			currentIndex = index;
			updateSelection();
	        loadTitleView(plist);
			// commit writes the choice synchronously before CThemeManager is updated.
			SharedPreferences settings = BaseApplication.getContext().getSharedPreferences("theme", Context.MODE_PRIVATE);
	        settings.edit().putString("currenttheme", theme).commit();
	        CThemeManager.updateCurrentTheme(plist);
		}

	}

	private void loadListener() {

		for (int index = 0; index < selectionArray.size(); index++) {
			ImageView imageview = (ImageView) findViewById(R.id.imageTemplate1 + index);
			imageview.setOnClickListener(new OnSettingListener());
		}
	}

	private void setImage(int imageId, PListObject dict) {
		ImageView imageview = (ImageView) findViewById(imageId);
		imageview.setScaleType(ImageView.ScaleType.FIT_XY);
		imageview.setAdjustViewBounds(true);
		String imgname = ((Dict)dict).getConfiguration("name").getValue();
		// The thumbnail path is built from the entry name as "assets/theme/<name>/bg_mini.png".
		imgname = "assets/theme/"+imgname+"/bg_mini.png";
		BitmapUtils bitmapUtils = new BitmapUtils(this);
		bitmapUtils.display(imageview, imgname);
	}
	
	/**
	 * Records the app's version name under "settingLastopen" in the preferences file of the same
	 * name; any failure, such as reading the version, is printed and ignored.
	 */
	private void updateSelectionMark()  {
		try {
			Context context = BaseApplication.getContext();
			SharedPreferences sharedPreferences = context.getSharedPreferences("settingLastopen", Context.MODE_PRIVATE);  
			SharedPreferences.Editor editor = sharedPreferences.edit();   
			editor.putString("settingLastopen", Util.getVersionName(context));  
			editor.commit();    
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateSelection() {
		for (int item = 0; item < selectionArray.size(); item++) {
			ImageView imageview = (ImageView) findViewById(R.id.imageTemplate1 + item);
			// The selected thumbnail gets the visible border and every other one the transparent
			// border, so calling this after a click clears the old highlight.
			imageview.setBackgroundResource((currentIndex == item) ? R.drawable.img_border : R.drawable.img_border_trans);
		}
	}

}
