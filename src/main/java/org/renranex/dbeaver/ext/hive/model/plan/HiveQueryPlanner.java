/*
 * Connects the JSON plan parser to the platform's query planner interface for a Hive data source.
 * planQueryExecution builds a HiveExecutionPlan for the query and calls explain on it with the
 * JDBC session, so the plan is already populated when it is returned. Any other session type is
 * rejected with DBCException.
 */
package org.renranex.dbeaver.ext.hive.model.plan;

import org.renranex.code.NonNull;
import org.renranex.dbeaver.ext.hive.model.HiveDataSource;
import org.renranex.dbeaver.model.DBPDataSource;
import org.renranex.dbeaver.model.exec.DBCException;
import org.renranex.dbeaver.model.exec.DBCSession;
import org.renranex.dbeaver.model.exec.jdbc.JDBCSession;
import org.renranex.dbeaver.model.exec.plan.DBCPlan;
import org.renranex.dbeaver.model.exec.plan.DBCPlanStyle;
import org.renranex.dbeaver.model.exec.plan.DBCQueryPlanner;
import org.renranex.dbeaver.model.exec.plan.DBCQueryPlannerConfiguration;

public class HiveQueryPlanner implements DBCQueryPlanner {
    /**
     * The parser has no instance fields, so sharing one instance carries no state between plans.
     */
    private static final HivePlanParser PLAN_PARSER = new HivePlanParser();

    private final HiveDataSource dataSource;

    public HiveQueryPlanner(@NonNull HiveDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @NonNull
    @Override
    public DBPDataSource getDataSource() {
        return dataSource;
    }

    @NonNull
    @Override
    public DBCPlan planQueryExecution(@NonNull DBCSession session, @NonNull String query, @NonNull DBCQueryPlannerConfiguration configuration) throws DBCException {
        if (session instanceof JDBCSession) {
            HiveExecutionPlan plan = new HiveExecutionPlan(query, PLAN_PARSER);
            plan.explain((JDBCSession) session);
            return plan;
        } else {
            throw new DBCException("Hive execution plan requires a JDBC session");
        }
    }

    @Override
    public DBCPlanStyle getPlanStyle() {
        return DBCPlanStyle.PLAN;
    }
}
