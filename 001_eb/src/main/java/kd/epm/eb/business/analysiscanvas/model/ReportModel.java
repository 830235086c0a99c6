/*
 * Carries the state of a report component between page and server on top of BaseModel: the
 * template id, the page dimensions as DimensionModel entries, the spread commands, the user's
 * edited members and cells, and the report data string. Every field is a plain value with
 * accessors, so each list and the data string stay null until a setter fills them.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;
import java.util.Map;

/**
 * Report component: the template it shows, the page dimensions, the spread commands and data, and
 * the cells changed by the user.
 */
public class ReportModel extends BaseModel {

    /**
     * 模板id
     */
    private String tempId;

    /**
     * 维度成员
     */
    private List<DimensionModel> dims;

    /**
     * 修改过的成员及数值
     */
    private List<Map<String, Object>> changeMembers;

    /**
     * 报表命令
     */
    private List<Map<String, Object>> commands;

    /**
     * 修改过的单元格：行r、列c及值
     */
    private List<Map<String, Object>> changeCells;

    /**
     * 报表数据（压缩后）
     */
    private String data;

    public String getTempId() {
        return tempId;
    }

    public void setTempId(String tempId) {
        this.tempId = tempId;
    }

    /**
     * Each entry's getS() treats a null flag as false, so an entry whose flag was never set does
     * not count as fixed.
     */
    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }

    public List<Map<String, Object>> getChangeMembers() {
        return changeMembers;
    }

    public void setChangeMembers(List<Map<String, Object>> changeMembers) {
        this.changeMembers = changeMembers;
    }

    public List<Map<String, Object>> getCommands() {
        return commands;
    }

    public void setCommands(List<Map<String, Object>> commands) {
        this.commands = commands;
    }

    /**
     * The keys of each map are fixed by whoever fills the list; this class neither checks nor
     * copies the maps.
     */
    public List<Map<String, Object>> getChangeCells() {
        return changeCells;
    }

    public void setChangeCells(List<Map<String, Object>> changeCells) {
        this.changeCells = changeCells;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
