/*
 * Holds the state of one canvas table: row and column dimension groups, space dimensions, meta and
 * data JSON, edited members, request parameters and a list of table commands. addCommand appends
 * commands in call order, creating the list on first use. getChangeCells reads the edited cells
 * out of the request parameters.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.analysiscanvas.query.table.TableCommandEnum;

public class TableModel extends BaseModel {

    /**
     * 行维度组
     */
    private List<List<DimensionModel>> rowDim;
    /**
     * 列维度组
     */
    private List<List<DimensionModel>> colDim;

    /**
     * 表格空间维度
     */
    private List<DimensionModel> dims;

    /**
     * 行列 集合信息
     */
    private JSONObject meta;
    /**
     * 表格数据
     */
    private JSONObject data;

    private Boolean show;

    private String dt;

    /**
     * 变动的成员信息
     */
    private List<Map<String, Object>> changeMembers;

    /**
     * 请求参数
     */
    private JSONObject reqParam;

    /**
     * 表格命令
     */
    private List<JSONObject> commands;

    public List<List<DimensionModel>> getRowDim() {
        return rowDim;
    }

    public void setRowDim(List<List<DimensionModel>> rowDim) {
        this.rowDim = rowDim;
    }

    public List<List<DimensionModel>> getColDim() {
        return colDim;
    }

    public void setColDim(List<List<DimensionModel>> colDim) {
        this.colDim = colDim;
    }

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public void setMeta(JSONObject meta) {
        this.meta = meta;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public Boolean getShow() {
        return show;
    }

    public void setShow(Boolean show) {
        this.show = show;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }

    public List<Map<String, Object>> getChangeMembers() {
        return changeMembers;
    }

    public void setChangeMembers(List<Map<String, Object>> changeMembers) {
        this.changeMembers = changeMembers;
    }

    public JSONObject getReqParam() {
        return reqParam;
    }

    public void setReqParam(JSONObject reqParam) {
        this.reqParam = reqParam;
    }

    public List<JSONObject> getCommands() {
        return commands;
    }

    public void setCommands(List<JSONObject> commands) {
        this.commands = commands;
    }

    /**
     * On the first call the list is created with capacity 4. Each call appends one {k: command
     * name, v: param} object, using the same k/v pair as TableMetaMem, so commands keep call order
     * and duplicates are kept. A null cmd fails at getName.
     */
    public void addCommand(TableCommandEnum cmd , Object param) {
        if (commands == null) {
            commands = new ArrayList<>(4);
        }
        commands.add(new JSONObject().fluentPut("k", cmd.getName()).fluentPut("v", param));

    }

    /**
     * Returns null when no request parameters are set. Otherwise it converts the "changeCell"
     * entry to a raw Map, which is null when that key is absent, so callers must handle null in
     * both cases.
     */
    public Map<String, Object> getChangeCells() {
        if (getReqParam() == null) {
            return null;
        }

        return reqParam.getObject("changeCell", Map.class);
    }

}
