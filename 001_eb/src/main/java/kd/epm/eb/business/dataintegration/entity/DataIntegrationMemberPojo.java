package kd.epm.eb.business.dataintegration.entity;

public class DataIntegrationMemberPojo {

    public String getDimensionNumberString() {
        // GAP: body to write
        return null;
    }

    public String getMemberNumberString() {
        // GAP: body to write
        return null;
    }

    public String getScopeString() {
        // GAP: body to write
        return null;
    }

    public void setMemberIdLong(Long memberIdLong) {
        // GAP: body to write
    }

    public void setDimensionNumberString(Object dimNumber) {
        // GAP: body to write
    }

    public void setScopeString(String scopeString) {
        // GAP: body to write
    }

    public void setMemberNumberString(String number) {
        // GAP: body to write
    }
}
