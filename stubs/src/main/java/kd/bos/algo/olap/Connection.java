/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

import java.util.List;

public class Connection {

    public MdxResult executeMdxQuery(String mdxSql, List[] dimMemberRelation) {
        return null;
    }

    public void setId(String id) {
    }

    public MetadataAPI getMetadataAPI() {
        return null;
    }

    public void close() {
    }

    public void addLink(Object id, Object connection) {
    }

    public SchemaReader getSchemaReader() {
        return new SchemaReader();
    }

    public boolean getId() {
        return false;
    }
}
