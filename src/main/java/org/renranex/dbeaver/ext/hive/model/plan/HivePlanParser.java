/*
 * Turns the JSON output of a Hive EXPLAIN into a tree of HivePlanNode objects, with one root per
 * stage. parse requires an object under STAGE PLANS and copies each stage's STAGE DEPENDENCIES
 * entry onto it as properties. It then walks the stage body with parseObject, which recursively
 * hands keys to helpers for operator children, edges, alias trees, transparent containers and
 * arrays. The insideOperator flag carried through that recursion decides whether a nested object
 * becomes a node or is stored as JSON text. Vertex nodes must exist before edges are applied,
 * because edges find their vertex by name.
 */
package org.renranex.dbeaver.ext.hive.model.plan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;

import org.renranex.code.NonNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.model.data.json.JSONUtils;

/**
 * Parses the JSON form of a Hive execution plan,
 * which is a single JSON object with {@code STAGE PLANS},
 * {@code STAGE DEPENDENCIES}, {@code cboInfo}, and {@code optimizedSQL} sections.
 */
final class HivePlanParser {

    /**
     * Top-level sections are looked up by exact, case-sensitive key. Nested keys are instead
     * compared after cleanName trims them.
     */
    private static final String STAGE_PLANS = "STAGE PLANS";
    private static final String STAGE_DEPENDENCIES = "STAGE DEPENDENCIES";
    private static final String CBO_INFO = "cboInfo";
    private static final String OPTIMIZED_SQL = "optimizedSQL";

    /**
     * Throws IllegalArgumentException in three cases: the text is not a JSON object, STAGE PLANS
     * is absent or not an object, or there are no stages. Malformed JSON surfaces as Gson's own
     * exception. Stages come back in the key order of the parsed object.
     */
    List<HivePlanNode> parse(String json) {
        JsonElement root = JSONUtils.GSON.fromJson(json, JsonElement.class);
        if (root == null || !root.isJsonObject()) {
            throw new IllegalArgumentException("Hive execution plan must be a JSON object");
        }
        JsonObject planRoot = root.getAsJsonObject();
        JsonObject stagePlans = getRequiredObject(planRoot, STAGE_PLANS);
        // A missing or non-object dependencies section yields null, and the stages then simply get
        // no dependency properties.
        JsonObject stageDependencies = getOptionalObject(planRoot, STAGE_DEPENDENCIES);

        List<HivePlanNode> stages = new ArrayList<>();
        for (Entry<String, JsonElement> stage : stagePlans.entrySet()) {
            // A stage root has no parent, the type "Stage" and the stage key as its name.
            HivePlanNode stageNode = new HivePlanNode(null, "Stage", stage.getKey());
            if (stageDependencies != null) {
                JsonElement stageDependency = stageDependencies.get(stage.getKey());
                if (stageDependency != null && stageDependency.isJsonObject()) {
                    // Dependency values are copied flat, so any nested object or array in them is
                    // stored as its JSON text.
                    addProperties(stageNode, stageDependency.getAsJsonObject());
                }
            }
            if (stage.getValue().isJsonObject()) {
                // At stage level, insideOperator is false, so every nested object becomes a node.
                // Flattening into a property only starts inside operator nodes.
                parseObject(stageNode, stage.getValue().getAsJsonObject(), false);
            } else {
                // A non-object stage body is kept whole under "Plan". A JSON null body becomes the
                // empty string.
                stageNode.addProperty("Plan", valueToString(stage.getValue()));
            }
            stages.add(stageNode);
        }
        // Rejects an empty STAGE PLANS object ({}), which also guarantees that getFirst below
        // finds an element.
        if (stages.isEmpty()) {
            throw new IllegalArgumentException("Hive execution plan contains no stages");
        }
        // These plan-wide sections are attached to the first stage only.
        addOptionalProperty(planRoot, stages.getFirst(), CBO_INFO);
        addOptionalProperty(planRoot, stages.getFirst(), OPTIMIZED_SQL);
        return stages;
    }

    /**
     * Absent and JSON-null values are skipped, so the property is left out rather than added as an
     * empty string.
     */
    private static void addOptionalProperty(@NonNull JsonObject json, @NonNull HivePlanNode root, @NonNull String name) {
        JsonElement value = json.get(name);
        if (value != null && !value.isJsonNull()) {
            root.addProperty(name, valueToString(value));
        }
    }

