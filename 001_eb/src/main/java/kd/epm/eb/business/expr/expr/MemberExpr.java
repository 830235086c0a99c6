package kd.epm.eb.business.expr.expr;

public class MemberExpr {

    public void setDimNumber(String dimNumber) {
        // GAP: body to write
    }

    public void setNumber(String number) {
        // GAP: body to write
    }

    public String getDimNumber() {
        // GAP: body to write
        return null;
    }

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public void setMemberKey(String memberKey) {
        // GAP: body to write
    }

    public boolean toOlap() {
        // GAP: body to write
        return false;
    }
}
