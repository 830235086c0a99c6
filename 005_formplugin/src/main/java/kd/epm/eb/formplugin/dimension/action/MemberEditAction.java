/*
 * Opens the edit form for the selected dimension member, or brings back a tab that is already open
 * for it. beforeAction runs first: for a preset member it sets the before-action flag, allowing
 * edits only in the Metric and BudgetPeriod dimensions and otherwise showing a tip. doAction goes
 * on to $doAction only when isDoAction() is true. $doAction builds a FormShowParameter from the
 * DimManagerInfo: level-1 members open the epm_dimension form, and other members open the
 * dimension's member model form. Each form it opens returns to the plugin through the
 * "refreshMemberCloseBack" close callback.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.model.utils.ModelUtil;

import org.jetbrains.annotations.NotNull;

/**
 * 维度管理-成员编辑
 */
public class MemberEditAction extends MemberPermAction{

    public MemberEditAction(@NotNull IFormView view,
                           @NotNull IFormPlugin plugin,
                           @NotNull IDataModel dataModel,
                           @NotNull IPageCache pageCache,
                           @NotNull DimManagerInfo dimInfo){
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // Only members whose source equals the preset index go on; for any other member the flag
        // is left as super.beforeAction set it.
        if(!Objects.equals(MemberSourceEnum.PRESET.getIndex(),getDimInfo().getMember().getMembersource())){
            return;
        }
        //预置成员的处理
        //1.指标维度、预算期间维度-->可编辑
        if( Objects.equals(SysDimensionEnum.Metric.getNumber(), getDimInfo().getDimension().getNumber())
                || Objects.equals(SysDimensionEnum.BudgetPeriod.getNumber(), getDimInfo().getDimension().getNumber())){
            setBeforeAction(true);
            return;
        }

        //2.其他维度的预置成员都不可修改
        setBeforeAction(false);

        // Chooses which tip to show. The message keyed DimensionManagerList_74 is used when all of
        // these hold: a view with a non-null id is selected, the dimension is not ChangeType, and
        // the member is not an Entity member whose number ends in "offsetentry". Every other case
        // gets the message keyed DimensionManagerList_72.
        if(    getDimInfo().getView()!=null
            && !IDUtils.isNull(getDimInfo().getView().getId())
            && !SysDimensionEnum.ChangeType.getNumber().equals(getDimInfo().getDimension().getNumber())
            && !( getDimInfo().getView()!=null
                  &&SysDimensionEnum.Entity.getNumber().equals(getDimInfo().getDimension().getNumber())
                  && getDimInfo().getMember().getNumber()!=null
                  && getDimInfo().getMember().getNumber().endsWith("offsetentry")) ){
            getView().showTipNotification(ResManager.loadKDString("\u4e0d\u5141\u8bb8\u4fee\u6539\u5206\u6790\u6210\u5458\u3002", "DimensionManagerList_74", "epm-eb-formplugin", new Object[0]));
        }else{
            getView().showTipNotification(ResManager.loadKDString("\u4e0d\u5141\u8bb8\u4fee\u6539\u9884\u7f6e\u6210\u5458\u3002", "DimensionManagerList_72", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void doAction() {
        super.doAction();

        // Stops here when the base action or beforeAction has turned the action off, so no form is
        // opened.
        if (!isDoAction()){
            return;
        }

        $doAction();
    }

    protected void $doAction() {

        int level=getDimInfo().getMember().getLevel();
        long memberId=getDimInfo().getMemberId();
        String memberNumber = getDimInfo().getMember().getNumber();

        IFormView formView = getView();
        // menuPageID joins the member number, the main page id and the app number, for example
        // "M1" + "P9" + "eb" gives "M1P9eb". The same member, main page and app therefore always
        // map to one tab id. It stays null when there is no main view.
        IFormView mainPageView=formView.getMainView();
        String menuPageID=null;
        if(mainPageView!=null) {//主页存在的情况下
          menuPageID=memberNumber+mainPageView.getPageId()+ModelUtil.queryApp(formView).getAppnum();
          // If a view with that id already exists, it is activated and the action is sent to it,
          // and the method returns without opening a second tab.
          if(mainPageView.getView(menuPageID)!=null){//存在,激活显示
              IFormView lastFormView=mainPageView.getView(menuPageID);
              lastFormView.activate();
              formView.sendFormAction(lastFormView);
              return;
          }
        }
        Map<String,Object> openParameter = new HashMap<>();

        FormShowParameter showParameter;
        // Level-1 members are edited through the epm_dimension form, keyed by the dimension id
        // rather than the member id, and always open as a modal.
        if(1 == level){
            openParameter.put("formId", "epm_dimension");
            openParameter.put("pkId",   String.valueOf(getDimInfo().getDimensionId()));
            showParameter = FormShowParameter.createFormShowParameter(openParameter);

            showParameter.setCaption(ResManager.loadKDString("\u7ef4\u5ea6\u2014\u7f16\u8f91", "DimMemBaseAction_0", "epm-eb-formplugin",new Object[0]));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

        }else{
            // Other levels use the dimension's own member form id, keyed by the member id.
            openParameter.put("formId", getDimInfo().getDimension().getMembermodel());
            openParameter.put("pkId", String.valueOf(memberId));
            showParameter = FormShowParameter.createFormShowParameter(openParameter);

            // This compares the dimension number with the literal "Metric". On a match the form
            // opens modally and skips the page id and tab settings below.
            if ("Metric".equals(getDimInfo().getDimension().getNumber())){
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
            }else {
                // Setting menuPageID as the page id is what lets the getView(menuPageID) lookup
                // above find this tab on a later edit.
                showParameter.setPageId(menuPageID);

                if(formView.getParentView()!=null){
                    showParameter.setParentPageId(formView.getParentView().getPageId());
                }
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);//新标签页打开
                showParameter.getOpenStyle().setTargetKey("_submaintab_");
                showParameter.setCustomParam("id",memberId);
                showParameter.setCustomParam("pageid",formView.getPageId());
                showParameter.setCustomParam("parentpageid",formView.getPageId());
            }
            // Both "membersource" and "issysmember" carry the same member-source value.
            showParameter.setCustomParam("membersource",getDimInfo().getMember().getMembersource());
            showParameter.setCustomParam("issysmember",getDimInfo().getMember().getMembersource());//预置成员还是非预置成员

            showParameter.setCaption(ResManager.loadResFormat("%1\u6210\u5458", "ViewMemberEditAction_0", "epm-eb-formplugin",new Object[]{getDimInfo().getDimension().getName()}));
        }

        // From here on the settings apply to both branches: edit status, the model, dimension and
        // view context, and the id of the calling page.
        showParameter.setStatus(OperationStatus.EDIT);

        showParameter.setCustomParam("model", getDimInfo().getModelId());
        showParameter.setCustomParam("dimensionId",getDimInfo().getDimensionId());
        showParameter.setCustomParam("dimensionNumber",getDimInfo().getDimension().getNumber());
        showParameter.setCustomParam("dimensionName",getDimInfo().getDimension().getName());
        showParameter.setCustomParam("viewId",getDimInfo().getViewId());
        showParameter.setCustomParam("isSysDim", getDimInfo().getDimension().isSysDimension()?"1":"0");
        showParameter.setCustomParam("RealParentPageId",getView().getPageId());

        showParameter.setCloseCallBack(getCloseBack());

        getView().showForm(showParameter);
    }

    /**
     * Subclasses can override this hook to use a different close callback. The default sends the
     * close event to the plugin under the action id "refreshMemberCloseBack".
     */
    protected CloseCallBack getCloseBack() {
        return new CloseCallBack( getPlugin(), "refreshMemberCloseBack");
    }

    @Override
    public void afterAction() {
        super.afterAction();
    }

}
