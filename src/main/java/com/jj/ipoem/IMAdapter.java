/*
 * Turns the owning IMActivity's messageArray into chat rows with two layouts, one for messages the
 * current user sent and one for messages from the peer. It keeps no copy of the data: getCount and
 * each bind read im.messageArray again, so the activity can replace or append to that list and
 * then call notifyDataSetChanged. The context passed in must be an IMActivity, since the
 * constructor casts it.
 */
package com.jj.ipoem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrimex.R;

import com.jj.base.common.Util;
import com.jj.ipoem.data.CMessage;
import com.jj.ipoem.data.CUser;
import com.squareup.picasso.Picasso;

public class IMAdapter extends BaseAdapter {
	final int TYPE_ME_TO_PEER = 0; // 发送者为我
	final int TYPE_PEER_TO_ME = 1; // 发送者为对方
	private IMActivity im;
	public IMAdapter(Context context) {
		im = (IMActivity) context;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return im.messageArray == null ? 0 : im.messageArray.size();
	}

	@Override
	public int getItemViewType(int position) {
		CMessage entity = msg(position);
		// strSupportUn is treated as the sender: when it equals the current user's un the row uses
		// the outgoing layout, and any other value, null included, uses the incoming one.
		if (CUser.getInstance().un.equals(entity.strSupportUn)) {
			return TYPE_ME_TO_PEER;
		} else {
			return TYPE_PEER_TO_ME;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Two types make the list recycle each layout only into rows of the same type, so a
		// convert view passed to getViewToPeer or getViewFromPeer was inflated from the matching
		// layout.
		return 2;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convert, ViewGroup parent) {
		View v = null;
		int type = getItemViewType(position);
		switch (type) {
		case TYPE_ME_TO_PEER:
			v = getViewToPeer(position, convert, parent);
			break;
		case TYPE_PEER_TO_ME:
			v = getViewFromPeer(position, convert, parent);
			break;
		default:
			break;
		}
		return v;
	}


	private View getViewFromPeer(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(im).inflate(R.layout.im_cell_from_peer,null);
		}
		CMessage msg = msg(position);
		// The tag is reset on every bind because a recycled view would otherwise keep the previous
		// message's user.
		view.findViewById(R.id.imheadimage).setTag(msg.genCUser());
		((TextView) view.findViewById(R.id.imcontent)).setText(msg.strTitle);
		String headUrl = null;
		// An empty URL is turned into null, since Picasso rejects an empty path but treats null as
		// no request and just shows the placeholder.
		if(msg.strSupportHeadurl != null && msg.strSupportHeadurl.length()>0){
			headUrl = msg.strSupportHeadurl;
		}
		Picasso.with(im).load(headUrl).placeholder(R.drawable.touxiang).into(((ImageView) view.findViewById(R.id.imheadimage)));
		
		return view;
	}

	private View getViewToPeer(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(im).inflate(R.layout.im_cell_to_peer,null);
			// The listener is set only when the row is inflated; a recycled row keeps it, and the
			// click reads the user from the tag set at bind time.
			view.findViewById(R.id.imheadimage).setOnClickListener(listener);
		} 
		CMessage msg = msg(position);
		view.findViewById(R.id.imheadimage).setTag(msg.genCUser());
		((TextView) view.findViewById(R.id.imcontent)).setText(msg.strTitle);
		
		String headUrl = null;
		if(msg.strSupportHeadurl != null && msg.strSupportHeadurl.length()>0){
			headUrl = msg.strSupportHeadurl;
		}
		
		Picasso.with(im)
				.load(headUrl)
				.placeholder(R.drawable.touxiang)
				.into(((ImageView) view.findViewById(R.id.imheadimage)));
		return view;
	}
	private CMessage msg(int position) {
		return im.messageArray.get(position);
	}
	
	private OnSettingListener listener = new OnSettingListener();

	private class OnSettingListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.imheadimage){
				// The tag holds the CUser built by genCUser for the message bound to this row.
				CUser user = (CUser) v.getTag();
				Util.startUserActivity(im, user);
			}
		}
	}

}
