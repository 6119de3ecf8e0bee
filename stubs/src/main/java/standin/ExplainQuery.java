// Stand-in for the host's part in explaining a query: it opens a session on the HiveServer2
// stand-in, asks a Hive data source for its planner, and prints the plan tree the host would show.
package standin;

import java.nio.file.Path;
import java.sql.Connection;

import org.renranex.dbeaver.ext.hive.model.HiveDataSource;
import org.renranex.dbeaver.ext.hive.model.plan.HivePlanNode;
import org.renranex.dbeaver.model.exec.jdbc.JDBCSession;
import org.renranex.dbeaver.model.exec.plan.DBCPlanNode;
import org.renranex.dbeaver.model.exec.plan.DBCQueryPlanner;
import org.renranex.dbeaver.model.exec.plan.DBCQueryPlannerConfiguration;

public final class ExplainQuery {

    private ExplainQuery() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            throw new IllegalArgumentException("Usage: ExplainQuery <plan file> <query>");
        }
        try (Connection connection = HiveServerStandIn.connect(Path.of(args[0]))) {
            JDBCSession session = () -> connection;
            DBCQueryPlanner planner = new HiveDataSource().getAdapter(DBCQueryPlanner.class);
            for (DBCPlanNode node : planner.planQueryExecution(session, args[1], new DBCQueryPlannerConfiguration()).getPlanNodes()) {
                print(node, "");
            }
        }
    }

    private static void print(DBCPlanNode node, String indent) {
        System.out.println(indent + node.getNodeType() + (node.getNodeName() == null ? "" : " " + node.getNodeName()));
        if (node instanceof HivePlanNode hiveNode) {
            hiveNode.getProperties().forEach((name, value) -> System.out.println(indent + "  - " + name + " = " + value));
            hiveNode.getInputEdges().forEach(edge -> System.out.println(indent + "  <- " + edge));
        }
        for (DBCPlanNode nested : node.getNested()) {
            print(nested, indent + "    ");
        }
    }
}
