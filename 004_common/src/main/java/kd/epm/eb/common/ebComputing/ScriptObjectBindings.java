/*
 * Script bindings that resolve names on demand. A name is looked up first in the caller-supplied
 * args map, then in the outline, where it becomes a ScriptDimension or an AggPair for a member,
 * and last among ordinary SimpleBindings entries. Outline hits and non-string arg values are
 * stored in a 200-entry cache. containsKey consults that cache, while get always resolves again.
 */
package kd.epm.eb.common.ebComputing;

import java.util.Map;

import javax.script.SimpleBindings;

import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MetadataTypes;
import kd.epm.eb.common.ebComputing.datasource.IOutline;
import kd.epm.eb.common.ebComputing.datasource.OutlineNode;

public class ScriptObjectBindings extends SimpleBindings {

    private final OlapConnection olapConn;
    private final Map<String, Object> args;
    private final IOutline outline;

    public ScriptObjectBindings(OlapConnection olapConn, Map<String, Object> args, IOutline outline) {
        this.olapConn = olapConn;
        this.args = args;
        this.outline = outline;
    }

    public OlapConnection getOlapConn() {
        return olapConn;
    }

    public Map<String, Object> getArgs() {
        return args;
    }

    public IOutline getOutline() {
        return this.outline;
    }

    /**
     * Created with a size of 200; filled by both contains and getByString.
     */
    private final BindingsCache<String, Object> mapperCache = new BindingsCache<>(200);

    /**
     * Non-string, non-null keys give false. A null key reaches SimpleBindings.containsKey, which
     * rejects null with a NullPointerException.
     */
    @Override
    public boolean containsKey(Object key) {
        return (key == null || key instanceof String) && contains((String) key);
    }

    private boolean contains(String key) {
        if (key != null) {
            if (args != null && args.containsKey(key)) {
                return true;
            }
            if (this.mapperCache.containsKey(key)) {
                return true;
            }
            // A successful outline lookup is cached so the next containsKey for the same name
            // needs no outline access.
            Object node = tryGetNode(key);
            if (node != null) {
                this.mapperCache.put(key, node);
                return true;
            }
        }
        return super.containsKey(key);
    }

    @Override
    public Object get(Object key) {
        if (key instanceof String) {
            return getByString((String) key);
        }
        return null;
    }

    /**
     * A string arg wrapped in double quotes is returned without them, so "\"abc\"" gives abc; the
     * length check keeps a lone quote character unchanged. Any other string arg is resolved as a
     * dimension or member name, falling back to the raw string.
     */
    private Object getByString(String name) {
        if (args != null && args.containsKey(name)) {
            Object argValue = args.get(name);
            if (argValue instanceof String) {
                if (((String) argValue).length() > 1 && ((String) argValue).startsWith("\"") && ((String) argValue).endsWith("\"")) {
                    return ((String) argValue).substring(1, ((String) argValue).length() - 1);
                } else {
                    return tryGetNode((String) argValue) != null ? tryGetNode((String) argValue) : argValue;
                }
            } else {
                if (argValue != null) {
                    // Null values are not cached, so a null arg does not make containsKey true
                    // through the cache.
                    this.mapperCache.put(name, argValue);
                }
                return argValue;
            }
        } else {
            Object node = tryGetNode(name);
            if (node != null) {
                this.mapperCache.put(name, node);
                return node;
            } else {
                // Only names unknown to both the args and the outline reach the plain
                // SimpleBindings entries.
                return super.get(name);
            }
        }
    }

    /**
     * The name goes to the outline unchanged, and node types other than dimension or member give
     * null; each hit creates a new wrapper object.
     */
    private Object tryGetNode(String name) {

        OutlineNode node = outline.tryGetNode(name);
        if (node != null) {

            if (MetadataTypes.Dimension == node.getNodeType()) {
                return new ScriptDimension(name, olapConn, outline);
            } else if (MetadataTypes.Member == node.getNodeType()) {
                return new AggPair(name, null);
            }
        }
        return null;
    }
}
