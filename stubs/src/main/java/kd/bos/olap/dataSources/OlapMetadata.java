/** Stand-in for the host platform's OLAP server: the metadata of its cubes. */
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;

/**
 * The cubes of the server, each with its properties, measures and dimensions, each dimension with its members
 * (storage type, factors, aggregation shield rule). Metadata commands change it; the functions getMetadataNames and
 * getFactors answer from it. Names are matched ignoring case, as the server does. A cube is named by the command,
 * and its cells are those of the connection whose catalog is that name.
 */
final class OlapMetadata {

    /**
     * Cubes live only in static memory of this process, shared by every connection and emptied by
     * clear(); the real server keeps its cubes itself, so they outlast the client process.
     */
    private static final Map<String, Cube> CUBES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** The cube created on a connection to a catalog that names no cube: the cube of that catalog's cells. */
    private static final Map<String, String> CATALOGS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private OlapMetadata() {
    }

    private static final class Cube {
        final Map<String, String> properties = new TreeMap<>();
        final TreeSet<String> measures = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, Dimension> dimensions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final String name;

        Cube(String name) {
            this.name = name;
        }
    }

    private static final class Dimension {
        final String name;
        String defaultMember;
        final Map<String, Member> members = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Dimension(String name) {
            this.name = name;
        }
    }

    private static final class Member {
        String name;
        MemberStorageTypes storageType = MemberStorageTypes.Stored;
        List<AggFactorMetadataItem> factors;
        String aggShieldRule;

        Member(String name) {
            this.name = name;
        }
    }

    static synchronized int cubeCount() {
        return CUBES.size();
    }

    static synchronized void clear() {
        CUBES.clear();
        CATALOGS.clear();
    }

    // ---- commands ----

    static synchronized void execute(OlapConnection conn, MetadataCommandInfo cmd) {
        Object type = cmd.getMetadataType();
        Object action = cmd.getAction();
        String owner = cmd.getOwnerUniqueName();
        if (type == MetadataTypes.Cube) {
            String name = cmd.getName() != null ? cmd.getName().trim() : conn.getCatalog();
            if (action == CommandTypes.create) {
                CUBES.computeIfAbsent(name, Cube::new).properties.putAll(cmd.getProperties());
                if (conn != null && !conn.getCatalog().isEmpty() && !conn.getCatalog().equalsIgnoreCase(name)) {
                    CATALOGS.put(conn.getCatalog(), name);
                }
            } else if (action == CommandTypes.drop) {
                if (CUBES.remove(name) != null) {
                    OlapConnection.removeCells(name);
                }
            } else if (action == CommandTypes.repair && "true".equalsIgnoreCase(cmd.getProperties().get("ClearAll"))) {
                cube(name);
                OlapConnection.removeCells(name);
            } else if (action == CommandTypes.alter) {
                cube(name).properties.putAll(cmd.getProperties());
            }
        } else if (type == MetadataTypes.Measure) {
            if (action == CommandTypes.create) {
                cube(owner).measures.add(cmd.getName());
            } else if (action == CommandTypes.drop) {
                cube(owner).measures.remove(cmd.getName());
            }
        } else if (type == MetadataTypes.Dimension) {
            Cube cube = cube(owner);
            String name = cmd.getName().trim();
            if (action == CommandTypes.create) {
                cube.dimensions.computeIfAbsent(name, Dimension::new).defaultMember = cmd.getDefaultMemberName();
            } else if (action == CommandTypes.drop) {
                cube.dimensions.remove(name);
            }
        } else if (type == MetadataTypes.Member) {
            memberCommand(dimension(owner), cmd);
        } else if (type == MetadataTypes.AggFactor) {
            // owner "cube.dimension@member": the factors of that member
            int at = owner.lastIndexOf('@');
            Member member = dimension(owner.substring(0, at)).members.get(owner.substring(at + 1));
            if (member == null) {
                throw new OlapServerRuntimeException("member not found: " + owner);
            }
            factorCommand(member, action, cmd.getItems());
        }
    }

