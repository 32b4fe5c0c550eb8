/*
 * Binds a list of poem items to rows and routes taps on each row's controls back to the hosting
 * PoemListActivity. getView has PoemListItemViewHolder build or rebind the row, then attaches one
 * OnSettingListener to the row and its clickable children when the row has no click listener yet.
 * The listener gets the row position from the tags the holder sets, looks up the item, and calls
 * the activity to vote, share, open the author's page or open the poem.
 */
package com.jj.ipoem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import cn.solrimex.R;

import com.jj.base.common.CThemeManager;
import com.jj.base.common.Util;
import com.jj.ipoem.data.CPoemItem;
import com.jj.ipoem.data.CUser;

import java.util.List;

import me.maxwin.view.XListView;

public class PoemListAdapter extends ArrayAdapter<CPoemItem> {

	/**
	 * Dispatches on the clicked view's id. Each branch reads the position tag written at the
	 * latest bind, so one instance keeps working after the row is recycled for another item.
	 */
	public class OnSettingListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.goodMark) {
				CPoemItem item = onClickNow(v, "阳春白雪!!!", "goodcount");
				// The count is bumped locally and the list redrawn at once, so the row shows the
				// new number without reloading the item.
				item.setStrGoodCount(item.getStrGoodCount() + 1);
				PoemListAdapter.this.notifyDataSetChanged();
			} else if (v.getId() == R.id.badMark) {
				CPoemItem item = onClickNow(v, "下里巴人!!!", "badcount");
				item.setStrBadCount(item.getStrBadCount() + 1);
				PoemListAdapter.this.notifyDataSetChanged();
			} else if (v.getId() == R.id.shareMark) {
				onShareNow(v);
			} else if (v.getId() == R.id.headurl || v.getId() == R.id.authorLine || v.getId() == R.id.dateLine) {
				onHeadUrl(v);
			} else if (v.getId() == R.id.poemItemCell) {
				// The row root has no position tag of its own, so the position is read from its
				// badMark child, which the holder tags on every bind.
				int position = (Integer)v.findViewById(R.id.badMark).getTag();
				CPoemItem item = PoemListAdapter.this.getItem(position);
				PoemListAdapter.this.main.poemItemClicked(item);
			}
		}

		private CPoemItem onClickNow(View v, String text, String attr) {
			Toast toast = Toast.makeText(v.getContext(), text, Toast.LENGTH_SHORT);
			Util.positionToast(toast, v, PoemListAdapter.this.main.getWindow(), 0, 0);
			toast.show();

			int position = (Integer) v.getTag();
			CPoemItem item = PoemListAdapter.this.getItem(position);

			PoemListAdapter.this.main.putAttitude(item.getStrPoemId(), attr);
			return item;
		}
		
		private void onShareNow(View v){
			// Climbs three parents from the share control to reach the row view, whose parent is
			// the XListView; this depends on how the row layout is nested.
			View ui = (View) v.getParent().getParent().getParent();
			XListView listView = (XListView) ui.getParent();
			int position = (Integer) v.getTag();
			PoemListAdapter.this.main.loadShareView(listView, ui, position);
		}
		
		private void onHeadUrl(View v){
			int position = (Integer) v.getTag();
			CPoemItem item = PoemListAdapter.this.getItem(position);
			CUser user = item.genCUser();
			Util.startUserActivity(PoemListAdapter.this.main, user);
		}
	}

	private int resourceId;
	private PoemListActivity main = null;

	public PoemListAdapter(Context context, int textViewResourceId, List<CPoemItem> objects) {
		super(context, textViewResourceId, objects);
		// The context must be the PoemListActivity itself, or this cast throws.
		this.main = (PoemListActivity) context;
		this.resourceId = textViewResourceId;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CPoemItem item = this.getItem(position);
		View view = PoemListItemViewHolder.getView(item, position, convertView, parent);
		View.OnClickListener olistener = PoemListItemViewHolder.getOnClickListener(view);
		// A non-null listener means this recycled row was already wired. If reflection cannot read
		// it, null comes back and a fresh listener is attached again.
		if (olistener == null) {
			OnSettingListener listener = new OnSettingListener();
			view.setOnClickListener(listener);
			view.findViewById(R.id.badMark).setOnClickListener(listener);
			view.findViewById(R.id.goodMark).setOnClickListener(listener);
			view.findViewById(R.id.shareMark).setOnClickListener(listener);
			view.findViewById(R.id.headurl).setOnClickListener(listener);
			view.findViewById(R.id.authorLine).setOnClickListener(listener);
			view.findViewById(R.id.dateLine).setOnClickListener(listener);
		}
		CThemeManager.refreshPoemList(view);
		return view;
	}

	/**
	 * 通过返回false来实现某个Item的禁用
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * 返回false表示第某个项禁用
	 */
	@Override
	public boolean isEnabled(int position) {
		// Every position reports disabled, so the list's own item click never fires and taps reach
		// only the listeners attached in getView.
		return false;
	}

}
