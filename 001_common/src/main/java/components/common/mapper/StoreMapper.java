package components.common.mapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps table rows to the public fields of objects and back: a column and a field belong together when their
 * names are equal (ignoring case). Fields of types other than String, numbers, boolean, char and dates are left out.
 */
public class StoreMapper {

	/** marks a class whose public fields are filled from store rows */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface Entity {
	}

	private static final Map<Class<?>, Map<String, Field>> fieldCache = new ConcurrentHashMap<>();
	private static final Map<String, String[]> columnCache = new ConcurrentHashMap<>();

	private static Map<String, Field> fields(Class<?> type) {
		return fieldCache.computeIfAbsent(type, t -> {
			Map<String, Field> map = new HashMap<>();
			for (Field f : t.getFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) && !Modifier.isFinal(m) && isMapped(f.getType()))
					map.putIfAbsent(f.getName().toLowerCase(), f);
			}
			return map;
		});
	}

	private static boolean isMapped(Class<?> c) {
		return c.isPrimitive() || c == String.class || java.util.Date.class.isAssignableFrom(c) || Number.class.isAssignableFrom(c)
				|| c == Boolean.class;
	}

	/** copies the columns of the current row into the fields of every target that has a field of that name */
	public static void fill(ResultSet rs, Object... targets) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String col = md.getColumnLabel(i).toLowerCase();
			for (Object target : targets) {
				Field f = target == null ? null : fields(target.getClass()).get(col);
				if (f != null)
					set(f, target, rs, i);
			}
		}
	}

	private static void set(Field f, Object target, ResultSet rs, int i) throws SQLException {
		Class<?> t = f.getType();
		Object v;
		if (t == int.class || t == Integer.class)
			v = rs.getInt(i);
		else if (t == long.class || t == Long.class)
			v = rs.getLong(i);
		else if (t == double.class || t == Double.class)
			v = rs.getDouble(i);
		else if (t == float.class || t == Float.class)
			v = rs.getFloat(i);
		else if (t == short.class || t == Short.class)
			v = rs.getShort(i);
		else if (t == boolean.class || t == Boolean.class)
			v = rs.getBoolean(i);
		else if (t == char.class) {
			String s = rs.getString(i);
			v = s == null || s.isEmpty() ? ' ' : s.charAt(0);
		} else if (t == String.class)
			v = rs.getString(i);
		else if (java.util.Date.class.isAssignableFrom(t)) {
			Timestamp ts = rs.getTimestamp(i);
			v = ts == null || t == Timestamp.class ? ts : t == java.sql.Date.class ? new java.sql.Date(ts.getTime()) : new java.util.Date(ts.getTime());
		} else
			v = rs.getObject(i);
		if (rs.wasNull() && !t.isPrimitive())
			v = null;
		try {
			f.set(target, v);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new SQLException("Unable to map column " + f.getName() + " of " + target.getClass().getSimpleName(), e);
		}
	}

	/** the column names of a table (lower case), read once per table */
	public static String[] columns(Connection con, String table) throws SQLException {
		String[] cols = columnCache.get(table);
		if (cols == null) {
			try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM " + table + " WHERE 1=0")) {
				ResultSetMetaData md = rs.getMetaData();
				cols = new String[md.getColumnCount()];
				for (int i = 0; i < cols.length; i++)
					cols[i] = md.getColumnLabel(i + 1).toLowerCase();
			}
			columnCache.put(table, cols);
		}
		return cols;
	}

	/**
	 * Writes one row from the fields of the sources (the first source that has a field for a column gives its value):
	 * updates the row with the same key columns, or inserts it when there is none.
	 */
	public static void persist(Connection con, String table, String[] keys, Object... sources) throws SQLException {
		List<String> cols = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (String col : columns(con, table)) {
			for (Object src : sources) {
				Field f = src == null ? null : fields(src.getClass()).get(col);
				if (f != null) {
					cols.add(col);
					values.add(get(f, src));
					break;
				}
			}
		}
		List<String> keyList = Arrays.asList(keys);
		StringBuilder set = new StringBuilder();
		StringBuilder where = new StringBuilder();
		List<Object> updValues = new ArrayList<>();
		List<Object> keyValues = new ArrayList<>();
		for (int i = 0; i < cols.size(); i++) {
			if (keyList.contains(cols.get(i))) {
				where.append(where.length() == 0 ? "" : " AND ").append(cols.get(i)).append("=?");
				keyValues.add(values.get(i));
			} else {
				set.append(set.length() == 0 ? "" : ",").append(cols.get(i)).append("=?");
				updValues.add(values.get(i));
			}
		}
		if (set.length() == 0) {
			set.append(where.toString().replace(" AND ", ","));
			updValues.addAll(keyValues);
		}
		updValues.addAll(keyValues);
		if (execute(con, "UPDATE " + table + " SET " + set + " WHERE " + where, updValues) > 0)
			return;
		execute(con, "INSERT INTO " + table + " (" + String.join(",", cols) + ") VALUES (" + "?,".repeat(cols.size() - 1) + "?)", values);
	}

	private static Object get(Field f, Object src) throws SQLException {
		try {
			Object v = f.get(src);
			if (v instanceof java.util.Date && !(v instanceof Timestamp))
				v = new Timestamp(((java.util.Date) v).getTime());
			else if (v instanceof Character)
				v = v.toString();
			return v;
		} catch (IllegalAccessException e) {
			throw new SQLException(e);
		}
	}

	/** runs a statement with ? parameters, returns the update count */
	public static int execute(Connection con, String sql, List<Object> params) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++) {
				if (params.get(i) == null)
					ps.setNull(i + 1, ps.getParameterMetaData().getParameterType(i + 1));
				else
					ps.setObject(i + 1, params.get(i));
			}
			return ps.executeUpdate();
		}
	}
}
