/*
 * Fills a slice of the "entryentity1" grid rows with analysis results, converting amounts into the
 * display unit and marking budget cells whose member combination appears in the adjustment map.
 * Each instance handles the key positions from startIndex up to but not including endIndex, takes
 * its source data from the shared FillRowValueParameter and writes the cells through the form
 * model. Dimension columns get a member id, display text and member property values, while measure
 * columns get values divided by ten to the power of the unit. The latch is counted down in a
 * finally block, so a waiting caller is released even when the task fails.
 */
package kd.epm.eb.business.executeanalyse.runtask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;

public class FillRowValueTask implements Runnable {

    private IFormView formView = null;
    private FillRowValueParameter fillRowValueParameter = null;
    /**
     * Half-open range of positions into the parameter's insert key list and new-row array, not
     * grid row numbers.
     */
    private int startIndex = 0;
    private int endIndex = 0;
    private CountDownLatch countDownLatch = null;
    private int curThreadIndex = 0;
    /**
     * Passed unchanged to getDimMemberShowValue when the display text of a dimension member is
     * built.
     */
    private int baseLevel = 0;

    private static final Log log = LogFactory.getLog(FillRowValueTask.class);

    public FillRowValueTask(IFormView formView, FillRowValueParameter fillRowValueParameter,
                            CountDownLatch countDownLatch, int startIndex, int endIndex, int curThreadIndex, int baseLevel) {
        this.formView = formView;
        this.fillRowValueParameter = fillRowValueParameter;
        this.countDownLatch = countDownLatch;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.curThreadIndex = curThreadIndex;
        this.baseLevel = baseLevel;
    }

