package kd.epm.eb.formplugin.combinoffset;

/**
 * One row of the sender or receiver grid of an offset entry: its grid (entryName) and 0-based row,
 * the company pair seen from the sender, the assist dimension members and the account with its
 * dataset. Rows of both grids with the same group tag belong to one offset.
 */
public class OffsetEntryEntity {

    private String entryName;

    private int seq;

    private String myCompany;

    private String iCompany;

    private String selfdim1;

    private String selfdim2;

    private String selfdim3;

    private String selfdim4;

    private String selfdim5;

    private String selfdim6;

    private String account;

    private Long dataSetId;

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getMyCompany() {
        return myCompany;
    }

    public void setMyCompany(String myCompany) {
        this.myCompany = myCompany;
    }

    public String getiCompany() {
        return iCompany;
    }

    public void setiCompany(String iCompany) {
        this.iCompany = iCompany;
    }

    public String getSelfdim1() {
        return selfdim1;
    }

    public void setSelfdim1(String selfdim1) {
        this.selfdim1 = selfdim1;
    }

    public String getSelfdim2() {
        return selfdim2;
    }

    public void setSelfdim2(String selfdim2) {
        this.selfdim2 = selfdim2;
    }

    public String getSelfdim3() {
        return selfdim3;
    }

    public void setSelfdim3(String selfdim3) {
        this.selfdim3 = selfdim3;
    }

    public String getSelfdim4() {
        return selfdim4;
    }

    public void setSelfdim4(String selfdim4) {
        this.selfdim4 = selfdim4;
    }

    public String getSelfdim5() {
        return selfdim5;
    }

    public void setSelfdim5(String selfdim5) {
        this.selfdim5 = selfdim5;
    }

    public String getSelfdim6() {
        return selfdim6;
    }

    public void setSelfdim6(String selfdim6) {
        this.selfdim6 = selfdim6;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    /**
     * The combination the row belongs to: the company pair and the assist dimension members,
     * without the account.
     */
    public String getGropyTag() {
        return String.join("!", String.valueOf(myCompany), String.valueOf(iCompany), String.valueOf(selfdim1),
                String.valueOf(selfdim2), String.valueOf(selfdim3), String.valueOf(selfdim4), String.valueOf(selfdim5),
                String.valueOf(selfdim6));
    }
}
