/*
 * Blocks deletion of data integration member maps that other schemes still reference. It first
 * collects every entity id and makes one batch lookup through the map service. Then it builds an
 * error for each entity whose reference map is non-empty. Each reference's string parts are joined
 * with '-' and the references with ',' into that message.
 */
package kd.epm.eb.opplugin.dataIntegration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.epm.eb.business.dataintegration.service.DataIntegrationMapService;
import kd.epm.eb.common.utils.StringUtils;

public class MbgDataIntegrationMapDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 获取需要删除的数据集成成员的ID
        Set<Long> dataIntMapIds = new LinkedHashSet<>(this.getDataEntities().length);
        // The LinkedHashSet drops duplicate ids and keeps their order, so the service is asked
        // about each distinct map once.
        for (ExtendedDataEntity entity : this.getDataEntities()) {
            dataIntMapIds.add(entity.getDataEntity().getLong("id"));
        }

        // 获取被引用信息
        Map<Long, Map<Long, String[]>> refMapIds = DataIntegrationMapService.getInstance().getMapRefId(dataIntMapIds);

        // 遍历数据集成成员映射校验
        for (ExtendedDataEntity entity : this.getDataEntities()) {
            // A missing or empty entry means nothing refers to this map, and its deletion is
            // allowed.
            Map<Long, String[]> tmpMap = refMapIds.get(entity.getDataEntity().getLong("id"));
            if (tmpMap != null && !tmpMap.isEmpty()) {
                List<String> tmpList = new ArrayList<>(tmpMap.size());
                for (String[] _str : tmpMap.values()) {
                    // For example, reference parts {"A","B"} become "A-B", and two references give
                    // "A-B,C-D" in the message.
                    tmpList.add(StringUtils.join(_str, '-'));
                }
                this.addErrorMessage(entity, ResManager.loadResFormat(
                        "数据集成成员映射被(%1)数据采集或者输出方案引用",
                        "MbgDataIntegrationMapDeleteValidator_0",
                        "epm-eb-opplugin",
                        StringUtils.join(tmpList, ',')));
            }
        }

    }
}
