/*
 * Builds the launcher activity once and checks its channel pager, its title text, and that it
 * starts GuideActivity as its next activity on a first run.
 */
package com.jj.ipoem;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import cn.solrimex.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {
	/** The launcher opens the channel tabs, and the guide on the first run of a version. */
	@Test
	public void launcherShowsChannelTabsAndGuideOnFirstRun() throws Exception {
		PoemListMainActivity main = Robolectric.buildActivity(PoemListMainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Four channel pages, with page 1 titled as expected.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("唐诗", pager.getAdapter().getPageTitle(1));
		assertEquals("爱诗", ((TextView) main.findViewById(R.id.text_title)).getText().toString());
		// The guide is the next activity the launcher started, so any other launch made first
		// would break this check.
		Intent guide = shadowOf(main).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
	}
}
