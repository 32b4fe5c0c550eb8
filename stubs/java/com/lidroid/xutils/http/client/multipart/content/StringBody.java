// Small working replacement for xUtils 2 (com.lidroid.xutils), which is not served.
package com.lidroid.xutils.http.client.multipart.content;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class StringBody extends ContentBody {
	public StringBody(String text, Charset charset) throws UnsupportedEncodingException {
		super(text.getBytes(charset), "text/plain; charset=" + charset.name(), null);
	}
}
