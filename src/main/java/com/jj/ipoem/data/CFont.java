/*
 * Describes a font entry read from a plist Dict and stored through the xUtils database layer under
 * its name; strUpdate records when the entry was built, taken from Util.secondsSince1970().
 */
package com.jj.ipoem.data;

import com.jj.base.common.Util;
import com.jj.base.data.EntityBase;
import com.lidroid.xutils.db.annotation.Id;
import com.longevitysoft.android.xml.plist.domain.Dict;

public class CFont extends EntityBase {
    @Id
	public String name;
	public String image;
	public String bigimage;
	public String method;
    public long strUpdate;
	public String value;
	public CFont(){}
	
	public CFont(Dict dict){
		name = dict.getConfiguration("name").getValue();
		image = dict.getConfiguration("image").getValue();
		bigimage = dict.getConfiguration("bigimage").getValue();
		method = dict.getConfiguration("method").getValue();
		value = dict.getConfiguration("value").getValue();
		strUpdate = Util.secondsSince1970();
	}

}
