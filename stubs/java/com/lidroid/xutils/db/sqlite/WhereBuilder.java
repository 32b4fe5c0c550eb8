// Small working replacement for xUtils 2 (com.lidroid.xutils), which is not served.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/** Conditions joined by AND. A null value with "=" or "!=" becomes IS NULL / IS NOT NULL. */
public class WhereBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<String> args = new ArrayList<String>();

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder().and(column, op, value);
	}

	public WhereBuilder and(String column, String op, Object value) {
		if (sql.length() > 0) sql.append(" AND ");
		sql.append('"').append(column).append('"');
		if (value == null && ("=".equals(op) || "!=".equals(op))) {
			sql.append("=".equals(op) ? " IS NULL" : " IS NOT NULL");
		} else {
			sql.append(' ').append(op).append(" ?");
			args.add(String.valueOf(value));
		}
		return this;
	}

	/** Appends "(conditions)" to out and the values to bind to outArgs. */
	public void appendTo(StringBuilder out, List<String> outArgs) {
		out.append('(').append(sql).append(')');
		outArgs.addAll(args);
	}
}
