/*
 * Extends the platform role editor so its function-permission tree is built by
 * EpmAllFuncPermTreeUtil. The tree gets the app number from the page cache, a dimension type found
 * by a fallback chain, and a flag telling whether the form was opened as a new EB form. That flag
 * is read from this page's cache or from the parent form's custom parameters, and is cached once
 * it is found true. The class also listens to btn_addnode and, after the base click handling,
 * unchecks the EB application node, plus the cloud and root nodes when a cloud node is checked
 * too.
 */
package kd.epm.eb.formplugin.model.permission;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.permission.formplugin.plugin.RoleEditNewPlugin;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.CommonUtils;

public class EpmRoleEditNewPlugin extends RoleEditNewPlugin {

    public void initialize() {
        // initialVariable runs first; the next line reads allFuncPermTreeView and
        // permPageCacheUtil when it builds the tree util.
        initialVariable();
        Boolean isNewEb = isNewEb();
        allFuncPermTreeUtil = new EpmAllFuncPermTreeUtil(allFuncPermTreeView, permPageCacheUtil.get("FormShowParam_appNum"), getPermDimType(), Boolean.TRUE, isNewEb);

        // 启用老数据规则的标识， 缺省是false，即启用新数据规则
        hasEnableOldDataRule = !CommonUtils.getParamSetting(0L, Lists.newArrayList(51L),
                "datarule_new", () -> true);
        addListener();

        initializeDataPermCache();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds btn_addnode to the listeners the base class registers, so beforeClick below is
        // called for that button.
        this.addClickListeners("btn_addnode");
    }

    private String getPermDimType() {
        // Lookup order is the page cache, then this form's FormShowParam_dimension_edit, then this
        // form's FormShowParam_dimension, then the parent form's FormShowParam_dimension, and
        // finally the default bos_org; a value in the page cache skips every later step.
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

    private Boolean isNewEb() {
        IFormView view = this.getView();
        if (view == null) {
            return false;
        }

        String newEbCache = this.getPageCache().get("newEbForm");
        // Only a cached true short-cuts the lookup; a false result is never cached, so the parent
        // form is asked again on each call.
        if ("true".equals(newEbCache)) {
            return true;
        }

        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return false;
        }

        String newEb = (String) parentView.getFormShowParameter().getCustomParam("newEbForm");
        boolean isNewEb = "true".equals(newEb);

        if (isNewEb) {
            this.getPageCache().put("newEbForm", "true");
        }

        return isNewEb;
    }

    // 点击添加按钮时，取消EB应用节点（及同时勾选的云节点、根节点）的勾选
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String clickKey = control.getKey();
        // Every other button returns here after the base class has handled it.
        if (!"btn_addnode".equals(clickKey)) {
            return;
        }

        List<String> selectedNodeId = allFuncPermTreeView.getTreeState().getSelectedNodeId();
        String ebAppId = AppMetadataCache.getAppInfo(ApplicationTypeEnum.EB.getAppnum()).getId();
        String ebAppNodeId = ebAppId + "#app";
        String cloudNodeId = "";
        boolean containEbAppNode = false;
        boolean containCloudNode = false;
        for (String nodeId : selectedNodeId) {
            // indexOf > 0 matches ids that contain #cloud after at least one leading character.
            if (nodeId.indexOf("#cloud") > 0) {
                // A cloud node listed before the EB app node is kept over one listed after it.
                if (!containEbAppNode || !containCloudNode) {
                    cloudNodeId = nodeId;
                }
                containCloudNode = true;
                continue;
            }

            if (ebAppNodeId.equals(nodeId)) {
                containEbAppNode = true;
                // The loop goes on past the EB app node, so a cloud node listed after it is still
                // seen and unchecked when none was listed before it.
                continue;
            }
        }

        // If the EB app node is not among the checked ids, nothing is unchecked, even when a cloud
        // node is checked.
        if (!containEbAppNode) {
            return;
        }

        // 取消EB应用节点的勾选
         allFuncPermTreeView.uncheckNode(ebAppNodeId);
        // 如果同时勾选了云节点，取消勾选云节点和根节点
        if (containCloudNode) {
             allFuncPermTreeView.uncheckNode(cloudNodeId);
             // root#FIRST is unchecked only together with the cloud node.
             allFuncPermTreeView.uncheckNode("root#FIRST");
        }


    }
}
