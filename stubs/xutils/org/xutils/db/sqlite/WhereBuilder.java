// Stand-in for the xUtils library (org.xutils): a WHERE clause "column op ?" with its value as an SQL parameter.
package org.xutils.db.sqlite;

public class WhereBuilder {
    private final String sql;
    private final Object value;

    private WhereBuilder(String sql, Object value) {
        this.sql = sql;
        this.value = value;
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder("\"" + columnName + "\" " + op + " ?", value);
    }

    public String getSql() {
        return sql;
    }

    public Object getValue() {
        return value;
    }
}
