package com.jj.base.common;

import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.util.List;

public class CChannelManager
{
    static private List<PListObject> channelList;

    /**
     * Loads Channels.plist from assets on the first call and returns that same list afterwards.
     */
    static public List<PListObject> getChannelList()
    {
        if(channelList == null)
        {
            channelList = Util.readPlistAssets("Channels.plist");
        }
        return channelList;
    }

}
