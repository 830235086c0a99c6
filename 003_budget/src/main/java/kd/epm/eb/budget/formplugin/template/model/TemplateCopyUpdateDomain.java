package kd.epm.eb.budget.formplugin.template.model;

import kd.epm.eb.ebBusiness.template.model.TemplateCatalog;

public class TemplateCopyUpdateDomain {

    public void setBeginTime(String begintime) {
        // GAP: body to write
    }

    public void setEndTime(String endtime) {
        // GAP: body to write
    }

    public void setTemplateCatalog(TemplateCatalog templateCatalog) {
        // GAP: body to write
    }

    public String getBeginTime() {
        // GAP: body to write
        return null;
    }

    public String getEndTime() {
        // GAP: body to write
        return null;
    }

    public TemplateCatalog getTemplateCatalog() {
        // GAP: body to write
        return null;
    }
}
