/*
 * Builds ORM filters limiting which models a form may list. queryApp resolves the application from
 * the show parameter's app id, getModelQfilterByApp turns it into a ReportType condition, and
 * getModelFilter adds permission filters when the form has a parent view.
 */
package kd.epm.eb.budget.formplugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.BcmFunPermissionHelper;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;

public class ModelUtil {
    /**
     * 查询程序类型
     */
    public static ApplicationTypeEnum queryApp(IFormView view) {
        // 应用程序编号,缺省为EB
        ApplicationTypeEnum application = ApplicationTypeEnum.EB;
        // 判断当前参数是否有程序编号,无：缺省
        String appnumber = view.getFormShowParameter().getAppId();
        // A form opened without an app id is treated as EB.
        if (StringUtils.isEmpty(appnumber)) {
            return application;
        }
        // 若程序编号有，确认程序类型
        return ApplicationTypeEnum.getEnumByNumber(appnumber, view);
    }

    /**
     * 模型过滤
     */
    public static List<QFilter> getModelFilter(IFormView view) {
        queryApp(view).getAppnum();
        QFilter qf = ModelUtil.getModelQfilterByApp(view);//当前程序只能看到当前程序采集的模型

        List<QFilter> modelQFilters = new ArrayList<>();
        // The application filter is always the first entry; with no parent view it is the only
        // one.
        modelQFilters.add(qf);
        //当前页面入口是从用户授权新增或分配权限进来的
        if(null != view.getParentView()){
            // Opened from the user permission assignment form, only the user's limited model set
            // applies.
            if("eb_user_assignperm".equals(view.getParentView().getEntityId())){
                //超级管理员 ，全部的模型
                Set<Long> ids = MemberPermHelper.getLimitedModelListByUser();
                modelQFilters.add( new QFilter("id","in", ids));
            }else {
                //管理员权限有模型，角色权限模型，自定义组织模型

                //超级管理员 ，全部的模型
                QFilter superid = new QFilter("id","in",MemberPermHelper.getLimitedModelListByUser());
                //自定义功能权限给的ORG组织
                QFilter haspermid = new QFilter("id","in", BcmFunPermissionHelper.getEffectiveByPermModel(view.getEntityId(),queryApp(view)));
                //提供按照用户权限方案取模型的方法
                QFilter perRoleids = new QFilter("id","in",BcmFunPermissionHelper.getRoleModel(UserUtils.getUserId(),"epm_model",queryApp(view),view.getEntityId(),"47150e89000000ac"));
                // Otherwise a model passes if it is in any of three sets: the limited list, the
                // function-permission models or the role models.
                modelQFilters.add(superid.or(haspermid).or(perRoleids));
            }
        }
        return  modelQFilters;
    }
    public static QFilter getModelQfilterByApp(IFormView view){
        ApplicationTypeEnum application = queryApp(view);
        // Starts as ReportType equal to the app's own index, kept for any app not listed. The
        // cases override it: RPT uses the admin filter, IEP maps to CM, BGM to BGMD, and BGC and
        // BGBD both accept EB or BGMD.
        QFilter qcf = new QFilter("ReportType", "=",application.getOIndex());
        switch (application){
            case RPT:
                qcf = BcmFunPermissionHelper.getRptAdminModelQFilter();
                break;
            case IEP:
                qcf = new QFilter("ReportType", "=",ApplicationTypeEnum.CM.getOIndex());
                break;
            case BGM:
                qcf = new QFilter("ReportType", "=",ApplicationTypeEnum.BGMD.getOIndex());
                break;
            case EB:
                qcf = new QFilter("ReportType", "=",ApplicationTypeEnum.EB.getOIndex());
                break;
            case BGC:
                qcf = new QFilter("ReportType", "=",ApplicationTypeEnum.EB.getOIndex()).or("ReportType","=",ApplicationTypeEnum.BGMD.getOIndex());
                break;
            case BGBD:
                qcf = new QFilter("ReportType", "=",ApplicationTypeEnum.EB.getOIndex()).or("ReportType","=",ApplicationTypeEnum.BGMD.getOIndex());
                break;
            default:
                break;
        }
        return qcf;
    }

}
