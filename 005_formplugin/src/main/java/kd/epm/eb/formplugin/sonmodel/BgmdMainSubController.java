/*
 * Lets a form or list plugin enforce main/sub model control through default methods built on
 * getView, the only method an implementer must supply. Before an operation, canDoOperation looks
 * the operation up in getControlTypeMap. It then resolves the model id, base name, data entity and
 * record numbers and hands a ControlParam to BgmdMainSubControlHelper. After a change,
 * updateSubSign finds the matching records in every sub model, by ids or else by numbers, and
 * writes the sign chosen by getSubSign.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlConstant;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.sonmodel.ControlParam;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubControlMsg;

/**
 * 主从体系管控：操作前按 eb_mainsubset 的配置校验操作是否允许（子体系中主体系管控的数据不可改、
 * 新增的编码不可与主/子体系重复），主体系数据变化后更新子体系副本的同步标志.
 * 页面通过 getControlTypeMap 声明受管控的操作，getBaseName/getNumbers 给出被操作的数据.
 */
public interface BgmdMainSubController {

    Log log = LogFactory.getLog(BgmdMainSubController.class);

    IFormView getView();

    /**
     * 当前体系：页面"model"字段，没有时取页面参数 model / KEY_MODEL_ID.
     */
    default Long getModelId() {
        // Every path that finds nothing ends in 0 rather than null, including a missing view.
        IFormView view = getView();
        if (view == null) {
            return 0L;
        }
        IDataModel model = view.getModel();
        // The property check stops pages without a model field from reading an unknown key. A
        // field that exists but is empty falls through to the show parameters.
        if (model != null && model.getProperty("model") != null) {
            Object value = model.getValue("model");
            // A base-data field holds the whole model object, so its id is taken; any other
            // non-null value is converted by IDUtils.toLong.
            if (value instanceof DynamicObject) {
                return ((DynamicObject) value).getLong("id");
            }
            if (value != null) {
                return IDUtils.toLong(value);
            }
        }
        if (view.getFormShowParameter() != null) {
            Object param = view.getFormShowParameter().getCustomParam("model");
            if (param == null) {
                param = view.getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            }
            if (param != null) {
                return IDUtils.toLong(param);
            }
        }
        return 0L;
    }

    /**
     * 当前数据的编码（主从同步时按编码匹配主、子体系的数据）.
     */
    default String getMainSubModelNumber() {
        IFormView view = getView();
        String key = getMainNumberKey();
        // Returns null instead of throwing when there is no view, no model, an empty key or no
        // such field on the page.
        if (view == null || view.getModel() == null || StringUtils.isEmpty(key)) {
            return null;
        }
        IDataModel model = view.getModel();
        if (model.getProperty(key) == null) {
            return null;
        }
        Object number = model.getValue(key);
        return number == null ? null : number.toString();
    }

    /**
     * 页面上编码字段的标识.
     */
    default String getMainNumberKey() {
        return "number";
    }

    /**
     * 页面对应的主从管控基础资料标识：页面的实体标识.
     */
    default String getBaseNameByView(IFormView view) {
        if (view == null) {
            return "";
        }
        // The entity id wins. Only a page without one falls back to the form id, and a page
        // without show parameters gives an empty string.
        String entityId = view.getEntityId();
        if (StringUtils.isNotEmpty(entityId)) {
            return entityId;
        }
        return view.getFormShowParameter() == null ? "" : view.getFormShowParameter().getFormId();
    }

    /**
     * 操作对应的主从管控基础资料标识.
     */
    default String getBaseName(String controlType) {
        // The default ignores controlType; overriding it lets one page map different operations to
        // different base data.
        return getBaseNameByView(getView());
    }

    /**
     * 页面是否配置了（启用的）主从管控.
     */
    default boolean isMainSubPlugin(IFormView view) {
        return StringUtils.isNotEmpty(BgmdMainSubControlHelper.getInstance().getDateMete(getBaseNameByView(view)));
    }

    /**
     * 受管控的操作：操作标识 -> 管控信息.
     */
    default Map<String, MainSubControlMsg> getControlTypeMap() {
        // With this empty default, canDoOperation returns true for every operation.
        return Collections.emptyMap();
    }

    /**
     * 操作涉及数据所在的实体.
     */
    default String getDataMeta(String controlType) {
        return BgmdMainSubControlHelper.getInstance().getDateMete(getBaseName(controlType));
    }

    /**
     * 操作涉及数据的编码.
     */
    default Set<String> getNumbers(String controlType, Map<String, Object> otherParams) {
        Set<String> numbers = new HashSet<>(2);
        String number = getMainSubModelNumber();
        if (StringUtils.isNotEmpty(number)) {
            numbers.add(number);
        }
        return numbers;
    }

    /**
     * 修改操作是否同时要做新增的编码校验（编码被修改时）.
     */
    default Boolean needCheckNumber(String controlType) {
        return false;
    }

    default boolean canDoOperation(String controlType) {
        return canDoOperation(controlType, new HashMap<>(2));
    }

