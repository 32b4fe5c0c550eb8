package cn.solrimex.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信分享或登录接收处理
 */
public class WXEntryActivity extends WXCallbackActivity {
}