    /**
     * The branch order matters. Primitives are checked first, then the named keys (children,
     * edges, alias tree, transparent containers), then generic objects and arrays. With
     * insideOperator true, a nested object becomes a node only if
     * shouldCreateNode accepts it. Otherwise it is stored as its JSON text.
     */
    private void parseObject(@NonNull HivePlanNode parent, @NonNull JsonObject object, boolean insideOperator) {
        // If several keys clean to "edges", only the last one seen is applied.
        JsonElement edges = null;
        for (Entry<String, JsonElement> property : object.entrySet()) {
            String propertyName = property.getKey();
            JsonElement value = property.getValue();
            // Null values are stored as empty-string properties.
            if (value == null || value.isJsonNull() || value.isJsonPrimitive()) {
                parent.addProperty(propertyName, valueToString(value));
            } else if (isChildren(propertyName)) {
                parseOperatorChildren(parent, value);
            } else if (isEdges(propertyName)) {
                // Edges are kept as raw JSON text and are also applied after the loop.
                parent.addProperty(propertyName, valueToString(value));
                edges = value;
            } else if (isAliasOperatorTree(propertyName)) {
                parseAliasOperatorTree(parent, value);
            } else if (isTransparentContainer(propertyName)) {
                parseTransparentContainer(parent, propertyName, value);
            } else if (value.isJsonObject()) {
                JsonObject nested = value.getAsJsonObject();
                // Example: inside an operator, a key "statistics" holding {"rows": 5} has no
                // operator, structural or children name, either in itself or in its keys. It is
                // therefore stored as one property with the text {"rows":5}. At stage level, the
                // same object becomes a node.
                if (!insideOperator || shouldCreateNode(propertyName, nested)) {
                    // isOperator decides whether the new node's contents are parsed in operator
                    // mode, so an operator name switches flattening on below it.
                    addNode(parent, propertyName, nested, isOperator(propertyName));
                } else {
                    parent.addProperty(propertyName, valueToString(value));
                }
            } else if (value.isJsonArray()) {
                parseArray(parent, propertyName, value.getAsJsonArray(), insideOperator);
            }
        }
        // Edges refer to vertices, so they are applied once all nested nodes exist
        if (edges != null) {
            applyEdges(parent, edges);
        }
    }

    /**
     * Expects an object that maps a destination vertex name to one edge object or to an array of
     * them. Any other shape is ignored. An edge is also skipped when no direct child of parent is
     * a vertex with that name.
     */
    private static void applyEdges(@NonNull HivePlanNode parent, @NonNull JsonElement edges) {
        if (!edges.isJsonObject()) {
            return;
        }
        for (Entry<String, JsonElement> edgeSet : edges.getAsJsonObject().entrySet()) {
            // Cleaning the key makes it comparable to vertex names, which addNode created from
            // cleaned keys.
            HivePlanNode destination = findVertex(parent, cleanName(edgeSet.getKey()));
            if (destination == null) {
                continue;
            }
            JsonElement edgeValue = edgeSet.getValue();
            if (edgeValue.isJsonObject()) {
                applyEdge(destination, edgeValue.getAsJsonObject());
            } else if (edgeValue.isJsonArray()) {
                for (JsonElement item : edgeValue.getAsJsonArray()) {
                    if (item.isJsonObject()) {
                        applyEdge(destination, item.getAsJsonObject());
                    }
                }
            }
        }
    }

    private static void applyEdge(@NonNull HivePlanNode destination, @NonNull JsonObject edge) {
        // getString matches keys loosely, so "Parent", "parent:" and "PARENT" all find the source.
        // A missing or blank source skips the edge, while a missing type is passed on as null.
        String source = getString(edge, "parent");
        if (source != null && !source.isBlank()) {
            destination.addInputEdge(source, getString(edge, "type"));
        }
    }

