package kd.epm.eb.formplugin.combinoffset;

public class OffsetEntryEntity {

    public String getEntryName() {
        // GAP: body to write
        return null;
    }

    public int getSeq() {
        // GAP: body to write
        return 0;
    }

    public String getMyCompany() {
        // GAP: body to write
        return null;
    }

    public String getiCompany() {
        // GAP: body to write
        return null;
    }

    public void setMyCompany(String myCompany) {
        // GAP: body to write
    }

    public void setiCompany(String value) {
        // GAP: body to write
    }

    public void setSelfdim1(Object selfdim1) {
        // GAP: body to write
    }

    public void setSelfdim2(Object selfdim2) {
        // GAP: body to write
    }

    public void setSelfdim3(Object selfdim3) {
        // GAP: body to write
    }

    public void setSelfdim4(Object selfdim4) {
        // GAP: body to write
    }

    public void setSelfdim5(Object selfdim5) {
        // GAP: body to write
    }

    public void setSelfdim6(Object selfdim6) {
        // GAP: body to write
    }

    public void setSeq(int seq) {
        // GAP: body to write
    }

    public void setEntryName(String prifex) {
        // GAP: body to write
    }

    public void setAccount(String account) {
        // GAP: body to write
    }

    public void setDataSetId(Long dataSetId) {
        // GAP: body to write
    }

    public boolean getDataSetId() {
        // GAP: body to write
        return false;
    }

    public Object getAccount() {
        // GAP: body to write
        return null;
    }

    public Object getGropyTag() {
        // GAP: body to write
        return null;
    }
}
