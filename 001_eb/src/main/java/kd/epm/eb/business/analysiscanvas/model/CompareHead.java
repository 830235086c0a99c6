/*
 * Holds one header of a comparison table as a node of a tree. Sub headers nest through child as
 * further CompareHead nodes, so a multi-level header is walked by recursing through getChild.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * A header of a comparison table, with its sub headers.
 */
public class CompareHead {

    /**
     * 列标识
     */
    private String fieldKey;

    /**
     * 名称
     */
    private String name;

    /**
     * 下级表头
     */
    private List<CompareHead> child;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Null when the header has no sub headers, since nothing here creates the list.
     */
    public List<CompareHead> getChild() {
        return child;
    }

    public void setChild(List<CompareHead> child) {
        this.child = child;
    }
}
