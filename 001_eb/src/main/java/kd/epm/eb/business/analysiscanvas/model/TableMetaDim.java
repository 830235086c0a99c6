/*
 * Builds one dimension entry of a table's metadata. Chainable number, name, addMem and clearMem
 * calls fill it, and getJsonObj emits {dim, name, mems}. mems starts as an empty array.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class TableMetaDim {

    /**
     * 维度编码
     */
    private String dim;

    /**
     * 维度名称
     */
    private String name;

    /**
     * 已被选中的成员
     */
    private JSONArray mems = new JSONArray(16);

    public TableMetaDim number(String number) {
        this.dim = number;
        return this;
    }

    public TableMetaDim name(String name) {
        this.name = name;
        return this;
    }

    public TableMetaDim addMem(JSONObject metaMem) {
        mems.add(metaMem);
        return this;
    }

    public TableMetaDim clearMem() {
        mems.clear();
        return this;
    }

    /**
     * The mems array is placed by reference, so later addMem or clearMem calls also change an
     * object returned earlier.
     */
    public JSONObject getJsonObj() {
        JSONObject metaMem = new JSONObject();
        metaMem.fluentPut("dim", dim)
                .fluentPut("name", name)
                .fluentPut("mems", mems);
        return metaMem;
    }

    public String getDim() {
        return this.dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JSONArray getMems() {
        return this.mems;
    }

    public void setMems(JSONArray mems) {
        this.mems = mems;
    }


}
