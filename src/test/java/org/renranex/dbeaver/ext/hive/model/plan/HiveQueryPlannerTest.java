/*
 * Runs the whole path a host takes: HiveDataSource hands out its planner, which runs EXPLAIN
 * FORMATTED on a HiveServerStandIn connection serving a plan file's lines, and the parsed tree
 * comes back. The tests cover a full plan, a session of the wrong kind, a failing read and a plan
 * the parser rejects.
 */
package org.renranex.dbeaver.ext.hive.model.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renranex.dbeaver.ext.hive.model.HiveDataSource;
import org.renranex.dbeaver.model.exec.DBCException;
import org.renranex.dbeaver.model.exec.DBCSession;
import org.renranex.dbeaver.model.exec.jdbc.JDBCSession;
import org.renranex.dbeaver.model.exec.plan.DBCPlanNode;
import org.renranex.dbeaver.model.exec.plan.DBCQueryPlanner;
import org.renranex.dbeaver.model.exec.plan.DBCQueryPlannerConfiguration;

import standin.HiveServerStandIn;

class HiveQueryPlannerTest {

    private static List<? extends DBCPlanNode> explain(DBCSession session) throws DBCException {
        DBCQueryPlanner planner = new HiveDataSource().getAdapter(DBCQueryPlanner.class);
        return planner.planQueryExecution(session, "SELECT key, count(*) FROM src GROUP BY key", new DBCQueryPlannerConfiguration())
            .getPlanNodes();
    }

    private static JDBCSession session(Path planFile) {
        // JDBCSession has one method, so a lambda serves; the file is read only when the statement
        // runs, so a missing file fails at executeQuery.
        return () -> HiveServerStandIn.connect(planFile);
    }

    @Test
    void explainsQueryIntoStageTree() throws DBCException {
        // A relative path resolves against the working directory, so this test must run from the
        // folder that holds stubs.
        List<? extends DBCPlanNode> stages = explain(session(Path.of("stubs/hive-plan.json")));

        assertEquals(List.of("Stage-1", "Stage-0"), stages.stream().map(DBCPlanNode::getNodeName).toList());
        HivePlanNode first = (HivePlanNode) stages.getFirst();
        assertEquals("TRUE", first.getProperties().get("ROOT STAGE"));
        assertEquals("Plan optimized by CBO.", first.getProperties().get("cboInfo"));
        assertEquals("SELECT `key`, COUNT(*) AS `$f1` FROM `default`.`src` GROUP BY `key`", first.getProperties().get("optimizedSQL"));
        assertEquals("Stage-1", ((HivePlanNode) stages.get(1)).getProperties().get("DEPENDENT STAGES"));

        HivePlanNode tez = first.getNested().getFirst();
        assertEquals("Execution Engine", tez.getNodeType());
        // Map 1 and Reducer 2 are taken by index, so this relies on vertices keeping plan order.
        HivePlanNode map = tez.getNested().get(0);
        HivePlanNode reducer = tez.getNested().get(1);
        assertEquals("Reducer 2", reducer.getNodeName());
        assertEquals(List.of("Map 1 (SIMPLE_EDGE)"), reducer.getInputEdges());
        HivePlanNode tableScan = map.getNested().getFirst();
        assertEquals("TableScan", tableScan.getNodeType());
        assertEquals("Group By Operator", tableScan.getNested().getFirst().getNodeType());
    }

    @Test
    void refusesSessionThatIsNotJdbc() {
        DBCException error = assertThrows(DBCException.class, () -> explain(new DBCSession() { }));
        assertEquals("Hive execution plan requires a JDBC session", error.getMessage());
    }

    @Test
    void failingConnectionBecomesDbcException(@TempDir Path directory) {
        // Reading the missing file throws SQLException in executeQuery; explain wraps it in a
        // DBCException with the same message, so message and cause message match.
        DBCException error = assertThrows(DBCException.class, () -> explain(session(directory.resolve("missing.json"))));
        assertInstanceOf(SQLException.class, error.getCause());
        assertEquals(error.getCause().getMessage(), error.getMessage());
    }

    @Test
    void rejectedPlanReachesCallerWithParserMessage(@TempDir Path directory) throws Exception {
        Path planFile = Files.writeString(directory.resolve("plan.json"), "{\n\"STAGE PLANS\": {}\n}");
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> explain(session(planFile)));
        assertEquals("Hive execution plan contains no stages", error.getMessage());
    }
}
