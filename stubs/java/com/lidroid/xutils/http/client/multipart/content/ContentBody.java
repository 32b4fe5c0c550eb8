// Small working replacement for xUtils 2 (com.lidroid.xutils), which is not served.
package com.lidroid.xutils.http.client.multipart.content;

/** One part's content: its bytes, MIME type and, for files, a file name (else null). */
public abstract class ContentBody {
	private final byte[] data;
	private final String mimeType;
	private final String filename;

	protected ContentBody(byte[] data, String mimeType, String filename) {
		this.data = data;
		this.mimeType = mimeType;
		this.filename = filename;
	}

	public byte[] getData() {
		return data;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getFilename() {
		return filename;
	}
}
