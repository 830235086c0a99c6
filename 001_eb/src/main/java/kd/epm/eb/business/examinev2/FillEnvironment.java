package kd.epm.eb.business.examinev2;

import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class FillEnvironment {

    public Object isTop() {
        // GAP: body to write
        return null;
    }

    public FillEnvironment pushTop() {
        // GAP: body to write
        return null;
    }

    public Long getMainDataSetId() {
        // GAP: body to write
        return null;
    }

    public IModelCacheHelper getModelCache() {
        // GAP: body to write
        return null;
    }

    public boolean isCheckItem() {
        // GAP: body to write
        return false;
    }

    public Object getExamineDto() {
        // GAP: body to write
        return null;
    }

    public Map<String, Map<String, String>> getVarValues() {
        // GAP: body to write
        return null;
    }
}
