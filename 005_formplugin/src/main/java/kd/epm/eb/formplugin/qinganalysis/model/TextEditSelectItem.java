package kd.epm.eb.formplugin.qinganalysis.model;

/**
 * A member chosen in a text-edit member selector: id, number, name, range scope and parent id.
 * Kept in the page cache as JSON.
 */
public class TextEditSelectItem {

    private String id;

    private String name;

    private String number;

    private String scope;

    private String pid;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
