/*
 * A member entry for analysis-canvas tables whose fields serialize under the short keys k, v, l,
 * n, rs and dt. It can be filled through chained fluent setters or plain setters, and getJsonObj
 * builds the same keyed object by hand.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

public class TableMetaMem {

    @JSONField(name = "k")
    private String number;
    @JSONField(name = "v")
    private String name;
    @JSONField(name = "l")
    private Boolean isLeaf;
    @JSONField(name = "n")
    private Boolean hasNext;
    @JSONField(name = "rs")
    private Integer rootScope;
    @JSONField(name = "dt")
    private String dataType;

    /**
     * The fluent setters return this so that one expression can fill several fields. They write
     * the same fields as the plain setters, and dataType can be set only through its fluent form.
     */
    public TableMetaMem number(String number) {
        this.number = number;
        return this;
    }

    public TableMetaMem name(String name) {
        this.name = name;
        return this;
    }

    public TableMetaMem isLeaf(Boolean isLeaf) {
        this.isLeaf = isLeaf;
        return this;
    }

    public TableMetaMem hasNext(Boolean hasNext) {
        this.hasNext = hasNext;
        return this;
    }

    public TableMetaMem rootScope(Integer rootScope) {
        this.rootScope = rootScope;
        return this;
    }

    public TableMetaMem dataType(String dataType) {
        this.dataType = dataType;
        return this;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getLeaf() {
        return isLeaf;
    }

    public void setLeaf(Boolean leaf) {
        isLeaf = leaf;
    }

    public Boolean getHasNext() {
        return hasNext;
    }

    public void setHasNext(Boolean hasNext) {
        this.hasNext = hasNext;
    }

    public Integer getRootScope() {
        return rootScope;
    }

    public void setRootScope(Integer rootScope) {
        this.rootScope = rootScope;
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * Each field is put under its short key as it stands, nulls included, so the result mirrors
     * the annotated mapping without going through reflection.
     */
    public JSONObject getJsonObj() {
        JSONObject metaMem = new JSONObject();
        metaMem.fluentPut("k", number)
                .fluentPut("v", name)
                .fluentPut("l", isLeaf)
                .fluentPut("n", hasNext)
                .fluentPut("rs", rootScope)
                .fluentPut("dt", dataType);
        return metaMem;
    }

}
