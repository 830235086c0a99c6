/*
 * Opens the eb_member_sync form as a modal for the selected model and dimension. It passes the
 * selected view when one exists and closes back to the plugin through "refreshMemberCloseBack".
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 维度管理-成员同步
 */
public class MemberSyncAction extends BaseOperationAction {
    public MemberSyncAction(@NotNull IFormView view,
                            @NotNull IFormPlugin plugin,
                            @NotNull IDataModel dataModel,
                            @NotNull IPageCache pageCache,
                            @NotNull DimManagerInfo dimInfo) {
        super(view,plugin,dataModel,pageCache,dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_member_sync");

        // The page id is the form id, "_" and the current page id, for example
        // "eb_member_sync_abc" for page "abc". This gives one sync page per calling page.
        formShowParameter.setPageId(StringUtils.join(new String[] {formShowParameter.getFormId(),"_",getView().getPageId()}));

        formShowParameter.setCustomParam("model",getDimInfo().getModel().getId());
        formShowParameter.setCustomParam("dimension",getDimInfo().getDimension().getNumber());

        //未选择视图的情况是有的
        if ( IDUtils.isNotNull(getDimInfo().getViewId()) ){
            formShowParameter.setCustomParam("view",getDimInfo().getViewId());
        }

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // This uses the same close-callback action id as the member edit action, so the plugin
        // handles both closes in one branch.
        CloseCallBack closeCallBack=new CloseCallBack( getPlugin(),"refreshMemberCloseBack");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

}
