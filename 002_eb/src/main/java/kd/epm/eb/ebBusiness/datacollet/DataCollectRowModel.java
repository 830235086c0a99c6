/*
 * Pairs an organization id, template id and organization number with a fresh, empty eb_datacollect
 * business object that callers fill in and read back through the getter.
 */
package kd.epm.eb.ebBusiness.datacollet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataCollectRowModel {
    private long orgid;
    private long templateid;
    private String orgNum;
    private DynamicObject dataCollect;

    public DataCollectRowModel(long orgid, long templateid,
                          String orgNum) {
        this.orgid = orgid;
        this.templateid = templateid;
        this.orgNum = orgNum;
        // Each row gets its own new data object at construction; setDataCollect swaps another
        // object in its place.
        this.dataCollect = BusinessDataServiceHelper.newDynamicObject("eb_datacollect");
    }

    public long getOrgid() {
        return orgid;
    }

    public void setOrgid(long orgid) {
        this.orgid = orgid;
    }

    public long getTemplateid() {
        return templateid;
    }

    public void setTemplateid(long templateid) {
        this.templateid = templateid;
    }

    public String getOrgNum() {
        return orgNum;
    }

    public void setOrgNum(String orgNum) {
        this.orgNum = orgNum;
    }

    public DynamicObject getDataCollect() {
        return dataCollect;
    }

    public void setDataCollect(DynamicObject dataCollect) {
        this.dataCollect = dataCollect;
    }
}
