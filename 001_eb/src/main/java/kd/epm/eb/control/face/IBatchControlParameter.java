package kd.epm.eb.control.face;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.control.impl.CalcBizIdParameter;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.common.model.BizModel;

public interface IBatchControlParameter {

    default void setNeedMappingData(boolean needMappingData) {
        // GAP: body to write
    }

    default void setBizModelId(Long bizModelId) {
        // GAP: body to write
    }

    default void setBussModelId(Long bussModelId) {
        // GAP: body to write
    }

    default void setBizIds(Set bizIds) {
        // GAP: body to write
    }

    default void setCalcParameter(CalcBizIdParameter calcParameter) {
        // GAP: body to write
    }

    default Object getControlManager() {
        // GAP: body to write
        return null;
    }

    default Map<String, Collection<BgControlScheme>> getSchemes() {
        // GAP: body to write
        return null;
    }

    default Long getBizModelId() {
        // GAP: body to write
        return null;
    }

    default Long getBussModelId() {
        // GAP: body to write
        return null;
    }

    default void setBizModel(BizModel bizModel) {
        // GAP: body to write
    }

    default String getEntityNumber() {
        // GAP: body to write
        return null;
    }

    default BizModel getBizModel() {
        // GAP: body to write
        return null;
    }

    default void setCalcParameter(Object calcParameter) {
        // GAP: body to write
    }

    default void setSchemes(Map schemes) {
        // GAP: body to write
    }

    default Object getDataManager() {
        // GAP: body to write
        return null;
    }
}
