/*
 * Imports approval types for the current model from an Excel workbook, and also serves a download
 * template pre-filled with the model's budget templates. importFileData first loads existing
 * approval types, business models, datasets, templates and central schemes into lookup maps. It
 * then checks each data row against them and builds one new eb_approvaltypeentity object for each
 * accepted row, keyed by approval type number. Only when errorBook has no sheets are the new types
 * saved and the existing ones, merged by copyDynamicValue, updated in one transaction. Column
 * positions and header captions differ between the new EB layout and the older one, which adds
 * business model columns.
 */
package kd.epm.eb.formplugin.approveType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.applybill.fileImport.BgApplyBillImportBasePlugin;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 审批类型数据导入
 */
public class ApproveTypeImportPlugin extends BgApplyBillImportBasePlugin {
    private static final Log log = LogFactory.getLog(ApproveTypeImportPlugin.class);

    /**
     * Number of the model's default business model, cached by getDefaultBizModel so new EB imports
     * do not repeat the lookup for every row; it stays null while no default object is found.
     */
    private String defaultBizModel;

    //是否需要显示“追加” 按钮
    @Override
    protected boolean showAddBtn() {
        return true;
    }

    /**
     * Picks the packaged workbook for the model type and writes the number and name of every
     * budget template of the model into its second sheet. It then hands the generated file to the
     * client as a download. The input stream is closed in finally whatever happens; a
     * KDBizException passes through unchanged, while any other failure is logged and replaced with
     * the generic download error.
     */
    @Override
    protected void downLoadTemplate() {
        Long modelId = this.getModelId();
        String path = "approveRelatTemplate/approveTypeImportTemplateNew.xlsx" ;
        if(NewEbAppUtil.isNewEbModel(modelId)) {
            path = "approveRelatTemplate/approveTypeImportTemplateNew_bg.xlsx" ;
        }
        InputStream inputStream = null ;
        try{
            inputStream = this.getClass().getClassLoader().getResourceAsStream(path);
            if(inputStream == null ){
                throw new KDBizException(ResManager.loadKDString("获取模板信息失败，请联系管理员。","ApproveTypeImportPlugin_0","epm-eb-formplugin"));
            }
            XSSFWorkbook workBook = getWorkBook(inputStream);
            // Sheet index 1 is the template reference list; writing starts at row 1 so row 0 keeps
            // its header, with the number in column 2 and the name in column 3, ordered by number
            // as queried.
            XSSFSheet sheet = workBook.getSheetAt(1);
            QFilter qFilter = new QFilter("model","=",modelId) ;
            DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity","number, name",new QFilter[]{qFilter},"number");
            int rowIndex = 1;
            for (DynamicObject template : templates) {
                ExcelHelper.setCellValue(sheet, null, rowIndex, 2, template.getString("number"));
                // The post-increment sits on the second write so both cells of one template land
                // on the same row before moving on.
                ExcelHelper.setCellValue(sheet, null, rowIndex++, 3, template.getString("name"));
            }

            //生成excel文件
            String fileName =  ResManager.loadKDString("审批类型引入模板","ApproveTypeImportPlugin_1","epm-eb-formplugin");
            String url;
            try {
                url = ImportAndExportUtil.writeFile(workBook, fileName);
            } catch (IOException ex) {
                log.error(ex);
                throw new KDBizException(ResManager.loadKDString("下载模板失败，请联系管理员","ApproveTypeImportPlugin_34","epm-eb-formplugin"));
            }
            // The download action is only sent when writeFile returned a non-empty location.
            if (StringUtils.isNotEmpty(url)) {
                getView().getService(IClientViewProxy.class).addAction("download", url);
            }
        }catch (Exception ex){
            if(ex instanceof KDBizException){
                throw ex ;
            }else {
                //下载模板失败，请联系管理员
                log.error(ex);
                throw new KDBizException(ResManager.loadKDString("下载模板失败，请联系管理员","ApproveTypeImportPlugin_34","epm-eb-formplugin"));
            }
        }finally {
            try{
                if(inputStream!=null){
                    inputStream.close();
                }
            } catch ( Exception e){
                log.error(e);
            }
        }
    }

    /**
     * Both values are 2, the same index importFileData reads as the header row.
     */
    @Override
    protected Pair<Integer, Integer> getTitleRow() {
        return new Pair<>(2, 2);
    }

