package org.renranex.dbeaver.ext.hive.model.plan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.renranex.code.NonNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.model.exec.plan.DBCPlanNode;

/**
 * One node of a Hive execution plan: a stage, an execution engine, a vertex, an operator or a
 * section of them, with its properties and, for vertices, its input edges.
 */
public class HivePlanNode implements DBCPlanNode {

    private final HivePlanNode parent;
    private final String nodeType;
    private final String nodeName;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final List<HivePlanNode> nested = new ArrayList<>();
    private final List<String> inputEdges = new ArrayList<>();

    /**
     * The node does not join its parent's nested list by itself. The caller adds it with
     * addNested.
     */
    public HivePlanNode(@Nullable HivePlanNode parent, @NonNull String nodeType, @Nullable String nodeName) {
        this.parent = parent;
        this.nodeType = nodeType;
        this.nodeName = nodeName;
    }

    @Nullable
    public HivePlanNode getParent() {
        return parent;
    }

    @NonNull
    @Override
    public String getNodeType() {
        return nodeType;
    }

    @Nullable
    @Override
    public String getNodeName() {
        return nodeName;
    }

    /**
     * The parser adds to and indexes this list, so it is the node's own list.
     */
    @NonNull
    @Override
    public List<HivePlanNode> getNested() {
        return nested;
    }

    /**
     * Properties in the order they were first added.
     */
    @NonNull
    public Map<String, String> getProperties() {
        // The live map, not a copy, as with getNested and getInputEdges: a caller's change shows
        // in this node.
        return properties;
    }

    /**
     * One entry an edge, e.g. "Map 1 (SIMPLE_EDGE)", or "Map 1" for an edge without a type.
     */
    @NonNull
    public List<String> getInputEdges() {
        return inputEdges;
    }

    void addProperty(@NonNull String name, @NonNull String value) {
        // A repeated name overwrites the value but keeps the position where the name first came.
        properties.put(name, value);
    }

    void addNested(@NonNull HivePlanNode node) {
        nested.add(node);
    }

    void addInputEdge(@NonNull String source, @Nullable String type) {
        // Each call adds an entry, so an edge given twice is listed twice.
        inputEdges.add(type == null ? source : source + " (" + type + ")");
    }
}
