/*
 * Backs the list on the poem detail screen: positions 0–5 are fixed rows (top spacer, the poem
 * itself, middle spacer, the like row, the share row and the tag row), and every position from 6
 * on shows one comment. The adapter keeps no data of its own and reads the poem, the supporter
 * lists, the tags, the selected-tag map and the comments from the owning DetailActivity on each
 * bind. getView picks a builder by position, getItemViewType groups the rows into four recycling
 * types, and clicks go back to the activity to send attitudes, tags, shares or open a user's page.
 */
package com.jj.ipoem;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solrimex.R;

import com.jj.base.common.CThemeManager;
import com.jj.base.common.Util;
import com.jj.ipoem.data.CComment;
import com.jj.ipoem.data.CMessage;
import com.jj.ipoem.data.CPoemItem;
import com.jj.ipoem.data.CTag;
import com.jj.ipoem.data.CUser;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DetailAdapter extends BaseAdapter
{
	/**
	 * Every row reads its data from this activity, so the list stays current only if the activity
	 * calls notifyDataSetChanged after changing those fields.
	 */
	private DetailActivity detail;

	public DetailAdapter(Context context)
	{
		// The context must be a DetailActivity, otherwise this cast throws ClassCastException.
		this.detail = (DetailActivity) context;
	}

	@Override
	public int getCount()
	{
		// Seven fixed rows plus the comments; with 3 comments the count is 7 + 3 = 10, and with a
		// null comment list only the seven fixed rows are counted.
		int count = VIEW_TYPE_COMMENT + (detail.commentArray == null ? 0 : detail.commentArray.size());
		
		return count;
	}

	@Override
	public Object getItem(int position)
	{
		// Rows are built straight from the activity's fields, so no item object is exposed.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	private View getViewPoemItem(int position, View convertView, ViewGroup parent)
	{
		// PoemListItemViewHolder builds or recycles the poem cell, and getOnClickListener reports
		// whether a listener is already attached.
		View view = PoemListItemViewHolder.getView(detail.poemItem, position, convertView, parent, detail);
		
		View.OnClickListener listener = PoemListItemViewHolder.getOnClickListener(view);
		
		// Listeners are attached only when the cell has none yet, so a recycled cell is not wired
		// twice; in preview mode the cell stays without click handling.
		if(listener == null && !detail.isPreviewMode)
		{
			listener = new OnSettingListener();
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
	
	private void startHisPoemActivity(CMessage m)
	{
        CUser user = m.genCUser();
        Util.startUserActivity(detail, user);
	}
	
	/**
	 * Adds the row's 30dp leading icon; callers add it right after clearing the row, so it is
	 * always the first child.
	 */
	private void genViewSupportIcon(int position, viewHolderSupport viewHolder, Drawable dIcon)
	{
		ImageView btn = new ImageView(detail);
		btn.setAdjustViewBounds(true);
		viewHolder.layoutLine.addView(btn);	
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp1.leftMargin = Util.dip2px(2);
		lp1.rightMargin = Util.dip2px(6);
		lp1.topMargin = Util.dip2px(5);
		lp1.bottomMargin = Util.dip2px(5);
		lp1.height = Util.dip2px(30);
		lp1.width = Util.dip2px(30);
		btn.setLayoutParams(lp1);		
		btn.setBackgroundDrawable(dIcon);
	}
	
	private void genViewSupportItems(int position, View convertView, ViewGroup parent, viewHolderSupport viewHolder, List<CMessage> messages)
	{
		int count = (messages != null ? messages.size() : 0);
		// With no supporters the loop still runs once, so the row shows a single placeholder text
		// instead of staying empty.
		count = Math.max(count, 1);
		
		for(int i = 0;i < count;i++)
		{
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp1.leftMargin = Util.dip2px(6);
			lp1.rightMargin = Util.dip2px(6);
			lp1.topMargin = Util.dip2px(5);
			lp1.bottomMargin = Util.dip2px(5);
			lp1.height = Util.dip2px(30);
			lp1.width = Util.dip2px(30);

			if(messages != null && i < messages.size())
			{
				final CMessage m = messages.get(i);
								
				// The head URL may arrive as the literal text "null", which is treated like a
				// missing URL and falls back to the nickname text.
				if(m.strSupportHeadurl != null && !m.strSupportHeadurl.equals("null"))
				{
					ImageView btn = new ImageView(detail);
					btn.setLayoutParams(lp1);
					
					btn.setAdjustViewBounds(true);
					
					btn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							startHisPoemActivity(m);
						}
					});				
					viewHolder.layoutLine.addView(btn);					

					// The image view is added to the row before Picasso loads into it, and the
					// placeholder avatar shows until the download finishes.
					Picasso.with(detail).load(m.strSupportHeadurl).placeholder(R.drawable.touxiang).into(btn);
				}
				else
				{
					TextView text = new TextView(detail);
					lp1.gravity = Gravity.CENTER_VERTICAL;
					lp1.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					lp1.width = LinearLayout.LayoutParams.WRAP_CONTENT;
					text.setLayoutParams(lp1);
					text.setTextSize(16);
					text.setTextColor(Color.BLACK);
					
					text.setTypeface(CThemeManager.currentFontTypeface);

					text.setText(m.getSupportNick());

					text.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							startHisPoemActivity(m);
						}
					});					
					
					viewHolder.layoutLine.addView(text);
				}
			}
			else
			{
				// Reached only on the single pass forced by the minimum count of 1, when there are
				// no supporters.
				TextView text = new TextView(detail);
				lp1.gravity = Gravity.CENTER_VERTICAL;
				lp1.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				lp1.width = LinearLayout.LayoutParams.WRAP_CONTENT;
				text.setLayoutParams(lp1);
				text.setTextSize(16);
				text.setTextColor(Color.BLACK);
				
				text.setTypeface(CThemeManager.currentFontTypeface);
				
				text.setText(R.string.detail_no_have);
				
				viewHolder.layoutLine.addView(text);
			}
		}
	}
	
	private void genViewTagSupportItems(int position, View convertView, ViewGroup parent, viewHolderSupport viewHolder, List<CTag> tags)
	{
		int count = (tags != null ? tags.size() : 0);
		// one extra cell for the "+" button
		count++;
		
		for(int i = 0;i < count;i++)
		{
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp1.leftMargin = Util.dip2px(6);
			lp1.rightMargin = Util.dip2px(6);
			lp1.topMargin = Util.dip2px(5);
			lp1.bottomMargin = Util.dip2px(5);
			lp1.height = Util.dip2px(30);
			lp1.width = Util.dip2px(30);
			
			TextView text = new TextView(detail);
			lp1.gravity = Gravity.CENTER_VERTICAL;
			lp1.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			lp1.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			text.setLayoutParams(lp1);
			text.setTextSize(16);
			text.setTextColor(Color.BLACK);						
			text.setTypeface(CThemeManager.currentFontTypeface);

			if(tags != null && i < tags.size())
			{
				final CTag tag = tags.get(i);	
				text.setText(tag.strTagString);
				
				text.setPadding(10, 10, 10, 10);
				
				// Highlighting comes from detail.selectedMap keyed by the tag text, so a tag
				// chosen earlier stays highlighted whenever the row is rebuilt.
				text.setBackgroundResource(detail.selectedMap.containsKey(tag.strTagString) ? R.drawable.tag_shape_selected : R.drawable.tag_shape);

				text.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Only a tag that is not yet selected is sent; tapping a highlighted tag
						// does nothing.
						if(!detail.selectedMap.containsKey(tag.strTagString))
						{
							CPoemItem poem = detail.poemItem;
							detail.selectedMap.put(tag.strTagString, "true");
							// The map is updated and the list redrawn before postTag runs, so the
							// highlight shows without waiting on the post.
							notifyDataSetChanged();
							
							detail.postTag(poem.getStrPoemId(), tag.strTagString, "false");
						}
					}
				});											
			}
			else
			{
				// The final cell, added after all tags, opens the activity's tag entry.
				text.setText("+");
				
				text.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						detail.onTag();
					}
				});	
			}
			
			viewHolder.layoutLine.addView(text);
		}
	}	
	
	private View getViewSupportItem(int position, View convertView, ViewGroup parent)
	{
		viewHolderSupport viewHolder;
		
		// The holder is stored in the view's tag so a recycled row can reach its layoutLine
		// without another lookup.
		if(convertView == null)
		{
			convertView = LayoutInflater.from(detail).inflate(R.layout.poem_detail_support_cell, null);

			viewHolder = new viewHolderSupport();
			
			viewHolder.layoutLine = (LinearLayout)convertView.findViewById(R.id.layoutLine);

			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (viewHolderSupport) convertView.getTag();
		}
		
		// Every child is created again on each bind, so clearing first keeps a recycled row from
		// showing the previous row's cells as well.
		viewHolder.layoutLine.removeAllViews();
		
		if(position == VIEW_TYPE_GOOD)
		{
			Drawable dIcon = CThemeManager.getIcon("detail_good.png");
			genViewSupportIcon(position, viewHolder, dIcon);
			genViewSupportItems(position, convertView, parent, viewHolder, detail.goodArray);
		}
		else if(position == VIEW_TYPE_SHARE)
		{
			Drawable dIcon = CThemeManager.getIcon("detail_share.png");
			genViewSupportIcon(position, viewHolder, dIcon);
			genViewSupportItems(position, convertView, parent, viewHolder, detail.shareArray);			
		
		}
		else if(position == VIEW_TYPE_TAG)
		{
			// The tag row uses the "detail_bad.png" icon and builds its cells from tagArray.
			Drawable dIcon = CThemeManager.getIcon("detail_bad.png");
			genViewSupportIcon(position, viewHolder, dIcon);
			genViewTagSupportItems(position, convertView, parent, viewHolder, detail.tagArray);							
		}

		return convertView;
	}
	
	private View getViewCommentItem(int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			convertView = LayoutInflater.from(detail).inflate(R.layout.poem_detail_comment_cell, null);
		}
		
		// Only the first comment (position 6) shows the lineTop header and hides the separator;
		// every later comment does the opposite, so a recycled cell must set both views.
		if(position == VIEW_TYPE_COMMENT)
		{
			convertView.findViewById(R.id.line).setVisibility(View.GONE);
			convertView.findViewById(R.id.lineTop).setVisibility(View.VISIBLE);
		}
		else
		{
			convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.lineTop).setVisibility(View.GONE);
		}
		
		// Comment rows start at position 6, so position 6 maps to comment 0 and position 9 to
		// comment 3.
		CComment comment = detail.commentArray.get(position - VIEW_TYPE_COMMENT);
		
		((TextView)convertView.findViewById(R.id.authorText)).setText(comment.getNick());
		((TextView)convertView.findViewById(R.id.contentText)).setText(comment.content);		
		((TextView)convertView.findViewById(R.id.dateText)).setText(Util.convertTimeToFormat(comment.createat.intValue()));

		((TextView)convertView.findViewById(R.id.authorText)).setTypeface(CThemeManager.currentFontTypeface);
		((TextView)convertView.findViewById(R.id.contentText)).setTypeface(CThemeManager.currentFontTypeface);
		((TextView)convertView.findViewById(R.id.dateText)).setTypeface(CThemeManager.currentFontTypeface);
		
		((TextView)convertView.findViewById(R.id.lineTop).findViewById(R.id.lineTopText)).setTypeface(CThemeManager.currentFontTypeface);
		
		String strHeadUrl = null;
		
		// An empty head URL is turned into null, so it is handled the same way as a missing one.
		if(comment.headurl != null && comment.headurl.length() != 0)
		{
			strHeadUrl = comment.headurl;
		}
        
		Picasso.with(detail).load(strHeadUrl).placeholder(R.drawable.touxiang).into(((ImageView)convertView.findViewById(R.id.headImage)));
		
		return convertView;
	}
	
	private View getViewBlankLayout(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) detail
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		convertView = inflater.inflate(R.layout.blank_layout, parent, false);
		
		return convertView;
	}
	
	/**
	 * A 10dp spacer used for both the top and middle rows; a recycled view is reused and only gets
	 * new layout params.
	 */
	private View getViewPlaceHolder(int position, View convertView, ViewGroup parent)
	{
		View view;
		
		if(convertView == null)
		{
			view = new View(detail);
		}
		else
		{
			view = convertView;
		}
		
		AbsListView.LayoutParams lp1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
		lp1.height = Util.dip2px(10);
		view.setLayoutParams(lp1);
		
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = null;
		
		// Case labels use the fixed position constants, and every position from 6 on falls to the
		// comment builder.
		switch(position)
		{
			case VIEW_TYPE_TOP:
				v = getViewPlaceHolder(position, convertView, parent);
				break;
			case VIEW_TYPE_POEM:
				v = getViewPoemItem(position, convertView, parent);
				break;
			case VIEW_TYPE_MID:
				v = getViewPlaceHolder(position, convertView, parent);
				break;
			case VIEW_TYPE_GOOD:
				v = getViewSupportItem(position, convertView, parent);
				break;	
			case VIEW_TYPE_SHARE:
				v = getViewSupportItem(position, convertView, parent);
				break;		
			case VIEW_TYPE_TAG:
				v = getViewSupportItem(position, convertView, parent);
				break;					
			default:
				v = getViewCommentItem(position, convertView, parent);
				break;
		}
			
		return v;
	}
	
	/**
	 * Handles clicks on the poem cell's like, dislike and share marks and on its author area;
	 * getViewPoemItem attaches one instance to all of these views.
	 */
	public class OnSettingListener implements View.OnClickListener
	{		
		@Override
		public void onClick(View v)
		{
			if(v.getId() == R.id.goodMark) //补刀
			{					
				// Shows the toast and sends the attitude, then raises the poem's count by one in
				// memory and redraws so the new number appears.
				CPoemItem poem = onClickNow(v, "阳春白雪!!!", "goodcount");
				
				poem.setStrGoodCount(poem.getStrGoodCount() + 1);
										
				// 重新刷新当前列表
				notifyDataSetChanged();
			}
			else if(v.getId() == R.id.badMark) //吐槽
			{
				CPoemItem poem = onClickNow(v, "下里巴人!!!", "badcount");
								
				poem.setStrBadCount(poem.getStrBadCount() + 1);
				
				// 重新刷新当前列表
				notifyDataSetChanged();
			}
			else if(v.getId() == R.id.shareMark) //分享
			{
				// The share mark's tag must hold an Integer, or the cast in onShareNow throws.
				onShareNow(v);
			}
			else if(v.getId() == R.id.headurl || v.getId() == R.id.authorLine || v.getId() == R.id.dateLine)
			{
				onHeadUrl(v);
			}
			else if(v.getId() == R.id.poemItemCell)
			{
			}
		}
		
		// 立即写态度点击
		private CPoemItem onClickNow(View v, String strToast, final String strAction)
		{
			Toast toast = Toast.makeText(v.getContext(), strToast, Toast.LENGTH_SHORT);
			Util.positionToast(toast, v, detail.getWindow(), 0, 0);
			toast.show();

			final CPoemItem poem = detail.poemItem;
			detail.putAttitude(poem.getStrPoemId(), strAction); // 补刀:goodcount 吐槽:badcount
			
			return poem;
		}
		
		// 立即分享点击
		private void onShareNow(View v)
		{
			// Climbs three levels from the share mark to reach the layout that is passed to the
			// activity's share view.
			View layout = (View)(v.getParent().getParent().getParent());
			detail.loadShareView(layout, (Integer)(v.getTag()));
		}
	}
	
	/**
	 * Opens UserCenterActivity for the poem's author, passing the user built from the poem as the
	 * "user" extra.
	 */
	private void onHeadUrl(View v)
	{
		CUser user = detail.poemItem.genCUser();
        Intent it = new Intent(detail, UserCenterActivity.class);
        it.putExtra("user", user);
        detail.startActivity(it);		
	}		
	
	/**
	 * Must equal the number of distinct values getItemViewType returns (0–3), or the list may hand
	 * a view to the wrong builder.
	 */
	final int VIEW_TYPE_COUNT = 4;
	final int VIEW_TYPE_TOP = 0;
	final int VIEW_TYPE_POEM = VIEW_TYPE_TOP + 1;
	final int VIEW_TYPE_MID = VIEW_TYPE_POEM + 1;
	final int VIEW_TYPE_GOOD = VIEW_TYPE_MID + 1;
	final int VIEW_TYPE_SHARE = VIEW_TYPE_GOOD + 1;
	final int VIEW_TYPE_TAG = VIEW_TYPE_SHARE + 1;
	/**
	 * Equals 6: the first comment position and the count of fixed rows.
	 */
	final int VIEW_TYPE_COMMENT = VIEW_TYPE_TAG + 1;
	
	@Override
	public int getViewTypeCount()
	{
		return VIEW_TYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		int viewType;
		
		// Both spacers share type 0, so a recycled spacer only goes back to getViewPlaceHolder.
		if(position == VIEW_TYPE_TOP || position == VIEW_TYPE_MID)
		{
			viewType = 0;
		}
		else if(position == VIEW_TYPE_POEM)
		{
			viewType = 1;
		}
		else if(position == VIEW_TYPE_GOOD || position == VIEW_TYPE_TAG || position == VIEW_TYPE_SHARE)
		{
			// The like, share and tag rows share type 2 because they all use the
			// poem_detail_support_cell layout and its viewHolderSupport tag, which
			// getViewSupportItem casts.
			viewType = 2;
		}
		else
		{
			viewType = 3;
		}
		
		return viewType;
	}	
}
