// Stand-in for the host's query planner type, which a data source hands out through getAdapter.
package org.renranex.dbeaver.model.exec.plan;

import org.renranex.code.NonNull;
import org.renranex.dbeaver.model.DBPDataSource;
import org.renranex.dbeaver.model.exec.DBCException;
import org.renranex.dbeaver.model.exec.DBCSession;

public interface DBCQueryPlanner {
    @NonNull
    DBPDataSource getDataSource();

    @NonNull
    DBCPlan planQueryExecution(@NonNull DBCSession session, @NonNull String query, @NonNull DBCQueryPlannerConfiguration configuration) throws DBCException;

    DBCPlanStyle getPlanStyle();
}
