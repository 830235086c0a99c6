/*
 * Builds and runs an acct( ) balance-fetch formula. It parses an account code with optional pairs
 * of dimension numbers and values, asks GlServiceHelper.getBalance for balance rows, and reshapes
 * those rows so getResult can read one figure per row. parseAssvalStr fills accountNumber,
 * accountId and the index-aligned asstNum/asstVal lists. query turns those lists into grouping
 * fields and fixed dimension ids on a BalanceQueryParam, and chooses the period and the
 * post-processing by fetch type. query also sets isSubAmountOfCurYear and fills flexs, which
 * getResult and sum read afterwards.
 */
package kd.epm.eb.ebBusiness.model.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.AcctTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.FetchTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;
import kd.epm.eb.ebBusiness.model.FormulaModel;
import kd.epm.eb.ebBusiness.model.GlServiceHelper;

/**
 * Formula model for the ACCT type. The inherited fields accountNumber, accountId, asstNum,
 * asstVal, fetchField and startPeriodId carry state from parsing through query to getResult.
 */
public class AcctFormulaModel extends FormulaModel {

    /**
     * Set by query for NCYE when the year's first period lies before startPeriodId. getResult then
     * derives the NCYE figure as endlocal minus this year's net movement instead of reading
     * fetchField.
     */
    private boolean isSubAmountOfCurYear = false;

    /**
     * 用于多维度取数汇总参考使用
     */
    private ArrayList<String> flexs = new ArrayList<String>();
    
    /**
     * Passes the formula text to FormulaModel and tags this model with the ACCT type index.
     */
    public AcctFormulaModel(String formulaStr) {
        super(formulaStr);
        this.formulaType = AcctTypeEnum.ACCT.index;
    }

