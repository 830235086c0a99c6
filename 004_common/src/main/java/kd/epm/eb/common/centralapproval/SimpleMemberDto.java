package kd.epm.eb.common.centralapproval;

public class SimpleMemberDto {

    public SimpleMemberDto() {
        // GAP: body to write
    }

    public SimpleMemberDto(Long id, String name, String number) {
        // GAP: body to write
    }

    public boolean getId() {
        // GAP: body to write
        return false;
    }

    public String getName() {
        // GAP: body to write
        return null;
    }

    public String getNumber() {
        // GAP: body to write
        return null;
    }
}
