/*
 * Loads a model's budget control dimension settings through the platform's cached loader. For each
 * setting that names a business model, it returns that model's id and number and the dimension ids
 * of its entry rows, keyed by the number. One shared instance serves every caller and keeps no
 * data between calls.
 */
package kd.epm.eb.business.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.control.domain.BgmdControlParam;

/**
 * 查询体系下各业务模型的预算控制维度（eb_bgmcontroldimension）
 */
public class BgmdControlParamQueryService {

    private static final BgmdControlParamQueryService INSTANCE = new BgmdControlParamQueryService();

    public static BgmdControlParamQueryService getInstance() {
        return INSTANCE;
    }

    private BgmdControlParamQueryService() {
    }

    /**
     * 业务模型编码 -> 控制维度；没有业务模型的设置不在其中
     */
    public Map<String, BgmdControlParam> getControlDimsByModel(long modelId) {
        Map<String, BgmdControlParam> result = new LinkedHashMap<>(4);
        QFilter filter = new QFilter("model", "=", modelId);
        // Only the properties listed here are loaded, and the reads of businessmodel and
        // entryentity below depend on them.
        Map<Object, DynamicObject> ctrlDims = BusinessDataServiceHelper.loadFromCache("eb_bgmcontroldimension",
                "id,model.id,businessmodel.id,businessmodel.number,entryentity.id,entryentity.dimensionid", filter.toArray());
        // When the loader returns nothing, the result is an empty map, not null.
        if (ctrlDims == null) {
            return result;
        }
        for (DynamicObject ctrlDim : ctrlDims.values()) {
            DynamicObject busModel = ctrlDim.getDynamicObject("businessmodel");
            if (busModel == null) {
                continue;
            }
            List<Long> dimensionIds = new ArrayList<>(8);
            DynamicObjectCollection entries = ctrlDim.getDynamicObjectCollection("entryentity");
            // A setting with no entry rows still appears, with an empty dimension list.
            if (entries != null) {
                for (DynamicObject entry : entries) {
                    dimensionIds.add(entry.getLong("dimensionid"));
                }
            }
            // If two settings have the same business model number, only the later one remains, and
            // it sits at the first one's position in the map.
            result.put(busModel.getString("number"),
                    new BgmdControlParam(busModel.getLong("id"), busModel.getString("number"), dimensionIds));
        }
        return result;
    }
}
