/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.model;

/** A bookmark of a web office document and the text to put in it. */
public class WebOfficeMark {

    private String mark;

    private String value;

    public WebOfficeMark() {
    }

    public WebOfficeMark(String mark, String value) {
        this.mark = mark;
        this.value = value;
    }

    public String getMark() {
        return mark;
    }

    public String getValue() {
        return value;
    }
}
