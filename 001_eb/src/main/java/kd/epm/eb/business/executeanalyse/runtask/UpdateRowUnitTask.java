/*
 * Converts the amounts in a range of "entryentity1" grid rows to a new unit, taking the raw values
 * again from the analysis data instead of the values already shown. For each row it rebuilds the
 * data key from the member numbers held in the row's dimension controls, reads that key's value
 * array and rewrites every scalable "entryentity_" column. Totals, dimension columns, rates and
 * rate or percentage formulas are left untouched. The latch is counted down in finally so the
 * caller is released whether the slice succeeds or fails.
 */
package kd.epm.eb.business.executeanalyse.runtask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.UpdateRowUnitParameter;
import kd.epm.eb.common.utils.ConvertUtils;

public class UpdateRowUnitTask implements Runnable {

    private IFormView formView = null;
    private int startIndex = 0;
    private int endIndex = 0;
    private CountDownLatch countDownLatch = null;
    /**
     * Shared by all slices; it supplies the raw data, column mappings, unit and scale inputs.
     */
    private final UpdateRowUnitParameter updateRowUnitParameter;
    private int curThreadIndex = 0;
    private static final Log log = LogFactory.getLog(UpdateRowShowTypeTask.class);

    public UpdateRowUnitTask(IFormView formView, CountDownLatch countDownLatch,
                             UpdateRowUnitParameter updateRowUnitParameter, int startIndex, int endIndex, int curThreadIndex) {
        this.formView = formView;
        this.countDownLatch = countDownLatch;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.curThreadIndex = curThreadIndex;
        this.updateRowUnitParameter = updateRowUnitParameter;
    }

    @Override
    public void run() {
        try {
            Map<String, Object[]> analyseDataMap = updateRowUnitParameter.getAnalyseDataMap();
            List<String> colKeyList = updateRowUnitParameter.getColKeyList();

            // The range is half-open and holds grid row numbers.
            for (int i = startIndex; i < endIndex; i++) {
                DynamicObject rowEntity = formView.getModel().getEntryRowEntity("entryentity1", i);
                List<String>  rowMembers = new ArrayList<>(16);
                // 构建insertEntryKey
                for (String rowControlKey : updateRowUnitParameter.getRowControlKeys()) {
                    String memberIdStr = rowEntity.getString(rowControlKey);
                    Long memberId = ConvertUtils.toLong(memberIdStr);
                    String dimKey = updateRowUnitParameter.getColKeys().get(rowControlKey);
                    if (dimKey == null) {
                        continue;
                    }
                    Member member = updateRowUnitParameter.getModelCacheHelper().getMember(dimKey, memberId);
                    if (member == null) {
                        continue;
                    }
                    rowMembers.add(member.getNumber());
                }
                String insertEntryKey = String.join("!", rowMembers);

                Object[] data = analyseDataMap.get(insertEntryKey);
                // Rows whose key has no data are left with their current values.
                if (data == null) {
                    continue;
                }

                for (Map.Entry<String, String> colKey : updateRowUnitParameter.getColKeys().entrySet()) {
                    String key = colKey.getKey();
                    String value = colKey.getValue();
                    if (!key.startsWith("entryentity_")){
                        continue;
                    }
                    if (ExecuteAnalyseUtil.getInstance().isAmountTotalColType(value)){
                        continue;
                    }
                    //过滤维度列的单位转换
                    if (AnalyseBudgetQueryService.getInstance().isDimensionCol(value,updateRowUnitParameter.getModelCacheHelper())){
                        continue;
                    }

                    AnalysePreColType preColType = AnalysePreColType.getColByNumber(value);
                    if (AnalysePreColType.BUD_ACT_RATE == preColType) {
                        continue;
                    }
                    // A final scale of -1 means no rounding after the division; this applies to
                    // formula columns without a setting and to percentage formulas.
                    int finalScale = -1;
                    if (preColType == null) {
                        SchemeColSetting setting = getCurFormulaSetting(value);
                        if (setting != null) {
                            // 过滤比率公式列
                            if (ExecuteAnalyseUtil.getInstance().isRateFormula(setting)) {
                                continue;
                            }
                            finalScale = getScaleFromSetting(setting);
                        }
                    } else {
                        finalScale = getCurMetricScale();
                    }

                    // 获取data对应的值
                    int index = colKeyList.indexOf(key);
                    if (index == -1) {
                        log.error("UpdateRowUnitTask -- error: " + key + " " + colKeyList.toString());
                        continue;
                    }
                    Object fieldValue = data[index];
                    // 转换单位并赋值
                    BigDecimal bigDecimal = ConvertUtils.toDecimal(fieldValue);
                    // Null and zero values are not written, so those cells keep whatever value
                    // they had.
                    if (bigDecimal != null && BigDecimal.ZERO.compareTo(bigDecimal) != 0) {
                        int unitAbs = updateRowUnitParameter.getUnit();
                        int scale = bigDecimal.scale();
                        // Raising the scale first keeps every digit in the division: 12345.6 with
                        // unit 3 becomes 12345.6000, then 12.3456, and with a final scale of 2 it
                        // becomes 12.35.
                        bigDecimal = bigDecimal.setScale(scale + unitAbs,BigDecimal.ROUND_HALF_UP);
                        bigDecimal = bigDecimal.divide(BigDecimal.TEN.pow(unitAbs),BigDecimal.ROUND_HALF_UP);
                        if (finalScale != -1) {
                            fieldValue = bigDecimal.setScale(finalScale, BigDecimal.ROUND_HALF_UP);
                        } else {
                            fieldValue = bigDecimal;
                        }
                        rowEntity.set(key,fieldValue);
                    }
                }

            }
        }
        catch (Exception e)
        {
            String errInfo = "updateRowUnitProPool-%s: %s";
            log.error(String.format(errInfo, curThreadIndex, Arrays.toString(e.getStackTrace())));
        }
        finally
        {
            countDownLatch.countDown();
        }
    }

    /**
     * 获取当前的计算公式的设置
     */
    private SchemeColSetting getCurFormulaSetting(String fieldKey) {
        // Only keys of the form "formula" followed by a numeric setting id resolve to a setting;
        // any other key returns null.
        if (!fieldKey.startsWith("formula")) {
            return null;
        }
        String colId = fieldKey.replace("formula", "");
        return updateRowUnitParameter.getColSettingMap().get(Long.parseLong(colId));
    }


    /**
     * The formula JSON's "fm" pattern gives the scale; a pattern ending in "%" returns -1 so the
     * value is not rounded.
     */
    private int getScaleFromSetting(SchemeColSetting schemeColSetting){
        String formula = schemeColSetting.getFormula();
        Map<String,String> formulaMap = SerializationUtils.fromJsonString(formula, Map.class);
        String fm = formulaMap.get("fm");
        if (fm.endsWith("%")) {
            return -1;
        }
        return ExecuteAnalyseUtil.getInstance().getScaleByFm(fm);
    }

    /**
     * Uses the same metric scale rule as the fill task, taken from the query parameters and the
     * metric display setting.
     */
    private int getCurMetricScale(){
        return ExecuteAnalyseUtil.getInstance().getMetricScale(updateRowUnitParameter.getQueryParam(), updateRowUnitParameter.getMetricDisplay());
    }
}
