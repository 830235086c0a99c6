/*
 * Plain holder for one member mapping row; each value has a getter and a setter without checks,
 * and values that are not set stay null.
 */
package kd.epm.eb.business.dataupload.entity;

/**
 * One member mapping row (t_eb_dim_membermapval): a source member number and name mapped to a
 * target member number and name, under a mapping id.
 */
public class ModeluploadMemberMapper {

    /**
     * Id of the mapping the row belongs to, per the class description; entryId is a separate id
     * for the row.
     */
    private Long id;
    private Long entryId;
    /**
     * Source number and name, which tarmembernumber and tarmembername pair with on the target
     * side.
     */
    private String srcmembernumber;
    private String srcmembername;
    private String tarmembernumber;
    private String tarmembername;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getSrcmembernumber() {
        return srcmembernumber;
    }

    public void setSrcmembernumber(String srcmembernumber) {
        this.srcmembernumber = srcmembernumber;
    }

    public String getSrcmembername() {
        return srcmembername;
    }

    public void setSrcmembername(String srcmembername) {
        this.srcmembername = srcmembername;
    }

    public String getTarmembernumber() {
        return tarmembernumber;
    }

    public void setTarmembernumber(String tarmembernumber) {
        this.tarmembernumber = tarmembernumber;
    }

    public String getTarmembername() {
        return tarmembername;
    }

    public void setTarmembername(String tarmembername) {
        this.tarmembername = tarmembername;
    }
}
