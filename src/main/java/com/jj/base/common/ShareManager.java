/*
 * Shows a share dialog and carries out the chosen target through one shared instance.
 * loadShareView inflates the dialog layout and binds both the icon and the label of each of five
 * targets to shareTo with a fixed key. shareTo closes the dialog, captures shotView as a bitmap,
 * and then either saves it to the gallery or starts a share action for the matching platform.
 * Results from every platform share action come back through one listener, which reports them with
 * a toast.
 */
package com.jj.base.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solrimex.R;

import com.jj.ipoem.PoemListActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.Log;

public class ShareManager {
    private ShareManager() {
    }

    /**
     * Created eagerly. The private constructor leaves getInstance as the only way to reach it.
     */
    private final static ShareManager single = new ShareManager();

    public static ShareManager getInstance() {
        return single;
    }

    /**
     * Registers an app id and secret for WeChat, and an app id and key for QQ Zone, in the SDK's
     * global PlatformConfig.
     */
    public void initSocialSDK(PoemListActivity main) {
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
    }

    /**
     * The dialog is built on the activity so it belongs to that activity's window, while the
     * layout is inflated with the application context.
     */
    public void loadShareView(final Activity activity, final View shotView, Integer position) {
        LayoutInflater inflater = LayoutInflater.from(BaseApplication.getContext());
        final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.dialog_custom,null );
        final Dialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setCancelable(false);
        // show() comes before setContentView because AlertDialog installs its own content when
        // first shown, which would replace a view set earlier.
        dialog.show();
        dialog.getWindow().setContentView(layout);
        // Color 0 is fully transparent, so only the custom layout's own background is visible
        // around its content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);

        final TextView saveView = (TextView) layout.findViewById(R.id.save_text);
        final TextView qqTextView = (TextView) layout.findViewById(R.id.qq_textview);
        final TextView qqZoneTextView = (TextView) layout.findViewById(R.id.qqzone_textview);
        final TextView wichatTextView = (TextView) layout.findViewById(R.id.wichat_textview);
        final TextView circleTextView = (TextView) layout.findViewById(R.id.circle_textview);

        final ImageView saveImage = (ImageView) layout.findViewById(R.id.save_image);
        final ImageView qqImage = (ImageView) layout.findViewById(R.id.qq_image);
        final ImageView qqZoneImage = (ImageView) layout.findViewById(R.id.qqzone_image);
        final ImageView wichatImage = (ImageView) layout.findViewById(R.id.wichat_image);
        final ImageView circleImage = (ImageView) layout.findViewById(R.id.circle_image);

        // Each target has an image view and a text view that carry the same key, so tapping either
        // one does the same thing. The keys must match the ones tested in shareTo.
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo(activity, dialog, "save", shotView);
            }
        });
        saveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo(activity, dialog, "save", shotView);
            }
        });
        qqImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo(activity, dialog, "qq", shotView);
            }
        });
        qqTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo(activity, dialog, "qq", shotView);
            }
        });
        qqZoneImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo(activity, dialog, "qqzone", shotView);
            }
        });
        qqZoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo(activity, dialog, "qqzone", shotView);
            }
        });
        wichatImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo(activity, dialog, "wichat", shotView);
            }
        });
        wichatTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo(activity, dialog, "wichat", shotView);
            }
        });
        circleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo(activity, dialog, "circle", shotView);
            }
        });
        circleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo(activity, dialog, "circle", shotView);
            }
        });
    }

    /**
     * Shared by all four share actions. Each callback shows a short toast with the platform name
     * and whether the share succeeded, failed or was cancelled.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
            Toast.makeText(BaseApplication.getContext(), platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(BaseApplication.getContext(), platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(BaseApplication.getContext(), platform + " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Dismisses the dialog and captures shotView before branching on the key. save logs the
     * saveClick event, stores the bitmap in the gallery and confirms with a toast. wichat, circle,
     * qq and qqzone map to WEIXIN, WEIXIN_CIRCLE, QQ and QZONE, and each shares a fixed text with
     * umShareListener as the callback. Any other key does nothing beyond the dismiss and the
     * capture.
     */
    private void shareTo(Activity activity, Dialog dialog, String platform, View shotView) {
        dialog.dismiss();
        Bitmap bmp = Util.takeScreenShot(activity,shotView);
        if (platform == "save") {
            // The event is logged before saving, so it is counted even if the save step then
            // throws.
            MobclickAgent.onEvent(activity, "saveClick");
            Util.saveImageToGallery(bmp);
            Toast.makeText(BaseApplication.getContext(), "保存成功", Toast.LENGTH_SHORT).show();
        } else if (platform == "wichat") {
            new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN)
                    .setCallback(umShareListener)
                    .withText("hello umeng")
                    .share();
        } else if (platform == "circle") {
            new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                    .setCallback(umShareListener)
                    .withText("hello umeng")
                    .share();
        } else if (platform == "qq") {
            new ShareAction(activity).setPlatform(SHARE_MEDIA.QQ)
                    .setCallback(umShareListener)
                    .withText("hello umeng")
                    .share();
        } else if (platform == "qqzone") {
            new ShareAction(activity).setPlatform(SHARE_MEDIA.QZONE)
                    .setCallback(umShareListener)
                    .withText("hello umeng")
                    .share();
        }
    }
}
