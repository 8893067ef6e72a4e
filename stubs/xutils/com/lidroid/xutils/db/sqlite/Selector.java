// Stands in for the xUtils library class com.lidroid.xutils.db.sqlite.Selector.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds a where clause with ? placeholders and a matching list of string arguments, plus a single
 * order column.
 */
public class Selector {
	private final Class<?> entityType;
	private final StringBuilder where = new StringBuilder();
	private final List<String> args = new ArrayList<String>();
	private String orderBy;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	/**
	 * Appends with AND exactly as and() does, whereas xUtils where() replaces any earlier
	 * condition.
	 */
	public Selector where(String column, String op, Object value) {
		return and(column, op, value);
	}

	public Selector and(String column, String op, Object value) {
		if (where.length() > 0) {
			where.append(" AND ");
		}
		where.append(column);
		if (value == null) {
			where.append("=".equals(op) ? " IS NULL" : " IS NOT NULL");
		} else {
			where.append(' ').append("!=".equals(op) ? "<>" : op).append(" ?");
			args.add(toArg(value));
		}
		return this;
	}

	public Selector orderBy(String column) {
		orderBy = column;
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public String getWhere() {
		return where.length() == 0 ? null : where.toString();
	}

	public String[] getArgs() {
		return args.toArray(new String[args.size()]);
	}

	public String getOrderBy() {
		return orderBy;
	}

	static String toArg(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? "1" : "0";
		}
		if (value instanceof Date) {
			return String.valueOf(((Date) value).getTime());
		}
		return value.toString();
	}
}
