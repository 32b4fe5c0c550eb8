// Small working replacement for xUtils 2 (com.lidroid.xutils), which is not served.
package com.lidroid.xutils.http.client.multipart.content;

public class ByteArrayBody extends ContentBody {
	public ByteArrayBody(byte[] data, String filename) {
		super(data, "application/octet-stream", filename);
	}
}
