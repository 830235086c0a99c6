package kd.epm.eb.business.analysiscanvas.model;

/**
 * An option of a selector: member number and name.
 */
public class SelectOption {

    /**
     * 成员编码
     */
    private String number;

    /**
     * 成员名称
     */
    private String name;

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
}
