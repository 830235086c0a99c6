/*
 * Decides which dimensions may aggregate upward and supplies the default aggregation sign. A fixed
 * set of system dimension numbers (entity, account, change type, audit trail) is filled once when
 * the class loads. hasUpAgg checks a dimension against that set and against its member model.
 */
package kd.epm.eb.common.utils;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

import org.jetbrains.annotations.NotNull;

public class AggUtils {

    //默认上聚的属性维度
    private static final Set<String> aggUpDims = new HashSet<>();
    static {
        aggUpDims.add(SysDimensionEnum.Entity.getNumber());
        aggUpDims.add(SysDimensionEnum.Account.getNumber());
        aggUpDims.add(SysDimensionEnum.ChangeType.getNumber());
        aggUpDims.add(SysDimensionEnum.AuditTrail.getNumber());
    }

    /**
     * 是否支持向上聚合
     * （默认上聚的属性维度和自定义成员树维度支持向上聚合，其它维度不支持）
     * @param dimension
     * @return
     */
    public static boolean hasUpAgg(@NotNull Dimension dimension){
        // Any other dimension, including other system dimensions, returns false.
        if (aggUpDims.contains(dimension.getNumber())
                || "epm_userdefinedmembertree".equals(dimension.getMemberModel())) {
            return true;
        }
        return false;
    }

    /**
     * 默认聚合方式 （加和）
     * @param dimensionNumber
     * @return
     */
    public static String getDefaultAgg(@NotNull String dimensionNumber) {
        // The argument is never read, so every dimension gets the ADD sign.
        return AggOprtEnum.ADD.getSign();
    }
}