    /**
     * Runs in four phases: header check, loading lookups, per-row checks that fill modifyTypes,
     * then merging and saving. A row that fails any check is reported through recordErrorInfo and
     * skipped with continue, so it never reaches modifyTypes. Saving happens only in the branch
     * where errorBook has no sheets.
     */
    @Override
    protected void importFileData(InputStream inputStream) {
        XSSFWorkbook workBook = getWorkBook(inputStream);
        // addAndUpdate decides whether a number already present in the model is an error or an
        // update target.
        boolean addAndUpdate = isAddAndUpdate();
        //模板版本兼容，以及模型是否是新的EB来区分
        Long modelId = this.getModelId();
        boolean isNewEB =  NewEbAppUtil.isNewEbModel(modelId);
        XSSFSheet sheet = workBook.getSheetAt(0);
        // Rows 0 and 1 are not read; row 2 is the header, and the post-increment leaves rowIndex
        // at 3, the first data row.
        int rowIndex = 2;

        XSSFRow row = sheet.getRow(rowIndex++);
        // checkTitleValidate returns true on a mismatch, so a true result stops the import before
        // any lookup query runs.
        if(checkTitleValidate(row,isNewEB)){
            this.getView().showTipNotification(ResManager.loadKDString("与导入模板格式不匹配","ApproveTypeImportPlugin_38","epm-eb-formplugin"));
            return;
        }

        List<String> approveTypes = new ArrayList<>(16);
        Map<String, List<String>> templateInBizModel = new HashMap<>(16);
        Map<String,Long> approveTypeInfo = new HashMap<>(16);
        Map<String,Long> bizModelInfo = new HashMap<>(16);
        Map<String,Long> templateInfo = new HashMap<>(16);
        List<String> hasExistTemplates = new ArrayList<>(16);
        Map<String, List<String>> templatesInApproveType = new HashMap<>(16);
        //这里封装了审批类型的存量数据
        prepareDataFromApproveType(approveTypes, approveTypeInfo, hasExistTemplates,templatesInApproveType);
        //这里封装了业务模型和预算模板的关系
        prepareDataFromTemplate(templateInBizModel, bizModelInfo, templateInfo);

        //把所有归口方案查询出来
        Map<String, CentralScheme> centralSchemaMap = getCentralSchemaInfo(getModelId());

        //需要引入的分录审批类型编码
        Set<String> toImportTypeNumbers =  new HashSet<>(16);
        //需要引入的模板编码
        List<String> toImportTemplates = new ArrayList<>(16);
        //需要更新的分录审批类型
        Map<String,Long> toUpdateTypes = new HashMap<>(16);
        //审批类型编码-实例，相同编码仅存一份
        Map<String,DynamicObject> modifyTypes = new HashMap<>(16);
        //获取excel最后一行行号
        int lastRowNum = sheet.getLastRowNum();
        // getLastRowNum is the zero-based index of the last row, hence the inclusive bound.
        for(;rowIndex<=lastRowNum;rowIndex++){
            row = sheet.getRow(rowIndex);
            // Blank rows are passed over without any error entry.
            if(isRowEmpty(row)){
                continue;
            }

            // 校验业务模型，默认只取第一个
            String bizNumber ;
            // New EB sheets have no business model column, so every row uses the default business
            // model, and a missing default is reported on each row.
            if(isNewEB) {
                bizNumber = getDefaultBizModel(modelId);
                if(kd.epm.eb.common.utils.StringUtils.isEmpty(bizNumber)){
                    recordErrorInfo(sheet,row,ResManager.loadKDString("业务模型%1不存在", "ApproveTypeImportPlugin_3","epm-eb-formplugin",""));
                    continue;
                }
            }else{
                XSSFCell cell = row.getCell(2);
                bizNumber = getCellValue(cell, 2);
                if(kd.epm.eb.common.utils.StringUtils.isEmpty(bizNumber)){
                    recordErrorInfo(sheet,row,ResManager.loadKDString("业务模型编码不能为空","ApproveTypeImportPlugin_2","epm-eb-formplugin"));
                    continue;
                }
                if(!bizModelInfo.containsKey(bizNumber)){
                    recordErrorInfo(sheet,row,ResManager.loadResFormat("业务模型%1不存在","ApproveTypeImportPlugin_3","epm-eb-formplugin",bizNumber));
                    continue;
                }

            }
            //审批类型编码校验
            XSSFCell cell = row.getCell(0);
            String approveType = getCellValue(cell,0);
            if(kd.epm.eb.common.utils.StringUtils.isEmpty(approveType)){
                recordErrorInfo(sheet,row,ResManager.loadKDString("审批类型编码不能为空","ApproveTypeImportPlugin_4","epm-eb-formplugin"));
                continue;
            }
            // Each approval type number may appear on only one row of the file; a second
            // occurrence is an error even in add-and-update mode.
            if(toImportTypeNumbers.contains(approveType)){
                //待导入的数据中存在相同审批类型编码的数据
                String errMsg = ResManager.loadKDString("待导入的数据中存在相同审批类型编码的数据","ApproveTypeImportPlugin_39","epm-eb-formplugin");
                recordErrorInfo(sheet,row,errMsg);
                continue;
            }

            boolean isNotExistApproveType = true;
            //是否新引入该分录，modifyTypes存放两部分，一部分是新引入的，第二部分是已存在需要更新的
            if(approveTypes.contains(approveType)) {
                if(!addAndUpdate){
                    //当前模型下已存在相同编码的审批类型
                    String errMsg = ResManager.loadKDString("当前体系下已存在相同编码的审批类型","ApproveTypeImportPlugin_5","epm-eb-formplugin");
                    if(isNewEB) {
                        errMsg = ResManager.loadKDString("已存在相同编码的审批类型","ApproveTypeImportPlugin_28","epm-eb-formplugin");
                    }
                    recordErrorInfo(sheet,row,errMsg);
                    continue;
                }
                //需要更新的分录
                Long approveTypeId = approveTypeInfo.get(approveType);
                toUpdateTypes.put(approveType,approveTypeId);
            }
            toImportTypeNumbers.add(approveType);

            DynamicObject approveTypeDynamic = modifyTypes.get(approveType);
            // A fresh object belongs to the current model and has header audit type "0"; number,
            // name and status below are only set on a fresh object.
            if(approveTypeDynamic==null){
                approveTypeDynamic = BusinessDataServiceHelper.newDynamicObject("eb_approvaltypeentity");
                approveTypeDynamic.set("model",modelId);
                approveTypeDynamic.set("audit_type","0");
            }else{
                isNotExistApproveType = false;
            }

            if(isNotExistApproveType){
                approveTypeDynamic.set("number",approveType);
            }

            cell = row.getCell(1);
            //分录审批类型名称
            String approveTypeName = getCellValue(cell,1);
            if(kd.epm.eb.common.utils.StringUtils.isEmpty(approveTypeName)){
                recordErrorInfo(sheet,row,ResManager.loadKDString("审批类型名称不能为空","ApproveTypeImportPlugin_6","epm-eb-formplugin"));
                continue;
            }
            if(isNotExistApproveType) {
                approveTypeDynamic.set("name",approveTypeName);
            }

            // Columns shift by two between layouts because the old one carries business model
            // number and name in columns 2 and 3. Template number is at 2 or 4, status at 4 or 6,
            // central split at 5 or 7 and scheme numbers at 6 or 8 (new or old).
            int colIndex = isNewEB ? 4: 6;
            cell = row.getCell(colIndex);
            String statusName = getCellValue(cell, colIndex);
            if(kd.epm.eb.common.utils.StringUtils.isEmpty(statusName)){
                recordErrorInfo(sheet,row,ResManager.loadKDString("状态不能为空","ApproveTypeImportPlugin_8","epm-eb-formplugin"));
                continue;
            }
            // Only the exact localized enabled text gives status "1"; any other non-empty text
            // gives "0".
            String status = ResManager.loadKDString("启用","ApproveTypeImportPlugin_9","epm-eb-formplugin").equals(statusName)? "1" : "0";
            if(isNotExistApproveType) {
                approveTypeDynamic.set("status", status);
            }


            colIndex = isNewEB ? 2: 4;
            cell = row.getCell(colIndex);
            //预算模板编码
            String templateNumber = getCellValue(cell, colIndex);
            if(kd.epm.eb.common.utils.StringUtils.isEmpty(templateNumber)){
                recordErrorInfo(sheet,row,ResManager.loadKDString("预算模板编码不能为空","ApproveTypeImportPlugin_11","epm-eb-formplugin"));
                continue;
            }
            //预算模板编码集合
            StringBuilder errorTemplateNums = new StringBuilder();
            // Several template numbers may share one cell, separated by commas; collecting into a
            // set drops repeats, so "T1,T1" yields one entry row.
            Set<String> templateNumbers = Arrays.stream(templateNumber.split(",")).collect(Collectors.toSet());
            //预算模板编码校验
            for (String templateNum : templateNumbers) {
                // Every number must belong to the row's business model. Unknown ones are gathered,
                // e.g. "T1,T9" with T9 missing gives "T9,", and the substring below trims the
                // trailing comma to "T9".
                List<String> templatesInBizModel = templateInBizModel.get(bizNumber);
                if(templatesInBizModel == null || !templatesInBizModel.contains(templateNum)){
                    errorTemplateNums.append(templateNum).append(",");
                }
            }
            if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(errorTemplateNums.toString())){
                String errorStr = errorTemplateNums.substring(0, errorTemplateNums.length() - 1);
                String errMsg = ResManager.loadResFormat("业务模型【%1】下预算模板编码【%2】不存在","ApproveTypeImportPlugin_12","epm-eb-formplugin",bizNumber,errorStr);
                if(isNewEB) {
                    errMsg = ResManager.loadResFormat("预算模板编码【%1】不存在","ApproveTypeImportPlugin_26","epm-eb-formplugin",errorStr);
                }
                recordErrorInfo(sheet,row,errMsg);
                continue;
            }
            // Compares the cell text as written against the cells of earlier accepted rows, not
            // the individual template numbers.
            if(toImportTemplates.contains(templateNumber)){
                //待导入的数据中存在相同预算模板编码的数据
                String errMsg = ResManager.loadKDString("待导入的数据中存在相同预算模板编码的数据","ApproveTypeImportPlugin_33","epm-eb-formplugin");
                recordErrorInfo(sheet,row,errMsg);
                continue;
            }
            // 判断预算模板是否已存在于其他审批类型内
            if("1".equals(status)) {
                List<String> existTemplates = templatesInApproveType.getOrDefault(approveType, new ArrayList<>(16));
                List<String> tmp = new ArrayList<>(hasExistTemplates);
                // 排除当前审批类型编码下已经存在的模板
                tmp.removeAll(existTemplates);
                for (String templateNum : templateNumbers) {
                    if(tmp.contains(templateNum)){
                        errorTemplateNums.append(templateNum).append(",");
                    }
                }
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(errorTemplateNums.toString())) {
                    String errorStr = errorTemplateNums.substring(0, errorTemplateNums.length() - 1);
                    String errMsg = ResManager.loadResFormat("该模板【%1】已存在于相同体系下的审批类型中", "ApproveTypeImportPlugin_13", "epm-eb-formplugin", errorStr);
                    if(isNewEB) {
                        errMsg = ResManager.loadResFormat("该模板【%1】已存在于其他审批类型中", "ApproveTypeImportPlugin_29", "epm-eb-formplugin", errorStr);
                    }
                    recordErrorInfo(sheet, row, errMsg);
                    continue;
                }
            }
            // Added only after every template check passes, so a rejected row does not block a
            // later row with the same text.
            toImportTemplates.add(templateNumber);

