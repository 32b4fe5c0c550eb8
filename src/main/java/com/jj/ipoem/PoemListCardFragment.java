/*
 * Fragment for one page of the poem list. It carries its page position and a list of items in its
 * arguments. When its view is created it builds a full-size XListView tagged with that position
 * and hands it to the shared PoemListActivity to configure and fill.
 */
package com.jj.ipoem;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jj.base.common.BaseApplication;
import com.jj.ipoem.data.CPoemItem;

import java.io.Serializable;
import java.util.List;

import me.maxwin.view.XListView;

public class PoemListCardFragment extends Fragment {
	private int position;
	private static final String ARG_POSITION = "position";
	private static final String ARG_DATAARRAY = "dataarray";

	/**
	 * Static and shared by every page. setMainActivity must be called before any page creates its
	 * view, or onCreateView fails on null.
	 */
	private static PoemListActivity mainActivity = null;
	@SuppressWarnings("unused")
	private List<CPoemItem> dataarray;

	public static PoemListCardFragment newInstance(int position, List<CPoemItem> dataarray) {
		PoemListCardFragment f = new PoemListCardFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		// The list must really be Serializable, such as an ArrayList, or this cast throws.
		b.putSerializable(ARG_DATAARRAY, (Serializable) dataarray);

		f.setArguments(b);
		return f;
	}

	public static void setMainActivity(PoemListActivity aActivity) {
		mainActivity = aActivity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		position = getArguments().getInt(ARG_POSITION);
		dataarray = (List<CPoemItem>) getArguments().getSerializable(ARG_DATAARRAY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout fl = new FrameLayout(getActivity());
		fl.setLayoutParams(params);

		XListView list = new XListView(BaseApplication.getContext());
		// The page position is stored as a string tag; for example, page 2 gets "2".
		list.setTag(String.valueOf(position));
		list.setLayoutParams(params);
		fl.addView(list);

		mainActivity.loadListView(list);
		mainActivity.getPoemList(list);

		return fl;
	}

}
