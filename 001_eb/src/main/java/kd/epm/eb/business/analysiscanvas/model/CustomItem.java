package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;

/**
 * A component of a canvas as the page sends it: id, parent id ("0" on top), type, name, its
 * config c (holding the component model), its style s, and the outcome of the last calculation.
 */
public class CustomItem {

    /**
     * 组件id
     */
    private String id;

    /**
     * 上级组件id
     */
    private String pid;

    /**
     * 组件类型
     */
    private String type;

    /**
     * 组件名称
     */
    private String name;

    /**
     * 组件配置
     */
    private JSONObject c;

    /**
     * 组件样式
     */
    private JSONObject s;

    /**
     * 计算结果码：0为成功
     */
    private int code;

    /**
     * 计算失败信息
     */
    private String msg;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JSONObject getC() {
        return c;
    }

    public void setC(JSONObject c) {
        this.c = c;
    }

    public JSONObject getS() {
        return s;
    }

    public void setS(JSONObject s) {
        this.s = s;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    /**
     * Clears the outcome of the last calculation.
     */
    public void reset() {
        this.code = 0;
        this.msg = null;
    }
}