    private static void memberCommand(Dimension dimension, MetadataCommandInfo cmd) {
        Object action = cmd.getAction();
        List<MemberMetadataItem> items = new ArrayList<>();
        for (MetadataItem item : cmd.getItems()) {
            items.add((MemberMetadataItem) item);
        }
        if (items.isEmpty() && cmd.getName() != null) {
            // the member named by the command itself, its changes in the command's properties
            MemberMetadataItem item = new MemberMetadataItem(cmd.getName());
            String storage = cmd.getProperties().get(MemberMetadataItem.Companion.getStorageTypeKey());
            if (storage != null) {
                item.setStorageType(storageOfCode(storage));
            }
            item.setMemberAggShieldRule(cmd.getMemberAggShieldRule());
            items.add(item);
        }
        if (action == CommandTypes.alter && cmd.getNewName() != null) {
            Member member = dimension.members.remove(cmd.getName());
            if (member != null) {
                member.name = cmd.getNewName();
                dimension.members.put(member.name, member);
            }
            return;
        }
        for (MemberMetadataItem item : items) {
            String name = item.getName().trim();
            if (action == CommandTypes.drop) {
                dimension.members.remove(name);
                continue;
            }
            Member member = dimension.members.get(name);
            if (member == null) {
                if (action != CommandTypes.create) {
                    continue;
                }
                member = new Member(name);
                dimension.members.put(name, member);
            }
            if (item.getStorageType() instanceof MemberStorageTypes) {
                member.storageType = (MemberStorageTypes) item.getStorageType();
            }
            if (item.getFactors() != null) {
                member.factors = new ArrayList<>();
                for (Object factor : item.getFactors()) {
                    member.factors.add((AggFactorMetadataItem) factor);
                }
            }
            if (item.getMemberAggShieldRule() != null) {
                member.aggShieldRule = item.getMemberAggShieldRule();
            }
        }
    }

    private static void factorCommand(Member member, Object action, List<MetadataItem> items) {
        List<AggFactorMetadataItem> factors = member.factors == null ? new ArrayList<>() : new ArrayList<>(member.factors);
        if (action == CommandTypes.repair) {
            factors.clear();
        }
        for (MetadataItem item : items) {
            AggFactorMetadataItem factor = (AggFactorMetadataItem) item;
            factors.removeIf(f -> f.getName().equalsIgnoreCase(factor.getName()));
            if (action != CommandTypes.drop) {
                factors.add(factor);
            }
        }
        member.factors = factors;
    }

    private static MemberStorageTypes storageOfCode(String code) {
        for (MemberStorageTypes type : MemberStorageTypes.values()) {
            if (type.getCode().equals(code)) {
                return type;
            }
        }
        return MemberStorageTypes.Stored;
    }

    private static Cube cube(String name) {
        Cube cube = name == null ? null : CUBES.get(name.trim());
        if (cube == null) {
            throw new OlapServerRuntimeException("cube not found: " + name);
        }
        return cube;
    }

    /** owner "cube.dimension" */
    private static Dimension dimension(String owner) {
        int dot = owner.lastIndexOf('.');
        Dimension dimension = dot < 0 ? null : cube(owner.substring(0, dot)).dimensions.get(owner.substring(dot + 1).trim());
        if (dimension == null) {
            throw new OlapServerRuntimeException("dimension not found: " + owner);
        }
        return dimension;
    }

    /**
     * The leaves a parent member adds up from, each with its sign (1 or -1), by the factors down to the members without
     * factors, as the server computes a parent when it is read (a factor that does not consolidate adds nothing);
     * null for a member without factors (a leaf) or one the cube does not know.
     */
    static synchronized Map<String, BigDecimal> leaves(String cube, String dimension, String member) {
        Cube c = cube == null ? null : CUBES.get(cube.trim());
        Dimension d = c == null || dimension == null ? null : c.dimensions.get(dimension);
        Member m = d == null || member == null ? null : d.members.get(member);
        if (m == null || m.factors == null || m.factors.isEmpty()) {
            return null;
        }
        Map<String, BigDecimal> leaves = new LinkedHashMap<>();
        addLeaves(d, m, BigDecimal.ONE, leaves, new HashSet<>(Collections.singleton(m.name)));
        return leaves;
    }

    private static void addLeaves(Dimension d, Member parent, BigDecimal sign, Map<String, BigDecimal> leaves, Set<String> path) {
        for (AggFactorMetadataItem f : parent.factors) {
            if (f.getOperator() == AggOperators.NoConsolidationInCurrentDimension || f.getOperator() == AggOperators.ERROR) {
                continue;
            }
            BigDecimal s = f.getOperator() == AggOperators.SUBTRACT ? sign.negate() : sign;
            Member child = d.members.get(f.getName());
            if (child != null && child.factors != null && !child.factors.isEmpty()) {
                if (path.add(child.name)) {
                    addLeaves(d, child, s, leaves, path);
                    path.remove(child.name);
                }
            } else {
                leaves.merge(f.getName(), s, BigDecimal::add);
            }
        }
    }

    // ---- functions ----

