// Stands in for the xUtils library class com.lidroid.xutils.db.table.DbModel.
package com.lidroid.xutils.db.table;

import java.util.Map;

public class DbModel {
	private final Map<String, String> values;

	public DbModel(Map<String, String> values) {
		this.values = values;
	}

	public String getString(String column) {
		return values.get(column);
	}
}
