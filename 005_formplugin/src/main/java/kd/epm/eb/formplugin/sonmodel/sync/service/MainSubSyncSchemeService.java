/*
 * Drives the main/sub model control settings on a form. It fills the control-type combo from the
 * main model's dimensions, restores stored settings and field visibility, keeps visibility in step
 * as the user edits, and copies the values onto a record for saving. The three key constants name
 * the same fields in the form model, in the eb_mainsubmodel_base query and on the saved object.
 * setControlDim loads and shows the stored state, the two prop-change handlers update visibility
 * afterwards, and setControlInfoToSave normalises what is written. All callers share one instance,
 * which keeps no per-form state.
 */
package kd.epm.eb.formplugin.sonmodel.sync.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.sonmodel.MainSubControlRangeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 主、子域模型关联控制类.
 */
public class MainSubSyncSchemeService {

    private static final Log log = LogFactory.getLog(MainSubSyncSchemeService.class);

    /**
     * Shared instance, so calls from different forms use the same object; its only field besides
     * this is the logger.
     */
    private static final MainSubSyncSchemeService instance = new MainSubSyncSchemeService();

    public static MainSubSyncSchemeService getInstance() {
        return instance;
    }

    public static final String CONTROLDIM = "controldim";

    public static final String CONTROLTYPE = "controltype";

    public static final String CONTROLRANGE = "controlrange";

