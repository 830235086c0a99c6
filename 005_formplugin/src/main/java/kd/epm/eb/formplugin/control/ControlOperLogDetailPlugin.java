/*
 * Fills the "detailparams" field when new form data is created. If no log id is passed in the
 * custom parameters, it shows the "detailmessage" text. Otherwise it shows the controlparams
 * column of the matching eb_bgcontroloperlog record.
 */
package kd.epm.eb.formplugin.control;

import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.utils.PluginUtils;

public class ControlOperLogDetailPlugin extends AbstractBasePlugIn {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);

        Long logId = (Long) PluginUtils.getCustomParams(this.getView(),"id");
        // An id of null or 0 means there is no stored log to read, so the passed message is shown
        // as-is and no query runs.
        if(logId==null || logId==0L){
            String msg = (String) PluginUtils.getCustomParams(this.getView(),"detailmessage");
            this.getModel().setValue("detailparams",msg);
            return;
        }
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("id","=",logId));
        // The query is limited to one row by id, and try-with-resources closes the DataSet. If no
        // row matches, the field keeps whatever value it had.
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryControlParams",
                "eb_bgcontroloperlog",
                "id, controlparams",
                builder.toArrays(),null,1);){
            if(ds!=null && ds.hasNext()){
                Row row = ds.next();
                this.getModel().setValue("detailparams", row.getString("controlparams"));
            }
        }
    }
}
