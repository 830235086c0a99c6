/*
 * Lists data release logs for one decomposition scheme and lets the user drill into a log entry.
 * Clicking the sourcecount hyperlink of an entry row opens a detail log list in a new main tab.
 * The entry's target model and target business model, plus the log header id, are passed to that
 * list as custom parameters.
 */
package kd.epm.eb.formplugin.dataUpload.datarelease;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 数据发布 - 日志列表
 */
public class DataReleaseLogListPlugin extends AbstractListPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Registering here routes hyperlink clicks on the billlistap list to hyperLinkClick below.
        BillList schemeBillList = getControl("billlistap");
        schemeBillList.addHyperClickListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Object schemeId = getView().getFormShowParameter().getCustomParam("schemeId");
        // The raw schemeId is filtered only after it converts to a non-empty Long id; otherwise
        // all logs are listed.
        if(IDUtils.isNull(IDUtils.toLong(schemeId)) ){
            return;
        }
        // 只显示此方案的日志
        e.getQFilters().add(new QFilter("decomposescheme","=",schemeId));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the list's default hyperlink handling, so hyperLinkClick decides what opens.
        args.setCancel(true);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The entry primary key identifies the clicked row of the log's entry grid, not the log
        // header.
        Object entryPkId = ((BillListHyperLinkClickEvent) event).getCurrentRow().getEntryPrimaryKeyValue();
        String fieldName = event.getFieldName();
        if("sourcecount".equals(fieldName)){
            showReleaseDetailLog(IDUtils.toLong(entryPkId));
        }

    }

    /**
     * 显示数据发布到报表日志
     * @param entryPkId     数据发布分录每行主键ID
     */
    private void showReleaseDetailLog(Long entryPkId){
        QFilter qFilter = new QFilter("entryentity","=",entryPkId);
        // Loads the log header that owns the clicked entry, fetching only its entryentity
        // collection.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_datarelease_log","entryentity",qFilter.toArray());
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("eb_datarelease_detail_log");
        //设置弹出模式
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //动态构造列表业务对象过滤条件
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        for(DynamicObject object : entryentity){
            long id = object.getLong("id");
            // Only the clicked row supplies tarmodel and tarbizmodel; the other entries of the
            // same log are skipped.
            if(entryPkId == id){
                param.setCustomParam("tarmodel",object.getLong("tarmodel.id"));
                param.setCustomParam("tarbizmodel",object.getLong("tarbizmodel.id"));
            }
        }
        // The header id becomes dataReleaseLogId, the third of the ids the detail log list needs
        // to filter.
        param.setCustomParam("dataReleaseLogId",dynamicObject.getLong("id"));
        getView().showForm(param);
    }
}
