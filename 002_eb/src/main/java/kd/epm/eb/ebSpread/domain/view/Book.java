/*
 * Holds an ordered list of sheets. The book can be built from blank sheet names or extended, and
 * sheets can be looked up by position or name, removed by position, iterated, and written out as a
 * JSON string. Insertion order is the sheet order everywhere: indexes, iteration and the JSON
 * output all follow it.
 */
package kd.epm.eb.ebSpread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Book的数据适配模型
 *
 */
public class Book implements Iterable<Sheet>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 工作簿
     */
    private List<Sheet> book = new ArrayList<>();

    public Book() {
        super();
    }

    /**
     * 构建BOOK
     *
     * @param sheetName sheet名称
     */
    public Book(String... sheetName) {
        this();
        // Each name adds one new Sheet, in argument order; with no names the book stays empty.
        buildBlankSheets(sheetName);
    }

    /**
     * 添加空标签页
     *
     * @param sheetName sheet名称
     */
    private void buildBlankSheets(String... sheetName) {
        for (String name : sheetName) {
            addSheet(name);
        }
    }

    /**
     * 添加标签
     *
     * @param sheetName sheet名称
     */
    private void addSheet(String sheetName) {
        this.book.add(new Sheet(sheetName));
    }

    /**
     * 按顺序获取标签
     *
     * @param idx 位置
     */
    public Sheet getSheet(int idx) {
        // Only an index at or past the end gives null; a negative index reaches List.get and
        // throws.
        if (idx >= this.book.size()) {
            return null;
        }
        return this.book.get(idx);
    }

    /**
     * 添加sheet
     */
    public void addSheet(Sheet sheet) {
        this.book.add(sheet);
    }

    /**
     * 按名称获取标签页
     *
     * @param sheetName sheet名称
     */
    public Sheet getSheet(String sheetName) {
        // Scans in order and returns the first match, so with duplicate names the later sheets are
        // never found by name; a null name throws here.
        for (Sheet sheet : book) {
            if (sheetName.equals(sheet.getSheetName())) {
                return sheet;
            }
        }
        return null;
    }

    /**
     * 获取工作簿中标签页的数量
     */
    public int getSheetCount() {
        return this.book.size();
    }

    /**
     * 删除index位置的Sheet
     *
     * @param idx 位置
     */
    public void removeSheet(int idx) {
        // Later sheets shift down one place, so indexes held by callers change.
        book.remove(idx);
    }

    /**
     * 转换为Json表达
     */
    public String toJSon() {
        StringBuilder json = new StringBuilder();
        json.append("{\"version\":\"10.0.1\",");
        json.append("\"sheetCount\":").append(book.size()).append(',');
        json.append("\"sheets\":{");
        for (Sheet sheet : book) {
            json.append(sheet.toJSon());
            json.append(',');
        }
        //去除最后一个逗号
        if (!book.isEmpty()) {
            json.deleteCharAt(json.length() - 1);
        }
        json.append("}}");
        return json.toString();
    }

    @Override
    public Iterator<Sheet> iterator() {
        return book.iterator();
    }

}
