package kd.epm.eb.business.dataintegration.entity;

public class DataIntegrationMemberMapEntity {

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setEntryId(Long entryId) {
        // GAP: body to write
    }

    public void setSourcenumber(String sourcenumber) {
        // GAP: body to write
    }

    public void setSourcename(String sourcename) {
        // GAP: body to write
    }

    public void setAimnumber(String aimnumber) {
        // GAP: body to write
    }

    public void setAimname(String aimname) {
        // GAP: body to write
    }

    public Object getId() {
        // GAP: body to write
        return null;
    }

    public String getSourcenumber() {
        // GAP: body to write
        return null;
    }
}