    static synchronized PropertyBag function(OlapConnection conn, FunctionCommandInfo function) {
        PropertyBag args = function.getArguments();
        PropertyBag answer = new PropertyBag();
        if ("getMetadataNames".equals(function.getName())) {
            List<String> names = null;
            List<String> path = path(conn, args);
            if (path.isEmpty()) {
                names = new ArrayList<>();
                for (Cube cube : CUBES.values()) {
                    names.add(cube.name);
                }
            } else {
                Cube cube = CUBES.get(path.get(0));
                Dimension dimension = cube == null || path.size() < 2 ? null : cube.dimensions.get(path.get(1));
                if (path.size() == 1 && cube != null) {
                    names = new ArrayList<>();
                    for (Dimension d : cube.dimensions.values()) {
                        names.add(d.name);
                    }
                } else if (path.size() == 2 && dimension != null) {
                    names = new ArrayList<>();
                    for (Member m : dimension.members.values()) {
                        names.add(m.name);
                    }
                } else if (path.size() == 3 && dimension != null && dimension.members.containsKey(path.get(2))) {
                    // a member has no property groups
                    names = Collections.emptyList();
                }
            }
            answer.set("exist", String.valueOf(names != null));
            if (Boolean.parseBoolean(args.get("children"))) {
                answer.set("children", names == null ? "" : String.join("\n", names));
            }
        } else if ("getFactors".equals(function.getName())) {
            List<String> path = path(conn, args);
            Cube cube = path.size() < 2 ? null : CUBES.get(path.get(0));
            Dimension dimension = cube == null ? null : cube.dimensions.get(path.get(1));
            StringBuilder json = new StringBuilder("[");
            if (dimension != null) {
                for (Member m : dimension.members.values()) {
                    if (path.size() > 2 && !m.name.equalsIgnoreCase(path.get(2))) {
                        continue;
                    }
                    json.append(json.length() > 1 ? "," : "").append("{\"name\":").append(quote(m.name))
                            .append(",\"storageType\":").append(quote(storageName(m.storageType)));
                    if (m.factors != null) {
                        json.append(",\"factors\":[");
                        for (int i = 0; i < m.factors.size(); i++) {
                            AggFactorMetadataItem f = m.factors.get(i);
                            json.append(i > 0 ? "," : "").append("{\"name\":").append(quote(f.getName()))
                                    .append(",\"operator\":").append(quote(operator(f.getOperator()))).append('}');
                        }
                        json.append(']');
                    }
                    json.append('}');
                }
            }
            answer.set("result", json.append(']').toString());
        } else if ("getServerInfo".equals(function.getName())) {
            // the stand-in server's own version
            answer.set("version", "{\"majorVersion\":9,\"minorVersion\":2,\"stringValue\":\"9.2.5\"}");
        }
        return answer;
    }

    /** Whether the cube of a connection's catalog holds the member in the dimension: a cube or dimension without metadata here
     * holds any. */
    static synchronized boolean holds(String cube, String dimension, String member) {
        Cube c = cube == null ? null : CUBES.getOrDefault(cube.trim(), CUBES.get(CATALOGS.getOrDefault(cube.trim(), "")));
        Dimension d = c == null || dimension == null ? null : c.dimensions.get(dimension);
        return d == null || member != null && d.members.containsKey(member);
    }

    /**
     * The cube and the parts of the path under it: the cube the connection is bound to (its initial catalog) where the
     * server holds it, else the cube named in the arguments, else the connection's, else the path's first part.
     */
    private static List<String> path(OlapConnection conn, PropertyBag args) {
        List<String> path = new ArrayList<>();
        String cube = conn == null || !CUBES.containsKey(conn.getCatalog()) ? args.get("cubeName") : conn.getCatalog();
        if (cube == null || cube.isEmpty()) {
            cube = conn == null ? "" : conn.getCatalog();
        }
        if (!cube.isEmpty()) {
            path.add(cube);
        }
        String rest = args.get("path");
        if (rest != null && !rest.isEmpty()) {
            path.addAll(Arrays.asList(rest.split("@")));
        }
        return path;
    }

    private static String storageName(MemberStorageTypes type) {
        String name = type.name();
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static String operator(AggOperators operator) {
        if (operator == null) {
            return null;
        }
        switch (operator) {
            case PLUS:
                return "+";
            case SUBTRACT:
                return "-";
            case MULTIPLY:
                return "*";
            case DIVIDE:
                return "/";
            case NoConsolidationInCurrentDimension:
                return "~";
            default:
                return operator.name();
        }
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
