/*
 * Describes one import or export template sheet: the template and sheet names, a title, notes, the
 * column headers and drop-down option lists. Headers come in two forms: a plain list of captions,
 * or a map from a key to a Header carrying column number and hint. Each full constructor fills one
 * form and leaves the other at its empty default. Getters and setters hand out and take the live
 * collections, so changes made by a caller show up in the entity.
 */
package kd.epm.eb.common.utils.fileImport.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * @description 导入导出模板实体类
 */
public class ImportEntity implements Serializable {

    private static final long serialVersionUID = 7006021880753316076L;

    private String templateName;
    private String sheetName;
    private String sheetTitle;
    private String sheetNotes;
    /**
     * Both header collections start empty with room for 16 entries, so the no-argument constructor
     * never yields null collections.
     */
    private List<String> sheetHeaderList = new ArrayList<>(16);
    /**
     * LinkedHashMap keeps keys in insertion order, so headers come back in the order they were
     * added.
     */
    private Map<String, Header> sheetHeaderMap = new LinkedHashMap<>(16);
    //下拉列表
    private Map<Integer, String[]> comboBoxList = new LinkedHashMap<>(16);

    /**
     * Stores the given list by reference and leaves sheetHeaderMap as an empty map; passing null
     * makes getSheetHeaderList return null.
     */
    public ImportEntity(String templateName, String sheetName, String sheetTitle, String sheetNotes, List<String> sheetHeaderList) {
        this.templateName = templateName;
        this.sheetName = sheetName;
        this.sheetTitle = sheetTitle;
        this.sheetNotes = sheetNotes;
        this.sheetHeaderList = sheetHeaderList;
    }

    /**
     * Stores the given map by reference and leaves sheetHeaderList as an empty list.
     */
    public ImportEntity(String templateName, String sheetName, String sheetTitle, String sheetNotes, Map<String, Header> sheetHeaderMap) {
        this.templateName = templateName;
        this.sheetName = sheetName;
        this.sheetTitle = sheetTitle;
        this.sheetNotes = sheetNotes;
        this.sheetHeaderMap = sheetHeaderMap;
    }

    public ImportEntity() {
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetTitle() {
        return sheetTitle;
    }

    public void setSheetTitle(String sheetTitle) {
        this.sheetTitle = sheetTitle;
    }

    public String getSheetNotes() {
        return sheetNotes;
    }

    public void setSheetNotes(String sheetNotes) {
        this.sheetNotes = sheetNotes;
    }

    public List<String> getSheetHeaderList() {
        return sheetHeaderList;
    }

    public void setSheetHeaderList(List<String> sheetHeaderList) {
        this.sheetHeaderList = sheetHeaderList;
    }

    public Map<String, Header> getSheetHeaderMap() {
        return sheetHeaderMap;
    }

    public void setSheetHeaderMap(Map<String, Header> sheetHeaderMap) {
        this.sheetHeaderMap = sheetHeaderMap;
    }

    /**
     * Keyed by Integer with each value an array of option strings; the map starts empty and
     * ordered by insertion.
     */
    public Map<Integer, String[]> getComboBoxList() {
        return comboBoxList;
    }

    public void setComboBoxList(Map<Integer, String[]> comboBoxList) {
        this.comboBoxList = comboBoxList;
    }
}
