/*
 * Resolves an organization's base currency as it stands on a date, usually the last date of a year
 * and period from PeriodUtils. Each date-aware lookup first queries epm_entitymembertree for a
 * currency change record in effect on that date: effective on or before it, and expiring on or
 * after it or never. When such a record matches, its currency is copied over the org's currency
 * fields. When nothing matches, the lookup queries again without the date filters and keeps the
 * org's plain currency. getCurrencyDyn then turns a currency number plus the org's model into an
 * epm_currencymembertree member.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.util.PeriodUtils;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;

/**
 * 获取组织本位币通用方法
 */
public class OrgCurrencyServiceHelper {

    /**
     * Shared filters for a change record with no expiry date; every expiry filter ORs one of these
     * in, so an open-ended record counts as in effect on any date after its start.
     */
    private static QFilter expdateNullQf     = new QFilter("currencychangerds.currencyexpdate", "is null", null);
    private static QFilter pExpdateNullQf     = new QFilter("parent.currencychangerds.currencyexpdate", "is null", null);

    /**
     * Resolves the org as of the period's last date and throws a localized KDBizException only
     * when no org row comes back; the currency member lookup itself does not throw here.
     */
    public static DynamicObject getCurrencyDynByIdThrow(Long orgId, String yearNum, Long periodId) {
        DynamicObject org = getOrgModelAndCurrency(orgId, yearNum, periodId);

        if (org == null) {
            throw new KDBizException(ResManager
                    .loadKDString("该组织可能已被删除，请重新打开报表", "OrgCurrencyServiceHelper_0", "epm-eb-spread", new Object[0]));
        }

        DynamicObject currency = getCurrencyDyn(org);

        return currency;
    }

    /* 允许无币别信息，返回null，不抛异常 */
    public static DynamicObject getCurrencyDynById(Long orgId, String yearNum, Long periodId) {
        // Same path as the throwing overload, but a missing org gives null instead of an
        // exception.
        DynamicObject org = getOrgModelAndCurrency(orgId, yearNum, periodId);
        if (org == null) {
            return null;
        }

        DynamicObject currency = getCurrencyDyn(org);

        return currency;
    }

    public static DynamicObject getCurrencyDynByIdThrow(Long orgId, Long yearId, Long periodId) {
        // Loads the year member from cache only to read its number, then delegates to the overload
        // that takes a year number.
        DynamicObject yearDyn = BusinessDataServiceHelper.loadSingleFromCache(yearId, "epm_yearmembertree");
        return getCurrencyDynByIdThrow(orgId, yearDyn.getString("number"), periodId);
    }

    /* 允许无币别信息，返回null，不抛异常 */
    public static DynamicObject getCurrencyDynById(Long orgId, Long yearId, Long periodId) {
        // Same year-number conversion as the throwing variant, delegating to the null-returning
        // overload.
        DynamicObject yearDyn = BusinessDataServiceHelper.loadSingleFromCache(yearId, "epm_yearmembertree");
        return getCurrencyDynById(orgId, yearDyn.getString("number"), periodId);
    }

    public static DynamicObject getParentCurrencyDynByIdThrow(Long orgId, Long yearId, Long periodId) {
        // The row carries the parent's currency under the org's own currency.* names, while model
        // is the org's, so getCurrencyDyn looks up the parent's currency within the org's model.
        DynamicObject org = getParentOrgModelAndCurrency(orgId, yearId, periodId);
        // Orgs at level 3 or deeper are accepted; for level 1 or 2 this throws. Even an accepted
        // org throws when no currency member matches.
        if (org.getInt("level") >= 3) {
            DynamicObject currency = getCurrencyDyn(org);
            if (currency == null) {
                throw new KDBizException(ResManager.loadResFormat("无法查询得到任何币别数据: %1","OrgCurrencyServiceHelper_1", "epm-eb-spread", new Object[]{orgId}));
            }

            return currency;
        } else{
            throw new KDBizException(ResManager.loadResFormat("当前组织的上级组织没有默认币: %1","OrgCurrencyServiceHelper_2", "epm-eb-spread", new Object[]{orgId}));
        }
    }

