// Stand-in for the host's plan node.
package org.renranex.dbeaver.model.exec.plan;

import java.util.List;

public interface DBCPlanNode {
    String getNodeType();

    String getNodeName();

    List<? extends DBCPlanNode> getNested();
}
