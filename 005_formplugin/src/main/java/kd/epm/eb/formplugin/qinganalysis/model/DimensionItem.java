/*
 * Plain bean for one dataset dimension on the data source page, with a public no-argument
 * constructor and setters that suit rebuilding it from cached JSON. The field key is not stored
 * but derived from the number on each call, so changing the number changes the key.
 */
package kd.epm.eb.formplugin.qinganalysis.model;

import kd.epm.eb.formplugin.qinganalysis.constant.QingAnalysisDSPluginConstants;

/**
 * A dimension field of the Qing analysis data source page: the dataset dimension and the pool
 * (hidepool, textpool, valuepool) it sits in. Kept in the page cache as JSON.
 */
public class DimensionItem {

    private Long id;

    private String name;

    private String number;

    private String memberModel;

    private Integer seq;

    private String panel;

    public DimensionItem() {
    }

    /**
     * seq arrives as an int and is boxed, so this constructor never leaves it null, unlike the
     * no-argument one.
     */
    public DimensionItem(Long id, String name, String number, String memberModel, int seq, String panel) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.memberModel = memberModel;
        this.seq = seq;
        this.panel = panel;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * 维度字段的标识.
     */
    public String getFieldKey() {
        // Returns null for a null number, because getFieldKey would throw when lower-casing it. A
        // number of "Dept" gives "dimfield_dept".
        return number == null ? null : QingAnalysisDSPluginConstants.getFieldKey(number);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPanel() {
        return panel;
    }

    public void setPanel(String panel) {
        this.panel = panel;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
