package kd.epm.eb.business.qinganalysis.model;

public class DimMemberDto {

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public String getScope() {
        // GAP: body to write
        return null;
    }

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setNumber(String number) {
        // GAP: body to write
    }

    public void setName(String name) {
        // GAP: body to write
    }

    public void setScope(Object scope) {
        // GAP: body to write
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }
}
