/** Stand-in for the host platform's class of this name: the result of a list query (its row count). */
package kd.bos.entity.list;

public class QueryResult {

    private int dataCount;

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }
}
