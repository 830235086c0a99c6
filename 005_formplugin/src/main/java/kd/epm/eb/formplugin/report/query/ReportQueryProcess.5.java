package kd.epm.eb.formplugin.report.query;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.IOperationLog;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.report.designer.ShareSettingDto;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * Form plugin behind the report query page. Data-unit switching and hiding of empty rows or
 * columns go to a DynamicReportProcess or FixReportProcess, chosen by the cached "templatetype".
 */
public class ReportQueryProcess extends AbstractFormPlugin implements IOperationLog, EBPermission, TreeNodeClickListener, HyperLinkClickListener,
        SetFilterListener,DynamicPage,MainPage, ReportQueryDesignerConstant {


    /**
     * Created on first use and then reused. Its view is set again and it is re-initialized before
     * each use.
     */
    private DynamicReportProcess dynamicReportProcess = null;
	private FixReportProcess fixReportProcess =null;

    /**
     * 交换两个目录位置
     *
     * @param cur
     * @param toswap
     */
    private void swapTemplateCatalog(TemplateCataLogTree cur, TemplateCataLogTree toswap) {
        // Swaps the "sequence" values of two eb_reportcatalog records. For example, sequences 3
        // and 5 become 5 and 3. Both records are saved in a single call.
        List<Long> ids = Lists.newArrayList(cur.getId(), toswap.getId());
        DynamicObject[] objs = BusinessDataServiceHelper.load(ids.toArray(), ORM.create().newDynamicObject("eb_reportcatalog").getDataEntityType());
        for (DynamicObject obj : objs) {
            // Any loaded record other than cur gets cur's sequence. If only one id is found, only
            // that record changes.
            if (obj.getLong("id") == cur.getId()) {
                obj.set("sequence", toswap.getSeq());
            } else {
                obj.set("sequence", cur.getSeq());
            }
        }
        SaveServiceHelper.save(objs);
    }


    /**
     * An id of 0 opens the form as new. Any other id opens that record in EDIT status. params must
     * not be null; an empty map leaves the custom params unset.
     */
    private void showTemplateCatalogForm(String formtype, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, long id) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formtype);
        if (id != 0) {
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }
        if(params.size() > 0){
            param.setCustomParams(params);
        }
        if(closeCallBack != null){
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }


    /**
     * 判断是否是根节点
     *
     * @param nodeid
     */
    public boolean isRootCatalog(String nodeid) {
        TreeNode root = getCacheTreeNode();
        if (root == null) {
            return false;
        }
        TreeNode treenode = root.getTreeNode(nodeid, 10);
        // A node is the root when its parent id is empty or "0". With no cached tree, or an
        // unknown id, the result is false.
        if (treenode != null && (StringUtils.isEmpty(treenode.getParentid()) || treenode.getParentid().equalsIgnoreCase("0"))) {
            return true;
        }
        return false;
    }

    /**
     * 判断是不是分类节点
     *
     * @param nodeid
     * @return
     */
    public boolean isCatalog(String nodeid) {
        // Defaults to true. With no cached tree, every id counts as a catalog, so callers refuse
        // the operation.
        Boolean result = true;
        TreeNode root = getCacheTreeNode();
        if (root != null) {
            TreeNode treenode = root.getTreeNode(nodeid, 10);
            result = isCatalog(treenode);
        }
        return result;
    }

    /**
     * 是否是目录
     *
     * @param treenode
     * @return
     */
    public Boolean isCatalog(TreeNode treenode) {
        // A missing node, or one without data, is treated as a catalog (a classification node).
        return treenode == null || treenode.getData() == null;
    }

    /**
     * 是否是分享节点
     *
     * @param treenode
     * @return
     */
    public Boolean isShareNode(TreeNode treenode) {
        Boolean result = false;
        if (treenode != null && treenode.getData() != null) {
            // Node data is cast to a HashMap. A node is a share node when its data holds the key
            // "sharers".
            Map<String, Object> dataMap = (HashMap<String, Object>) treenode.getData();
            if (dataMap.containsKey("sharers")) {
                result = true;
            }
        }
        return result;
    }


    /**
     * 是否是分享节点
     *
     * @return
     */
    public Boolean isShareNode() {
        Boolean result = false;
        TreeNode root = getCacheTreeNode();
        if (root == null) {
            return result;
        }
        String curTreeNodId = getCurrentNodeId();
        TreeNode curNode = root.getTreeNode(curTreeNodId, 10);
        return isShareNode(curNode);
    }


    /**
     * 点击取消收藏
     */
    private void clickUnInterest() {
        TreeNode root = getCacheTreeNode();
        String tabKey = getCache("cache_tab");
        String curNodeCacheName = getCurNodeCacheName(tabKey);
        String errStr = ResManager.loadKDString("分类节点不能执行该操作", "ReportQueryProcess_19", "epm-eb-formplugin");
        // The checks run in this order: the tab must be "tab_myinterest", the tree must exist, and
        // the node must be a non-share report with no share records whose data has "catalog". Only
        // then is the user asked to confirm, with callback "uninterest_comfirm".
        if (!tabKey.equals("tab_myinterest")) {
            this.getView().showTipNotification(errStr);
            return;
        }
        if (root == null) {
            this.getView().showTipNotification(errStr);
            return;
        }
        String nodeId = getCache(curNodeCacheName);
        TreeNode curNode = root.getTreeNode(nodeId, 10);
        if (isCatalog(curNode)) {
            this.getView().showTipNotification(errStr);
            return;
        }
        if (isShareNode(curNode)) {
            this.getView().showTipNotification(ResManager.loadKDString("分享节点不能执行该操作", "ReportQueryProcess_20", "epm-eb-formplugin"));
            return;
        }
        if (isHaveShareRecord(curNode)) {
            this.getView().showTipNotification(ResManager.loadKDString("已存在分享记录，无法进行该操作。", "ReportQueryProcess_99", "epm-eb-formplugin"));
            return;
        }
        // Data is non-null here because a node without data was already rejected as a catalog.
        Object nodeData = curNode.getData();
        Map<String, Object> dataMap = (Map<String, Object>) nodeData;
        if (dataMap != null && dataMap.containsKey("catalog")) {
            this.getView().showConfirm(ResManager.loadKDString("是否继续执行取消保存？", "ReportQueryProcess_77", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("uninterest_comfirm", this));
        } else {
            this.getView().showTipNotification(errStr);
            return;
        }
    }


    /**
     * 刷新模板模型
     */
    private void refreshTemplateModel() {
        String templatemodleCache = getCache("TemplateModel");
        // With no cached model, nothing is redrawn.
        if (!StringUtils.isEmpty(templatemodleCache)) {
            ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templatemodleCache);
            showInContainerDesigner(templateModel, false);
            // Serialized again after display, so the cache holds the model object that was handed
            // to the designer.
            setCache("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        }
    }

    /**
     * 打开目录和模板新增修改界面
     * @param callBackId
     * @param operate
     */
    private void openRptQueryInfo(String callBackId, String operate) {
        TreeNode root = getCacheTreeNode();
        String curCacheNodeKey = getCurNodeCacheName();

        String errStr = ResManager.loadKDString("分类节点不能执行该操作", "ReportQueryProcess_19", "epm-eb-formplugin");

        if (root == null) {
            this.getView().showTipNotification(ResManager.loadKDString("节点树为空", "ReportQueryProcess_22", "epm-eb-formplugin"));
            return;
        }
        String nodeId = getCache(curCacheNodeKey);

        TreeNode curNode = root.getTreeNode(nodeId, 10);

        Boolean isShare = isShareNode(curNode);
        Boolean isCatalog = isCatalog(curNode);

        if (isCatalog) {
            this.getView().showTipNotification(errStr);
            return;
        }
        // On the my-interest tab, "add" on a non-share node opens no form. It overwrites "data"
        // and "modifytime" of the eb_reportquery record with the node's id. The success message
        // and log are written even when there is no cached model or no record.
        if (getCache("cache_tab").equalsIgnoreCase("tab_myinterest") && operate.equalsIgnoreCase("add") && !isShare) {
            String templatemodelCache = getPageCache().get("TemplateModel");
            if (!kd.epm.eb.common.utils.StringUtils.isEmpty(templatemodelCache)) {
                ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templatemodelCache);
                // The parse and serialize round trip stores the model in TemplateModelJSONUtil's
                // own JSON form.
                templatemodelCache = TemplateModelJSONUtil.toJSONString(templateModel);
                getPageCache().put("TemplateModel", templatemodelCache);

                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(curNode.getId()), "eb_reportquery");
                if (null != dynamicObject) {
                    dynamicObject.set("data", templatemodelCache);
                    dynamicObject.set("modifytime", TimeServiceHelper.now());
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功！", "ReportQueryProcess_76", "epm-eb-formplugin"));
            writeLog(ResManager.loadKDString("保存", "ReportQueryProcess_80", "epm-eb-formplugin"), ResManager.loadKDString("保存成功！", "ReportQueryProcess_76", "epm-eb-formplugin"));
            return;
        }
        // Save-as is refused for share nodes. Add on a share node goes on to open the "shareadd"
        // form.
        if (isShare && operate.equalsIgnoreCase("saveas")) {
            this.getView().showTipNotification(ResManager.loadKDString("共享节点不能执行该操作", "ReportQueryProcess_24", "epm-eb-formplugin"));
            return;
        }
        Object nodeData = curNode.getData();
        Map<String, Object> dataMap = (Map<String, Object>) nodeData;
        // Only nodes whose data has "catalog" or "reportcatalog" open the form. For share nodes,
        // "add" becomes "shareadd" and every other operate becomes "shareread".
        if (dataMap != null && (dataMap.containsKey("catalog") || dataMap.containsKey("reportcatalog"))) {
            if (isShareNode(curNode)) {
                if (operate.equalsIgnoreCase("add")) {
                    openReportQueryForm(callBackId, nodeId, "shareadd", curNode);
                } else {
                    openReportQueryForm(callBackId, nodeId, "shareread", curNode);
                }
            } else {
                openReportQueryForm(callBackId, nodeId, operate, curNode);
            }
        } else {
            this.getView().showTipNotification(errStr);
            return;
        }
    }

    /**
     * 单位变化时刷新报表
     *
     * @param key
     */
    private void dataUnitChange(String key) {
		//先获取模板类型 ，看是自由表还是动态表
		String reporttype = this.getCache("templatetype");
        //是否是报表
        String isReport = this.getCache("isreport");
        //单位切换 -- 自由表+动态表通用
        String changeunit = key.substring(key.length() - 1, key.length());
        // The unit is the last character of key; a key ending in "2" caches "2". It is cached for
        // every template type, even when no report process runs afterwards.
        cacheDataUnit(changeunit);
		// Template types other than dynamic and EBFIX only cache the unit.
		if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {//动态表
            //只有报表才有此逻辑
            if(!"1".equals(isReport))
                return ;
			// A dynamic template refreshes only when "isreport" is "1".
			if (dynamicReportProcess == null)
				dynamicReportProcess = new DynamicReportProcess();
			dynamicReportProcess.setView(this.getView());
			dynamicReportProcess.initialize();
			dynamicReportProcess.dataUnitChange(key);
		} else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) {//自由表
			if (fixReportProcess == null) {
				fixReportProcess = new FixReportProcess();
			}
			fixReportProcess.setView(getView());
			fixReportProcess.initialize();
			fixReportProcess.dataUnitChange(key);
		}
		
	}
    
    /**
     * 缓存单位
     * @param changeunit
     */
    public void cacheDataUnit(String changeunit){
        getPageCache().put("dataunit", changeunit);
    }
    
    /**
	 * 获取单位
	 * @return
	 */
    public String getCacheDataUnit(){
        return getPageCache().get("dataunit");
    }
    


	 /**
     *隐藏空行
     * @param isVisible
     */
    private void hideShowEmptyRows(Boolean isVisible){
        hideShowEmptyRowCols(true,isVisible);
    }
    
    /**
     * 隐藏空列
     * @param isVisible
     */
    private void hideShowEmptyCols(Boolean isVisible){
        hideShowEmptyRowCols(false,isVisible);
    }
    
    /**
     * 隐藏空行、列
     * @param isRow
     * @param isVisible
     */
    private void hideShowEmptyRowCols(boolean isRow,boolean isVisible) {
        String templateType = getCache("templatetype");
		// Only dynamic templates respond. For other types the call does nothing and the flags are
		// not cached.
		if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(templateType)) {
			if (dynamicReportProcess == null) {
				// The calls below need dynamicReportProcess to be set once this returns.
				initReportPlugin("1","1");
           	} 
			if (isRow) {
				dynamicReportProcess.hideShowEmptyRows(isVisible);
				if(isVisible) {
					// The flags are cached as the strings "true" and "false".
					setCache("isEmptyrowsVisible", "true");
				}else {
					setCache("isEmptyrowsVisible", "false");
				}
           } else {
				dynamicReportProcess.hideShowEmptyCols(isVisible);
				if(isVisible) {
					setCache("isEmptycolsVisible", "true");
				}else {
					setCache("isEmptycolsVisible", "false");
				}
            }
        }
    }
    
    /**
     * 查询打开报表界面
     *
     * @param callBackId  回调id，用于刷新树
     * @param nodeId      打开的节点id，可以是模板id，也可以是报表目录Id
     * @param operate     主要区别：导航树的新增和修改
     * @param curNode     当前节点
     */
    private void openReportQueryForm(String callBackId, String nodeId, String operate, TreeNode curNode) {
        // An empty node id opens nothing.
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }
        String formId = "eb_reportquery";
        BaseShowParameter showParam = new BaseShowParameter();
        Map<String, Object> params = new HashMap<>(16);
        params.put("operate", operate);
        showParam.setFormId(formId);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        String caption = "";
        // "edit" opens the existing eb_reportquery record by its id. Every other branch opens a
        // new record.
        if(operate.equals("edit")){
            params.put("id", nodeId);
            showParam.setPkId(nodeId);
            showParam.setStatus(OperationStatus.EDIT);
            caption = ResManager.loadKDString("基本信息","ReportQueryProcess_25",  "epm-eb-formplugin");
        }else if(operate.equals("saveas")){
            params.put("id", nodeId);
            // Share settings are cached under "querysetting" plus the node id. When nothing is
            // cached, an empty ShareSettingDto is filled by setShareQuerySettingValue.
            String querySetting = getCache("querysetting" + nodeId);
            ShareSettingDto shareSettingDto = new ShareSettingDto();
            if (StringUtils.isNotEmpty(querySetting)) {
                shareSettingDto =(ShareSettingDto) SerializationUtils.fromJsonString(querySetting, ShareSettingDto.class);
            }
            setShareQuerySettingValue(shareSettingDto);
            params.put("querysetting", SerializationUtils.toJsonString(shareSettingDto));
            showParam.setStatus(OperationStatus.ADDNEW);
            caption = ResManager.loadKDString("另存为-报表信息","ReportQueryProcess_26",  "epm-eb-formplugin");
        }else if(operate.equals("shareread")){
            // A share-read form gets the parent of the node as its "reportcatalog".
            if (curNode != null)
                params.put("reportcatalog", curNode.getParentid());
            params.put("id", nodeId);
            showParam.setStatus(OperationStatus.ADDNEW);
            caption = ResManager.loadKDString("基本信息","ReportQueryProcess_25",  "epm-eb-formplugin");
        } else if(operate.equals("shareadd")){
            params.put("id", nodeId);
            String querySetting = getCache("querysetting" + nodeId);
            ShareSettingDto shareSettingDto = new ShareSettingDto();
            if (StringUtils.isNotEmpty(querySetting)) {
                shareSettingDto =(ShareSettingDto) SerializationUtils.fromJsonString(querySetting, ShareSettingDto.class);
            }
            setShareQuerySettingValue(shareSettingDto);
            params.put("querysetting", SerializationUtils.toJsonString(shareSettingDto));
            showParam.setStatus(OperationStatus.ADDNEW);
            caption = ResManager.loadKDString("报表信息","ReportQueryProcess_27",  "epm-eb-formplugin");
        } else{
            // Any other operate treats nodeId as a template id and starts from empty share
            // settings.
            params.put("templateid", nodeId);
            ShareSettingDto shareSettingDto = new ShareSettingDto();
            setShareQuerySettingValue(shareSettingDto);
            params.put("querysetting", SerializationUtils.toJsonString(shareSettingDto));
            showParam.setStatus(OperationStatus.ADDNEW);
            caption = ResManager.loadKDString("报表信息","ReportQueryProcess_27",  "epm-eb-formplugin");
        }
        showParam.setCaption(caption);
        //增加卡片大小
        StyleCss css = new StyleCss();
        css.setWidth("480px");
        css.setHeight("400px");
        showParam.getOpenStyle().setInlineStyleCss(css);
        String model = this.getCache("KEY_MODEL_ID");
        params.put("modelid", model);
        params.put("user", ""+getUserId());
        // This form is always opened with templatetype "1".
        params.put("templatetype", "1");
        showParam.setCustomParams(params);

        // Without a callback id, closing the form triggers nothing on this page.
        if (!StringUtils.isEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            showParam.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(showParam);
    }




    /**
     * 点击刷新按钮重载树结构
     */
    public void clickRefresh() {
        // When the refresh returns no model, the tree for the cached tab is built from scratch.
        TreeModel treeModel = refreshTree(null);

        if (treeModel == null) {
            //如果没有构建结构树，直接构建出来
            resetRootTree(getCache("cache_tab"));
        }

        String curNodeCacheName = getCurNodeCacheName();
        String nodeid = getCache(curNodeCacheName);
        // With no current node, the root becomes the node that is clicked again. With no root
        // either, the tree is rebuilt and no click follows.
        if (StringUtils.isEmpty(nodeid)) {
            TreeNode root = getCacheTreeNode();
            if (root == null) {
                String tab = getCache("cache_tab");
                resetRootTree(tab);
                return;
            }
            nodeid = String.valueOf(root.getId());
        }
        // Replays a click on the node so the right side is reloaded for it.
        TreeNodeEvent event = new TreeNodeEvent("", "", nodeid);
        clickTreeNode(event);
    }


    private void showModelForm() {
        Long modelId = getModelId();
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        // The current model is preselected only when a model id is set.
        if (IDUtils.isNotEmptyLong(modelId)) {
            listShowParameter.setSelectedRow(modelId);
        }
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);

        listShowParameter.setCloseCallBack(new CloseCallBack(this, "modelclick"));
        // A null filter list from the model control becomes an empty list before the default model
        // filters are appended.
        List<QFilter> qFilterList = ((BasedataEdit) getControl(getModelSign())).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<QFilter>(16);
        }
        qFilterList.addAll(ReportQueryHelper.getDefModelFilter(getView()));
        // "noNeedDefaultQFilter" is set only when the parameter already has a custom params map.
        if (listShowParameter.getCustomParams() != null)
            listShowParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }
}
