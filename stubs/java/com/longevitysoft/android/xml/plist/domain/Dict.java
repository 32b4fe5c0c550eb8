// Small working replacement for the plist domain of the longevitysoft plist parser, which is not
// served: a plist dict of keys and values.
package com.longevitysoft.android.xml.plist.domain;

import java.util.HashMap;
import java.util.Map;

public class Dict extends PListObject {
	private final Map<String, PListObject> configuration = new HashMap<String, PListObject>();

	public Dict() {
		super(null);
	}

	public void putConfiguration(String key, String value) {
		configuration.put(key, new PListObject(value));
	}

	public PListObject getConfiguration(String key) {
		return configuration.get(key);
	}

	public String getConfigurationString(String key, String defaultValue) {
		PListObject object = configuration.get(key);
		return object == null ? defaultValue : object.getValue();
	}
}
