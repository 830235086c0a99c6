/*
 * Plain mutable holder for one node of a decomposition tree, with no logic beyond getters and
 * setters. Nodes are linked by id and pid, and each carries display and numeric values. Unset
 * object fields stay null. Unset level reads as 0, and unset isgroupnode and expand read as false.
 */
package kd.epm.eb.formplugin.decompose.plugin;

import java.math.BigDecimal;

/**
 * @Description 分解树
 */
public class DecomposeTreeNode {

    /**
     * Node key; pid on other nodes holds this value to link them as children.
     */
    private Long id;
    private Long pid;
    /**
     * Primitive with a default of 0, so a node whose depth was never set cannot be told apart from
     * a root-level node.
     */
    private int level = 0;
    private String srcdimensionjson;
    private String tabDecdim1;
    /**
     * Every BigDecimal field starts null and nothing here fills it in, so callers doing arithmetic
     * on these values must check for null first.
     */
    private BigDecimal tabValue;
    private BigDecimal tabChange;
    private BigDecimal lastPeriod;
    private String tabStatus;
    private String tabAggoprt;
    /**
     * Stored as a String, not a boolean, so its meaning depends on the values callers write;
     * disable below follows the same pattern.
     */
    private String issueflag;
    private BigDecimal tabPendingtrial;
    private BigDecimal tabResult;
    private BigDecimal tabRatio;
    /**
     * The default false means a node counts as a plain node unless a caller marks it as a group
     * node.
     */
    private boolean isgroupnode = false;
    private String disable;
    private boolean expand;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPid() {
        return pid;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getSrcdimensionjson() {
        return srcdimensionjson;
    }

    public void setSrcdimensionjson(String srcdimensionjson) {
        this.srcdimensionjson = srcdimensionjson;
    }

    public String getTabDecdim1() {
        return tabDecdim1;
    }

    public void setTabDecdim1(String tabDecdim1) {
        this.tabDecdim1 = tabDecdim1;
    }

    public BigDecimal getTabValue() {
        return tabValue;
    }

    public void setTabValue(BigDecimal tabValue) {
        this.tabValue = tabValue;
    }

    public BigDecimal getTabChange() {
        return tabChange;
    }

    public void setTabChange(BigDecimal tabChange) {
        this.tabChange = tabChange;
    }

    public BigDecimal getLastPeriod() {
        return lastPeriod;
    }

    public void setLastPeriod(BigDecimal lastPeriod) {
        this.lastPeriod = lastPeriod;
    }

    public String getTabStatus() {
        return tabStatus;
    }

    public void setTabStatus(String tabStatus) {
        this.tabStatus = tabStatus;
    }

    public String getTabAggoprt() {
        return tabAggoprt;
    }

    public void setTabAggoprt(String tabAggoprt) {
        this.tabAggoprt = tabAggoprt;
    }

    public String getIssueflag() {
        return issueflag;
    }

    public void setIssueflag(String issueflag) {
        this.issueflag = issueflag;
    }

    public BigDecimal getTabPendingtrial() {
        return tabPendingtrial;
    }

    public void setTabPendingtrial(BigDecimal tabPendingtrial) {
        this.tabPendingtrial = tabPendingtrial;
    }

    public BigDecimal getTabResult() {
        return tabResult;
    }

    public void setTabResult(BigDecimal tabResult) {
        this.tabResult = tabResult;
    }

    public BigDecimal getTabRatio() {
        return tabRatio;
    }
    


    public void setTabRatio(BigDecimal tabRatio) {
        this.tabRatio = tabRatio;
    }

    /**
     * The getter name isIsgroupnode makes bean introspection see the property as isgroupnode,
     * which matches the field name.
     */
    public boolean isIsgroupnode() {
        return isgroupnode;
    }

    public void setIsgroupnode(boolean isgroupnode) {
        this.isgroupnode = isgroupnode;
    }

    public String getDisable() {
        return disable;
    }

    public void setDisable(String disable) {
        this.disable = disable;
    }

    /**
     * Primitive, so an unset node reads as collapsed (false).
     */
    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

}
