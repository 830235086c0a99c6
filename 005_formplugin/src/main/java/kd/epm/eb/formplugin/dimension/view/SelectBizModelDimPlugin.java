/*
 * Lets the user pick dimension rows from a bill list limited to one model, then hands the chosen
 * primary keys back to the form that opened it. The model id and an optional Base64-serialized
 * filter list arrive as custom show parameters. afterCreateNewData copies them into the page
 * cache. getqFilter rebuilds the list filter from that cache on every refresh and whenever the
 * list asks for filters, so paging keeps the same limit. On confirm the selection is checked,
 * capped at six when the parent is the control-dimension form, logged and returned before the view
 * closes.
 */
package kd.epm.eb.formplugin.dimension.view;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class SelectBizModelDimPlugin extends AbstractFormPlugin {

    /**
     * Key used both in the page cache and in the custom parameters for the model id, and also the
     * field the list is filtered on.
     */
    private static final String MODEL = "model";

    private static final String BILLLIST = "billlistap";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");

        // Paging re-runs refreshBillList, so each page applies the cached filter again and clears
        // the selection.
        BillList billList = this.getControl(BILLLIST);
        billList.addPagerClickListener(new PagerClickListener() {
            @Override
            public void pagerClick(PagerClickEvent pagerClickEvent) {
                refreshBillList();
            }
        });
        // Appends the cached filter to the filters the list builds itself, so queries the user
        // runs stay limited to the model.
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent setFilterEvent) {
                QFilter qFilter = getqFilter();
                setFilterEvent.getQFilters().add(qFilter);
            }
        });
    }

    private QFilter getqFilter() {
        QFilter qFilter = null;
        // The cached model id is a string and must parse as a long, or parseLong throws.
        if (getPageCache().get(MODEL) != null) {
            qFilter = new QFilter(MODEL, "=", Long.parseLong(getPageCache().get(MODEL)));
        } else {
            // With no cached model the filter compares against -1 instead of dropping the model
            // condition.
            qFilter = new QFilter(MODEL, "=", -1);
        }

        // Extra filters, when cached, are ANDed onto the model filter one by one; the cached value
        // is a Base64 serialized list of QFilter.
        if (getPageCache().get("Qflters") != null) {
            List<QFilter> qFilters1 = SerializationUtils.deSerializeFromBase64(getPageCache().get("Qflters"));
            for (QFilter qf : qFilters1) {
                qFilter.and(qf);
            }
        }
        return qFilter;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        // The model parameter is read as a String; any other type fails the cast.
        String modelId = (String) view.getFormShowParameter().getCustomParam(MODEL);
        this.getPageCache().put(MODEL, modelId);
        String qfs = (String) view.getFormShowParameter().getCustomParam("Qflters");
        // Only a non-empty filter string is cached, so otherwise getqFilter adds no extra filters.
        if (StringUtils.isNotEmpty(qfs)) {
            this.getPageCache().put("Qflters", qfs);
        }
        // Must run after the cache is filled, because refreshBillList builds its filter from the
        // cache.
        this.refreshBillList();
    }


    private void refreshBillList() {
        BillList billList = this.getControl(BILLLIST);
        QFilter qFilter = getqFilter();
        billList.setFilter(qFilter);
        // Clears the selection on each refresh, so rows chosen before a page change are dropped.
        billList.setClearSelection(true);
        billList.refresh();
        billList.setOrderBy("dseq");
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_confirm".equals(key)) {
            BillList billList = this.getControl(BILLLIST);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // An empty selection shows a tip and returns, leaving the form open.
            if (selectedRows == null || selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据", "SelectBizModelDimPlugin_0",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            List<Long> ids = new ArrayList<>(selectedRows.size());
            List<String> dimInfo = new ArrayList<>(selectedRows.size());
            for (ListSelectedRow row : selectedRows) {
                // Primary keys are cast to Long; dimInfo collects name-number pairs only for the
                // log text.
                ids.add((Long) row.getPrimaryKeyValue());
                dimInfo.add(row.getName() + '-' + row.getNumber());
            }
            // The cap applies only under the control-dimension parent; maxSize throws, which stops
            // the confirm before logging or returning data.
            if (isControlDimPage()) {
                this.maxSize(ids);
            }

            String opName = ResManager.loadKDString("业务模型增加维度", "SelectBizModelDimPlugin_2", "epm-eb-formplugin", new Object[0]);
            String opDescription = ResManager.loadResFormat("业务模型增加维度(%1)", "SelectBizModelDimPlugin_3", "epm-eb-formplugin", new Object[]{StringUtils.join(dimInfo, ',')});
            this.writeLog(opName, opDescription);
            this.getView().returnDataToParent(ids);
            this.getView().close();
        }
    }

    /**
     * Adds the count the caller already holds, passed as the Integer parameter size, to the new
     * selection: 4 existing plus 3 selected gives 7, which is above 6 and throws.
     */
    private void maxSize(List<Long> ids) {
        Object size = this.getView().getFormShowParameter().getCustomParam("size");
        int maxSize = ids.size();
        if (size != null) {
            maxSize = maxSize + (Integer) size;
        }
        if (maxSize > 6) {
            throw new KDBizException(ResManager.loadKDString("最多选择6个自定义维度，请重新选择", "SelectBizModelDimPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }
    //当前页面是否是管控维度
    public boolean isControlDimPage() {
        // Compares the parent view's entity id with the control-dimension form id.
        if ("eb_bgmcontroldimension".equals(this.getView().getParentView().getEntityId())) {
            return true;
        }
        return false;
    }
}
