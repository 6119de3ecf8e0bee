// Stand-in for a HiveServer2 connection. The real server drives a cluster and is not rebuilt here:
// this one answers EXPLAIN FORMATTED with the lines of a plan file, as Hive answers it with the
// plan it made, and refuses every other statement.
package standin;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class HiveServerStandIn {

    private static final String EXPLAIN = "EXPLAIN FORMATTED ";

    private interface Call {
        Object answer(Object[] args) throws SQLException;
    }

    private HiveServerStandIn() {
    }

    /**
     * A connection whose statements answer EXPLAIN FORMATTED with the plan file's lines, one row a
     * line in column 1. The file is read when the statement runs.
     */
    public static Connection connect(Path planFile) {
        Statement statement = proxy(Statement.class, Map.of(
            "executeQuery", args -> explain(planFile, (String) args[0]),
            "close", args -> null));
        return proxy(Connection.class, Map.of(
            "createStatement", args -> statement,
            "close", args -> null));
    }

    private static ResultSet explain(Path planFile, String sql) throws SQLException {
        if (!sql.startsWith(EXPLAIN)) {
            throw new SQLException("The stand-in runs only " + EXPLAIN + "statements: " + sql);
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(planFile);
        } catch (IOException e) {
            throw new SQLException("Cannot read plan file " + planFile, e);
        }
        Iterator<String> cursor = lines.iterator();
        String[] row = new String[1];
        return proxy(ResultSet.class, Map.of(
            "next", args -> {
                row[0] = cursor.hasNext() ? cursor.next() : null;
                return row[0] != null;
            },
            "getString", args -> {
                if (!Integer.valueOf(1).equals(args[0])) {
                    throw new SQLException("The plan has only column 1");
                }
                return row[0];
            },
            "close", args -> null));
    }

    private static <T> T proxy(Class<T> type, Map<String, Call> calls) {
        return type.cast(Proxy.newProxyInstance(HiveServerStandIn.class.getClassLoader(), new Class<?>[] {type},
            (self, method, args) -> {
                // Proxy routes toString, equals and hashCode here too. They fail, wrapped in
                // UndeclaredThrowableException, unlike ordinary Java objects.
                Call call = calls.get(method.getName());
                if (call == null) {
                    throw new SQLFeatureNotSupportedException(method.getName() + " is not supported by the stand-in");
                }
                return call.answer(args);
            }));
    }
}
