// Stand-in for the ActiveObjects Query: the builder calls the add-on makes, and getters for the host.
package net.java.ao;

/**
 * Records builder values for the host to read back: each call overwrites its field and returns
 * this, and offset and limit stay -1 until set.
 */
public class Query {
    private String where, order;
    private Object[] whereParams = new Object[0];
    private int offset = -1, limit = -1;

    public static Query select() {
        return new Query();
    }

    public Query where(String clause, Object... params) {
        where = clause;
        whereParams = params;
        return this;
    }

    public Query order(String clause) {
        order = clause;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public String getWhereClause() { return where; }

    public Object[] getWhereParams() { return whereParams; }

    public String getOrderClause() { return order; }

    public int getOffset() { return offset; }

    public int getLimit() { return limit; }
}
