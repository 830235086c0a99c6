/*
 * Customizes the generic dimension-member spreadsheet import for organization members. When the
 * user confirms, it caches the model's start date, the CNY currency member id and the merger-node
 * numbers. Each row is then checked for aggregation, intercompany organization type, custom
 * properties and description. Before saving, it looks for inner intercompany organizations placed
 * above or below one another and marks those rows in the error workbook. New members get their
 * type flags and a first name-change entry, and new inner or outer organizations later get
 * matching intercompany members; updated members create, re-enable or disable theirs on the spot.
 * The fields filled in click and getStructOfMember are read by the later row checks and save
 * steps, so those calls have to come first.
 */
package kd.epm.eb.formplugin.importplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Button;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.MetaUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.cube.dimension.ImportAndExport.MemberEntity;
import kd.epm.eb.formplugin.memberedit.EntityMemberSaveValidator;
import kd.epm.eb.model.utils.EntityVersioningUtil;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Extends the shared dimension-member import with organization-specific columns. It also adds a
 * rule that inner intercompany organizations must not be nested inside one another within the
 * organization tree.
 */
public class EntityMemberImport extends DimMemImportBasePlugin {
    /**
     * Start date of the model, loaded when OK is clicked. saveSelfData uses it as the effective
     * date of each new member's first name-change entry, and it stays null until then.
     */
    private Date beginDate = null;
    /**
     * Id of the model's CNY currency member, written as the currency of every new member. It holds
     * the string "0" when the model has no such member.
     */
    private String CNYID = null;
    /**
     * IS_INNER_ORG_FIELD is the key in a row's data map that holds the org type code. getOrgCata
     * maps the sheet labels to "0", "1" and "2", and "1" means inner intercompany organization.
     */
    private final static String IS_INNER_ORG_FLAG = "1";
    private final static String IS_INNER_ORG_FIELD = "orgCata";
    /**
     * Numbers of members flagged as merger nodes. It is filled only in add-and-update mode, and
     * such members may not be switched to inner intercompany organization.
     */
    private final Set<String> mergerNum = new LinkedHashSet<>();
    /**
     * Lazily cached result of NewEbAppUtil.isNewEbModel; null means it has not been asked yet.
     */
    private Boolean isNewEbModel = null;

    @Override
    public void click(EventObject evt) {
        // The extra preparation below runs only for the OK button; every other button goes
        // straight to the base handler.
        String key = ((Button) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // The model id comes from the form's custom parameter "model", so this form must be
            // opened with that parameter.
            Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
            beginDate = EntityVersioningUtil.getModelBeginDate(modelId);
            QFilter qfNumber = new QFilter("number", QCP.equals, "CNY");
            QFilter qfModel = new QFilter("model", QCP.equals, modelId);
            QFilter[] qFilters = {qfNumber, qfModel};
            DynamicObject object = QueryServiceHelper.queryOne("epm_currencymembertree", "id", qFilters);
            // If there is no CNY member, the fallback "0" is kept, so saving still writes a
            // currency value.
            if (object == null) {
                CNYID = "0";
            } else {
                CNYID = object.getString("id");
            }

            // Merger nodes only need to be known when existing members can be updated, because
            // that is where the switch to inner organization is checked.
            if (isAddAndUpdate()) {
                QFBuilder qf = new QFBuilder();
                QFilter modelFilter = new QFilter("model", QCP.equals, modelId);
                QFilter mergerFilter = new QFilter("mergernode", QCP.equals, Boolean.TRUE);
                qf.add(modelFilter).add(mergerFilter);
                DynamicObject[] mergerNode = BusinessDataServiceHelper.load("epm_entitymembertree", "number", qf.toArray());
                for (DynamicObject dynamicObject : mergerNode) {
                    mergerNum.add(dynamicObject.getString("number"));
                }
            }
        }
        // The base handler is called only after the fields above are filled, so anything it starts
        // already sees them.
        super.click(evt);
    }