    @Override
    public void parseAssvalStr(String formulaStr, String accountStr, boolean checkAccoutExists) {
        // Whitespace-only account text leaves the model untouched.
        if (StringUtils.isEmpty(accountStr.trim())) {
            return;
        }
        // The untouched text is handed to setAccountAndAssvalStr before the separators are
        // rewritten below.
        setAccountAndAssvalStr(accountStr);
        // A space after each bar keeps trailing empty segments, which String.split would otherwise
        // drop. For example "1001|0001|" becomes "1001| 0001| " and splits into three parts; the
        // last part is later trimmed to an empty value.
        accountStr = accountStr.replaceAll("\\|", "\\| ");
        String[] accountValues = accountStr.split("\\|");//科目会计维度编码集合
        if (accountValues.length == 1) {//无核算维度,只有科目编码
            this.accountNumber = accountValues[0];
        } else {//有核算维度
            // After the account code, segments must come in number/value pairs. "1001|0001" gives
            // two parts, an odd pair count of 1, and is rejected. "1001|0001|" gives three parts
            // and is accepted.
            if ((accountValues.length - 1) % 2 != 0) {
                throw new KDBizException(ResManager.loadKDString("公式科目错误！", "AcctFormulaModel_1", "epm-eb-spread", new Object[0]));
            } else {
                this.accountNumber = accountValues[0];
            }
        }
        // Reached, for example, by "|A|B": it splits into "", " A", " B", so the account code is
        // empty.
        if (StringUtils.isEmpty(this.accountNumber)) {
            throw new KDBizException(ResManager.loadKDString("公式科目编码不能为空！", "AcctFormulaModel_2", "epm-eb-spread", new Object[0]));
        }
        // Existence is tested first so a missing code raises its own error before the cached load.
        // accountId is only assigned in this branch; otherwise it keeps its current value, for
        // example the one set by getAccountItem.
        if (checkAccoutExists) {
            QFilter accountFilter = new QFilter("number", "=", accountNumber);
            if (!QueryServiceHelper.exists("bd_accountview", new QFilter[]{accountFilter})) {
                throw new KDBizException(ResManager.loadKDString("公式会计科目编码错误，科目不存在！",
                                "AcctFormulaModel_3", "epm-eb-spread", new Object[0]));
            }

            DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",
                    "id,number,name", new QFilter[]{accountFilter});
            this.accountId = account.getLong("id");
        }
        // Walks the pairs: odd indexes hold dimension numbers and the next index holds the value.
        // Both are trimmed, and a blank value is stored as "" so asstNum and asstVal stay
        // index-aligned for the match map built in query. Entries are appended to the existing
        // lists.
        for (int i = 1; i < accountValues.length; i += 2) {
            this.asstNum.add(accountValues[i].trim());
            if (StringUtils.isNotEmpty(accountValues[i + 1].trim())) {
                this.asstVal.add(accountValues[i + 1].trim());
            } else {
                this.asstVal.add("");
            }
        }

    }

    /**
     * Rebuilds the formula text by wrapping the inherited arrangeFormula() output in acct( ).
     */
    @Override
    public String unParse() {
        StringBuilder formulaStr = new StringBuilder();
        formulaStr.append("acct(");
        formulaStr.append(arrangeFormula());
        formulaStr.append(')');
        return formulaStr.toString();
    }

    /**
     * Fills a BalanceQueryParam from book type, currency, org, period and dimensions, then calls
     * getBalance. The rows are then reshaped by fetch type. getResult reads each returned row
     * later.
     */
    @Override
    public List<Map<String, Object>> query() {//查询
        // Value written under "isfinal" on rows built by the dimension roll-up. The removeIf near
        // the end keeps only rows that carry this key.
        boolean isTrue = true;
        BalanceQueryParam param = new BalanceQueryParam();//参数
        param.setBookTypeId(this.getBookTypeId());//账簿类型
        param.setCurrencyId(this.getCurrencyId());//币别
        param.setOrgId(this.getOrgid());
        if (this.getFetchType().equals(FetchTypeEnum.NCYE.getValue())) {//年初余额
            // 获取当前期间所在年度的首个期间；早于启用期间时改用启用期间，并扣除本年发生额
            String sql = "SELECT MIN(FID) ID FROM  T_BD_PERIOD WHERE FPERIODYEAR=(SELECT FPERIODYEAR FROM T_BD_PERIOD WHERE FID=? ) AND FTYPEID=(SELECT FTYPEID FROM T_BD_PERIOD WHERE FID= ?) ";
            // Takes the smallest period id that shares the year and period type of getPeriodId(),
            // and treats it as the year's first period.
            DataSet periodOfYearDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql, new Object[]{this.getPeriodId(), this.getPeriodId()});
            // 0 is the marker for "no period read" and triggers the error below.
            Long periodOfYear = 0L;
            try {
                while (periodOfYearDataSet.hasNext()) {
                    Row curr = periodOfYearDataSet.next();
                    periodOfYear = curr.getLong("ID");
                }
            } finally {
                periodOfYearDataSet.close();
            }
            if (periodOfYear == 0L) {
                throw new KDBizException(ResManager.loadKDString("获取年初期间失败", "AcctFormulaModel_4", "epm-eb-spread", new Object[0]));
            }
            // Compares period ids. For example, a year start of 100 with startPeriodId 105 queries
            // period 105 and sets the flag, so getResult subtracts this year's movement. A year
            // start of 110 is used directly.
            if (periodOfYear >= this.startPeriodId) {
                param.setPeriodId(periodOfYear);
            } else {
                param.setPeriodId(this.startPeriodId);
                isSubAmountOfCurYear = true;
            }
        } else {
            param.setPeriodId(this.getPeriodId());
        }
        // 配置在FetchTypeEnum中的参数才会取数
        FetchTypeEnum[] ft = FetchTypeEnum.values();
        // Adds, once per distinct field, the currency-specific field of every FetchTypeEnum
        // constant of ACCT type. One call therefore returns every balance column whatever the
        // fetch type is.
        Arrays.stream(ft).filter(p -> AcctTypeEnum.ACCT.index.equals(p.getType()))
                .map(p -> p.getField(param.getCurrencyId())).distinct().forEach(p -> param.addSelector(p));

        // Rows are grouped per account. The fetch types listed next also group by the account's
        // balance direction, aliased dc, which getResult, sum and handleJFDFNCYE later compare
        // with "1".
        param.addGroupBy("account");
        //借贷方期初余额、期末余额
        if (this.getFetchType().equals(FetchTypeEnum.BQFSE_1.getValue())
                || this.getFetchType().equals(FetchTypeEnum.BNLJFSE_1.getValue())
                || this.getFetchType().equals(FetchTypeEnum.QMJFYE.getValue())
                || this.getFetchType().equals(FetchTypeEnum.QMDFYE.getValue())
                || this.getFetchType().equals(FetchTypeEnum.NCYE.getValue())
                || this.getFetchType().equals(FetchTypeEnum.JFNCYE.getValue())
                || this.getFetchType().equals(FetchTypeEnum.DFNCYE.getValue())
                || this.getFetchType().equals(FetchTypeEnum.SY.getValue())
                || this.getFetchType().equals(FetchTypeEnum.SL.getValue())
                //借方期初余额\贷方期初余额\借方期末余额\贷方期末余额
                || this.getFetchType().equals(FetchTypeEnum.JFQCYE.getValue())
                || this.getFetchType().equals(FetchTypeEnum.DFQCYE.getValue())
                || this.getFetchType().equals(FetchTypeEnum.JFQMYE.getValue())
                || this.getFetchType().equals(FetchTypeEnum.DFQMYE.getValue())) {
            param.addGroupBy("account.dc dc");
        }

        // If the param already holds a dimension list for accountId, that list is extended in
        // place; otherwise a new list is used.
        List<Map<String, Long>> assgrps = new ArrayList<>();//核算维度Key值ID
        List<Map<String, Long>> oldlist = param.getAccountAssgrp().get(accountId);
        if (oldlist != null) {
            assgrps = oldlist;
        }
        //借方/贷方年初余额未指定核算维度时，取科目已挂的全部核算维度
        if ((this.getFetchType().equals(FetchTypeEnum.JFNCYE.getValue())
                || this.getFetchType().equals(FetchTypeEnum.DFNCYE.getValue()))
                && asstNum.isEmpty()) {
            String selectFields = "id, checkitementry, checkitementry.asstactitem, checkitementry.asstactitem.number";
            QFilter[] filters = {new QFilter("id","=", this.getAccountId())};
            DynamicObject[] asstArray = BusinessDataServiceHelper.load("bd_accountview",selectFields, filters);
            if (asstArray != null) {
                for (DynamicObject dynamicObject : asstArray) {
                    DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("checkitementry");
                    for (DynamicObject object : entry) {
                        DynamicObject asstactitem = object.getDynamicObject("asstactitem");
                        this.asstNum.add(asstactitem.getString("number"));
                        this.asstVal.add("");
                    }
                }
            }
        }

        // Maps each dimension number to its value. A repeated number keeps its last value.
        if (asstNum.size() > 0) {//核算维度取数
            Map<String, String> match = new HashMap<>(asstNum.size());
            for (int i = 0; i < asstNum.size(); i++) {
                match.put(asstNum.get(i), asstVal.get(i));
            }

            String selectFields = "number,valuesource,valuetype,flexfield,assistanttype";
            // Dimension types are loaded by number. A count that differs from asstNum's size
            // raises an error; for example, asstNum ["A","A"] matches one row and fails.
            QFilter[] filters = {new QFilter("number", "in", asstNum)};
            DynamicObjectCollection assts = QueryServiceHelper.query("bd_asstacttype",
                    selectFields, filters);
            if (assts != null && assts.size() > 0) {
                if (assts.size() != asstNum.size()) {
                    throw new KDBizException(ResManager.loadKDString("核算维度不存在！", "AcctFormulaModel_5", "epm-eb-spread", new Object[0]));
                }

                // One map per call, from each type's flexfield to the fixed item id, or null when
                // no value was given. It is appended to the account's dimension list.
                Map<String, Long> assgrp = new HashMap<>();//分录维度数据
                for (DynamicObject asst : assts) {
                    String number = asst.getString("number");
                    String valuetype = asst.getString("valuetype");
                    String flexfield = asst.getString("flexfield");
                    String f7Model = asst.getString("valuesource");
                    long assistantType = asst.getLong("assistanttype");

                    // valuetype "3" parses the given value directly as a Long id, so a non-numeric
                    // value throws NumberFormatException. valuetypes other than 1, 2 and 3 add
                    // nothing to assgrp.
                    if ("3".equals(valuetype)) {//指定核算项目
                        if (StringUtils.isNotEmpty(match.get(number).trim())) {
                            assgrp.put(flexfield, Long.valueOf(match.get(number)));//put指定核算项目
                            param.addGroupBy(flexfield);
                        } else {//未指定核算项目值
                            // With no value given, only the six debit/credit split types group by
                            // this flexfield and turn off the special-account setting. Every type
                            // records the flexfield with a null id.
                            if (this.getFetchType().equals(FetchTypeEnum.JFQCYE.getValue())
                                    || this.getFetchType().equals(FetchTypeEnum.DFQCYE.getValue())
                                    || this.getFetchType().equals(FetchTypeEnum.JFQMYE.getValue())
                                    || this.getFetchType().equals(FetchTypeEnum.DFQMYE.getValue())
                                    || this.getFetchType().equals(FetchTypeEnum.JFNCYE.getValue())
                                    || this.getFetchType().equals(FetchTypeEnum.DFNCYE.getValue())) {
                                //期初期末支持核算维度取数
                                param.setSpecialAccount(false);
                                param.addGroupBy(flexfield);
                            }
                            assgrp.put(flexfield, null);
                        }
                    } else if ("1".equals(valuetype)) {//单核算项目
                        // valuetype "1" resolves the value as a number in the entity named by
                        // valuesource and stores that record's id.
                        if (StringUtils.isNotEmpty(match.get(number).trim())) {
                            QFilter[] itemFilters = {new QFilter("number", "=", match.get(number))};
                            DynamicObject asstItem = BusinessDataServiceHelper.loadSingleFromCache(f7Model, "id",
                                    itemFilters);
                            if (asstItem == null) {
                                throw new KDBizException(ResManager.loadKDString("核算项目不存在！", "AcctFormulaModel_6", "epm-eb-spread", new Object[0]));
                            }
                            assgrp.put(flexfield, asstItem.getLong("id"));
                            param.addGroupBy(flexfield);
                        } else {
                            // Same unspecified-value handling as for valuetype "3".
                            if (this.getFetchType().equals(FetchTypeEnum.JFQCYE.getValue())
                                    || this.getFetchType().equals(FetchTypeEnum.DFQCYE.getValue())
                                    || this.getFetchType().equals(FetchTypeEnum.JFQMYE.getValue())
                                    || this.getFetchType().equals(FetchTypeEnum.DFQMYE.getValue())
                                    || this.getFetchType().equals(FetchTypeEnum.JFNCYE.getValue())
                                    || this.getFetchType().equals(FetchTypeEnum.DFNCYE.getValue())) {
                                //期初期末支持核算维度取数
                                param.setSpecialAccount(false);
                                param.addGroupBy(flexfield);
                            }
                            assgrp.put(flexfield, null);
                        }
                    } else if ("2".equals(valuetype)) {//辅助资料
                        // valuetype "2" looks the number up among assistant data details within
                        // the group given by assistanttype.
                        if (StringUtils.isNotEmpty(match.get(number).trim())) {
                            QFilter filter = new QFilter("number", "=", match.get(number));
                            filter.and(new QFilter("group", "=", assistantType));
                            DynamicObject assitantData = BusinessDataServiceHelper.loadSingleFromCache("bos_assistantdata_detail",
                                    "id", new QFilter[]{filter});
                            if (assitantData == null) {
                                throw new KDBizException(ResManager.loadKDString("核算项目不存在！", "AcctFormulaModel_6", "epm-eb-spread", new Object[0]));
                            }
                            assgrp.put(flexfield, assitantData.getLong("id"));
                            param.addGroupBy(flexfield);
                        } else {
                            // Same unspecified-value handling as for valuetype "3".
                            if (this.getFetchType().equals(FetchTypeEnum.JFQCYE.getValue())
                                    || this.getFetchType().equals(FetchTypeEnum.DFQCYE.getValue())
                                    || this.getFetchType().equals(FetchTypeEnum.JFQMYE.getValue())
                                    || this.getFetchType().equals(FetchTypeEnum.DFQMYE.getValue())
                                    || this.getFetchType().equals(FetchTypeEnum.JFNCYE.getValue())
                                    || this.getFetchType().equals(FetchTypeEnum.DFNCYE.getValue())) {
                                //期初期末支持核算维度取数
                                param.setSpecialAccount(false);
                                param.addGroupBy(flexfield);
                            }
                            assgrp.put(flexfield, null);
                        }
                    }
                }
                // Every flexfield key is appended to flexs; sum uses them in order to build its
                // per-dimension grouping key.
                assgrp.entrySet().stream().forEach(p -> flexs.add(p.getKey()));
                assgrps.add(assgrp);
                param.setAccountAssgrp(this.accountId, assgrps);

            } else {
                throw new KDBizException(ResManager.loadKDString("核算维度不存在！", "AcctFormulaModel_5", "epm-eb-spread", new Object[0]));
            }
        } else {//核算维度不存在，所有核算维度进行总账汇总
            // An empty list here means "account code only". For QMJFYE and QMDFYE this makes the
            // block below expand the account into its child accounts.
            param.setAccountAssgrp(this.accountId, assgrps);
        }

        //期初余额期末余额中不需要取损益
        if (this.getFetchType().equals(FetchTypeEnum.QCYE.getValue()) || this.getFetchType().equals(FetchTypeEnum.QMYE.getValue())
                || this.getFetchType().equals(FetchTypeEnum.QMJFYE.getValue()) || this.getFetchType().equals(FetchTypeEnum.QMDFYE.getValue())) {
            // QCYE, QMYE, QMJFYE and QMDFYE set the P&L flag to false and SY and SL set it to
            // true. Any other type leaves the param's own default.
            param.setSubstractPL(false);
        }
        if (this.getFetchType().equals(FetchTypeEnum.SY.getValue()) || this.getFetchType().equals(FetchTypeEnum.SL.getValue())) {
            param.setSubstractPL(true);
        }

        if (this.getFetchType().equals(FetchTypeEnum.JFNCYE.getValue())
                || this.getFetchType().equals(FetchTypeEnum.DFNCYE.getValue())) {
            // JFNCYE and DFNCYE turn off the special-account setting whether or not dimensions
            // were given.
            param.setSpecialAccount(false);
        }

        // 科目组合取数时，先查出当前组合下的所有科目
        Map<Long, Set<Long>> idMap = new HashMap<>();
        Map<Long, Set<String>> accountAssgrpMap = new HashMap<>();
        if (this.getFetchType().equals(FetchTypeEnum.QMJFYE.getValue()) || this.getFetchType().equals(FetchTypeEnum.QMDFYE.getValue())) {
            // The keys are copied because the loop registers child accounts on the same param
            // while it iterates.
            Set<Long> keySet = new HashSet<>(param.getAccountAssgrp().keySet());
            for (Long key : keySet) {
                if (param.getAccountAssgrp().get(key).isEmpty()) {
                    // 仅科目编码
                    Long masterId = key;
                    // The key is matched as a masterid, and the first account-view row's id
                    // becomes the parent filter. Children are limited by the org's base-data
                    // filter. The lookup needs at least one matching row.
                    QFilter filter = new QFilter("masterid", "=", masterId);
                    DynamicObjectCollection accountColl = QueryServiceHelper.query("bd_accountview", "id,number,name,masterid,accounttable,parent", new QFilter[]{filter});
                    QFilter filter2 = new QFilter("parent", "=", accountColl.get(0).getLong("id"));
                    QFilter basedataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", this.getOrgid());
                    DynamicObjectCollection childrenColl = QueryServiceHelper.query("bd_accountview", "id,number,name,masterid,accounttable,parent", new QFilter[]{filter2,basedataFilter});
                    if (!childrenColl.isEmpty()) {
                        for (DynamicObject dynamicObject : childrenColl) {
                            // idMap maps the parent masterid to its children's masterids. Each
                            // child is registered with an empty dimension list so that getBalance
                            // also returns its balance.
                            Set<Long> set = idMap.getOrDefault(masterId, new HashSet<>());
                            //获取下级科目的masterId
                            set.add(dynamicObject.getLong("masterid"));
                            idMap.put(masterId, set);
                            param.setAccountAssgrp(dynamicObject.getLong("masterid"), new ArrayList<>());
                        }
                    }
                } else {
                    // With dimensions, every flexfield groups the query. Flexfields with a null id
                    // are collected per account for the roll-up after the query.
                    Long masterId = key;
                    List<Map<String, Long>> value = param.getAccountAssgrp().get(key);
                    for (Map<String, Long> map : value) {
                        for (Map.Entry<String, Long> entry : map.entrySet()) {
                            String k = entry.getKey();
                            param.addGroupBy(k);
                            if (entry.getValue() == null) {
                                Set<String> set = accountAssgrpMap.getOrDefault(masterId, new HashSet<>());
                                set.add(k);
                                accountAssgrpMap.put(masterId, set);
                            }
                        }
                    }
                }
            }
        }
        log.startWatch();
        log.info("取数公式:" + this.getFormulaStr() + ";取数类型:" + this.getFetchType() + ";请求参数:" + param);
        List<Map<String, Object>> result = GlServiceHelper.getBalance(param);//获取科目余额表
        log.info("返回数据:" + (result == null ? "null" : result.toString()));

        // The six debit/credit split types are collapsed into one row. Because the block above
        // adds the account's own dimensions when none were given, handleJFDFNCYE is used when the
        // list for accountId is still empty, as when the account has no check items.
        if (this.getFetchType().equals(FetchTypeEnum.JFQCYE.getValue())
                || this.getFetchType().equals(FetchTypeEnum.DFQCYE.getValue())
                || this.getFetchType().equals(FetchTypeEnum.JFQMYE.getValue())
                || this.getFetchType().equals(FetchTypeEnum.DFQMYE.getValue())
                || this.getFetchType().equals(FetchTypeEnum.JFNCYE.getValue())
                || this.getFetchType().equals(FetchTypeEnum.DFNCYE.getValue())) {
            //期初期末借贷场景，不用转贷方
            if (result != null && (this.getFetchType().equals(FetchTypeEnum.JFNCYE.getValue())
                    || this.getFetchType().equals(FetchTypeEnum.DFNCYE.getValue()))
                    && param.getAccountAssgrp().get(this.accountId).isEmpty())
            {
                return handleJFDFNCYE(param, result);
            }
            return sum(result);
        }
        // Child roll-up: each child's signed value from transferToMap is summed into the parent
        // row's endlocal with dc "1", and the child rows are removed. For example, under QMJFYE,
        // children worth 300 and -50 give 300 + 0 = 300.
        if (!idMap.isEmpty()) {
            for (Map.Entry<Long, Set<Long>> entry : idMap.entrySet()) {
                Long parentId = entry.getKey();
                Set<Long> childrenSet = entry.getValue();
                // The map is rebuilt for each parent from the rows still in result.
                Map<Long, Double> resultMap = transferToMap(result);
                Double parentValue = 0d;
                for (Long childId : childrenSet) {
                    parentValue = parentValue + getDoubleValue(resultMap.get(childId));
                }
                if (result != null){
                    Iterator<Map<String,Object>> it = result.iterator();
                    while(it.hasNext()){
                        Map<String,Object>map= it.next() ;
                        if (((Long) map.get("account")).equals(parentId)) {
                            map.put("endlocal", String.valueOf(parentValue));
                            map.put("dc", "1");
                        }
                        // Runs after the parent check on the same row, so a row is updated or
                        // removed but the parent row itself stays.
                        if (childrenSet.contains((Long) map.get("account"))) {
                            it.remove();
                        }
                    }
                }
            }
        } else {
            // Dimension roll-up: for each account one row is added with the absolute total and its
            // sign as dc, and then every row without "isfinal" is dropped. For example, a total of
            // -120 becomes endlocal "120.0" with dc "-1".
            if (!accountAssgrpMap.isEmpty()) {
                if (result != null) {
                    for (Map.Entry<Long, Set<String>> entry : accountAssgrpMap.entrySet()) {
                        Double accountResult = getAccountResult(result, entry);
                        result.add(MapInitHelper.ofMap("account", entry.getKey(), "endlocal", String.valueOf(Math.abs(accountResult)), "dc", accountResult > 0 ? "1" : "-1", "isfinal", isTrue));
                    }
                    result.removeIf(e -> e.get("isfinal") == null);
                }
            }
        }

        return result;
    }

    /**
     * 汇总下级科目的年初余额，按余额方向分别计入
     * yeardebitlocal、yearcreditlocal
     */
    private List<Map<String, Object>> handleJFDFNCYE(BalanceQueryParam param, List<Map<String, Object>> result) {
        // Only rows of direct child accounts are summed. With no child accounts the returned list
        // is empty.
        List<Map<String, Object>> resLs = new ArrayList<>();
        //先找给到的预算科目，是否存在下级科目
        QFilter filter = new QFilter("parent", "=", this.accountId);
        DynamicObjectCollection childrenCollection = QueryServiceHelper.query("bd_accountview", "id", new QFilter[]{filter});
        if (!childrenCollection.isEmpty()) {
            Set<Long> set = new HashSet<>();
            childrenCollection.forEach(e -> set.add(e.getLong("id")));
            //求解年初原始余额
            List<Double> yeardebitlocal = new ArrayList<>();
            List<Double> yearcreditlocal = new ArrayList<>();
            // Rows of accounts outside the child set, including accountId itself, are skipped.
            for (Map<String, Object> map : result) {
                if (set.contains(map.get("account"))){
                    final String dc = (String)map.get("dc");
                    double yearlocal = 0.0d;
                    // The opening figure is endlocal minus this year's net movement on the dc
                    // side. For example, dc "1" with endlocal 500, debits 300 and credits 100
                    // gives 500 - 200 = 300.
                    if ("1".equals(dc)){
                        //期末余额 - (本年借方发生额 - 本年贷方发生额)
                        yearlocal =getDoubleValue(map.get("endlocal")) - (getDoubleValue(map.get("yeardebitlocal")) - getDoubleValue(map.get("yearcreditlocal")));
                    } else {
                        // 期末余额 - (本年贷方发生额 - 本年借方发生额)
                        yearlocal =getDoubleValue(map.get("endlocal")) - (getDoubleValue(map.get("yearcreditlocal")) - getDoubleValue(map.get("yeardebitlocal")));
                    }
                    // A positive figure goes to the dc side and any other figure goes negated to
                    // the opposite side. For example, dc "1" with -40 adds 40 to the credit list.
                    if ("1".equals(dc)) {
                        if (yearlocal > 0){
                            yeardebitlocal.add(yearlocal);
                        } else {
                            yearcreditlocal.add(-1* yearlocal);
                        }
                    } else{
                        if (yearlocal > 0){
                            yearcreditlocal.add(yearlocal);
                        } else {
                            yeardebitlocal.add(-1 * yearlocal);
                        }
                    }
                }
            }
            //再将这些值进行汇总，放到resLs中
            final Map<String, Object> res = new HashMap<>();
            // Each list is summed, giving 0.0 when it is empty, into one row under the year debit
            // and year credit keys.
            res.put("yeardebitlocal", yeardebitlocal.stream().reduce(Double::sum).orElseGet(()->0.0d));
            res.put("yearcreditlocal", yearcreditlocal.stream().reduce(Double::sum).orElseGet(()->0.0d));
            resLs.add(res);
        }
        return resLs;
    }

    /**
     * Returns the signed total of endlocal times dc, where dc is parsed as an int, over this
     * account's rows that carry every collected dimension key. Negative products are dropped for
     * QMJFYE and positive ones for QMDFYE. For example, rows of 100 with dc "1" and 30 with dc
     * "-1" give 100 under QMJFYE and -30 under QMDFYE.
     */
    private Double getAccountResult(List<Map<String,Object>> result,Map.Entry<Long, Set<String>> entry){
        Long accountId = entry.getKey();
        Set<String> assgrpNum = entry.getValue();
        Double re = 0d;

        for (Map<String, Object> map : result) {
            if (((Long) map.get("account")).equals(accountId) && isContainsAllAssgrpInKeySet(map, assgrpNum) ) {
                Double value = getDoubleValue(map.get("endlocal"))*Integer.parseInt(map.get("dc").toString());
                if (value > 0){
                    if (this.getFetchType().equals(FetchTypeEnum.QMDFYE.getValue())) {
                        value = 0d;
                    }
                } else if(value < 0){
                    if (this.getFetchType().equals(FetchTypeEnum.QMJFYE.getValue())) {
                        value = 0d;
                    }
                } else if(BigDecimal.valueOf(value).compareTo(BigDecimal.valueOf(0)) == 0) {
                    value = 0d;
                }
                re += value;
            }
        }
        return re;
    }

    /**
     * 判定assgrpNum的核算维度是否全部是keys的子集
     */
    private boolean isContainsAllAssgrpInKeySet(Map<String, Object> map, Set<String> assgrpNum) {
        // An empty key set passes for every row.
        for (String ass : assgrpNum) {
            if (!map.containsKey(ass)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps each account to endlocal times dc. QMJFYE keeps only positive values; any other type
     * keeps only negative ones, and the rest become 0. A later row for the same account replaces
     * the earlier one.
     */
    private Map<Long, Double> transferToMap(List<Map<String,Object>> result){
        Map<Long, Double> resultMap = new LinkedHashMap<>();
        for (Map<String, Object> map : result) {
            Double value = getDoubleValue(map.get("endlocal"))*Integer.parseInt(map.get("dc").toString());
            if (this.getFetchType().equals(FetchTypeEnum.QMJFYE.getValue())) {
                if (value > 0){
                    resultMap.put((Long) map.get("account"), value);
                }else {
                    resultMap.put((Long) map.get("account"), 0d);
                }
            } else {
                if(value < 0){
                    resultMap.put((Long) map.get("account"), value);
                } else {
                    resultMap.put((Long) map.get("account"), 0d);
                }
            }
        }
        return resultMap;
    }

    /**
     * 由科目表和科目编码获取科目
     */
    @Override
    public void getAccountItem(long accounttable, long orgid) {
        // The account is matched by number inside the given account table and within the org's
        // base-data filter. id, name and number are then replaced with the stored values.
        QFilter acTableFilter = new QFilter("accounttable.id", "=", accounttable);
        QFilter acNumberFilter = new QFilter("number", "=", this.accountNumber);
        QFilter qc = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgid);
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview"
                , "id,number,name,masterid", new QFilter[]{acNumberFilter, acTableFilter, qc});
        if (account == null) {
            throw new KDBizException(ResManager.loadKDString("科目不存在！", "AcctFormulaModel_7", "epm-eb-spread", new Object[0]));
        }
        this.accountId = account.getLong("id");
        this.accountName = account.getString("name");
        this.accountNumber = account.getString("number");
    }

    /**
     * 数据集合汇总求数
     *
     * @param result 查询结果的数据集合
     * @return 数据集合汇总
     */
    @SuppressWarnings({"unchecked", "all", "rawtypes"})
    private List<Map<String, Object>> sum(List<Map<String,Object>> result) {
        // A null or empty result is returned as it is.
        if (result == null || result.size() == 0) {
            return result;
        } else {
            //按维度汇总处理
            Map<String, List<Map<String, Object>>> flexMap = result.stream().filter(p -> Long.toString(this.accountId).equals(p.get("account").toString())).collect(Collectors.groupingBy(p -> {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < this.flexs.size(); i++) {
                        builder.append(p.get(this.flexs.get(i)));
                    }
                    return builder.toString();
                }));
            List<Map<String, Object>> sumByflex = new ArrayList(flexMap.size());
            for (Map.Entry<String, List<Map<String, Object>>> entry : flexMap.entrySet()) {
                List<Map<String, Object>> currrow = entry.getValue();
                Map<String, Object> outrow = new HashMap();
                // Each group takes dc from its first row and sums begin, end and year debit and
                // credit amounts.
                outrow.put("dc", currrow.get(0).get("dc"));
                outrow.put("beginlocal", currrow.stream().map(p -> {
                    return this.getDoubleValue(p.get("beginlocal"));
                }).reduce(Double::sum).orElseGet(() -> {
                    return 0d;
                }));
                outrow.put("endlocal", currrow.stream().map(p -> {
                    return this.getDoubleValue(p.get("endlocal"));
                }).reduce(Double::sum).orElseGet(() -> {
                    return 0d;
                }));
                outrow.put("yeardebitlocal", currrow.stream().map(p -> {
                    return this.getDoubleValue(p.get("yeardebitlocal"));
                }).reduce(Double::sum).orElseGet(() -> {
                    return 0d;
                }));
                outrow.put("yearcreditlocal", currrow.stream().map(p -> {
                    return this.getDoubleValue(p.get("yearcreditlocal"));
                }).reduce(Double::sum).orElseGet(() -> {
                    return 0d;
                }));
                sumByflex.add(outrow);
            }
            //维度汇总后，再全维度汇总
            Map<String, Object> res = new HashMap<>();
            List<Double> begindebitfor = new ArrayList<>();
            List<Double> begincreditfor = new ArrayList<>();
            List<Double> enddebitlocal = new ArrayList<>();
            List<Double> endcreditlocal = new ArrayList<>();
            List<Double> yeardebitlocal = new ArrayList<>();
            List<Double> yearcreditlocal = new ArrayList();
            sumByflex.forEach(p -> {
                String dc = (String)p.get("dc");
                double yearlocal = 0.0;
                if ("1".equals(dc)) {
                    yearlocal = this.getDoubleValue(p.get("endlocal")) - (this.getDoubleValue(p.get("yeardebitlocal")) - this.getDoubleValue(p.get("yearcreditlocal")));
                } else {
                    yearlocal = this.getDoubleValue(p.get("endlocal")) - (this.getDoubleValue(p.get("yearcreditlocal")) - this.getDoubleValue(p.get("yeardebitlocal")));
                }

                if ("1".equals(dc)) {
                    if (this.getDoubleValue(p.get("beginlocal")) > 0) {
                        begindebitfor.add(this.getDoubleValue(p.get("beginlocal")));
                    } else {
                        begincreditfor.add(-1 * this.getDoubleValue(p.get("beginlocal")));
                    }

                    if (this.getDoubleValue(p.get("endlocal")) > 0) {
                        enddebitlocal.add(this.getDoubleValue(p.get("endlocal")));
                    } else {
                        endcreditlocal.add(-1 * this.getDoubleValue(p.get("endlocal")));
                    }

                    if (yearlocal > 0) {
                        yeardebitlocal.add(yearlocal);
                    } else {
                        yearcreditlocal.add(-1 * yearlocal);
                    }
                } else {
                    if (this.getDoubleValue(p.get("beginlocal")) > 0) {
                        begincreditfor.add(this.getDoubleValue(p.get("beginlocal")));
                    } else {
                        begindebitfor.add(-1 * this.getDoubleValue(p.get("beginlocal")));
                    }

                    if (this.getDoubleValue(p.get("endlocal")) > 0) {
                        endcreditlocal.add(this.getDoubleValue(p.get("endlocal")));
                    } else {
                        enddebitlocal.add(-1 * this.getDoubleValue(p.get("endlocal")));
                    }

                    if (yearlocal > 0) {
                        yearcreditlocal.add(yearlocal);
                    } else {
                        yeardebitlocal.add(-1 * yearlocal);
                    }
                }

            });
            // Returns a single row of six totals, each 0.0 when its list is empty.
            res.put("begindebitfor", begindebitfor.stream().reduce(Double::sum).orElseGet(() -> {
                return 0d;
            }));
            res.put("begincreditfor", begincreditfor.stream().reduce(Double::sum).orElseGet(() -> {
                return 0d;
            }));
            res.put("enddebitlocal", enddebitlocal.stream().reduce(Double::sum).orElseGet(() -> {
                return 0d;
            }));
            res.put("endcreditlocal", endcreditlocal.stream().reduce(Double::sum).orElseGet(() -> {
                return 0d;
            }));
            res.put("yeardebitlocal", yeardebitlocal.stream().reduce(Double::sum).orElseGet(() -> {
                return 0d;
            }));
            res.put("yearcreditlocal", yearcreditlocal.stream().reduce(Double::sum).orElseGet(() -> {
                return 0d;
            }));
            List<Map<String, Object>> resLs = new ArrayList();
            resLs.add(res);
            return resLs;
        }
    }

    /**
     * Picks one figure from a row by fetch type. Movement types take the net on the dc side, and
     * the split types read the totals built by sum or handleJFDFNCYE. QCJDYE and QMJDYE return an
     * absolute value, and any other type reads fetchField unchanged.
     */
    @Override
    protected Double getResult(Map<String, Object> value) {

        if (this.getFetchType().equals(FetchTypeEnum.BQFSE_1.getValue())
                || this.getFetchType().equals(FetchTypeEnum.SY.getValue())) {// 本期发生额
            // For example, dc "1" with debitlocal 80 and creditlocal 30 gives 50; any other dc
            // gives -50.
            String dc = (String) value.get("dc");
            if ("1".equals(dc)) {// 正常余额方向 借
                return getDoubleValue(value.get("debitlocal")) - getDoubleValue(value.get("creditlocal"));
            }
            return getDoubleValue(value.get("creditlocal")) - getDoubleValue(value.get("debitlocal"));
        } else if (this.getFetchType().equals(FetchTypeEnum.BNLJFSE_1.getValue())
                || this.getFetchType().equals(FetchTypeEnum.SL.getValue())) {// 本年累计发生额
            String dc = (String) value.get("dc");
            if ("1".equals(dc)) {// 正常余额方向 借
                return getDoubleValue(value.get("yeardebitlocal")) - getDoubleValue(value.get("yearcreditlocal"));
            }
            return getDoubleValue(value.get("yearcreditlocal")) - getDoubleValue(value.get("yeardebitlocal"));
        } else if (this.getFetchType().equals(FetchTypeEnum.QMJFYE.getValue())) {
            // For QMJFYE the value is returned as it stands on a debit-side row and negated
            // otherwise. For example, 120 with dc "-1" gives -120. QMDFYE does the reverse.
            String dc = (String) value.get("dc");
            if ("1".equals(dc)) {// 正常余额方向 借
                return getDoubleValue(value.get(this.fetchField));
            }
            return getDoubleValue(value.get(this.fetchField)) * -1;
        } else if (this.getFetchType().equals(FetchTypeEnum.QMDFYE.getValue())) {
            String dc = (String) value.get("dc");
            if ("1".equals(dc)) {// 正常余额方向 借
                return getDoubleValue(value.get(this.fetchField)) * -1;
            }
            return getDoubleValue(value.get(this.fetchField));
        } else if (this.getFetchType().equals(FetchTypeEnum.NCYE.getValue())) {// 年初余额 特殊处理
            String dc = (String) value.get("dc");
            // For example, with endlocal 800, dc "1", yeardebitlocal 500 and yearcreditlocal 200,
            // the result is 800 - 300 = 500.
            if (isSubAmountOfCurYear) {
                if ("1".equals(dc)) {// 正常余额方向 借
                    return getDoubleValue(value.get("endlocal")) - (getDoubleValue(value.get("yeardebitlocal"))
                            - getDoubleValue(value.get("yearcreditlocal")));
                }
                return getDoubleValue(value.get("endlocal")) - (getDoubleValue(value.get("yearcreditlocal"))
                        - getDoubleValue(value.get("yeardebitlocal")));
            }
            return getDoubleValue(value.get(this.fetchField));
        } else if (this.getFetchType().equals(FetchTypeEnum.JFNCYE.getValue())) {//借方年初余额
            // For JFNCYE and DFNCYE these keys hold the opening debit and credit totals written by
            // handleJFDFNCYE or sum, not the year's movement.
            return getDoubleValue(value.get("yeardebitlocal"));
        } else if (this.getFetchType().equals(FetchTypeEnum.DFNCYE.getValue())) {//贷方年初余额
            return getDoubleValue(value.get("yearcreditlocal"));
        } else if (this.getFetchType().equals(FetchTypeEnum.JFQCYE.getValue())) {//借方期初余额
            return getDoubleValue(value.get("begindebitfor"));
        } else if (this.getFetchType().equals(FetchTypeEnum.DFQCYE.getValue())) {//贷方期初余额
            return getDoubleValue(value.get("begincreditfor"));
        } else if (this.getFetchType().equals(FetchTypeEnum.JFQMYE.getValue())) {//借方期末余额
            return getDoubleValue(value.get("enddebitlocal"));
        } else if (this.getFetchType().equals(FetchTypeEnum.DFQMYE.getValue())) {//贷方期末余额
            return getDoubleValue(value.get("endcreditlocal"));
        } else if (this.getFetchType().equals(FetchTypeEnum.QCJDYE.getValue()) || this.getFetchType().equals(FetchTypeEnum.QMJDYE.getValue())) {//借贷方向期初期末，都转正
            return Math.abs(getDoubleValue(value.get(this.fetchField)));
        }
        // Fetch types not matched above read fetchField unchanged.
        return getDoubleValue(value.get(this.fetchField));
    }

}
