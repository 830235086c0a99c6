package kd.epm.eb.olap.impl.bizrule.entity;

public class FormulaMemberDto {

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public Object getDimNumber() {
        // GAP: body to write
        return null;
    }

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public String getName() {
        // GAP: body to write
        return null;
    }

    public String getDimShortNumber() {
        // GAP: body to write
        return null;
    }

    public String getLongNumber() {
        // GAP: body to write
        return null;
    }
}
