/*
 * Converts stored dimension match-rule bills into rule groups with direct SQL, checks a rule group
 * against the other enabled groups of the same bill, and converts old priority, bracket and
 * sequence values. ruleBillUpgrade reads every rule row once, looks up dimension names and each
 * bill's multi-control flag, then builds parameter rows in memory and writes them in batches.
 * checkGroup loads the bill's enabled groups through the business data service and returns a
 * localized message for the first rule it finds broken, or null when the group passes. The
 * remaining public helpers are stateless conversions; sortPrioritys changes the list it is given.
 */
package kd.epm.eb.common.control.dimmaterule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

public class DimmateruleUtils {
    /**
     * Returns a new instance on every call; the class has no fields, so instances share no state.
     */
    public static DimmateruleUtils getInstance() {
        return new DimmateruleUtils();
    }


    /**
     * @description 匹配规则单据升级
     * @param condition 筛选条件
     */
    public void ruleBillUpgrade(String condition) {
        // Starts empty so that a query returning no DataSet falls through to the early return
        // below.
        List<Map<String, Object>> ruleList = new ArrayList<>(16);
        // Joins the rule header, its application entries and its bill rows. The condition is
        // appended as raw SQL after the trailing space, so it has to begin with a connector such
        // as "and".
        StringBuilder sqlBuilder = new StringBuilder("select a.fmodelid,b.fapplication,c.fentryid,c.fdetailid,c.fnumber,c.ftitle,c.fbillid,c.feffectivetime,c.finvalidtime,c.fserqfilter,c.fpriority,c.fdiscription,c.fmetricfield")
                .append(",c.fuserdefineddimid1,c.fuserdefined1fieldid,c.fuserdefineddimid2,c.fuserdefined2fieldid,c.fuserdefineddimid3,c.fuserdefined3fieldid,c.fuserdefineddimid4,c.fuserdefined4fieldid,c.fuserdefineddimid5,c.fuserdefined5fieldid,c.fuserdefineddimid6,c.fuserdefined6fieldid")
                .append(" from t_eb_dimmaterule a,t_eb_dimmateruleapp b,t_eb_dimmaterulebill c where a.fid = b.fid and b.fentryid = c.fentryid ");
        if (condition != null) {
            sqlBuilder.append(condition);
        }
        try (DataSet ds = DB.queryDataSet("queryModel", BgBaseConstant.epm, sqlBuilder.toString())) {
            if (ds != null) {
                ruleList = CommonServiceHelper.transDataSet(ds);
            }
        }
        if (ruleList.isEmpty()) {
            return;
        }
        // Collects the distinct models so that all dimension names are fetched in one query.
        Set<Long> modelIds = ruleList.stream().map(k -> IDUtils.toLong(k.get("fmodelid"))).collect(Collectors.toSet());
        Map<Long, String> dimNameMaps = dimensionNameMaps(modelIds);
        // Bill id text mapped to its multi-control flag; a bill missing from this map is treated
        // as single control on the next lines.
        Map<String, Boolean> billIsMultiContorlMap = billIsMultiContorlMap();
        // Each bill is migrated on its own; rows are grouped by the text form of fbillid.
        Map<String, List<Map<String, Object>>> billGrp = ruleList.stream().collect(Collectors.groupingBy(k -> k.get("fbillid").toString(), Collectors.toList()));
        List<Object[]> insertObjs = new ArrayList<>(16);
        List<Object[]> insertLangObjs = new ArrayList<>(16);
        List<Object[]> updateObjs = new ArrayList<>(16);
        List<Object[]> dimmateruleBillLangObjs = new ArrayList<>(16);
        for (Map.Entry<String, List<Map<String,Object>>> entry : billGrp.entrySet()) {
            String billId = entry.getKey();
            Boolean isMultiCtl = billIsMultiContorlMap.containsKey(billId) && billIsMultiContorlMap.get(billId);
            int index = 0;
            // In single-control mode this one id becomes the only group of the whole bill; in
            // multi-control mode it is replaced for each rule number.
            Long groupId = GlobalIdUtil.genGlobalLongId();
            String groupNumber = null;
            Object disrcription = "";
            String groupName = ResManager.loadResFormat("默认规则分组%1", "DimmateruleUtils_2", "epm-eb-common", "");
            // Rows sharing an fnumber form one rule set. groupingBy collects into a HashMap, so
            // multi-control group numbering follows the map's iteration order, not the order of
            // the numbers.
            Map<String, List<Map<String, Object>>> numberGrp = entry.getValue().stream().collect(Collectors.groupingBy(k -> k.get("fnumber").toString(), Collectors.toList()));
            int groupIndex = 0;
            for ( Map.Entry<String,List<Map<String, Object>>> subEntry : numberGrp.entrySet()) {
                String number = subEntry.getKey();
                // Sorts by the old priority converted through getPriorityOld, so a missing or
                // unparsable priority counts as 1 and sorts first. The resulting order is the
                // order of the new seq values.
                List<Map<String, Object>> dimmateRuleList = subEntry.getValue().stream().sorted(Comparator.comparing(k -> getPriorityOld(k.get("fpriority")))).collect(Collectors.toList());
                // In single-control mode the description of the last number processed is the one
                // written to the bill's group.
                disrcription = dimmateRuleList.get(0).get("fdiscription");
                // Multi-control: each rule number becomes its own enabled group that records
                // actual amounts (status "1", check-only "0"), and index resets so seq restarts at
                // 1 in each group. In single-control mode index keeps counting across all numbers
                // of the bill.
                if (isMultiCtl) {
                    groupId = GlobalIdUtil.genGlobalLongId();
                    groupName = ResManager.loadResFormat("默认规则分组%1", "DimmateruleUtils_2", "epm-eb-common", ++groupIndex);
                    index = 0;
                    insertObjs.add(new Object[]{
                            groupId,
                            IDUtils.toLong(billId),
                            IDUtils.toLong(entry.getValue().get(0).get("fapplication")),
                            "1",
                            "0",
                            groupName,
                            disrcription,
                            number
                    });
                    // The language row key is the first 12 hex characters of a random UUID with
                    // its dashes removed.
                    insertLangObjs.add(new Object[]{
                            UUID.randomUUID().toString().replaceAll("-", "").toLowerCase().substring(0, 12),
                            groupId,
                            "zh_CN",
                            groupName,
                            disrcription
                    });
                }
                for (Map<String, Object> dr : dimmateRuleList) {
                    // Keeps the first number processed; only the single-control group written
                    // after the loop uses it.
                    if (groupNumber == null) {
                        groupNumber = number;
                    }
                    // Stays empty when the row has no priority.
                    Object serqfilter = "";
                    if (dr.get("fpriority") != null) {
                        // A tab-style priority such as "1tabpage1" selects one tab's filter map
                        // out of the serialized filter. That map is stored as "tabpage1,<Base64>",
                        // using the priority without its first character. A plain numeric priority
                        // keeps the old filter text unchanged.
                        if (dr.get("fpriority").toString().contains("tab")) {
                            if (dr.get("fserqfilter") != null && !"".equals(dr.get("fserqfilter").toString())) {
                                Map<String, String> rowSerqfilter = this.getqfilterMap(dr.get("fserqfilter").toString(),dr.get("fpriority").toString());
                                serqfilter = dr.get("fpriority").toString().substring(1) + "," + SerializationUtils.serializeToBase64(rowSerqfilter);
                            }
                        } else {
                            serqfilter = dr.get("fserqfilter");
                        }
                    }
                    // seqId is written to both fpriority and fseq, so the new priority is the
                    // 1-based position after sorting.
                    ++index;
                    final int seqId = index;
                    String title = "";
                    // A null or empty title falls back to the localized default numbered with this
                    // row's index.
                    if (dr.get("ftitle") != null && !"".equals(dr.get("ftitle"))) {
                        title = dr.get("ftitle").toString();
                    } else {
                        title = ResManager.loadResFormat("匹配规则%1", "DimmateruleUtils_1", "epm-eb-common", index);
                    }
                    // The control dimension text starts from the system dimensions. With a metric
                    // field set (not null and not "0") these are Entity, Account, BudgetPeriod,
                    // Currency and Metric; otherwise they are Entity, Account, Year and Currency.
                    List<String> dimnames = Lists.newArrayList(SysDimensionEnum.Entity.getChineseName(), SysDimensionEnum.Account.getChineseName(), SysDimensionEnum.BudgetPeriod.getChineseName(), SysDimensionEnum.Currency.getChineseName(), SysDimensionEnum.Metric.getChineseName());
                    if (dr.get("fmetricfield") == null || "0".equals(dr.get("fmetricfield").toString())) {
                        dimnames = Lists.newArrayList(SysDimensionEnum.Entity.getChineseName(), SysDimensionEnum.Account.getChineseName(), SysDimensionEnum.Year.getChineseName(), SysDimensionEnum.Currency.getChineseName());
                    }
                    // Checks the six custom dimension slots. A name is appended only when the
                    // slot's field id and dimension id are both set and not "0", and the dimension
                    // is found in the zh_CN name map of the models.
                    for (int i = 1; i < 7; i++) {
                        Object o = dr.get("fuserdefined" + i + "fieldid");
                        if (o != null && !"0".equals(o.toString())) {
                            if (dr.get("fuserdefineddimid" + i) != null && !"0".equals(dr.get("fuserdefineddimid" + i).toString()) && dimNameMaps.containsKey(IDUtils.toLong(dr.get("fuserdefineddimid" + i)))) {
                                dimnames.add(dimNameMaps.get(IDUtils.toLong(dr.get("fuserdefineddimid" + i))));
                            }
                        }
                    }
                    // The element order matches the placeholders of the update statement at the
                    // end: title, group id, model, filter, priority, seq, control dimension text,
                    // and fdetailid as the key.
                    Object[] dimmateRuleObj = new Object[]{
                            title,
                            groupId,
                            IDUtils.toLong(dr.get("fmodelid")),
                            serqfilter,
                            seqId,
                            seqId,
                            StringUtils.join(dimnames,"、"),
                            IDUtils.toLong(dr.get("fdetailid"))
                    };
                    updateObjs.add(dimmateRuleObj);
                    dimmateruleBillLangObjs.add(new Object[]{
                            UUID.randomUUID().toString().replaceAll("-", "").toLowerCase().substring(0, 12),
                            IDUtils.toLong(dr.get("fdetailid")),
                            "zh_CN",
                            title
                    });
                }
            }
            // Single control: one group for the whole bill, created after every number has been
            // processed so that the first number and the last description are known.
            if (!isMultiCtl) {
                insertObjs.add(new Object[]{
                        groupId,
                        IDUtils.toLong(billId),
                        IDUtils.toLong(entry.getValue().get(0).get("fapplication")),
                        "1",
                        "0",
                        groupName,
                        disrcription,
                        groupNumber
                });
                insertLangObjs.add(new Object[]{
                        UUID.randomUUID().toString().replaceAll("-", "").toLowerCase().substring(0, 12),
                        groupId,
                        "zh_CN",
                        groupName,
                        disrcription
                });
            }
        }
        // Groups are inserted before the bill rows are updated to point at them through fid.
        if (insertObjs.size() > 0) {
            String insertSql = "insert into t_eb_dimmaterulegroup(fid,fbill,fapplication,fstatus,fisonlycheck,fgroupname,fdiscription,fnumber) values(?,?,?,?,?,?,?,?);";
            DB.executeBatch(new DBRoute("epm"), insertSql, insertObjs);
        }
        if (insertLangObjs.size() > 0) {
            String insertLangSql = "insert into t_eb_dimmaterulegroup_l(fpkid,fid,flocaleid,fgroupname,fdiscription) values(?,?,?,?,?);";
            DB.executeBatch(new DBRoute("epm"), insertLangSql, insertLangObjs);
        }
        if (updateObjs.size() > 0) {
            // Every migrated row is also marked fisonlycontrolsuit = '1'.
            String updateSql = "update t_eb_dimmaterulebill set ftitle = ?,fid=?,fmodelid=?,fserqfilter=?,fpriority=?,fseq=?,fisonlycontrolsuit='1',fcontroldimension=? where fdetailid = ?;";
            DB.executeBatch(new DBRoute("epm"), updateSql, updateObjs);
            // One language row was built for each updated row, so both batches have the same size.
            String dimmateruleBillLang = "insert into t_eb_dimmaterulebill_l (fpkid,fdetailid,flocaleid,ftitle) values (?,?,?,?)";
            DB.executeBatch(new DBRoute("epm"), dimmateruleBillLang, dimmateruleBillLangObjs);
        }
    }

