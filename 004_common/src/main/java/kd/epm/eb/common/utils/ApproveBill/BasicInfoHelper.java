/*
 * Fills an approval form's department, position and accounting-organization fields from an
 * applicant's position entries, and finds the accounting organization a department belongs to. The
 * setFormInfo overloads and getUserInfoData pick one position entry: either the main one, found by
 * querying t_sec_userposition for a row whose fispartjob is "0", or else the first entry. They
 * read that entry's department and position and then call AccountOrg. AccountOrg finds the
 * department in structure view "01", builds the set of its own and ancestor long numbers with
 * getOrgLnumberSet, and takes the deepest accounting organization in that chain, which
 * genBelongToOrgInfo turns into a map. setFormInfo reports missing data as tip notifications and
 * returns null, while getUserInfoData throws KDBizException.
 */
package kd.epm.eb.common.utils.ApproveBill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;

public class BasicInfoHelper {
    /**
     * 初始化-基本信息加载表单数据:设置字段值、显示文本
     * @param param :dept.id：部门
     *               position:岗位
     */
    public static void setFormInfo(IDataModel model, IFormView view,Map<String, String> param){
        //部门、合算组织、岗位
        Long deptId = IDUtils.toLong(param.get("dept.id"));
        // The department must be set before the label is filled, because the next line reads it
        // back from the model as a loaded DynamicObject to get its name; param therefore needs a
        // "dept.id" that resolves to a department.
        model.setValue("department",deptId);//部门
        ((Label)view.getControl("departmenttag")).setText(((DynamicObject)model.getValue("department")).getString("name"));

        // The position is stored and shown as the raw string from param, with no lookup.
        model.setValue("position",param.get("position"));//岗位
        ((Label)view.getControl("positiontag")).setText(param.get("position"));

        // AccountOrg returns null when the department is not in view "01" or no accounting
        // organization exists in its chain.
        Map<String, Object> company = AccountOrg(IDUtils.toLong(deptId));
        // With no accounting organization the field is cleared and the label falls back to a
        // generic text; only a tip is shown, and nothing is thrown.
        if(company == null){
            model.setValue("company",null);//合算组织
            ((Label)view.getControl("companytag")).setText(ResManager.loadKDString("组织","BasicInfoHelper_4","epm-eb-common",new Object[0]));
            view.showTipNotification(ResManager.loadKDString("未获取到申请人部门核算组织","BasicInfoHelper_0", "epm-eb-common", new Object[0]));
        }else{
            model.setValue("company",company.get("id"));//合算组织
            ((Label)view.getControl("companytag")).setText((String) company.get("name"));
        }
    }

    /**
     * 初始化-基本信息加载表单数据:设置字段值、显示文本
     * @param mainJob:是否主岗
     */
    public static void setFormInfo(IDataModel model, IFormView view, boolean mainJob){
        //部门、合算组织、岗位
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        // The returned map is discarded here, so only the model updates made by the four-argument
        // overload take effect.
        setFormInfo(model, view, mainJob,applier);
    }

    /**
     * 初始化-基本信息加载表单数据:设置字段值、显示文本
     * @param mainJob:是否主岗
     * @param dyn：申请人bos_user,dpt.岗位人员管理单据的中间数据。
     */
    public static Map<String, Object> setFormInfo(IDataModel model, IFormView view, boolean mainJob, DynamicObject dyn) {
        // model and view may each be null: then fields are not set or tips are not shown, and the
        // returned map is the only result; "entryentity" holds the applier's position entries,
        // whose ids match fentryid in t_sec_userposition.
        DynamicObjectCollection companyInfos = dyn.getDynamicObjectCollection("entryentity");//人员岗位信息 entryentity
        if(companyInfos.isEmpty()){
            if(view != null) {
                view.showTipNotification(ResManager.loadKDString("未获取到申请人组织信息","BasicInfoHelper_5","epm-eb-common",new Object[0]));
            }
            return null;
        }else {
            //申请人主岗部门信息
            DynamicObject mainJobObj = null;

            DynamicObject department = null;//申请部门信息
            if (mainJob) {//主岗
                // Entries are keyed by id so the one the query marks as the main job can be picked
                // afterwards; Collectors.toMap throws IllegalStateException if two entries share
                // an id.
                Map<Long, DynamicObject> map = companyInfos.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), c -> c));
                Set<Long> longs = map.keySet();//岗位人员管理分录的nid

                // One placeholder is generated per id, and the ids are bound as parameters from
                // longs.toArray().
                StringBuilder tempSql = new StringBuilder();
                tempSql.append("select fentryid,fispartjob from t_sec_userposition ")
                        .append("where fentryid in (").append(SqlBatchUtils.getBatchParamsSql(longs.size())).append(") ");

