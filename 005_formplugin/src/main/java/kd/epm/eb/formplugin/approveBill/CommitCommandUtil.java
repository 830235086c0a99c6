/*
 * Static helpers shared by the commit commands: showing collected errors, opening modal forms that
 * carry the submit info and page-cache selections, and handling the close of the "do not prompt"
 * confirmation. When that confirmation closes with a true result, the user's choice is saved, the
 * page is marked as not prompting, and the dimension range selection reopens with the submit info
 * cached under commitrptinfo.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CommitCommandUtil {
    /**
     * 展示错误提示信息
     */
    public static void showErrInfo(OperationResult result, IFormView formView) {
        // Nothing is shown when there are no errors; otherwise the bill count is set to the error
        // count, e.g. 3 errors give a count of 3.
        if(result.getAllErrorInfo().size()>0){
            result.setBillCount(result.getAllErrorInfo().size());
            formView.showOperationResult(result);
        }
    }
    /**
     * 显示确认信息 + 关闭回调
     */
    public static void showConfirmFormWithCloseCallBack(ApproveBillSubMitInfo bgmBill, IFormView formView, String formId, IFormPlugin formPlugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        //把选择界面的值存到meta上
        parameter.setCustomParam("selectOrg", formView.getPageCache().get("select_org"));
        parameter.setCustomParam("submitType", formView.getPageCache().get("submitType"));
        // The submit info travels as a serialized value, so the opened form has to deserialize it.
        parameter.setCustomParam("rptinfo", ObjectSerialUtil.toByteSerialized(bgmBill));
        // Without a plugin the form still opens but no close callback is registered; with one,
        // closing it calls the plugin back under the key commit.
        if(formPlugin!=null) {
            parameter.setCloseCallBack(new CloseCallBack(formPlugin, "commit"));
        }
        formView.showForm(parameter);
    }
    /**
     * 提示确认弹窗关闭后，按确定走的操作
     */
    public static void doCommitByNotPromptConfirm(Map<String, Object> returnDataMap, Long modelId, Long userId, IPageCache pageCache, IFormView view, IFormPlugin formPlugin) {
        //空值判断
        if (returnDataMap == null || IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(userId) || pageCache == null || view == null) {
            return;
        }
        //1.按确定执行对应的代码
        ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, modelId, userId);
        //从回调里面拿到：是否提示,和是否提交 开关
        String result = (String) returnDataMap.get("result");
        if ("true".equals(result)) {
            pageCache.put("isexcelkip", "1");//1代表不提示
            //从缓存中取rptInfo
            String rptInfoCache = pageCache.get("commitrptinfo");
            // Nothing reopens if no submit info was cached under commitrptinfo.
            if (StringUtils.isNotEmpty(rptInfoCache)) {
                ApproveBillSubMitInfo rptInfo = (ApproveBillSubMitInfo)kd.epm.eb.common.utils.ObjectSerialUtil.deSerializedBytes(rptInfoCache);
                showConfirmFormWithCloseCallBack(rptInfo, view, "bgm_dimrangeselect", formPlugin);
            }
        }
    }

    /**
     * 显示提交提示信息，并且触发对应的回调事件
     */
    public static void showNotPromptConfirmWithCloseCallBack(List<ApproveBillRptTemp> unPreparedList, IFormView formView, String formId, IFormPlugin formPlugin, String title, String closeCallBackKey) {
        // A null or empty list opens no form.
        if(CollectionUtils.isEmpty(unPreparedList)){
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        List<String> messages = new ArrayList<>(unPreparedList.size());
        for (ApproveBillRptTemp approveBillRptTemp : unPreparedList) {
            messages.add(ResManager.loadResFormat("报表%1为未编制状态", "CommitCommandUtil_0", "epm-eb-formplugin", approveBillRptTemp.getTempName()));
        }
        // The caller's title is folded into the question; e.g. 2 unprepared reports put the title
        // and the count 2 into the message.
        title = ResManager.loadResFormat("%1存在%2张状态为未编制的报表，确认要继续提交吗？", "CommitCommandUtil_1", "epm-eb-formplugin", title, unPreparedList.size());
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("message", messages);
        // closeCallBackKey is passed both as the opentype parameter and as the close callback key.
        parameter.setCustomParam("opentype", closeCallBackKey);

        if (formPlugin != null) {
            parameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackKey));
        }
        formView.showForm(parameter);
    }

}
