/*
 * Supplies script variables by name. The reserved name "__builtin__" returns one shared
 * ScriptBuiltin. Names present in the args map return their value, with double-quoted strings
 * unquoted and other strings resolved as names. Remaining names are mapped from dimension short
 * number to full number and then looked up in the outline. Anything unresolved raises
 * ScriptAnalyzeException, so this provider never returns null for an unknown name.
 */
package kd.epm.eb.common.ebComputing;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.script.VarProvider;
import kd.epm.eb.common.ebComputing.datasource.IOutline;
import kd.epm.eb.common.ebComputing.datasource.OutlineNode;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;

public class VarProviderImpl implements VarProvider {

    private final OlapConnection olapConn;
    private final Map<String, Object> args;
    private final IOutline outline;
    /**
     * Built once per provider with the same connection, args and outline, so every "__builtin__"
     * lookup returns the same instance.
     */
    private final ScriptBuiltin builtin;


    public VarProviderImpl(OlapConnection olapConn, Map<String, Object> args, IOutline outline) {
        this.olapConn = olapConn;
        this.args = args;
        this.outline = outline;
        this.builtin = new ScriptBuiltin(olapConn, args, outline);
    }

    public Object get(String name, Object param) {
        if (name != null) {
            if ("__builtin__".equals(name)) {
                return this.builtin;
            }
            if (args != null && args.containsKey(name)) {
                Object argValue = args.get(name);
                if (argValue instanceof String) {
                    // A quoted value such as "\"x\"" becomes x; a lone quote character is too
                    // short to strip and is kept.
                    if (((String) argValue).length() > 1 && ((String) argValue).startsWith("\"") && ((String) argValue).endsWith("\"")) {
                        return ((String) argValue).substring(1, ((String) argValue).length() - 1);
                    } else {
                        return tryGetNode((String) argValue) != null ? tryGetNode((String) argValue) : argValue;
                    }
                } else {
                    // A key present with a null value returns null rather than throwing.
                    return argValue;
                }
            } else {
                Object node = tryGetNode(name);
                if (node != null) {
                    return node;
                }
            }
        }
        // Reached for a null name and for names found neither in args nor in the outline.
        throw new ScriptAnalyzeException(ResManager.loadResFormat(
            "不存在编码为[%1]的维度或成员，请检查后重试",
            "VarProviderImpl_0",
            "epm-eb-common",
            name));
    }

    /**
     * Loaded on the first name lookup from the model's short-number table and reused for the
     * provider's lifetime.
     */
    private Map<String, String> shortNumber2NumberMap = null;

    private Object tryGetNode(String name) {
        if (shortNumber2NumberMap == null) {
            shortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
        }
        // A name without a short-number entry is used as it is. If "AC" maps to "Account", then
        // "AC" yields a ScriptDimension whose number is "Account".
        String number = shortNumber2NumberMap.get(name);
        if (number == null) {
            number = name;
        }
        OutlineNode node = outline.tryGetNode(number);
        if (node != null) {
            if (MetadataTypes.Dimension == node.getNodeType()) {
                return new ScriptDimension(number, olapConn, outline);
            } else if (MetadataTypes.Member == node.getNodeType()) {
                return new AggPair(number, null);
            }
        }
        return null;
    }


}
