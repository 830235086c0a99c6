/*
 * Helper statics for form views: running work so that custom alert and notification exceptions
 * become on-screen messages, turning numbers into plain or thousands-grouped strings, filling
 * combo boxes, passing objects between forms as JSON custom parameters, and reading the model's
 * custom-attribute relation setting. setCustomParam and getParameterPojo form a pair, writing and
 * reading JSON under a key equal to the class name. The string constants are shared control and
 * field keys.
 */
package kd.epm.eb.common.utils.base;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.pojo.ComboItemPojo;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.common.pojo.DynamicAlertException;
import kd.epm.eb.common.pojo.NotificationException;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class KdUtils {
    public static final String CLOSE_CALL_BACK_KEY_STRING = "CLOSE_CALL_BACK_KEY_STRING";

    public static final String btnok = "btnok";
    public static final String btncancel = "btncancel";
    public static final String number = "number";
    public static final String name = "name";
    public static final String toolbarap = "toolbarap";
    public static final String billlistap = "billlistap";
    public static final String tabap = "tabap";
    public static final String id_desc = "id desc";
    public static final String root = "root";

    public static final String model = "model";
    public static final String custom_attribute_relation = "custom_attribute_relation";
    public static final String DATA_INTEGRATION_QUERY_LIST = "DATA_INTEGRATION_QUERY_LIST";

    /**
     * Runs the supplier and returns its value. A DynamicAlertException opens a dynamic alert and a
     * NotificationException shows a notification on the form, after which null is returned. Any
     * other exception propagates to the caller.
     */
    public static <T> T dealCustomException(IFormView formView, Supplier<T> supplier) {
        try {
            return supplier.get();
        } catch (DynamicAlertException dynamicAlertException) {
            DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertException.getDynamicAlertPojo());
        } catch (NotificationException notificationException) {
            NotificationUtils.showNotification(formView, notificationException);
        }
        return null;
    }

    /**
     * Runnable form of the above. The result is always null, whether the work finished or a custom
     * exception was shown.
     */
    public static <T> T dealCustomException(IFormView formView, Runnable runnable) {
        return dealCustomException(formView, () -> {
            runnable.run();
            return null;
        });
    }

    public static <T> String getNumberString(T number, Boolean formatBoolean) {
        return getNumberString(number, formatBoolean, null);
    }

    /**
     * Returns null when the input cannot be turned into a BigDecimal, and "0" for any zero before
     * scale or format apply. Otherwise it rounds HALF_UP to the scale if one is given and drops
     * trailing zeros. When formatBoolean is TRUE it also groups the integer part by thousands and
     * reattaches the fraction: 1234567.890 gives "1,234,567.89", and with scale 2 the value 2.345
     * gives "2.35".
     */
    public static <T> String getNumberString(T number, Boolean formatBoolean, Integer scaleInteger) {
        BigDecimal bigDecimal;
        if (number instanceof BigDecimal) {
            bigDecimal = (BigDecimal) number;
        } else {
            bigDecimal = ConvertUtils.toDecimal(number);
        }
        if (bigDecimal == null) {
            return null;
        }
        if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
            return "0";
        }
        if (scaleInteger != null) {
            bigDecimal = bigDecimal.setScale(scaleInteger, RoundingMode.HALF_UP);
        }
        String numberString = bigDecimal.stripTrailingZeros().toPlainString();
        if (!Boolean.TRUE.equals(formatBoolean)) {
            return numberString;
        }
        String[] splitStringArray = numberString.split("\\.");
        // The integer part is truncated toward zero, so for values between -1 and 0 it has no
        // sign. The next check puts the minus back so that -0.5 keeps it.
        String positiveNumberString = new DecimalFormat("#,###").format(bigDecimal.setScale(0, RoundingMode.DOWN));
        if (bigDecimal.compareTo(BigDecimal.ZERO) < 0 && !positiveNumberString.startsWith("-")) {
            positiveNumberString = "-" + positiveNumberString;
        }
        if (splitStringArray.length == 1) {
            return positiveNumberString;
        }
        return positiveNumberString + "." + splitStringArray[1];
    }

    public static void setComboItems(List<ComboItemPojo> comboItemPojoList,
                                     IFormView formView,
                                     String comboEditKeyString) {
        ComboEdit comboEdit = formView.getControl(comboEditKeyString);
        comboEdit.setComboItems(comboItemPojoList.stream().map(item -> new ComboItem(
                new LocaleString(item.getNameString()), item.getValueString())).collect(Collectors.toList()));
    }

    /**
     * Reads the JSON that setCustomParam stored under the class name and parses it into clazz. The
     * lookup class must be the same runtime class that was stored, since a subclass is stored
     * under its own name.
     */
    public static <T> T getParameterPojo(FormShowParameter formShowParameter, Class<T> clazz) {
        Object contentString = formShowParameter.getCustomParam(clazz.getName());
        return JsonUtils.readValue((String) contentString, clazz);
    }

    /**
     * Reads the BGMD_RULE control parameters of the model and maps the custom_attribute_relation
     * entry to an enum constant. An empty map, a blank value or a name with no matching constant
     * all fall back to union.
     */
    public static CustomAttributeRelationTypeEnum getCustomAttributeRelationTypeEnum(Long modelIdLong) {
        Map<String, Object> paramMap = ControlParamsSettingUtil.getParamMap(modelIdLong, ParamTreeTypeEnum.BGMD_RULE.getCode());
        if (MapUtils.isEmpty(paramMap)) {
            return CustomAttributeRelationTypeEnum.union;
        }

        String customAttributeRelationTypeString = ObjUtils.getString(paramMap.get(KdUtils.custom_attribute_relation));
        if (StringUtils.isBlank(customAttributeRelationTypeString)) {
            return CustomAttributeRelationTypeEnum.union;
        }

        CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum = EnumUtils.getEnum(CustomAttributeRelationTypeEnum.class, customAttributeRelationTypeString);
        if (customAttributeRelationTypeEnum == null) {
            return CustomAttributeRelationTypeEnum.union;
        }

        return customAttributeRelationTypeEnum;
    }

    /**
     * Only a Boolean or the exact string "1" can yield true; "true", numbers and null give false.
     */
    public static boolean getBoolean(Object object) {
        if (object == null) {
            return false;
        }

        if (object instanceof Boolean) {
            return (boolean) object;
        }

        if (object instanceof String) {
            return "1".equals(object);
        }

        return false;
    }

    /**
     * Does nothing when either argument is null. Otherwise the value is stored as JSON under its
     * runtime class name, which getParameterPojo reads back.
     */
    public static <T> void setCustomParam(FormShowParameter formShowParameter, T t) {
        if (formShowParameter == null || t == null) {
            return;
        }

        formShowParameter.setCustomParam(t.getClass().getName(), JsonUtils.getJsonString(t));
    }
}
