/*
 * Covers theme switching, font download and choice, and broadcast receiver cleanup. The picked
 * theme and font are kept in CThemeManager statics. To imitate a restart, the tests clear those
 * statics and expect the getters to restore the stored choice. next() clicks a settings cell and
 * returns the intent it started, so each selection screen is built exactly as the settings screen
 * would launch it. barColor reads the title bar's solid background colour.
 */
package com.jj.ipoem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrimex.R;

import com.jj.base.common.BaseApplication;
import com.jj.base.common.CThemeManager;
import com.jj.base.common.FillBarView;
import com.jj.base.common.Util;
import com.jj.ipoem.data.CFont;
import com.longevitysoft.android.xml.plist.domain.Dict;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ThemeTest extends AppTestBase {
	/** A picked theme re-themes an open screen at once and is restored after a restart. */
	@Test
	public void pickedThemeRethemesOpenScreensAndSurvivesRestart() throws Exception {
		final SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Before any pick, the bar shows the colour #3366cc.
		assertEquals(Color.parseColor("#3366cc"), barColor(setting));
		SelectionActivity selection = Robolectric.buildActivity(SelectionActivity.class, next(setting, R.id.bg_setting)).setup().get();
		selection.findViewById(R.id.imageTemplate2).performClick();
		assertEquals("pink", CThemeManager.getCurrentTheme());
		// The open settings screen must recolour in place without being rebuilt; the test polls
		// because the change may land after the click returns.
		waitFor("the settings bar re-themed", () -> barColor(setting) == Color.parseColor("#e86a9a"));

		// Nulling the cached theme by reflection leaves getCurrentTheme to read the stored choice
		// back, and navicolor must come back with it.
		setStatic(CThemeManager.class, "currentTheme", null);
		assertEquals("pink", CThemeManager.getCurrentTheme());
		assertEquals("#e86a9a", CThemeManager.navicolor);
	}

	/** A font downloads with progress, is chosen, used by titles and rows, and restored after a restart. */
	@Test
	public void downloadedFontIsChosenUsedAndRestored() throws Exception {
		// Gives the "mostgood" list opened later at least one poem to show.
		postPoem(newUser("fonts"), "FontPoem", "c");
		final SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		SelectionFontActivity fonts = Robolectric.buildActivity(SelectionFontActivity.class, next(setting, R.id.font_setting)).setup().get();
		View row = fonts.findViewById(R.id.fontRow1);
		final View image = row.findViewById(R.id.image);
		FillBarView fill = (FillBarView) row.findViewById(R.id.mask);
		// Before the download, the font's image is disabled and its fill bar is visible at
		// progress 0.
		assertTrue(!image.isEnabled() && fill.getVisibility() == View.VISIBLE && (Float) getField(fill, "progress") == 0f);
		row.findViewById(R.id.down).performClick();
		waitFor("the download", image::isEnabled);
		// When done, progress is exactly 1 and the bar is gone.
		assertEquals(1f, (Float) getField(fill, "progress"), 0f);
		assertEquals(View.GONE, fill.getVisibility());
		// Entry 1 of font/Font.plist describes the downloaded font. Its saved file must be as long
		// as the file the backend serves from stubs/backend/iPoem/font/lishu.ttf.
		CFont lishu = new CFont((Dict) Util.readPlistAssets("font/Font.plist").get(1));
		assertEquals(new File("stubs/backend/iPoem/font/lishu.ttf").length(), new File(Util.getFontDownloadPath(lishu)).length());

		// The image is clickable only now that it is enabled, and a click chooses the font.
		image.performClick();
		assertEquals("lishu", CThemeManager.currentFont);
		// The already-open settings title must switch to the same Typeface object, compared by
		// identity.
		waitFor("the settings title in the font",
				() -> ((TextView) setting.findViewById(R.id.text_title)).getTypeface() == CThemeManager.currentFontTypeface);
		Intent liked = new Intent(setting, PoemListActivity.class).putExtra("type", "mostgood");
		final PoemListActivity list = Robolectric.buildActivity(PoemListActivity.class, liked).setup().get();
		// A list opened after the choice must use the typeface from the start, again as the same
		// instance.
		assertSame(CThemeManager.currentFontTypeface, ((TextView) list.findViewById(R.id.text_title)).getTypeface());
		final ListView rows = list.getListView();
		// The row at position 1 is built only once the adapter holds more than two items.
		waitFor("a row", () -> rows.getAdapter().getCount() > 2);
		View cell = rows.getAdapter().getView(1, null, rows);
		assertSame(CThemeManager.currentFontTypeface, ((TextView) cell.findViewById(R.id.title)).getTypeface());

		// Clearing both statics leaves getCurrentFont to restore the font name and rebuild a
		// typeface.
		CThemeManager.currentFont = null;
		CThemeManager.currentFontTypeface = null;
		assertEquals("lishu", CThemeManager.getCurrentFont());
		assertTrue(CThemeManager.currentFontTypeface != null);
	}

	/** A closed screen leaves no broadcast receiver behind. */
	@Test
	@SuppressWarnings("unchecked")
	public void closedScreensUnregisterTheirReceivers() throws Exception {
		// The size of the broadcast manager's private mReceivers map, read by reflection, serves
		// as the count of registered receivers.
		Map<?, ?> receivers = (Map<?, ?>) getField(BaseApplication.getBroadcastManager(), "mReceivers");
		int before = receivers.size();
		Context app = RuntimeEnvironment.getApplication();
		// Extras are included where a screen reads them: the list type, a poem id for the detail
		// screen, and the feedback flag for chat.
		Intent[] screens = {new Intent(app, SettingActivity.class), new Intent(app, SelectionFontActivity.class),
				new Intent(app, MessageActivity.class), new Intent(app, PoemListMainActivity.class),
				new Intent(app, PoemListActivity.class).putExtra("type", "mostgood"), new Intent(app, DetailActivity.class).putExtra("poemid", "none"),
				new Intent(app, IMActivity.class).putExtra("feedback", true), new Intent(app, UserCenterMeActivity.class)};
		for (Intent screen : screens) {
			String name = screen.getComponent().getClassName();
			// Each screen is set up and destroyed at once, and the receiver count must return to
			// its starting value. The class name is the assertion message, so a failure names the
			// screen.
			Robolectric.buildActivity((Class<Activity>) Class.forName(name), screen).setup().destroy();
			assertEquals(name, before, receivers.size());
		}
	}

	/**
	 * Clicks the given settings cell and returns the activity intent that the click started.
	 */
	private static Intent next(SettingActivity setting, int cell) {
		setting.findViewById(cell).performClick();
		return shadowOf(setting).getNextStartedActivity();
	}

	/**
	 * The cast holds only while the title bar background is a ColorDrawable.
	 */
	private static int barColor(SettingActivity setting) {
		return ((ColorDrawable) setting.findViewById(R.id.layout_titlebar).getBackground()).getColor();
	}
}
