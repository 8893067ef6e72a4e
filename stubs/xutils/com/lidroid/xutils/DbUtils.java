// Stands in for the xUtils library class com.lidroid.xutils.DbUtils.
package com.lidroid.xutils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;

public class DbUtils {
	private static final String DB_NAME = "xUtils.db";
	private static DbUtils instance;

	private final Context context;
	private final SQLiteDatabase database;
	private final Set<String> tables = Collections.synchronizedSet(new HashSet<String>());

	private DbUtils(Context context) {
		this.context = context;
		this.database = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
	}

	public static synchronized DbUtils create(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != app || !instance.database.isOpen()) {
			instance = new DbUtils(app);
		}
		return instance;
	}

	public <T> T findFirst(Class<T> entityType) throws DbException {
		return findFirst(Selector.from(entityType));
	}

	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws DbException {
		List<Object> list = query(selector, true);
		return list == null || list.isEmpty() ? null : (T) list.get(0);
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		return (List<T>) query(selector, false);
	}

	public List<DbModel> findDbModelAll(SqlInfo sqlInfo) throws DbException {
		List<DbModel> models = new ArrayList<DbModel>();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sqlInfo.getSql(), sqlInfo.getBindArgsAsStrings());
			while (cursor.moveToNext()) {
				Map<String, String> values = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					values.put(cursor.getColumnName(i), cursor.isNull(i) ? null : cursor.getString(i));
				}
				models.add(new DbModel(values));
			}
		} catch (SQLiteException e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return models;
	}

	public Cursor execQuery(String sql) throws DbException {
		try {
			return database.rawQuery(sql, null);
		} catch (SQLiteException e) {
			throw new DbException(e);
		}
	}

	public boolean saveBindingId(Object entity) throws DbException {
		Field idField = idField(entity.getClass());
		createTableIfNeeded(entity.getClass(), idField);
		ContentValues values = toValues(entity, idField, null);
		if (!isAutoId(idField)) {
			put(values, idField.getName(), get(idField, entity));
		}
		try {
			long id = database.insertOrThrow(tableName(entity.getClass()), null, values);
			if (isAutoId(idField)) {
				Class<?> type = idField.getType();
				if (type == int.class || type == Integer.class) {
					idField.set(entity, Integer.valueOf((int) id));
				} else {
					idField.set(entity, Long.valueOf(id));
				}
			}
			return true;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void update(Object entity, String... updateColumnNames) throws DbException {
		if (!tableExists(entity.getClass())) {
			return;
		}
		Field idField = idField(entity.getClass());
		Object id = get(idField, entity);
		if (id == null || (isAutoId(idField) && ((Number) id).longValue() == 0)) {
			throw new DbException("this entity[" + entity.getClass() + "]'s id value is null");
		}
		ContentValues values = toValues(entity, idField, updateColumnNames);
		if (values.size() == 0) {
			return;
		}
		try {
			database.update(tableName(entity.getClass()), values, idField.getName() + "=?",
					new String[] { id.toString() });
		} catch (SQLiteException e) {
			throw new DbException(e);
		}
	}

	public void updateAll(List<?> entities, String... updateColumnNames) throws DbException {
		if (entities == null || entities.isEmpty()) {
			return;
		}
		database.beginTransaction();
		try {
			for (Object entity : entities) {
				update(entity, updateColumnNames);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void delete(Object entity) throws DbException {
		if (entity == null || !tableExists(entity.getClass())) {
			return;
		}
		Field idField = idField(entity.getClass());
		Object id = get(idField, entity);
		if (id == null) {
			throw new DbException("this entity[" + entity.getClass() + "]'s id value is null");
		}
		try {
			database.delete(tableName(entity.getClass()), idField.getName() + "=?", new String[] { id.toString() });
		} catch (SQLiteException e) {
			throw new DbException(e);
		}
	}

	private List<Object> query(Selector selector, boolean first) throws DbException {
		Class<?> type = selector.getEntityType();
		if (!tableExists(type)) {
			return null;
		}
		List<Field> fields = columns(type);
		List<Object> result = new ArrayList<Object>();
		Cursor cursor = null;
		try {
			cursor = database.query(tableName(type), null, selector.getWhere(), selector.getArgs(), null, null,
					selector.getOrderBy(), first ? "1" : null);
			while (cursor.moveToNext()) {
				Object entity = type.getDeclaredConstructor().newInstance();
				for (Field field : fields) {
					int index = cursor.getColumnIndex(field.getName());
					if (index >= 0 && !cursor.isNull(index)) {
						field.set(entity, read(cursor, index, field.getType()));
					}
				}
				result.add(entity);
			}
		} catch (SQLiteException e) {
			throw new DbException(e);
		} catch (ReflectiveOperationException e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	private boolean tableExists(Class<?> type) throws DbException {
		String table = tableName(type);
		if (tables.contains(table)) {
			return true;
		}
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
					new String[] { table });
			if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
				tables.add(table);
				return true;
			}
			return false;
		} catch (SQLiteException e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void createTableIfNeeded(Class<?> type, Field idField) throws DbException {
		if (tableExists(type)) {
			return;
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName(type)).append("\" (\"")
				.append(idField.getName()).append("\" ").append(isAutoId(idField) ? "INTEGER PRIMARY KEY AUTOINCREMENT"
						: sqlType(idField.getType()) + " PRIMARY KEY");
		for (Field field : columns(type)) {
			if (!field.equals(idField)) {
				sql.append(", \"").append(field.getName()).append("\" ").append(sqlType(field.getType()));
			}
		}
		try {
			database.execSQL(sql.append(")").toString());
		} catch (SQLiteException e) {
			throw new DbException(e);
		}
		tables.add(tableName(type));
	}

	private ContentValues toValues(Object entity, Field idField, String[] only) throws DbException {
		Set<String> names = only == null || only.length == 0 ? null : new HashSet<String>(Arrays.asList(only));
		ContentValues values = new ContentValues();
		for (Field field : columns(entity.getClass())) {
			if (!field.equals(idField) && (names == null || names.contains(field.getName()))) {
				put(values, field.getName(), get(field, entity));
			}
		}
		return values;
	}

	private static String tableName(Class<?> type) {
		return type.getName().replace('.', '_');
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !field.isSynthetic()
						&& sqlType(field.getType()) != null) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	private static Field idField(Class<?> type) throws DbException {
		for (Field field : columns(type)) {
			if (field.getName().equals("id") || field.getName().equals("_id")) {
				return field;
			}
		}
		throw new DbException("field 'id' not found in " + type.getName());
	}

	private static boolean isAutoId(Field idField) {
		Class<?> t = idField.getType();
		return t == int.class || t == Integer.class || t == long.class || t == Long.class;
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class || t == CharSequence.class) {
			return "TEXT";
		}
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
				|| t == Short.class || t == byte.class || t == Byte.class || t == boolean.class || t == Boolean.class
				|| t == Date.class) {
			return "INTEGER";
		}
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "REAL";
		}
		return null;
	}

	private static Object get(Field field, Object entity) throws DbException {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	private static void put(ContentValues values, String name, Object v) {
		if (v == null) {
			values.putNull(name);
		} else if (v instanceof Boolean) {
			values.put(name, ((Boolean) v) ? 1 : 0);
		} else if (v instanceof Date) {
			values.put(name, ((Date) v).getTime());
		} else if (v instanceof Float || v instanceof Double) {
			values.put(name, ((Number) v).doubleValue());
		} else if (v instanceof Number) {
			values.put(name, ((Number) v).longValue());
		} else {
			values.put(name, v.toString());
		}
	}

	private static Object read(Cursor c, int i, Class<?> t) {
		if (t == int.class || t == Integer.class) {
			return c.getInt(i);
		} else if (t == long.class || t == Long.class) {
			return c.getLong(i);
		} else if (t == short.class || t == Short.class) {
			return c.getShort(i);
		} else if (t == byte.class || t == Byte.class) {
			return (byte) c.getInt(i);
		} else if (t == boolean.class || t == Boolean.class) {
			return c.getInt(i) != 0;
		} else if (t == float.class || t == Float.class) {
			return c.getFloat(i);
		} else if (t == double.class || t == Double.class) {
			return c.getDouble(i);
		} else if (t == Date.class) {
			return new Date(c.getLong(i));
		}
		return c.getString(i);
	}
}