    public static DynamicObject getTheDateCurrency(Long orgId, Date date) {
        // An org passes only if a change record is in effect on the date: effective date at or
        // before it, and expiry at or after it or empty.
        QFilter idQf = new QFilter("id", "=", orgId);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", date);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", date);
        expdateQf.or(expdateNullQf);
        QFilter[] filters = new QFilter[] { idQf, effdateQf, expdateQf };
        // The currency field is selected under the alias currency.id, so rows from either query
        // below expose currency.id and currency.number.
        String selectFields = "id,number,model,currency currency.id,currency.number";
        DynamicObject org = QueryServiceHelper.queryOne("epm_entitymembertree",
                selectFields + ",currencychangerds.currencyrds.id,currencychangerds.currencyrds.number", filters);

        // Without a change record in effect at the date, the plain currency is read by id only.
        if (org == null) {
            // Without a matching change record, the second query uses only the id filter and
            // returns the org's plain currency.
            org = QueryServiceHelper.queryOne("epm_entitymembertree", selectFields,
                    new QFilter[] { idQf });
        } else {
            // The change record's currency replaces the plain one, so callers read currency.id and
            // currency.number the same way whichever query matched.
            org.set("currency.id", org.get("currencychangerds.currencyrds.id"));
            org.set("currency.number", org.get("currencychangerds.currencyrds.number"));
        }

