/*
 * Keeps the app-wide theme and font as static state that every caller shares. The getters load the
 * last choice lazily: a name read from SharedPreferences is matched against an asset plist, and
 * the matching entry goes to updateCurrentTheme or updateCurrentFont. Those methods cache colors,
 * icons and a typeface, and can broadcast the change. The refresh methods then paint views from
 * the cached state. The color fields they parse are set only after a theme has been applied, for
 * example by a call to getCurrentTheme.
 */
package com.jj.base.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrimex.R;

import com.astuetz.PagerSlidingTabStrip;
import com.jj.ipoem.JJConst;
import com.jj.ipoem.data.CFont;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class CThemeManager
{
    /**
     * Name of the applied theme. Null means not yet loaded, which makes getCurrentTheme read the
     * preferences and the plist.
     */
    static private String currentTheme = null;
    static public String currentFont = null;

    static public String currentFontValue = null;
    /**
     * Typeface built from the downloaded font file. It stays null until a font is applied, and
     * while it is null refreshNaviFont leaves the title untouched.
     */
    static public Typeface currentFontTypeface = null;

    /**
     * Color strings in the form Color.parseColor accepts, filled from the theme dict by
     * updateCurrentTheme. Each one is given its matching *Default field as the fallback for a
     * missing key.
     */
    static public String titlefontcolor = null;
    static public String sharefontcolor = null;
    static public String segbg = null;
    static public String segtexthl = null;
    static public String segtextcolor = null;
    static public String linecolor = null;
    static public String navicolor = null;

    /**
     * Icons reloaded on each theme change. Any of them is null when its asset could not be read.
     */
    static public Drawable dingImg = null;
    static public Drawable caiImg = null;
    static public Drawable shareImg = null;
    static public Drawable backImg = null;

    static public String titlefontcolorDefault = "#ffffff";
    static public String sharefontcolorDefault = "#000000";
    static public String linecolorDefault = "#ffffff";
    static public String navicolorDefault = "#ffffff";
    static public String segbgDefault = "#ffffff";
    static public String segtexthlDefault = "#000000";
    static public String segtextcolorDefault = "#ebebeb";

    static public String getCurrentFont()
    {
        // When the saved name matches no entry, including the empty default, currentFont stays
        // null and the next call repeats the read and the search.
        if(currentFont == null)
        {
            String font = BaseApplication.getContext().getSharedPreferences("font", Context.MODE_PRIVATE).getString("currentfont", "");
            List<PListObject> list = Util.readPlistAssets("font/Font.plist");

            int index = indexOfFont(list, font);
            if (index >= 0)
            {
                // Passing false means restoring the saved font sends no font-changed broadcast.
                updateCurrentFont(list.get(index), false);
            }
        }
        return currentFont;
    }

    static public String getCurrentTheme()
    {
        if(currentTheme == null) {
            String theme = BaseApplication.getContext().getSharedPreferences("theme", Context.MODE_PRIVATE).getString("currenttheme", "");
            List<PListObject> list = Util.readPlistAssets("theme/bgTemplate.plist");
            // Unlike fonts, an empty or unmatched saved name yields index 0, so the first theme in
            // the plist is applied.
            int index = indexOfTheme(list,theme);
            updateCurrentTheme(list.get(index),false);

        }
        return currentTheme;
    }

    /**
     * Linear search on each dict's name entry. It returns 0 when the name is null, empty or
     * absent, and returns the first match when names repeat.
     */
    private static Integer indexOfTheme(List<PListObject> list, String themeCurrent) {
        Integer ret = 0;
        // 通过名字获取最后使用的
        if (themeCurrent != null && themeCurrent.length() > 0 && list.size() > 0) {
            for (int i=0;i < list.size();i++){
                String theme = ((Dict)list.get(i)).getConfiguration("name").getValue();
                if (theme.equals(themeCurrent)){
                    ret = i;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Same search as indexOfTheme, but it returns -1 when nothing matches, which lets
     * getCurrentFont leave the font unset.
     */
    private static Integer indexOfFont(List<PListObject> list, String fontCurrent) {
        Integer ret = -1;
        // 通过名字获取最后使用的
        if (fontCurrent != null && fontCurrent.length() > 0 && list.size() > 0) {
            for (int i=0;i < list.size();i++){
                String font = ((Dict)list.get(i)).getConfiguration("name").getValue();
                if (font.equals(fontCurrent)){
                    ret = i;
                    break;
                }
            }
        }
        return ret;
    }

    static public void updateCurrentTheme(PListObject object) {
        updateCurrentTheme(object, true);
    }
    static public void updateCurrentFont(PListObject object) {
        updateCurrentFont(object, true);
    }
    /**
     * Does nothing for a null entry or when the name equals currentFont, so selecting the current
     * font again sends no broadcast. Otherwise it stores the name, the value and a typeface loaded
     * from the font's download path, then sends the optional broadcast through the app's broadcast
     * manager.
     */
    static public void updateCurrentFont(PListObject object, boolean needBroadcast) {
        if (object != null) {
            Dict dict = (Dict)object;
            String font = dict.getConfiguration("name").getValue();
            String value = dict.getConfiguration("value").getValue();

            if (currentFont == null || (!font.equals(currentFont))) {
                currentFont = font;
                currentFontValue = value;

                CFont item = new CFont(dict);
                String fontpath = Util.getFontDownloadPath(item);

                currentFontTypeface = Typeface.createFromFile(fontpath);
                if(needBroadcast)
                {
                    Intent intent = new Intent();
                    intent.setAction(JJConst.getInstance().broadcastFontChangedAction);
                    BaseApplication.getBroadcastManager().sendBroadcast(intent);
                }
            }
        }
    }
    /**
     * Acts only when the theme name differs from the current one. It then reloads all seven colors
     * and four icons and optionally broadcasts the background change.
     */
    static public void updateCurrentTheme(PListObject object, boolean needBroadcast) {
        if (object != null) {
            Dict dict = (Dict)object;
            String theme = dict.getConfiguration("name").getValue();

            if (currentTheme == null || (!theme.equals(currentTheme))) {
                // This must be assigned before the icons load. getIcon with no theme calls
                // getCurrentTheme, which now sees a non-null name and returns it instead of
                // reloading from preferences.
                currentTheme = theme;

                navicolor = dict.getConfigurationString("navicolor", navicolorDefault);
                titlefontcolor = dict.getConfigurationString("titlefontcolor", titlefontcolorDefault);
                sharefontcolor = dict.getConfigurationString("sharefontcolor", sharefontcolorDefault);
                linecolor = dict.getConfigurationString("linecolor", linecolorDefault);
                segbg = dict.getConfigurationString("segbg",segbgDefault);
                segtexthl = dict.getConfigurationString("segtexthl",segtexthlDefault);
                segtextcolor = dict.getConfigurationString("segtextcolor",segtextcolorDefault);

                dingImg = getIcon("ding.png");
                caiImg = getIcon("cai.png");
                shareImg = getIcon("zhuan.png");
                backImg = getIcon("back.png");

                if(needBroadcast)
                {
                    Intent intent = new Intent();
                    intent.setAction(JJConst.getInstance().broadcastBgChangedAction);
                    BaseApplication.getBroadcastManager().sendBroadcast(intent);
                }
            }
        }
    }

    static public void refreshBg(View view) {
        refreshIcon(view, "bg.png", null);
    }
    static public void refreshBg(View view, String theme) {
        refreshIcon(view, "bg.png", theme);
    }

    /**
     * segtexthl serves as both the highlighted tab text color and the indicator color.
     */
    static public void refreshTabStrip(PagerSlidingTabStrip view) {
        view.setBackgroundColor(Color.parseColor(segbg));
        view.setTextColor(Color.parseColor(segtextcolor));
        view.setTextColorHl(Color.parseColor(segtexthl));
        view.setIndicatorColor(Color.parseColor(segtexthl));
    }

    static public Drawable getIcon(String name){
        return getIcon(name, null);
    }

    /**
     * Uses the current theme when aTheme is null. Example: bg.png with theme X resolves to
     * theme/X/bg.png if that folder lists the file, otherwise to theme/common/bg.png. Returns null
     * if listing or opening the asset throws IOException.
     */
    static public Drawable getIcon(String name, String aTheme){
        Drawable drawable = null;
        try {
            String theme;
            if (aTheme != null) {
                theme = aTheme;
            } else {
                theme = getCurrentTheme();
            }
            String themeFolder = "theme/" + theme;
            String commonFolder = "theme/common";

            // Prefer the theme's own asset, otherwise fall back to the common folder
            boolean istheme = Arrays.asList(BaseApplication.getContext().getAssets().list(themeFolder)).contains(name);

            String path;
            if (istheme) {
                path = themeFolder + "/" + name;
            } else {
                path = commonFolder + "/" + name;
            }

            // The stream is closed right after decoding, because the Drawable already holds the
            // decoded image.
            InputStream is = BaseApplication.getContext().getAssets().open(path);
            drawable = Drawable.createFromStream(is, null);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return drawable;
    }

    static public void refreshIcon(View view, String name, String theme) {
        Drawable drawable = getIcon(name, theme);
        // A null view is skipped, but the icon has still been loaded.
        if ( view != null ) {
            view.setBackgroundDrawable(drawable);
        }
    }

    static public void refreshDrawable(View view, Drawable d) {
        if (view != null) {
            view.setBackgroundDrawable(d);
        }
    }

    /**
     * Expects the view to contain a TextView with id text_title, and expects navicolor and
     * titlefontcolor to be set already by an applied theme.
     */
    static public void refreshNavi(View view) {
        view.setBackgroundColor(Color.parseColor(navicolor));
        ((TextView)view.findViewById(R.id.text_title)).setTextColor(Color.parseColor(titlefontcolor));
    }

    /**
     * Changes only the title typeface. With no font applied, the title keeps whatever typeface it
     * has.
     */
    static public void refreshNaviFont(View view) {
        if (currentFontTypeface != null) {
            ((TextView)view.findViewById(R.id.text_title)).setTypeface(currentFontTypeface);
        }
    }

    /**
     * Colors the three counters with sharefontcolor and sets the three icons from the cached theme
     * drawables. Calling it again after a theme change makes the row follow the new theme.
     */
    static public void refreshPoemList(View view) {
        ((TextView)view.findViewById(R.id.goodcount)).setTextColor(Color.parseColor(sharefontcolor));
        ((TextView)view.findViewById(R.id.badcount)).setTextColor(Color.parseColor(sharefontcolor));
        ((TextView)view.findViewById(R.id.sharecount)).setTextColor(Color.parseColor(sharefontcolor));
        ((ImageView)view.findViewById(R.id.goodicon)).setImageDrawable(CThemeManager.dingImg);
        ((ImageView)view.findViewById(R.id.badicon)).setImageDrawable(CThemeManager.caiImg);
        ((ImageView)view.findViewById(R.id.shareicon)).setImageDrawable(CThemeManager.shareImg);
    }
}
