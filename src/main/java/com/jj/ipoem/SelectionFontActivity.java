/*
 * Lets the user pick a display font from a list read from an asset plist, and downloads any font
 * not yet stored locally. onCreate registers a local broadcast receiver, parses the plist into two
 * parallel lists, finds the row of the current font, then binds images, buttons and the highlight.
 * Row views are found by adding a list index to R.id.fontRow0, so the layout needs consecutive row
 * ids for every plist entry. Download progress goes from the HTTP callbacks through local
 * broadcasts to onReceiveBroadCast, which updates that row. Choosing a font saves its name in
 * shared preferences and passes its dict to CThemeManager.
 */
package com.jj.ipoem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.solrimex.R;

import com.jj.base.activity.BaseActivity;
import com.jj.base.common.BaseApplication;
import com.jj.base.common.CThemeManager;
import com.jj.base.common.FillBarView;
import com.jj.base.common.Util;
import com.jj.ipoem.data.CFont;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SelectionFontActivity extends BaseActivity {
	
	/**
	 * Row index of the highlighted font; it stays -1 when no plist entry matches the current font,
	 * so no row gets the border.
	 */
	private Integer currentIndex=-1;
	
	/**
	 * Raw plist dicts, index-aligned with fontDataArray; both lists hold one entry per row.
	 */
	private List<PListObject> selectionArray = null;
	
	private List<CFont> fontDataArray = null;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.layout.activity_selectionfont);
        
    	// Registered before any download can start so that no progress broadcast is missed;
    	// onDestroy unregisters it.
    	loadBroadcastReceiver();
    	
    	loadPlist();
    	
    	loadCurrentIndex();
    	
    	loadTitleView();
        loadImages();
        
        // Runs after loadCurrentIndex, because updateSelection reads currentIndex.
        updateFontList();
		updateSelection();        
        
        
    }
	
	private void loadBroadcastReceiver(){
		IntentFilter localIntentFilter = new IntentFilter(); 
		localIntentFilter.addAction(JJConst.getInstance().broadcastDownloadFontAction); 
		BaseApplication.getBroadcastManager().registerReceiver(localReceiver, localIntentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseApplication.getBroadcastManager().unregisterReceiver(localReceiver);
	}
	
	private void loadTitleView(){
		
		titleManager.setTitle(R.string.text_setting_font);
		
		titleManager.showBackwardView(CThemeManager.backImg, true);
	}
	
	private void loadPlist(){
        
        selectionArray = Util.readPlistAssets("font/Font.plist");

		fontDataArray = new ArrayList<CFont>();
	
		// Walks backwards and inserts at position 0, so the final order matches the plist: with
		// three entries, item 2 is added, then 1 goes before it, then 0 gives [0, 1, 2].
		for (int index = selectionArray.size()-1; index >=0; index--) {
			Dict dict = (Dict)selectionArray.get(index);
			CFont item = new CFont(dict);
			fontDataArray.add(0, item);
		}
		
	}
	
	/**
	 * The first entry whose "name" equals the current font wins; later duplicates are ignored.
	 */
	private void loadCurrentIndex(){
        for (int i = 0; i < selectionArray.size(); i++) {
        	String font = ((Dict)selectionArray.get(i)).getConfiguration("name").getValue();
        	if(font.equals(CThemeManager.getCurrentFont())){
        		currentIndex = i;
        		break;
        	}
        }
	}
	
	
	/**
	 * Missing "index" or "value" extras default to 0, so begin, success and fail events, which
	 * carry no value, arrive with value 0.
	 */
	public class LocalReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String event 		= intent.getStringExtra("event");
			Integer index = intent.getIntExtra("index",0);
			Integer value 	= intent.getIntExtra("value",0);
			
			onReceiveBroadCast(event, index,value);
		} 
	}
	
	private LocalReceiver localReceiver = new LocalReceiver(); 
	
	/**
	 * Disabling the download button at once blocks a second tap for the same row; only a fail
	 * event enables it again.
	 */
	private void fontDownloadClick(Object tag){
		final Integer index = (Integer)tag;
		
		((ImageView)findViewById(R.id.fontRow0+index).findViewById(R.id.down)).setEnabled(false);
		
		downloadFont(index);
	}
	
	
	/**
	 * Each callback becomes a broadcast tagged with the row index, so row updates are handled only
	 * by onReceiveBroadCast.
	 */
	public void downloadFont(final Integer index){
		 
		HttpUtils http = new HttpUtils();
		
		CFont font = fontDataArray.get(index);
		
		String downloadUrl 	= Util.getFontUrl(font);
		String outputFilePath 	= Util.getFontDownloadPath(font);
		
		http.download(downloadUrl, outputFilePath, true, true, new RequestCallBack<File>() {

	        @Override
	        public void onStart() {
	        	//downloadbegin
	        	Intent intent = new Intent(); 
	        	intent.setAction(JJConst.getInstance().broadcastDownloadFontAction); 
	        	intent.putExtra("event", JJConst.getInstance().broadcastDownloadBegin); 
	        	intent.putExtra("index", index); 
	       		BaseApplication.getBroadcastManager().sendBroadcast(intent); 
	        }

	        @Override
	        public void onLoading(long total, long current, boolean isUploading) {
	        	// Converts bytes to a whole percentage, e.g. 512 of 2048 gives 0.25 * 100 = 25.
	        	int value = (int) ( ((double)current/total)*100 );
	        	Intent intent = new Intent(); 
	        	intent.setAction(JJConst.getInstance().broadcastDownloadFontAction); 
	        	intent.putExtra("event", JJConst.getInstance().broadcastDownloadProcessing); 
	        	intent.putExtra("index", index); 
	        	intent.putExtra("value", value); 
	       		BaseApplication.getBroadcastManager().sendBroadcast(intent); 
	        }

	        @Override
	        public void onSuccess(ResponseInfo<File> responseInfo) {
	        	//downloadsuccess
	        	Intent intent = new Intent(); 
	        	intent.setAction(JJConst.getInstance().broadcastDownloadFontAction); 
	        	intent.putExtra("event", JJConst.getInstance().broadcastDownloadSuccess); 
	        	intent.putExtra("index", index); 
	       		BaseApplication.getBroadcastManager().sendBroadcast(intent); 
	        }


	        @Override
	        public void onFailure(HttpException error, String msg) {
	        	//downloadfail
	        	Intent intent = new Intent(); 
	        	intent.setAction(JJConst.getInstance().broadcastDownloadFontAction); 
	        	intent.putExtra("event", JJConst.getInstance().broadcastDownloadFail); 
	        	intent.putExtra("index", index); 
	       		BaseApplication.getBroadcastManager().sendBroadcast(intent); 
	        }
	        

	    });
	}
	
	
	/**
	 * Tags each row's image and download button with its index, so the click handlers know which
	 * plist entry and which font they act on.
	 */
	private void updateFontList(){
		
        for (int i = 0; i < selectionArray.size(); i++) {
        	final ImageView btn = (ImageView)findViewById(R.id.fontRow0+i).findViewById(R.id.image);
        	btn.setTag(i);
        	btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {				
					fontBtnClicked(btn.getTag());
					
				}
			});
        	
        	
        	FillBarView fill = ((FillBarView)findViewById(R.id.fontRow0+i).findViewById(R.id.mask));
        	fill.setTag(i);
        	
        	final ImageView downloadBtn = ((ImageView)findViewById(R.id.fontRow0+i).findViewById(R.id.down));
        	downloadBtn.setTag(i);
        	
        	downloadBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {				
					fontDownloadClick(downloadBtn.getTag());
				}
			});
        	
        	CFont item = fontDataArray.get(i);
        	
        	//SD卡中是否已存在字体文件
        	if(Util.fontExist(item.name)){
        		// Font already present: the image can be chosen, and the mask and download button
        		// are hidden.
        		btn.setEnabled(true);
        		
        		fill.setVisibility(View.GONE);
        		
        		downloadBtn.setVisibility(View.GONE);
        		downloadBtn.setEnabled(false);
        		
        	}else{
        		// Font absent: the image stays disabled until a success event enables it, and the
        		// empty mask and download button are shown.
        		btn.setEnabled(false);
        		
        		
        		fill.setProgress(0f);
        		fill.setVisibility(View.VISIBLE);
        		
        		downloadBtn.setVisibility(View.VISIBLE);
        		downloadBtn.setEnabled(true);
        	}
        		
        	// Every row's download button gets the same asset image; on an IOException the error
        	// is printed and the loop goes on to the next row.
        	String downImgName 	= "font/font_download_mask.png";
        		
        	try { 
        		InputStream istrDown= getAssets().open(downImgName); 
        			
        		Drawable drawable = Drawable.createFromStream(istrDown, null); 

	    		downloadBtn.setImageDrawable(drawable);    	
	    			
        		istrDown.close();
    				
        	} catch (IOException e) { 
                  e.printStackTrace(); 
            } 
        	
        	
        	
        }	
	
	}
	

	
	/**
	 * Loads the preview image of each row, using the same row indexing as the other loops.
	 */
	private void loadImages(){
				
        for (int i = 0; i < selectionArray.size(); i++) {
        	setImage(R.id.fontRow0+i, selectionArray.get(i));
        }	
	
	}
	
	private void setImage(int btnTag, PListObject dict){
		
    	ImageView imageview = (ImageView)findViewById(btnTag).findViewById(R.id.image);
    	
    	imageview.setScaleType(ImageView.ScaleType.FIT_XY);
    	imageview.setAdjustViewBounds(true);
    	
    	
    	//设置显示图片
    	String imgname = ((Dict)dict).getConfiguration("image").getValue();
    	
    	// The plist gives only a file name, so the asset folder path is prefixed before
    	// BitmapUtils loads it.
    	imgname = "assets/font/" + imgname;	
    	
    	BitmapUtils bitmapUtils = new BitmapUtils(this);    	
    	bitmapUtils.display(imageview, imgname);
    	
    	
	
	}
	    
   
    /**
     * Gives the current row a visible border and every other row a transparent one, so exactly one
     * row, or none when currentIndex is -1, looks selected.
     */
    private void updateSelection(){
        
        for (int i = 0; i < selectionArray.size(); i++) {
        	ImageView imageview = ((ImageView)findViewById(R.id.fontRow0+i).findViewById(R.id.image));        	
        	imageview.setBackgroundResource(currentIndex==i?R.drawable.img_border:R.drawable.img_border_trans); 
        	
        }
    	
    }
    
    /**
     * Looks up the row's three views and then acts only on the four known events; any other event
     * changes nothing.
     */
    public void onReceiveBroadCast(String event, Integer index, Integer value) {
    	
    	ImageView downloadBtn = ((ImageView)findViewById(index+R.id.fontRow0).findViewById(R.id.down));
    	FillBarView fill = ((FillBarView)findViewById(index+R.id.fontRow0).findViewById(R.id.mask));
    	ImageView btn = ((ImageView)findViewById(index+R.id.fontRow0).findViewById(R.id.image));
    	
    	//downloadbegin
    	if(event.equals(JJConst.getInstance().broadcastDownloadBegin)){
    		// Swaps the download button for the mask, reset to zero for the new download.
    		downloadBtn.setVisibility(View.GONE);
    		fill.setVisibility(View.VISIBLE);
    		fill.setProgress(0f);
    	}
    	//downloadsuccess
    	else if(event.equals(JJConst.getInstance().broadcastDownloadSuccess)){
    		// The image becomes clickable, so the downloaded font can now be chosen.
    		btn.setEnabled(true);
    		
    		downloadBtn.setVisibility(View.GONE);
    		fill.setVisibility(View.GONE);
    	}
    	//downloadfail
    	else if(event.equals(JJConst.getInstance().broadcastDownloadFail)){
    		// Re-enables the button that fontDownloadClick disabled so the user can retry; the
    		// mask keeps its last progress.
    		downloadBtn.setEnabled(true);
    		
    		downloadBtn.setVisibility(View.VISIBLE);
    		fill.setVisibility(View.VISIBLE);
    	}
    	//downloadprocessing
    	else if(event.equals(JJConst.getInstance().broadcastDownloadProcessing)){
    		// Turns the 0–100 percentage into the 0–1 fraction the mask expects, e.g. 25 gives
    		// 0.25.
    		float progressF = value/100.0F;
    		fill.setProgress(progressF);
    	}
    }
    
	/**
	 * Only rows whose image is enabled deliver clicks here, that is, rows whose font file already
	 * exists or has just been downloaded.
	 */
	private void fontBtnClicked(Object tag){		
		
		Integer index = (Integer) tag;
		
		PListObject object = selectionArray.get(index);
    	
	    
	    // The highlight is updated before the choice is saved, so it shows at once.
	    currentIndex = index;
	    updateSelection();
	    
	    //保存到配置文件

	    
		Context context = BaseApplication.getContext();    	
		
		String font = ((Dict)object).getConfiguration("name").getValue();
	   
	    // The name is stored in the "font" preferences under the key "currentfont".
	    SharedPreferences spr=context.getSharedPreferences("font", Context.MODE_PRIVATE);//Context.MODE_PRIVATE为默认操作模式。
	    SharedPreferences.Editor e=spr.edit(); 
	    e.putString("currentfont", font);

	    // commit writes synchronously, so the choice is saved before CThemeManager is updated.
	    e.commit();  
	    
	    CThemeManager.updateCurrentFont(object);
	    
	}     
    
    
	
}
