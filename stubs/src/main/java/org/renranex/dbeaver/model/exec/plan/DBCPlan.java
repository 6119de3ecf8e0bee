// Stand-in for the host's execution plan: the tree of plan nodes the host shows.
package org.renranex.dbeaver.model.exec.plan;

import java.util.List;

public interface DBCPlan {
    List<? extends DBCPlanNode> getPlanNodes();
}
