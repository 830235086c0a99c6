/*
 * Decides whether the report sheet is locked read-only, using the constructor flags and the
 * process and audit-trail members currently chosen in the spread filter. checkIsOnlyRead returns
 * true when the sheet is locked. It tests the view, CSTE and CWP flags first, then splits by leaf
 * versus summary form. The currency type from getCur changes the answer only for summary forms.
 * getCur compares the form's currency member with the base currency and with a conversion path
 * built from the selected scenario, entity, year and period.
 */
package kd.epm.eb.budget.formplugin.report.style;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.AbstractMultiReportPlugin;
import kd.epm.eb.budget.formplugin.util.SpreadMemUtil;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.PairList;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.ebBusiness.serviceHelper.ConvertSchemeServiceHelper;

public class LockSheetLogic {
    public static final String LOCKSHEET = "locksheet";

    /**
     * 插件
     */
    private AbstractMultiReportPlugin pulgin;

    /**
     * 当前选择维度
     */
    private Map<DimTypesEnum, Object> map;

    /**
     * 本位币
     */
    private DynamicObject orgCurrency;

    /**
     * 是否是明细分录表
     */
    private boolean isLeaf;

    /**
     * 是否是视图录入
     */
    private boolean isView;


    /**
     * When set, the sheet is editable only for process CSTE with audit trail EntityInput; every
     * other pair locks it.
     */
    private boolean isCSTE;

    /**
     * When set and neither the view nor the CSTE flag is set, the sheet is always editable.
     */
    private boolean isCWP;

    /**
     * 构建锁定表逻辑函数
     */
    public LockSheetLogic(AbstractMultiReportPlugin pulgin,
                          Map<DimTypesEnum, Object> map,
                          DynamicObject orgCurrency,
                          boolean isLeaf,
                          boolean isCSTE,
                          boolean isCWP,
                          boolean isView) {
        this.pulgin = pulgin;
        this.map = map;
        this.orgCurrency = orgCurrency;
        this.isLeaf = isLeaf;
        this.isCSTE = isCSTE;
        this.isCWP = isCWP;
        this.isView = isView;
    }

    /**
     * 是否仅仅只读
     */
    public boolean checkIsOnlyRead() {
        //视图录入单独的过滤条件
        if(isView){
            return true;
        }

        // Both values come from the spread filter. If either is empty, the leaf and summary
        // branches below leave the sheet editable.
        String process = SpreadMemUtil.getMemFromFilter(pulgin.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
        String audittrial = SpreadMemUtil.getMemFromFilter(pulgin.getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        if(isCSTE){
            if("CSTE".equals(process) && "EntityInput".equals(audittrial)){
                return false;
            }else {
                return true;
            }
        }
        if(isCWP){
            return false;
        }
        // Computed before the leaf check, though only the summary branch uses it. A null result,
        // when the form has no currency member, falls into the non-EC branch.
        CurType ct = getCur();

        //明细表
        if(isLeaf){
            // Example: process IRpt with audit trail EntityInput is editable, while IRpt with
            // ATTotal reaches the final return and is locked.
            if(("IRpt".equals(process) && "EntityInput".equals(audittrial)) || ("CWP".equals(audittrial))){
                return false;
            }
            if(StringUtils.isEmpty(process) || StringUtils.isEmpty(audittrial)){
                return false;
            }
            return true;
        }
        // 汇总表
        else{
            if(("CWP".equals(audittrial))){
                return false;
            }
            // With EC, process CS is also editable under audit trail ATTotal. Any other currency
            // type, null included, allows CS only with EntityInput.
            if(CurType.EC == ct){
                if("CS".equals(process) && "EntityInput".equals(audittrial)){
                    return false;
                }
                if("CS".equals(process) && "ATTotal".equals(audittrial)){
                    return false;
                }
                if(StringUtils.isEmpty(process) || StringUtils.isEmpty(audittrial)){
                    return false;
                }
                return true;
            }else {
                if("CS".equals(process) && "EntityInput".equals(audittrial)){
                    return false;
                }
                if(StringUtils.isEmpty(process) || StringUtils.isEmpty(audittrial)){
                    return false;
                }
                return true;
            }

        }
    }

    private CurType getCur() {
        // The property is read only if the form's entity type declares it, so forms without it
        // make getCur return null.
        DynamicObject currency = pulgin.getView().getModel().getDataEntity().getDataEntityType().getProperties().containsKey("epm_currencymembertree")
                ? pulgin.getView().getModel().getDataEntity().getDynamicObject("epm_currencymembertree")
                : null;
        if (currency != null) {
            String cuNumber = currency.getString("number");
            // orgCurrency must be non-null whenever the form has a currency member.
            String orgCurNum = orgCurrency.getString("number");
            // 当前币别是EC
            if ("EC".equals(cuNumber)) {
                return CurType.EC;
            }
            // A number equal to the base currency skips this block and is treated as EC.
            if (!cuNumber.equals(orgCurNum)) {
                // The period member must parse as a Long through toString, or valueOf throws
                // NumberFormatException.
                PairList<Long, String> cvtPath = ConvertSchemeServiceHelper.getOrgConvertPath(pulgin.getModelId(),
                        map.get(DimTypesEnum.SCENARIO), map.get(DimTypesEnum.ENTITY), map.get(DimTypesEnum.YEAR),
                        Long.valueOf(map.get(DimTypesEnum.PERIOD).toString()));
                List<Pair<Long, String>> cvtlist = cvtPath.toList();
                if(cvtlist.size()>0){
                    cvtlist.remove(0);
                }
                // Example: with path pairs whose p2 values are USD and HKD, currency HKD gives
                // INPATHPC and EUR gives NOTINPATHPC; a currency numbered PC always counts as in
                // the path.
                boolean isCvtCurreny = "PC".equals(currency.getString("number")) ||
                        cvtPath.toList().stream().anyMatch(p -> p.p2.equals(currency.getString("number")));
                if(isCvtCurreny){
                    return CurType.INPATHPC;
                }else {
                    return CurType.NOTINPATHPC;
                }
            }
            return CurType.EC;
        }

        return null;
    }

    /**
     * Currency categories that affect only the summary-form branch of checkIsOnlyRead.
     */
    enum CurType{
        EC,
        INPATHPC,
        NOTINPATHPC;
    }
}
