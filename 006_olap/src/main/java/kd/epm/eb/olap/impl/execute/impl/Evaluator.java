package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * Context for analysing which members a rule's right side touches for one slice of its scope: the
 * rule, the model, the dataset and its dimensions, and the dimension the scope is sliced by. The
 * ranges the member operands work out are collected per member key for the current slice.
 */
public class Evaluator {

    private final String partDimension;

    private final RuleDto ruleDto;

    private final IModelCacheHelper modelCache;

    private final String[] dimensionNums;

    private final Dataset dataSet;

    private final Map<String, Map<String, Set<String>>> collect = new HashMap<>(16);

    public Evaluator(String partDimension, RuleDto ruleDto, IModelCacheHelper modelCache, String[] dimensionNums,
                     Dataset dataSet) {
        this.partDimension = partDimension;
        this.ruleDto = ruleDto;
        this.modelCache = modelCache;
        this.dimensionNums = dimensionNums;
        this.dataSet = dataSet;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    /**
     * Numbers of the dataset's dimensions.
     */
    public String[] getDimensionNum() {
        return dimensionNums;
    }

    public Dataset getDataSet() {
        return dataSet;
    }

    /**
     * Records the range a member operand worked out for the current slice.
     */
    public void addCollect(String memberKey, Map<String, Set<String>> range) {
        collect.put(memberKey, range);
    }

    public Map<String, Map<String, Set<String>>> getCollect() {
        return collect;
    }

    /**
     * Forgets the ranges of the previous slice.
     */
    public void clearCollect() {
        collect.clear();
    }

    @Override
    public String toString() {
        return "Evaluator{rule=" + ruleDto + ", partDimension=" + partDimension + '}';
    }
}