                // 0 acts as a "not found" value: if no row has fispartjob "0", map.get(0L)
                // normally yields null and the main-organization tip is shown.
                Long mainJobId = 0L;
                try (DataSet dataSet = DB.queryDataSet("getUserMainJob", DBRoute.of("sys"), tempSql.toString(), longs.toArray());) {
                    while (dataSet.hasNext()) {
                        Row next = dataSet.next();
                        String fispartjob = next.getString("fispartjob");//是否主岗"0",是
                        // The first row with "0" wins and the loop stops; with no ORDER BY, the
                        // row order is whatever the database returns.
                        if ("0".equals(fispartjob)) {
                            mainJobId = next.getLong("fentryid");//主岗的id
                            break;
                        }
                    }
                }
                mainJobObj = map.get(mainJobId);//主岗
                if(mainJobObj == null){
                    if(view != null) {
                        view.showTipNotification(ResManager.loadKDString("未获取到申请人主组织信息","BasicInfoHelper_6","epm-eb-common",new Object[0]));
                    }
                    return  null;
                } else {
                    department = mainJobObj.getDynamicObject("dpt");//申请部门
                }
            } else {//非主岗
                // Without the main-job flag, the first entry in collection order is used and no
                // database query runs.
                mainJobObj = companyInfos.get(0);
                department = mainJobObj.getDynamicObject("dpt");//申请部门
            }

            //部门
            if(department == null){
                if(view != null) {
                    view.showTipNotification(ResManager.loadKDString("未获取到申请人部门信息","BasicInfoHelper_1","epm-eb-common",new Object[0]));
                }
                return  null;
            }else {
                //合算组织
                Map<String, Object> company = AccountOrg(department.getLong("id"));
                if(model!=null){
                    // The department is written before the position and company checks, so a later
                    // null return can leave the model partly filled, for example with the
                    // department set but the company field unchanged.
                    model.setValue("department",department.getString("id") );//部门
                }

                // The position comes from the same entry as the department, keeping the two
                // consistent.
                String position = mainJobObj.getString("position");
                //岗位
                if(position == null){
                    if(view != null) {
                        view.showTipNotification(ResManager.loadKDString("未获取到申请人职位信息","BasicInfoHelper_2","epm-eb-common",new Object[0]));
                    }
                    return  null;
                }else {
                    if(model!=null){
                        model.setValue("position", position);//岗位
                    }
                }
                //合算组织
                if(company == null){
                    if(view != null) {
                        view.showTipNotification(ResManager.loadKDString("未获取到申请人部门核算组织","BasicInfoHelper_0","epm-eb-common",new Object[0]));
                    }
                    return  null;
                }else {
                    if(model!=null) {
                        model.setValue("company", company.get("id"));//合算组织
                    }
                }
                // The map holds the department as a DynamicObject, the position string and the
                // whole company map, unlike getUserInfoData, which stores ids.
                Map<String, Object> returns = new HashMap<String, Object>(5);
                returns.put("department",department);
                returns.put("position",position);
                returns.put("company",company);
                return returns;
            }
        }
    }

    /**
     * Applies the same entry selection as setFormInfo but throws KDBizException on each missing
     * piece, and returns the department id, the position and the company id.
     */
    public static Map<String,Object> getUserInfoData(DynamicObject dyn, boolean mainJob) {
        Map<String,Object> userInfoMap=new HashMap<>(3);
        DynamicObjectCollection companyInfos = dyn.getDynamicObjectCollection("entryentity");//人员岗位信息 entryentity
        if(companyInfos.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("未获取到申请人组织信息","BasicInfoHelper_5","epm-eb-common",new Object[0]));
        }
        //部门
        DynamicObject department = null;

        DynamicObject mainJobObj = null;
        if (mainJob) {//主岗
            Map<Long, DynamicObject> map = companyInfos.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), c -> c));
            Set<Long> longs = map.keySet();

            // Same sentinel as in setFormInfo: if no main job is found, map.get(0L) leads to the
            // exception below.
            Long mainJobId = 0L;
            String tempSql = "select fentryid,fispartjob from t_sec_userposition "
                    + "where fentryid in (" + SqlBatchUtils.getBatchParamsSql(longs.size()) + ") ";

            try (final DataSet dataSet = DB.queryDataSet("getUserMainJob", DBRoute.of("sys"), tempSql,
                    longs.toArray());) {
                while (dataSet.hasNext()) {
                    final Row next = dataSet.next();
                    final String fispartjob = next.getString("fispartjob");//是否主岗"0",是
                    if ("0".equals(fispartjob)) {
                        mainJobId = next.getLong("fentryid");//主岗的id
                        break;
                    }
                }
            }
            mainJobObj = map.get(mainJobId);
            if(mainJobObj == null){
                throw new KDBizException(ResManager.loadKDString("未获取到申请人主组织信息","BasicInfoHelper_6","epm-eb-common",new Object[0]));
            }
            department = mainJobObj.getDynamicObject("dpt");
        } else {
            mainJobObj =  companyInfos.get(0);
            department = mainJobObj.getDynamicObject("dpt");
        }


        if(department == null){
            throw new KDBizException(ResManager.loadKDString("未获取到申请人部门信息","BasicInfoHelper_1","epm-eb-common",new Object[0]));
        }
        Map<String, Object> company = AccountOrg(department.getLong("id"));
        // The department is added before the later checks, but the map is never returned if one of
        // them throws.
        userInfoMap.put("department",department.getLong("id"));
        String position = mainJobObj.getString("position");
        if(position == null){
            throw new KDBizException(ResManager.loadKDString("未获取到申请人职位信息","BasicInfoHelper_2","epm-eb-common",new Object[0]));
        }
        userInfoMap.put("position",position);
        if(company == null){
            throw new KDBizException(ResManager.loadKDString("未获取到申请人部门核算组织","BasicInfoHelper_0","epm-eb-common",new Object[0]));
        }
        userInfoMap.put("company",company.get("id"));
        return userInfoMap;
    }

    /**
     * 根据组织id，找归属组织
     * @param orgId 组织id
     */
    private static Map<String, Object> AccountOrg(Long orgId) {
        // Aliases let genBelongToOrgInfo read the row by short names such as "name" and
        // "taxregnum"; longnumber is read directly for the ancestor search.
        String selectFields = "org,org.number number,org.name name,org.orgpattern orgpattern,org.orgpattern.patterntype patterntype," +
                "longnumber,org.uniformsocialcreditcode uniformsocialcreditcode,org.ffirmname firmname,org.faddress address," +
                "org.frepresentative representative,org.depositbank depositbank,org.bankaccount bankaccount,org.ftaxregnum taxregnum";
        //查询部门信息
        QFBuilder qb = QFBuilder.newQFilter()
                .add("view.number", "=", "01")
                .and("org", "=", orgId);
        // The first query locates the given org in structure view "01" with a limit of 1; only its
        // longnumber is used afterwards.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "OrgUnitServiceHelper.getBelongToOrgByPatternOrType.org",
                "bos_org_structure",
                selectFields,
                qb.toArray(),
                "",
                1
        )) {
        //若有部门信息
        if (dataSet.hasNext()) {
            // For example, longnumber "A!B!C" gives the set {"A!B!C","A!B","A"}; restricted to
            // accounting orgs and sorted by longnumber descending, a longer number sorts after its
            // prefix, so the org itself or its nearest accounting ancestor comes first.
            Row orgInfo = dataSet.next();//部门Row
            //根据部门信息获取所有上级组织，并按照长编码降序排列组织，通常第一条组织就是目标组织
            QFBuilder qb2 = QFBuilder.newQFilter()
                    .add("view.number", "=", "01")
                    .add("org.fisaccounting", "=", "1")
                    .add("longnumber", "in", getOrgLnumberSet(orgInfo.getString("longnumber")));
            try (DataSet dataSet2 = QueryServiceHelper.queryDataSet(
                    "OrgUnitServiceHelper.getBelongToOrgByPatternOrType.parent",
                    "bos_org_structure",
                    selectFields,
                    qb2.toArray(),
                    "longnumber desc",
                    1
            )) {
            //若有父级组织信息，返回父级组织信息；若无，返回null
            if (dataSet2.hasNext()) {
                // Only the top row is read because the query limit is 1.
                Row row = dataSet2.next();
                //组装返回org的信息
                return genBelongToOrgInfo(row);
            }
            }
        }
        }
        // This is reached when either query returns no row.
        return null;
    }


    /**
     * 根据组织的长编码，获取该组织和该组织所有父级组织的长编码集合
     * @param longnumber 组织的长编码
     */
    private static Set<String> getOrgLnumberSet(String longnumber) {
        // The set always contains the given long number itself, even if it has no separator.
        Set<String> allLongNumberSet = new HashSet<>(32);
        allLongNumberSet.add(longnumber);

        final char splitLongNumber = "!".charAt(0);
        // Each pass removes the last "!"-separated segment, so "01!02!03" adds "01!02" and then
        // "01"; a separator at index 0 stops the loop, because the condition needs an index above
        // 0.
        while (longnumber.indexOf(splitLongNumber) > 0) {
            longnumber = longnumber.substring(0, longnumber.lastIndexOf(splitLongNumber));
            allLongNumberSet.add(longnumber);
        }
        return allLongNumberSet;
    }

    private static Map<String, Object> genBelongToOrgInfo(Row orgInfo) {
        Map<String, Object> returnOrgInfo = new HashMap<>();

        // "id" takes the org column, which is the organization's own id, so callers store
        // company.get("id") in the company field.
        returnOrgInfo.put("id",orgInfo.get("org"));
        returnOrgInfo.put("number",orgInfo.get("number"));
        returnOrgInfo.put("name",orgInfo.get("name"));
        returnOrgInfo.put("uniformsocialcreditcode", orgInfo.get("uniformsocialcreditcode"));
        returnOrgInfo.put("firmname", orgInfo.get("firmname"));
        returnOrgInfo.put("address", orgInfo.get("address"));
        returnOrgInfo.put("representative", orgInfo.get("representative"));
        returnOrgInfo.put("depositbank", orgInfo.get("depositbank"));
        returnOrgInfo.put("bankaccount", orgInfo.get("bankaccount"));
        returnOrgInfo.put("taxregnum", orgInfo.get("taxregnum"));

        return returnOrgInfo;
    }
}
