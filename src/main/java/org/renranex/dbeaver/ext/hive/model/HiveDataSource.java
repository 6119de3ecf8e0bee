package org.renranex.dbeaver.ext.hive.model;

import org.renranex.dbeaver.ext.hive.model.plan.HiveQueryPlanner;
import org.renranex.dbeaver.model.DBPDataSource;
import org.renranex.dbeaver.model.exec.plan.DBCQueryPlanner;

public class HiveDataSource implements DBPDataSource {

    /**
     * Hands the host a query planner for this data source. Other types are not provided.
     */
    @Override
    public <T> T getAdapter(Class<T> adapter) {
        // This is an identity check, so only DBCQueryPlanner itself matches. Asking for a
        // supertype such as Object gets null.
        if (adapter == DBCQueryPlanner.class) {
            // Each call builds a new planner and hands it this data source.
            return adapter.cast(new HiveQueryPlanner(this));
        }
        return null;
    }
}
