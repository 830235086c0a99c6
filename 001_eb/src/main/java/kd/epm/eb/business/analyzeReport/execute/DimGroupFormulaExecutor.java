/*
 * Computes a formula group's value from the values of the other groups it references. execute runs
 * each referenced group through the context's group map, collects the results by group id and
 * hands them to the parsed formula tree. The calculation precision comes from the data format,
 * which must be set. The result is returned as a FORMULA-type value with the unit flag on. select
 * passes the selection step on to every referenced group, so their dimensions are included in the
 * query.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.constants.LogicOperationEnum;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupDataFormat;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.analysereport.pojo.formula.FormulaNode;
import kd.epm.eb.common.utils.CommonServiceHelper;

/**
 * @Description: 公式分组执行器
 */
public class DimGroupFormulaExecutor implements IDimGroupExecutor{
    private static final Log log = LogFactory
            .getLog(DimGroupFormulaExecutor.class);

    private String formulaName;

    /**
     * 公式引用的分组ID
     */
    private List<Long> refDimGroupIds;

    /**
     * 公式解析后的最终结果
     */
    private FormulaNode formulaNode;
    //数据格式
    private DimGroupDataFormat dimGroupDataFormat;

    /**
     * Starts with an empty reference list, so a formula with no references evaluates over an empty
     * value map.
     */
    public DimGroupFormulaExecutor() {
        refDimGroupIds = new ArrayList<>(16);
    }

    @Override
    public DimGroupResult execute(DimGroupExecContext context) {
        // Holds each referenced group's result under its group id, for the formula tree to read.
        Map<Long, DimGroupResult> dimGroupValues = new HashMap<>(16);

        // 执行分组Map
        Map<Long, IDimGroupExecutor> memberGroupMap = context.getMemberGroupMap();
        // Each referenced id must be present in the context's group map. A referenced formula
        // group runs its own execute here, so nested formulas are evaluated depth-first.
        for (Long refDimGroupId : refDimGroupIds) {
            dimGroupValues.put(refDimGroupId,
                    memberGroupMap.get(refDimGroupId).execute(context));
        }

        DimGroupDataFormat dimGroupDataFormat = getDimGroupDataFormat();
        // The data format sets the calculation precision, so a missing format stops evaluation
        // with a business exception that names the formula.
        if (dimGroupDataFormat == null) {
            throw new KDBizException(ResManager.loadResFormat("公式节点%1的数据格式获取失败，请检查。",
                    "DimGroupFormulaExecutor_0", "epm-eb-business", getFormulaName()));
        }

        int calDigit = dimGroupDataFormat.getDigit();
        // Rate formats calculate with two extra decimals; for example a digit of 2 gives a
        // calculation precision of 4.
        if (DataFormatTypeEnum.RATE == dimGroupDataFormat.getDataFormat()) {
            calDigit = calDigit + 2;
        }

        DimGroupResult result = new DimGroupResult();
        FormulaNode formulaNode = getFormulaNode();
        // PLUS is passed as the operator for the root node, and the computed value is written into
        // result.
        formulaNode.calculate(dimGroupValues, result, LogicOperationEnum.PLUS, calDigit);
        // The final value is rewrapped with the unit flag set and the format attached, and is
        // marked so its rate digits may be adjusted later.
        DimGroupResult dimGroupResult = new DimGroupResult(result.getResult(), true,DimGroupTypeEnum.FORMULA, dimGroupDataFormat);
        dimGroupResult.setNeedChangeRateDigit(true);

        CommonServiceHelper.handleLogBySign(log,"formulaNode",formulaNode::toString, DimGroupExecutor.class.getSimpleName(),"formulaNode");
        CommonServiceHelper.handleLogBySign(log,"formulaResult",dimGroupResult::toString, DimGroupExecutor.class.getSimpleName(),"executeFormulaResult");
        return dimGroupResult;
    }

    /**
     * Calls the two-argument select for each referenced group id in list order, so the referenced
     * groups' dimensions are registered in the same selection context.
     */
    @Override
    public void select(DatasetSelContext selContext) {
        // 找到所有执行器中的指标 + 维度
        for (Long dimGroupId : getRefDimGroupIds()) {
            // 调用所有执行器的select方法
            select(dimGroupId, selContext);
        }
    }

    public String getFormulaName() {
        return formulaName;
    }

    public void setFormulaName(String formulaName) {
        this.formulaName = formulaName;
    }

    public List<Long> getRefDimGroupIds() {
        return refDimGroupIds;
    }

    public void setRefDimGroupIds(List<Long> refDimGroupIds) {
        this.refDimGroupIds = refDimGroupIds;
    }

    public FormulaNode getFormulaNode() {
        return formulaNode;
    }

    public void setFormulaNode(FormulaNode formulaNode) {
        this.formulaNode = formulaNode;
    }

    public DimGroupDataFormat getDimGroupDataFormat() {
        return dimGroupDataFormat;
    }

    public void setDimGroupDataFormat(DimGroupDataFormat dimGroupDataFormat) {
        this.dimGroupDataFormat = dimGroupDataFormat;
    }
}
