/*
 * Checks a batch of member rows before they are saved. Each number must first pass the number
 * rule. It is then compared with the numbers already used in the same model, both stored and
 * earlier in the batch. Stored numbers are queried once per model into a map from number to row
 * id, lower-cased when case is ignored. Each accepted row adds itself to that map, so a later
 * duplicate in the same batch is refused. Subclasses may change the model field keys and the case
 * rule.
 */
package kd.epm.eb.cube.dimension.savevalidator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 成员保存校验：编码须符合编码规则，同一体系下编码不能重复（本次保存的数据之间、与已保存的数据之间）
 */
public class BaseMemberSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        boolean ignoreCase = isCheckNumberIgnIgnoreCase();
        // 体系ID -> (编码 -> 数据ID)
        Map<Long, Map<String, Long>> modelNumbers = new HashMap<>(4);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            String number = obj.getString("number");
            // 编码须符合编码规则（不能为空）
            String numberError = NumberCheckUtils.checkNumberRule(number);
            if (StringUtils.isNotEmpty(numberError)) {
                addErrorMessage(dataEntity, numberError);
                // A row that fails the rule is not added to the map, so it never clashes with
                // later rows.
                continue;
            }
            Long id = obj.getLong("id");
            Long modelId = obj.getLong(getModelIdFieldKey());
            // The query runs once per model; later rows of that model reuse and extend the same
            // map.
            Map<String, Long> numbers = modelNumbers.computeIfAbsent(modelId, k -> queryNumbers(k, ignoreCase));
            String key = ignoreCase ? number.toLowerCase(Locale.ROOT) : number;
            Long existId = numbers.get(key);
            // Id 0 marks a new row, so any match refuses it. A stored row passes when it matches
            // its own id: row 7 with "MAP1" passes, but a new row with "map1" fails when case is
            // ignored.
            if (existId != null && (id == 0L || !existId.equals(id))) {
                addErrorMessage(dataEntity, ResManager.loadResFormat("编码%1已存在，请修改。", "BaseMemberSaveValidator_0", "epm-eb-opplugin", number));
            } else {
                // A new row is recorded with id 0, so a second new row with the same number meets
                // existId 0 and id 0 and is refused.
                numbers.put(key, id);
            }
        }
    }

    private Map<String, Long> queryNumbers(Long modelId, boolean ignoreCase) {
        Map<String, Long> numbers = new HashMap<>(16);
        QFilter filter = new QFilter(getModelFieldKey(), "=", modelId);
        for (DynamicObject row : QueryServiceHelper.query(getEntityKey(), "id,number", filter.toArray())) {
            String number = row.getString("number");
            if (number != null) {
                numbers.put(ignoreCase ? number.toLowerCase(Locale.ROOT) : number, row.getLong("id"));
            }
        }
        return numbers;
    }

    /**
     * 体系字段
     */
    protected String getModelFieldKey() {
        return "model";
    }

    /**
     * 从数据包读取体系ID的属性路径
     */
    protected String getModelIdFieldKey() {
        return "model.id";
    }

    /**
     * 编码是否忽略大小写校验
     */
    protected boolean isCheckNumberIgnIgnoreCase() {
        return true;
    }
}