    @Override
    protected Map<String, MemberEntity> getStructOfMember() {
        // Builds on the base structure and also loads what the row checks need to know about the
        // intercompany dimension.
        Map<String, MemberEntity> map = super.getStructOfMember();

        Long modelId = getModelId();
        QFBuilder builder = new QFBuilder();
        builder.add("model", QCP.equals, modelId);
        builder.add("number", QCP.equals, SysDimensionEnum.InternalCompany.getNumber());

        // Finds the id of the model's intercompany dimension so the raw SQL below reads only that
        // dimension's member rows.
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache("epm_dimension", "id", builder.toArray());

        //构造往来组织编码与parentId的映射
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fnumber, fparentid from ");
        sql.append(SysDimensionEnum.InternalCompany.getMemberTreetable());
        sql.append(" where fmodelid = ?", modelId);
        sql.append(" and fdimensionid = ?", dimension.getLong("id"));

        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = DB.queryDataSet("queryICNumber", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    // icNumber maps each number, with its exact case, to its parent id.
                    // ignIcNumber keeps the lower-case form so that "ABC" in the sheet can be
                    // matched against an existing "abc".
                    icNumber.put(row.getString("fnumber"), row.getLong("fparentid"));
                    ignIcNumber.add(row.getString("fnumber").toLowerCase());
                }
            }
        }

        // The map returned by getInAndOutOrg in MemberServiceHelper is read later under the keys
        // "ICEntity" and "ICOEntity" to get the two root members' ids.
        icOucNumberMap.putAll(MemberServiceHelper.getInnAndOutOrg(modelId));
        return map;
    }

    @Override
    protected String getSelectFields() {
        // Adds description to the fields read for existing members, so that updates can compare
        // against it.
        return super.getSelectFields() + ",description";
    }

    /**
     * These three collections are filled in getStructOfMember and read in checkOtherProperties and
     * afterSaveImportData.
     */
    private final Map<String, Long> icNumber = new LinkedHashMap<>();
    private final Set<String> ignIcNumber = new LinkedHashSet<>();
    private final Map<String, DynamicObject> icOucNumberMap = new HashMap<>();

    @Override
    protected String checkNumber(Map<String, MemberEntity> saveData, Set<String> saveLowData, String number, Map<String, DynamicObject> mainSubNumberValidate) {
        // The base checks run first, and the offsetentry rule is applied only when they pass.
        String message = super.checkNumber(saveData, saveLowData, number, mainSubNumberValidate);
        if (StringUtils.isEmpty(message)) {
            if (isadd) {
                // The offsetentry suffix is reserved: a new member cannot use it, and an existing
                // member with it cannot be updated.
                if (number.endsWith("offsetentry")) {
                    return ResManager.loadKDString("不能使用offsetentry结尾的编码", "EntityMemberImport_0", "epm-eb-formplugin");
                }
            } else {
                if (number.endsWith("offsetentry")) {
                    return ResManager.loadKDString("不能更新抵销分录组织", "EntityMemberImport_2", "epm-eb-formplugin");
                }
            }
        }
        return message;
    }

    @Override
    protected String checkOtherProperties(org.apache.poi.ss.usermodel.Row uploadRow, MemberEntity temp, int columnNumber, DynamicObject mainSubData) {

        // Values parsed from the row are stored in this map. saveSelfData and updateSelfData later
        // read it for aggoprt, simplename and the org type.
        Map<String, Object> data = temp.getData();

        // columnNumber is moved past each column as it is read, so the next read gets the next
        // column. The first extra column is the aggregation column.
        Cell uploadCell = uploadRow.getCell(columnNumber++);
        String value = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
        String message = checkAggoprt(data, value, mainSubData);
        if (StringUtils.isNotEmpty(message)) {
            return message;
        }
        // The org type column exists only for models that are not new EB models, matching header
        // column "5" in getHeaderData.
        if (!BizModel.isNewEBByModel(model)) {
            uploadCell = uploadRow.getCell(columnNumber++);
            value = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
            message = checkOrgCata(data, value);
            if (StringUtils.isNotEmpty(message)) {
                return message;
            }

            // The cell is compared with the localized inner and outer labels, the same ones
            // offered in the template's combo box.
            String innStr = ResManager.loadKDString("内部往来组织", "EntityMemberImport_11", "epm-eb-formplugin");
            String outStr = ResManager.loadKDString("外部往来组织", "EntityMemberImport_10", "epm-eb-formplugin");

            boolean hasInn = innStr.equals(value);
            boolean hasOut = outStr.equals(value);
            if (hasInn) {
                // Column 0 holds the member number. Merger nodes listed in mergerNum are refused
                // as inner organizations.
                String number = POIUtils.getStringValue(uploadRow.getCell(0));
                if (mergerNum.contains(number)) {
                    return ResManager.loadKDString("已经勾选合并节点的成员不能修改为内部往来组织", "EntityMemberImport_24", "epm-eb-formplugin");
                }
            }
            if (hasInn || hasOut) {
                // Catches a number that exists in the intercompany dimension only in a different
                // case. For example, "abc" exists while the row says "ABC": icNumber lacks "ABC",
                // but ignIcNumber holds "abc".
                if (!icNumber.containsKey(temp.getNumber()) && ignIcNumber.contains(temp.getNumber().toLowerCase())) {
                    return ResManager.loadKDString("在系统往来组织维度中已经存在该编码的大写或小写编码，请保持一致", "EntityMemberImport_30", "epm-eb-formplugin");
                }
                if (hasInn) {
                    // An existing intercompany member with this number must sit directly under the
                    // ICEntity root. Any other parent id rejects the row, and a number not yet
                    // present (null) passes.
                    Long parentId = icNumber.get(temp.getNumber());
                    DynamicObject innParent = icOucNumberMap.get("ICEntity");
                    if (parentId != null && parentId.compareTo(innParent.getLong("id")) != 0) {
                        return ResManager.loadKDString("在系统外部往来组织成员下已经存在该编码", "EntityMemberImport_29", "epm-eb-formplugin");
                    }
                }
                if (hasOut) {
                    // The same check for outer organizations, against the ICOEntity root's id.
                    Long parentId = icNumber.get(temp.getNumber());
                    DynamicObject outParent = icOucNumberMap.get("ICOEntity");
                    if (parentId != null && parentId.compareTo(outParent.getLong("id")) != 0) {
                        return ResManager.loadKDString("在系统内部往来组织成员下已经存在该编码", "EntityMemberImport_31", "epm-eb-formplugin");
                    }
                }
            }

            // Only updates run these checks, because they need the existing member from sysMember
            // and its id. The validator gets the flags as the strings "true" or "false".
            if (!isadd) {
                MemberEntity memberEntity = sysMember.get(temp.getNumber());
                EntityMemberSaveValidator validator = new EntityMemberSaveValidator(IDUtils.toLong(memberEntity.getId()));

                Pair<Boolean, String> validateResult = validator.innerOrgOffsetRuleValidate(memberEntity.getId(), String.valueOf(hasInn), memberEntity.getLongnumber(), getModelId());
                if (!validateResult.getLeft()) {
                    return validateResult.getRight();
                }
                validateResult = validator.offsetEntityValidate(memberEntity.getId(), String.valueOf(hasInn), String.valueOf(hasOut));
                if (!validateResult.getLeft()) {
                    return validateResult.getRight();
                }
            }
        }


        // checkCustomProperty gets columnNumber by value, so the local index does not move. That
        // is why its columns are skipped by hand below.
        message = checkCustomProperty(uploadRow, data, columnNumber, mainSubData);
        if (StringUtils.isNotEmpty(message)) {
            return message;
        }

        // Skips the custom property columns, then the four read-only audit columns. It also skips
        // the disable column when that column is present, which leaves the index on the
        // description column. For example, 6 with two custom properties becomes 12, or 13 when the
        // disable column exists.
        if (customProperties != null) {
            columnNumber += customProperties.size();
        }
        columnNumber += 4;
        if (Dimension.DISABLE_DIMS.contains(getDimensionNumber())) {
            columnNumber++;
        }

        uploadCell = uploadRow.getCell(columnNumber);
        String _description = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
        // When main/sub control data applies, a changed description that it does not allow returns
        // the shared main/sub error message.
        if (mainSubData != null && !BgmdMainSubControlHelper.getInstance().validateDataWhenImport("description", _description, mainSubData)) {
            return mainSubErrorMsg;
        }
        // The length limit comes from the metadata of the member tree entity that getDt returns.
        if (!MetaUtils.verifyMetaLength(getDt(), "description", _description)) {
            return ResManager.loadKDString("说明过长。", "DimMemImportBasePlugin_48", "epm-eb-formplugin");
        }
        temp.setDescription(_description);
        // An empty string tells the caller the row passed.
        return "";
    }

    private DynamicObjectType dt = null;

    /**
     * Loads the member tree entity type once and reuses it for every row's length check.
     */
    protected DynamicObjectType getDt() {
        if (dt == null) {
            dt = EntityMetadataCache.getDataEntityType(getMemberTreeModel());
        }
        return dt;
    }

    /**
     * Can be overridden so that a subclass validates against a different member tree entity.
     */
    protected String getMemberTreeModel() {
        return SysDimensionEnum.Entity.getMemberTreemodel();
    }

    /**
     * Turns the org type cell into a code in data. For new members, an empty or unknown label
     * defaults to "0". For updates, an empty cell leaves the key unset, so updateOrgCata never
     * runs, while an unknown label is an error.
     */
    private String checkOrgCata(Map<String, Object> data, String value) {
        if (StringUtils.isEmpty(value)) {
            if (isadd) {
                data.put(IS_INNER_ORG_FIELD, "0");
                return "";
            } else {
                return "";
            }
        }
        String orgCata = getOrgCata(value);
        if (StringUtils.isEmpty(orgCata)) {
            if (isadd) {
                data.put(IS_INNER_ORG_FIELD, "0");
                return "";
            } else {
                return ResManager.loadKDString("输入的往来组织类型不匹配，无法更新", "EntityMemberImport_3", "epm-eb-formplugin");
            }
        } else {
            data.put(IS_INNER_ORG_FIELD, orgCata);
            return "";
        }
    }

    @Override
    protected void saveSelfData(DynamicObject object, Map<String, Object> data) {
        // Turns the stored code into the isinnerorg and isouterorg flags. A missing code clears
        // both flags.
        setOrgCata(object, (String) data.get(IS_INNER_ORG_FIELD));
        object.set("aggoprt", data.get("aggoprt"));
        object.set("simplename", data.get("simplename"));
        // New members are never offset-entry or merger nodes, and they take the CNY currency
        // loaded in click.
        object.set("isoffsetentry", Boolean.FALSE);
        object.set("mergernode", Boolean.FALSE);
        object.set("currency", CNYID);

        // Adds the first name-change entry with seq 1. It records the current name and simple
        // name, effective from the model's start date, plus the modifier and modify time already
        // set on the object.
        DynamicObjectCollection namechangerds = object.getDynamicObjectCollection("namechangerds");
        DynamicObject entryEntity = namechangerds.addNew();
        entryEntity.set("namerds", object.getString("name"));
        entryEntity.set("seq", 1);
        entryEntity.set("simplenamerds", object.getString("simplename"));
        entryEntity.set("nameeffdate", beginDate);
        entryEntity.set("namemodifier", object.getString("modifier.id"));
        entryEntity.set("namemodifytime", object.getDate("modifytime"));
        saveCustomPropertyValues(data, object);
    }

    @Override
    protected void updateSelfData(DynamicObject object, MemberEntity memberEntity) {
        // The base update runs first, and these fields then overwrite its values where the sheet
        // gave them.
        super.updateSelfData(object, memberEntity);
        String name = memberEntity.getName();
        // A blank name in the sheet keeps the stored name.
        if (StringUtils.isNotEmpty(name)) {
            object.set("name", name);
        }

        Map<String, Object> data = memberEntity.getData();
        // An empty data map returns early, which also skips the description update below.
        if (data.size() == 0) {
            return;
        }

        Object value = data.get("aggoprt");
        if (value != null) {
            object.set("aggoprt", value.toString());
        }
        Object simpleName = data.get("simplename");
        if (simpleName != null) {
            object.set("simplename", simpleName.toString());
        }

        // Present only when checkOrgCata recognized a label. updateOrgCata may create or disable
        // intercompany members right away, before this object is saved.
        Object orgCata = data.get(IS_INNER_ORG_FIELD);
        if (orgCata != null) {
            updateOrgCata(object, orgCata.toString());
        }

        updateCustomPropertyValues(data, object);

        // A blank description keeps the stored one; any other value is trimmed before saving.
        if (StringUtils.isNotEmpty(memberEntity.getDescription())) {
            object.set("description", memberEntity.getDescription().trim());
        }
    }

    @Override
    protected void afterSaveImportData(List<DynamicObject> objects, Set<Long> parentId) {
        // Runs after new members are saved. It creates intercompany counterparts for members saved
        // as inner or outer organizations.
        super.afterSaveImportData(objects, parentId);
        Map<String, DynamicObject> map = getInAndOutOrg();
        // Both the ICEntity root and the ICOEntity root must exist; otherwise no counterparts are
        // created.
        if (map.size() != 2) {
            return;
        }

        Set<Long> parentIds = new HashSet<>(2);
        List<DynamicObject> icEntitys = new ArrayList<>(objects.size());
        for (DynamicObject object : objects) {
            if (object.getBoolean("isinnerorg")) {
                // A number already present in the intercompany dimension, in any case, is skipped
                // so that no duplicate is created.
                if (icNumber.containsKey(object.getString("number")) || ignIcNumber.contains(object.getString("number").toLowerCase())) {
                    continue;
                }
                DynamicObject in = map.get("in");
                Long parentid = in.getLong("id");

                icEntitys.add(DimensionServiceHelper.createICEntity(object, in));
                writeLog(ResManager.loadKDString("通过组织导入追加功能", "EntityMemberImport_6", "epm-eb-formplugin"),
                        ResManager.loadResFormat("创建内部往来组织成员编码：%1", "EntityMemberImport_7", "epm-eb-formplugin", object.getString("number")));
                // The root's id is recorded so that the root can be marked as non-leaf once its
                // new children exist.
                parentIds.add(parentid);
            } else if (object.getBoolean("isouterorg")) {
                if (icNumber.containsKey(object.getString("number")) || ignIcNumber.contains(object.getString("number").toLowerCase())) {
                    continue;
                }
                DynamicObject out = map.get("out");
                Long parentid = out.getLong("id");

                icEntitys.add(DimensionServiceHelper.createICEntity(object, out));
                writeLog(ResManager.loadKDString("通过组织导入追加功能", "EntityMemberImport_6", "epm-eb-formplugin"),
                        ResManager.loadResFormat("创建外部往来组织成员编码：%1", "EntityMemberImport_8", "epm-eb-formplugin", object.getString("number")));
                parentIds.add(parentid);
            }
        }
        // Saves the new intercompany members, then reloads the affected roots using the first
        // created member's type and sets isleaf to 0. At most two roots are involved.
        if (icEntitys.size() > 0) {
            SaveServiceHelper.save(icEntitys.toArray(new DynamicObject[0]));
            DynamicObject[] load = BusinessDataServiceHelper.load(parentIds.toArray(), icEntitys.get(0).getDynamicObjectType());
            for (DynamicObject object : load) {
                object.set("isleaf", 0);
            }
            SaveServiceHelper.save(load);
        }
    }

    @Override
    protected void beforeSaveValidateImportData(Map<String, MemberEntity> saveData, Map<String, MemberEntity> updateData, Workbook errorBook) {
        // The model id is read from the same custom parameter that click uses.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        // 纯新增
        if (addNew) {
            // Add-only mode checks only the new inner organizations against their ancestors and
            // children.
            addValidate(modelId, saveData, errorBook);
        } else if (addAndUpdate) {
            // 新增并更新

            QFilter modelFilter = new QFilter("model", QCP.equals, modelId);
            // Matches only stored members that are already inner organizations.
            QFilter orgFilter = new QFilter("isinnerorg", QCP.equals, true);
            QFBuilder qfBuilder = new QFBuilder();
            if (updateData.isEmpty() && !saveData.isEmpty()) {
                addValidate(modelId, saveData, errorBook);
            } else if (saveData.isEmpty() && !updateData.isEmpty()) {
                Collection<MemberEntity> values = updateData.values();
                Set<String> orgCata = filterOrgByData(values);
                for (String number : orgCata) {
                    MemberEntity memberEntityIndex = updateData.get(number);
                    MemberEntity memberEntity = sysMember.get(number);
                    // The numbers on this member's long-number path. Numbers that are also updated
                    // in the sheet are removed, because the sheet decides their new type.
                    Set<String> set = MemberServiceHelper.longNumberTokenizer(memberEntity.getLongnumber());
                    set.removeAll(updateData.keySet());
                    QFilter numberFilter = new QFilter("number", QCP.in, set);
                    qfBuilder.add(modelFilter).add(numberFilter).add(orgFilter);
                    boolean exists = QueryServiceHelper.exists("epm_entitymembertree", qfBuilder.toArray());
                    // A leaf fails when its path already holds an inner organization. A non-leaf
                    // with a clear path fails when an inner organization, updated in the sheet or
                    // already stored, lies below it.
                    if (memberEntity.isIsleaf()) {
                        if (exists) {
                            setErrorBook(errorBook, memberEntityIndex.getRowIndex());
                        }
                    } else {
                        if (!exists) {
                            for (String tempNumber : orgCata) {
                                if (number.equals(tempNumber)) {
                                    continue;
                                }
                                MemberEntity tempMember = sysMember.get(tempNumber);
                                // A prefix test on long numbers: another updated inner org whose
                                // path starts with this one's path plus "!" is taken as a descendant.
                                if (tempMember.getLongnumber().startsWith(memberEntity.getLongnumber() + "!")) {
                                    setErrorBook(errorBook, memberEntityIndex.getRowIndex());
                                }
                            }
                            boolean childExists = isChildExists(modelFilter, orgFilter, qfBuilder, memberEntity);
                            if (childExists) {
                                setErrorBook(errorBook, memberEntityIndex.getRowIndex());
                            }
                        }
                    }
                    // The builder is shared across iterations and must be emptied before the next
                    // member adds its filters.
                    qfBuilder.clear();
                }
            } else if (!saveData.isEmpty() && !updateData.isEmpty()) {
                // Mixed mode: new and updated inner organizations are checked against each other
                // as well as against stored data.
                Collection<MemberEntity> addValues = saveData.values();
                Collection<MemberEntity> editValues = updateData.values();
                Set<String> addOrgCata = filterOrgByData(addValues);
                Set<String> editOrgCata = filterOrgByData(editValues);

                if (!editOrgCata.isEmpty()) {
                    //1、遍历更新数据对象，判断是否为叶子节点
                    for (String number : editOrgCata) {
                        MemberEntity memberEntityIndex = updateData.get(number);
                        MemberEntity memberEntity = sysMember.get(number);
                        Set<String> set = MemberServiceHelper.longNumberTokenizer(memberEntity.getLongnumber());
                        set.removeAll(updateData.keySet());
                        // Clearing the builder before adding filters keeps filters from the
                        // previous member out of this query.
                        qfBuilder.clear();
                        QFilter numberFilter = new QFilter("number", QCP.in, set);
                        qfBuilder.add(modelFilter).add(numberFilter).add(orgFilter);
                        boolean exists = QueryServiceHelper.exists("epm_entitymembertree", qfBuilder.toArray());

                        if (memberEntity.isIsleaf()) {
                            if (exists) {
                                setErrorBook(errorBook, memberEntityIndex.getRowIndex());
                            }
                        } else {
                            if (!exists) {
                                for (String tempNumber : editOrgCata) {
                                    if (number.equals(tempNumber)) {
                                        continue;
                                    }
                                    MemberEntity tempMember = sysMember.get(tempNumber);
                                    // For example, with the path "A!B", "A!B!C" counts as below it
                                    // but "A!BC" does not, because of the "!".
                                    if (tempMember.getLongnumber().startsWith(memberEntity.getLongnumber() + "!")) {
                                        setErrorBook(errorBook, memberEntityIndex.getRowIndex());
                                    }
                                }
                                //检查excel中新增的内部组织是否位于其下级
                                if (!addOrgCata.isEmpty()) {
                                    for (String tempNumber : addOrgCata) {
                                        MemberEntity tempMember = saveData.get(tempNumber);
                                        if (tempMember.getLongnumber().startsWith(memberEntity.getLongnumber() + "!")) {
                                            setErrorBook(errorBook, memberEntityIndex.getRowIndex());
                                        }
                                    }
                                }
                                boolean childExists = isChildExists(modelFilter, orgFilter, qfBuilder, memberEntity);
                                if (childExists) {
                                    setErrorBook(errorBook, memberEntityIndex.getRowIndex());
                                }
                            }
                        }
                    }
                }
                //处理新增成员
                if (!addOrgCata.isEmpty()) {
                    for (String number : addOrgCata) {
                        // memberEntityIndex and tempMember are the same entry. One gives the row
                        // to mark and the other gives the long number.
                        MemberEntity memberEntityIndex = saveData.get(number);
                        MemberEntity tempMember = saveData.get(number);
                        String longnumber = tempMember.getLongnumber();
                        //检测更新数据中是否存在新增的父级
                        List<MemberEntity> collect = editValues.stream().filter(memberEntity -> longnumber.startsWith(memberEntity.getLongnumber() + "!")).collect(Collectors.toList());
                        // Only updated members that become inner organizations count as a
                        // conflicting ancestor.
                        long count = collect.stream().filter(memberEntity -> editOrgCata.contains(memberEntity.getNumber())).count();
                        if (count > 0) {
                            setErrorBook(errorBook, memberEntityIndex.getRowIndex());
                        }
                        //检测系统中是否存在新增数据的父级，排除父级在更新数据中的情景
                        Set<String> set = MemberServiceHelper.longNumberTokenizer(longnumber);
                        // Ancestors being updated to inner organization were handled just above,
                        // so they are removed before the stored-data query.
                        set.removeAll(editOrgCata);
                        qfBuilder.clear();
                        QFilter numberFilter = new QFilter("number", QCP.in, set);
                        qfBuilder.add(modelFilter).add(numberFilter).add(orgFilter);
                        boolean exists = QueryServiceHelper.exists("epm_entitymembertree", qfBuilder.toArray());
                        if (exists) {
                            setErrorBook(errorBook, memberEntityIndex.getRowIndex());
                        }
                        //新增数据为非叶子节点时，判断其下级是否存在新增的内部组织
                        isNotLeaf(addOrgCata, number, saveData, errorBook, memberEntityIndex);
                    }
                }

            }
        }
        // The base validation runs after the inner-organization checks, on the same data and error
        // workbook.
        super.beforeSaveValidateImportData(saveData, updateData, errorBook);
    }

    /**
     * Marks memberEntityIndex's row when the non-leaf member number has another inner org in
     * excelParseData whose long number starts with its own plus "!". Missing inputs silently
     * skip the check.
     */
    private void isNotLeaf(Set<String> orgCata, String number, Map<String, MemberEntity> excelParseData,
                           Workbook errorBook, MemberEntity memberEntityIndex) {
        boolean bol = Objects.isNull(orgCata) || StringUtils.isEmpty(number) || Objects.isNull(excelParseData) || excelParseData.isEmpty()
                || Objects.isNull(errorBook) || Objects.isNull(memberEntityIndex);
        if (bol) {
            return;
        }
        MemberEntity tempMember = excelParseData.get(number);
        if (Objects.isNull(tempMember)) {
            return;
        }
        String longNumber = tempMember.getLongnumber();
        // A leaf cannot have descendants in the sheet, so only non-leaf members are scanned.
        boolean isLeaf = tempMember.isIsleaf();
        if (!isLeaf) {
            for (String tempNumber : orgCata) {
                // The member is skipped against itself because its own long number would not match
                // its own prefix anyway. Numbers missing from the map are skipped as well.
                if (tempNumber.equals(number)) {
                    continue;
                }
                MemberEntity memberEntity = excelParseData.get(tempNumber);
                if (Objects.isNull(memberEntity)) {
                    continue;
                }
                boolean contains = memberEntity.getLongnumber().startsWith(longNumber + "!");
                if (contains) {
                    setErrorBook(errorBook, memberEntityIndex.getRowIndex());
                }
            }
        }
    }

    /**
     * Reports whether any stored inner organization in the model has a long number below this
     * member's.
     */
    private boolean isChildExists(QFilter modelFilter, QFilter orgFilter, QFBuilder qfBuilder, MemberEntity memberEntity) {
        if (Objects.isNull(qfBuilder)) {
            qfBuilder = new QFBuilder();
        }
        if (Objects.isNull(memberEntity)) {
            memberEntity = new MemberEntity();
        }
        // The builder may still hold filters from the caller's earlier query, so it is cleared
        // first.
        qfBuilder.clear();
        // The LIKE pattern is the long number plus "!%". For example, "A!B!%" matches "A!B!C" and
        // deeper paths but not "A!B" itself.
        QFilter longNumberFilter = new QFilter("longnumber", QCP.like, memberEntity.getLongnumber() + "!%");
        qfBuilder.add(modelFilter).add(orgFilter).add(longNumberFilter);
        return QueryServiceHelper.exists("epm_entitymembertree", qfBuilder.toArray());
    }

    /**
     * Every conflict found in this file is marked with this one message about mutually exclusive
     * inner organizations in the hierarchy.
     */
    private String showExceptionMessage() {
        return ResManager.loadKDString("组织层级中存在内部组织互斥。", "EntityMemberImport_23", "epm-eb-formplugin");
    }

    /**
     * Collects the numbers of members whose stored org type is "1". String.valueOf turns a missing
     * type into "null", so those members drop out.
     */
    private Set<String> filterOrgByData(Collection<MemberEntity> values) {
        return values.stream()
                .filter(memberEntity -> IS_INNER_ORG_FLAG.equals(String.valueOf(memberEntity.getData().get(IS_INNER_ORG_FIELD))))
                .map(MemberEntity::getNumber)
                .collect(Collectors.toSet());
    }

    private void addValidate(Long modelId, Map<String, MemberEntity> saveData, Workbook errorBook) {
        Collection<MemberEntity> values = saveData.values();
        // Only new inner organizations whose parent is not the dimension root are checked, since a
        // child of the root has no organization above it.
        List<MemberEntity> memberList = values.stream().filter(memberEntity -> IS_INNER_ORG_FLAG.equals(String.valueOf(memberEntity.getData().get(IS_INNER_ORG_FIELD)))).filter(memberEntity -> !SysDimensionEnum.Entity.getNumber().equals(memberEntity.getParentnumber())).collect(Collectors.toList());
        Set<String> addDataSet = filterOrgByData(values);
        if (!memberList.isEmpty()) {
            Set<String> parentLongNumberSet = new LinkedHashSet<>();
            Set<String> entityLongNumberSet = new LinkedHashSet<>();
            for (MemberEntity entity : memberList) {
                String entityLongnumber = entity.getLongnumber();
                MemberEntity parent = entity.getParent();
                String parentNumber = parent.getNumber();
                // When the parent is already stored, its long number is checked. When the parent
                // is also new, the member's own long number is checked instead.
                if (sysMember.containsKey(parentNumber)) {
                    String longnumber = parent.getLongnumber();
                    parentLongNumberSet.add(longnumber);
                } else {
                    entityLongNumberSet.add(entityLongnumber);
                }
            }
            // The helper's result is read as a map from long number to Boolean. true marks a path
            // that holds an inner organization.
            Map<String, Boolean> parentResultMap;
            if (!parentLongNumberSet.isEmpty()) {
                parentResultMap = MemberServiceHelper.checkEntityMembersPathInnerOrg(modelId, "epm_entitymembertree", parentLongNumberSet);
            } else {
                parentResultMap = new HashMap<>(16);
            }
            Map<String, Boolean> entityResultMap;
            if (!entityLongNumberSet.isEmpty()) {
                entityResultMap = MemberServiceHelper.checkEntityMembersPathInnerOrg(modelId, "epm_entitymembertree", entityLongNumberSet);
            } else {
                entityResultMap = new HashMap<>(16);
            }

            //1、循环遍历，处理数据

            for (MemberEntity entity : memberList) {
                String entityLongnumber = entity.getLongnumber();
                MemberEntity parent = entity.getParent();
                String parentNumber = parent.getNumber();
                String number = entity.getNumber();
                if (sysMember.containsKey(parentNumber)) {
                    String longnumber = parent.getLongnumber();
                    // A path that is flagged true marks the row.
                    if (!parentResultMap.isEmpty() && parentResultMap.get(longnumber)) {
                        setErrorBook(errorBook, entity.getRowIndex());
                    }
                } else {
                    if (!entityResultMap.isEmpty() && entityResultMap.get(entityLongnumber)) {
                        setErrorBook(errorBook, entity.getRowIndex());
                    }
                    // Checking descendants in the sheet is needed only when the parent is also
                    // new, because then the whole branch comes from this import.
                    isNotLeaf(addDataSet, number, saveData, errorBook, entity);
                }
            }
        }
    }

    /**
     * Writes the shared message on the given row of the error workbook's first sheet.
     */
    private void setErrorBook(Workbook errorBook, int rowIndex) {
        String message = showExceptionMessage();
        org.apache.poi.ss.usermodel.Row errorRow = errorBook.getSheetAt(0).getRow(rowIndex);
        returnErrorTip(message, errorRow, errorBook);
    }

    @Override
    protected void afterUpdateImportData(Map<String, MemberEntity> updateData) {
        // Only delegates to the base class; nothing here is specific to organizations.
        super.afterUpdateImportData(updateData);
    }

    @Override
    protected void packageSelfProperties(Map<String, Object> data, DynamicObject member) {
    }

    /**
     * Maps the sheet label to a code. The "none" label is compared without case and the two
     * intercompany labels exactly. Any other text yields "", which checkOrgCata handles.
     */
    private String getOrgCata(String value) {
        String orgCata = "";
        if (ResManager.loadKDString("无", "EntityMemberImport_9", "epm-eb-formplugin").equalsIgnoreCase(value)) {
            orgCata = "0";
        } else if (ResManager.loadKDString("外部往来组织", "EntityMemberImport_10", "epm-eb-formplugin").equals(value)) {
            orgCata = "2";
        } else if (ResManager.loadKDString("内部往来组织", "EntityMemberImport_11", "epm-eb-formplugin").equals(value)) {
            orgCata = "1";
        }
        return orgCata;
    }

    /**
     * Anything other than "1" or "2", including null, clears both flags.
     */
    private void setOrgCata(DynamicObject object, String orgCata) {
        if ("1".equals(orgCata)) {
            object.set("isinnerorg", Boolean.TRUE);
            object.set("isouterorg", Boolean.FALSE);
        } else if ("2".equals(orgCata)) {
            object.set("isinnerorg", Boolean.FALSE);
            object.set("isouterorg", Boolean.TRUE);
        } else {
            object.set("isinnerorg", Boolean.FALSE);
            object.set("isouterorg", Boolean.FALSE);
        }
    }

    /**
     * Acts only on a change of type. Switching to inner or outer creates or re-enables the
     * intercompany member, while "0" disables it. Repeating the current type changes nothing.
     */
    private void updateOrgCata(DynamicObject object, String orgCata) {
        boolean isinnerorg = object.getBoolean("isinnerorg");
        boolean isouterorg = object.getBoolean("isouterorg");
        if (!isinnerorg && "1".equals(orgCata)) {
            handleICEntity(object, "in", Boolean.TRUE);
            object.set("isinnerorg", Boolean.TRUE);
            object.set("isouterorg", Boolean.FALSE);
        } else if (!isouterorg && "2".equals(orgCata)) {
            handleICEntity(object, "out", Boolean.TRUE);
            object.set("isinnerorg", Boolean.FALSE);
            object.set("isouterorg", Boolean.TRUE);
        } else if ("0".equals(orgCata)) {
            handleICEntity(object, "in", Boolean.FALSE);
            handleICEntity(object, "out", Boolean.FALSE);
            object.set("isinnerorg", Boolean.FALSE);
            object.set("isouterorg", Boolean.FALSE);
        }
    }

    /**
     * Finds the intercompany member with the same number in the model. When isNeedAdd is false, it
     * disables that member by setting enable to "0". Otherwise it creates one under the root for
     * key, or re-enables a disabled one. An existing member is not moved under the other root.
     */
    private void handleICEntity(DynamicObject object, String key, boolean isNeedAdd) {
        Map<String, DynamicObject> map = getInAndOutOrg();
        QFilter qfModel = new QFilter("model", QCP.equals, getModelId());
        QFilter qfNumber = new QFilter("number", QCP.equals, object.getString("number"));
        QFilter[] qFilters = {qfModel, qfNumber};
        DynamicObject icObj = QueryServiceHelper.queryOne("epm_icmembertree", "id", qFilters);
        DynamicObject icentity = null;
        if (icObj != null) {
            // The query only returns the id, so the full object is loaded before it is changed and
            // saved.
            icentity = BusinessDataServiceHelper.loadSingle(icObj.get("id"), "epm_icmembertree");
        }
        if (!isNeedAdd) {
            if (icentity != null) {
                icentity.set("enable", "0");
                SaveServiceHelper.save(new DynamicObject[]{icentity});
                String log = "in".equals(key) ?
                        ResManager.loadKDString("隐藏外部往来组织：", "EntityMemberImport_12", "epm-eb-formplugin") :
                        ResManager.loadKDString("隐藏内部往来组织：", "EntityMemberImport_13", "epm-eb-formplugin");
                writeLog(ResManager.loadKDString("组织导入的更新功能", "EntityMemberImport_14", "epm-eb-formplugin"), log + object.getString("number"));
            }
        } else {
            if (icentity == null) {
                // key is "in" or "out", matching the keys returned by getInAndOutOrg.
                DynamicObject org = map.get(key);
                DynamicObject icEntity = DimensionServiceHelper.createICEntity(object, org);
                SaveServiceHelper.save(new DynamicObject[]{icEntity});
                String log = "in".equals(key) ?
                        ResManager.loadKDString("创建内部往来组织：", "EntityMemberImport_15", "epm-eb-formplugin") :
                        ResManager.loadKDString("创建外部往来组织：", "EntityMemberImport_16", "epm-eb-formplugin");
                writeLog(ResManager.loadKDString("组织导入的更新功能", "EntityMemberImport_14", "epm-eb-formplugin"), log + icEntity.getString("number"));
            } else if ("0".equals(icentity.getString("enable"))) {
                icentity.set("enable", "1");
                SaveServiceHelper.save(new DynamicObject[]{icentity});
            }
        }
    }

    /**
     * Maps the model's ICEntity root to "in" and its ICOEntity root to "out". A missing root
     * leaves its key absent, which afterSaveImportData checks by size.
     */
    private Map<String, DynamicObject> getInAndOutOrg() {
        QFilter qFModel = new QFilter("model", QCP.equals, getModelId());
        QFilter qFnumbers = new QFilter("number", QCP.in, new String[]{"ICOEntity", "ICEntity"});
        QFilter[] qFilters = {qFModel, qFnumbers};
        DynamicObjectCollection query = QueryServiceHelper.query("epm_icmembertree", "id,longnumber,number,dimension", qFilters);
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject object : query) {
            // The filter returns only these two numbers, so any row that is not ICEntity is
            // ICOEntity.
            if ("ICEntity".equals(object.getString("number"))) {
                map.put("in", object);
            } else {
                map.put("out", object);
            }
        }
        return map;
    }

    @Override
    protected Map<String, Header> getHeaderData() {
        // Header keys are column indexes stored as strings. Columns 2 to 4 are added here, and
        // column 5 only for models that are not new EB models.
        Map<String, Header> headerData = super.getHeaderData();
        headerData.put("2", new Header(ResManager.loadKDString("简称", "EntityMemberImport_25", "epm-eb-formplugin"),
                ResManager.loadKDString("非必填项", "EntityMemberImport_27", "epm-eb-formplugin")));
        headerData.put("3", new Header(ResManager.loadKDString("上级编码", "EntityMemberImport_26", "epm-eb-formplugin"),
                ResManager.loadKDString("非必填项，默认根节点", "EntityMemberImport_28", "epm-eb-formplugin")));

        headerData.put("4", new Header(ResManager.loadKDString("聚合算法", "EntityMemberExport_13", "epm-eb-cube"),
                ResManager.loadKDString("非必填项，默认加(+)", "EntityMemberExport_14", "epm-eb-cube")));

        if (!isNewEbModel()) {
            headerData.put("5", new Header(ResManager.loadKDString("往来组织类型", "EntityMemberImport_17", "epm-eb-formplugin"),
                    ResManager.loadKDString("非必填项，默认无", "EntityMemberImport_18", "epm-eb-formplugin")));
        }

        customProperties = getCustomProperties();
        // Numbering continues after the fixed columns. If the map holds keys 0 to 5, the first
        // custom property goes to "6".
        int i = headerData.size();

        for (Map.Entry<String, CustomProperty> entry : customProperties.entrySet()) {
            CustomProperty property = entry.getValue();
            headerData.put(String.valueOf(i++), new Header(property.getName(), ResManager.loadKDString("非必填项，默认为空。请填写相应的属性值编码", "EntityMemberImport_19", "epm-eb-formplugin")));
        }
        // The four audit columns are export-only, and import skips them by count in
        // checkOtherProperties.
        String postil = ResManager.loadKDString("仅供查看，导入无效", "EntityMemberExport_19", "epm-eb-cube");
        headerData.put(String.valueOf(i++), new Header("creator.name", ResManager.loadKDString("创建人", "EntityMemberExport_15", "epm-eb-cube"), postil));
        headerData.put(String.valueOf(i++), new Header("createtime", ResManager.loadKDString("创建时间", "EntityMemberExport_16", "epm-eb-cube"), postil));
        headerData.put(String.valueOf(i++), new Header("modifier.name", ResManager.loadKDString("最后修改人", "EntityMemberExport_17", "epm-eb-cube"), postil));
        headerData.put(String.valueOf(i++), new Header("modifytime", ResManager.loadKDString("最后修改时间", "EntityMemberExport_18", "epm-eb-cube"), postil));

        // 可启用禁用的维度增加启用禁用列
        if (Dimension.DISABLE_DIMS.contains(getDimensionNumber())) {
            headerData.put(String.valueOf(i++), new Header("disable", ResManager.loadKDString("启用禁用", "DimMemberExportBasePlugin_14", "epm-eb-formplugin")
                    , ResManager.loadKDString("仅供查看，如需修改请使用系统的批量启用禁用功能，导入无效", "DimMemberExportBasePlugin_15", "epm-eb-formplugin")));
        }

        // Description is always the last column, which is where checkOtherProperties reads it.
        headerData.put(String.valueOf(i), new Header(ResManager.loadKDString("说明", "EntityMemberExport_20", "epm-eb-cube"),
                ResManager.loadKDString("非必填项，默认无", "EntityMemberImport_18", "epm-eb-formplugin")));

        return headerData;
    }

    @Override
    protected ImportEntity prepareTemplateData() {
        ImportEntity importEntity = super.prepareTemplateData();
        importEntity.setTemplateName(ResManager.loadKDString("组织导入模板", "EntityMemberImport_20", "epm-eb-formplugin"));
        importEntity.setSheetTitle(ResManager.loadKDString("组织—导入", "EntityMemberImport_21", "epm-eb-formplugin"));
        importEntity.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。更新不能更新编码、上级编码，不填默认不更新。", "EntityMemberImport_22", "epm-eb-formplugin"));

        // Combo box lists are keyed by column index: 4 is aggregation and 5 is the org type.
        Map<Integer, String[]> comboBoxList = importEntity.getComboBoxList();

        comboBoxList.put(4, new String[]{ResManager.loadKDString("加(+)", "AccountMemberExport_11", "epm-eb-cube"),
                ResManager.loadKDString("减(-)", "AccountMemberExport_12", "epm-eb-cube"),
                ResManager.loadKDString("忽略(~)", "AccountMemberExport_13", "epm-eb-cube")});
        // The org type list is added only when column 5 exists, matching getHeaderData.
        if (!isNewEbModel()) {
            comboBoxList.put(5, new String[]{ResManager.loadKDString("无", "EntityMemberImport_9", "epm-eb-formplugin"),
                    ResManager.loadKDString("内部往来组织", "EntityMemberImport_11", "epm-eb-formplugin"),
                    ResManager.loadKDString("外部往来组织", "EntityMemberImport_10", "epm-eb-formplugin")
            });

        }
        return importEntity;
    }

    @Override
    protected int getNameMaxSize() {
        return 255;
    }

    @Override
    protected int getEndColIndex() {
        return 4;
    }

    @Override
    protected String checkParentReference(MemberEntity parent) {
        // The base check goes first, and a parent that passes it is then checked against the
        // offsetentry rule.
        String s = super.checkParentReference(parent);
        if (StringUtils.isNotEmpty(s)) {
            return s;
        }
        String number = info.getMember().getNumber();
        // A member whose number ends with offsetentry cannot get children.
        if (number.endsWith("offsetentry")) {
            return ResManager.loadKDString("抵消分录组织不可以新增下级", "EntityAction_0", "epm-eb-formplugin");
        }
        return "";
    }

    /**
     * Computed on first use and reused by the header and template builders.
     */
    private boolean isNewEbModel() {
        if (isNewEbModel == null) {
            isNewEbModel = NewEbAppUtil.isNewEbModel(getModelId());
        }
        return isNewEbModel;
    }


}
