// Small working replacement for xUtils 2 (com.lidroid.xutils), which is not served.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs requests with HttpURLConnection on a background thread and calls back on the main thread.
 * A GET's answer is kept for the configured expiry, in memory, keyed by URL.
 */
public class HttpUtils {
	/** URL -> { expiry time in ms (Long), body (String) }. */
	private static final Map<String, Object[]> cache = new HashMap<String, Object[]>();
	private long cacheExpiry;

	public void configCurrentHttpCacheExpiry(long expiryMillis) {
		this.cacheExpiry = expiryMillis;
	}

	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		// Each request runs on a new thread of its own here rather than on the xUtils thread pool.
		new Thread(new Runnable() {
			@Override
			public void run() {
				start(callBack);
				boolean get = method == HttpRequest.HttpMethod.GET;
				if (get) {
					synchronized (cache) {
						Object[] entry = cache.get(url);
						if (entry != null && (Long) entry[0] > System.currentTimeMillis()) {
							success(callBack, (String) entry[1]);
							return;
						}
					}
				}
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod(method.name());
					// For a GET the params are not sent at all here, while xUtils appends their
					// query-string parameters to the URL.
					if (params != null && !get) {
						byte[] body = params.toBytes();
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", params.getContentType());
						connection.setFixedLengthStreamingMode(body.length);
						OutputStream out = connection.getOutputStream();
						out.write(body);
						out.close();
					}
					int code = connection.getResponseCode();
					InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					if (in != null) {
						copy(in, bytes, null, 0);
						in.close();
					}
					String text = bytes.toString("UTF-8");
					String message = code + " " + connection.getResponseMessage();
					connection.disconnect();
					if (code / 100 != 2) {
						failure(callBack, new HttpException(message), text.length() > 0 ? text : message);
						return;
					}
					// With no expiry configured the field stays 0 and nothing is cached here,
					// while xUtils applies a default expiry to GET answers.
					if (get && cacheExpiry > 0) {
						synchronized (cache) {
							cache.put(url, new Object[] { System.currentTimeMillis() + cacheExpiry, text });
						}
					}
					success(callBack, text);
				} catch (IOException e) {
					failure(callBack, new HttpException(e), e.toString());
				}
			}
		}).start();
	}

	/** Downloads url into the file target (parent folders made), reporting progress. */
	public void download(final String url, final String target, boolean autoResume, boolean autoRename,
			final RequestCallBack<File> callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				start(callBack);
				try {
					// autoResume and autoRename are ignored, so the download always starts from
					// byte 0 and is written to target exactly as given.
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					int code = connection.getResponseCode();
					if (code / 100 != 2) {
						String message = code + " " + connection.getResponseMessage();
						connection.disconnect();
						failure(callBack, new HttpException(message), message);
						return;
					}
					File file = new File(target);
					if (file.getParentFile() != null) file.getParentFile().mkdirs();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file);
					try {
						copy(in, out, callBack, connection.getContentLengthLong());
					} finally {
						out.close();
						in.close();
						connection.disconnect();
					}
					success(callBack, file);
				} catch (IOException e) {
					failure(callBack, new HttpException(e), e.toString());
				}
			}
		}).start();
	}

	/** Copies in to out; with a callback, reports onLoading(total, current, false) after each chunk. */
	private static void copy(InputStream in, OutputStream out, final RequestCallBack<?> callBack, final long total)
			throws IOException {
		byte[] buffer = new byte[8192];
		long current = 0;
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
			current += n;
			if (callBack != null) {
				final long loaded = current;
				post(new Runnable() {
					@Override
					public void run() {
						callBack.onLoading(total, loaded, false);
					}
				});
			}
		}
	}

	private static void start(final RequestCallBack<?> callBack) {
		post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
	}

	private static <T> void success(final RequestCallBack<T> callBack, final T result) {
		post(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(new ResponseInfo<T>(result));
			}
		});
	}

	private static void failure(final RequestCallBack<?> callBack, final HttpException error, final String msg) {
		post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, msg);
			}
		});
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
