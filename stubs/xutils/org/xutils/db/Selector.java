// Stand-in for the xUtils library (org.xutils): a SELECT over one entity table, with ORDER BY.
package org.xutils.db;

import org.xutils.ex.DbException;

import java.util.List;

public class Selector<T> {
    private final DbManagerImpl db;
    private final Class<T> entityType;
    private final StringBuilder orderBy = new StringBuilder();

    Selector(DbManagerImpl db, Class<T> entityType) {
        this.db = db;
        this.entityType = entityType;
    }

    public Selector<T> orderBy(String columnName, boolean desc) {
        orderBy.append(orderBy.length() == 0 ? " ORDER BY " : ", ")
                .append('"').append(columnName).append('"').append(desc ? " DESC" : " ASC");
        return this;
    }

    /** All rows as entities; an empty list when there are none. */
    public List<T> findAll() throws DbException {
        return db.query(entityType, orderBy.toString(), new String[0]);
    }
}