    @Override
    public void run()
    {
        try {
            Map<String, List<PropertyObj>> dimProperties = fillRowValueParameter.getDimProperties();
            IModelCacheHelper modelCacheHelper = fillRowValueParameter.getModelCacheHelper();
            List<String> colKeyList = fillRowValueParameter.getColKeyList();
            List<String> rowDimKeys = fillRowValueParameter.getRowDimKeys();
            Map<String, Map<String, String>> hasAdjustMemberMap = fillRowValueParameter.getHasAdjustMemberMap();
            MemberShowType showType = fillRowValueParameter.getShowType();
            ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
            Long modelId = modelCacheHelper.getModelobj().getId();
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
            // Worked out once per task and used as the decimal places for every scaled amount this
            // task writes.
            int scale = getCurMetricScale();

            DataEntityPropertyCollection properties = null;
            for (int i = startIndex; i < endIndex; i++)
            {
                String insertKey = fillRowValueParameter.getInsertEntryKeys().get(i);

                // Maps key position i to the grid row created for it, so the key list and the grid
                // row order may differ.
                int newEntryRow = fillRowValueParameter.getNewEntryRows()[i];
                DynamicObject rowEntity = formView.getModel().getEntryRowEntity("entryentity1", newEntryRow);

                // Read from the first row only and reused, because every row of the same entry
                // shares one entity type.
                if (properties == null)
                {
                    properties = rowEntity.getDataEntityType().getProperties();
                }

                // May be null when the key has no data; dimension columns then take their member
                // from the key itself, and measure columns are left empty.
                Object[] insertValues = fillRowValueParameter.getAnalyseDataMap().get(insertKey);
                List<String>  budgetCols = new ArrayList<>(16);
                Map<String, String> rowMemberMap = new HashMap<>(16);
                AnalyseColTypeGroup analyseColTypeGroup = fillRowValueParameter.getAnalyseColTypeGroup();
                for (int j = 0; j < colKeyList.size(); j++)
                {
                    String controlKey = colKeyList.get(j);

                    Object insertValue = null;
                    if (insertValues != null)
                    {
                        insertValue = insertValues[j];
                    }
                    if (properties == null)
                    {
                        continue;
                    }
                    String realKey = fillRowValueParameter.getColKeys().get(controlKey);
                    if (AnalyseBudgetQueryService.getInstance().isDimensionCol(realKey,modelCacheHelper))
                    {
                        String memberNumber;
                        //插入值为空时，如果本列为维度需要取本行的值
                        if (insertValue != null)
                        {
                            memberNumber = insertValue.toString();
                        }
                        else
                        {
                            // The key's "!"-separated segment j is taken as the member, so the key
                            // segments must follow colKeyList order; for "A!B" and j = 1 the
                            // member number is "B".
                            String[] split = insertKey.split("!");
                            memberNumber = split[j];
                        }
                        Member member = modelCacheHelper.getMember(realKey,memberNumber);
                        // The column holds the member id as a string, and the "_text" twin column
                        // holds the text built for the current show type.
                        rowEntity.set(controlKey,member.getId().toString());
                        StringBuilder showValue = new StringBuilder();
                        int level = instance.getDimMemberShowValue(member,fillRowValueParameter, realKey,showType,showValue,baseLevel);
                        rowEntity.set(controlKey+"_text",showValue.toString());
                        rowMemberMap.put(realKey,memberNumber);
                        // A level of 0 leaves spec_level_count as it was; any other level
                        // overwrites it, so the last dimension column with a level wins.
                        if (level != 0) {
                            rowEntity.set("spec_level_count", String.valueOf(level));
                        }
                        if (dimProperties != null)
                        {
                            List<PropertyObj> propertyObjs = dimProperties.get(realKey);
                            if (CollectionUtils.isEmpty(propertyObjs))
                            {
                                continue;
                            }
                            for (PropertyObj propertyObj : propertyObjs)
                            {
                                String propertyControlKey = "rowdimprop_" + propertyObj.getId();
                                // Properties with no matching "rowdimprop_" column in the grid are
                                // skipped, so adding a property column is enough to have it
                                // filled.
                                if (!properties.containsKey(propertyControlKey)) {
                                    continue;
                                }
                                CustomPropertyValue propertyValue = memberPropCache.getPropertyValueByMemNumber(realKey,
                                        propertyObj.getNumber(),
                                        memberNumber);
                                if (propertyValue == null)
                                {
                                    continue;
                                }
                                String dimPropShowValue = instance.getDimPropShowValue(propertyValue,showType);
                                rowEntity.set(propertyControlKey,dimPropShowValue);
                            }
                        }
                    }
                    else if(controlKey.startsWith("entryentity")
                            && properties.get(controlKey) != null
                            && insertValue != null)
                    {
                        AnalysePreColType preColType = AnalysePreColType.getColByNumber(realKey);
                        Object toInsertValue = insertValue;
                        int unit = fillRowValueParameter.getUnit();
                        // Integers become decimals so that even the cases stored without scaling
                        // hold a decimal value.
                        if (insertValue instanceof Integer) {
                            toInsertValue = ConvertUtils.toDecimal(insertValue);
                        }
                        // Budget-to-actual rates are ratios, so they are stored without any unit
                        // division.
                        if(AnalysePreColType.BUD_ACT_RATE == preColType){
                            rowEntity.set(controlKey,toInsertValue);
                        }
                        else if (preColType == null) {
                            // Columns without a preset type are scaled only when they are formula
                            // columns with a known formula id; in every other case the raw value
                            // is stored.
                            if (analyseColTypeGroup == null) {
                                rowEntity.set(controlKey, toInsertValue);
                                continue;
                            }
                            List<String> formulaCols = analyseColTypeGroup.getFormulaCols();
                            if (formulaCols == null || !formulaCols.contains(controlKey)){
                                rowEntity.set(controlKey, toInsertValue);
                                continue;
                            }
                            Long formulaId = analyseColTypeGroup.getFormulaMap().get(controlKey);
                            if (formulaId == null) {
                                rowEntity.set(controlKey, toInsertValue);
                                continue;
                            }
                            SchemeColSetting schemeColSetting = fillRowValueParameter.getColSettingMap().get(formulaId);
                            String formula = schemeColSetting.getFormula();
                            Map<String,String> formulaMap = SerializationUtils.fromJsonString(formula, Map.class);
                            String fm = formulaMap.get("fm");
                            // Percentage formulas give ratios, so, like rates, they skip the unit
                            // division.
                            if (fm.endsWith("%")) {
                                rowEntity.set(controlKey, toInsertValue);
                                continue;
                            }
                            BigDecimal bigDecimal = ConvertUtils.toDecimal(toInsertValue);
                            // With unit 3, scale 2 and value 12345 this stores 12345 / 1000 =
                            // 12.345, which rounds half-up to 12.35.
                            rowEntity.set(controlKey, bigDecimal.divide(BigDecimal.TEN.pow(unit), scale, BigDecimal.ROUND_HALF_UP));
                        }else {
                            // Budget columns are collected so the adjustment check after the
                            // column loop can test only these cells.
                            if (AnalysePreColType.BUDGET == preColType) {
                                budgetCols.add(controlKey);
                            }
                            BigDecimal bigDecimal = ConvertUtils.toDecimal(toInsertValue);
                            rowEntity.set(controlKey, bigDecimal.divide(BigDecimal.TEN.pow(unit), scale, BigDecimal.ROUND_HALF_UP));
                        }
                    }
                }
                // Failures in adjustment marking are logged and caught here, so the values already
                // written for this row stay and the next row is still processed.
                try {
                    // 标记已作出过调整的单元格
                    if (!hasAdjustMemberMap.isEmpty()) {
                        for (String budgetCol : budgetCols) {
                            String colMember = analyseColTypeGroup.getColMemberMap().get(budgetCol);
                            // The lookup key is the column's member followed by each row
                            // dimension's member number, each part ending in "!"; for column
                            // member C and row members X and Y it is "C!X!Y!".
                            StringBuilder memKey = new StringBuilder(fillRowValueParameter.getColKeys().get(colMember));
                            memKey.append("!");
                            for (String rowDimKey : rowDimKeys) {
                                memKey.append(modelCacheHelper.getMember(rowDimKey, rowMemberMap.get(rowDimKey)).getNumber()).append("!");
                            }
                            if (hasAdjustMemberMap.containsKey(memKey.toString())) {
                                // Marked cells are grouped under key position i, not the grid row
                                // number, in a map shared with the caller.
                                List<String> cols = fillRowValueParameter.getRedRolCols().computeIfAbsent(i,e -> new ArrayList<>());
                                cols.add(budgetCol);
                            }
                        }
                    }
                }catch (Exception e){
                    log.error(CommonServiceHelper.getStackTraceStr(e));
                }
            }
        }
        catch (Exception e)
        {
            // Any other failure stops the rest of this task's range; only the stack frames are
            // logged, together with the thread index.
            String errInfo = "fillRowValueProPool-%s: %s";
            log.error(String.format(errInfo, curThreadIndex, Arrays.toString(e.getStackTrace())));
        }
        finally
        {
            // Counting down in finally means a caller waiting on the latch is never left waiting
            // for this task.
            countDownLatch.countDown();
        }

    }

    /**
     * Decimal places come from the query parameters and the metric display setting held in the
     * shared parameter.
     */
    private int getCurMetricScale(){
        return ExecuteAnalyseUtil.getInstance().getMetricScale(fillRowValueParameter.getQueryParam(), fillRowValueParameter.getMetricDisplay());
    }

}
