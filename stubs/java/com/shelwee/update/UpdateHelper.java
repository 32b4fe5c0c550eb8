// Small working replacement for UpdateHelper (com.shelwee.update), which is not served: checks a
// version JSON, asks the user about a newer version, downloads its apk and opens the installer.
package com.shelwee.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateHelper {

	private final Context context;
	private final String checkUrl;
	private final String apkUrl;
	private final boolean autoInstall;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private UpdateHelper(Builder builder) {
		context = builder.context;
		checkUrl = builder.checkUrl;
		apkUrl = builder.apkUrl;
		autoInstall = builder.autoInstall;
	}

	/**
	 * Fetches {"versionCode", "versionName", "changeLog"} from checkUrl in the background and asks
	 * the user only when versionCode is above the installed one; a failed fetch shows nothing.
	 */
	public void check() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					fetch(checkUrl, body);
					JSONObject json = new JSONObject(body.toString("UTF-8"));
					int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					if (json.getInt("versionCode") > installed) {
						final String versionName = json.optString("versionName");
						final String changeLog = json.optString("changeLog");
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								ask(versionName, changeLog);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void ask(final String versionName, String changeLog) {
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle("发现新版本 " + versionName)
				.setMessage(changeLog)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download(versionName);
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}

	private void download(final String versionName) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = String.format(apkUrl, versionName);
				File dir = context.getExternalFilesDir(null);
				if (dir == null) {
					dir = context.getCacheDir();
				}
				final File apk = new File(dir, url.substring(url.lastIndexOf('/') + 1));
				try (OutputStream out = new FileOutputStream(apk)) {
					fetch(url, out);
				} catch (IOException e) {
					e.printStackTrace();
					apk.delete();
					return;
				}
				if (autoInstall) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					});
				}
			}
		}).start();
	}

	private static void fetch(String url, OutputStream out) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) > 0;) {
				out.write(buffer, 0, read);
			}
		} finally {
			connection.disconnect();
		}
	}

	public static class Builder {
		private final Context context;
		private String checkUrl;
		private String apkUrl;
		private boolean autoInstall;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder checkUrl(String checkUrl, String apkUrl) {
			this.checkUrl = checkUrl;
			this.apkUrl = apkUrl;
			return this;
		}

		public Builder isAutoInstall(boolean autoInstall) {
			this.autoInstall = autoInstall;
			return this;
		}

		public UpdateHelper build() {
			return new UpdateHelper(this);
		}
	}
}
