// Small working replacement for xUtils 2 (com.lidroid.xutils), which is not served.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/** A query on one entity class: AND-ed where clauses, one order column, a row limit. */
public class Selector<T> {
	private final Class<T> entityType;
	private final List<WhereBuilder> wheres = new ArrayList<WhereBuilder>();
	private String orderColumn;
	private boolean desc;
	private int limit = -1;

	private Selector(Class<T> entityType) {
		this.entityType = entityType;
	}

	public static <T> Selector<T> from(Class<T> entityType) {
		return new Selector<T>(entityType);
	}

	public Class<T> getEntityType() {
		return entityType;
	}

	public Selector<T> where(WhereBuilder where) {
		wheres.add(where);
		return this;
	}

	public Selector<T> and(WhereBuilder where) {
		wheres.add(where);
		return this;
	}

	/** An empty or null column means no ordering. */
	public Selector<T> orderBy(String column, boolean desc) {
		this.orderColumn = column;
		this.desc = desc;
		return this;
	}

	public Selector<T> limit(int limit) {
		this.limit = limit;
		return this;
	}

	/** SELECT statement on the given table; the values to bind are added to args. */
	public String toSql(String table, List<String> args) {
		StringBuilder sql = new StringBuilder("SELECT * FROM \"").append(table).append('"');
		for (int i = 0; i < wheres.size(); i++) {
			sql.append(i == 0 ? " WHERE " : " AND ");
			wheres.get(i).appendTo(sql, args);
		}
		if (orderColumn != null && orderColumn.length() > 0) sql.append(" ORDER BY ").append(orderColumn).append(desc ? " DESC" : "");
		if (limit >= 0) sql.append(" LIMIT ").append(limit);
		return sql.toString();
	}
}
