/*
 * Extends the platform page that assigns permissions straight to a user, building its
 * function-permission tree with EpmAllFuncPermTreeUtil keyed by the org id in the focused orglist
 * row. When btn_addnode is clicked, the base handling runs first. Then the epm_model for that
 * focused row is loaded from cache and its report type is read, and BGMD models are left alone.
 * Otherwise the checked tree nodes are scanned for the EB app node, its direct children and a
 * cloud node. The checks are then rearranged so the EB app node is dropped when none of its
 * children is checked, or a checked cloud node is replaced by a check on the BGC app node.
 */
package kd.epm.eb.formplugin.model.permission;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.permission.formplugin.plugin.UserDirectAssignPermPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.CommonUtils;

/**
 * 用户直接分配权限界面
 */
public class EpmUserDirectAssignPermPlugin extends UserDirectAssignPermPlugin {

    public void initialize() {
        initialVariable();
        // Unlike the role editor, the tree util here gets the focused dimension object id (or -1)
        // instead of a new-EB flag.
        allFuncPermTreeUtil = new EpmAllFuncPermTreeUtil(allFuncPermTreeView, permPageCacheUtil.get("FormShowParam_appNum"), getPermDimType(), getCurSelDimObjId());
        // 启用老数据规则的标识， 缺省是false，即启用新数据规则
        hasEnableOldDataRule = !CommonUtils.getParamSetting(0L, Lists.newArrayList(51L),
                "datarule_new", () -> true);
        addListener();

        initializeDataPermCache();
    }

    private String getPermDimType() {
        // Same fallback chain as the role editor: page cache, FormShowParam_dimension_edit, this
        // form's and then the parent's FormShowParam_dimension, and finally bos_org.
        String permDimType = permPageCacheUtil.get("FormShowParam_dimension");
        if (StringUtils.isEmpty(permDimType)) {
            permDimType = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
            if (StringUtils.isEmpty(permDimType)) {
                permDimType = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
                if (StringUtils.isEmpty(permDimType)) {
                    IFormView parentView = getView().getParentView();
                    if (parentView != null) {
                        permDimType = (String) parentView.getFormShowParameter().getCustomParam("FormShowParam_dimension");
                    }
                }

                if (StringUtils.isEmpty(permDimType)) {
                    permDimType = "bos_org";
                }
            }
        }

        return permDimType;
    }

    private Long getCurSelDimObjId() {
        Long dimObjId = null;
        // A row index of -1 means no row is focused; that case and an empty org_id both give -1L,
        // while a non-numeric org_id makes Long.parseLong throw NumberFormatException.
        int focusRow = getModel().getEntryCurrentRowIndex("orglist");
        if (focusRow == -1) {
            return -1L;
        }
        String strDimObjId = (String) getModel().getValue("org_id", focusRow);
        if (StringUtils.isNotEmpty(strDimObjId)) {
            dimObjId = Long.parseLong(strDimObjId);
        } else {
            return -1L;
        }

        return dimObjId;
    }

    // 点击添加按钮时，按勾选情况调整EB应用节点和云节点的勾选
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String clickKey = control.getKey();
        if (!"btn_addnode".equals(clickKey)) {
            return;
        }

        // 体系类型为BGMD时不做处理
        Long curSelDimObjId = getCurSelDimObjId();
        // The focused row's id is used as the epm_model key with only reporttype loaded; a null
        // result stops the click with a business exception before any node changes.
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(curSelDimObjId, "epm_model", "reporttype");
        if (modelObj == null) {
            throw new KDBizException(ResManager.loadKDString("未获取到体系信息。", "EpmAllFuncPermTreeUtil_0", "epm-eb-formplugin"));
        }
        String reportType = modelObj.getString("reporttype");
        ApplicationTypeEnum applicationType = ApplicationTypeEnum.getEnumByIndex(reportType);
        if (applicationType== ApplicationTypeEnum.BGMD) {
            return;
        }

        List<Map<String, Object>> selectedNodes = allFuncPermTreeView.getTreeState().getSelectedNodes();
        String ebAppNodeId = getAppId(ApplicationTypeEnum.EB);
        String cloudNodeId = "";
        boolean containEbEntity = false;
        boolean containEbAppNode = false;
        boolean containCloudNode = false;
        // cloudNodeId ends as the last checked cloud node, and containEbEntity is set when any
        // other checked node has the EB app node as its parent.
        for (Map<String, Object> node : selectedNodes) {
            String nodeId = node.get("id").toString();
            if (nodeId.indexOf("#cloud") > 0) {
                containCloudNode = true;
                cloudNodeId = nodeId;
                continue;
            }

            if (ebAppNodeId.equals(nodeId)) {
                containEbAppNode = true;
                continue;
            }

            // Only nodes that are neither a cloud node nor the EB app node reach here, so only
            // their parentid is read.
            String parentId = node.get("parentid").toString();
            if (ebAppNodeId.equals(parentId)) {
                containEbEntity = true;
            }
        }

        // The EB app node is checked with none of its children: it is unchecked, its children are
        // loaded under cloudNodeId (an empty string when no cloud node was checked), and it is
        // collapsed.
        if (containEbAppNode && !containEbEntity) {
            allFuncPermTreeView.uncheckNode(ebAppNodeId);
            ((EpmAllFuncPermTreeUtil) allFuncPermTreeUtil).queryTreeNodeChildren(new TreeNodeEvent(this, cloudNodeId, ebAppNodeId), true);
            allFuncPermTreeView.collapse(ebAppNodeId);

        } else if (containCloudNode) {
            allFuncPermTreeView.uncheckNode(cloudNodeId);
            allFuncPermTreeView.uncheckNode("root#FIRST");
            allFuncPermTreeUtil.queryTreeNodeChildren(new TreeNodeEvent(this, "", cloudNodeId));
            allFuncPermTreeView.expand(cloudNodeId);
            List<TreeNode> appNodes = new ArrayList<>(16);
            appNodes.add(new TreeNode(cloudNodeId, getAppId(ApplicationTypeEnum.BGC), "", true));
            allFuncPermTreeView.checkNodes(appNodes);
            ((EpmAllFuncPermTreeUtil) allFuncPermTreeUtil).queryTreeNodeChildren(new TreeNodeEvent(this, cloudNodeId, ebAppNodeId), true);
            allFuncPermTreeView.collapse(ebAppNodeId);
            allFuncPermTreeView.collapse(cloudNodeId);
        }
    }

    private String getAppId(ApplicationTypeEnum applicationType) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(applicationType.getAppnum());
        // App node ids in the tree are the app id plus #app, which is the form beforeClick
        // compares checked ids against.
        return appInfo.getId() + "#app";
    }
}
