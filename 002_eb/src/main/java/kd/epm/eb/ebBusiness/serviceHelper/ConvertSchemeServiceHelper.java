/*
 * Works out currency conversion settings for an organization in a model. getOrgConvertPath pairs
 * the organization's own currency member with its parent organization's currency member, giving a
 * child-to-parent path, when the org rate record asks for automatic conversion and the two
 * currencies differ. getBaseConvertFormula reads the model's base conversion formula choices and
 * falls back to enum defaults.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.ebcommon.common.PairList;
import kd.epm.eb.common.ebcommon.common.enums.ConvertFormulaEnum;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.ebBusiness.convert.query.BaseConvertFormula;
import kd.epm.eb.ebBusiness.convert.query.ExchangeQueryService;

public class ConvertSchemeServiceHelper {

    /**
     * 取组织的合并币种信息
     */
    public static PairList<Long, String> getOrgConvertPath(Object modelId, Object sceneId, Object orgId, Object fyId, Long periodId) {

        // Every id arrives as an Object and is parsed through toString, so each must be a non-null
        // decimal number.
        Long orgid = Long.valueOf(orgId.toString());
        Long fyid = Long.valueOf(fyId.toString());
        Long periodid = Long.valueOf(periodId.toString());

        // The isautoconvert flag of the organization's rate record decides whether a path is built
        // at all.
        boolean isautoconvert = (boolean) ExchangeQueryService.queryOrgRate(Long.parseLong(modelId.toString())
                        , Long.parseLong(orgId.toString())
                        , Long.parseLong(sceneId.toString())
                        , Long.parseLong(fyId.toString())
                        , periodid
                ).get("isautoconvert");

        return getOrgConvertPath(modelId, orgid, fyid, periodid, isautoconvert);
    }


    /**
     * Builds the path in a fixed order: own currency first, parent currency second. Each currency
     * is looked up as an epm_currencymembertree member of the model by its currency number.
     */
    public static PairList<Long, String> getOrgConvertPath(Object modelId, Long orgId, Long yearId, Long periodId,boolean isautoconvert) {

        PairList<Long, String> path = new PairList<Long, String>();
        if(isautoconvert) {
            // 汇率路径 必然是子->父
            // 当前组织本位币   汇率是  本位币->父级组织
            DynamicObject org = OrgCurrencyServiceHelper.getOrgModelAndCurrency(orgId, yearId, periodId);
            DynamicObject currencyEC = BusinessDataServiceHelper.loadSingleFromCache("epm_currencymembertree"
                    , new QFBuilder().add("model","=",modelId).add("number","=",org.getString("currency.number")).toArray());
            path.addPair(currencyEC.getLong("id"), currencyEC.getString("number"));
            // 增加父组织财币转换
            DynamicObject perant = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(orgId, yearId, periodId);
            if (perant.getString("currency.number") != null) {
                DynamicObject currencyPC = BusinessDataServiceHelper.loadSingleFromCache("epm_currencymembertree"
                        , new QFBuilder().add("model","=",modelId).add("number","=",perant.getString("currency.number")).toArray());
                // Only a parent with a different currency adds a second pair and returns; with the
                // same currency there is no conversion step.
                if(!currencyEC.getString("number").equals(currencyPC.getString("number"))){
                    path.addPair(currencyPC.getLong("id"), currencyPC.getString("number"));
                    return path;
                }
            }
        }
        // Reached when automatic conversion is off, when the parent has no currency number, or
        // when both currencies match.
        path.toList().clear();
        return path;
    }


    public static BaseConvertFormula getBaseConvertFormula(long modelId, long scenarioId) {


        BaseConvertFormula bcf = new BaseConvertFormula();
        QFBuilder builder = new QFBuilder();
        builder.add("model","=", Long.valueOf(modelId));
        builder.add("scenario","=", 0);
        // Reads this model's record with scenario 0 and takes its three integer formula choices.
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("eb_basecvtformula","id, balance, profitloss, rights", builder.toArray());
        if (object != null) {
            bcf.setBalance(object.getInt("balance"));
            bcf.setProfitloss(object.getInt("profitloss"));
            bcf.setRights(object.getInt("rights"));
        } else {
            // With no stored record, the first option of each formula group in ConvertFormulaEnum
            // is used.
            bcf.setBalance(ConvertFormulaEnum.BALANCE1.index);
            bcf.setProfitloss(ConvertFormulaEnum.PROFITLOSS1.index);
            bcf.setRights(ConvertFormulaEnum.RIGHTS1.index);
        }
        return bcf;
    }


}