    /**
     * 校验操作是否允许：不允许时抛出业务异常.
     */
    default boolean canDoOperation(String controlType, Map<String, Object> otherParams) {
        MainSubControlMsg controlMsg = getControlTypeMap().get(controlType);
        Long modelId = getModelId();
        // Three exits return true without consulting the helper: the operation is not in the
        // control map, IDUtils treats the model id as null, or the base name is empty.
        if (controlMsg == null || IDUtils.isNull(modelId)) {
            return true;
        }
        String baseName = getBaseName(controlType);
        if (StringUtils.isEmpty(baseName)) {
            return true;
        }
        // The request always carries MODEL_TYPE_SUB, together with the operation type and the
        // controlled fields from the map entry.
        ControlParam controlParam = new ControlParam(modelId, baseName, controlMsg.getControlName(),
                BgmdMainSubControlConstant.MODEL_TYPE_SUB, controlMsg.getControlField());
        controlParam.setModelTag("model");
        controlParam.setDataMete(getDataMeta(controlType));
        controlParam.setNumbers(getNumbers(controlType, otherParams));
        Boolean checkNumber = needCheckNumber(controlType);
        // needCheckNumber returns a Boolean, so null counts as false. The number check applies
        // only to update operations; for example, an add entry gives false whatever
        // needCheckNumber says.
        controlParam.setAddAndUpdate(BgmdMainSubControlConstant.OPERATION_UPDATE.equals(controlMsg.getControlName())
                && checkNumber != null && checkNumber);
        return BgmdMainSubControlHelper.getInstance().canDoOperation(controlParam);
    }

    /**
     * 主体系数据变化后，更新各子体系中同编码（或同源 id）数据的同步标志.
     *
     * @param controlType 操作
     * @param number      变化数据的编码，为空时取当前数据的编码
     * @param ids         变化数据的 id（主体系），有值时按 id 匹配子体系数据
     */
    default void updateSubSign(String controlType, String number, Set<Long> ids) {
        Set<String> numbers = new HashSet<>(2);
        // An explicit number wins over the current record's. If both are empty, the set stays
        // empty, and without ids the four-argument overload returns without updating anything.
        String mainNumber = StringUtils.isNotEmpty(number) ? number : getMainSubModelNumber();
        if (StringUtils.isNotEmpty(mainNumber)) {
            numbers.add(mainNumber);
        }
        updateSubSign(controlType, numbers, ids, null);
    }

    default void updateSubSign(String controlType, Set<String> numbers, Set<Long> ids) {
        updateSubSign(controlType, numbers, ids, null);
    }

    default void updateSubSign(String controlType, Set<String> numbers, Set<Long> ids, QFilter customQFilter) {
        // Each guard below ends the call silently: no model, no data entity, no sub models, or
        // neither ids nor numbers to match.
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            return;
        }
        String dataMeta = getDataMeta(controlType);
        if (StringUtils.isEmpty(dataMeta)) {
            return;
        }
        BgmdMainSubControlHelper helper = BgmdMainSubControlHelper.getInstance();
        Set<Long> subModelIds = helper.getAllSubIds(modelId);
        if (CollectionUtils.isEmpty(subModelIds)) {
            return;
        }
        Set<Long> subDataIds;
        // Ids take priority over numbers, and the custom filter applies only to the number lookup.
        if (CollectionUtils.isNotEmpty(ids)) {
            subDataIds = helper.getDataIdsByIds(dataMeta, ids, subModelIds);
        } else if (CollectionUtils.isNotEmpty(numbers)) {
            subDataIds = helper.getDataIdsByNumber(dataMeta, numbers, subModelIds, customQFilter, null);
        } else {
            return;
        }
        helper.updateSubSign(dataMeta, getSubSign(controlType), subDataIds);
    }

    /**
     * 操作对应的子体系同步标志：删除 -> 主表已删除，新增 -> 主表有新增，剪切粘贴 -> 结构变化，其余 -> 待同步.
     */
    default String getSubSign(String controlType) {
        // A case-insensitive substring test that runs before the map lookup: "batchDelete" gives
        // the delete sign even when it is not in getControlTypeMap.
        if (controlType != null && controlType.toLowerCase().contains("delete")) {
            return BgmdMainSubControlConstant.SYNC_STATUS_DELETE;
        }
        MainSubControlMsg controlMsg = getControlTypeMap().get(controlType);
        String operation = controlMsg == null ? null : controlMsg.getControlName();
        if (BgmdMainSubControlConstant.OPERATION_DELETE.equals(operation)) {
            return BgmdMainSubControlConstant.SYNC_STATUS_DELETE;
        }
        if (BgmdMainSubControlConstant.OPERATION_ADD.equals(operation)) {
            return BgmdMainSubControlConstant.SYNC_STATUS_ADD_UPDATE;
        }
        if (BgmdMainSubControlConstant.OPERATION_PASTEANDCUT.equals(operation)) {
            return BgmdMainSubControlConstant.SYNC_STATUS_UPDATE;
        }
        // An operation missing from the map has a null operation name and also lands here.
        return BgmdMainSubControlConstant.SYNC_STATUS_SAME;
    }
}
