// Small working replacement for xUtils 2 (com.lidroid.xutils), which is not served.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A small ORM over SQLite: one table per entity class (full class name, dots as underscores), one
 * column per non-static, non-transient String/Integer/int/Long/long field (inherited ones too),
 * the @Id field as primary key. Tables are made on first use.
 */
public class DbUtils {
	private final SQLiteDatabase database;
	private final Set<Class<?>> tables = new HashSet<Class<?>>();

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	public static DbUtils create(Context context) {
		return new DbUtils(context.openOrCreateDatabase("xUtils.db", Context.MODE_PRIVATE, null));
	}

	/** All matching rows; an empty list when there are none. */
	public <T> List<T> findAll(Selector<T> selector) throws DbException {
		Class<T> type = selector.getEntityType();
		List<T> result = new ArrayList<T>();
		try {
			// Missing tables are created here, so a query on a never-used class gives an empty
			// list, where xUtils returns null when the table does not exist.
			createTableIfNotExist(type);
			List<String> args = new ArrayList<String>();
			String sql = selector.toSql(tableName(type), args);
			List<Field> fields = columns(type);
			Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));
			try {
				while (cursor.moveToNext()) {
					T entity = type.cast(newInstance(type));
					for (Field field : fields) {
						int index = cursor.getColumnIndex(field.getName());
						Class<?> fieldType = field.getType();
						if (index < 0 || cursor.isNull(index)) {
							if (!fieldType.isPrimitive()) field.set(entity, null);
						} else if (fieldType == String.class) {
							field.set(entity, cursor.getString(index));
						} else if (fieldType == Integer.class || fieldType == int.class) {
							field.set(entity, cursor.getInt(index));
						} else {
							field.set(entity, cursor.getLong(index));
						}
					}
					result.add(entity);
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
		return result;
	}

	/** The first matching row, or null. */
	public <T> T findFirst(Selector<T> selector) throws DbException {
		List<T> rows = findAll(selector.limit(1));
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Inserts each entity, replacing the row with the same @Id, in one transaction. */
	public void saveOrUpdateAll(List<?> entities) throws DbException {
		if (entities == null || entities.isEmpty()) return;
		try {
			database.beginTransaction();
			try {
				for (Object entity : entities) {
					Class<?> type = entity.getClass();
					createTableIfNotExist(type);
					List<Field> fields = columns(type);
					StringBuilder names = new StringBuilder();
					StringBuilder marks = new StringBuilder();
					Object[] values = new Object[fields.size()];
					for (int i = 0; i < fields.size(); i++) {
						names.append(i == 0 ? "\"" : ", \"").append(fields.get(i).getName()).append('"');
						marks.append(i == 0 ? "?" : ", ?");
						values[i] = fields.get(i).get(entity);
					}
					database.execSQL("INSERT OR REPLACE INTO \"" + tableName(type) + "\" (" + names + ") VALUES (" + marks + ")", values);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	private void createTableIfNotExist(Class<?> type) {
		if (tables.contains(type)) return;
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName(type)).append("\" (");
		List<Field> fields = columns(type);
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			sql.append(i == 0 ? "\"" : ", \"").append(field.getName()).append("\" ");
			sql.append(field.getType() == String.class ? "TEXT" : "INTEGER");
			// Only @Id marks the key here, while xUtils also takes a field named id or _id.
			if (field.isAnnotationPresent(Id.class)) sql.append(" PRIMARY KEY");
		}
		database.execSQL(sql.append(')').toString());
		tables.add(type);
	}

	private static String tableName(Class<?> type) {
		// @Table is ignored here, so the name always comes from the class name.
		return type.getName().replace('.', '_');
	}

	/** Column fields, superclass fields first, made accessible. */
	private static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			List<Field> own = new ArrayList<Field>();
			for (Field field : c.getDeclaredFields()) {
				Class<?> t = field.getType();
				// Only these five types become columns here, and a column is always named by its
				// field, never by @Column; xUtils converts more types.
				boolean supported = t == String.class || t == Integer.class || t == int.class || t == Long.class || t == long.class;
				if (supported && (field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
					field.setAccessible(true);
					own.add(field);
				}
			}
			fields.addAll(0, own);
		}
		return fields;
	}

	/** Uses the no-arg constructor when there is one, else allocates without a constructor. */
	private static Object newInstance(Class<?> type) throws Exception {
		try {
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (NoSuchMethodException e) {
			Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
			Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
			theUnsafe.setAccessible(true);
			return unsafeClass.getMethod("allocateInstance", Class.class).invoke(theUnsafe.get(null), type);
		}
	}
}
