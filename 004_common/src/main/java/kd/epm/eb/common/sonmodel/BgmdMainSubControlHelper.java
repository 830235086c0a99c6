/*
 * Enforces main/sub model control over base data records. Before an add, update, delete or
 * paste/cut, it looks up an enabled control setting in eb_mainsubset and refuses the operation by
 * throwing KDBizException in two cases: a record is synchronized from the main model, or a new
 * number clashes with one in a related model. Model relations come from epm_model, where a child's
 * parentnumber holds its parent's shownumber. Helpers walk that link upward to the main model and
 * downward to sub and grandchild models. Other members mark sync status on records, map numbers to
 * ids across sub models, check import rows and dimension control, and keep the focused business
 * rule row in a page cache. Callers share one instance from getInstance, whose number-field map is
 * filled once in the constructor.
 */
package kd.epm.eb.common.sonmodel;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.CacheUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Keeps no per-call state. The shared instance holds only the logger and numberMap, and every
 * public method works purely from its arguments and database queries.
 */
public class BgmdMainSubControlHelper {

    private Log log = LogFactory.getLog(BgmdMainSubControlHelper.class);

    /**
     * Private, so the only instance is the one built by getInstance. Registers eb_examinecategory
     * as the one base whose number lives in a field named code, so every number lookup that
     * consults numberMap filters that base on code.
     */
    private BgmdMainSubControlHelper(){
        numberMap.put("eb_examinecategory","code");
    }

    /**
     * Maps a base data entity name to the field holding its number. Entities not in the map fall
     * back to "number". The field initializer runs before the constructor body, so the map already
     * exists when the constructor adds to it.
     */
    Map<String,String> numberMap = new HashMap<>(16);

    /**
     * volatile makes a thread that sees a non-null reference also see the fully constructed
     * object, which the unlocked first check in getInstance relies on.
     */
    private static volatile BgmdMainSubControlHelper bgmdMainSubControlHelper = null;

    /**
     * Double-checked locking. The outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating an instance.
     */
    public static BgmdMainSubControlHelper getInstance() {
        if (null == bgmdMainSubControlHelper) {
            synchronized (BgmdMainSubControlHelper.class) {
                if (null == bgmdMainSubControlHelper) {
                    bgmdMainSubControlHelper = new BgmdMainSubControlHelper();
                }
            }
        }

        return bgmdMainSubControlHelper;
    }

    /**
     * Matches on base name, control type (taken from getControlName) and the string form of
     * getControlModelType, which therefore must be non-null. Returns null when nothing matches and
     * only the first row when several do.
     */
    public DynamicObject getControlMsg(ControlParam controlParam) {
        QFilter qFilter = new QFilter("isenable", "=", true);
        qFilter.and("basename", "=",controlParam.getBaseName() );
        qFilter.and("controltype", "=",controlParam.getControlName() );
        qFilter.and("controlmodeltype", "=",controlParam.getControlModelType().toString() );
        String selectFields = "id,basename,controlmodeltype,controltype,controlname,isenable,datameta";
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_mainsubset", selectFields, qFilter.toArray());
        return dynamicObjectCollection.size() == 0 ? null : dynamicObjectCollection.get(0);
    }

    /**
     * Returns true at once when no base name is given or no enabled setting matches. Every
     * validator it calls either returns true or throws KDBizException, so a refused operation
     * reaches the caller as an exception rather than as false.
     */
    public boolean canDoOperation(ControlParam controlParam) {
        if (StringUtils.isEmpty(controlParam.getBaseName())) {
            return true;
        }
        DynamicObject controlMsg = getControlMsg(controlParam);
        if (controlMsg == null) {
            return true;
        }
        // The setting's datameta, when present, overrides the entity name on the parameter. The
        // validators query that entity through getDataMete.
        String modelMeta = controlMsg.getString("datameta");
        if (StringUtils.isNotEmpty(modelMeta)) {
            controlParam.setDataMete(modelMeta);
        }
        String controlName = controlParam.getControlName();
        // The add-and-update flag takes precedence over the control name and runs both checks, add
        // first.
        if (controlParam.getAddAndUpdate()) {
            return addValidate(controlParam, controlParam.getNumbers(), controlMsg) && updateValidate(controlParam, controlMsg);
        }
        // Control names map to checks: "0" add, "1" update, "2" delete, "5" paste/cut. Any other
        // value passes without a check.
        if ("0".equals(controlName)) {
            return addValidate(controlParam, controlParam.getNumbers(), controlMsg);
        }
        if ("2".equals(controlName)) {
            return deleteValidate(controlParam, controlMsg);
        }
        if ("1".equals(controlName)) {
            return updateValidate(controlParam, controlMsg);
        }
        if ("5".equals(controlName)) {
            return pasteAndCutValidate(controlParam, controlMsg);
        }

        return true;
    }

    /**
     * Supplies the main model name for error messages. Yields an empty string for a null or zero
     * id, or when the model has no main model of report type "7".
     */
    public String getMainModelName(Long subModelId) {

        if (subModelId == null || subModelId == 0) {
            return "";
        }

        DynamicObject mainModel = getMainModel(subModelId);
        if (mainModel != null) {
            return mainModel.getString("name");
        } else {
            return "";
        }

    }

    private boolean addValidate(ControlParam controlParam, Set<String> numbers, DynamicObject controlMsg) {
        return addValidateNumber(controlParam, numbers, controlMsg);
    }

