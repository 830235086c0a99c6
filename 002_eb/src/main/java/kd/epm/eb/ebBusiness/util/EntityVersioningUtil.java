/*
 * Works out, for a budget model and a year and period, which organizations of the entity member
 * tree are in effect and under which name. Period boundaries come from getFilterDay, which
 * combines the year number, the model's fiscal-year start type and the period's start or end month
 * and day. filterOrgsByVersion then checks each organization's business-change and name-change
 * rows against those dates. It drops disabled or disposed organizations along with their
 * descendants and renames the rest in place. The FROM_* codes tell the shared methods which field
 * of the passed rows holds the organization id; other helpers give the model's start date, one
 * organization's effective name or disposal state, and disposal checks on children and parents.
 */
package kd.epm.eb.ebBusiness.util;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.cache.IDNumberTreeNode;
import kd.epm.eb.common.ebcommon.common.enums.FyEnum;
import kd.epm.eb.common.ebcommon.common.enums.OrgBizChangeTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.serviceHelper.TreeStructureServiceHelper;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;

public class EntityVersioningUtil {
    /**
     * Source codes passed as the from argument; each picks the id field read from a row: "id" for
     * 1, "entity.id" for 2, "org.id" for 3 and "entity" for 4.
     */
    private static int FROM_COMMON = 1;
    private static int FROM_REPORT = 2;
    private static int FROM_CHECK = 3;
    private static int FROM_TASK = 4;

    /**
     * 查询体系的起始财年、起始年份类型及起始期间
     */
    public static DynamicObjectCollection queryFYFirstDay(Object modelId){
        String selectFields = "startfy,beginyearofmonth,beginperiod";
        QFilter filter1 = new QFilter("id","=",modelId);
        QFilter[] filters = {filter1};
        DynamicObjectCollection dcs = QueryServiceHelper.query("epm_model", selectFields, filters, "");
        return dcs;
    }

    /**
     * 检查一个时间是否在体系开始之前 或是 在空值
     */
    public static String checkModelDate(Object modelId,Date date){
        // The check only runs when exactly one model row is found; otherwise, including an unknown
        // model, the empty string is returned just as for a valid date.
        DynamicObjectCollection dcs = queryFYFirstDay( modelId );
        if ( dcs != null && dcs.size() == 1 ){
            String startfy = dcs.get(0).getString("startfy");
            String beginyearofmonth = dcs.get(0).getString("beginyearofmonth");
            String beginperiod = dcs.get(0).getString("beginperiod");
            // The start year is the stored value plus 1996, one year earlier when the fiscal year
            // starts in the previous year; e.g. startfy "25", beginperiod "4" and the PRE type
            // give 2020-04-01. Non-numeric values make parseInt throw.
            int fyyear = Integer.parseInt(startfy) + 1996;
            int fymonth = Integer.parseInt(beginperiod);
            if ( FyEnum.PRE.getIndex().equals(beginyearofmonth) ){
                fyyear -- ;
            }

            // The start date is midnight on the first day of the start month in the JVM's default
            // time zone, so the comparison below depends on that zone.
            LocalDate ld = LocalDate.of(fyyear, fymonth, 1);
            ZoneId zd =ZoneId. systemDefault();
            ZonedDateTime zdt = ld. atStartOfDay(zd);
            Date modelEffDate = Date. from(zdt. toInstant());
            // A null date is rejected like an early one. The caller gets the localized error with
            // the month padded to two digits, or the empty string when the date is accepted.
            if ( date == null || date.compareTo(modelEffDate) < 0 ){
                String strfymonth = "";
                if ( fymonth < 10 ){
                    strfymonth = "0" + fymonth;
                }else{
                    strfymonth = String.valueOf(fymonth);
                }
                return ResManager.loadResFormat("生效日期不可为空且不可早于%1-%2-01。","EntityVersioningUtil_0","epm-eb-spread",fyyear,strfymonth);
            }
        }
        return "";
    }



