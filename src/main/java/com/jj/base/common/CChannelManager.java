/*
 * Loads the channel list from the Channels.plist asset on the first request, then returns that
 * same cached list on every later call.
 */
package com.jj.base.common;

import com.longevitysoft.android.xml.plist.domain.Dict;

import java.util.List;

public class CChannelManager
{
    static private List<Dict> channelList;

    static public List<Dict> getChannelList()
    {
        if(channelList == null)
        {
            channelList = Util.readPlistAssets("Channels.plist");
        }
        return channelList;
    }

}
