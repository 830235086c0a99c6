package kd.epm.eb.olap.impl.execute.impl;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;

public class Evaluator {

    public Object getDimensionNum() {
        // GAP: body to write
        return null;
    }

    public IModelCacheHelper getModelCache() {
        // GAP: body to write
        return null;
    }

    public Object getDataSet() {
        // GAP: body to write
        return null;
    }

    public Object getRuleDto() {
        // GAP: body to write
        return null;
    }

    public Evaluator(String partDimension, Object ruleDto, IModelCacheHelper modelCache, String[] dimensionNums, Dataset dataSet) {
        // GAP: body to write
    }

    public void clearCollect() {
        // GAP: body to write
    }
}
