/*
 * Member edit form for the inter-company dimension, built on the shared dimension member editor.
 * After loading, it marks the model unchanged, restricts the parent picker to the ICOEntity
 * member, and names epm_icmembertree as its tree entity.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 *
 * 内部往来维度成员编辑
 *
 */
public class InterCompanyMemberEdit extends DimensionMemberBaseEdit {
    @Override
    public void afterLoadData(EventObject e){
        super.afterLoadData(e);
        IDataModel iDataModel = this.getModel();
        iDataModel.setDataChanged(false);
    }

    @Override
    protected void setParentFilter(BeforeF7SelectEvent evt) {
        List<QFilter> qFilters  = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        // Added to the picker's existing list filters, so only a parent numbered ICOEntity can be
        // chosen.
        QFilter qfNumber =new QFilter("number",  "=", "ICOEntity");
        qFilters.add(qfNumber);
    }

    @Override
    protected String getTreeModelType() {
        return "epm_icmembertree";
    }

}
