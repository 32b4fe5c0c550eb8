// Small working replacement for xUtils 2 (com.lidroid.xutils), which is not served.
package com.lidroid.xutils.http;

import com.lidroid.xutils.http.client.multipart.MultipartEntity;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** A request body: form fields (sent url-encoded, UTF-8) or a multipart entity when one is set. */
public class RequestParams {
	private final List<String[]> bodyParameters = new ArrayList<String[]>();
	private MultipartEntity bodyEntity;

	public void addBodyParameter(String name, String value) {
		bodyParameters.add(new String[] { name, value });
	}

	public void setBodyEntity(MultipartEntity bodyEntity) {
		this.bodyEntity = bodyEntity;
	}

	public String getContentType() {
		return bodyEntity != null ? bodyEntity.getContentType() : "application/x-www-form-urlencoded; charset=UTF-8";
	}

	public byte[] toBytes() throws IOException {
		if (bodyEntity != null) return bodyEntity.toBytes();
		StringBuilder form = new StringBuilder();
		for (String[] parameter : bodyParameters) {
			if (form.length() > 0) form.append('&');
			form.append(URLEncoder.encode(parameter[0], "UTF-8")).append('=');
			form.append(URLEncoder.encode(parameter[1] == null ? "" : parameter[1], "UTF-8"));
		}
		return form.toString().getBytes("UTF-8");
	}
}
