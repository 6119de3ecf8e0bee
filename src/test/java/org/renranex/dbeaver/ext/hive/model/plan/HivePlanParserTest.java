/*
 * Checks, through parse alone, how a Hive JSON plan becomes plan nodes: the errors for plans
 * without stages, how edges attach to vertices, how aliases and arrays are handled, and which
 * objects inside operators stay JSON text. Most tests walk the result by index, so they depend on
 * the order in which nodes are added.
 */
package org.renranex.dbeaver.ext.hive.model.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HivePlanParserTest {

    private final HivePlanParser parser = new HivePlanParser();

    /**
     * The nodes of the single stage Stage-1 with the given plan.
     */
    private List<HivePlanNode> stageNodes(String stagePlan) {
        // Wraps the body as the only stage, so getFirst is that stage and its nested list is what
        // the body produced, e.g. the Tez node.
        return parser.parse("{\"STAGE PLANS\": {\"Stage-1\": " + stagePlan + "}}").getFirst().getNested();
    }

    @Test
    void rejectsPlansWithoutStages() {
        Map<String, String> messages = Map.of(
            "[1]", "Hive execution plan must be a JSON object",
            "{}", "Hive execution plan does not contain STAGE PLANS",
            "{\"STAGE PLANS\": []}", "Hive execution plan does not contain STAGE PLANS",
            "{\"STAGE PLANS\": {}}", "Hive execution plan contains no stages");
        // Map.of has no fixed order, so each case stands alone; passing json as the failure
        // message names the failing input. A STAGE PLANS array reads as missing, not as empty.
        messages.forEach((json, message) ->
            assertEquals(message, assertThrows(IllegalArgumentException.class, () -> parser.parse(json)).getMessage(), json));
    }

    @Test
    void appliesEdgesToKnownVertices() {
        // The test expects Reducer 2: to match with its colon dropped, an array to give one edge
        // per entry in order, the Parent: spelling to be read, and Reducer 9, which is no vertex,
        // to add no node.
        List<HivePlanNode> vertices = stageNodes("""
            {"Tez": {
              "Edges:": {
                "Reducer 2:": {"parent": "Map 1", "type": "SIMPLE_EDGE"},
                "Reducer 3": [{"parent": "Reducer 2", "type": "CUSTOM_EDGE"}, {"Parent:": "Map 1"}],
                "Reducer 9": {"parent": "Map 1", "type": "SIMPLE_EDGE"}
              },
              "Vertices:": {"Map 1": {}, "Reducer 2": {}, "Reducer 3": {}}
            }}""").getFirst().getNested();

        assertEquals(List.of("Map 1", "Reducer 2", "Reducer 3"), vertices.stream().map(HivePlanNode::getNodeName).toList());
        assertEquals(List.of(), vertices.get(0).getInputEdges());
        assertEquals(List.of("Map 1 (SIMPLE_EDGE)"), vertices.get(1).getInputEdges());
        assertEquals(List.of("Reducer 2 (CUSTOM_EDGE)", "Map 1"), vertices.get(2).getInputEdges());
    }

    @Test
    void givesEachAliasTreeNodeItsAlias() {
        List<HivePlanNode> scans = stageNodes("""
            {"Map Reduce": {"Alias -> Map Operator Tree:": {
              "a": {"TableScan": {"OperatorId:": "TS_0"}},
              "b": {"TableScan": {"OperatorId:": "TS_1"}}
            }}}""").getFirst().getNested();

        assertEquals(List.of("a", "b"), scans.stream().map(scan -> scan.getProperties().get("alias:")).toList());
    }

    @Test
    void expandsArraysIntoItems() {
        HivePlanNode stage = parser.parse("""
            {"STAGE PLANS": {"Stage-1": {
              "keys": [1, 2],
              "list:": [1, {"Select Operator": {}}, {"a": 1, "b": 2}, "x"]
            }}}""").getFirst();

        // An array of plain values stays one property as compact JSON, while list: becomes a node
        // whose type loses its colon.
        assertEquals("[1,2]", stage.getProperties().get("keys"));
        HivePlanNode list = stage.getNested().getFirst();
        assertEquals("list", list.getNodeType());
        // Only items that are not a one-key object are numbered: 1 is Item 1, the Select Operator
        // object takes no number, {a,b} is Item 2 and x is Item 3, stored unquoted.
        assertEquals(Map.of("Item 1", "1", "Item 3", "x"), list.getProperties());
        assertEquals(List.of("Select Operator", "Item"), list.getNested().stream().map(HivePlanNode::getNodeType).toList());
        assertEquals("2", list.getNested().get(1).getNodeName());
    }

    @Test
    void keepsPlainObjectsInsideOperatorsAsJson() {
        HivePlanNode operator = stageNodes("""
            {"Select Operator": {
              "table:": {"serde:": "lazy"},
              "expressions:": [{"a": 1}],
              "branch": {"Filter Operator": {"predicate:": "x > 1"}}
            }}""").getFirst();

        // Inside an operator, table: and expressions: stay compact JSON with their colons kept,
        // while branch, whose value holds an operator, becomes a node with that operator nested
        // under it.
        assertEquals(Map.of("table:", "{\"serde:\":\"lazy\"}", "expressions:", "[{\"a\":1}]"), operator.getProperties());
        HivePlanNode branch = operator.getNested().getFirst();
        assertEquals("branch", branch.getNodeType());
        assertEquals("x > 1", branch.getNested().getFirst().getProperties().get("predicate:"));
    }
}
