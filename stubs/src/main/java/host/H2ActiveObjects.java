// The host's ActiveObjects: each entity interface is an H2 table (made on first use), each entity a dynamic proxy over its row.
package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsModuleMetaData;
import com.atlassian.activeobjects.spi.DatabaseType;
import com.atlassian.sal.api.transaction.TransactionCallback;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.*;
import java.util.*;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.Table;

public class H2ActiveObjects implements ActiveObjects {
    private final String url;
    private final Map<Class<?>, String> tables = new ConcurrentHashMap<>();
    private final ThreadLocal<Connection> tx = new ThreadLocal<>();

    public H2ActiveObjects(String jdbcUrl) {
        url = jdbcUrl;
    }

    /** The one column mapping: getIumJiraLicenseTier / setIumJiraLicenseTier -> IUM_JIRA_LICENSE_TIER, getID -> ID. */
    static String column(Method accessor) {
        String n = accessor.getName();
        return n.substring(n.startsWith("is") ? 2 : 3).replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .replaceAll("([A-Z])([A-Z][a-z])", "$1_$2").toUpperCase();
    }

    private static boolean isGetter(Method m) {
        String n = m.getName();
        return m.getParameterCount() == 0 && m.getReturnType() != void.class && (n.startsWith("get") || n.startsWith("is"));
    }

    private static String sqlType(Class<?> c) {
        if (c == int.class || c == Integer.class) return "INT";
        if (c == long.class || c == Long.class) return "BIGINT";
        if (c == boolean.class || c == Boolean.class) return "BOOLEAN";
        if (Date.class.isAssignableFrom(c)) return "TIMESTAMP";
        return "VARCHAR";
    }

    private static String q(String identifier) {
        return '"' + identifier + '"';
    }

