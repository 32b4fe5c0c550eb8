/*
 * Binds CMessage rows into message_item_cell with their text, a formatted time and a 30dp avatar
 * loaded by Picasso. It reads originMessageUpTo from the owning MessageActivity to bold messages
 * newer than the last visit, so the context passed in must be that activity. One shared click
 * listener serves every row. A tap on the avatar opens the sender's user page. A tap on the row
 * opens a chat, a user page or a poem detail, depending on the message type. isEnabled returns
 * false, so list selection is off and taps arrive only through these view listeners.
 */
package com.jj.ipoem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrimex.R;

import com.jj.base.common.BaseApplication;
import com.jj.base.common.Util;
import com.jj.ipoem.data.CMessage;
import com.jj.ipoem.data.CUser;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MessageAdapter extends ArrayAdapter<CMessage> {
    private MessageActivity messageActivity;

    private int resourceId;
    public MessageAdapter(Context context, int resource,List<CMessage> objects) {
        super(context, resource, objects);
        // The cast throws ClassCastException if the adapter is built with any other Context.
        messageActivity = (MessageActivity)context;
        resourceId = resource;
    }
    
    private class OnSettingListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
    		// The avatar's tag holds an Integer position and the row's tag holds its
    		// MessageViewHolder, so the view id decides which cast is valid.
    		if (v.getId() == R.id.mainImg) {
    			int position = (int) v.getTag();
    			CMessage item = getItem(position);
    			CUser user = item.genCUser();
    			Util.startUserActivity(messageActivity, user);
    		} else {
	    		MessageViewHolder viewHolder = (MessageViewHolder) v.getTag();
	    		// viewHolder.position is rewritten on every bind, so a recycled row resolves to
	    		// the item it currently shows.
	    		CMessage item = getItem(viewHolder.position);
	    		
	    		// "message" opens IMActivity with the sender as the "user" extra, and
	    		// "newfollower" opens the follower's page. Any other type is treated as
	    		// poem-related and opens DetailActivity with strPoemId.
	    		if (item.strMessageType.equals("message")) {
	    			Intent it = new Intent(messageActivity, IMActivity.class);
	                it.putExtra("user", item.genCUser());
	                messageActivity.startActivity(it);
	    		} else if (item.strMessageType.equals("newfollower")) {
	    			CUser user = item.genCUser();
	    			Util.startUserActivity(messageActivity, user);
	    		} else {
		    		Intent it = new Intent(messageActivity, DetailActivity.class);
		    		Bundle bundle = new Bundle();
		            bundle.putString("poemid", item.strPoemId);
		            it.putExtras(bundle);
		    		messageActivity.startActivity(it);
	    		}
    		}
    	}
    }
    /**
     * A single listener instance is shared by all rows; it works out the item from the clicked
     * view's tag.
     */
    private OnSettingListener listener = new OnSettingListener();

    @Override
    @SuppressLint("ViewHolder")
	public View getView(int position, View convertView, ViewGroup parent) {
    	View view;
    	MessageViewHolder viewHolder;
        CMessage item = getItem(position);// 获取当前项的CMessage实例
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceId,null);
            viewHolder = new MessageViewHolder();
            viewHolder.convertView = convertView;
            viewHolder.headImg = (ImageView) view.findViewById(R.id.mainImg);
            viewHolder.contentView = (TextView) view.findViewById(R.id.contentView);
            viewHolder.dateView = (TextView) view.findViewById(R.id.dateView);
            // The listeners are attached only when a row is inflated; recycled rows keep the ones
            // they already have.
            view.setTag(viewHolder); 
            view.setOnClickListener(listener);
            viewHolder.headImg.setOnClickListener(listener);
        } else {
        	view = convertView;
            viewHolder = (MessageViewHolder) view.getTag();
        }   
        // Position, text and typeface must be reset on every call because convertView may carry
        // another item's state.
        viewHolder.position = position;
        viewHolder.contentView.setText( item.getSentense());
        viewHolder.dateView.setText(Util.convertTimeToFormat(item.strUpdateat));
        // Both values are compared as integers; for example, with a marker of 1000, strUpdateat
        // 1005 is bold and 990 is normal. Both branches set the typeface so a recycled bold row
        // does not stay bold.
        if (Integer.valueOf(item.strUpdateat) > this.messageActivity.originMessageUpTo) {
        	viewHolder.contentView.setTypeface(null, Typeface.BOLD);
        	viewHolder.dateView.setTypeface(null, Typeface.BOLD);
        } else {
        	viewHolder.contentView.setTypeface(null, Typeface.NORMAL);
        	viewHolder.dateView.setTypeface(null, Typeface.NORMAL);
        }
        // The avatar tag must hold the current position for the avatar branch of the listener.
        viewHolder.headImg.setTag(position);
        String headUrl = null;
        // An empty URL is turned into null because Picasso rejects an empty path but treats null
        // as no image and shows the placeholder.
        if (item.strSupportHeadurl != null && item.strSupportHeadurl.length() != 0) {
        	headUrl = item.strSupportHeadurl;
        }
        Picasso.with(BaseApplication.getContext())
		    .load(headUrl)
		    .placeholder(R.drawable.touxiang)
		    .resize(Util.dip2px(30), Util.dip2px(30))
		    .into(viewHolder.headImg);
        return view;
	}
    
	/**
	 * Together with isEnabled, this makes every row unselectable, so the list's item-click path is
	 * never used.
	 */
	@Override
    public boolean areAllItemsEnabled() {
        return false;
    }
     
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