    /**
     * Gathers the model's direct sub models, their sub models, its main model and that model's
     * main model, then rejects the add if any of their records in the data entity already carries
     * one of the numbers. Example: model M with parent P, grandparent G, children C1 and C2, and
     * grandchild D under C1 gives ids {C1, C2, D, P, G}. M's own records are not part of this
     * check. modelId must be non-null because getAllSubIds unboxes it.
     */
    private boolean addValidateNumber(ControlParam controlParam, Set<String> numbers, DynamicObject controlMsg) {
        Long modelId = controlParam.getModelId();
        if (CollectionUtils.isEmpty(numbers)) {
            return true;
        }
        Set<Long> ids = getAllSubIds(modelId);
        List<DynamicObject> grandSubs = getAllGrandSonModel(ids);
        grandSubs.forEach(e -> {
            ids.add(e.getLong("id"));
        });
        DynamicObject mainModel = getMainModel(modelId);
        if (mainModel != null) {
            Long mainId = mainModel.getLong("id");
            ids.add(mainId);
            DynamicObject grandModel = getMainModel(mainId);
            if (grandModel != null) {
                ids.add(grandModel.getLong("id"));
            }
        }
        // A model with no relatives in either direction has nothing to clash with, so the add is
        // allowed.
        if (CollectionUtils.isEmpty(ids)) {
            return true;
        }
        QFilter qFilter = null;
        // A caller-supplied add filter is used as it stands in place of the model and number
        // conditions built below, so the collected ids are not applied to it.
        if (controlParam.getAddValidateQFilter() != null) {
            qFilter = controlParam.getAddValidateQFilter();
        } else {
            // getModelTag names the field that links a record to its model; the number field comes
            // from numberMap, defaulting to "number".
            String model = controlParam.getModelTag();
            qFilter = new QFilter(model, "in", ids);
            String number = "number";
            if (controlMsg != null && numberMap.containsKey(controlMsg.getString("basename"))){
                number = numberMap.get(controlMsg.getString("basename"));
            }
            qFilter.and(number, "in", numbers);
        }

        // Narrows the clash check to one dimension when a control dimension number is set, so
        // equal numbers in other dimensions do not count.
        if (StringUtils.isNotEmpty(controlParam.getControlDimensionNumber())){
            qFilter.and(new QFilter("dimension.number","=",controlParam.getControlDimensionNumber()));
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(controlParam.getDataMete(), "id", qFilter.toArray());
        if (dynamicObjectCollection.size() > 0) {
            throw new KDBizException(ResManager.loadKDString("与当前体系的主体系或子体系编码相同，不允许新增。", "BgmdMainSubControlHelper_3", "epm-eb-formplugin", new Object[0]));
        }
        return true;
    }

    private boolean deleteValidate(ControlParam controlParam, DynamicObject controlMsg) {
        boolean result = deleteDataValidate(controlParam, controlMsg);
        return result;
    }

    /**
     * Refuses the delete when any targeted record is synchronized from the main model, naming that
     * main model in the message.
     */
    private boolean deleteDataValidate(ControlParam controlParam, DynamicObject controlMsg) {
        if (!checkDataFromMain(controlParam, controlMsg)) {
            throw new KDBizException(ResManager.loadResFormat("主体系 %1 管控的基础资料，不允许进行此操作。",
                    "BgmdMainSubControlHelper_1", "epm-eb-formplugin", new Object[]{getMainModelName(controlParam.getModelId())}));
        }
        return true;
    }

    private boolean updateValidate(ControlParam controlParam, DynamicObject controlMsg) {
        return updateFieldValidate(controlParam, controlMsg);
    }

    /**
     * Runs only for synced data. Outcomes: if neither the request's control fields nor the
     * setting's controlname lists fields, it throws. If only the setting lists fields, it passes.
     * If only the request lists fields, it passes. If both list fields, it throws only when they
     * share one. Example: request "name;description" against setting "name;parent" overlaps on
     * name and throws, while request "description" passes.
     */
    private boolean updateFieldValidate(ControlParam controlParam, DynamicObject controlMsg) {
        String errorMsg = "";
        if (!checkDataFromMain(controlParam, controlMsg)) {
            errorMsg = ResManager.loadResFormat("主体系 %1 管控的基础资料，不允许进行此操作。",
                    "BgmdMainSubControlHelper_1", "epm-eb-formplugin", new Object[]{getMainModelName(controlParam.getModelId())});
            // controlname holds the setting's controlled field names separated by ";", the same
            // separator used for the request's control fields.
            String dbControlName = controlMsg.getString("controlname");
            boolean isFinish = true;
            if (StringUtils.isNotEmpty(controlParam.getControlField())){
                // Clearing the message here means a request that names fields is blocked only if
                // the overlap test below restores it.
                errorMsg = "";
                if (StringUtils.isNotEmpty(dbControlName)){
                    String[] requestField = controlParam.getControlField().split(";");
                    Set<String> requestSet = new HashSet<>(16);
                    CollectionUtils.addAll(requestSet,requestField);
                    String[] fields = dbControlName.split(";");
                    Set<String> dbSet = new HashSet<>(16);
                    CollectionUtils.addAll(dbSet,fields);
                    Set<String> result = new HashSet<>(16);
                    result.addAll(requestSet);
                    // retainAll leaves the intersection of requested and controlled fields. Each
                    // non-empty intersection marks the update as touching a controlled field.
                    result.retainAll(dbSet);
                    if (CollectionUtils.isNotEmpty(result)){
                        isFinish = false;
                        errorMsg =  ResManager.loadResFormat("主体系 %1 管控的基础资料，不允许进行此操作。",
                                "BgmdMainSubControlHelper_1", "epm-eb-formplugin", new Object[]{getMainModelName(controlParam.getModelId())});
                    }
                }
            }
            if (StringUtils.isEmpty(dbControlName) &&StringUtils.isNotEmpty(errorMsg)){
                throw new KDBizException(errorMsg);
            }
            if (StringUtils.isNotEmpty(dbControlName) &&StringUtils.isNotEmpty(errorMsg) && !isFinish){
                throw new KDBizException(errorMsg);
            }
        }
        return true;
    }

    /**
     * Same rule as delete: pasting or cutting any record synchronized from the main model is
     * refused.
     */
    private boolean pasteAndCutValidate(ControlParam controlParam, DynamicObject controlMsg) {
        if (!checkDataFromMain(controlParam, controlMsg)) {
            throw new KDBizException(ResManager.loadResFormat("主体系 %1 管控的基础资料，不允许进行此操作。",
                    "BgmdMainSubControlHelper_1", "epm-eb-formplugin", new Object[]{getMainModelName(controlParam.getModelId())}));
        }
        return true;
    }

    /**
     * Sets syncstatus to the given sign on each record of baseName whose id is in ids and saves
     * them in one update. Does nothing when ids or baseName is empty, or when no record loads.
     */
    public void updateSubSign(String baseName, String sign, Set<Long> ids) {
        if (CollectionUtils.isNotEmpty(ids) && StringUtils.isNotEmpty(baseName)) {
            QFilter qFilter = new QFilter("id", "in", ids);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(baseName, "id,syncstatus,syncdate", qFilter.toArray());
            log.info("BgmdMainSubControlHelper updateSubSign :",baseName+","+sign+","+ SerializationUtils.toJsonString(ids));
            if (dynamicObjects.length > 0) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    dynamicObject.set("syncstatus", sign);
                }
                SaveServiceHelper.update(dynamicObjects);
                log.info("BgmdMainSubControlHelper updateSubSign success");
            }
        }
    }

    /**
     * Finds records of baseName in the given sub models whose number field, resolved through
     * numberMap, is in mainNumber. The dimension condition is added only when baseName is a system
     * dimension's member tree and a dimension number is given.
     */
    public Set<Long> getDataIdsFromSub(String baseName, Set<String> mainNumber, Set<Long> subIds,String dimensionNumber) {
        Set<Long> ids = new HashSet<>(16);
        String number = "number";
        if (numberMap.containsKey(baseName)){
            number = numberMap.get(baseName);
        }
        QFilter qFilter = new QFilter(number, "in",mainNumber);
        qFilter.and("model", "in", subIds);
        boolean needAddDimensionFilter = SysDimensionEnum.getEnumByMemberTreemodel(baseName) != null;
        QFilter dimensionFilter = null;
        if (needAddDimensionFilter && StringUtils.isNotEmpty(dimensionNumber)){
            dimensionFilter = new QFilter("dimension.number","=",dimensionNumber);
        }
        if (dimensionFilter != null){
            qFilter.and(dimensionFilter);
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(baseName, "id", qFilter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            ids.add(dynamicObject.getLong("id"));
        }
        return ids;
    }

    /**
     * Same lookup without a custom filter or a dimension number.
     */
    public Set<Long> getDataIdsByNumber(String baseName, Set<String> mainNumber, Set<Long> subIds) {
        return getDataIdsByNumber(baseName,mainNumber,subIds,null,null);
    }

    /**
     * When a custom filter is passed, the sub-model condition is added to that filter object
     * itself. eb_bizruleset takes a separate SQL path that ignores the custom filter and the
     * dimension, because it matches numbers by prefix rather than equality.
     */
    public Set<Long> getDataIdsByNumber(String baseName, Set<String> mainNumber, Set<Long> subIds,QFilter customQFilter,String dimensionNumber) {
        Set<Long> ids = new HashSet<>(16);
        QFilter qFilter;
        if (customQFilter != null){
            qFilter = customQFilter;
            qFilter.and("model", "in", subIds);
        }else {
            qFilter = new QFilter("model", "in", subIds);
        }
        String number = "number";
        if (numberMap.containsKey(baseName)){
            number = numberMap.get(baseName);
        }
        boolean needAddDimensionFilter = SysDimensionEnum.getEnumByMemberTreemodel(baseName) != null;
        QFilter dimensionFilter = null;
        if (needAddDimensionFilter && StringUtils.isNotEmpty(dimensionNumber)){
            dimensionFilter = new QFilter("dimension.number","=",dimensionNumber);
        }

        if (StringUtils.equals("eb_bizruleset", baseName)) {
            ids = bizRuleGetDataIdsByNumber(mainNumber, subIds);
        } else {
            qFilter.and(number, "in", mainNumber);
            if (needAddDimensionFilter){
                qFilter.and(dimensionFilter);
            }
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(baseName, "id", qFilter.toArray());
            for (DynamicObject dynamicObject : dynamicObjects) {
                ids.add(dynamicObject.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * Builds a query of the form "fmodel in (...) and ( fnumber like ? or fnumber like ? )" with
     * one parameter per number. Example: mainNumber {R1, R2} binds "R1%" and "R2%", so R1 also
     * matches R10. Returns an empty set without querying when either input set is empty, which
     * also keeps the SQL from ending in an empty "and ( )".
     */
    private Set<Long> bizRuleGetDataIdsByNumber(Set<String> mainNumber, Set<Long> subIds) {
        Set<Long> ids = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(mainNumber) && CollectionUtils.isNotEmpty(subIds)) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid from t_eb_bizruleset where ");
            sqlBuilder.appendIn("fmodel", Lists.newArrayList(subIds));
            sqlBuilder.append(" and ( ");
            int i = 0;
            for (String s : mainNumber) {
                // 编码前缀匹配，参数化传入
                sqlBuilder.append(" fnumber like ?", s + "%");
                // The counter puts " or " between terms but not after the last one.
                i++;
                if (i < mainNumber.size()) {
                    sqlBuilder.append(" or ");
                }
            }
            sqlBuilder.append(" ) ");
            // Runs on the epm route. try-with-resources closes the DataSet even if reading a row
            // fails.
            try (DataSet dataSet = DB.queryDataSet("mainSubBizRule", DBRoute.of("epm"), sqlBuilder);) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    ids.add(row.getLong("fid"));
                }
            }
        }
        return ids;
    }

    /**
     * Reads the numbers of the main records in mainIds, then returns ids of records in the sub
     * models that carry the same numbers. For dimension member trees it keeps only records in the
     * dimensions those main records belong to. An empty result from the main lookup yields an
     * empty set.
     */
    public Set<Long> getDataIdsByIds(String baseName, Set<Long> mainIds, Set<Long> subIds) {
        Set<Long> result = new HashSet<>(16);
        String number = "number";
        if (numberMap.containsKey(baseName)){
            number = numberMap.get("eb_examinecategory");
        }
        QFilter qFilter = new QFilter("id", "in", mainIds);
        DynamicObjectCollection numbers = QueryServiceHelper.query(baseName, number, qFilter.toArray());

        boolean needAddDimensionFilter = SysDimensionEnum.getEnumByMemberTreemodel(baseName) != null;
        QFilter dimensionFilter = null;
        if (needAddDimensionFilter){
            DynamicObjectCollection dimensions = QueryServiceHelper.query(baseName,"dimension.number",qFilter.toArray());
            if (CollectionUtils.isNotEmpty(dimensions)){
                Set<String>  dimensionNumbers = dimensions.stream().map(dynamicObject -> dynamicObject.getString("dimension.number")).collect(Collectors.toSet());
                dimensionFilter = new QFilter("dimension.number","in",dimensionNumbers);
            }
        }

        Set<String> numberSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : numbers) {
            numberSet.add(dynamicObject.getString(number));
        }
        if (CollectionUtils.isNotEmpty(numbers)) {
            if (StringUtils.equals("eb_bizruleset", baseName)) {

            }
            QFilter q = new QFilter(number, "in", numberSet);
            q.and("model", "in", subIds);
            if (needAddDimensionFilter){
                q.and(dimensionFilter);
            }
            DynamicObjectCollection ids = QueryServiceHelper.query(baseName, "id", q.toArray());
            for (DynamicObject dynamicObject : ids) {
                result.add(dynamicObject.getLong("id"));
            }
        }
        return result;
    }

    /**
     * 判断是主体系还是子体系
     *
     * @return 主体系：0，子体系：1
     */
    public Integer checkModelType(Long modelId) {
        if (modelId == null || modelId == 0) {
            throw new KDBizException("modelId is empty");
        }

        // 父节点名称,本级是主体系，则父节点值为空，反之是子体系
        QFilter qFilter = new QFilter("id", "=", modelId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "parentnumber", qFilter.toArray());
        // A model id with no epm_model row also falls to 0, since only a non-empty parentnumber
        // yields 1.
        if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("parentnumber"))) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 查询模型的层级
     */
    public int queryLevel(Long modelId) {
        // Falls back to level 1 for a null or zero id and for a model with no row, so callers
        // always get a number.
        if (modelId == null || modelId == 0) {
            return 1;
        }
        QFilter qFilter = new QFilter("id", "=", modelId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "level", qFilter.toArray());
        if (dynamicObject == null) {
            return 1;
        } else {
            return dynamicObject.getInt("level");
        }
    }

    /**
     * 查询对应表单的元数据
     */
    public String getDateMete(String baseName) {
        // Takes the first enabled setting for the base regardless of control type or model type.
        // Returns null for an empty base name or when no enabled setting exists.
        if (StringUtils.isEmpty(baseName)) {
            return null;
        }
        QFilter qFilter = new QFilter("basename", "=", baseName);
        qFilter.and("isenable", "=", true);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_mainsubset","datameta", qFilter.toArray());
        if (dynamicObject != null){
            return dynamicObject.getString("datameta");
        }else {
            return null;
        }

    }

    /**
     * Adds ids to result, finds models whose parentnumber is one of their shownumbers, and
     * recurses on those children. The result ends up holding the given ids plus descendants at
     * every depth. Example: {A} with children B and C, and D under B, gives {A, B, C, D}.
     * Recursion stops at a level with no children. Unlike getAllSubModel, there is no report type
     * filter.
     */
    public void getAllSubIds(Set<Long> result, Set<Long> ids) {
        if (CollectionUtils.isNotEmpty(ids)) {
            result.addAll(ids);
            QFilter qFilter = new QFilter("id", "in", ids);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_model", "id,shownumber,parentnumber", qFilter.toArray());
            if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                Set<String> parentnumbers = new HashSet<>(16);
                dynamicObjects.forEach(e -> {
                    parentnumbers.add(e.getString("shownumber"));
                });
                qFilter = new QFilter("parentnumber", "in", parentnumbers);
                dynamicObjects = QueryServiceHelper.query("epm_model", "id,shownumber,parentnumber", qFilter.toArray());
                if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                    Set<Long> nextIds = new HashSet<>(16);
                    dynamicObjects.forEach(e -> {
                        nextIds.add(e.getLong("id"));
                    });
                    getAllSubIds(result, nextIds);
                }
            }
        }
    }

    /**
     * Returns ids of the direct children found by getAllSubModel only. It is empty for id 0, and a
     * null id fails on unboxing.
     */
    public Set<Long> getAllSubIds(Long modelId){
        Set<Long> subIds = new HashSet<>(16);
        if (modelId != 0){
            List<DynamicObject> subs = getAllSubModel(modelId);
            if (CollectionUtils.isNotEmpty(subs)){
                subs.forEach(e ->{
                    subIds.add(e.getLong("id"));
                });
            }
        }
        return subIds;
    }

    /**
     * Only a model whose report type is "7" is expanded, and only children with report type "7"
     * are returned. Each child row carries id and name, one level deep.
     */
    public List<DynamicObject> getAllSubModel(Long modelId) {
        List<DynamicObject> result = new ArrayList<>(16);
        if (modelId == 0) {
            return result;
        }

        QFilter qFilter = new QFilter("id", "=", modelId);
        qFilter.and("reporttype", "=", "7");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "shownumber", qFilter.toArray());
        if (dynamicObject != null) {
            String number = dynamicObject.getString("shownumber");
            if (StringUtils.isNotEmpty(number)) {
                QFilter qFilterSon = new QFilter("parentnumber", "=", number);
                qFilterSon.and("reporttype", "=", "7");
                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("epm_model", "id,name", qFilterSon.toArray());
                result.addAll(dynamicObjectCollection);
            }
        }
        return result;
    }

    /**
     * Issues one child query per given model. Passing sub model ids therefore yields the
     * grandchildren of their common main model, with the same report type "7" filter on both
     * levels.
     */
    public List<DynamicObject> getAllGrandSonModel(Set<Long> sonModelIds) {
        List<DynamicObject> result = new ArrayList<>(16);
        if (sonModelIds == null || sonModelIds.size() <= 0) {
            return result;
        }

        QFilter qFilter = new QFilter("id", "in", sonModelIds);
        qFilter.and("reporttype", "=", "7");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_model", "id,shownumber", qFilter.toArray());
        if (dynamicObjects == null) {
            return result;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            String number = dynamicObject.getString("shownumber");
            if (StringUtils.isNotEmpty(number)) {
                QFilter qFilterSon = new QFilter("parentnumber", "=", number);
                qFilterSon.and("reporttype", "=", "7");
                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("epm_model", "id,name", qFilterSon.toArray());
                result.addAll(dynamicObjectCollection);
            }
        }

        return result;
    }

    /**
     * Resolves the parent through parentnumber = shownumber and returns its id, name and
     * shownumber. Returns null for id 0, for a top-level model, or when the parent's report type
     * is not "7". A null id fails on unboxing.
     */
    public DynamicObject getMainModel(Long modelId) {
        if (modelId != 0) {
            DynamicObject target = QueryServiceHelper.queryOne("epm_model", "parentnumber", new QFilter("id", "=", modelId).toArray());
            if (target != null && StringUtils.isNotEmpty(target.getString("parentnumber"))){
                QFilter qFilter = new QFilter("shownumber", "=", target.getString("parentnumber"));
                qFilter.and("reporttype","=", "7");
                return QueryServiceHelper.queryOne("epm_model", "id,name,shownumber", qFilter.toArray());
            }
        }
        return null;
    }

    /**
     * Batch variant. Collects the parents of all given sub models in two queries, with no report
     * type filter, and equal parents collapse into one id in the set.
     */
    public Set<Long> getMainModel(Set<Long> subIds){
        Set<Long> set = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(subIds)){
            QFilter qFilter = new QFilter("id","in",subIds);
            DynamicObjectCollection subs = QueryServiceHelper.query("epm_model","id,parentnumber",qFilter.toArray());
            if (CollectionUtils.isNotEmpty(subs)){
                Set<String> parentnumbers = new HashSet<>(16);
                for (DynamicObject sub : subs) {
                    parentnumbers.add(sub.getString("parentnumber"));
                }
                qFilter = new QFilter("shownumber","in",parentnumbers);
                DynamicObjectCollection mains = QueryServiceHelper.query("epm_model","id",qFilter.toArray());
                if (CollectionUtils.isNotEmpty(mains)){
                    for (DynamicObject main : mains) {
                        set.add(main.getLong("id"));
                    }
                }
            }
        }
        return set;
    }

    /**
     * Returns false when any targeted record has a syncstatus that is non-empty and not "0". For
     * example, "" and "0" allow the operation, while "1" blocks it. Delete ids take precedence
     * over numbers. With numbers and a custom filter, the custom filter is used alone. Without
     * one, the lookup covers only the current model's records with those numbers.
     */
    private boolean checkDataFromMain(ControlParam controlParam, DynamicObject controlMsg) {
        Set<Long> deleteIds = controlParam.getDeleteIds();
        Set<String> numbers = controlParam.getNumbers();
        if (CollectionUtils.isEmpty(deleteIds) && CollectionUtils.isEmpty(numbers)) {
            return true;
        }
        if (StringUtils.isEmpty(controlParam.getBaseName())){
            return true;
        }
        QFilter qFilter = controlParam.getCustomQFilter();
        if (CollectionUtils.isNotEmpty(deleteIds)) {
            if (qFilter == null){
                qFilter = new QFilter("id", "in", deleteIds);
            }else {
                qFilter.and("id", "in", deleteIds);
            }
        } else {
            if (qFilter == null) {
                qFilter = new QFilter("model", "=", controlParam.getModelId());
                String number = "number";
                if ( controlMsg != null && numberMap.containsKey(controlMsg.getString("basename"))){
                    number = numberMap.get(controlMsg.getString("basename"));
                }
                qFilter.and(number, "in", numbers);
            }
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(controlParam.getDataMete(), "syncstatus", qFilter.toArray());
        boolean result = true;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String syncStatus = dynamicObject.getString("syncstatus");
            if (StringUtils.isNotEmpty(syncStatus) && !StringUtils.equals(syncStatus,"0")){
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Opens the modal eb_mainsubremind form with the model id and the user ids as a JSON string.
     * Does nothing for a null view, a null model id or no users. A close callback is attached only
     * when both a plugin and a callback name are given.
     */
    public void sendMessage(IFormView view,Long modelId,Set<Long> userIds, IFormPlugin plugin, String closeCallBack){
        if (view == null || modelId == null ||CollectionUtils.isEmpty(userIds)){
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_mainsubremind");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (plugin != null && StringUtils.isNotEmpty(closeCallBack)) {
            formShowParameter.setCloseCallBack(
                    new CloseCallBack(plugin, closeCallBack));
        }
        formShowParameter.setCustomParam("modelId",modelId);
        formShowParameter.setCustomParam("userIds", SerializationUtils.toJsonString(userIds));
        view.showForm(formShowParameter);
    }

    public Boolean checkAllMainSubNumber(Long modelId, String dataMete, Set<String> number) {
        return checkAllMainSubNumber(null, modelId, dataMete, number);
    }

    /**
     * Checks the same set of related models as addValidateNumber, but reports a clash by returning
     * false instead of throwing, and always filters on the "number" field. Returns true without
     * querying for id 0, an empty entity name or no numbers. A passed filter receives the model
     * and number conditions.
     */
    public Boolean checkAllMainSubNumber(QFilter qFilter,Long modelId, String dataMete, Set<String> number) {
        Boolean result = true;
        if (modelId != 0 && StringUtils.isNotEmpty(dataMete) && CollectionUtils.isNotEmpty(number)){
            DynamicObject main = getMainModel(modelId);
            List<DynamicObject> subs = getAllSubModel(modelId);
            Set<Long> ids = new HashSet<>(16);
            if (CollectionUtils.isNotEmpty(subs)){
                subs.forEach(e ->{
                    ids.add(e.getLong("id"));
                });
            }

            List<DynamicObject> grandSubs = getAllGrandSonModel(ids);
            if (CollectionUtils.isNotEmpty(grandSubs)){
                grandSubs.forEach(e ->{
                    ids.add(e.getLong("id"));
                });
            }
            if (main != null){
                Long mainId = main.getLong("id");
                ids.add(mainId);
                DynamicObject grandModel = getMainModel(mainId);
                if (grandModel != null){
                    ids.add(grandModel.getLong("id"));
                }
            }
            if (qFilter == null) {
                qFilter = new QFilter("model", "in", ids);
            }else {
                qFilter.and("model", "in", ids);
            }
            qFilter.and("number", "in", number);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(dataMete, "id", qFilter.toArray());
            if (CollectionUtils.isNotEmpty(dynamicObjects)){
                result = false;
            }
        }
        return result;
    }

    /**
     * Stores the main number and clears syncstatus and syncdate. With an empty syncstatus,
     * checkDataFromMain no longer treats these records as synchronized.
     */
    public void updateSubMainNumber(String dataMeta, Set<Long> ids, String number){
        QFilter qFilter = new QFilter("id","in",ids);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(dataMeta,"id,syncmainnumber,syncstatus,syncdate",qFilter.toArray());
        if (dynamicObjects != null && dynamicObjects.length>0){
            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("syncmainnumber",number);
                dynamicObject.set("syncstatus","");
                dynamicObject.set("syncdate",null);
            }
            SaveServiceHelper.update(dynamicObjects);
        }
    }

    /**
     * Applies the per-record reset to each copied record in the collection.
     */
    public void setDefaultValueWhenCopy(DynamicObjectCollection dynamicObjects){
        for (DynamicObject dynamicObject : dynamicObjects) {
            setDefaultValueWhenCopy(dynamicObject);
        }
    }

    /**
     * Clears the sync fields on a copy so it is not treated as synchronized from the main model.
     * Each field is touched only if the entity defines it.
     */
    public void setDefaultValueWhenCopy(DynamicObject dynamicObject){
        if (dynamicObject.containsProperty("syncstatus")){
            dynamicObject.set("syncstatus","");
        }
        if (dynamicObject.containsProperty("syncdate")){
            dynamicObject.set("syncdate",null);
        }
        if (dynamicObject.containsProperty("syncmainnumber")){
            dynamicObject.set("syncmainnumber","");
        }
    }

    /**
     * Returns the records found, keyed by number. dataType "all" searches the direct sub models,
     * their sub models and the main model, but not the model itself. "self" searches only the
     * model. Any other value yields an empty map. When two models hold the same number, the record
     * loaded later replaces the earlier one in the map.
     */
    public Map<String, DynamicObject> checkDataWhenImport(String dataMete, Set<String> numbers, Long modelId,String dataType,String dimensionNumber) {
        Map<String, DynamicObject> map = new HashMap<>(16);

        if (StringUtils.isNotEmpty(dataMete) && CollectionUtils.isNotEmpty(numbers) && modelId != 0) {
            Set<Long> allIds = new HashSet<>(16);
            if (StringUtils.equals(dataType, "all")){
                allIds.addAll(getAllSubIds(modelId));
                List<DynamicObject> allGrandSonModel = getInstance().getAllGrandSonModel(allIds);
                allGrandSonModel.forEach(e -> allIds.add(e.getLong("id")));
                DynamicObject mainModel = getMainModel(modelId);
                if (mainModel != null){
                    allIds.add(mainModel.getLong("id"));
                }
            }else if (StringUtils.equals(dataType, "self")){
                allIds.add(modelId);
            }
            if (CollectionUtils.isNotEmpty(allIds)){
                QFilter qFilter = new QFilter("model", "in", allIds);
                qFilter.and("number", "in", numbers);
                if (StringUtils.isNotEmpty(dimensionNumber)){
                    qFilter.and("dimension.number","=",dimensionNumber);
                }
                String selectFiled = "number,name,simplename,parent.number,aggoprt,description,propertyentry,propertyentry.propertyvalue,propertyentry.propertyvalue.id,propertyentry.propertyvalue.property.id,isleaf,level, syncstatus";
                // Account member trees carry an extra accounttype field, so it is loaded only for
                // that entity.
                if (StringUtils.equals( "epm_accountmembertree",dataMete)){
                    selectFiled = selectFiled + ",accounttype";
                }
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(dataMete, selectFiled, qFilter.toArray());
                for (DynamicObject dynamicObject : dynamicObjects) {
                    map.put(dynamicObject.getString("number"), dynamicObject);
                }
            }

        }

        return map;
    }


    /**
     * Fails only for an existing record whose syncstatus is non-empty, including "0", and whose
     * key field differs from the imported value. Example: a synced record named "Sales" with Excel
     * value "Sale" returns false. A null record or an unsynced record always passes.
     */
    public Boolean validateDataWhenImport(String key, String excelData, DynamicObject dynamicObject) {
        if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("syncstatus"))) {
            // 同步数据的关键字段与导入值不一致时，不允许导入
            if (!StringUtils.equals(dynamicObject.getString(key), excelData) ){
                return false;
            }
        }
        return true;
    }

    public void checkIsDeleteBySyncStatus(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }

        // 已删除的数据不允许打开
        if (dynamicObject.getDataEntityType().getProperties().containsKey("syncstatus") && StringUtils.equals(dynamicObject.getString("syncstatus"), "2")) {
            throw new KDBizException(ResManager.loadKDString("该数据主体系已删除，不允许打开。", "MainSubModelDataSetPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Among the given ids, keeps level-1 models that have no child models. If none of the level-1
     * models has any child, the input set itself is returned, including any ids not at level 1. If
     * no given id is at level 1, the result is empty.
     */
    public Set<Long> checkMainSubModelHasSub(Set<Long> ids){
        Set<Long> set = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(ids)){
            QFilter qFilter = new QFilter("id","in",ids);
            qFilter.and("level","=",1);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_model","id,level,shownumber",qFilter.toArray());
            if (CollectionUtils.isNotEmpty(dynamicObjects)){
                Set<String> numbers = new HashSet<>(16);
                Map<String,Long> map = new HashMap<>(16);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    numbers.add(dynamicObject.getString("shownumber"));
                    map.put(dynamicObject.getString("shownumber"),dynamicObject.getLong("id"));
                }
                if (CollectionUtils.isNotEmpty(numbers)){
                    qFilter = new QFilter("parentnumber","in",numbers);
                    DynamicObjectCollection subs = QueryServiceHelper.query("epm_model","id,parentnumber",qFilter.toArray());
                    if (!CollectionUtils.isNotEmpty(subs)){
                        return ids;
                    }else {
                        Set<String> hasSubModel = new HashSet<>(16);
                        for (DynamicObject sub : subs) {
                            hasSubModel.add(sub.getString("parentnumber"));
                        }
                        map.forEach((k,v) ->{
                            if (!hasSubModel.contains(k)) {
                                set.add(v);
                            }
                        });
                    }
                }
            }
        }
        return set;
    }

    /**
     * Writes the same level to every given model and saves them in one update. Does nothing for an
     * empty set.
     */
    public void updateMainSubModelLevel(Set<Long> ids,int level){
        if (CollectionUtils.isNotEmpty(ids)){
            QFilter qFilter = new QFilter("id","in",ids);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("epm_model","id,level",qFilter.toArray());
            if (dynamicObjects != null && dynamicObjects.length > 0){
                for (DynamicObject dynamicObject : dynamicObjects) {
                    dynamicObject.set("level",level);
                }
                SaveServiceHelper.update(dynamicObjects);
            }
        }
    }

    /**
     * True only when all three arguments are present, the dimension is controlled for this sub
     * model, and the parent member is not a leaf.
     */
    public boolean validateDimControl(Long modelId,String dimType,Long parentId){
        if (!(IDUtils.isNotNull(modelId) && StringUtils.isNotEmpty(dimType) && IDUtils.isNotNull(parentId))){
            return false;
        }
        return validateIsControl(modelId,dimType) && validateIsLeaf(dimType,parentId);
    }

    /**
     * Main models (level 1 or lower) and missing models are never controlled. For sub models, the
     * control setting is looked up by the model's shownumber in eb_mainsubmodel_base.
     */
    public boolean validateIsControl(Long modelId,String dimType){
        QFilter qFilter = new QFilter("id","=",modelId);
        DynamicObject model = QueryServiceHelper.queryOne("epm_model","shownumber,level, parentnumber",qFilter.toArray());
        if (model == null || model.getInt("level")<=1){
            return false;
        }
        qFilter = new QFilter("number","=",model.getString("shownumber"));
        DynamicObject mainSubModelBase = QueryServiceHelper.queryOne("eb_mainsubmodel_base","controldim, controltype, controlrange",qFilter.toArray());
        if (mainSubModelBase != null){
            String controltype = mainSubModelBase.getString("controltype");
            String controlrange = mainSubModelBase.getString("controlrange");
            // For the all-dimension range, the stored control types are replaced by the main
            // model's dimensions that are either not system dimensions or are Entity or Account,
            // joined with commas.
            if (MainSubControlRangeEnum.all_dim.getCode().equals(controlrange)) {
                DynamicObjectCollection query = QueryServiceHelper.query("epm_dimension", "number", new QFilter[]{new QFilter("model.shownumber","=",model.getString("parentnumber"))});
                Set<String> mainModelNumbers = new HashSet<>(16);
                for (DynamicObject dynamicObject : query) {
                    String number = dynamicObject.getString("number");
                    if (SysDimensionEnum.getEnumByNumber(number) == null || StringUtils.equals(number, SysDimensionEnum.Entity.getNumber()) || StringUtils.equals(number, SysDimensionEnum.Account.getNumber())) {
                        mainModelNumbers.add(dynamicObject.getString("number"));
                    }
                }
                controltype = String.join(",",mainModelNumbers);
            }
            // The dimension list is consulted only when the setting's controldim flag is on and
            // the list is non-empty.
            if (mainSubModelBase.getBoolean("controldim") && StringUtils.isNotEmpty(controltype)){
                String[] controltypes = controltype.split(",");
                Set<String> dbControlType = new HashSet<>(16);
                dbControlType.addAll(Arrays.asList(controltypes));
                if (StringUtils.isNotEmpty(dimType)){
                    // 已在管控维度中时 add 返回 false
                    return !dbControlType.add(dimType);
                }
            }
        }
        return false;
    }

    /**
     * Reads the member from the system dimension's member tree, or from the user-defined member
     * tree for other dimension types. Returns true when the parent member exists and is not a
     * leaf, and false when it is a leaf or missing.
     */
    public boolean validateIsLeaf(String dimType,Long parentId){
        String dataModel = "epm_userdefinedmembertree";
        SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimType);
        if (enumByNumber != null){
            dataModel = enumByNumber.getMemberTreemodel();
        }
        QFilter qFilter = new QFilter("id","=",parentId);
        DynamicObject member = QueryServiceHelper.queryOne(dataModel,"isleaf,level",qFilter.toArray());
        if (member != null){
            return !member.getBoolean("isleaf");
        }
        return false;
    }

    /**
     * Main models always yield false. For a sub model, the template counts as synced when its
     * syncstatus is non-empty and not "0", the same rule checkDataFromMain applies. A null model
     * id throws from checkModelType.
     */
    public boolean checkTemplateNewDimIsCollect(Long modelId,Long templateId){
        Integer modelType = checkModelType(modelId);
        if (modelType == 0){
            return false;
        }
        QFilter qFilter = new QFilter("id","=",templateId);
        DynamicObject templateObj = QueryServiceHelper.queryOne("eb_templateentity", "syncstatus", qFilter.toArray());
        if (templateObj != null){
            String syncStatus = templateObj.getString("syncstatus");
            return StringUtils.isNotEmpty(syncStatus) && !StringUtils.equals(syncStatus,"0");
        }
        return false;
    }


    /**
     * cache focus biz rule row info
     */
    public void cacheFocusBizRuleRowInfo(String focusId,String focusNumber,IPageCache pageCache){
        // Null values are stored as empty strings, so both entries are always written together.
        CacheUtils.put(pageCache,"mainsub_cache_focus_rule_Id",focusId ==null?"":focusId );
        CacheUtils.put(pageCache,"mainsub_cache_focus_rule_number",focusNumber ==null?"":focusNumber );
    }

    /**
     * get cached focus rule row number
     */
    public String getFocusBizRuleRowNumber(IPageCache pageCache){
        // Reads the key written by cacheFocusBizRuleRowInfo, so the two key names must stay
        // identical.
        return CacheUtils.get(pageCache,"mainsub_cache_focus_rule_number");
    }

    /**
     * get cached focus rule row Id
     */
    public String getFocusBizRuleRowId(IPageCache pageCache){
        // Pairs with the id key written by cacheFocusBizRuleRowInfo on the same page cache.
        return CacheUtils.get(pageCache,"mainsub_cache_focus_rule_Id");
    }
}
