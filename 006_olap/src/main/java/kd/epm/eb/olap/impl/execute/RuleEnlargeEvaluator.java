package kd.epm.eb.olap.impl.execute;

import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * Context for finding the dimensions along which a rule's right side enlarges the data: the rule,
 * the dimensions of the dataset its left side writes to, and the model.
 */
public class RuleEnlargeEvaluator {

    private final RuleDto ruleDto;

    private final Set<String> dimNumbers;

    private final IModelCacheHelper modelCache;

    public RuleEnlargeEvaluator(RuleDto ruleDto, Set<String> dimNumbers, IModelCacheHelper modelCache) {
        this.ruleDto = ruleDto;
        this.dimNumbers = dimNumbers;
        this.modelCache = modelCache;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public Set<String> getDimNumbers() {
        return dimNumbers;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }
}
