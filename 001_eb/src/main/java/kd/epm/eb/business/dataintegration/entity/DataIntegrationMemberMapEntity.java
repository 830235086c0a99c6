/*
 * Plain holder for one member mapping row, with a setter for each value; there are no checks or
 * defaults, so any field that is not set stays null.
 */
package kd.epm.eb.business.dataintegration.entity;

/**
 * A row of a member mapping (t_eb_integration_mapval): a source member and the target member it
 * becomes.
 */
public class DataIntegrationMemberMapEntity {

    /**
     * 成员映射方案
     */
    private Long id;

    /**
     * Id of this row, as distinct from id above, which by its comment names the mapping the row
     * belongs to.
     */
    private Long entryId;

    /**
     * Source member number and name, which aimnumber and aimname pair with on the target side.
     */
    private String sourcenumber;

    private String sourcename;

    /**
     * 目标成员编码
     */
    private String aimnumber;

    /**
     * 目标成员名称
     */
    private String aimname;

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

    public String getSourcenumber() {
        return sourcenumber;
    }

    public void setSourcenumber(String sourcenumber) {
        this.sourcenumber = sourcenumber;
    }

    public String getSourcename() {
        return sourcename;
    }

    public void setSourcename(String sourcename) {
        this.sourcename = sourcename;
    }

    public String getAimnumber() {
        return aimnumber;
    }

    public void setAimnumber(String aimnumber) {
        this.aimnumber = aimnumber;
    }

    public String getAimname() {
        return aimname;
    }

    public void setAimname(String aimname) {
        this.aimname = aimname;
    }
}