        return org;
    }

    public static DynamicObjectCollection getTheDateCurrency(Set<Long> orgIds, Date date) {
        // Returns id, model and currency.number for each org in orgIds, filtered by id only.
        QFilter idQf = new QFilter("id", "in", orgIds);
        QFilter[] filters = new QFilter[] { idQf };
        String selectFields = "id,model,currency.number";
        DynamicObjectCollection orgs = QueryServiceHelper.query("epm_entitymembertree", selectFields, filters);

        if (orgs == null || orgs.size() == 0)
            orgs = QueryServiceHelper.query("epm_entitymembertree", selectFields,
                    new QFilter[] { idQf });

        return orgs;
    }

    public static DynamicObjectCollection getOrgsCurrency(QFilter[] qfs, Long yearId, Long periodId) {
        // The caller's qfs choose which orgs are returned; the period's last date only decides
        // which currency each of them shows.
        Date periodLastDate = PeriodUtils.getPeriodLastDate(yearId, periodId);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", periodLastDate);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", periodLastDate);
        expdateQf.or(expdateNullQf);


        // The caller's filters and the two date filters are combined into one filter set for the
        // date-aware query.
        QFBuilder qfBuilder = new QFBuilder();
        for (QFilter qf : qfs) {
            qfBuilder.add(qf);
        }
        qfBuilder.add(effdateQf);
        qfBuilder.add(expdateQf);
        String selectFields = "id,number,longnumber,currency.number";

        // Returns only orgs that have a change record in effect at period end, together with that
        // record's currency number.
        DynamicObjectCollection orgs = QueryServiceHelper.query("epm_entitymembertree", "id,number,longnumber,currency.number,currencychangerds.currencyrds.number",
                qfBuilder.toArray());

        // Orgs without a change record in effect at period end keep their plain currency.
        if (orgs == null || orgs.size() == 0)
            // 期间末日期无生效的本位币变更记录时，不按日期查询
            orgs = QueryServiceHelper.query("epm_entitymembertree", "id,number,longnumber,currency.number",
                    qfs);
        else{
            // Maps org id to its effective changed currency. The full set is then queried again
            // without date filters, and only orgs with an entry get currency.number replaced.
            // Example: orgs 1 and 2 match qfs and only org 1 has a record in effect, with EUR; the
            // result holds both orgs, org 1 showing EUR and org 2 its own currency.
            Map<Long, Object> effCurrencies = new HashMap<>();
            for (DynamicObject org : orgs){
                effCurrencies.put(org.getLong("id"), org.get("currencychangerds.currencyrds.number"));
            }
            orgs = QueryServiceHelper.query("epm_entitymembertree", "id,number,longnumber,currency.number", qfs);
            for (DynamicObject org : orgs){
                if (effCurrencies.containsKey(org.getLong("id")))
                    org.set("currency.number", effCurrencies.get(org.getLong("id")));
            }
        }

        return orgs;
    }

    public static DynamicObject getOrgAndParentCurrency(QFilter[] qfs, Long yearId, Long periodId) {
        // Returns a single org with its own and its parent's currency number as in effect at
        // period end; the two are resolved by separate date-filtered queries.
        Date periodLastDate = PeriodUtils.getPeriodLastDate(yearId, periodId);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", periodLastDate);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", periodLastDate);
        expdateQf.or(expdateNullQf);


        QFBuilder qfBuilder = new QFBuilder();
        for (QFilter qf : qfs) {
            qfBuilder.add(qf);
        }
        qfBuilder.add(effdateQf);
        qfBuilder.add(expdateQf);
        String selectFields = "id,level,number,parent.id,parent.number,currency.number,parent.currency.number";

        // The org's effective currency is taken from the date-matched record; the parent's is
        // looked up below with its own date filter.
        DynamicObject org = QueryServiceHelper.queryOne("epm_entitymembertree", "id,level,number,parent.id,parent.number,currency.number,parent.currency.number,currencychangerds.currencyrds.number,parent.currencychangerds.currencyrds.number",
                qfBuilder.toArray());
        // With no effective record for the org, its plain currency and its parent's plain currency
        // are read through the caller's filters alone.
        if (org == null)
            // 期间末日期无生效的本位币变更记录时，不按日期查询
            org = QueryServiceHelper.queryOne("epm_entitymembertree", selectFields,
                    qfs);
        else{
            // Only the org's own currency is taken from the date-matched row;
            // parent.currency.number is settled in the next step.
            org.set("currency.number",org.get("currencychangerds.currencyrds.number"));
        }

        // Parent currency is replaced only when the parent has a change record in effect.
        if (org != null) {
            // The parent query reuses the caller's filters but tests the parent's change records.
            // It runs whichever branch produced the org, so a parent with an effective record
            // overrides parent.currency.number even when the org itself had none.
            QFBuilder pQfBuilder = new QFBuilder();
            for (QFilter qf : qfs) {
                pQfBuilder.add(qf);
            }
            QFilter pEffdateQf = new QFilter("parent.currencychangerds.currencyeffdate", "<=", periodLastDate);
            QFilter pExpdateQf = new QFilter("parent.currencychangerds.currencyexpdate", ">=", periodLastDate);
            pExpdateQf.or(pExpdateNullQf);
            pQfBuilder.add(pEffdateQf);
            pQfBuilder.add(pExpdateQf);
            DynamicObject parent = QueryServiceHelper.queryOne("epm_entitymembertree",
                    "parent.currencychangerds.currencyrds.number", pQfBuilder.toArray());
            // With no effective parent record, the parent currency read in the org query stays in
            // place.
            if (parent != null)
                org.set("parent.currency.number", parent.get("parent.currencychangerds.currencyrds.number"));
        }

        return org;
    }

    public static DynamicObject getOrgModelAndCurrency(Long orgId, Long yearId, Long periodId) {
        // Converts year id and period into the period's last date, then resolves the org's
        // currency as of that date.
        Date periodLastDate = PeriodUtils.getPeriodLastDate(yearId, periodId);
        return OrgCurrencyServiceHelper.getTheDateCurrency(orgId, periodLastDate);
    }

    public static DynamicObject getOrgModelAndCurrency(Long orgId, String yearNum, Long periodId) {
        // Same as the id-based overload, but the period end is derived from the year number.
        Date periodLastDate = PeriodUtils.getPeriodLastDate(yearNum, periodId);
        return OrgCurrencyServiceHelper.getTheDateCurrency(orgId, periodLastDate);
    }

    /**
     * 批量查询本位币
     */
    public static DynamicObjectCollection getOrgModelAndCurrency(Set<Long> orgIds, Long yearId, Long periodId) {
        // Batch form: the period's last date is computed once and passed to the set-based
        // getTheDateCurrency.
        Date periodLastDate = PeriodUtils.getPeriodLastDate(yearId, periodId);
        return OrgCurrencyServiceHelper.getTheDateCurrency(orgIds, periodLastDate);
    }

    public static DynamicObject getParentOrgModelAndCurrency(Long orgId, Long yearId, Long periodId) {
        Date periodLastDate = PeriodUtils.getPeriodLastDate(yearId, periodId);
        QFilter idQf = new QFilter("id", "=", orgId);
        // The parent's currency id and number are aliased as currency.id and currency.number, and
        // level is selected for the depth check in getParentCurrencyDynByIdThrow.
        String selectFields = "id,parent,number,model,level,parent.currency.id currency.id,parent.currency.number currency.number";

        DynamicObject org = QueryServiceHelper.queryOne("epm_entitymembertree", selectFields,
                new QFilter[] { idQf });

        return org;
    }

    public static DynamicObject getCurrencyDyn(DynamicObject org) {
        // Matches the currency member by the org row's currency.number within the org row's model,
        // so the same number in another model is not picked up.
        QFilter numberFilter = new QFilter("number", "=",
                org.getString("currency.number"));
        QFilter modelFilter = new QFilter("model", "=", org.getLong("model"));
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("epm_currencymembertree",
                "id, name, number", new QFilter[] { numberFilter, modelFilter });
        return currency;
    }

    public static DynamicObject getOrgById(Long orgId, Long yearId, Long periodId){
        // Returns the org's detail fields with the currency that is in effect at period end, using
        // the same effective-record-then-fallback pattern as getTheDateCurrency.
        Date periodLastDate = PeriodUtils.getPeriodLastDate(yearId, periodId);
        QFilter idQf = new QFilter("id", "=", orgId);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", periodLastDate);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", periodLastDate);
        expdateQf.or(expdateNullQf);
        QFilter[] filters = new QFilter[] { idQf, effdateQf, expdateQf };

        String selectFields = "id,name,simplename,number,longnumber,model,parent.number,isleaf,"
                + "level,cslscheme,currency.id,currency.number,isinnerorg";

        DynamicObject org = QueryServiceHelper.queryOne("epm_entitymembertree", "id,name,simplename,number,longnumber,model,parent.number,isleaf,"
                + "level,cslscheme,currency.id,currency.number,isinnerorg,currencychangerds.currencyrds.id,currencychangerds.currencyrds.number", filters);
        // Without an effective record, the org is read by id alone and keeps its plain currency id
        // and number.
        if (org == null) {
            // 期间末日期无生效的本位币变更记录时，不按日期查询
            org = QueryServiceHelper.queryOne("epm_entitymembertree", selectFields, new QFBuilder("id", "=", orgId).toArray());
        }else {
            // Both the id and the number come from the change record, so the two fields always
            // describe the same currency.
            org.set("currency.id",org.get("currencychangerds.currencyrds.id"));
            org.set("currency.number",org.get("currencychangerds.currencyrds.number"));
        }
        return org;
    }

    /**
     * Finds the org by model and org number rather than by id; the period end is derived from the
     * model, the year number and the period number.
     */
    public static DynamicObject getOrgById(Long modelId, String orgNum, String yearNum, String periodNum) {
        Date periodLastDate = PeriodUtils.getPeriodLastDate(modelId, yearNum, periodNum);
        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter numberQf = new QFilter("number", "=", orgNum);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", periodLastDate);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", periodLastDate);
        expdateQf.or(expdateNullQf);
        QFilter[] filters = new QFilter[] { modelQf, numberQf, effdateQf, expdateQf };

        // model.beginyearofmonth is selected in both queries and is never overwritten.
        String selectFields = "id, currency.number, currency.name, model.beginyearofmonth";

        // 取期间末日期生效的本位币数据
        DynamicObject org = QueryServiceHelper.queryOne("epm_entitymembertree", "id, currency.number, currency.name, model.beginyearofmonth,currencychangerds.currencyrds.name, currencychangerds.currencyrds.number", filters);

        // If no record is in effect, the second query keeps only the model and number filters and
        // returns the plain currency.
        if (org == null) {
            // 期间末日期无生效的本位币变更记录时，不按日期查询
            org = QueryServiceHelper.queryOne("epm_entitymembertree", selectFields, new QFilter[] {
                    modelQf, numberQf});
        }else {
            // The change record's name and number replace currency.name and currency.number
            // together, so the displayed name matches the number.
            org.set("currency.name",org.get("currencychangerds.currencyrds.name"));
            org.set("currency.number",org.get("currencychangerds.currencyrds.number"));
        }

        return org;
    }
}