    private String table(Class<?> type) {
        return tables.computeIfAbsent(type, t -> {
            Table a = t.getAnnotation(Table.class);
            String name = a != null ? a.value() : t.getSimpleName().toUpperCase();
            Map<String, String> cols = new LinkedHashMap<>();
            for (Method m : t.getMethods())
                if (isGetter(m) && !m.getName().equals("getID")) cols.put(column(m), sqlType(m.getReturnType()));
            String ddl = "CREATE TABLE IF NOT EXISTS " + q(name) + " (\"ID\" INT AUTO_INCREMENT PRIMARY KEY"
                    + cols.entrySet().stream().map(e -> ", " + q(e.getKey()) + " " + e.getValue()).collect(Collectors.joining()) + ")";
            try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
                s.execute(ddl);
            } catch (SQLException e) {
                throw new IllegalStateException(ddl, e);
            }
            return name;
        });
    }

    private interface Sql<R> {
        R apply(Connection c) throws SQLException;
    }

    /** Runs on the transaction's connection when there is one, else on a fresh auto-commit connection. */
    private <R> R jdbc(Sql<R> f) {
        try {
            Connection t = tx.get();
            if (t != null) return f.apply(t);
            try (Connection c = DriverManager.getConnection(url)) {
                return f.apply(c);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params, int keys) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql, keys);
        for (int i = 0; i < params.length; i++)
            ps.setObject(i + 1, params[i] instanceof Date d ? new Timestamp(d.getTime()) : params[i]);
        return ps;
    }

    private int update(String sql, Object... params) {
        return jdbc(c -> {
            try (PreparedStatement ps = prepare(c, sql, params, Statement.NO_GENERATED_KEYS)) {
                return ps.executeUpdate();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T> T[] select(Class<T> type, String sql, Object... params) {
        List<Map<String, Object>> rows = jdbc(c -> {
            List<Map<String, Object>> out = new ArrayList<>();
            try (PreparedStatement ps = prepare(c, sql, params, Statement.NO_GENERATED_KEYS); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object v = rs.getObject(i);
                        row.put(md.getColumnLabel(i).toUpperCase(), v instanceof Timestamp ts ? new Date(ts.getTime()) : v);
                    }
                    out.add(row);
                }
            }
            return out;
        });
        T[] result = (T[]) Array.newInstance(type, rows.size());
        for (int i = 0; i < result.length; i++)
            result[i] = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new Row(type, rows.get(i)));
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        String t = table(type);
        List<String> cols = new ArrayList<>(params.keySet());
        String sql = cols.isEmpty() ? "INSERT INTO " + q(t) + " DEFAULT VALUES"
                : "INSERT INTO " + q(t) + " (" + cols.stream().map(H2ActiveObjects::q).collect(Collectors.joining(", ")) + ") VALUES ("
                        + cols.stream().map(x -> "?").collect(Collectors.joining(", ")) + ")";
        Object id = jdbc(c -> {
            try (PreparedStatement ps = prepare(c, sql, cols.stream().map(params::get).toArray(), Statement.RETURN_GENERATED_KEYS)) {
                ps.executeUpdate();
                ResultSet keys = ps.getGeneratedKeys();
                keys.next();
                return keys.getObject(1);
            }
        });
        return get(type, (K) id);
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        T[] found = select(type, "SELECT * FROM " + q(table(type)) + " WHERE \"ID\" = ?", key);
        return found.length > 0 ? found[0] : null;
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(q(table(type)));
        if (query.getWhereClause() != null) sql.append(" WHERE ").append(query.getWhereClause());
        if (query.getOrderClause() != null) sql.append(" ORDER BY ").append(query.getOrderClause());
        if (query.getOffset() > 0) sql.append(" OFFSET ").append(query.getOffset()).append(" ROWS");
        if (query.getLimit() >= 0) sql.append(" FETCH FIRST ").append(query.getLimit()).append(" ROWS ONLY");
        return select(type, sql.toString(), query.getWhereParams());
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        for (RawEntity<?> e : entities) {
            Row r = (Row) Proxy.getInvocationHandler(e);
            update("DELETE FROM " + q(table(r.type)) + " WHERE \"ID\" = ?", r.values.get("ID"));
        }
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        return update("DELETE FROM " + q(table(type)) + " WHERE " + criteria, parameters);
    }

    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        if (tx.get() != null) return callback.doInTransaction();
        try (Connection c = DriverManager.getConnection(url)) {
            c.setAutoCommit(false);
            tx.set(c);
            try {
                T result = callback.doInTransaction();
                c.commit();
                return result;
            } catch (RuntimeException | Error e) {
                c.rollback();
                throw e;
            } finally {
                tx.remove();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public ActiveObjectsModuleMetaData moduleMetaData() {
        return new ActiveObjectsModuleMetaData() {
            public boolean isInitialized() { return true; }

            public DatabaseType getDatabaseType() { return DatabaseType.H2; }
        };
    }

    /** Deletes all rows of every table made so far (tests reset contents, the tables stay). */
    public void clear() {
        tables.values().forEach(t -> update("DELETE FROM " + q(t)));
    }

    private final class Row implements InvocationHandler {
        final Class<?> type;
        final Map<String, Object> values;
        final Set<String> changed = new LinkedHashSet<>();

        Row(Class<?> type, Map<String, Object> values) {
            this.type = type;
            this.values = values;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) {
            switch (m.getName()) {
                case "save":
                    if (!changed.isEmpty()) {
                        List<Object> params = new ArrayList<>();
                        changed.forEach(col -> params.add(values.get(col)));
                        params.add(values.get("ID"));
                        update("UPDATE " + q(table(type)) + " SET " + changed.stream().map(col -> q(col) + " = ?").collect(Collectors.joining(", "))
                                + " WHERE \"ID\" = ?", params.toArray());
                        changed.clear();
                    }
                    return null;
                case "equals":
                    return args[0] != null && Proxy.isProxyClass(args[0].getClass()) && Proxy.getInvocationHandler(args[0]) instanceof Row o
                            && o.type == type && Objects.equals(o.values.get("ID"), values.get("ID"));
                case "hashCode":
                    return type.hashCode() * 31 + Objects.hashCode(values.get("ID"));
                case "toString":
                    return type.getSimpleName() + values;
            }
            // A getter that returns another entity gives the stored column value as it is, not an
            // entity. getEntityManager and getEntityType give null here, while Active Objects
            // returns the entity, the manager and the type.
            if (isGetter(m)) {
                Object v = values.get(column(m));
                Class<?> r = m.getReturnType();
                if (v == null && r.isPrimitive()) return r == boolean.class ? false : r == long.class ? (Object) 0L : (Object) 0;
                return v;
            }
            if (m.getName().startsWith("set") && args != null && args.length == 1) {
                values.put(column(m), args[0]);
                changed.add(column(m));
                return null;
            }
            // Other entity methods, such as init and property-change listener registration, throw
            // here, while Active Objects supports them.
            throw new UnsupportedOperationException(m.getName());
        }
    }
}
