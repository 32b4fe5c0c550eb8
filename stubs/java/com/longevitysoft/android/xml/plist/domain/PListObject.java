// Small working replacement for the plist domain of the longevitysoft plist parser, which is not
// served: one value of a plist. Util.readPlistAssets fills it through dd-plist.
package com.longevitysoft.android.xml.plist.domain;

public class PListObject {
	private String value;

	public PListObject(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
