package kd.epm.eb.formplugin.executeanalyse.entity;

public class BizModel {

    public Object getBusModels() {
        // GAP: body to write
        return null;
    }
}
