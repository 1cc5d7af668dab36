package org.lanvolor.data;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A row of a JDBC database: values by upper-case column name, and the SQL that reads and writes
 * them. Every {NAME} in a statement is bound as a parameter from this object's value NAME.
 */
public class DataObject<T extends DataObject<T>> implements Serializable {

	private static final long serialVersionUID = -6617300364457431457L;

	public static final int DETAIL_HEADERONLY = 1, DETAIL_COMPLETE = 2, DETAIL_EXTRA = 3, DETAIL_MASK = 15, FORMAT_FULL = 16;

	/** Hands out the database connections; the caller of the library sets it. */
	public interface DBConnector {
		Connection getDBConnection(String connectionName);
	}

	private static DBConnector dbConnector = null;
	private static final Pattern PARAM = Pattern.compile("\\{([A-Za-z0-9_]+)\\}");

	private Map<String, Object> values = new LinkedHashMap<String, Object>();
	private Vector<T> children = new Vector<T>();

	public static void setDBConnector(DBConnector connector) {
		dbConnector = connector;
	}

	public Object getValue(String name) {
		return values.get(name);
	}

	public void setValue(String name, Object value) {
		values.put(name, value);
	}

	public String getStringValue(String name) {
		Object v = values.get(name);
		if(v==null) return "";
		if(v instanceof byte[]) return new String((byte[])v);
		return v.toString();
	}

	public int getIntValue(String name) {
		Object v = values.get(name);
		if(v instanceof Number) return ((Number)v).intValue();
		if(v instanceof Boolean) return ((Boolean)v) ? 1 : 0;
		try {
			return Integer.parseInt(v.toString().trim());
		} catch(Exception e) {
			return 0;
		}
	}

	public void setIntValue(String name, int value) {
		values.put(name, value);
	}

	public boolean getBoolValue(String name) {
		Object v = values.get(name);
		if(v instanceof Boolean) return (Boolean)v;
		return getIntValue(name)!=0 || "true".equalsIgnoreCase(getStringValue(name));
	}

	public Date getDateValue(String name) {
		Object v = values.get(name);
		return v instanceof Date ? (Date)v : null;
	}

	public void setDateValue(String name, Date value) {
		values.put(name, value==null ? null : new java.sql.Date(value.getTime()));
	}

	public void setTSValue(String name, Date value) {
		values.put(name, value==null ? null : new Timestamp(value.getTime()));
	}

	public void copyFrom(DataObject<?> other) {
		values.putAll(other.values);
	}

	public void addChild(T child) {
		children.add(child);
	}

	public int save(T orig) {
		throw new UnsupportedOperationException("save is not defined for "+getClass().getName());
	}

	public T saveNew() {
		throw new UnsupportedOperationException("saveNew is not defined for "+getClass().getName());
	}

	public String toFormattedXML() {
		StringBuffer retVal = new StringBuffer("<dataObject>");
		for(Map.Entry<String, Object> e : values.entrySet()) {
			retVal.append("<"+e.getKey()+">"+org.lanvolor.utils.HTTPUtils.canonize(getStringValue(e.getKey()))+"</"+e.getKey()+">");
		}
		return retVal.append("</dataObject>").toString();
	}

	public String toString() {
		return toFormattedXML();
	}

	/** A prepared statement with each {NAME} bound from this object's values (NULL when unset). */
	private PreparedStatement prepare(Connection conn, String sql, boolean generatedKeys) throws Exception {
		List<Object> params = new ArrayList<Object>();
		Matcher m = PARAM.matcher(sql);
		StringBuffer jdbcSQL = new StringBuffer();
		while(m.find()) {
			params.add(values.get(m.group(1)));
			m.appendReplacement(jdbcSQL, "?");
		}
		m.appendTail(jdbcSQL);
		PreparedStatement ps = generatedKeys ? conn.prepareStatement(jdbcSQL.toString(), Statement.RETURN_GENERATED_KEYS) : conn.prepareStatement(jdbcSQL.toString());
		for(int i=0; i<params.size(); i++) {
			Object p = params.get(i);
			if(p instanceof Date && !(p instanceof java.sql.Date) && !(p instanceof Timestamp)) p = new Timestamp(((Date)p).getTime());
			ps.setObject(i+1, p);
		}
		return ps;
	}

	private Connection connect() {
		if(dbConnector==null) throw new IllegalStateException("No DBConnector set");
		Connection conn = dbConnector.getDBConnection(getClass().getName());
		if(conn==null) throw new IllegalStateException("No database connection");
		return conn;
	}

	@SuppressWarnings("unchecked")
	private T newRow() {
		try {
			java.lang.reflect.Constructor<?> c = getClass().getDeclaredConstructor();
			c.setAccessible(true);
			return (T)c.newInstance();
		} catch(Exception e) {
			throw new IllegalStateException(getClass().getName()+" needs a constructor without arguments", e);
		}
	}

	/**
	 * One object per row; a column label that repeats (SELECT * over joins) takes its last non-null
	 * value, the joined row's own, while a NULL from an outer join overwrites nothing.
	 */
	public List<T> getDataSet(String sql) {
		List<T> rows = new ArrayList<T>();
		Connection conn = connect();
		try {
			PreparedStatement ps = prepare(conn, sql, false);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while(rs.next()) {
				T row = newRow();
				for(int i=1; i<=md.getColumnCount(); i++) {
					String label = md.getColumnLabel(i).toUpperCase();
					Object v = rs.getObject(i);
					if(v instanceof java.time.LocalDateTime) v = Timestamp.valueOf((java.time.LocalDateTime)v);
					if(v instanceof java.time.LocalDate) v = java.sql.Date.valueOf((java.time.LocalDate)v);
					if(v!=null || ((DataObject<?>)row).values.get(label)==null) row.setValue(label, v);
				}
				rows.add(row);
			}
			rs.close();
			ps.close();
		} catch(Exception e) {
			throw new RuntimeException("SQL failed: "+sql, e);
		} finally {
			close(conn);
		}
		return rows;
	}

