// Stands in for the xUtils library class com.lidroid.xutils.db.sqlite.SqlInfo.
package com.lidroid.xutils.db.sqlite;

/**
 * Holds SQL text with bind arguments, turned into strings the way Selector does.
 */
public class SqlInfo {
	private final String sql;
	private final Object[] bindArgs;

	public SqlInfo(String sql, Object... bindArgs) {
		this.sql = sql;
		this.bindArgs = bindArgs;
	}

	public String getSql() {
		return sql;
	}

	public String[] getBindArgsAsStrings() {
		if (bindArgs == null) {
			return null;
		}
		String[] args = new String[bindArgs.length];
		for (int i = 0; i < args.length; i++) {
			args[i] = Selector.toArg(bindArgs[i]);
		}
		return args;
	}
}
