/*
 * Stores one SimpleVo per dimension type as the fixed members of a translation; adding the same
 * type twice keeps only the last one. Looking up an absent type throws CvtExchangeException naming
 * that type, and iterator exposes all entries in HashMap order.
 */
package kd.epm.eb.ebBusiness.convert.ctx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.ebBusiness.exception.CvtExchangeException;

/**
 * 固定范围参数 按维度类型保存
 */
public class FixScopeParameter {

    private Map<DimTypesEnum, SimpleVo> fixScopes = new HashMap<>();

    /**
     * 添加一个固定范围
     */
    public void addFixScope(DimTypesEnum dimTypeEnum, SimpleVo vo) {
        this.fixScopes.put(dimTypeEnum, vo);
    }

    public SimpleVo getFixScopeByDimType(DimTypesEnum dimTypeEnum) {
        if (!fixScopes.containsKey(dimTypeEnum)) {
            throw new CvtExchangeException(String.format("not found fix scope %s", dimTypeEnum.getName()));
        }

        return fixScopes.get(dimTypeEnum);
    }

    public Iterator<Map.Entry<DimTypesEnum, SimpleVo>> iterator() {
        return this.fixScopes.entrySet().iterator();
    }

}
