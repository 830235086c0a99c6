/*
 * Validates and saves account members read from an uploaded spreadsheet, on top of the base
 * dimension-member import plugin. When OK is clicked, the model's metrics and the target data set
 * are loaded into fields, and checkMetric and setMetric rely on that load. The flag isadd is set
 * by checkNumber and read by checkParentNumber, checkAccountType, checkDrcrdirect and checkMetric
 * to choose between defaults and errors. saveSelfData and updateSelfData copy the checked values
 * from the entity's data map onto the member object. getHeaderData and prepareTemplateData add the
 * account-specific template columns and their drop-down choices.
 */
package kd.epm.eb.formplugin.importplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.cube.dimension.ImportAndExport.MemberEntity;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

public class AccountMemberImport extends  DimMemImportBasePlugin{

    private static Log log = LogFactory.getLog(AccountMemberImport.class);
    // key:度量编码 value:度量对象
    private Map<String, DynamicObject> metric = null;
    /**
     * Data set id given to new members and compared with a parent's data set. It comes from the
     * form's "dataset" custom parameter on OK, or from the model's default eb_dataset record when
     * the model is a new model.
     */
    private Long dataSet = null;
    /**
     * Filled on first use by getModelCacheHelper and then reused for the life of this plugin
     * instance.
     */
    private IModelCacheHelper modelCacheHelper;
    /**
     * Adds the data set id and name to the base query fields so that packageSelfProperties can
     * read them from each loaded member.
     */
    @Override
    protected String getSelectFields() {
        return super.getSelectFields()+",dataset.id,dataset.name";
    }

    /**
     * Only when isBgmd, stores the member's data set under dataSetId and dataSetName. dataSetName
     * is the key checkNumber reads for its "already exists in data set" message.
     */
    @Override
    protected void packageSelfProperties(Map<String, Object> data, DynamicObject member) {
        if(isBgmd()){
            data.put("dataSetId",member.getString("dataset.id"));
            data.put("dataSetName",member.getString("dataset.name"));
        }
    }

    /**
     * Fills metric and dataSet before super.click, so both are ready before the base OK handling
     * runs the import.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Button) evt.getSource()).getKey();
        if("btnok".equals(key)){
            metric = getMetric();
            // The cast yields null when the form was opened without a "dataset" parameter.
            dataSet = (Long)this.getView().getFormShowParameter().getCustomParam("dataset");
            //新模型使用默认数据集
            if(NewEbAppUtil.isNewEbModel(getModelId())) {
                // For a new model the default data set replaces any value taken from the form
                // parameter.
                DynamicObject datasetObj = NewEbAppUtil.getDefaultObj("eb_dataset", getModelId());
                dataSet = datasetObj.getLong("id");
            }
        }
        super.click(evt);
    }
    /**
     * Lazily gets or creates the cache for the current model id.
     */
    public IModelCacheHelper getModelCacheHelper() {
        if(this.modelCacheHelper==null){
            this.modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        }
        return this.modelCacheHelper;
    }

