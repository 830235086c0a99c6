package kd.epm.eb.formplugin.template.templateview;

public class DynamicTemplateProcess {

    public void setSpreadKey(String spreadKey) {
        // GAP: body to write
    }

    public void setView(Object view) {
        // GAP: body to write
    }

    public void initialize() {
        // GAP: body to write
    }
}