    /**
     * 初始化控制维度选项（主域模型中的自定义维度及组织、科目维度）.
     */
    public void initControlType(IFormView formView, Long mainModelId) {

        List<ComboItem> items = new ArrayList<>(16);

        // A null view or an empty model id leaves the combo untouched and only logs.
        if (!IDUtils.isEmptyLong(mainModelId) && formView != null) {

            QFilter qFilter = new QFilter("model", "=", mainModelId);
            // Sorted by dseq, so the combo lists dimensions in their sequence order.
            DynamicObjectCollection dimensions = QueryServiceHelper.query("epm_dimension",
                    "number,name", qFilter.toArray(),"dseq");

            if (CollectionUtils.isNotEmpty(dimensions)) {
                for (DynamicObject dimension : dimensions) {
                    String number = dimension.getString("number");

                    // Skips every dimension found in SysDimensionEnum except Entity and Account;
                    // numbers not in the enum, the custom dimensions, are kept.
                    if (SysDimensionEnum.getEnumByNumber(number) != null
                            && !StringUtils.equals(number, SysDimensionEnum.Entity.getNumber())
                            && !StringUtils.equals(number, SysDimensionEnum.Account.getNumber())) {
                        continue;
                    }

                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(dimension.getString("name")));
                    comboItem.setValue(number);

                    items.add(comboItem);
                }

                // The combo items are replaced only when the query returned rows; an empty result
                // leaves the earlier items in place.
                ComboEdit comboEdit = (ComboEdit)formView.getControl(CONTROLTYPE);
                comboEdit.setComboItems(items);

            }
        } else {
            log.info("getControlDimNums return.");
        }
    }

    /**
     * 根据主数据控制配置Boolean、选中项，动态设置控制维度、控制方式的显示.
     */
    public void setControlDim(IFormView formView, String subModelNumber) {
        if (formView == null) {
            return;
        }

        // Resets to defaults first: range and type hidden, flag false, range part_dim. A blank
        // number, a missing record or a false flag ends in this state.
        formView.setVisible(false, CONTROLRANGE, CONTROLTYPE);
        formView.getModel().setValue(CONTROLDIM, false);
        formView.getModel().setValue(CONTROLRANGE, MainSubControlRangeEnum.part_dim.getCode());

        if (org.apache.commons.lang3.StringUtils.isNotBlank(subModelNumber)) {
            QFilter qFilter = new QFilter("number", "=", subModelNumber);

            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_mainsubmodel_base",
                    CONTROLDIM+","+CONTROLTYPE+","+CONTROLRANGE, qFilter.toArray());

            if (dynamicObject == null) {
                formView.getModel().setValue(CONTROLDIM, false);
            } else {
                boolean controldim = dynamicObject.getBoolean(CONTROLDIM);
                formView.getModel().setValue(CONTROLDIM, controldim);
                if (controldim) {
                    formView.setVisible(true, CONTROLRANGE);

                    // 控制范围，是否控制全部维度（如果为null值，则假定当前值为部分维度）
                    String controlrange = dynamicObject.getString(CONTROLRANGE);
                    // Only the two known codes are copied; null or any other value keeps the
                    // part_dim default set above.
                    if (MainSubControlRangeEnum.all_dim.getCode().equals(controlrange)
                            || MainSubControlRangeEnum.part_dim.getCode().equals(controlrange)) {
                        formView.getModel().setValue(CONTROLRANGE, controlrange);
                    }

                    // The control type is shown only when the range on the form is part_dim,
                    // including a null stored range that falls back to part_dim.
                    if (MainSubControlRangeEnum.part_dim.getCode().equals(formView.getModel().getValue(CONTROLRANGE))) {
                        String controltype = dynamicObject.getString(CONTROLTYPE);
                        // A blank stored type leaves the form's current type value as it is.
                        if (org.apache.commons.lang3.StringUtils.isNotBlank(controltype)) {
                            formView.getModel().setValue(CONTROLTYPE, controltype);
                        }

                        formView.setVisible(true, CONTROLTYPE);
                    }
                }
            }
        }
    }

    public void controlDimPropChange(IFormView formView, Object newValue) {
        if (newValue instanceof Boolean && formView != null) {
            // newValue is already a Boolean here, so parsing its text gives the same value.
            boolean controldim = Boolean.valueOf(newValue.toString());
            if (controldim) {
                Object controlrange = formView.getModel().getValue(CONTROLRANGE);
                // Turning the flag on always shows the range, and shows the type only if the
                // current range is part_dim.
                formView.setVisible(MainSubControlRangeEnum.part_dim.getCode().equals(controlrange),
                        CONTROLTYPE);
                formView.setVisible(true, CONTROLRANGE);
            } else {
                formView.setVisible(false, CONTROLRANGE, CONTROLTYPE);
            }
        }
    }

    public void controlRangePropChange(IFormView formView, Object newValue) {
        if (newValue instanceof String && formView != null) {
            // part_dim shows the type field; all_dim or any other string hides it.
            formView.setVisible(MainSubControlRangeEnum.part_dim.getCode().equals(newValue.toString()),
                    CONTROLTYPE);
        }
    }

    /**
     * 去掉值的首尾字符，如 [a,b] -> a,b
     */
    public String controlTypePropChange(Object newValue) {
        String result = null;
        if (newValue != null && org.apache.commons.lang3.StringUtils.isNotBlank(newValue.toString())) {
            // Drops the first and last characters, e.g. "[a,b]" becomes "a,b".
            result = newValue.toString().substring(1, newValue.toString().length() - 1);
        }
        return result;
    }

    /**
     * Writes the flag as given, even null. Range and type follow the arguments only when the flag
     * is true.
     */
    public void setControlInfoToSave(DynamicObject toSaveObject, Boolean controlDim, String controlRange, String controlType) {
        if (toSaveObject == null) {
            return;
        }

        toSaveObject.set(CONTROLDIM, controlDim);
        // A null flag is treated like false.
        if (controlDim != null && controlDim) {
            toSaveObject.set(CONTROLRANGE, controlRange);

            if (MainSubControlRangeEnum.all_dim.getCode().equals(controlRange)) {
                // With all_dim an empty type is stored, so no per-dimension type is kept.
                controlType = "";
            }

            toSaveObject.set(CONTROLTYPE, controlType);
        } else {
            // A cleared flag stores the same empty type and part_dim range that setControlDim
            // starts from.
            toSaveObject.set(CONTROLTYPE, "");
            toSaveObject.set(CONTROLRANGE, MainSubControlRangeEnum.part_dim.getCode());
        }
    }
}
