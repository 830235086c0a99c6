package kd.epm.eb.business.userselect;

public class WholeUserSelect {

    public Long getModel() {
        // GAP: body to write
        return null;
    }

    public WholeUserSelect(Long modelId) {
        // GAP: body to write
    }

    public void setOrg(Long org) {
        // GAP: body to write
    }

    public Long getOrg() {
        // GAP: body to write
        return null;
    }

    public void setCurrency(Long currency) {
        // GAP: body to write
    }

    public void setModel(Long model) {
        // GAP: body to write
    }

    public void setPeriod(Long period) {
        // GAP: body to write
    }

    public void setScene(Long scene) {
        // GAP: body to write
    }

    public void setVersion(Long version) {
        // GAP: body to write
    }

    public void setYear(Long year) {
        // GAP: body to write
    }

    public Long getYear() {
        // GAP: body to write
        return null;
    }

    public Long getPeriod() {
        // GAP: body to write
        return null;
    }

    public Long getCurrency() {
        // GAP: body to write
        return null;
    }

    public Long getVersion() {
        // GAP: body to write
        return null;
    }

    public void putByPropertyName(String dimKey, Long value) {
        // GAP: body to write
    }

    public WholeUserSelect() {
        // GAP: body to write
    }
}
