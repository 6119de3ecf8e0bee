// Stand-in for the host's planner configuration; the plug-in reads none of it.
package org.renranex.dbeaver.model.exec.plan;

public class DBCQueryPlannerConfiguration {
}