    /**
     * @description 多重控制欠款数据库分组校验
     * @param obj   当前规则组实体对象
     * @return
     */
    public String checkGroup(DynamicObject obj) {
        // Only enabled groups of the same bill are loaded, so obj itself appears here only when it
        // is already saved as enabled. It is told apart from the others by number.
        QFilter[] qFilter = QFBuilder.newQFilter().add("bill.id", "=", obj.getLong("bill.id")).add("status", "=", true).toArray();
        String field1 = "number,name,isonlycheck,cardentity.model,cardentity.bussmodel,cardentity.controldimension,";
        String field2 = "cardentity.entityfield,cardentity.accountfield,cardentity.yearfield," +
                "cardentity.currencyfield,cardentity.metricfield,cardentity.changetypefield,cardentity.userdefined1field,cardentity.userdefined2field,cardentity.userdefined3field,cardentity.userdefined4field,cardentity.userdefined5field,cardentity.userdefined6field";
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_adddimmaterule", field1 + field2, qFilter);
        // 校验是否存在记录实际数的生效规则组
        if (Arrays.stream(dynamicObjects).filter(k -> !k.getString("number").equals(obj.getString("number"))).count()>0
                && Arrays.stream(dynamicObjects).filter(k -> !k.getString("number").equals(obj.getString("number")) && !k.getBoolean("isonlycheck")).count() <1
                &&((!obj.getBoolean("status"))|| obj.getBoolean("isonlycheck"))
                ||
                Arrays.stream(dynamicObjects).filter(k -> !k.getString("number").equals(obj.getString("number"))).count() == 0
                        && obj.getBoolean("status") && obj.getBoolean("isonlycheck")
        ) {
            // Reached when enabled groups other than obj exist, all of them are check-only, and
            // obj is disabled or check-only; or when no other enabled group exists and obj is an
            // enabled check-only group. In both cases no enabled group would record actual
            // amounts.
            return ResManager.loadKDString("唯一匹配规则组必须记录实际数","DimmateruleUtils_6" ,"epm-eb-common",new Object[0]);
        }

        // A disabled group needs no count or overlap checks.
        if (!obj.getBoolean("status")) {
            return null;
        }
        // Counts the other enabled groups; when obj has no number yet, every loaded group counts.
        long effectCnt = Arrays.stream(dynamicObjects).filter(k -> StringUtils.isEmpty(obj.getString("number")) || !obj.getString("number").equals(k.getString("number"))).count();
        if (effectCnt > 0) {
            // Any second enabled group is allowed only when the bill's eb_bgcontroldefault record
            // exists and has ismulticontrol set.
            QFilter multiContFilter = new QFilter("fieldtable", "=", obj.getString("bill.number"));
            DynamicObject bgcontrolDefault = BusinessDataServiceHelper.loadSingle("eb_bgcontroldefault", "orgfield,periodfield,fieldtable,ismapping,ismulticontrol", multiContFilter.toArray());
            if (bgcontrolDefault == null || !bgcontrolDefault.getBoolean("ismulticontrol")) {
                return ResManager.loadKDString("单重控制不允许多个生效维度匹配规则组","DimmateruleUtils_4" ,"epm-eb-common",new Object[0]);
            }
        }
        // Together with obj this allows at most five enabled groups: four others plus obj pass,
        // five others fail.
        if (effectCnt > 4) {
            return ResManager.loadKDString("最多可存在5个生效规则组","DimmateruleUtils_5" ,"epm-eb-common", new Object[0]);
        }
        // Check-only groups are not compared for overlapping rules.
        if (obj.getBoolean("isonlycheck")) {
            return null;
        }
        // Every rule row of obj is compared with every row of each other group that records
        // amounts.
        DynamicObjectCollection currentObjEntity = obj.getDynamicObjectCollection("cardentity");
        //遍历查找规则分组存在重复的匹配规则
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Skips check-only groups and obj's own saved copy.
            if (dynamicObject.getBoolean("isonlycheck") || !StringUtils.isEmpty(obj.getString("number")) && obj.getString("number").equals(dynamicObject.getString("number"))) {
                continue;
            }
            DynamicObjectCollection compareObjEntity = dynamicObject.getDynamicObjectCollection("cardentity");

            // The names of the twelve control fields from field2, all with the "cardentity."
            // prefix.
            String[] checkVal = field2.split(",");
            for (DynamicObject o1 : currentObjEntity) {
                // Rows are compared only when both use the same model, and their business models
                // are both empty or have the same id.
                for (DynamicObject o2 : compareObjEntity) {
                    // 1、比较业务模型是否相同；不同则不校验；
                    // 2、校验控制维度字段中是否存在并集(控件数据空值也算有数据)；
                    if (o1.getString("model.id") == null || !o1.getString("model.id").equals(o2.getString("model.id"))
                            || !(o1.get("bussmodel") == null && o2.get("bussmodel") == null ||
                            o2.get("bussmodel") != null && o2.getString("bussmodel.id").equals(o1.getString("bussmodel.id")))) {
                        continue;
                    }
                    // !=int:1/true:true;
                    // (==int:0/false:false)&&(null/""/0L未选择) = 交错
                    Boolean check = true;
                    // Each field becomes "<name>.id", for example "cardentity.entityfield" becomes
                    // "entityfield.id". A field set on both sides or empty on both sides keeps the
                    // overlap. With entity set in both rows and account empty in both, check stays
                    // true; with account set in only one row, it turns false.
                    for (String field : checkVal) {
                        field = field.replaceFirst("cardentity.", "") + ".id";
                        if ((o1.getLong(field) != 0 || o2.getLong(field) != 0) && (o1.getLong(field) == 0 || o2.getLong(field) == 0)) {
                            check = false;
                        }
                    }
                    if (check) {
                        //校验不成功，给出提示
                        if (CommonUtils.isBgmdModel(o1.getLong("model.id"))) {
                            return ResManager.loadResFormat("当前匹配规则分组与%1规则组存在相同的匹配规则；规则信息：体系：%2，业务模型：%3，控制维度：%4", "DimmateruleUtils_0", "epm-eb-common",
                                    dynamicObject.getString("name"), o1.getString("model.name"),
                                    o2.getString("bussmodel.name"), o2.getString("controldimension"));
                        }
                        return ResManager.loadResFormat("当前匹配规则分组与%1规则组存在相同的匹配规则；规则信息：体系：%2，控制维度：%3", "DimmateruleUtils_0", "epm-eb-common",
                                dynamicObject.getString("name"), o1.getString("model.name"), o2.getString("controldimension"));
                    }
                }
            }

        }
        return null;
    }

    /**
     * The Base64 text decodes to a map of tab keys, each holding that tab's filter map. A priority
     * containing "tabpage" drops its first character, so "0tabpage1" reads the key "tabpage1Qf". A
     * numeric priority is converted by transOld, so "3" also reads "tabpage1Qf". An unknown key
     * returns null.
     */
    public Map<String,String> getqfilterMap(String serqfilter,String priority){
        Map<String, Map<String, String>> map = (Map)SerializationUtils.deSerializeFromBase64(serqfilter);
        priority = (priority.contains("tabpage")?priority.substring(1)
                :this.transOld(priority)) + "Qf";
        Map<String, String> rowSerqfilter = map.get(priority);
        return rowSerqfilter;
    }

    /** @description 旧版本兼容
     * @param priority
     * @return*/
    public String transOld(String priority){
        // Parses the priority as a number, so non-numeric input throws NumberFormatException. For
        // example 1 gives "tabpageap", 3 gives "tabpage1", 4 gives "tabpage2", and any other n
        // gives "tabpage" followed by n.
        int is = Integer.parseInt(priority);
        if(is==1) {
            return "tabpageap";
        }else if(is==3 ){
            return "tabpage1";
        }else if(is==4){
            return "tabpage2";
        }else{
            return "tabpage"+is;
        }
    }
    /**
     * @description 优先级转换
     * @param oldPriority 低版本优先级
     * @return int
     */
    public int getPriorityOld(Object oldPriority) {
        // Null or empty input counts as the highest priority, 1.
        if (oldPriority == null || "".equals(oldPriority.toString())) {
            return 1;
        }
        // Tab-style values carry their rank in the first character: "0" to "3" become 1 to 4, and
        // any other first character becomes 4. "2tabpage1" gives 3.
        if (oldPriority.toString().contains("tabpage")) {
            String substring = oldPriority.toString().substring(0,1);
            switch (substring) {
                case "0": return 1;
                case "1": return 2;
                case "2": return 3;
                case "3": return 4;
                default: return 4;
            }
        } else {
            // Other values are read as a plain number; anything unparsable falls back to 1.
            try {
                return Integer.parseInt(oldPriority.toString());
            } catch (Exception e) {
                return 1;
            }
        }
    }

    public String getAfterMark(Object value) {
        // Codes 2 to 5 close one to four brackets, and 6 to 9 close one to four brackets followed
        // by "!". Code 1 and numbers outside 1 to 9 give an empty mark. Non-numeric text throws
        // NumberFormatException.
        if (value == null || StringUtils.isEmpty(value.toString())) {
            return "";
        }
        int i = Integer.parseInt(value.toString());
        if (i == 1) {
            return "";
        } else if (i == 2) {
            return ")";
        } else if (i == 3) {
            return "))";
        } else if (i == 4) {
            return ")))";
        } else if (i == 5) {
            return "))))";
        } else if (i == 6) {
            return ")!";
        } else if (i == 7) {
            return "))!";
        } else if (i == 8) {
            return ")))!";
        } else if (i == 9) {
            return "))))!";
        } else {
            return "";
        }
    }

    public String getBeforeMark(Object value) {
        // Mirrors getAfterMark for the opening side: 2 to 5 give one to four "(", and 6 to 9 put
        // "!" before one to four "(". For example 7 gives "!((".
        if (value == null || StringUtils.isEmpty(value.toString())) {
            return "";
        }
        int i = Integer.parseInt(value.toString());
        if (i == 1) {
            return "";
        } else if (i == 2) {
            return "(";
        } else if (i == 3) {
            return "((";
        } else if (i == 4) {
            return "(((";
        } else if (i == 5) {
            return "((((";
        } else if (i == 6) {
            return "!(";
        } else if (i == 7) {
            return "!((";
        } else if (i == 8) {
            return "!(((";
        } else if (i == 9) {
            return "!((((";
        } else {
            return "";
        }
    }

    /**
     * @description seq重排
     * @param prioritys
     * @param realseqInt
     */
    public Map<Integer, Integer> sortPrioritys(List<DynamicObject> prioritys, List<Integer> realseqInt) {
        // realseqInt is changed in place and then read as the final order. Each row whose seq is
        // missing from it is inserted right after the nearest earlier row whose seq is present. If
        // no earlier row is present, it goes to the front when it is the first row and to the end
        // otherwise.
        Map<Integer, Integer>  realPriorityMap = new HashMap<>(realseqInt.size());
        // Any exception stops the insertion pass, and the map is still built from the list as it
        // stands.
        try {
            for (int i = 0; i < prioritys.size(); i++) {
                int fi = i;
                if (realseqInt.stream().noneMatch(k1 -> k1 == prioritys.get(fi).getInt("seq"))) {
                    int insertindex = -1;
                    for (int j = fi - 1; j >= 0; j--) {
                        for (int k = 0; k < realseqInt.size(); k++) {
                            if (prioritys.get(j).getInt("seq") == (realseqInt.get(k))) {
                                insertindex = k + 1;
                                break;
                            }
                        }
                        if (insertindex != -1) {
                            break;
                        }
                    }
                    if (insertindex != -1) {
                        realseqInt.add(insertindex, prioritys.get(fi).getInt("seq"));
                    } else {
                        if (i == 0) {
                            realseqInt.add(0, prioritys.get(fi).getInt("seq"));
                        } else {
                            realseqInt.add(prioritys.get(fi).getInt("seq"));
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Maps each seq to its 1-based position. For rows with seq 5, 7, 9 and realseqInt [5, 9],
        // 7 is inserted after 5, giving {5=1, 7=2, 9=3}.
        for (int i = 0; i < realseqInt.size(); i++) {
            realPriorityMap.put(realseqInt.get(i), i + 1);
        }
        return realPriorityMap;
    }

    private Map<String, Boolean> billIsMultiContorlMap() {
        // Maps each registered bill id, as text, to its multi-control flag; if a bill appears
        // twice, the later row wins.
        Map<String, Boolean> billMultiConrolMap = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("querybgcontrolrefdefault", BgBaseConstant.epm, "select fbill,fismulticontrol from t_eb_bgconbizregdefault;", null)) {
            if (ds != null) {
                while (ds.hasNext()) {
                    Row next = ds.next();
                    billMultiConrolMap.put(next.getString("fbill"), next.getBoolean("fismulticontrol"));
                }
            }
        }
        return billMultiConrolMap;
    }

    private Map<Long, String> dimensionNameMaps(Set<Long> modelIds) {
        // Maps each dimension id of the given models to its zh_CN name; the locale condition in
        // the WHERE clause drops dimensions without a zh_CN name row.
        Map<Long, String> dimensionNameMap = new HashMap<>(16);
        final StringBuilder querysql = new StringBuilder();
        querysql.append("select d.fid,d.fnumber,dl.fname from t_eb_dimension d left join t_eb_dimension_l dl on d.fid=dl.fid where dl.flocaleid = 'zh_CN' and  fmodelid in (");
        for (Long aLong : modelIds) {
            querysql.append(aLong).append(",");
        }
        // Replaces the trailing comma with the closing parenthesis. The set must not be empty;
        // ruleBillUpgrade returns before calling this when no rule rows are found.
        querysql.deleteCharAt(querysql.length()-1).append(")");
        try (DataSet ds = DB.queryDataSet("querydimensionSet", BgBaseConstant.epm, querysql.toString(), null)) {
            if (ds != null) {
                while (ds.hasNext()) {
                    Row next = ds.next();
                    dimensionNameMap.put(next.getLong("fid"), next.getString("fname"));
                }
            }
        }
        return dimensionNameMap;
    }



}
