/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.db;

public class SqlBuilder {

    public void append(String value, Object value2) {
    }

    public void appendIn(String value, Object value2) {
    }

    public void append(String value) {
    }

    public void append(String value, Long modelId, Long viewId, Object value2) {
    }

    public void append(String value, Object modelId, Object busModelId) {
    }

    public void appendSqlBuilder(SqlBuilder sqlBuilder2) {
    }

    public boolean isEmpty() {
        return false;
    }

    public void append(String value, Long modelId, Long periodId, Long dataTypeId, Long versionId) {
    }

    public void append(String value, Long modelId, Long value2, Long value3, Long value4, Long dataTypeId, Long versionId) {
    }

    public void append(String value, String easSchemaId, String value2, String value3, String value4, String value5, String value6, String value7, String value8, String value9) {
    }

    public void append(String value, Object value2, Object value3, Object value4) {
    }
}
