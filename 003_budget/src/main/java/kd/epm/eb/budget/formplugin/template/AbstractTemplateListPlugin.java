/*
 * Drives the template list beside the template catalog tree, binding the list control billlistap
 * to the eb_templateentity_bg form. The focused tree node and the serialized tree list are read
 * from the page cache, and the treecheckbox value decides whether child catalogs are included;
 * getCatalogqFilter turns them into the list filter in setFilter. Moving templates opens the
 * eb_templatemove modal, and its close callback, pager clicks, the checkbox change and refreshList
 * all end in refrushBillList. Item clicks and property changes act only after validator() returns
 * true.
 */
package kd.epm.eb.budget.formplugin.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.budget.formplugin.common.IRefreshList;
import kd.epm.eb.common.utils.ObjectSerialUtil;

public class AbstractTemplateListPlugin extends AbstractTemplateTreePlugin implements IRefreshList {


    @Override
    public void initialize() {
        super.initialize();
        // The list must be bound to its bill form before it loads data.
        BillList billList = this.getView().getControl("billlistap");
        billList.setBillFormId("eb_templateentity_bg");

    }

    @Override
    protected void addListeners(){
        super.addListeners();
        BillList billList = this.getView().getControl("billlistap");
        billList.addPagerClickListener(new PagerClickListener() {

            @Override
            public void pagerClick(PagerClickEvent pagerClickEvent) {
                // A pager click refreshes only when validator() returns false.
                if (validator()){
                    return;
                }
                refrushBillList();
            }
        });
    }

    @Override
    protected void refrushBillList(){
        BillList billList = this.getView().getControl("billlistap");
        billList.setClearSelection(true);
        billList.setOrderBy(this.getOrderBy());
        billList.refresh();
    }

    /**
     * Hook for the list sort order; the base returns an empty string and subclasses can override
     * it.
     */
    protected String getOrderBy(){
        return "";
    }

    /**
     * With no focused node, the list falls back to uncategorized templates (catalog 0);
     * isContainNull adds those rows alongside the focused node's rows.
     */
    protected QFilter getCatalogqFilter(boolean isContainNull) {

        String nodeid = getPageCache().get("focusnodeid");
        if (nodeid != null) {
            boolean isallchild = Boolean.parseBoolean(getModel().getValue("treecheckbox").toString());
            QFilter qFilter1 = new QFilter("templatecatalog", "=", Long.parseLong(nodeid));
            //同时包含未分类（templatecatalog为0）的记录
            if (isContainNull) {
                qFilter1.or("templatecatalog", "in", new Object[]{0L});
            }
            // When treecheckbox is ticked, ids of all descendants of the focused node, gathered by
            // queryAllChildNodeList from the cached tree list, are OR-ed in; an empty id list adds
            // nothing.
            if (isallchild) {
                String treeListStr = getPageCache().get("treelist");
                List<Map<String, String>> treeList = SerializationUtils.fromJsonString(treeListStr, List.class);
                List<Long> list = new ArrayList<>(16);
                queryAllChildNodeList(nodeid, treeList, list);
                if (list.size() > 0) {
                    qFilter1.or("templatecatalog", "in", list);
                }
            }
            return qFilter1;
        } else {
            return new QFilter("templatecatalog", "=", 0L);
        }
    }

    /**
     * 移动
     */
    protected void movetemplate() {

        // A null result means no template was chosen, and the move is skipped.
        DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择要移动的模板记录。", "AbstractTemplateListPlugin_0", "epm-eb-budget", new Object[0]));
        if (tempObjs != null) {
            String nodeid = getPageCache().get("focusnodeid");
            boolean isallchild = Boolean.parseBoolean(getModel().getValue("treecheckbox").toString());
            if (isallchild) {
                String treeListStr = getPageCache().get("treelist");
                List<Map<String, String>> treeList = SerializationUtils.fromJsonString(treeListStr, List.class);
                // With child catalogs included, a cached tree list of a single entry stops the
                // move and asks the user to add a template category first.
                if (treeList.size() == 1) {
                    getView().showTipNotification(ResManager.loadKDString("请新增模板分类", "AbstractTemplateListPlugin_1", "epm-eb-budget", new Object[0]));
                    return;
                }
            }

            Object[] focusedids = new Object[tempObjs.length];
            for (int i = 0; i < tempObjs.length; i++) {
                focusedids[i] = tempObjs[i].get("id");
            }

            String modelkey = getPageCache().get("KEY_MODEL_ID");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_templatemove");
            showParameter.setCustomParam("KEY_MODEL_ID", modelkey);
            showParameter.setCustomParam("cataLogType", getCatalogtypeQFilter().recombine());
            showParameter.setCustomParam("nodeid", nodeid);
            showParameter.setCustomParam("listPageID", getView().getPageId());
            // The selected ids are passed as a byte-serialized array together with the model id,
            // the recombined catalog type filter, the focused node and this page id.
            showParameter.setCustomParam("focustemplateids", ObjectSerialUtil.toByteSerialized(focusedids));


            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id eb_templatemove is the key closedCallBack matches to reload the list
            // after the modal closes.
            CloseCallBack closeCallBack = new CloseCallBack(this, "eb_templatemove");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }


    }

    @Override
    public void refreshList() {
        refrushBillList();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The parent handler always runs first; button handling here needs validator() to be true.
        if (!validator()){
            return;
        }
        String key = evt.getItemKey();
        switch (key) {
            case "btn_movetemplate":
                movetemplate();
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "eb_templatemove":
                refrushBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Only the focused catalog and, when ticked, its children are listed; uncategorized rows
        // are added only when no node is focused.
        QFilter filter = getCatalogqFilter(false);
        if (filter != null) {
            e.getQFilters().add(filter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!validator()){
            return;
        }

        final String key = e.getProperty().getName();
        switch (key) {
            // Toggling treecheckbox changes what getCatalogqFilter returns, so the list is
            // reloaded to apply it.
            case "treecheckbox":
                refrushBillList();
                break;
            default:
                break;
        }
    }
}
