package org.renranex.dbeaver.ext.hive.model.plan;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.StringJoiner;

import org.renranex.code.NonNull;
import org.renranex.dbeaver.model.exec.DBCException;
import org.renranex.dbeaver.model.exec.jdbc.JDBCSession;
import org.renranex.dbeaver.model.exec.plan.DBCPlan;

/**
 * The plan Hive gives for one query, as stage nodes.
 */
public class HiveExecutionPlan implements DBCPlan {

    private final String query;
    private final HivePlanParser parser;
    /**
     * This list stays empty until explain succeeds. A failed explain keeps the nodes of the last
     * successful one.
     */
    private List<HivePlanNode> planNodes = List.of();

    HiveExecutionPlan(@NonNull String query, @NonNull HivePlanParser parser) {
        this.query = query;
        this.parser = parser;
    }

    /**
     * Hive answers EXPLAIN FORMATTED with the JSON plan, one line a row in the first column. A plan
     * the parser rejects fails with its IllegalArgumentException.
     */
    public void explain(@NonNull JDBCSession session) throws DBCException {
        StringJoiner plan = new StringJoiner("\n");
        try (Statement statement = session.getConnection().createStatement();
             ResultSet rows = statement.executeQuery("EXPLAIN FORMATTED " + query))
        {
            while (rows.next()) {
                // A SQL NULL row comes back as null, and StringJoiner adds that as the text
                // "null".
                plan.add(rows.getString(1));
            }
        } catch (SQLException e) {
            // This keeps the driver's message as the message and the SQLException as the cause.
            // The planner test checks both.
            throw new DBCException(e.getMessage(), e);
        }
        // Parsing runs after the statement and result set are closed and outside the catch, so
        // parser errors are never turned into DBCException.
        planNodes = parser.parse(plan.toString());
    }

    @NonNull
    @Override
    public List<HivePlanNode> getPlanNodes() {
        return planNodes;
    }
}