    private static HivePlanNode findVertex(@NonNull HivePlanNode parent, @NonNull String name) {
        // Searches direct children only and returns the first match.
        for (HivePlanNode child : parent.getNested()) {
            if ("Vertex".equals(child.getNodeType()) && name.equals(child.getNodeName())) {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns the first primitive value whose normalised key equals normalizedName, so the caller
     * must pass the lowercase alphanumeric form. Numbers and booleans come back as text.
     */
    private static String getString(@NonNull JsonObject object, @NonNull String normalizedName) {
        for (Entry<String, JsonElement> entry : object.entrySet()) {
            if (normalizedName.equals(normalizeName(entry.getKey())) && entry.getValue().isJsonPrimitive()) {
                return entry.getValue().getAsString();
            }
        }
        return null;
    }

    /**
     * Each alias entry wraps its own tree, which is parsed with insideOperator false. Non-object
     * entries are skipped.
     */
    private void parseAliasOperatorTree(@NonNull HivePlanNode parent, @NonNull JsonElement value) {
        if (!value.isJsonObject()) {
            return;
        }
        for (Entry<String, JsonElement> alias : value.getAsJsonObject().entrySet()) {
            if (!alias.getValue().isJsonObject()) {
                continue;
            }
            // Records the child count before parsing so that only nodes added for this alias are
            // tagged. Example: with 2 existing children and 1 added, only index 2 gets the alias.
            int firstAddedNode = parent.getNested().size();
            parseObject(parent, alias.getValue().getAsJsonObject(), false);
            for (int i = firstAddedNode; i < parent.getNested().size(); i++) {
                // Only the new top-level nodes are tagged, not their descendants or any properties
                // added straight to parent.
                parent.getNested().get(i).addProperty("alias:", alias.getKey());
            }
        }
    }

    /**
     * Container keys add no node of their own, and their contents are parsed straight into parent.
     * An all-primitive array stays one property. In a mixed array, objects are parsed and other
     * items are dropped.
     */
    private void parseTransparentContainer(@NonNull HivePlanNode parent, @NonNull String containerName, @NonNull JsonElement value) {
        if (value.isJsonObject()) {
            parseObject(parent, value.getAsJsonObject(), false);
        } else if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            if (containsOnlyPrimitiveValues(array)) {
                parent.addProperty(containerName, valueToString(array));
                return;
            }
            for (JsonElement item : array) {
                if (item.isJsonObject()) {
                    parseObject(parent, item.getAsJsonObject(), false);
                }
            }
        }
    }

    /**
     * An array stays one text property in three cases: it is empty, it holds only primitives or
     * nulls, or it sits inside an operator under a name that is neither structural nor
     * operator-like. Otherwise a container node is created, typed with the cleaned array name and
     * having a null name.
     */
    private void parseArray(@NonNull HivePlanNode parent, @NonNull String arrayName, @NonNull JsonArray array, boolean insideOperator) {
        if (array.isEmpty() || containsOnlyPrimitiveValues(array)
            || (insideOperator && !isStructural(arrayName) && !isOperator(arrayName)))
        {
            parent.addProperty(arrayName, valueToString(array));
            return;
        }
        HivePlanNode container = new HivePlanNode(parent, cleanName(arrayName), null);
        parent.addNested(container);
        int index = 1;
        for (JsonElement item : array) {
            if (item.isJsonObject()) {
                JsonObject object = item.getAsJsonObject();
                // A single-key object whose value is an object is treated as a named operator. For
                // example, {"Select Operator": {...}} becomes an operator node directly under the
                // container and uses no item number.
                if (object.entrySet().size() == 1) {
                    Entry<String, JsonElement> child = object.entrySet().iterator().next();
                    if (child.getValue().isJsonObject()) {
                        addNode(container, child.getKey(), child.getValue().getAsJsonObject(), true);
                        continue;
                    }
                }
                // Other objects become numbered "Item" nodes, and the counter is shared with
                // non-object items. So [{"a":1}, 5] yields node Item 1 and property "Item 2".
                HivePlanNode itemNode = new HivePlanNode(container, "Item", Integer.toString(index++));
                container.addNested(itemNode);
                parseObject(itemNode, object, false);
            } else {
                container.addProperty("Item " + index++, valueToString(item));
            }
        }
    }

    /**
     * Non-object entries in a children array are skipped.
     */
    private void parseOperatorChildren(@NonNull HivePlanNode parent, @NonNull JsonElement children) {
        if (children.isJsonObject()) {
            addOperatorObject(parent, children.getAsJsonObject());
        } else if (children.isJsonArray()) {
            for (JsonElement child : children.getAsJsonArray()) {
                if (child.isJsonObject()) {
                    addOperatorObject(parent, child.getAsJsonObject());
                }
            }
        }
    }

    /**
     * Object values become operator nodes, which parse their own contents with insideOperator true.
     * Any other value becomes a property of parent.
     */
    private void addOperatorObject(@NonNull HivePlanNode parent, @NonNull JsonObject object) {
        for (Entry<String, JsonElement> child : object.entrySet()) {
            if (child.getValue().isJsonObject()) {
                addNode(parent, child.getKey(), child.getValue().getAsJsonObject(), true);
            } else {
                parent.addProperty(child.getKey(), valueToString(child.getValue()));
            }
        }
    }

    /**
     * Engine names become type "Execution Engine", and names like "Map 1" become type "Vertex",
     * each named by the cleaned key. Any other cleaned key becomes the type, with a null name. The
     * node is attached before its contents are parsed, so it is visible to findVertex when the
     * enclosing object's edges are applied.
     */
    private void addNode(@NonNull HivePlanNode parent, @NonNull String name, @NonNull JsonObject object, boolean operator) {
        String nodeName = cleanName(name);
        HivePlanNode node;
        if (isExecutionEngine(nodeName)) {
            node = new HivePlanNode(parent, "Execution Engine", nodeName);
        } else if (isVertex(nodeName)) {
            node = new HivePlanNode(parent, "Vertex", nodeName);
        } else {
            node = new HivePlanNode(parent, nodeName, null);
        }
        parent.addNested(node);
        parseObject(node, object, operator);
    }

    private static void addProperties(@NonNull HivePlanNode node, @NonNull JsonObject object) {
        for (Entry<String, JsonElement> property : object.entrySet()) {
            node.addProperty(property.getKey(), valueToString(property.getValue()));
        }
    }

    /**
     * Only one level of the object's keys is examined. A key naming children, an operator or a
     * structural section is enough to make a node.
     */
    private static boolean shouldCreateNode(@NonNull String name, @NonNull JsonObject object) {
        if (isOperator(name) || isStructural(name)) {
            return true;
        }
        for (String property : object.keySet()) {
            if (isChildren(property) || isOperator(property) || isStructural(property)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOperator(@NonNull String name) {
        // Spaces are removed and case is lowered, so "Map Join Operator" and "TableScan" both
        // match. Because this is a substring test, any name containing "join" counts.
        String normalized = name.toLowerCase(Locale.ENGLISH).replace(" ", "");
        return normalized.contains("operator")
            || normalized.contains("tablescan")
            || normalized.contains("groupby")
            || normalized.contains("join")
            || normalized.contains("listsink");
    }

    private static boolean isStructural(@NonNull String name) {
        // The last clause also makes names such as "Alias -> Map Operator Tree" structural.
        // parseObject, however, tests for the alias tree before reaching the generic branches.
        String normalized = cleanName(name).toLowerCase(Locale.ENGLISH);
        return normalized.equals("tez")
            || normalized.equals("spark")
            || normalized.equals("map reduce")
            || normalized.equals("vertices")
            || normalized.equals("map operator tree")
            || normalized.equals("reduce operator tree")
            || normalized.equals("processor tree")
            || normalized.equals("local work")
            || normalized.equals("merge file operator")
            || normalized.contains("map operator tree");
    }

    /**
     * A subset of the structural names: the engines, "local work" and "merge file operator" are
     * excluded, so those still get their own nodes.
     */
    private static boolean isTransparentContainer(@NonNull String name) {
        String normalized = cleanName(name).toLowerCase(Locale.ENGLISH);
        return normalized.equals("vertices")
            || normalized.equals("map operator tree")
            || normalized.equals("reduce operator tree")
            || normalized.equals("processor tree");
    }

    private static boolean isAliasOperatorTree(@NonNull String name) {
        return cleanName(name).equalsIgnoreCase("Alias -> Map Operator Tree");
    }

    private static boolean isExecutionEngine(@NonNull String name) {
        return name.equalsIgnoreCase("Tez")
            || name.equalsIgnoreCase("Spark")
            || name.equalsIgnoreCase("Map Reduce");
    }

    private static boolean isVertex(@NonNull String name) {
        String normalized = name.toLowerCase(Locale.ENGLISH);
        // Needs a whole-string match with at least one whitespace before the digits. "Reducer 12"
        // matches, while "Map1" does not.
        return normalized.matches("(?:map|reducer|union)\\s+\\d+");
    }

    private static boolean isChildren(@NonNull String name) {
        return "children".equalsIgnoreCase(cleanName(name));
    }

    private static boolean isEdges(@NonNull String name) {
        return "edges".equalsIgnoreCase(cleanName(name));
    }

    /**
     * Returns true for an empty array.
     */
    private static boolean containsOnlyPrimitiveValues(@NonNull JsonArray array) {
        for (JsonElement item : array) {
            if (!item.isJsonNull() && !item.isJsonPrimitive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * JSON strings are unwrapped without quotes, other values are serialised as JSON text, and
     * null or absent values become the empty string.
     */
    protected static String valueToString(@Nullable JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return "";
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            return value.getAsString();
        }
        return value.toString();
    }

    /**
     * Strips repeated trailing colons together with surrounding whitespace. Example: " Map 1 : :"
     * becomes "Map 1 :" and then "Map 1".
     */
    private static String cleanName(@NonNull String name) {
        String result = name.trim();
        while (result.endsWith(":")) {
            result = result.substring(0, result.length() - 1).trim();
        }
        return result;
    }

    private static String normalizeName(@NonNull String name) {
        // For example, "Parent:" becomes "parent" and "Edge Type" becomes "edgetype".
        return cleanName(name).toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]", "");
    }

    @NonNull
    private static JsonObject getRequiredObject(@NonNull JsonObject object, @NonNull String name) {
        JsonObject result = getOptionalObject(object, name);
        if (result == null) {
            throw new IllegalArgumentException("Hive execution plan does not contain " + name);
        }
        return result;
    }

    /**
     * Returns null for absent, JSON-null and non-object values alike.
     */
    private static JsonObject getOptionalObject(@NonNull JsonObject object, @NonNull String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }
}
