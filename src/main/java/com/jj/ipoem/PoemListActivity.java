/*
 * Shows a list of poems in one of several modes, picked from the launching Intent's "type" and
 * "un" extras. onCreate resolves the mode and the kw, un and nick extras. onCreateInit then shows
 * cached poems from a local database, binds the XListView adapter and requests the server list. It
 * also sets the title and registers a receiver for background and font changes, which onDestroy
 * unregisters. parseSuccess saves downloaded poems, into getMyShareDb for the my-share mode and
 * into getDb otherwise. For tag_refresh responses it also replaces the visible list. The protected
 * hooks let subclasses change how the screen is set up.
 */
package com.jj.ipoem;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import cn.solrimex.R;

import com.jj.base.activity.BaseListActivity;
import com.jj.base.common.BaseApplication;
import com.jj.base.common.CThemeManager;
import com.jj.base.common.ShareManager;
import com.jj.ipoem.data.CPoemItem;
import com.jj.ipoem.data.CUser;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoemListActivity extends BaseListActivity implements XListView.IXListViewListener{
    private PoemListAdapter adapter;
    private List<CPoemItem> dataArray = new ArrayList<CPoemItem>();
	protected JJPoemType mPoemType;
	/**
	 * Static and created lazily with the application context, so all instances share one DbUtils
	 * for the my-share cache.
	 */
	private  static DbUtils myshareDb;

	public DbUtils getMyShareDb() {
		if (myshareDb == null) {
			myshareDb = DbUtils.create(this.getApplicationContext());
		}
		return myshareDb;
	}
	private String mKw;
	private String mUn;
	private String mNick;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_poemlist);
		// The mode and the extras must be set before onCreateInit, because the cache query, the
		// request, the title and the list options all branch on them.
		mPoemType = getPoemType();
		mKw = super.getIntent().getStringExtra("kw");
		mUn = super.getIntent().getStringExtra("un");
		mNick = super.getIntent().getStringExtra("nick");
		
		onCreateInit();
	}

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows when the screen returns; the null check covers an adapter that has not been
        // created.
        if (adapter != null) {
        	adapter.notifyDataSetChanged();
        }
    }

	protected void onCreateInit() {
		// The cache fills dataArray before the adapter is built over it, so the first layout
		// already shows cached poems while the request is in flight.
		loadPoemListFromDb();
        loadListView();
        getPoemList();
        loadTitleManager();
        loadBroadcastReceiver();
	}

	@SuppressLint("SimpleDateFormat")
	@Override
    protected void parseSuccess(String tag,Object param,JSONObject jsonObject) throws JSONException, DbException {
		boolean error = jsonObject.optBoolean("Error");
		if (error == false) {

			// Each element of "Datas" becomes a CPoemItem; all are stored before the list is
			// touched.
			JSONArray jsonArrays = jsonObject.optJSONArray("Datas");
			List<CPoemItem> poemList = new ArrayList<CPoemItem>();
			JSONObject obj;
			for (int i = 0; i < jsonArrays.length(); i++) {
				 obj = (JSONObject) jsonArrays.get(i);
				 CPoemItem poemItem = new CPoemItem(obj);
				 poemList.add(poemItem);
			}
			if (mPoemType == JJPoemType.EPoemMyShare)
				getMyShareDb().saveOrUpdateAll(poemList);
			else
				getDb().saveOrUpdateAll(poemList);

			// Only tag_refresh responses replace what is shown; for other tags the poems are
			// stored but the screen is unchanged.
			if (tag == "tag_refresh") {
				dataArray.clear();
			    dataArray.addAll(poemList);
			    adapter.notifyDataSetChanged();
			}
		}
    }    
	
    /**
     * Failures are ignored, so the list keeps showing whatever the cache provided.
     */
    @Override
	protected void parseFail(String tag,Object param) {
	}
    @Override
    protected void httpFail(String tag,Object param,HttpException error, String msg) {
    }
    
    @Override
	public void onRefresh(me.maxwin.view.XListView listView) {
    	getPoemList();
	}
	@Override
	public void onLoadMore(XListView listView) {
		
	}

    private void loadListView() {
    	loadListView((XListView)getListView());
    }
    public void loadListView(XListView listView) {
    	adapter = new PoemListAdapter(this, R.layout.poem_item_cell, dataArray);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
		// Pull-to-refresh and load-more are enabled only on the main feed; other modes show a
		// fixed list.
		listView.setPullLoadEnable(mPoemType == JJPoemType.EMain);
		listView.setPullRefreshEnable(mPoemType == JJPoemType.EMain);
		listView.setXListViewListener(this);
	}

	public void loadShareView(XListView listView, View shotView,
		Integer position) {
		ShareManager.getInstance().loadShareView(this, shotView, position);
	}
   
    @SuppressLint("NewApi")
	public boolean isVisible(XListView listView, View shotView, int pos){
    	int[] position = new int[2];
    	shotView.getLocationInWindow(position);
    	int[] positionListView = new int[2];
    	listView.getLocationInWindow(positionListView);
    	
    	if ((positionListView[1] <= position[1]) &&
			(positionListView[1] + listView.getBottom() >= position[1] + shotView.getBottom()))
    		{
			return true;
		}
		return false;
	}
	
	/**
	 * An explicit "type" wins over "un". For example, type "hispoem" with the user's own un gives
	 * EPoemUn, and only when no known type matches does an un equal to the signed-in user give
	 * EPoemMy. A missing Intent or no match falls back to EMain.
	 */
	protected JJPoemType getPoemType() {
		
		if (super.getIntent() != null) {
			String un = super.getIntent().getStringExtra("un");
			String type = super.getIntent().getStringExtra("type");
			if ("myshare".equals(type)) {
				return JJPoemType.EPoemMyShare;
			}else if ("mostgood".equals(type)) {
				return JJPoemType.EPoemGoodMost;
			}else if ("mostbad".equals(type)) {
				return JJPoemType.EPomeBadMost;
			}else if ("mostshare".equals(type)) {
				return JJPoemType.EPoemShareMost;
			}else if ("hispoem".equals(type)) {
				return JJPoemType.EPoemUn;
			}else if ("search".equals(type)) {
				return JJPoemType.ESearch;
			}else if (un != null && un.equals(CUser.getInstance().un)){
				return JJPoemType.EPoemMy;
			}
		}
		return JJPoemType.EMain;
	}
	/**
	 * The search title appends ":" and the keyword, and EPoemUn prefers the nick extra, falling
	 * back to the un extra before the suffix.
	 */
	protected String getTitleName() {
		return mPoemType == JJPoemType.EPoemMyShare ? getString(R.string.text_chaoshi_myshare) :
			   mPoemType == JJPoemType.EPoemGoodMost ? getString(R.string.text_chaoshi_goodmost) :
			   mPoemType == JJPoemType.EPomeBadMost ? getString(R.string.text_chaoshi_badmost) :
			   mPoemType == JJPoemType.EPoemShareMost ? getString(R.string.text_chaoshi_sharemost) :
			   mPoemType == JJPoemType.EPoemMy ? getString(R.string.text_chaoshi_my) :
			   mPoemType == JJPoemType.ESearch ? getString(R.string.setting_search) + ":" + mKw :
			   mPoemType == JJPoemType.EPoemUn ? (mNick != null ? mNick : mUn) + getString(R.string.text_chaoshi_his) :
			   getString(R.string.text_chaoshi);
	}
	/**
	 * Registered on the app-wide broadcast manager, so settings screens can change the look of
	 * this list while it is open.
	 */
	protected void loadBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(JJConst.getInstance().broadcastBgChangedAction);
		intentFilter.addAction(JJConst.getInstance().broadcastFontChangedAction);
		BaseApplication.getBroadcastManager()
        .registerReceiver(localReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops the shared manager from delivering to a destroyed activity.
		BaseApplication.getBroadcastManager().unregisterReceiver(localReceiver);
	}

    protected void loadTitleManager() {
		titleManager.setTitle(getTitleName());
		titleManager.showForwardView(CThemeManager.getIcon("setting.png"), false);
		titleManager.showBackwardView(CThemeManager.backImg, true);
	}
	/**
	 * Each mode reads its own cache query. The main feed is capped at pageSize by update time, and
	 * the hot lists at hotPageSize by their count column. The user lists are filtered by author,
	 * and my-share reads the separate DbUtils by share date. Search has no cache and starts empty.
	 * It does not notify the adapter; callers rely on loadListView or a later notify. pageSize and
	 * hotPageSize must parse as integers.
	 */
	protected void loadPoemListFromDb() {
		try {
			List<CPoemItem> dataArrayDb =null;
			if (mPoemType == JJPoemType.EMain) {
				dataArrayDb = getDb().findAll(Selector.from(CPoemItem.class).orderBy("strUpdate", true).limit(Integer.parseInt(JJConst.getInstance().pageSize)));
			} else if (mPoemType == JJPoemType.EPoemMy) {
				dataArrayDb = getDb().findAll(Selector.from(CPoemItem.class).where(WhereBuilder.b("strAuthor", "=", CUser.getInstance().un)).orderBy("strUpdate", true));
			} else if (mPoemType == JJPoemType.EPoemUn) {
				dataArrayDb = getDb().findAll(Selector.from(CPoemItem.class).where(WhereBuilder.b("strAuthor", "=", mUn)).orderBy("strUpdate", true));
			} else if (mPoemType == JJPoemType.EPoemShareMost) {
				dataArrayDb = getDb().findAll(Selector.from(CPoemItem.class).orderBy("strShareCount", true).limit(Integer.parseInt(JJConst.getInstance().hotPageSize)));
			} else if (mPoemType == JJPoemType.EPoemGoodMost) {
				dataArrayDb = getDb().findAll(Selector.from(CPoemItem.class).orderBy("strGoodCount", true).limit(Integer.parseInt(JJConst.getInstance().hotPageSize)));
			} else if (mPoemType == JJPoemType.EPomeBadMost) {
				dataArrayDb = getDb().findAll(Selector.from(CPoemItem.class).orderBy("strBadCount", true).limit(Integer.parseInt(JJConst.getInstance().hotPageSize)));
			} else if (mPoemType == JJPoemType.EPoemMyShare) {
				dataArrayDb = getMyShareDb().findAll(Selector.from(CPoemItem.class).orderBy("strShareDate", true));
			} else if (mPoemType == JJPoemType.ESearch) {
				dataArrayDb = null;
			}
	        dataArray.clear();
	        if (dataArrayDb != null) {
	        	dataArray.addAll(dataArrayDb);
	        }
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void getPoemList() {
		getPoemList(null);
	}
	/**
	 * listView is passed as the request param so callbacks receive it. The main feed asks for
	 * pageSize by updateat, and the other list modes use maxPageSize with an author, share or
	 * count filter. Search switches the path to "search" and sends only the keyword.
	 */
	public void getPoemList(XListView listView) {
		String path = "poems";
		Map<String, String> params = new HashMap<String, String>();
		if (mPoemType == JJPoemType.EMain) {
			params.put("limit", JJConst.getInstance().pageSize);
			params.put("orderby", "updateat");
		} else if (mPoemType == JJPoemType.EPoemMy) {
			params.put("limit", JJConst.getInstance().maxPageSize);
			params.put("author", CUser.getInstance().un);
		} else if (mPoemType == JJPoemType.EPoemUn) {
			params.put("limit", JJConst.getInstance().maxPageSize);
			params.put("author", mUn);
		} else if (mPoemType == JJPoemType.EPoemMyShare) {
			params.put("limit", JJConst.getInstance().maxPageSize);
			params.put("share", CUser.getInstance().un);
		} else if (mPoemType == JJPoemType.EPoemShareMost) {
			params.put("limit", JJConst.getInstance().maxPageSize);
			params.put("orderby", "sharecount");
		} else if (mPoemType == JJPoemType.EPoemGoodMost) {
			params.put("limit", JJConst.getInstance().maxPageSize);
			params.put("orderby", "goodcount");
		} else if (mPoemType == JJPoemType.EPomeBadMost) {
			params.put("limit", JJConst.getInstance().maxPageSize);
			params.put("orderby", "badcount");
		} else if (mPoemType == JJPoemType.ESearch) {
			path = "search";
			params.put("kw", mKw);
		}
    	super.getWebServiceJson("tag_refresh",
    			listView,
    			path,
    			params
    			);
    }
	/**
	 * The whole item is passed serialized under "poemitem", unlike the message screen, which
	 * passes only a poem id.
	 */
	public void poemItemClicked(CPoemItem item) {
		Intent it = new Intent(this, DetailActivity.class);
		Bundle bundle = new Bundle();
        bundle.putSerializable("poemitem", item);
        it.putExtras(bundle);
		startActivity(it);
	}
	
	/**
	 * Sends the vote type and poem id to "poems" with tag_post_good_bad; the user name is added
	 * only when signed in.
	 */
	public void putAttitude(String poemId, String type) {
        Map<String, String> params = new HashMap<String, String>();
		
        params.put("type", type);
        params.put("poemid", poemId);
        if (CUser.getInstance().isLogIn()) {
        	params.put("un", CUser.getInstance().un);
        } 
    	super.putWebServiceJson("tag_post_good_bad",
    			null,
    			"poems",
    			params
    			);
	}
	private LocalReceiver localReceiver = new LocalReceiver();
    /**
     * A background change rebuilds the title because its icons come from the theme, then redraws
     * rows; a font change only redraws rows.
     */
    public class LocalReceiver extends BroadcastReceiver {
		@Override
            public void onReceive(Context context, Intent intent) {
            	if (intent.getAction().equals(JJConst.getInstance().broadcastBgChangedAction))
                {
            		loadTitleManager();
                   adapter.notifyDataSetChanged();
                }else if (intent.getAction().equals(JJConst.getInstance().broadcastFontChangedAction)) {
         		  adapter.notifyDataSetChanged();
       	     }
            }
    }
}
