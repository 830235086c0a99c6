package kd.epm.eb.business.expr;

public class Dimension {

    public Dimension() {
        // GAP: body to write
    }

    public Dimension(String dimNumber, int value, int value2) {
        // GAP: body to write
    }

    public Member addMember(String memNumber) {
        // GAP: body to write
        return null;
    }

    public void setNoneNumber(String noneNumber) {
        // GAP: body to write
    }

    public Object getNumber() {
        // GAP: body to write
        return null;
    }

    public String getNoneNumber() {
        // GAP: body to write
        return null;
    }

    public Member getMember(Object memNumber) {
        // GAP: body to write
        return null;
    }

    public long getMemberCount() {
        // GAP: body to write
        return 0L;
    }

    public int getSeq() {
        // GAP: body to write
        return 0;
    }
}