    /**
     * Runs its extra rule only when the base check passed and the row adds a member. The parent
     * must be the Account root, absent from the cache, or in the same data set as dataSet. For
     * example, a parent cached with data set 10 while dataSet is 12 gives the "parent not in
     * current data set" message.
     */
    @Override
    protected String  checkParentNumber(Map<String, MemberEntity> saveData, MemberEntity tempEntity, String value, Set<Long> parentIds, String excelParentNumber, DynamicObject mainSubNumberValidate) {
        String message = super.checkParentNumber(saveData, tempEntity, value, parentIds, excelParentNumber, mainSubNumberValidate);
        if(isadd && StringUtils.isEmpty(message)) {
            if (SysDimensionEnum.Account.getNumber().equals(value)) {
                return "";
            } else {
                IModelCacheHelper modelCacheHelper = getModelCacheHelper();
                Member parent = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), value);
                // Objects.equals also matches when both data set ids are null.
                if (parent == null || Objects.equals(parent.getDatasetId(), dataSet)) {
                    return "";
                }else {
                    return ResManager.loadKDString("上级不属于当前数据集","AccountMemberImport_69",
                            "epm-eb-formplugin");
                }
            }
        }else {
            return message;
        }
    }

    /**
     * Checks run in this order: empty, special characters, reserved words, CR/LF/space, length,
     * root name. After that the branch on addNew decides the result, and every accepted new number
     * sets isadd to true.
     */
    @Override
    protected String checkNumber(Map<String, MemberEntity> saveData, Set<String> saveLowData, String number, Map<String, DynamicObject> mainSubNumberValidate) {
        if(StringUtils.isEmpty(number)) {
            return ResManager.loadKDString("编码为空或者不是文本内容","AccountMemberImport_0",
                    "epm-eb-formplugin");
        }else{
            // The lower-case form is used for case-insensitive matches against ignNumber and
            // saveLowData.
            String lowNumber = number.toLowerCase();
            if(checkSepcialNumber(number)) {
                return ResManager.loadKDString("编码可能包含中文、特殊字符或者以特殊字符开头。","AccountMemberImport_1",
                        "epm-eb-formplugin");
            }
            if (this.checkReservedWordNumber(number)) {
                return ResManager.loadKDString("维度成员编码不能为保留字：'all', 'none', 'null', 'other'。","ShrekMember_2",
                        "epm-eb-common");
            }
            // 13 and 10 are the char codes of carriage return and line feed, so any line break or
            // space in the number is rejected.
            if(number.indexOf(13)<0&&number.indexOf(10)<0&&!number.contains(" ")){
                // Up to 50 characters are accepted, so a 51-character number gets the "too long"
                // message.
                if(number.length()<=50){
                    if ("Account".equals(number)) {
                        return ResManager.loadKDString("编码和根节点相同","AccountMemberImport_4",
                                "epm-eb-formplugin");
                    }else {
                        // First looks for an exact match among existing members, then falls back
                        // to the case-insensitive map.
                        MemberEntity sysMem = sysMember.get(number);
                        if(sysMem==null){
                            sysMem = ignNumber.get(lowNumber);
                        }
                        // In this mode any existing number, matched exactly or by case only, is an
                        // error. A number with no data permission gets the permission message
                        // instead.
                        if(addNew){
                            if(sysMem!=null){
                                // A null permission set means no per-member restriction is
                                // applied.
                                if(getMemberPerms()!=null && !getMemberPerms().contains(number)){
                                    return ResManager.loadKDString("没有成员更新的数据权限","DimMemImportBasePlugin_42", "epm-eb-formplugin");
                                }
                                else if (this.isBgmd() && !NewEbAppUtil.isNewEbModel(getModelId())) {
                                    // Chooses the "upper or lower case already exists" wording
                                    // when the lower-case key is present in ignNumber.
                                    if (this.ignNumber.containsKey(lowNumber)) {
                                        return ResManager.loadResFormat("该编码在数据集：%1已经存在该编码的大写或小写编码，请保持一致","AccountMemberImport_6",
                                                "epm-eb-formplugin",sysMem.getData().get("dataSetName") );
                                    }
                                    return ResManager.loadResFormat("该编码在数据集：%1已经存在","AccountMemberImport_5",
                                            "epm-eb-formplugin",sysMem.getData().get("dataSetName") );
                                } else {
                                    return ResManager.loadKDString("该编码在系统中已经存在", "AccountMemberImport_44",
                                            "epm-eb-formplugin");
                                }
                            }else if(saveData.containsKey(number)||saveLowData.contains(lowNumber)){
                                return ResManager.loadKDString("该编码在引入文件中存在重复","AccountMemberImport_7", "epm-eb-formplugin");
                            }else{
                                isadd = true;
                                return  "";
                            }
                        }else{
                            // An existing exact or case-insensitive match here means the row
                            // updates that member.
                            if(sysMem!=null){
                                // isadd is cleared before the permission check, so a rejected row
                                // also leaves it false.
                                isadd = false;
                                if(getMemberPerms()!=null && !getMemberPerms().contains(number)){
                                    return ResManager.loadKDString("没有成员更新的数据权限","DimMemImportBasePlugin_42", "epm-eb-formplugin");
                                }
                                return "";
                            }else if(saveData.containsKey(number)){
                                return ResManager.loadKDString("该编码在引入文件中存在重复","AccountMemberImport_7", "epm-eb-formplugin");
                            }else if(ignNumber.containsKey(lowNumber)){
                                return ResManager.loadKDString("在系统中已经存在该编码的大写或小写编码，请保持一致","DimMemImportBasePlugin_45", "epm-eb-formplugin");
                            }else{
                                isadd = true;
                                return  "";
                            }
                        }
                    }
                }else{
                    return  ResManager.loadKDString("编码过长","AccountMemberImport_3", "epm-eb-formplugin");
                }
            }else{
                return  ResManager.loadKDString("编码存在换行符或者空格","AccountMemberImport_2", "epm-eb-formplugin");
            }
        }
    }

    @Override
    public Map<String, MemberEntity> handleModifyParentNumber(List<MemberEntity> toModifyParentList, Map<String, MemberEntity> updateData, Set<Long> parentIds, Workbook errorBook, Map<String, MemberEntity> saveData) {
        return null;
    }

    /**
     * Reads consecutive cells from columnNumber in this order: aggregation, account type,
     * debit/credit, metric (only when isBgmd), then custom properties. It returns the first
     * non-empty message.
     */
    @Override
    protected String checkOtherProperties(Row uploadRow, MemberEntity temp, int columnNumber, DynamicObject mainSubData) {
        Map<String, Object> data = temp.getData();
        Cell uploadCell = uploadRow.getCell(columnNumber++);
        String value = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
        String message = checkAggoprt(data, value, mainSubData);
        if(StringUtils.isNotEmpty(message)){
            return message;
        }
        uploadCell = uploadRow.getCell(columnNumber++);
        value = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
        // Runs before checkMetric, which on an add reads the accounttype that this call stores.
        message =  checkAccountType(data, value, mainSubData);
        if(StringUtils.isNotEmpty(message)){
            return message;
        }
        uploadCell = uploadRow.getCell(columnNumber++);
        value = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
        message = checkDrcrdirect(data, value);
        if(StringUtils.isNotEmpty(message)){
            return message;
        }
        if(isBgmd()) {
            uploadCell = uploadRow.getCell(columnNumber++);
            value = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
            message = checkMetric(data, value);
            if(StringUtils.isNotEmpty(message)){
                return message;
            }
        }
        // Custom property cells start right after the metric column when isBgmd, or right after
        // the debit/credit column otherwise.
        message = checkCustomProperty(uploadRow, data, columnNumber, mainSubData);
        if(StringUtils.isNotEmpty(message)){
            return message;
        }
        return "";
    }

    /**
     * Writes every account field for a new member. For bgmd it needs a "metric" entry in data,
     * which checkMetric stores on an add; without it toString throws a NullPointerException.
     */
    @Override
    protected void saveSelfData(DynamicObject object, Map<String, Object> data) {
        object.set("accounttype", data.get("accounttype"));
        object.set("drcrdirect", data.get("drcrdirect"));
        object.set("storagetype", data.get("storagetype"));
        object.set("aggoprt", data.get("aggoprt"));
        object.set("simplename",data.get("simplename"));
        if(isBgmd()){
            object.set("dataset", dataSet);
            setMetric(object, data.get("metric").toString());
        }
        saveCustomPropertyValues(data, object);
    }

    /**
     * Only non-null values overwrite the stored ones, so an empty cell keeps the member's current
     * value on update.
     */
    @Override
    protected void updateSelfData(DynamicObject object, MemberEntity memberEntity) {
        String name = memberEntity.getName();
        if(StringUtils.isNotEmpty(name)){
            object.set("name", name);
        }
        if(this.addAndUpdate) {
            memberEntity.getParent();
        }
        Map<String, Object> data = memberEntity.getData();
        // An empty data map returns here, after the name update, and skips the custom property
        // update as well.
        if(data.size()==0){
            return;
        }
        Object value = data.get("aggoprt");
        if(value!=null){
            object.set("aggoprt",value.toString());
        }
        value = data.get("accounttype");
        if(value!=null){
            object.set("accounttype",value.toString());
        }
        value = data.get("drcrdirect");
        if(value!=null){
            object.set("drcrdirect",value.toString());
        }
        value = data.get("storagetype");
        if(value!=null){
            object.set("storagetype",value.toString());
        }
        if(isBgmd()){
            value = data.get("metric");
            if(value!=null){
                // The imported metric list replaces all existing metric entries, because
                // updateMetric clears and rebuilds them.
                updateMetric(object, value.toString());
            }
        }
        value = data.get("simplename");
        if(value!=null){
            object.set("simplename",value.toString());
        }
        updateCustomPropertyValues(data,object);
    }

    /**
     * When mainSubData carries a non-empty syncstatus, the mapped type must equal its stored
     * accounttype. An empty cell maps to null, so it fails unless the stored type is also empty.
     * Otherwise an empty cell defaults to "50" on add and leaves the type unchanged on update.
     * Unknown text is an error on update and becomes "50" on add.
     */
    private String checkAccountType(Map<String, Object> data, String value, DynamicObject mainSubData) {

        if(mainSubData!=null && StringUtils.isNotEmpty(mainSubData.getString("syncstatus"))) {
            if(!StringUtils.equals(mainSubData.getString("accounttype"),getAccountType(value))){
                return mainSubErrorMsg;
            }
        }


        if(StringUtils.isEmpty(value)) {
            if (isadd) {
                data.put("accounttype","50");
                return  "";
            }
        }else{
            //description value change
            String accountType = getAccountType(value);
            if(StringUtils.isEmpty(accountType)){
                if(!isadd){
                    return  ResManager.loadKDString("输入的科目类型不匹配，无法更新。", "AccountMemberImport_13", "epm-eb-formplugin");
                }
                data.put("accounttype","50");
                return  "";
            }else{
                data.put("accounttype",accountType);
                return  "";
            }
        }
        return  "";
    }
    /**
     * Follows the same pattern as checkAccountType. An empty cell becomes "0" on add and is left
     * unchanged on update. Unrecognized text is an error on update and becomes "0" on add.
     */
    private String checkDrcrdirect(Map<String, Object> data, String value) {
        if(StringUtils.isEmpty(value)) {
            if (isadd) {
                data.put("drcrdirect","0");
                return  "";
            }
        }else{
            String drcrdirect = getDrcrdirect(value);
            if(StringUtils.isEmpty(drcrdirect)){
                if(!isadd){
                    return ResManager.loadKDString("输入的借贷不匹配，无法更新。","AccountMemberImport_14", "epm-eb-formplugin");
                }else{
                    data.put("drcrdirect","0");
                }
            }else{
                data.put("drcrdirect",drcrdirect);
            }
        }
        return  "";
    }
    /**
     * On add, an empty cell picks the metric from the account type: "50" gives Money and any other
     * type gives Amount. A non-empty cell must hold comma-separated metric numbers known in
     * metric.
     */
    private String checkMetric(Map<String, Object> data, String value) {
        if(StringUtils.isEmpty(value)) {
            if (isadd) {
                String accounttype = data.get("accounttype").toString();
                if("50".equals(accounttype)) {
                    data.put("metric","Money");
                }else {
                    data.put("metric","Amount");
                }
            }
            return  "";
        }else{
            // Same character rule as checkNumber: any CR, LF or space rejects the whole cell.
            if(value.indexOf(13)<0&&value.indexOf(10)<0&&!value.contains(" ")){
                // 全部是英文逗号分割
                if(value.contains("，")){
                    return ResManager.loadKDString("多个度量编码应该用英文逗号(,)隔开","AccountMemberImport_17", "epm-eb-formplugin");
                }
                // Duplicate codes collapse in the set. For example, "Money,Money,Amount" counts as
                // two metrics. The stored string follows set iteration order, not the cell order.
                String[] split = value.split(",");
                if(split != null){
                    Set<String> collect = Arrays.stream(split).collect(Collectors.toSet());
                    // The limit counts distinct codes, so six distinct codes pass and a seventh
                    // fails.
                    if(collect.size()>6) {
                        return ResManager.loadKDString("度量最多只能导入6个，请检查度量数量。", "AccountMemberImport_18",
                                "epm-eb-formplugin");
                    }
                    List<String> notExist = new ArrayList<>();
                    for(String num : collect){
                        // metric is only filled by click on OK, so this lookup needs that step to
                        // have run.
                        if(metric.get(num) == null){
                            notExist.add(num);
                        }
                    }
                    if(notExist.size()>0 ){
                        return ResManager.loadResFormat("系统中不存在度量：%1", "AccountMemberImport_19",
                                "epm-eb-formplugin", String.join(",", notExist));
                    }
                    // Only a fully valid list is stored; any unknown code returns before this
                    // line.
                    data.put("metric",String.join(",", collect));
                }else{
                    return ResManager.loadKDString("多个度量编码应该用英文逗号(,)隔开","AccountMemberImport_17", "epm-eb-formplugin");
                }
            }else{
                return  ResManager.loadKDString("度量编码存在换行符或者空格","AccountMemberImport_16", "epm-eb-formplugin");
            }
        }
        return  "";
    }

    /**
     * 设置度量
     * @param object
     * @param metricnumbers
     */
    private void setMetric(DynamicObject object, String metricnumbers) {
        DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
        entryentity.clear();
        String[] split = metricnumbers.split(",");
        DynamicObject metricObject;
        DynamicObject sysMetricObject;
        for (String number: split) {
            metricObject = entryentity.addNew();
            sysMetricObject = metric.get(number);
            metricObject.set("databytime", "0");
            metricObject.set("skip", "0");
            metricObject.set("metricdescription", "");
            // Amount 的变化类型为 6，其余为 1
            if("Amount".equals(number)) {
                metricObject.set("change", 6);
            }else {
                metricObject.set("change", 1);
            }
            // The istopoly flag is copied from the metric's isagg value loaded by getMetric.
            metricObject.set("istopoly", sysMetricObject.getBoolean("isagg"));
            metricObject.set("metric", sysMetricObject.getString("id"));
        }
    }

    /**
     * 更新度量,用导入的覆盖
     * @param object
     * @param metricnumbers
     */
    private void updateMetric(DynamicObject object, String metricnumbers) {
        setMetric(object, metricnumbers);
    }


    /**
     * Loads the model's metric members keyed by number; when two rows share a number, the later
     * row wins.
     */
    private Map<String, DynamicObject> getMetric() {
        QFilter qfModel = new QFilter("model", "=", getModelId());
        QFilter[] qFilters = new QFilter[]{qfModel};
        String selectFields = "id,number,aggoprt,datatype,isagg";
        DynamicObjectCollection query = QueryServiceHelper.query("epm_metricmembertree", selectFields, qFilters);
        Map<String, DynamicObject> metricMap = new HashMap<>();
        for (DynamicObject object : query) {
            metricMap.put(object.getString("number"), object);
        }
        // Dropping the entry numbered "Metric" makes checkMetric report that code as not existing.
        metricMap.remove("Metric");
        return metricMap;
    }
    /**
     * Compares against the same resource keys used for the template drop-down, so the label
     * matches in the current language. Any other text, including empty, gives null.
     */
    private String getAccountType(String accountType) {
        if(ResManager.loadKDString("财务类", "AccountMemberImport_20",
                "epm-eb-formplugin").equals(accountType)){
            return "50";
        }else if(ResManager.loadKDString("统计类", "AccountMemberImport_21",
                "epm-eb-formplugin").equals(accountType)){
            return "51";
        }
        return  null;
    }
    /**
     * Maps none to "0", debit to "5" and credit to "6" by the localized labels; any other text
     * gives null.
     */
    private String getDrcrdirect(String drcrdirect) {
        if(ResManager.loadKDString("无", "AccountMemberImport_22",
                "epm-eb-formplugin").equals(drcrdirect)){
            return "0";
        }else if(ResManager.loadKDString("借", "AccountMemberImport_23",
                "epm-eb-formplugin").equals(drcrdirect)){
            return "5";
        }else if(ResManager.loadKDString("贷", "AccountMemberImport_24",
                "epm-eb-formplugin").equals(drcrdirect)){
            return "6";
        }
        return null;
    }
    /**
     * Keys are column indexes as strings. Fixed columns 2 to 6 are set here, column 7 only when
     * isBgmd, and custom properties follow.
     */
    @Override
    protected  Map<String, Header>  getHeaderData() {
        Map<String, Header> headerData = super.getHeaderData();

        headerData.put("2",new Header( ResManager.loadKDString("简称", "AccountMemberImport_65",
                "epm-eb-formplugin"), ResManager.loadKDString("非必填项",
                "AccountMemberImport_67", "epm-eb-formplugin")));

        headerData.put("3",new Header( ResManager.loadKDString("上级编码", "AccountMemberImport_66",
                "epm-eb-formplugin"), ResManager.loadKDString("非必填项，默认根节点", "AccountMemberImport_68",
                "epm-eb-formplugin")));

        headerData.put("4",new Header( ResManager.loadKDString("聚合算法", "AccountMemberImport_29",
                "epm-eb-formplugin"), ResManager.loadKDString("非必填项，默认+", "AccountMemberImport_30",
                "epm-eb-formplugin")));

        headerData.put("5",new Header( ResManager.loadKDString("科目类型", "AccountMemberImport_31",
                "epm-eb-formplugin"), ResManager.loadKDString("非必填项，默认财务类", "AccountMemberImport_32",
                "epm-eb-formplugin")));

        headerData.put("6",new Header( ResManager.loadKDString("借贷", "AccountMemberImport_33",
                "epm-eb-formplugin"), ResManager.loadKDString("非必填项，默认无", "AccountMemberImport_34",
                "epm-eb-formplugin")));

        if(isBgmd()){
            headerData.put("7",new Header( ResManager.loadKDString("度量", "AccountMemberImport_37",
                    "epm-eb-formplugin"), ResManager.loadKDString("非必填项，默认随科目类型变化，如若导入多个度量，请用英文逗号(,)隔开",
                    "AccountMemberImport_38", "epm-eb-formplugin")));
        }

        customProperties = getCustomProperties();
        // Numbering custom columns from the map size assumes the keys run from zero without gaps.
        // For example, with keys 0 to 7 present the first custom property gets 8, and without the
        // metric column it gets 7.
        int i=headerData.size();
        Iterator<Map.Entry<String, CustomProperty>> iterator = customProperties.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, CustomProperty> entry = iterator.next();
            CustomProperty property = entry.getValue();
            headerData.put(String.valueOf(i),new Header( property.getName(), ResManager.loadKDString("非必填项，默认为空。请填写相应的属性值编码","EntityMemberImport_19","epm-eb-formplugin")));
            i++;
        }

        return  headerData;
    }

    /**
     * Drop-down choices are keyed by the same column indexes as getHeaderData: 4 aggregation, 5
     * account type, 6 debit/credit.
     */
    @Override
    protected ImportEntity prepareTemplateData() {
        ImportEntity importEntity = super.prepareTemplateData();
        importEntity.setTemplateName(ResManager.loadKDString("科目导入模板", "AccountMemberImport_39", "epm-eb-formplugin"));
        importEntity.setSheetTitle(ResManager.loadKDString("科目—导入", "AccountMemberImport_40", "epm-eb-formplugin"));
        // 设置 聚合算法 科目类型、借贷 可选择值
        Map<Integer, String[]> comboBoxList = importEntity.getComboBoxList();
        // 设置 聚合算法
        String[] strings = new String[3];
        strings[0] = ResManager.loadKDString("加(+)", "AccountMemberImport_41", "epm-eb-formplugin");
        strings[1] = ResManager.loadKDString("减(-)", "AccountMemberImport_42", "epm-eb-formplugin");
        strings[2] = ResManager.loadKDString("忽略(~)", "AccountMemberImport_43", "epm-eb-formplugin");
        comboBoxList.put(4, strings);

        // 设置 科目类型
        String[] strings1 = new String[2];
        // These labels use the same resource keys as getAccountType, so a value chosen here maps
        // back to its code on import.
        strings1[0] = ResManager.loadKDString("财务类", "AccountMemberImport_20", "epm-eb-formplugin");
        strings1[1] = ResManager.loadKDString("统计类", "AccountMemberImport_21", "epm-eb-formplugin");
        comboBoxList.put(5, strings1);

        // 设置 借贷
        String[] strings2 = new String[3];
        // Same keys as getDrcrdirect, so each choice maps to "0", "5" or "6".
        strings2[0] = ResManager.loadKDString("无", "AccountMemberImport_22", "epm-eb-formplugin");
        strings2[1] = ResManager.loadKDString("借", "AccountMemberImport_23", "epm-eb-formplugin");
        strings2[2] = ResManager.loadKDString("贷", "AccountMemberImport_24", "epm-eb-formplugin");
        comboBoxList.put(6, strings2);
        return importEntity;
    }

    /**
     * 7 is the index of the metric column in getHeaderData, the last fixed account column.
     */
    @Override
    protected int getEndColIndex() {
        return 7;
    }
}
