package kd.epm.eb.formplugin.template.templateview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TemplateStatus;
import kd.epm.eb.common.enums.TemplateUpdateStatus;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.report.mob.MobReportHelper;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.FixReportRowColDeleteHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.VarException;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener,EbMembPerm,BgmdMainSubController, ISpreadRightClickSupport {


    private ITemplateModel templateModel = null;

    public void saveTemplateModel() {
        try {
            Long tempId = 0L;
            ITemplateModel templateModel = getTemplateModel();
            List<String> accountNum = new ArrayList<>(16);
            BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();




            QFilter filter = new QFilter("model","=",bgTemplate.getModelID());

            boolean isEdit = "1".equals(this.getPageCache().get("edit"));

            // The number must be unique within the model, excluding this template's own id; the
            // check is skipped when the page is in edit mode.
            if(!isEdit && QueryServiceHelper.exists("eb_templateentity", new QFilter[]{new QFilter("number","=",bgTemplate.getNumber()).and(filter).and(new QFilter("id", "!=",bgTemplate.getId()))})) {
                this.getView().showTipNotification(ResManager.loadResFormat("同一体系下已经存在编码为%1的模板。","FixTemplateProcess_6","epm-eb-formplugin",new Object[]{bgTemplate.getNumber()}));
                return;
            }



            String msg = null;
            // The header check runs only on publish; it also fills accountNum, so a plain save
            // leaves the list empty and skips the variable check.
            if(checkIsClickPublish() && (msg = checkRowColDimMembComplete(accountNum)) != null) {
                getView().showTipNotification(msg);
                return;
            }

            if(accountNum.size() != 0 ) {
                String checkResult = TemplateVarCommonUtil.checkVarOfAccountByDataSet(accountNum, getModelId(), bgTemplate.getDatasetID());
                if(StringUtils.isNotEmpty(checkResult)) {
                    this.getView().showErrorNotification(checkResult);
                    return;
                }
            }

            // 清除无效的维度视图
            boolean hasInvalidViews = FixTemplateProcessHelper.removeInvalidDimensionViews(templateModel);
            // The model is re-cached only when invalid dimension views were actually removed.
            if (hasInvalidViews) {
                cacheTemplateModel();
            }

            if(bgTemplate.getId() != null && bgTemplate.getId().compareTo(0L) != 0) {
                //更新
                tempId = bgTemplate.getId();
                DynamicObject t = BusinessDataServiceHelper.loadSingle("eb_templateentity",
                        "id, number, name, modifier, modifytime, data, dataunit, dataset, varbaseforeb, templatecatalog, spreadserial ,templatestatus,tempversion,isrelation,isreadonly,dimmemdefaultdisplaytype,dimrelationinfo2,floatcalculate",
                        new QFilter[] {new QFilter("id", "=", bgTemplate.getId())});


                Long templatecatalogid = t.getLong("templatecatalog.id");
                // If the stored catalog no longer exists, the template is moved to the model's
                // root catalog (parent 0); with no root either, saving fails.
                if(!QueryServiceHelper.exists("eb_templatecatalog", new QFilter[] {new QFilter("id", "=", templatecatalogid)})) {
                    QFilter rootqfilter = new QFilter("parent","=",0L);
                    DynamicObject root = QueryServiceHelper.queryOne("eb_templatecatalog", "id",new QFilter[]{filter,rootqfilter});
                    if(root==null){
                        throw new KDBizException(ResManager.loadKDString("模板分类数据异常，请联系管理员修复数据。",
                                "FixTemplateProcess_8",
                                "epm-eb-formplugin"));
                    }
                    templatecatalogid = root.getLong("id");
                }


                // Runs only when the read-only flag differs from the stored one; the report
                // instances of this template are then reset below.
                if( Boolean.compare("1".equals(bgTemplate.getIsReadOnly()), t.getBoolean("isreadonly")) != 0){
                    // 只读状态发变化。- 检查报表状态

                    boolean hasInvalidReportStatus = QueryServiceHelper.exists("eb_reportprocess",
                            new QFilter[]{new QFilter("model","=",bgTemplate.getModelID())
                                    ,new QFilter("template","=",tempId)
                                    ,new QFilter("status","in",Arrays.asList(BgTaskStateEnum.UNDERWAY.getNumber(),BgTaskStateEnum.COMPLETED.getNumber()))});
                    // A read-only change is refused while any report instance of this template is
                    // underway or completed.
                    if(hasInvalidReportStatus){
                        this.getView().showTipNotification(ResManager.loadKDString("该模板已存在已提交或已审核的报表实例，不允许修改分析表属性。",
                                "DynamicTemplateProcess_11",
                                "epm-eb-formplugin"));
                        return;
                    }

                    // All report instances of the template move to READONLY or UNPREPARED to match
                    // the new flag; this update runs before, and outside, the save transaction
                    // below.
                    String updateStatus = "1".equals(bgTemplate.getIsReadOnly()) ? BgTaskStateEnum.READONLY.getNumber() : BgTaskStateEnum.UNPREPARED.getNumber();
                    DB.execute(new DBRoute("epm"), "update t_eb_reportprocess set fstatus = ? where ftemplate = ?",
                            new Object[]{updateStatus,tempId}
                    );
                }


                t.set("tempversion", TemplateUpdateStatus.SUCCEED.getValue());
                t.set("templatecatalog", templatecatalogid);
                t.set("name", bgTemplate.getName());
                t.set("number", bgTemplate.getNumber());
                t.set("modifier", UserUtils.getUserId());
                t.set("modifyTime", TimeServiceHelper.now());
                t.set("dataunit", bgTemplate.getDataunit());
                t.set("dataset", bgTemplate.getDatasetID());
                t.set("dimmemdefaultdisplaytype", bgTemplate.getDimMemDefaultDisplayType());
                t.set("floatcalculate",Boolean.valueOf("1".equals(bgTemplate.getFloatcalculate())));
                if (checkIsClickPublish()){
                    t.set("templatestatus",  TemplateStatus.PUBLISH.getValue());
                }
                t.set("varbaseforeb", TemplateVarCommonUtil.getVarbaseforeb(getTemplateModel().retrieveQuoteMembers()));
                FixTemplateProcessHelper.sortAreas(templateModel.getAreaRanges());

                // 序列化前将基础信息置空
                templateModel.setTemplateBaseInfo(null);
                // 设置浮动锁定信息
                FixTemplateProcessHelper.setFloatLockInfo(templateModel);
                // 确保所有维度对象都存在
                t.set("data", FixtemplateSerializerUtil.toJson(ensureAllDims(templateModel)));
                templateModel.setTemplateBaseInfo(bgTemplate);


                t.set("spreadserial", templateModel.getSpreadSerial());
                t.set("isreadonly", Boolean.valueOf("1".equals(bgTemplate.getIsReadOnly())));
                t.set("isrelation", Boolean.valueOf("1".equals(bgTemplate.getIsDimRelation())));
                // Relation rows are rebuilt from scratch each save so removed relations do not
                // linger; a null list leaves none.
                DynamicObjectCollection dimrelationinfos = t.getDynamicObjectCollection("dimrelationinfo2");
                dimrelationinfos.clear();
                List<Long> dimRelations = bgTemplate.getDimRelations();
                if(dimRelations!=null){
                    for(Long dimRelation:dimRelations){
                        DynamicObject basedata = new DynamicObject(dimrelationinfos.getDynamicObjectType());
                        basedata.set("fbasedataid", dimRelation);
                        dimrelationinfos.add(basedata);
                    }
                }
                // The entity save and the rule binding commit together; any failure marks rollback
                // and is rethrown.
                try (TXHandle required = TX.required("saveTemplateModel")) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{t});
                        // 绑定 模板 和规则关系表
                        RuleRelationService.getInstance().bindRuleToTemplate(tempId);
                    } catch (Exception e) {
                        required.markRollback();
                        throw e;
                    }
                }

            } else {

                //保存
                DynamicObject t = ORM.create().newDynamicObject("eb_templateentity");
                // New templates get a global id up front so the rule binding inside the
                // transaction can use it before the save returns.
                tempId = DBServiceHelper.genGlobalLongId();
                t.set("id", String.valueOf(tempId));
                t.set("modifier", UserUtils.getUserId());
                t.set("creator", UserUtils.getUserId());
                t.set("name", bgTemplate.getName());
                t.set("number", bgTemplate.getNumber());
                t.set("model", bgTemplate.getModelID());
                t.set("dataunit", bgTemplate.getDataunit());
                t.set("dataset", bgTemplate.getDatasetID());
                t.set("templateCatalog", bgTemplate.getCatalog());
                t.set("dimmemdefaultdisplaytype",  bgTemplate.getDimMemDefaultDisplayType());
                t.set("createTime", TimeServiceHelper.now());
                t.set("modifyTime", TimeServiceHelper.now());
                t.set("effectivedate", TimeServiceHelper.now());
                t.set("tempversion", TemplateUpdateStatus.SUCCEED.getValue());
                t.set("templatetype", BgTemplateTypeEnum.EBFIX.getNumber());
                // 标记变量
                t.set("varbaseforeb", TemplateVarCommonUtil.getVarbaseforeb(getTemplateModel().retrieveQuoteMembers()));
                t.set("isreadonly", Boolean.valueOf("1".equals(bgTemplate.getIsReadOnly())));
                t.set("isrelation", Boolean.valueOf("1".equals(bgTemplate.getIsDimRelation())));
                DynamicObjectCollection dimrelationinfos = t.getDynamicObjectCollection("dimrelationinfo2");
                dimrelationinfos.clear();
                List<Long> dimRelations = bgTemplate.getDimRelations();
                if(dimRelations!=null){
                    for(Long dimRelation:dimRelations){
                        DynamicObject basedata = new DynamicObject(dimrelationinfos.getDynamicObjectType());
                        basedata.set("fbasedataid", dimRelation);
                        dimrelationinfos.add(basedata);
                    }
                }
                FixTemplateProcessHelper.sortAreas(templateModel.getAreaRanges());
                // 序列化前将基础信息置空
                templateModel.setTemplateBaseInfo(null);

                // Unlike the update branch, new templates are serialized without the float lock
                // info and dimension completion steps.
                t.set("data", FixtemplateSerializerUtil.toJson(templateModel));
                templateModel.setTemplateBaseInfo(bgTemplate);
                t.set("spreadserial", templateModel.getSpreadSerial());
                // A plain save of a new template is stored as interim; on update the status is
                // changed only when publishing.
                if (checkIsClickPublish()){
                    t.set("templatestatus",  TemplateStatus.PUBLISH.getValue());
                }else {
                    t.set("templatestatus", TemplateStatus.INTERIM.getValue());
                }


                try (TXHandle required = TX.required("saveTemplateModel")) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{t});
                        // 绑定 模板 和规则关系表
                        RuleRelationService.getInstance().bindRuleToTemplate(tempId);
                    } catch (Exception e) {
                        log.error("saveTemplateModel error:{}",e.getMessage());
                        required.markRollback();
                        throw e;
                    }
                }

                // The generated id is written back so later saves of this page take the update
                // branch.
                bgTemplate.setId(tempId);
                cacheTemplateModel(true);
            }
            setTemplateChange(false);
            if(checkIsClickPublish()){
                // After publishing, the save button is hidden.
                this.getView().setVisible(false, new String[]{"btn_save"});
            }
            lockReport();

            // 保存所使用成员
            saveMemberQuote(templateModel);
            // 保存批注附件关系
            saveWeaveDescAttachment(tempId);

            saveF7Propertyitems();

            // 保存移动端报表显示配置
            MobReportHelper.saveConfig(bgTemplate, this.getPageCache().get("MobReportDisplayConfig"), ModelCacheContext.getOrCreate(templateModel.getModelId()));
            //刷新一次数据
            if (checkIsClickPublish()){
                // The cached spread container is used temporarily to rebuild, hide hyperlink cells
                // and delete rows/cols, then the field is switched back.
                spreadContainer = getCacheSpreadContainer();
                getCacheSpreadContainer().rebuildSpread(templateModel.getSpreadSerial());
                FixReportRowColDeleteHelper.hiddenTemplateHyperLink(this.getTemplateModel().getAreaRanges(),getCacheSpreadContainer());// 隐藏超链接的单元格
                FixReportRowColDeleteHelper.invokeDeleteRowCol(this.getTemplateModel(),getCacheSpreadManage(),getCacheSpreadContainer(),getView(),true);
                //刷新缓存模型
                getCacheSpreadContainer().getSpreadJson("cacheSpreadJson");
                spreadContainer = getspreadContainer();
            }
            if (checkIsClickPublish()){
                this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。",
                        "FixTemplateProcess_28",
                        "epm-eb-formplugin"));
            }else {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "FixTemplateProcess_29",
                        "epm-eb-formplugin"));
            }
            writeLog(ResManager.loadKDString("保存",
                    "DynamicTemplateProcess_12",
                    "epm-eb-formplugin"),ResManager.loadResFormat("模板%1保存成功"
                    ,"DynamicTemplateProcess_13",
                    "epm-eb-formplugin",new Object[] { bgTemplate.getName() }));
        } catch (VarException e) {
            this.getView().showMessage(e.getMessage());
        }
    }

    private String checkRowColDimMembComplete(List<String> accountNum) {
        ITemplateModel templateModel = getTemplateModel();
        //检查是否数据区域内的所有维度成员都设置了
        for (IMultiAreaSetting areaSetting : templateModel.getAreaRanges()) {
            ISheet iSheet = areaSetting.getAreaSheet();
            boolean hasFloat = areaSetting.getFloatInfos() != null && !areaSetting.getFloatInfos().isEmpty();
            Map<String, java.util.List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
            // Column dimensions stack as header rows, so the header height is their count plus
            // their property count; e.g. 2 column dims with 3 properties on one gives rowCount 5.
            int rowCount = areaSetting.getColdims().size() + FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
            int colCount = areaSetting.getRowdims().size() + FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());

            // Only areas whose sheet extends past the header block (dimension rows/cols plus their
            // property rows/cols) are checked; otherwise the method returns null at once and later
            // areas are not checked either.
            if (iSheet.getRealMaxRows() > rowCount && iSheet.getRealMaxCols() > colCount) {
                // 检查列维度成员
                int rowProertyCount = 0;
                for (int r = 0; r < areaSetting.getColdims().size(); r++) {
                    String curDim = areaSetting.getColdims().get(r);
                    for (int c = colCount; c < iSheet.getRealMaxCols(); c++) {
                        log.info("string:{}, row:{} , col:{}",areaSetting.getAreaRange(),r + rowProertyCount, c);
                        ECell cell = iSheet.getECellNotAdd(r + rowProertyCount, c);
                        // In an area with float settings, a missing cell or an empty non-float
                        // cell in a column header stops the publish with a message naming the
                        // area.
                        if (hasFloat && (cell == null || (cell.getValue() == null && !cell.isFloatCell()))){
                            return ResManager.loadResFormat(
                                    "浮动数据区域%1中列维成员设置不完整，不可发布。",
                                    "FixTemplateProcess_47",
                                    "epm-eb-formplugin", areaSetting.getAreaRange());
                        }

                        if(SysDimensionEnum.Account.getNumber().equals(curDim) && cell != null) {
                            String number = String.valueOf(cell.getValue());
                            // Only account values starting with "@" are gathered, for the variable
                            // check against the dataset in saveTemplateModel.
                            if(number.startsWith("@")) {
                                accountNum.add(number);
                            }
                        }
                    }
                    if(propertyMap.get(curDim) != null)
                        rowProertyCount += propertyMap.get(curDim).size();
                }

                // 检查行维度成员
                int colProertyCount = 0;
                for (int c = 0; c < areaSetting.getRowdims().size(); c++) {
                    String curDim = areaSetting.getRowdims().get(c);
                    // Row headers are only scanned for "@" account values; empty row header cells
                    // are not reported as incomplete.
                    for (int r = rowCount; r < iSheet.getRealMaxRows(); r++) {
                        ECell cell = iSheet.getECellNotAdd(r, c + colProertyCount);
                        if (cell != null && cell.getValue() != null) {
                            if(SysDimensionEnum.Account.getNumber().equals(curDim)&& cell != null) {
                                String number = String.valueOf(cell.getValue());
                                if(number.startsWith("@")) {
                                    accountNum.add(number);
                                }
                            }
                        }
                    }
                    if(propertyMap.get(curDim) != null)
                        colProertyCount += propertyMap.get(curDim).size();
                }
            } else {
                // Returning here ends the check for all remaining areas, not just this one.
                return null;//区域内没有超出维度表头的单元格时不再检查
            }
        }
        return null;
    }

    /**
     * Publish mode is read from the page cache flag "template_publish", which must hold the exact
     * string "true".
     */
    private boolean checkIsClickPublish(){
        return "true".equals(this.getPageCache().get("template_publish"));
    }

    private boolean checkTemplateIsPublish(){
        boolean isPlublish = TemplateStatus.PUBLISH.getValue().equals(getTemplateModel().getTemplateBaseInfo().getStatus());
        return isPlublish;
    }

    private void showAreaSettingForm() {
        showAreaSettingForm(null);
    }
}
