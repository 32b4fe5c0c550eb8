// Small working replacement for xUtils 2 (com.lidroid.xutils), which is not served.
package com.lidroid.xutils.http.client.multipart;

import com.lidroid.xutils.http.client.multipart.content.ContentBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/** A multipart/form-data body. */
public class MultipartEntity {
	private final String boundary = "----xutils" + Long.toHexString(System.nanoTime());
	private final List<String> names = new ArrayList<String>();
	private final List<ContentBody> bodies = new ArrayList<ContentBody>();

	public void addPart(String name, ContentBody body) {
		names.add(name);
		bodies.add(body);
	}

	/**
	 * Returns the content type as a plain String, and the body is built whole in memory by
	 * toBytes. The library's entity implements Apache HttpEntity instead: its content type is a
	 * Header, and the body is streamed through writeTo.
	 */
	public String getContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}

	public byte[] toBytes() throws IOException {
		Charset utf8 = Charset.forName("UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < bodies.size(); i++) {
			ContentBody body = bodies.get(i);
			StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n");
			head.append("Content-Disposition: form-data; name=\"").append(names.get(i)).append('"');
			if (body.getFilename() != null) head.append("; filename=\"").append(body.getFilename()).append('"');
			head.append("\r\nContent-Type: ").append(body.getMimeType()).append("\r\n\r\n");
			out.write(head.toString().getBytes(utf8));
			out.write(body.getData());
			out.write("\r\n".getBytes(utf8));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(utf8));
		return out.toByteArray();
	}
}