            colIndex = isNewEB ? 5: 7;
            cell = row.getCell(colIndex);
            // 归口拆分流程
            String centralSplit = getCellValue(cell,colIndex);
            // Only the localized yes text gives "1"; any other value, including an empty cell,
            // gives "0", so centralsplit is set on every row that gets this far.
            String centralSplitValue = ResManager.loadKDString("是","ApproveTypeImportPlugin_35","epm-eb-formplugin").equals(centralSplit)? "1" : "0";
            if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(centralSplitValue)){
                approveTypeDynamic.set("centralsplit",centralSplitValue);
            }

            // Scheme numbers are read only when central split is on. An empty cell leaves the
            // relation entries empty, while any unknown number rejects the row.
            if("1".equals(centralSplitValue)) {
                // 归口方案编码
                colIndex = isNewEB ? 6: 8;
                cell = row.getCell(colIndex);
                String schemaNumber = getCellValue(cell,colIndex);
                if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(schemaNumber)){
                    StringBuilder errorSchemaNums = new StringBuilder();
                    Set<String> schemaNumbers = Arrays.stream(schemaNumber.split(",")).collect(Collectors.toSet());
                    // 校验归口方案编码
                    for (String schemaNum : schemaNumbers) {
                        if(!centralSchemaMap.containsKey(schemaNum)){
                            errorSchemaNums.append(schemaNum).append(",");
                        }
                    }
                    if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(errorSchemaNums.toString())){
                        String errorStr = errorSchemaNums.substring(0,errorSchemaNums.length() - 1);
                        String errMsg = ResManager.loadResFormat("归口方案编码【%1】不存在","ApproveTypeImportPlugin_37","epm-eb-formplugin",errorStr);
                        recordErrorInfo(sheet,row,errMsg);
                        continue;
                    }
                    // 相关归口方案
                    DynamicObjectCollection centralRelationColl = approveTypeDynamic.getDynamicObjectCollection("entryentity_relation");
                    // Each relation row stores the scheme's collect entity as budgetorg and the
                    // scheme id; the map lookups cannot miss because every number was checked
                    // above.
                    for (String schemaNum : schemaNumbers) {
                        CentralScheme centralScheme = centralSchemaMap.get(schemaNum);
                        DynamicObject centralRelation = centralRelationColl.addNew();
                        centralRelation.set("budgetorg", centralScheme.getCollectEntity());
                        centralRelation.set("centralschema", centralScheme.getId());
                    }
                }
            }

            approveTypeDynamic.set("bizmodel",bizModelInfo.get(bizNumber));
            DynamicObjectCollection allocateRecords = approveTypeDynamic.getDynamicObjectCollection("entryentity");
            // One entry row per template with audit type "0"; dataversion is not set here, and
            // copyDynamicValue stamps it only when an existing type's entries change.
            for (String templateNum : templateNumbers) {
                DynamicObject allocateRecord = allocateRecords.addNew();
                allocateRecord.set("template",templateInfo.get(templateNum));
                allocateRecord.set("audittype","0");
            }
            modifyTypes.put(approveType,approveTypeDynamic);
        }
        //开始处理更新分录
        //需要更新的分录id集合
        Set<Long> toUpdateTypeIds =  new HashSet<>(16);
        // toUpdateTypes can also hold numbers whose row failed a later check, so ids are taken
        // only for keys that reached modifyTypes.
        modifyTypes.keySet().forEach(typeNumber->{
            Long updateTypeId = toUpdateTypes.get(typeNumber);
            if(updateTypeId!=null) {
                toUpdateTypeIds.add(updateTypeId);
            }
        });
        // The stored records are loaded in full with their entries, so the merge keeps every field
        // the sheet does not supply.
        DynamicObject[] updateTypeDynamics = BusinessDataServiceHelper.load(toUpdateTypeIds.toArray(), EntityMetadataCache.getDataEntityType("eb_approvaltypeentity"));

        Map<Long, DynamicObject> updateTypeMap = new HashMap<>(16);
        for (DynamicObject updateTypeDynamic : updateTypeDynamics) {
            updateTypeMap.put(updateTypeDynamic.getLong("id"),updateTypeDynamic);
        }
        List<DynamicObject> addTypes = new ArrayList<>(16);
        // Numbers without a stored id are new and saved as built; the rest are copied onto the
        // loaded record, and the import object for them is not saved itself.
        for (Map.Entry<String, DynamicObject> modifyType : modifyTypes.entrySet()) {
            String signKey = modifyType.getKey();
            DynamicObject typeDynamic = modifyType.getValue();
            Long approveId = toUpdateTypes.get(signKey);
            if(approveId==null){
                addTypes.add(typeDynamic);
                continue;
            }
            DynamicObject updateType = updateTypeMap.get(approveId);
            copyDynamicValue(updateType,typeDynamic);
        }

        // When errorBook has any sheet, the error workbook is offered for download and nothing is
        // written.
        if(errorBook.getNumberOfSheets() != 0){
            String errFileName = ResManager.loadKDString("审批类型-导入数据错误详情","ApproveTypeImportPlugin_14","epm-eb-formplugin");
            downLoadFailFile(errFileName,true);
        }else{
            // New and updated types are saved in one transaction. On failure markRollback undoes
            // both saves, and a notice is shown instead of returning "successful" to the parent
            // and closing.
            try (TXHandle tx = TX.required("importApproveTypeData")) {
                try {
                    SaveServiceHelper.save(addTypes.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(updateTypeDynamics);
                    Set<String> numbers;
                    String opName;
                    // In add-and-update mode the log names only the updated records; otherwise it
                    // names the added ones. Numbers are joined with "、".
                    if(addAndUpdate) {
                        numbers = Arrays.stream(updateTypeDynamics).map(dynamic -> dynamic.getString("number")).collect(Collectors.toSet());
                        opName = ResManager.loadKDString("引入-追加并更新","ApproveTypeImportPlugin_30","epm-eb-formplugin");
                    } else {
                        numbers = addTypes.stream().map(dynamic -> dynamic.getString("number")).collect(Collectors.toSet());
                        opName =  ResManager.loadKDString("引入-新增","ApproveTypeImportPlugin_31","epm-eb-formplugin");
                    }
                    String opDesc = ResManager.loadResFormat("编码%1， 引入成功","ApproveTypeImportPlugin_32","epm-eb-formplugin",String.join("、", numbers));
                    OperationLogUtil.log(this.getBizAppId(),"eb_approvaltypelist_new",opName,opDesc);
                    this.getView().returnDataToParent("successful");
                    this.getView().close();
                }catch (Exception ex){
                    tx.markRollback();
                    this.getView().showTipNotification(ResManager.loadKDString("导入时数据写入错误，请联系管理员","ApproveTypeImportPlugin_15","epm-eb-formplugin"));
                }
            }
        }
    }

    /**
     * 获取默认业务模型编码
     */
    private String getDefaultBizModel(Long modelId){
        // Lazily resolves and caches the default business model number; when no default exists the
        // field stays null and the lookup repeats on the next call.
        if(defaultBizModel == null){
            DynamicObject defaultObj = NewEbAppUtil.getDefaultObj("eb_businessmodel", modelId);
            if(defaultObj!=null) {
                defaultBizModel =defaultObj.getString("number");
            }
        }
        return defaultBizModel ;
    }

    /**
     * Returns true as soon as one header cell differs from its expected localized caption, so true
     * means the sheet does not match the template. The new EB layout checks eight columns; the
     * older one checks ten, with business model number and name at 2 and 3.
     */
    private boolean checkTitleValidate(XSSFRow row, boolean isNewEB) {
        if (isNewEB) {
            return checkCellValue(row, 0, ResManager.loadKDString("*审批类型编码", "ApproveTypeImportPlugin_16", "epm-eb-formplugin")) ||
                    checkCellValue(row, 1, ResManager.loadKDString("*审批类型名称", "ApproveTypeImportPlugin_17", "epm-eb-formplugin")) ||
                    checkCellValue(row, 2, ResManager.loadKDString("*预算模板编码", "ApproveTypeImportPlugin_20", "epm-eb-formplugin")) ||
                    checkCellValue(row, 3, ResManager.loadKDString("预算模板名称", "ApproveTypeImportPlugin_21", "epm-eb-formplugin")) ||
                    checkCellValue(row, 4, ResManager.loadKDString("*状态", "ApproveTypeImportPlugin_22", "epm-eb-formplugin")) ||
                    checkCellValue(row, 5, ResManager.loadKDString("归口拆分流程", "ApproveTypeImportPlugin_23", "epm-eb-formplugin")) ||
                    checkCellValue(row, 6, ResManager.loadKDString("归口方案编码", "ApproveTypeImportPlugin_24", "epm-eb-formplugin")) ||
                    checkCellValue(row, 7, ResManager.loadKDString("归口方案名称", "ApproveTypeImportPlugin_25", "epm-eb-formplugin"));
        } else {
            return checkCellValue(row, 0, ResManager.loadKDString("*审批类型编码", "ApproveTypeImportPlugin_16", "epm-eb-formplugin")) ||
                    checkCellValue(row, 1, ResManager.loadKDString("*审批类型名称", "ApproveTypeImportPlugin_17", "epm-eb-formplugin")) ||
                    checkCellValue(row, 2, ResManager.loadKDString("*业务模型编码", "ApproveTypeImportPlugin_18", "epm-eb-formplugin")) ||
                    checkCellValue(row, 3, ResManager.loadKDString("业务模型名称", "ApproveTypeImportPlugin_19", "epm-eb-formplugin")) ||
                    checkCellValue(row, 4, ResManager.loadKDString("*预算模板编码", "ApproveTypeImportPlugin_20", "epm-eb-formplugin")) ||
                    checkCellValue(row, 5, ResManager.loadKDString("预算模板名称", "ApproveTypeImportPlugin_21", "epm-eb-formplugin")) ||
                    checkCellValue(row, 6, ResManager.loadKDString("*状态", "ApproveTypeImportPlugin_22", "epm-eb-formplugin")) ||
                    checkCellValue(row, 7, ResManager.loadKDString("归口拆分流程", "ApproveTypeImportPlugin_23", "epm-eb-formplugin")) ||
                    checkCellValue(row, 8, ResManager.loadKDString("归口方案编码", "ApproveTypeImportPlugin_24", "epm-eb-formplugin")) ||
                    checkCellValue(row, 9, ResManager.loadKDString("归口方案名称", "ApproveTypeImportPlugin_25", "epm-eb-formplugin"));
        }
    }

    /**
     * Returns true only when the cell text differs from the caption both as read and after
     * trimming, so spaces around a header caption are tolerated.
     */
    private boolean checkCellValue(XSSFRow row, int cellIndex, String checkMessage) {
        XSSFCell cell = row.getCell(cellIndex);
        String cellValue = getCellValue(cell,cellIndex);
        return (!checkMessage.equals(cellValue) && !checkMessage.equals(cellValue.trim()));
    }

    /**
     * The query returns one row per entry of each approval type, so a type with three entries
     * appears three times. The lists and maps are deduplicated with contains checks, and the first
     * id seen for a number wins. Templates are collected only from enabled types, and only from
     * entry rows whose audit type equals the header's and whose data version equals
     * curdataversion.
     */
    private void prepareDataFromApproveType(List<String> approveTypeNumbers,Map<String,Long> approveTypeInfo,List<String> templates, Map<String, List<String>> templatesInApproveType) {
        QFilter qFilter = new QFilter("model","=",getModelId());
        String field = "id,number,audit_type,curdataversion,entryentity.audittype as audittype,entryentity.dataversion as dataversion," +
                "entryentity.template.number as templatenumber,status";
        DynamicObjectCollection approveTypes = QueryServiceHelper.query("eb_approvaltypeentity", field, new QFilter[]{qFilter});
        for (DynamicObject approveType : approveTypes) {
            String number = approveType.getString("number");
            Long pkId = approveType.getLong("id");
            if(!approveTypeInfo.containsKey(number)){
                approveTypeInfo.put(number,pkId);
            }
            if(!approveTypeNumbers.contains(number)){
                approveTypeNumbers.add(number);
            }
            String auditType = approveType.getString("audit_type");
            String entryAuditType = approveType.getString("audittype");
            //如果头和分录不是同一类型那么直接跳过
            if(!auditType.equals(entryAuditType)){
                continue;
            }
            long dataVersion = approveType.getLong("curdataversion");
            long entryDataVersion = approveType.getLong("dataversion");
            //头和分录版本号不相等或未启用的数据跳过
            if((dataVersion != entryDataVersion) || !approveType.getBoolean("status")){
                continue;
            }
            String templateNumber = approveType.getString("templatenumber");
            if(!templates.contains(templateNumber)){
                templates.add(templateNumber);
            }
            List<String> typeTemplates = templatesInApproveType.computeIfAbsent(number, k -> new ArrayList<>(16));
            if(!typeTemplates.contains(templateNumber)) {
                typeTemplates.add(templateNumber);
            }
        }
    }

    /**
     * Resolves templates to business models in three queries, each limited to the current model:
     * business models, then datasets of those models, then templates of those datasets. A template
     * whose dataset yields an empty business model number is still put in templateInfo but in no
     * templateInBizModel list, so rows naming it fail the membership check.
     */
    private void prepareDataFromTemplate(Map<String, List<String>> templateInBizModel, Map<String, Long> bizModelInfo, Map<String,Long> templateInfo) {
        QFilter qFilter = new QFilter("model","=",getModelId());
        DynamicObjectCollection businessModels = QueryServiceHelper.query("eb_businessmodel","id, number", new QFilter[]{qFilter});
        //获取业务模型
        businessModels.forEach(bizModel-> bizModelInfo.put(bizModel.getString("number"), bizModel.getLong("id")));
        QFilter bizQFilter = new QFilter("businessmodel","in",bizModelInfo.values());
        //获取业务和数据集的关系
        DynamicObjectCollection datasets = QueryServiceHelper.query("eb_dataset","id, businessmodel.number as biznumber", new QFilter[]{qFilter, bizQFilter});
        Map<Long, String> bizDatasetMap = new HashMap<>(16);
        datasets.forEach(dataset-> bizDatasetMap.put(dataset.getLong("id"), dataset.getString("biznumber")));
        //获取模板和数据集的关系
        QFilter datasetQFilter = new QFilter("dataset","in",bizDatasetMap.keySet());
        DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity","id, number, dataset.id as datasetid", new QFilter[]{qFilter, datasetQFilter});
        for (DynamicObject template : templates) {
            long templateId = template.getLong("id");
            String tempNumber = template.getString("number");
            if(!templateInfo.containsKey(tempNumber)){
                templateInfo.put(tempNumber,templateId);
            }
            long datasetId = template.getLong("datasetid");
            String bizNumber = bizDatasetMap.get(datasetId);
            if(kd.epm.eb.common.utils.StringUtils.isEmpty(bizNumber)){
                continue;
            }
            List<String> relateTemplates = templateInBizModel.computeIfAbsent(bizNumber, k -> new ArrayList<>(16));
            relateTemplates.add(tempNumber);
        }
    }

    /**
     * Overwrites the stored record's header fields and replaces its central scheme relations with
     * the imported ones. Template entries are only rewritten when checkDataChanged reports a
     * difference; otherwise the stored entries stay as they are.
     */
    private void copyDynamicValue(DynamicObject updateType,DynamicObject fromDynamic){
        updateType.set("name", fromDynamic.get("name"));
        updateType.set("number", fromDynamic.get("number"));
        updateType.set("bizmodel", fromDynamic.get("bizmodel"));
        updateType.set("status", fromDynamic.get("status"));
        updateType.set("centralsplit", fromDynamic.get("centralsplit"));
        DynamicObjectCollection relations = updateType.getDynamicObjectCollection("entryentity_relation");
        relations.clear();
        for (DynamicObject fromRelation : fromDynamic.getDynamicObjectCollection("entryentity_relation")) {
            DynamicObject relation = relations.addNew();
            relation.set("budgetorg", fromRelation.get("budgetorg"));
            relation.set("centralschema", fromRelation.get("centralschema"));
        }

        DynamicObjectCollection records = updateType.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection fromRecords = fromDynamic.getDynamicObjectCollection("entryentity");
        long curDataVersion = updateType.getLong("curdataversion");
        boolean isDetailChanged = checkDataChanged(records, fromRecords, curDataVersion);
        if (isDetailChanged){
            // On change the version rises by one and every imported entry is stamped with it,
            // while older entries remain in the collection. For example, stored version 3 with A
            // and B and imported B and C gives version 4 with B and C stamped 4. A is also copied
            // as a version-4 entry if filterCurVersionData returns it for version 3.
            updateType.set("curdataversion",++curDataVersion);
            Set<Long> templates = new HashSet<>(16);
            for (DynamicObject fromRecord : fromRecords) {
                fromRecord.set("dataversion",curDataVersion);
                templates.add(fromRecord.getLong("template"));
            }
            //添加现有分录中不包含待保存的部分
            List<DynamicObject> dynamicObjects = ApproveTypeUtils.getInstance().filterCurVersionData(records, curDataVersion - 1, "0");
            for (DynamicObject record : dynamicObjects) {
                long template = record.getLong("template.id");
                // Templates present in the import are not carried over, so no template gets two
                // entries in the new version.
                if(templates.contains(template)){
                    continue;
                }
                DynamicObject dynamicObject = fromRecords.addNew();
                DynamicObjectUtils.copy(record,dynamicObject);
                dynamicObject.set("dataversion",curDataVersion);
            }
            // The imported rows, including carried-over copies, are appended to the stored
            // collection rather than replacing it.
            records.addAll(fromRecords);
        }
    }

    /**
     * 判断分录是否变更
     * @param records 现有已存在分录数据
     * @param fromRecords 需要更新的分录数据
     * @param curDataVersion 现有版本号
     */
    private boolean checkDataChanged(DynamicObjectCollection records, DynamicObjectCollection fromRecords, long curDataVersion) {
        // Compares only the stored entries of curDataVersion with the imported ones by template
        // id. A stored current template missing from the import marks a change, and so does an
        // import with more templates than were matched. For example, stored A, B with import A, B
        // gives two of two and no change; import A, B, C gives 3 > 2; import A alone fails on B.
        // No stored entries with a non-empty import counts as changed, while both empty gives
        // false.
        if(records.size() == 0 && fromRecords.size() !=0){
            return true;
        }
        int notChangeSize = 0;
        //分录是否变更（预算模板都相同不视为改变）
        boolean isDetailChanged = false;
        for (DynamicObject record : records) {
            long dataVersion = record.getLong("dataversion");
            if(dataVersion!=curDataVersion){
                continue;
            }
            boolean containCurTemplate = false;
            long template = record.getLong("template.id");
            for (DynamicObject fromRecord : fromRecords) {
                long recordTemplate =  fromRecord.getLong("template");
                if(template == recordTemplate){
                    containCurTemplate = true;
                    break;
                }
            }
            if(!containCurTemplate) {
                isDetailChanged = true;
                break;
            }
            notChangeSize +=1 ;
        }
        if(fromRecords.size() > notChangeSize){
            isDetailChanged = true;
        }
        return isDetailChanged;
    }

    /**
     * 获取当前模型下的全部归口方案
     */
    private Map<String, CentralScheme> getCentralSchemaInfo(Long modelId) {
        // Loads every central scheme whose range belongs to the model and keys it by number, so
        // when two schemes share a number the later one replaces the earlier. Each CentralScheme
        // keeps only the scheme id and the entity id as its collect entity.
        QFilter qFilter = new QFilter("centralrange.model", "=", modelId);
        DynamicObject[] centralSchemaArr = BusinessDataServiceHelper.load("eb_centralrelscheme", "id,number,centralrange.model,entity.id", qFilter.toArray());
        // key：方案编码，value：归口方案
        Map<String, CentralScheme> centralSchemaMap = new HashMap<>(centralSchemaArr.length);
        for (DynamicObject centralSchema : centralSchemaArr) {
            CentralScheme centralSchemeDto = new CentralScheme();
            centralSchemeDto.setId(centralSchema.getLong("id"));
            centralSchemeDto.setCollectEntity(centralSchema.getLong("entity.id"));
            centralSchemaMap.put(centralSchema.getString("number"), centralSchemeDto);
        }
        return centralSchemaMap;
    }

}
