package kd.epm.eb.business.examinev2;

import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.examine.domain.ExamineDto;

/**
 * Context for collecting the members a check formula refers to: the check, its main dataset, the
 * model cache, the variable values, and whether the node being visited is the root.
 */
public class FillEnvironment {

    private boolean top = true;

    private boolean checkItem = true;

    private Long mainDataSetId;

    private IModelCacheHelper modelCache;

    private ExamineDto examineDto;

    private Map<String, Map<String, String>> varValues;

    public FillEnvironment() {
    }

    public FillEnvironment(ExamineDto examineDto, Long mainDataSetId, IModelCacheHelper modelCache,
            Map<String, Map<String, String>> varValues) {
        this.examineDto = examineDto;
        this.mainDataSetId = mainDataSetId;
        this.modelCache = modelCache;
        this.varValues = varValues;
    }

    public boolean isTop() {
        return top;
    }

    /**
     * The same context one level down the formula tree.
     */
    public FillEnvironment pushTop() {
        FillEnvironment child = new FillEnvironment(examineDto, mainDataSetId, modelCache, varValues);
        child.top = false;
        child.checkItem = this.checkItem;
        return child;
    }

    public Long getMainDataSetId() {
        return mainDataSetId;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public boolean isCheckItem() {
        return checkItem;
    }

    public void setCheckItem(boolean checkItem) {
        this.checkItem = checkItem;
    }

    public ExamineDto getExamineDto() {
        return examineDto;
    }

    public Map<String, Map<String, String>> getVarValues() {
        return varValues;
    }
}
