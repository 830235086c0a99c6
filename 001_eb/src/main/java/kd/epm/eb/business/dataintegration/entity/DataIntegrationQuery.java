package kd.epm.eb.business.dataintegration.entity;

import java.util.List;

public class DataIntegrationQuery {

    public List<DataIntegrationMemberPojo> getDataIntegrationMemberPojoList() {
        // GAP: body to write
        return null;
    }

    public String getDimNumber() {
        // GAP: body to write
        return null;
    }

    public List<Long> getMemberIds() {
        // GAP: body to write
        return null;
    }

    public void setMemberIds(Object memberIds) {
        // GAP: body to write
    }

    public void setDataIntegrationMemberPojoList(List dataIntegrationMemberPojoList) {
        // GAP: body to write
    }
}