	/**
	 * Rows grouped by the key columns, in order of appearance: each group is one object with its
	 * first row's values, and every row of the group is handed to its addChild.
	 */
	public List<T> getDataSet(String sql, String[] keyCols) {
		return group(sql, keyCols, new ArrayList<T>(), true);
	}

	/** Rows are handed by addChild to the objects of list with the same keys. */
	public List<T> getDataSet(String sql, String[] keyCols, List<T> list) {
		return group(sql, keyCols, list, false);
	}

	private List<T> group(String sql, String[] keyCols, List<T> list, boolean newGroups) {
		Map<String, T> groups = new HashMap<String, T>();
		for(T o : list) groups.put(key(o, keyCols), o);
		for(T row : getDataSet(sql)) {
			String k = key(row, keyCols);
			T group = groups.get(k);
			if(group==null && newGroups) {
				group = newRow();
				group.copyFrom(row);
				groups.put(k, group);
				list.add(group);
			}
			if(group!=null) group.addChild(row);
		}
		return list;
	}

	private static String key(DataObject<?> o, String[] keyCols) {
		StringBuffer k = new StringBuffer();
		for(String c : keyCols) k.append(o.getStringValue(c)).append('\u0000');
		return k.toString();
	}

	/** Runs an update; returns its count. */
	public int executeSQL(String sql) {
		return update(sql, null);
	}

	/** Runs an update; a key the database generates for autoCol is set on this object. */
	private int update(String sql, String autoCol) {
		Connection conn = connect();
		try {
			PreparedStatement ps = prepare(conn, sql, autoCol!=null);
			int count = ps.executeUpdate();
			if(autoCol!=null) {
				ResultSet keys = ps.getGeneratedKeys();
				if(keys.next()) setIntValue(autoCol, keys.getInt(1));
				keys.close();
			}
			ps.close();
			return count;
		} catch(Exception e) {
			throw new RuntimeException("SQL failed: "+sql, e);
		} finally {
			close(conn);
		}
	}

	private static void close(Connection conn) {
		try {
			conn.close();
		} catch(Exception e) {}
	}

	/** The table's columns, and which of them is filled by the database. */
	private Map<String, Boolean> columns(String table) {
		Map<String, Boolean> cols = new LinkedHashMap<String, Boolean>();
		Connection conn = connect();
		try {
			ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM "+table+" WHERE 1=0");
			ResultSetMetaData md = rs.getMetaData();
			for(int i=1; i<=md.getColumnCount(); i++) cols.put(md.getColumnName(i).toUpperCase(), md.isAutoIncrement(i));
			rs.close();
		} catch(Exception e) {
			throw new RuntimeException("Cannot read the columns of "+table, e);
		} finally {
			close(conn);
		}
		return cols;
	}

	/** Updates this object's column values in the row that keyCols of orig (or of this) name. */
	public int save(T orig, String table, String[] keyCols) {
		DataObject<?> from = orig!=null ? orig : this;
		DataObject<T> query = new DataObject<T>();
		StringBuffer sql = new StringBuffer("UPDATE "+table+" SET ");
		boolean first = true;
		for(String c : columns(table).keySet()) {
			if(!values.containsKey(c)) continue;
			sql.append(first ? "" : ", ").append(c+"={"+c+"}");
			query.setValue(c, values.get(c));
			first = false;
		}
		sql.append(" WHERE 1=1");
		for(String k : keyCols) {
			sql.append(" AND "+k+"={ORIG_"+k+"}");
			query.setValue("ORIG_"+k, from.getValue(k));
		}
		return query.executeSQL(sql.toString());
	}

	/** Inserts this object's column values; a generated key is set back on this object. */
	public int saveNew(String table) {
		Map<String, Boolean> cols = columns(table);
		StringBuffer names = new StringBuffer(), params = new StringBuffer();
		String autoCol = null;
		for(Map.Entry<String, Boolean> c : cols.entrySet()) {
			if(c.getValue()) autoCol = c.getKey();
			if(!values.containsKey(c.getKey())) continue;
			names.append(names.length()>0 ? ", " : "").append(c.getKey());
			params.append(params.length()>0 ? ", " : "").append("{"+c.getKey()+"}");
		}
		return update("INSERT INTO "+table+" ("+names+") VALUES ("+params+")", autoCol);
	}

	/** Inserts, then returns the row that keyCols name. */
	public T saveNew(String table, String[] keyCols) {
		saveNew(table);
		return lookup(table, keyCols);
	}

	private T lookup(String table, String[] keyCols) {
		StringBuffer sql = new StringBuffer("SELECT * FROM "+table+" WHERE 1=1");
		for(String k : keyCols) sql.append(" AND "+k+"={"+k+"}");
		List<T> rows = getDataSet(sql.toString());
		return rows.size()>0 ? rows.get(0) : null;
	}

	/** The row whose primary key equals this object's values. */
	public T lookupThis(String table) {
		List<String> keys = new ArrayList<String>();
		Connection conn = connect();
		try {
			ResultSet rs = conn.getMetaData().getPrimaryKeys(conn.getCatalog(), null, table);
			while(rs.next()) keys.add(rs.getString("COLUMN_NAME").toUpperCase());
			rs.close();
		} catch(Exception e) {
			throw new RuntimeException("Cannot read the primary key of "+table, e);
		} finally {
			close(conn);
		}
		return lookup(table, keys.toArray(new String[0]));
	}
}