    /**
     * 查询组织的业务变更及名称变更记录
     */
    public static DynamicObjectCollection getOrgChangeRecords(List<DynamicObject> orgs, int from){
        // A set, so an organization passed more than once is queried once; an unrecognized from
        // value adds no ids, and the "in" filter then gets an empty array.
        Set<Long> set = new HashSet<>();
        for(int i = 0;i < orgs.size(); i++){
            if ( from == FROM_COMMON ) {
                set.add(orgs.get(i).getLong("id"));
            }else if ( from == FROM_REPORT ){
                set.add(orgs.get(i).getLong("entity.id"));
            }else if ( from == FROM_CHECK ){
                set.add(orgs.get(i).getLong("org.id"));
            } else if (from == FROM_TASK) {
                set.add(orgs.get(i).getLong("entity"));
            }
        }

        // The result can hold several rows per organization, carrying the fields of its change
        // entries; filterOrgsByVersion relies on the order below to take the first deciding row
        // per organization.
        QFilter qcs = new QFilter("id","in",set.toArray());
        // 按 dseq 及变更记录序号排序，保证同一组织的业务变更和名称变更按顺序解析
        DynamicObjectCollection allData = QueryServiceHelper.query("epm_entitymembertree", "id,name,number,isleaf,longNumber,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                new QFilter[] {qcs}, "dseq, bizchangerds.seq, namechangerds.seq");
        return allData;
    }

    /**
     * 获得一个版本下的所有机构
     */
    public static DynamicObjectCollection getOrgCollectionAfterVersion(Object modelId,
                                                                       String yearNum,
                                                                       Object periodId,
                                                                       QFilter[] orgFilter,
                                                                       Function<DynamicObjectCollection,DynamicObjectCollection> permissionHandle){
        // Organizations are read from cache in dseq order before any filtering.
        DynamicObjectCollection doc = getOrgCollection("epm_entitymembertree",orgFilter, "dseq");
        // 权限过滤
        if(permissionHandle != null){
            // The handler's return value is ignored, so permission filtering only works if the
            // handler changes doc in place.
            permissionHandle.apply(doc);
        }
        // Without both a year number and a period, the cached tree is returned unfiltered.
        if(StringUtils.isNotEmpty(yearNum) && periodId != null){
            filterVersionOrgTree(doc,modelId,yearNum,periodId);
        }
        return  doc;
    }

    /**
     * 从缓存获取组织的指定字段信息
     */
    public static DynamicObjectCollection getOrgCollection(String entityName, QFilter[] filters, String orderBys){
        DynamicObjectCollection coll = new DynamicObjectCollection();
        // loadFromCache returns a map, and only its values are added to a new collection, which
        // later filtering can remove rows from.
        coll.addAll(BusinessDataServiceHelper.loadFromCache(entityName,"id,name,number,parent.id,isleaf,"
                        + "storagetype,orgcode,currency", filters,orderBys).values());

        return coll;
    }

    /**
     *  根据生效日期失效日期过滤出在某一版本下的组织
     */
    public static void filterVersionOrgTree(DynamicObjectCollection orgTree,Object modelId,String yearNum,Object periodId){
        // Loads the change records for the ids in the tree itself and filters with the FROM_COMMON
        // id field.
        filterVersionOrgTree(orgTree,modelId,yearNum,periodId, getOrgChangeRecords(orgTree,FROM_COMMON));
    }

    public static void filterVersionOrgTree(List<DynamicObject> orgTree, Object modelId, String yearNum, Object periodId, DynamicObjectCollection allData){
        // Lets the caller pass change records it has already loaded, such as those from
        // getOrgChangeRecords.
        filterOrgsByVersion(orgTree, modelId, yearNum, periodId, allData, FROM_COMMON);
    }

    public static void filterOrgOnReportList(DynamicObjectCollection reportList, Object modelId, String yearNum, Object periodId){
        // Report rows hold the organization under "entity.id", so both the record lookup and the
        // filtering use FROM_REPORT.
        filterOrgsByVersion(reportList, modelId, yearNum, periodId, getOrgChangeRecords(reportList,FROM_REPORT), FROM_REPORT);
    }

    /**
     * Filters doc in place for the period given by yearNum and periodId, then sets names to the
     * ones valid at the period end. If either boundary date cannot be built, doc is left
     * unchanged.
     */
    private static void filterOrgsByVersion(List<DynamicObject> doc, Object modelId, String yearNum, Object periodId, DynamicObjectCollection allData, int from){
        DynamicObject modelDo = getModelFilter(modelId);
        DynamicObject periodDo = getPeriodFilter(periodId);
        Date firstDate = getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = getFilterDay(false, modelDo, yearNum, periodDo);
        if (firstDate == null || lastDate == null) {
            return;
        }
        // map holds the effective name per organization id, exist the ids found present in the
        // period, toDel the ids to remove; a row is kept only if its id is in exist and not in
        // toDel.
        Map<Object,String> map = new HashMap<>();
        Set<Object> exist = new HashSet<>();
        Set<Long> toDel = new HashSet<>();
        for(DynamicObject tmp : allData){
            String name = tmp.getString("namechangerds.namerds");
            Date bizeffdate = tmp.getDate("bizchangerds.bizeffdate");
            // A row with no business-change date or no name-change name marks the organization as
            // present under its stored name, so organizations without change records are kept.
            if ( bizeffdate == null || name == null ){
                exist.add(tmp.getLong("id"));
            }else{
                // The first row that decides an organization wins; rows are sorted by dseq and
                // entry seq, so earlier entries take precedence over later ones.
                if ( exist.contains(tmp.getLong("id")) || toDel.contains(tmp.getLong("id")))
                    continue;
                Date bizexpdate = tmp.getDate("bizchangerds.bizexpdate");
                Date nameeffdate = tmp.getDate("namechangerds.nameeffdate");
                Date nameexpdate = tmp.getDate("namechangerds.nameexpdate");

                // 只处理在查询截止日期仍有效的业务变更记录
                if ( ! ( bizeffdate.compareTo(lastDate) <= 0 && ( bizexpdate == null || bizexpdate.compareTo(lastDate) >= 0 ) ) ){
                    continue;
                }
                // A disable record valid at the period end removes the organization whatever its
                // names are.
                if ( tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.disable.getValue()) ){
                    toDel.add(tmp.getLong("id"));
                    continue;
                }else if (tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                        || tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue()) ){
                    // Disposals are removed only in later years. For a period starting 2023-01-01,
                    // a disposal effective 2022-06-01 gives 2023 - 2022 = 1 and is removed; one
                    // effective 2023-02-01 gives 0 and goes on to the name check.
                    if ( DateTimeUtils.getYear(firstDate) - DateTimeUtils.getYear(bizeffdate) > 0  ) {
                        toDel.add(tmp.getLong("id"));
                        continue;
                    }
                } else if (tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue())
                        && firstDate.compareTo(bizeffdate) > 0) {
                    toDel.add(tmp.getLong("id"));
                    continue;
                }

                // The organization is kept only if one of its name records is valid at lastDate;
                // if none matches, it never enters exist and is removed below.
                if ( nameeffdate.compareTo(lastDate) <= 0 && ( nameexpdate == null || nameexpdate.compareTo(lastDate) >= 0 ) ) {
                    exist.add(tmp.getLong("id"));
                    map.put(tmp.getLong("id"), name);
                }
            }
        }

        //是删除的节点的下面的有效节点也不能显示
        Set<String> toDelInNotLeafLongNumbers = new HashSet<>();
        //获取所有树节点
        Map<Long, IDNumberTreeNode> nodeMap = TreeStructureServiceHelper.getAllNode("epm_entitymembertree", modelId);
        allData.forEach(tmp -> {
            Long orgId = tmp.getLong("id");
            String longNumber = tmp.getString("longNumber");
            //已经计算过的跳过
            if (!toDelInNotLeafLongNumbers.add(longNumber)) {
                return;
            }
            // Only non-leaf organizations that were dropped pull in their descendants, so a child
            // that is valid on its own is still hidden when an ancestor is gone.
            if ((toDel.contains(orgId) || !exist.contains(orgId)) && !tmp.getBoolean("isleaf")) {
                IDNumberTreeNode node = nodeMap.get(tmp.getLong("id"));
                if (node != null) {
                    toDel.addAll(TreeStructureServiceHelper.getIds(node.getAllChildren()));
                }
            }
        });
        // The id is read from the field chosen by from; with an unknown code it stays null and
        // every row is removed, because null is never in exist.
        doc.removeIf(item ->{
            Long orgId = null;
            if ( from == FROM_COMMON ) {
                orgId = item.getLong("id");
            }else if ( from == FROM_REPORT ){
                orgId = item.getLong("entity.id");
            }else if ( from == FROM_CHECK ){
                orgId = item.getLong("org.id");
            } else if (from == FROM_TASK) {
                orgId = item.getLong("entity");
            }
            return toDel.contains(orgId) || !exist.contains(orgId);
        });

        //需要去UI上显示的
        if (doc.size() == 0)
            return;
        DataEntityPropertyCollection properties = doc.get(0).getDataEntityType().getProperties();
        if ( ! ( properties.containsKey("name") || properties.containsKey("entity") || properties.containsKey("org") ) ){
            return;
        }
        doc.forEach(item->{
            if ( from == FROM_COMMON ) {
                // The root node numbered "Entity" keeps its name.
                if ("Entity".equals(item.getString("number"))){
                    return;
                }
                // Only organizations with a matched name record are renamed; those kept for
                // lacking change records keep their stored names.
                if ( map.get(item.getLong("id")) != null ){
                    item.set("name",map.get(item.getLong("id")));
                }
            }else if ( from == FROM_REPORT ){
                if ( map.get(item.getLong("entity.id")) != null ){
                    item.set("entity.name",map.get(item.getLong("entity.id")));
                }
            }else if ( from == FROM_CHECK ){
                if ( map.get(item.getLong("org.id")) != null ){
                    item.set("org.name",map.get(item.getLong("org.id")));
                }
            }else if ( from == FROM_TASK ){
                // Task rows hold the id in "entity", but the new name is written to "entity.name".
                if ( map.get(item.getLong("entity")) != null ){
                    item.set("entity.name",map.get(item.getLong("entity")));
                }
            }
        });
    }


    /**
     * 通过 orgbiz 中模型和期间获得实际的生效机构
     */
    private static DynamicObject getOrgBizInfo(long orgId, Object modelId, Object yearId, Object periodId){
        // The period's first and last day are built from the number of the year record; if either
        // cannot be built, null is returned.
        DynamicObject modelDo = getModelFilter(modelId);
        String yearNum = getYearFilter(yearId).getString("number");
        DynamicObject periodDo = getPeriodFilter(periodId);
        Date firstDate = getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = getFilterDay(false, modelDo, yearNum, periodDo);
        if (firstDate == null || lastDate == null) {
            return null;
        }
        // Only this organization's rows are read, in entry seq order.
        DynamicObjectCollection allData =  QueryServiceHelper.query("epm_entitymembertree", "id, name, bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate", new QFilter[]{new QFilter("id","=", orgId)}, "bizchangerds.seq, namechangerds.seq");
        for(DynamicObject tmp : allData){
            String name = tmp.getString("namechangerds.namerds");
            Date bizeffdate = tmp.getDate("bizchangerds.bizeffdate");
            // Returns null at the first row without a business-change date or name, even if later
            // rows would match; callers treat null as not liquidated and an empty name.
            if ( bizeffdate == null || name == null ){
                return null;
            }else{
                // 业务变更和名称变更均在查询截止日期有效时返回该记录
                Date bizexpdate = tmp.getDate("bizchangerds.bizexpdate");
                Date nameeffdate = tmp.getDate("namechangerds.nameeffdate");
                Date nameexpdate = tmp.getDate("namechangerds.nameexpdate");
                // The same inclusive validity test as in filterOrgsByVersion, but the business and
                // name records must both match in the same row.
                if ( bizeffdate.compareTo(lastDate) <= 0 && ( bizexpdate == null || bizexpdate.compareTo(lastDate) >= 0 )
                        && nameeffdate.compareTo(lastDate) <= 0 && ( nameexpdate == null || nameexpdate.compareTo(lastDate) >= 0 ) ){
                    return tmp;
                }
            }
        }
        // When no record matches, an empty object is returned. Callers detect it by the missing
        // "namechangerds.namerds" property and treat it as liquidated or use the plain name.
        return BusinessDataServiceHelper.newDynamicObject("epm_entitymembertree");

    }

    public static boolean isLiquidation(DynamicObject org, Object modelId, Object yearId, Object periodId){
        // A null result (no period dates, or a row without change data) counts as not liquidated.
        DynamicObject orgBizInfo = getOrgBizInfo(org.getLong("id"), modelId, yearId, periodId);
        if ( orgBizInfo != null ){
            DataEntityPropertyCollection properties = orgBizInfo.getDataEntityType().getProperties();
            // The missing name property marks the empty fallback, so an organization with records
            // but none valid at the period end counts as liquidated.
            if ( properties == null || ! properties.containsKey("namechangerds.namerds") ){
                return true;
            }
            // The org's name is overwritten with the effective name even when the method then
            // returns false.
            org.set("name", orgBizInfo.get("namechangerds.namerds"));
            if ( OrgBizChangeTypeEnum.liquidationDisposal.getValue().equals(orgBizInfo.getString("bizchangerds.changetype")) || OrgBizChangeTypeEnum.sameControlDisposal.getValue().equals(orgBizInfo.getString("bizchangerds.changetype")) ){
                Date realDay = getRealDay(modelId, yearId, periodId);
                // Years and months are both compared, so a disposal in an earlier year counts as an
                // earlier month.
                Date effDay = orgBizInfo.getDate("bizchangerds.bizeffdate");
                // Month distance from the disposal to the period start; e.g. realDay 2023-03-01
                // and effDay 2023-01-15 give 0*12 + 3 - 1 = 2 > 0, so liquidated, while a disposal
                // in March 2023 gives 0 and is not.
                if ( (DateTimeUtils.getYear(realDay) - DateTimeUtils.getYear(effDay)) * 12 + DateTimeUtils.getMonth(realDay) - DateTimeUtils.getMonth(effDay) > 0 ){
                    return true;
                }
            }
        }
        return false;
    }

    public static String getEffOrgName(DynamicObject org, Object modelId, Object yearId, Object periodId){
        DynamicObject orgBizInfo = getOrgBizInfo(org.getLong("id"), modelId, yearId, periodId);
        if ( orgBizInfo != null ){
            DataEntityPropertyCollection properties = orgBizInfo.getDataEntityType().getProperties();
            if ( properties == null || ! properties.containsKey("namechangerds.namerds") ){
                return orgBizInfo.getString("name");
            }
            return orgBizInfo.getString("namechangerds.namerds");
        }
        return "";
    }




    /**
     * 返回指定的体系
     */
    public static DynamicObject getModelFilter(Object modelId){
        // Loads only id and beginyearofmonth, the model field getFilterDay reads.
        return BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(modelId), "epm_model", "id, beginyearofmonth");
    }

    /**
     * 返回指定的年度
     */
    public static DynamicObject getYearFilter(Object yearId){
        return  BusinessDataServiceHelper.loadSingleFromCache("epm_yearmembertree", "id, number", new QFilter[]{new QFilter("id","=",IDUtils.toLong(yearId))});
    }

    /**
     * 返回指定的期间
     */
    public static DynamicObject getPeriodFilter(Object periodId){
        // Supplies the start and end month and day that getFilterDay turns into the period's first
        // and last date.
        return  BusinessDataServiceHelper.loadSingleFromCache("epm_periodmembertree", "id, effmonth, effday, expmonth, expday", new QFilter[]{new QFilter("id","=",IDUtils.toLong(periodId))});
    }

    public static Date getRealDay(Object modelId, Object yearId, Object periodId){
        DynamicObject modelDo = getModelFilter(modelId);
        DynamicObject yearDo = getYearFilter(yearId);
        DynamicObject periodDo = getPeriodFilter(periodId);
        // Returns the period's first day, not its last.
        return getFilterDay(true, modelDo, yearDo.getString("number"), periodDo);
    }

    /**
     * 根据传入对象参数返回时间对象
     */
    public static Date getFilterDay(boolean isFirst,DynamicObject modelDo, String yearNum, DynamicObject periodDo){
        int year = 0;
        try {
            // Drops the first two characters of the year number, e.g. "FY2023" gives 2023; a null
            // or non-numeric number returns null.
            year = Integer.parseInt(yearNum.substring(2));
        }catch (Exception ex){
            return null;
        }
        //以财年名称为准，不以系统年度为准
        String beginyearofmonth = modelDo.getString("beginyearofmonth");
        // With the PRE start type, the calendar year is one less than the number taken from the
        // year.
        if ( FyEnum.PRE.getIndex().equals(beginyearofmonth) ){
            year -- ;
        }
        int month = 0;
        int day = 0;
        try {
            // isFirst picks the period's effective month and day, otherwise its expiry month and
            // day; a missing period record or field returns null.
            if ( isFirst ){
                month = periodDo.getInt("effmonth");
                day = periodDo.getInt("effday");
            }else{
                month = periodDo.getInt("expmonth");
                day = periodDo.getInt("expday");
            }
        }catch (Exception ex){
            return null;
        }
        // Builds yyyy-MM-dd with two-digit month and day, e.g. 2023, 2 and 29 give "2023-02-29".
        String dateStr = String.valueOf(year).concat("-").concat(month < 10 ?  "0"+month : String.valueOf(month)).concat("-").concat(day < 10 ?  "0"+day : String.valueOf(day));
        Date filterDay = null;
        try {
            filterDay = DateTimeUtils.parseDate(dateStr);
            return filterDay;
        }catch (ParseException ex){
            //非闰年没有29日时退回到28日
            if ( day == 29 ){
                // Only day 29 is retried, as the 28th; any other parse failure returns null.
                day -- ;
                dateStr = String.valueOf(year).concat("-").concat(month < 10 ?  "0"+month : String.valueOf(month)).concat("-").concat(day < 10 ?  "0"+day : String.valueOf(day));
            }else {
                return null;
            }
        }
        try {
            filterDay = DateTimeUtils.parseDate(dateStr);
        }catch (ParseException ex){
            return null;
        }
        return filterDay;
    }

    /**
     *
     * 判断子机构中是否有不为清算处置中的
     */
    public static boolean checkChildrenIsLiquidation(Object orgId){
        QFilter filter = new QFilter("parent","=", orgId);
        // Rows are sorted by dseq and by business-change seq descending, so the first row seen for
        // each child carries its latest change type.
        DynamicObjectCollection children = QueryServiceHelper.query("epm_entitymembertree", "id,bizchangerds.changetype", new QFilter[]{filter},"dseq, bizchangerds.seq desc");
        List<String> isLiquidationList = new ArrayList<>();
        List<String> notLiquidationList = new ArrayList<>();
        for(DynamicObject tmp : children){
            // Later rows of a child that is already classified are skipped.
            if ( isLiquidationList.contains(tmp.getString("id")) || notLiquidationList.contains(tmp.getString("id")) )
                continue;
            // A child with no change record has a null changetype here and counts as not
            // disposed.
            if ( OrgBizChangeTypeEnum.liquidationDisposal.getValue().equals(tmp.getString("bizchangerds.changetype")) || OrgBizChangeTypeEnum.sameControlDisposal.getValue().equals(tmp.getString("bizchangerds.changetype")) ){
                isLiquidationList.add(tmp.getString("id"));
            }else{
                notLiquidationList.add(tmp.getString("id"));
            }
        }
        // Returns true when the latest record of at least one child is not a disposal, or when a
        // child has no record; with no children it returns false.
        if ( notLiquidationList.size() > 0 ){
            return true;
        }
        return false;
    }

    /**
     * 父机构已经转化之后不能被选中
     */
    public static boolean checkParentIsLiquidation(Object orgId){
        // The id "0" has no parent to check.
        if ("0".equals(orgId.toString()))
            return false;
        QFilter filter = new QFilter("id","=", orgId);
        // Sorted by the parent's change seq descending, so the first row holds the parent's latest
        // change.
        DynamicObjectCollection parent = QueryServiceHelper.query("epm_entitymembertree", "parent.number,parent.bizchangerds.changetype", new QFilter[]{filter},"parent.bizchangerds.seq desc");
        if ( parent.size() > 0  ) {
            DynamicObject lastRecord = parent.get(0);
            String changeType = lastRecord.getString("parent.bizchangerds.changetype");
            // The root "Entity" never counts as disposed.
            if ( "Entity".equals(lastRecord.getString("parent.number")) ){
                return false;
            }
            if ( OrgBizChangeTypeEnum.liquidationDisposal.getValue().equals(changeType)
                    || OrgBizChangeTypeEnum.sameControlDisposal.getValue().equals(changeType) ) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static Date getModelBeginDate(Object modelId){
        QFilter qModel = new QFilter("id", "=", modelId);
        DynamicObject model = QueryServiceHelper.queryOne("epm_model",
                "number,startfy,beginperiod,beginyearofmonth",
                new QFilter[]{qModel});

        return getModelBeginDate(model);
    }

    public static Date getModelBeginDate(DynamicObject model){
        if(model == null){
            throw new KDBizException(ResManager.loadKDString("不存在该体系！","EntityVersioningUtil_9","epm-eb-spread"));
        }

        // The same start-year rule as checkModelDate: the stored value plus 1996, one year earlier
        // for the PRE type.
        int firstYear = model.getInt("startfy") + 1997 - 1;
        int firstMonth = model.getInt("beginperiod");
        String beginYearType = model.getString("beginyearofmonth");
        //财年从上年开始
        if(FyEnum.PRE.getIndex().equals(beginYearType)){
            firstYear--;
        }

        String dateStr = String.valueOf(firstYear).concat("-").concat(String.valueOf(firstMonth)).concat("-01");
        Date date = null;
        // Unlike getFilterDay, a parse failure is rethrown as a business exception instead of
        // returning null.
        try {
            date = DateTimeUtils.parseDate(dateStr);
        }catch (ParseException e){
            throw new KDBizException(ThrowableHelper.toString(e));
        }
        return date;
    }
}
