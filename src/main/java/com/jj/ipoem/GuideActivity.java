package com.jj.ipoem;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import cn.solrimex.R;

import com.jj.base.common.Util;

/**
 * The guide, shown on the first start of a version and from settings. Opening it records the
 * version under "lastopen" in the "guidemark" prefs, which PoemListMainActivity reads.
 */
public class GuideActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		getSharedPreferences("guidemark", Context.MODE_PRIVATE).edit()
				.putString("lastopen", Util.getVersionName(this)).commit();
		findViewById(R.id.guide_enter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
