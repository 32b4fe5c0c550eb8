/*
 * Holds a tag string attached to a poem, with its count, parsed from JSON or built from a tag and
 * a poem id; the database key is the tag text alone, and the second constructor leaves both
 * numbers null.
 */
package com.jj.ipoem.data;

import com.jj.base.data.EntityBase;
import com.lidroid.xutils.db.annotation.Id;

import org.json.JSONException;
import org.json.JSONObject;

public class CTag extends EntityBase {
	@Id
	public String strTagString;
	public String strPoemId;
	public Integer strUpdateat;
	public Integer strTagCount;
	
	public CTag(JSONObject jsonObj)
			throws JSONException {
			strTagString = jsonObj.getString("tagstring");
			strPoemId = jsonObj.getString("poemid");			
			strUpdateat = Integer.valueOf(jsonObj.getString("updateat"));
			strTagCount = Integer.valueOf(jsonObj.getString("tagcount"));
			
	}

	public CTag(String tagString, String poemId) {
		strTagString=tagString;
		strPoemId=poemId;		
	}

}
