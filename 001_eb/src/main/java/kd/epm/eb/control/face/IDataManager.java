package kd.epm.eb.control.face;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.model.BizModel;

public interface IDataManager {

    default void setUpstreamId(String upstreamId) {
        // GAP: body to write
    }

    default Set<String> getApplyFields() {
        // GAP: body to write
        return null;
    }

    default Object getSourceBizUnit() {
        // GAP: body to write
        return null;
    }

    default void setSourceBizUnit(Map sourceBills) {
        // GAP: body to write
    }

    default String getUpstreamId() {
        // GAP: body to write
        return null;
    }

    default Map<Long, BizModel> getModel() {
        // GAP: body to write
        return null;
    }

    default boolean hasWriteOff() {
        // GAP: body to write
        return false;
    }

    default Object getScenVersion() {
        // GAP: body to write
        return null;
    }

    default void addModelMembers(Long id, Map members) {
        // GAP: body to write
    }

    default Object getExeApplyFields() {
        // GAP: body to write
        return null;
    }

    default Object getOccApplyFields() {
        // GAP: body to write
        return null;
    }

    default void setWriteOff(Object writeOff) {
        // GAP: body to write
    }

    default Object getModelMembers() {
        // GAP: body to write
        return null;
    }

    default Object getWriteOff() {
        // GAP: body to write
        return null;
    }
}
