package kd.epm.eb.common.central;

public class OrgMemberDto {

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public Object getType() {
        // GAP: body to write
        return null;
    }
}
