package kd.epm.eb.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a paged query: the page number, the page size, the total number of records matched
 * and the records of this page.
 *
 * @param <T> the type of a record
 */
public class Page<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 当前页，从 1 开始
     */
    private int current = 1;

    /**
     * 每页条数
     */
    private int size;

    /**
     * 总条数
     */
    private int total;

    private List<T> records = new ArrayList<>(16);

    public Page() {
    }

    public Page(int current, int size) {
        this.current = current;
        this.size = size;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<T> getRecords() {
        return records;
    }

    public void setRecords(List<T> records) {
        this.records = records;
    }
}
