package kd.epm.eb.business.dataupload.entity;

public class ModeluploadMemberMapper {

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setEntryId(Long entryId) {
        // GAP: body to write
    }

    public void setSrcmembername(String srcmembername) {
        // GAP: body to write
    }

    public void setSrcmembernumber(String srcmembernumber) {
        // GAP: body to write
    }

    public void setTarmembername(String tarmembername) {
        // GAP: body to write
    }

    public void setTarmembernumber(String tarmembernumber) {
        // GAP: body to write
    }

    public Object getSrcmembernumber() {
        // GAP: body to write
        return null;
    }

    public String getTarmembernumber() {
        // GAP: body to write
        return null;
    }
}
