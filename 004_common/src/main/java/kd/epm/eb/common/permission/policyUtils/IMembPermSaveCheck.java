package kd.epm.eb.common.permission.policyUtils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

/**
 * 工作范围成员权限的保存校验方法
 */
public interface IMembPermSaveCheck {

    /**
     * @param args 传输的参数体
     * @param formView 表单视图
     * @param model 数据模型
     * @return true 表示校验通过
     */
    boolean check(PermSaveArgs args, IFormView formView, IDataModel model);

}
