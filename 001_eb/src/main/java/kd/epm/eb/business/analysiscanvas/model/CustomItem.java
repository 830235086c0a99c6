package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;

public class CustomItem {

    public String getType() {
        // GAP: body to write
        return null;
    }

    public void setId(Object id) {
        // GAP: body to write
    }

    public String getId() {
        // GAP: body to write
        return null;
    }

    public Object getPid() {
        // GAP: body to write
        return null;
    }

    public void setPid(Object pid) {
        // GAP: body to write
    }

    public JSONObject getC() {
        // GAP: body to write
        return null;
    }

    public void setC(JSONObject c) {
        // GAP: body to write
    }

    public String getName() {
        // GAP: body to write
        return null;
    }

    public Object setS(Object s) {
        // GAP: body to write
        return null;
    }

    public void setCode(int code) {
        // GAP: body to write
    }

    public void setMsg(String message) {
        // GAP: body to write
    }

    public boolean isSuccess() {
        // GAP: body to write
        return false;
    }

    public void setType(String type) {
        // GAP: body to write
    }
}
