/*
 * Provides save-time checks for a form as an interface of default methods. An implementor supplies
 * getView and getModelId, and may override the field names, the check list or the extra filter.
 * saveValidate reads name and number from the view's data model once, runs each check key in
 * order, and sends keys unknown to SaveCheckTypeEnum to validate. It stops at the first non-empty
 * message and returns null when every check passes.
 */
package kd.epm.eb.common.utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.SaveCheckTypeEnum;

public interface SaveCheck {
    /**
     * 实现单据视图
     */
    IFormView getView();

    /**
     * 实现模型ID
     */
    Long getModelId();

    /**
     * A key with no enum constant goes to validate, whose default returns null, so unknown keys
     * pass unless validate is overridden. An empty check list returns null.
     */
    default String saveValidate() {

        String result = null;
        List<String> allCheckTypes = this.getAllCheckTypes();
        String name = getNameValue(), number = getNumberValue();
        for (String allCheckType : allCheckTypes) {
            SaveCheckTypeEnum checkType = SaveCheckTypeEnum.getCheckTypeByKey(allCheckType);
            if (checkType == null) {
                result = validate(allCheckType);
            } else {
                switch (checkType) {
                    case EMPTY_CHECK:
                        // A null, empty or whitespace-only name or number fails this check.
                        if (isBlank(name) || isBlank(number)) {
                            //名称不允许为纯空格。
                            result = ResManager.loadKDString("名称或编码不允许为纯空格。", "SaveCheck_0", "epm-eb-common");
                        }

                        break;
                    case NUMBER_VALID:
                        // The message from checkNumberRule, if any, becomes the result.
                        result = NumberCheckUtils.checkNumberRule(number);
                        break;
                    case NUMBER_REPEAT:
                        //同一模型下，编码不允许重复。
                        QFilter qFilter = new QFilter(getNumberField(), "=", number);
                        qFilter.and(getModelField(), "=", getModelId());
                        QFilter qf = getExtraFilter();
                        if (qf != null) {
                            qFilter.and(qf);
                        }
                        if (NumberCheckUtils.checkNumberExist(getEntityId(), new QFilter[]{qFilter}, getPkId())) {
                            //编码已存在，请重新输入
                            result = ResManager.loadKDString("编码已存在，请重新输入。", "SaveCheck_1", "epm-eb-common");
                        }
                        break;


                    default:
                }
            }


            // A check that leaves result empty lets the loop go on; the first failure ends it, so
            // later checks never overwrite its message.
            if (StringUtils.isNotEmpty(result)) {
                break;
            }
        }

        return result;
    }


    default QFilter getExtraFilter() {
        return null;
    }


    default String getEntityId() {
        return getView().getEntityId();
    }


    default Long getPkId() {
        return null;
    }

    /**
     * 判断字符串是否为空
     *
     * @param checkStr 待校验字符串
     */
    default boolean isBlank(String checkStr) {
        // 为空判定
        if (StringUtils.isEmpty(checkStr) || StringUtils.isEmpty(checkStr.trim())) {
            return true;
        }
        return false;
    }


    default String getNameValue() {
        IDataModel model = this.getView().getModel();
        // Calling toString on the field value throws NullPointerException when the field holds
        // null.
        return model.getValue(getNameField()).toString();
    }

    default String getNameField() {
        return "name";
    }


    default String getNumberValue() {
        IDataModel model = this.getView().getModel();
        return model.getValue(getNumberField()).toString();
    }

    default String getNumberField() {
        return "number";
    }

    default String getModelField() {
        return "model";
    }


    default String validate(String allCheckType) {
        return null;
    }

    default List<String> getAllCheckTypes() {
        return getBaseCheckTypes();
    }

    default List<String> getBaseCheckTypes() {
        // Returns the key of every SaveCheckTypeEnum constant in declaration order, so all
        // built-in checks run by default.
        return Arrays.stream(SaveCheckTypeEnum.values()).map(SaveCheckTypeEnum::getCheckKey).collect(Collectors.toList());
    }
}
