/*
 * Imports report templates from an uploaded file into the budget model given by the form parameter
 * "modelid". The upload listener stores the uploaded file's URL in the page cache. The OK button
 * reads that URL back, fetches the file from the temp-file cache and deserializes it into an array
 * of TemplateModel. Each template's dimensions, members and page properties are checked against
 * the model, and every template that passes is rebuilt as a new copy with a fresh id, a unique
 * "copy" name and number, member ids mapped to this model, and a version number that follows any
 * existing template with the same number. The copies, their cloned distribution records and their
 * rule updates are saved in one transaction, and a summary message reports the successes and the
 * reason for each failure.
 */
package kd.epm.eb.budget.formplugin.template.util;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;
import kd.epm.eb.common.ebcommon.common.PresetConstant;
import kd.epm.eb.common.ebcommon.common.Recorder;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.Point;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebBusiness.template.model.ColDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.Dimension;
import kd.epm.eb.ebBusiness.template.model.MembProperty;
import kd.epm.eb.ebBusiness.template.model.Member;
import kd.epm.eb.ebBusiness.template.model.PageDimPropEntry;
import kd.epm.eb.ebBusiness.template.model.PageDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.RowDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.TemplateCatalog;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.template.model.ViewPointDimensionEntry;
import kd.epm.eb.ebBusiness.util.EntityVersioningUtil;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.JsonSerializerUtil;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.IDimMember;

import org.apache.commons.io.IOUtils;

/**
 * 模板导入
 */
public class TemplateImportPlugin extends AbstractBaseFormPlugin implements UploadListener {

    /**
     * Shared by all instances. Full stack traces are logged here before they are replaced by the
     * short messages shown to the user.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(TemplateImportPlugin.class);

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Both buttons get click events, but click in this class only acts on "btnok".
        this.addClickListeners("btnok", "btndownload");
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        // Registering this plugin sends upload events to upload(), which is how "file_url" reaches
        // the page cache before OK is pressed.
        attach.addUploadListener(this);
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        // The cast assumes every registered click source is a Button.
        String key = ((Button) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
                    .getTempFileCache();
            try {
                String file_url = this.getPageCache().get("file_url");
                // A null URL means upload() has not run in this page session, so there is nothing
                // to import.
                if (file_url == null) {
                    throw new KDBizException(
                            ResManager.loadKDString("请先上传导入数据", "TemplateImportPlugin_0", "epm-eb-budget"));
                }
                // The query string of the cached URL holds the temp-file cache coordinates. For
                // example "...?configKey=a&id=b" gives {configKey=a, id=b}. Each parameter is
                // split on "=": a parameter with no "=" or a URL with no query throws, and the
                // generic catch below turns that into the file-format message.
                String[] reqParams = new URL(file_url).getQuery().split("&");
                Map<String, String> map = new HashMap<>(reqParams.length);
                for (String param : reqParams) {
                    String[] p = param.split("=");
                    map.put(p[0], p[1]);
                }
                // Both keys come from the parsed query. A missing key gives null to the cache
                // lookup.
                TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                InputStream inputStream = content.getInputStream();
                String jsonString = getStringFromInputStream(inputStream);
                // handleInputStream does all validation, saving and result messages. The view
                // closes only if it returns without throwing, so a failed save leaves the dialog
                // open.
                handleInputStream(jsonString);
                this.getView().close();

            } catch (KDBizException e) {
                // Business exceptions are rethrown unchanged so that their own messages reach the
                // user (missing upload, IO error, bad format). Any other exception is logged and
                // replaced by the generic file-format message.
                throw e;
            } catch (Exception e) {
                log.error("error", e);
                throw new KDBizException(
                        ResManager.loadKDString("文件格式不正确或已损坏，请检查", "TemplateImportPlugin_2", "epm-eb-budget"));
            }
        }
    }

    /**
     * Reads the whole upload into memory as UTF-8 text. An IOException becomes the "IO" business
     * error, which click passes through unchanged.
     */
    private String getStringFromInputStream(InputStream inputStream) {
        StringWriter writer = new StringWriter();
        try {
            IOUtils.copy(inputStream, writer, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            log.error("io error", e);
            throw new KDBizException(ResManager.loadKDString("IO异常", "TemplateImportPlugin_1", "epm-eb-budget"));
        }
        return writer.toString();
    }

    private void handleInputStream(String jsonString) {
        TemplateModel[] templateModels;
        try {
            // The text is deserialized and cast to an array. A deserialization failure and a
            // ClassCastException (payload of another type) both end up as the same bad-format
            // error.
            templateModels = (TemplateModel[]) ObjectSerialUtil.deSerializedBytes(jsonString);
        } catch (Exception e) {
            throw new KDBizException(
                    ResManager.loadKDString("文件格式不正确或已损坏，请检查", "TemplateImportPlugin_2", "epm-eb-budget"));
        }
        // The form is expected to be opened with a Long "modelid". The same parameter is read
        // again in buildModels.
        Long modelid = (Long) this.getFormCustomParam("modelid");
        // These lookups are built once and shared by the checks of every template. realdimNumbers
        // maps a dimension number to the member entity that is queried for it. membersmap maps a
        // dimension number to all member numbers found in that entity for this model.
        Map<String, String> realdimNumbers = getDimensions(modelid);
        Map<String, Set<String>> membersmap = getMembersNumber(modelid, realdimNumbers);
        Map<Long, String> propertyMap = getDPropertyMap(modelid);
        Map<String, Set<String>> propertyValues = getPropertyValues(modelid);// 自定义属性值map
        List<TemplateModel> passedTemplates = new ArrayList<TemplateModel>();// 检测成功列表
        Map<String, String> nopassedTemplates = new HashMap<>();// 检测失败列表
        for (TemplateModel tmplModel : templateModels) {
            // 返回结果为true检测通过，反之
            if (checkDimensionAndMemberNumber(modelid, tmplModel, realdimNumbers, membersmap, propertyMap, propertyValues,
                    nopassedTemplates)) {
                passedTemplates.add(tmplModel);
            }
        }
        // buildModels adds the number of every template that already exists in the model. The only
        // effect here is on the text of the final message.
        Set<String> adjustEffectivedateTmpl = new HashSet<>();
        if (passedTemplates.size() > 0) {
            // Maps a template number to fields of the highest existing version with that number. A
            // number with no key is imported as a brand-new template.
            Map<String, Map<String, Object>> tmplNeedFields = getNeedExchangeFields(modelid,
                    passedTemplates.toArray(new TemplateModel[0]));// 已存在模板
            // Both sets start with every existing name and number in the model, and getCopyName
            // adds each name it hands out. Two imported templates therefore never get the same
            // copy name or number.
            Set<String> numberSet = new HashSet<>(16);// 当前模型模板Number
            Set<String> nameSet = new HashSet<>(16);// 当前模型模板Name
            QFilter modelqfilter = new QFilter("model", "=", modelid);
            try (DataSet alldata = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_templateentity_bg",
                    "name, number", new QFilter[]{modelqfilter}, null)) {
                while (alldata.hasNext()) {
                    Row row = alldata.next();
                    numberSet.add(row.getString("number"));
                    nameSet.add(row.getString("name"));
                }
            }
            List<TemplateModel> newtemplateModels = new ArrayList<TemplateModel>(10);
            // Kept across the loop so that two imported templates with the same number get
            // successive versions instead of the same one.
            Map<String, BigDecimal> templateMaxVersion = new HashMap<>(16);
            // Keeps every copy of one number in a single group, whether that group is new or taken
            // from the existing template.
            Map<String, Long> newGroupId = new HashMap<>();// 原模板与新模板groupId的对应关系
            Map<String, DynamicObject> sysdimension = getSysDimension(modelid);
            Map<String, Map<String, String>> sysdimmember = getSysDimensionMember(modelid, realdimNumbers);
            Map<String, DynamicObject> propertymap = getSysProperty(modelid);
            Map<String, DynamicObject> propertyValueDynamicObj = getPropertyValueDynamicObj(modelid);
            // Templates are built in the order they passed the checks. Name and number suffixes
            // and version numbers are handed out in that order.
            for (TemplateModel templatemodel : passedTemplates) {
                Map<String, Object> currentlist = tmplNeedFields.get(templatemodel.getNumber());
                newtemplateModels.add(buildModels(templatemodel, numberSet, nameSet, currentlist, templateMaxVersion,
                        adjustEffectivedateTmpl, sysdimension, sysdimmember, propertymap, propertyValueDynamicObj,
                        newGroupId));
            }
            List<DynamicObject> successTemplates = new ArrayList<>();// 新增模板
            // Each rebuilt model is turned into the persistent object that is saved below.
            newtemplateModels.forEach(model -> {
                DynamicObject t = model.genDynamicObject();
                successTemplates.add(t);
            });
            // 保存
            try (TXHandle tx = TX.required("template_import_save")) {
                try {
                    if (successTemplates.size() > 0) {
                        SaveServiceHelper.save(successTemplates.toArray(new DynamicObject[0]));
                        // Runs after the templates are saved, because the cloned distribution rows
                        // point at the new template ids.
                        setImportTemplatesDistribution(newtemplateModels, tmplNeedFields);// 分发记录
                        // 保存用户定义取数公式
                        saveUserdefcvtformula(newtemplateModels);
                        // 更新规则载体、字段、附表借用
                        setRules(newtemplateModels);
                    }
                } catch (Throwable e) {
                    tx.markRollback();
                    log.error("--templateImportSave--:\n" + ThrowableHelper.toString(e));
                    throw e;
                }
            }
        }
        // Filled only when some imported template replaced an existing number. It reuses the same
        // text as the success title.
        String needChangeMessage = "";
        if (adjustEffectivedateTmpl.size() > 0) {
            needChangeMessage = ResManager.loadKDString("全部模板导入成功！", "TemplateImportPlugin_7", "epm-eb-budget");
        }
        // Lists the failures, one per failed template number, each with its reason.
        StringBuilder message = new StringBuilder(ResManager.loadKDString("失败原因如下:\n",
                "TemplateImportPlugin_5", "epm-eb-budget"));
        for (Map.Entry<String, String> entry : nopassedTemplates.entrySet()) {
            String key = entry.getKey();
            message.append(ResManager.loadKDString("报表模板", "TemplateImportPlugin_6", "epm-eb-budget")).append(key)
                    .append(':').append(entry.getValue()).append(";\n");
        }
        // Three outcomes: every template passed; some passed and some failed; otherwise none
        // passed. The last case includes an empty file, where both counts are zero and the failure
        // list is empty.
        if (nopassedTemplates.size() == 0 && passedTemplates.size() > 0) {
            this.getView().showMessage(
                    ResManager.loadKDString("全部模板导入成功！", "TemplateImportPlugin_7", "epm-eb-budget"),
                    needChangeMessage, null);
        } else if (nopassedTemplates.size() > 0 && passedTemplates.size() > 0) {
            // Placeholders: %1 is the success count, %2 the failure count, %3 the replacement note
            // and %4 the failure reasons.
            this.getView().showMessage(ResManager.loadKDString("部分模板导入成功！", "TemplateImportPlugin_8", "epm-eb-budget"),
                    ResManager.loadResFormat("成功个数：%1 失败个数：%2 \n %3 \n %4", "TemplateImportPlugin_9",
                            "epm-eb-budget", passedTemplates.size(), nopassedTemplates.size(), needChangeMessage, message),
                    null);
        } else {
            this.getView().showMessage(ResManager.loadKDString("模板导入失败！", "TemplateImportPlugin_11", "epm-eb-budget"),
                    message.toString(), null);
        }

    }

    // 保存用户定义取数公式
    private void saveUserdefcvtformula(List<TemplateModel> templates) {
        // Walks the data areas of each new template's spreadsheet in turn. The scenario id cached
        // by buildModels for that template gates the walk.
        List<DynamicObject> list = new ArrayList<>();
        // 遍历模板
        for (TemplateModel template : templates) {
            template.getModelId();
            long templateId = template.getId();
            // buildModels caches this under "convert2scenarioid" plus the new template id when the
            // template has a Scenario view or page dimension.
            String scenarioid = this.getPageCache().get("convert2scenarioid" + Long.toString(templateId));
            this.getPageCache().get("convert2scenarionumber" + Long.toString(templateId));
            if (scenarioid == null) {
                // Returns from the whole method, not just this template. Later templates are not
                // walked and the save at the end does not run.
                return;
            }
            // 存视图维度成员
            Map<String, String> viewPointMember = new HashMap<>();
            // Collects view dimension number → member number for this template.
            template.getViewPointDimensionEntries()
                    .forEach(v -> viewPointMember.put(v.getDimension().getNumber(), v.getMember().getNumber()));

            SpreadManager spreadModel = JsonSerializerUtil.toSpreadManager(template.getData());
            Sheet sheet = spreadModel.getBook().getSheet(0);
            spreadModel.getAreaManager().forEach(area -> {
                PositionInfo positionInfo = area.getKey();
                // An area range is a two-cell address such as "B3:F10". pos2XY turns each end into
                // a coordinate pair.
                String[] areaRange = positionInfo.getAreaRange().split(":");
                int[] startXY = ExcelUtils.pos2XY(areaRange[0]);
                int[] endXY = ExcelUtils.pos2XY(areaRange[1]);
                if (positionInfo.isFloatPosition()) { // 浮动数据区域
                    List<BasePointInfo> basePoints = positionInfo.getBasePoints();
                    for (BasePointInfo basePoint : basePoints) { // 遍历所有基点
                        List<BasePointInnerLineInfo> lineInfos = basePoint.getBasePointInnerLineInfo();
                        // 不能同时有科目浮动和变动类型浮动
                        boolean isAccountOrChangeTypeFloat = false;
                        for (BasePointInnerLineInfo lineInfo : lineInfos) {
                            String dimNumber = lineInfo.getDimension().getNumber();
                            // A base point with any floating line on the account or change-type
                            // dimension is skipped entirely.
                            if (lineInfo.isFloated() && (PresetConstant.ACCOUNT_DIM.equals(dimNumber) ||
                                    PresetConstant.CHANGETYPE_DIM.equals(dimNumber))) {
                                isAccountOrChangeTypeFloat = true;
                                break;
                            }
                        }
                        if (isAccountOrChangeTypeFloat) {
                            continue;
                        } else { // 向基点方向按行列取数
                            // Coordinates of the first cell of the base point's dynamic range.
                            // Member cells found in the area are paired with the cell on this
                            // line.
                            int[] pos2xy = ExcelUtils.pos2XY(basePoint.getDynaRange().split(":")[0]);
                            // Horizontal base points walk across the area's first line of cells.
                            // Vertical ones walk down its first column of cells.
                            if (basePoint.isDirectHoriz()) { // 水平方向，遍历区域内各列
                                for (int i = startXY[1]; i <= endXY[1]; i++) {
                                    Cell cell = sheet.getCell(i, startXY[0]);
                                    if (cell == null) {
                                        continue;
                                    }
                                    List<IDimMember> members = cell.getMemberFromUserObject();
                                    // Cells with no members attached in their user object are
                                    // passed over.
                                    if (members == null || members.isEmpty()) {
                                        continue;
                                    } else { // 找到非常规维度，转换单元格
                                        cell = sheet.getCell(i, pos2xy[0]);
                                    }
                                }
                            } else { // 垂直方向，遍历区域内各行
                                for (int i = startXY[0]; i <= endXY[0]; i++) {
                                    Cell cell = sheet.getCell(startXY[1], i);
                                    if (cell == null) {
                                        continue;
                                    }
                                    List<IDimMember> members = cell.getMemberFromUserObject();
                                    if (members == null || members.isEmpty()) {
                                        continue;
                                    } else { // 找到非常规维度，转换单元格
                                        cell = sheet.getCell(pos2xy[1], i);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    // 更新规则载体、字段、附表借用
    private void setRules(List<TemplateModel> newtemplateModels) {
        // For each new template: rebuild its spreadsheet, run the final builder, clear formulas
        // from cells that should not keep them, then scan the members and update the rules. The
        // same spread object goes through every step, so each step sees the edits of the one
        // before.
        for (TemplateModel tm : newtemplateModels) {
            SpreadManager spread = JsonSerializerUtil.toSpreadManager(tm.getData());
            FreeStyleTemplateFinalBuilder builder = new FreeStyleTemplateFinalBuilder(spread, tm);
            // Arguments (true, false) are passed to doBuildReport as they stand.
            // correctAcctCellLeaf runs on the spread that this call leaves behind.
            builder.doBuildReport(true, false);

            // 修正Model中成员属性不叶子，在最底层前端否存在公式的单元格
            correctAcctCellLeaf(spread, tm);

            TemplateScanMemberService service = new TemplateScanMemberService(spread, tm);
            service.scan();
            service.updaterule(spread);
        }
    }

    /*
     * Model中成员属性不叶子，最底层前端公式清理
     */
    private void correctAcctCellLeaf(SpreadManager spread, TemplateModel tm) {
        // Clears formula and value from data-area cells tied to non-leaf members of view, row or
        // column dimensions, except the first-float cells collected below. Returns at once when
        // the spread has no data areas.
        Set<PositionInfo> infos = spread.getAreaManager().getPostionInfoSet();
        if (infos.isEmpty()) {
            return;
        }
        // Maps a dimension number to its non-leaf member numbers, for view, column and row
        // dimensions only. Later lookups assume every dimension they meet appears among those
        // entries.
        Map<String, Set<String>> map = getViewPointRowColNotLeafDimMem(tm);
        Set<Point> firstfloatCells = Sets.newHashSet();

        int pSize = tm.getPageDimensionEntries().size();
        int vSize = tm.getViewPointDimensionEntries().size();
        int dimSize = DimensionServiceHelper.getDimensionNumListByModel(tm.getModelId()).size();
        // The number of members a fully specified data cell should carry: all model dimensions
        // minus the page and view dimensions. For example, 10 dimensions with 2 page and 5 view
        // dimensions gives 3.
        Recorder<Integer> rowColSize = new Recorder<>(dimSize - pSize - vSize);
        // Area range strings are kept for the overlap test in the cell pass below.
        List<String> areas = new ArrayList<>(infos.size());
        for (PositionInfo info : infos) {
            areas.add(info.getAreaRange());
            String[] parea = info.getAreaRange().split(":");
            int[] pstartXY = ExcelUtils.pos2XY(parea[0]);
            int[] pendXY = ExcelUtils.pos2XY(parea[1]);

            for (BasePointInfo baseInfo : info.getBasePoints()) {
                // Fixed members keyed by offset from the area start along the base point's
                // direction.
                Map<Integer, List<IDimMember>> rcMems = baseInfo.getFixMemberPosition();

                String[] area = baseInfo.getDynaRange().split(":");
                int[] startXY = ExcelUtils.pos2XY(area[0]);

                // Direction 1 walks the area along the second coordinate; any other value walks
                // along the first coordinate.
                if (baseInfo.getDirect() == 1) {
                    for (int i = pstartXY[1]; i <= pendXY[1]; i++) {
                        // 不存在固定部分，是浮动部分
                        boolean isClear = false;
                        // With no fixed members at all, every position is treated as cleared, so
                        // none is kept as a first-float cell.
                        if (rcMems.size() == 0) {
                            isClear = true;
                        }
                        // The key is the offset from the area start. For example, an area starting
                        // at 3 with i = 5 reads key 2. The labelled block lets the first non-leaf
                        // member end the search.
                        rowcheck: if (rcMems.get(i - pstartXY[1]) != null) {
                            for (IDimMember iDimMember : rcMems.get(i - pstartXY[1])) {
                                String dimNum = iDimMember.getDimension().getNumber();
                                String memNum = iDimMember.getNumber();
                                if (map.get(dimNum).contains(memNum)) {
                                    isClear = true;
                                    break rowcheck;
                                }
                            }
                        }

                        // A position whose fixed members are all leaves keeps its formula. It is
                        // recorded at the base point's first dynamic line, crossed with this
                        // position.
                        if (isClear == false) {
                            firstfloatCells.add(new Point(startXY[0], i));
                        }

                    }
                } else {
                    for (int i = pstartXY[0]; i <= pendXY[0]; i++) {
                        // 不存在固定部分，是浮动部分
                        boolean isClear = false;
                        if (rcMems.size() == 0) {
                            isClear = true;
                        }
                        // Same offset lookup as the horizontal case, measured along the first
                        // coordinate.
                        colcheck: if (rcMems.get(i - pstartXY[0]) != null) {
                            for (IDimMember iDimMember : rcMems.get(i - pstartXY[0])) {
                                String dimNum = iDimMember.getDimension().getNumber();
                                String memNum = iDimMember.getNumber();
                                if (map.get(dimNum).contains(memNum)) {
                                    isClear = true;
                                    break colcheck;
                                }
                            }
                        }

                        if (isClear == false) {
                            firstfloatCells.add(new Point(i, startXY[1]));
                        }
                    }
                }
            }
        }

        // Second pass: every cell with a formula is checked against the areas and the first-float
        // cells collected above.
        spread.getBook().getSheet(0).iteratorCells(cell -> {
            if (StringUtils.isEmpty(cell.getFormula())) {
                return;
            }

            boolean inArea = false;
            for (String a : areas) {
                // The cell's column and row are turned into an address and tested for overlap with
                // each area range. Cells outside every area keep their formula.
                if (ExcelUtils.isOverlap(a, ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()))) {
                    inArea = true;
                    break;
                }
            }
            if (inArea == false) {
                return;
            }

            Point p = new Point(cell.getCol(), cell.getRow());
            // First-float cells always keep their formula.
            if (firstfloatCells.contains(p)) {
                return;
            }

            // A cell with exactly rowColSize members loses its formula and value only if one of
            // them is non-leaf in its dimension. A cell with no members, or a different count, is
            // cleared unconditionally. With rowColSize 3, a cell carrying 2 members is cleared.
            if (cell.getMemberFromUserObject() != null
                    && cell.getMemberFromUserObject().size() == rowColSize.getRecord()) {
                for (IDimMember iDimMember : cell.getMemberFromUserObject()) {
                    if (map.get(iDimMember.getDimension().getNumber()).contains(iDimMember.getNumber())) {
                        cell.setFormula(null);
                        cell.setValue(null);
                        return;
                    }
                }
            } else {
                cell.setFormula(null);
                cell.setValue(null);
            }
        });

    }

    // 获取模板报表模板视图、横纵维度不是叶子的维度成员
    private Map<String, Set<String>> getViewPointRowColNotLeafDimMem(TemplateModel tm) {
        // Runs one query per view, column or row dimension entry. A dimension that appears in
        // several areas is queried again and its entry is overwritten with the same kind of
        // result.
        Map<String, Set<String>> map = new HashMap<>(16);
        // Non-leaf members of the form's model. The filter is built once and reused for every
        // member entity queried.
        QFBuilder qf = new QFBuilder("model", "=", this.getModelId());
        qf.add("isleaf", "=", false);
        for (ViewPointDimensionEntry views : tm.getViewPointDimensionEntries()) {
            Dimension dimension = views.getDimension();
            DynamicObjectCollection doc = QueryServiceHelper.query(dimension.getMemberEntityNumber(), "number",
                    qf.toArray());
            Set<String> numbers = Sets.newHashSet();
            for (DynamicObject dy : doc) {
                numbers.add(dy.getString("number"));
            }
            map.put(dimension.getNumber(), numbers);
        }
        for (AreaRangeEntry area : tm.getAreaRangeEntries()) {
            for (ColDimensionEntry colDimEntry : area.getColDimEntries()) {
                Dimension dimension = colDimEntry.getDimension();
                DynamicObjectCollection doc = QueryServiceHelper.query(dimension.getMemberEntityNumber(), "number",
                        qf.toArray());
                Set<String> numbers = Sets.newHashSet();
                for (DynamicObject dy : doc) {
                    numbers.add(dy.getString("number"));
                }
                map.put(dimension.getNumber(), numbers);
            }

            for (RowDimensionEntry rowDimEntry : area.getRowDimEntries()) {
                Dimension dimension = rowDimEntry.getDimension();
                DynamicObjectCollection doc = QueryServiceHelper.query(dimension.getMemberEntityNumber(), "number",
                        qf.toArray());
                Set<String> numbers = Sets.newHashSet();
                for (DynamicObject dy : doc) {
                    numbers.add(dy.getString("number"));
                }
                map.put(dimension.getNumber(), numbers);
            }
        }
        return map;
    }

    // 获取当前维度成员
    private Map<String, Map<String, String>> getSysDimensionMember(Long modelid, Map<String, String> dimNumbers) {
        // Result: dimension number → (member number → member id as a string). buildModels and
        // getData use it to map imported member numbers to this model's ids.
        Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>(16);
        for (Map.Entry<String, String> entry : dimNumbers.entrySet()) {
            QFilter qf = new QFilter("model", "=", modelid);
            // Limits each dimension's members to those whose long number starts with the dimension
            // number. If two rows share a member number, the later row's id wins.
            qf.and(new QFilter("longNumber", "like", entry.getKey() + "%"));
            QFilter[] qfs = {qf};
            DynamicObjectCollection dcs = QueryServiceHelper.query(entry.getValue(), "id, number", qfs);
            Map<String, String> numbers = new HashMap<>();
            dcs.forEach(p -> {
                numbers.put(p.getString("number"), p.getString("id"));
            });
            map.put(entry.getKey(), numbers);
        }
        return map;
    }

    // 获取当前系统维度
    private Map<String, DynamicObject> getSysDimension(Long modelid) {
        QFilter qf = new QFilter("model", "=", modelid);
        QFilter[] qfs = {qf};
        // Result: dimension number → row holding id, number, name, membermodel and fieldmapped.
        // buildModels stores these rows in entries, and getData reads name and membermodel.
        DynamicObjectCollection dcs = QueryServiceHelper.query("epm_dimension", "id, number, name, membermodel, fieldmapped", qfs);
        Map<String, DynamicObject> map = new HashMap<>();
        dcs.forEach(p -> {
            map.put(p.getString("number"), p);
        });
        return map;
    }

    // 待导入模板与原模板分发记录重新分发
    private void setImportTemplatesDistribution(List<TemplateModel> newtemplateModels,
                                                Map<String, Map<String, Object>> tmplNeedFields) {
        // For each imported template that replaces an existing number, copies the distribution
        // records of the existing version onto the new template, so existing distribution settings
        // carry over.
        List<DynamicObject> toSaveList = new ArrayList<>();
        for (TemplateModel newtemplate : newtemplateModels) {
            if (tmplNeedFields.containsKey(newtemplate.getNumber())) {
                QFBuilder qf = new QFBuilder("model", "=", Long.valueOf(newtemplate.getModelId()));
                qf.add("template.number", "=", newtemplate.getNumber());
                // The id is that of the highest existing version, from getNeedExchangeFields, so
                // distribution rows are copied from that one version only.
                qf.add("template.id", "=", tmplNeedFields.get(newtemplate.getNumber()).get("id"));
                DynamicObject[] dyns = BusinessDataServiceHelper.load("eb_distributionentity",
                        "id, model, entity, template, memrangdecombo, definedproperty, definedpropertyvalue, textname",
                        qf.toArray());
                for (DynamicObject dyn : dyns) {
                    // Deep clone. A new global id is set so the copy is saved as a new record and
                    // the source row is left as it is.
                    DynamicObject newDy = (DynamicObject) OrmUtils.clone(dyn, true, true);
                    // 重新生成id
                    long id = GlobalIdUtil.genGlobalLongId();
                    newDy.set("id", id);
                    // 赋值新模板
                    newDy.set("template", newtemplate.get("id"));
                    newDy.set("template_id", newtemplate.get("id"));
                    toSaveList.add(newDy);
                }
            }
        }
        // Saved inside the caller's transaction. An empty list still reaches this call.
        SaveServiceHelper.save(toSaveList.toArray(new DynamicObject[0]));
    }

    private boolean checkDimensionAndMemberNumber(Long modelid, TemplateModel template, Map<String, String> realdimNumbers,
                                                  Map<String, Set<String>> membersmap, Map<Long, String> propertyMap,
                                                  Map<String, Set<String>> propertyValues,
                                                  Map<String, String> nopassedTemplates) {
        // pass never changes. Each failing check records its reason and returns false at once, so
        // only the first problem found is reported.
        boolean pass = true;
        // 分别获取模板的维度、对应的维度成员编码，维度属性集合、维度属性值集合
        Map<String, Set<String>> dimensionAndMembers = new HashMap<String, Set<String>>();
        Map<String, Set<String>> propertys = new HashMap<>();
        Map<String, Set<String>> propertyvalue = new HashMap<>();
        // 视图维度成员，单成员
        template.getViewPointDimensionEntries().forEach(v -> {
            Set<String> dimMembers = dimensionAndMembers.get(v.getDimension().getNumber()) == null
                    ? new HashSet<>()
                    : dimensionAndMembers.get(v.getDimension().getNumber());
            dimMembers.add(v.getMember().getNumber());
            dimensionAndMembers.put(v.getDimension().getNumber(), dimMembers);
        });
        // 页维度成员，多成员
        template.getPageDimensionEntries().forEach(p -> {
            Set<String> dimMembers = dimensionAndMembers.get(p.getDimension().getNumber()) == null
                    ? new HashSet<>()
                    : dimensionAndMembers.get(p.getDimension().getNumber());
            p.getMembers().forEach(member -> {
                dimMembers.add(member.getNumber());
            });
            dimensionAndMembers.put(p.getDimension().getNumber(), dimMembers);
        });
        // 页维属性
        template.getPagePropEntries().forEach(p -> {
            // Page property entries give, per dimension, the custom property numbers and the
            // property value numbers. An entry with no properties still adds an empty set for its
            // dimension.
            Set<String> propertyset = propertys.get(p.getDimension().getNumber()) == null ? new HashSet<>()
                    : propertys.get(p.getDimension().getNumber());
            p.getCustomProperties().forEach(custom -> {
                propertyset.add(custom.getNumber());
            });
            propertys.put(p.getDimension().getNumber(), propertyset);

            Set<String> propertyvalueset = propertyvalue.get(p.getDimension().getNumber()) == null ? new HashSet<>()
                    : propertyvalue.get(p.getDimension().getNumber());
            p.getAllMembProperties().forEach(membproperty -> {
                propertyvalueset.add(membproperty.getNumber());
            });
            propertyvalue.put(p.getDimension().getNumber(), propertyvalueset);
        });
        // 列维成员、行维成员
        template.getAreaRangeEntries().forEach(area -> {
            area.getColDimEntries().forEach(c -> {
                Set<String> dimMembers = dimensionAndMembers.get(c.getDimension().getNumber()) == null
                        ? new HashSet<>()
                        : dimensionAndMembers.get(c.getDimension().getNumber());
                // Column and row entries may have no members list at all. Such a dimension is
                // still recorded, with an empty set.
                if (c.getMembers() != null) {
                    c.getMembers().forEach(member -> {
                        dimMembers.add(member.getNumber());
                    });
                }
                dimensionAndMembers.put(c.getDimension().getNumber(), dimMembers);
            });
            area.getRowDimEntries().forEach(c -> {
                Set<String> dimMembers = dimensionAndMembers.get(c.getDimension().getNumber()) == null
                        ? new HashSet<>()
                        : dimensionAndMembers.get(c.getDimension().getNumber());
                if (c.getMembers() != null) {
                    c.getMembers().forEach(member -> {
                        dimMembers.add(member.getNumber());
                    });
                }
                dimensionAndMembers.put(c.getDimension().getNumber(), dimMembers);
            });
        });
        // 维度检测：1.按维度保存的模板缺少体系维度的不通过，2.维度编码在体系中不存在的不通过，3.维度成员在体系中不存在的不通过
        StringBuilder nopassedMessage = new StringBuilder();
        List<String> dimensions = new ArrayList<String>();
        dimensionAndMembers.forEach((k, v) -> {
            dimensions.add(k);
        });
        // Check 1: model dimensions missing from the template. For example, model {A,B,C} and
        // template {A,B} give {C}. This rejects the template only when it is saved by dimension.
        if (!dimensions.containsAll(realdimNumbers.keySet())) {
            Set<String> realdims = new HashSet<>(realdimNumbers.keySet());
            realdims.removeAll(dimensions);
            // 不按维度保存的模板缺少维度时仍可导入
            if (template.isSaveByDim() && realdims.size() > 0) {
                nopassedMessage.append(ResManager.loadKDString("导入模板缺少维度编码：", "TemplateImportPlugin_12",
                        "epm-eb-budget")).append(String.join(",", realdims));
                nopassedTemplates.put(template.getNumber(), nopassedMessage.toString());
                return false;
            }
        }
        // Check 2: after removing the model's dimensions, whatever is left is unknown to the
        // model. For example, template {A,B,X} leaves {X}.
        dimensions.removeAll(realdimNumbers.keySet());
        if (dimensions.size() > 0) {
            nopassedMessage.append(ResManager.loadKDString("当前体系不存在维度编码：", "TemplateImportPlugin_13",
                    "epm-eb-budget")).append(String.join(",", dimensions));
            nopassedTemplates.put(template.getNumber(), nopassedMessage.toString());
            return false;
        }
        for (Map.Entry<String, Set<String>> entry : dimensionAndMembers.entrySet()) {
            String k = entry.getKey();
            // membersmap has every key left here, because unknown dimensions were rejected above.
            // removeAll changes the template's own set, so what remains are the member numbers the
            // model lacks.
            entry.getValue().removeAll(membersmap.get(k));
            if (dimensionAndMembers.get(k).size() > 0) {
                nopassedMessage.append(ResManager.loadKDString("当前体系维度：", "TemplateImportPlugin_14",
                        "epm-eb-budget")).append(k)
                        .append(ResManager.loadKDString("不存在维度成员：", "TemplateImportPlugin_15", "epm-eb-budget"))
                        .append(String.join(",", dimensionAndMembers.get(k)));
                nopassedTemplates.put(template.getNumber(), nopassedMessage.toString());
                return false;
            }
        }
        // 页维扩展维度检测
        if (propertys.size() > 0 && propertyMap.size() > 0) {
            for (Map.Entry<String, Set<String>> entry : propertys.entrySet()) {
                String k = entry.getKey();
                Set<String> value = entry.getValue();
                value.removeAll(propertyMap.values());
                if (value.size() > 0) {
                    nopassedMessage.append(ResManager.loadKDString("当前体系维度：", "TemplateImportPlugin_14", "epm-eb-budget"))
                            .append(k)
                            .append(ResManager.loadKDString("不存在自定义属性：", "TemplateImportPlugin_16", "epm-eb-budget"))
                            .append(String.join(",", value));
                    nopassedTemplates.put(template.getNumber(), nopassedMessage.toString());
                    return false;
                }
            }
        } else if (propertys.size() > 0 && propertyMap.size() == 0) {
            nopassedMessage.append(ResManager.loadKDString("当前体系不存在自定义属性", "TemplateImportPlugin_17", "epm-eb-budget"));
            nopassedTemplates.put(template.getNumber(), nopassedMessage.toString());
            return false;
        }
        // 页维扩展维度值检测
        if (propertyvalue.size() > 0 && propertyValues.size() > 0) {
            for (Map.Entry<String, Set<String>> entry : propertyvalue.entrySet()) {
                String k = entry.getKey();
                Set<String> value = entry.getValue();
                if (propertyValues.get(k) != null) {
                    value.removeAll(propertyValues.get(k));
                }
                if (value.size() > 0) {
                    nopassedMessage.append(ResManager.loadKDString("当前体系维度：", "TemplateImportPlugin_14", "epm-eb-budget"))
                            .append(k)
                            .append(ResManager.loadKDString("不存在自定义属性值：", "TemplateImportPlugin_18", "epm-eb-budget"))
                            .append(String.join(",", value));
                    nopassedTemplates.put(template.getNumber(), nopassedMessage.toString());
                    return false;
                }
            }
        } else if (propertyvalue.size() > 0 && propertyValues.size() == 0) {
            nopassedMessage.append(ResManager.loadKDString("当前体系不存在自定义属性值", "TemplateImportPlugin_19", "epm-eb-budget"));
            nopassedTemplates.put(template.getNumber(), nopassedMessage.toString());
            return false;
        }

        return pass;
    }

    // 构造各层模板model
    private TemplateModel buildModels(TemplateModel templateModel, Set<String> numberSet, Set<String> nameSet,
                                      Map<String, Object> currentlist, Map<String, BigDecimal> maxversion,
                                      Set<String> adjustEffectivedateTmpl, Map<String, DynamicObject> sysdimension,
                                      Map<String, Map<String, String>> sysdimmember,
                                      Map<String, DynamicObject> propertymap,
                                      Map<String, DynamicObject> propertyValueDynamicObj,
                                      Map<String, Long> newGroupId) {
        // Builds a copy of an imported template for this model. currentlist holds the latest
        // existing version's fields, or is null when the number is new.
        TemplateModel newTemplateModel = new TemplateModel();
        boolean nohistryTemplate = currentlist == null;
        newTemplateModel.setId(GlobalIdUtil.genGlobalLongId());
        newTemplateModel.setModelId((Long) this.getFormCustomParam("modelid"));
        // Names and numbers longer than 56 characters are cut to their first 55 before "copy" is
        // appended. A 60-character name becomes 59 characters; a 56-character one stays whole and
        // becomes 60.
        String name = templateModel.getName().length() > 56
                ? (templateModel.getName().substring(0, 55) + "copy")
                : (templateModel.getName() + "copy");
        String number = templateModel.getNumber().length() > 56
                ? (templateModel.getNumber().substring(0, 55) + "copy")
                : (templateModel.getNumber() + "copy");
        // getCopyName adds a numeric suffix until the name is free and records the chosen value,
        // so later copies see it as taken.
        newTemplateModel.setNumber(getCopyName(number, numberSet, 1));
        newTemplateModel.setName(getCopyName(name, nameSet, 1));
        newTemplateModel.setSpreadJson(templateModel.getSpreadJson());
        // Sheet and report data are remapped through getData so that floating-row members carry
        // this model's dimensions and member ids.
        newTemplateModel.setData(getData(templateModel.getData(), sysdimension, sysdimmember));
        newTemplateModel.setRptData(getData(templateModel.getRptData(), sysdimension, sysdimmember));
        newTemplateModel.setRptSpreadJson(templateModel.getRptSpreadJson());
        newTemplateModel.setCreateOrgId(this.getOrgId());
        newTemplateModel.setUsage(templateModel.getUsage());
        newTemplateModel.setDataUnit(templateModel.getDataUnit());
        newTemplateModel.setIsOnlyRead(templateModel.getIsOnlyRead());
        newTemplateModel.setTemplateType(templateModel.getTemplateType());
        newTemplateModel.setVarBase(templateModel.getVarBase());
        newTemplateModel.setVarJson(templateModel.getVarJson());
        newTemplateModel.setIsOldTemplate(templateModel.isOldTemplate());
        newTemplateModel.setIsFinTemplate(templateModel.isFinTemplate());
        newTemplateModel.setCreateTime(TimeServiceHelper.now());
        newTemplateModel.setCreatorId(this.getUserId());
        newTemplateModel.setModifierId(this.getUserId());
        newTemplateModel.setModifyTime(TimeServiceHelper.now());
        newTemplateModel.setVersionStatus(templateModel.getVersionStatus());
        newTemplateModel.setDescription(templateModel.getDescription());
        newTemplateModel.setBeginTime(templateModel.getBeginTime());
        newTemplateModel.setEndTime(templateModel.getEndTime());
        newTemplateModel.setSaveByDim(templateModel.isSaveByDim());

        // A new number goes to the catalog given by the form parameter, which is read as a string
        // and parsed. A replacement version stays in the catalog of the existing template.
        newTemplateModel.setTemplateCatalog(
                nohistryTemplate ? getTmplCatalog(Long.valueOf((String) this.getFormCustomParam("templatecatalog")))
                        : getTmplCatalog((Long) currentlist.get("templatecatalog")));
        // Only brand-new templates get the model's begin date as their effective date. Replacement
        // versions get null, and their number is recorded for the final message.
        newTemplateModel.setEffectiveDate(
                nohistryTemplate ? EntityVersioningUtil.getModelBeginDate((Long) this.getFormCustomParam("modelid"))
                        : null);
        // 已有历史模板的需要调整生效日期
        if (!nohistryTemplate) {
            adjustEffectivedateTmpl.add(templateModel.getNumber());
        }

        BigDecimal max = maxversion.get(templateModel.getNumber());
        // New numbers start at version 1. Otherwise the version is one above the existing latest
        // version, or one above the version last given in this import. For example, an existing 3
        // gives 4, and a second copy of the same number in the same file gives 5.
        BigDecimal versionnumber = nohistryTemplate ? new BigDecimal(1)
                : (max == null ? ((BigDecimal) currentlist.get("versionnumber")).add(new BigDecimal(1))
                : max.add(new BigDecimal(1)));
        maxversion.put(templateModel.getNumber(), versionnumber);
        newTemplateModel.setVersionNumber(versionnumber);
        // The group is fixed by the first template with this number and reused by every later one.
        if (newGroupId.get(templateModel.getNumber()) == null) {
            newGroupId.put(templateModel.getNumber(),
                    nohistryTemplate ? Long.valueOf(GlobalIdUtil.genGlobalLongId()) : (Long) currentlist.get("group"));
        }
        newTemplateModel.setGroup(newGroupId.get(templateModel.getNumber()));
        // Every copy is created with status "0" and no expiring date. Its version description is
        // "import generated" followed by the source's description.
        newTemplateModel.setStatus("0");
        newTemplateModel.setVersionDescription(
                ResManager.loadResFormat("导入生成。%1", "TemplateImportPlugin_20", "epm-eb-budget",
                        templateModel.get("versiondescription") == null ? "" : templateModel.get("versiondescription")));
        newTemplateModel.setExpiringDate(null);

        // 视图列表
        List<ViewPointDimensionEntry> viewpointMembEntryList = templateModel.getViewPointDimensionEntries();
        DynamicObjectCollection viewPointDimensionEntry = new DynamicObjectCollection();
        for (ViewPointDimensionEntry entry : viewpointMembEntryList) {
            DynamicObject dyn = entry.genDynamicObject();
            // A fresh row of the same type holds only the fields set here. The member id is looked
            // up by dimension and member number, which the checks have already confirmed exist in
            // the model.
            DynamicObject entryRow = new DynamicObject(dyn.getDynamicObjectType());
            entryRow.set("viewmembid",
                    sysdimmember.get(entry.getDimension().getNumber()).get(entry.getMember().getNumber()));
            entryRow.set("viewdimension", sysdimension.get(entry.getDimension().getNumber()));
            entryRow.set("seq", dyn.get("seq"));
            viewPointDimensionEntry.add(entryRow);

            // 占存场景id
            if (DimTypesEnum.SCENARIO.getNumber().equals(entry.getDimension().getNumber())) {
                this.getPageCache().put("convert2scenarioid" + Long.toString(newTemplateModel.getId()),
                        sysdimmember.get(entry.getDimension().getNumber()).get(entry.getMember().getNumber()));
                this.getPageCache().put("convert2scenarionumber" + Long.toString(newTemplateModel.getId()),
                        entry.getMember().getNumber());
            }

        }
        newTemplateModel.getViewPointDimensionEntries()
                .addAll(new ViewPointDimensionEntry(newTemplateModel)
                        .loadDynaObject(viewPointDimensionEntry, () -> newTemplateModel));
        // 页维度列表
        List<PageDimensionEntry> pageMembEntryList = templateModel.getPageDimensionEntries();
        DynamicObjectCollection pageMembEntry = new DynamicObjectCollection();
        for (PageDimensionEntry entry : pageMembEntryList) {
            List<Member> members = entry.getMembers();
            DynamicObject dyn = entry.genDynamicObject();
            // One row is written per page member, all with the entry's seq. The member scope
            // becomes the row's bound.
            if (members.size() > 0) {
                for (Member member : members) {
                    DynamicObject entryRow = new DynamicObject(dyn.getDynamicObjectType());
                    entryRow.set("pagemembid",
                            sysdimmember.get(entry.getDimension().getNumber()).get(member.getNumber()));
                    entryRow.set("pagedimension", sysdimension.get(entry.getDimension().getNumber()));
                    entryRow.set("seq", dyn.get("seq"));
                    entryRow.set("membbound", member.get("scope"));
                    pageMembEntry.add(entryRow);
                }
                if (DimTypesEnum.SCENARIO.getNumber().equals(entry.getDimension().getNumber())) {
                    this.getPageCache().put("convert2scenarioid" + Long.toString(newTemplateModel.getId()),
                            sysdimmember.get(entry.getDimension().getNumber()).get(members.get(0).getNumber()));
                    this.getPageCache().put("convert2scenarionumber" + Long.toString(newTemplateModel.getId()),
                            members.get(0).getNumber());
                }

            } else {
                DynamicObject entryRow = new DynamicObject(dyn.getDynamicObjectType());
                // A page entry without members keeps a single row with an empty member id and the
                // original bound.
                entryRow.set("pagemembid", "");
                entryRow.set("pagedimension", sysdimension.get(entry.getDimension().getNumber()));
                entryRow.set("seq", dyn.get("seq"));
                entryRow.set("membbound", dyn.get("membbound"));
                pageMembEntry.add(entryRow);
            }
        }
        newTemplateModel.getPageDimensionEntries()
                .addAll(new PageDimensionEntry(newTemplateModel)
                        .loadDynaObject(pageMembEntry, () -> newTemplateModel));
        // 页属性列表
        List<PageDimPropEntry> pageDimPropEntryList = templateModel.getPagePropEntries();
        DynamicObjectCollection pageProEntry = new DynamicObjectCollection();
        for (PageDimPropEntry entry : pageDimPropEntryList) {
            DynamicObject dyn = entry.genDynamicObject();
            // Seq restarts at 1 for each property entry. Entries with no property values add no
            // rows.
            AtomicInteger incrementer = new AtomicInteger(1);
            List<MembProperty> membproperties = entry.getAllMembProperties();
            // 页属性下没有属性值时不保存该属性信息
            if (membproperties.size() > 0) {
                for (MembProperty membproperty : membproperties) {
                    DynamicObject entryRow = new DynamicObject(dyn.getDynamicObjectType());
                    entryRow.set("pagepropdim", sysdimension.get(entry.getDimension().getNumber()));
                    // propertymap and propertyValueDynamicObj are keyed by number. A number
                    // missing from them leaves that field null.
                    entryRow.set("property", propertymap.get(membproperty.getCustomProperty().getNumber()));
                    entryRow.set("seq", incrementer.getAndIncrement());
                    entryRow.set("membprop", propertyValueDynamicObj.get(membproperty.getNumber()));
                    entryRow.set("propbound", membproperty.getScope());
                    pageProEntry.add(entryRow);
                }
            }
        }
        // Page property rows are loaded only when at least one was built.
        if (pageProEntry.size() > 0) {
            newTemplateModel.getPagePropEntries().addAll(
                    new PageDimPropEntry(newTemplateModel).loadDynaObject(pageProEntry, () -> newTemplateModel));
        }
        // 主体区域列表
        List<AreaRangeEntry> areaRangeEntryList = templateModel.getAreaRangeEntries();
        for (AreaRangeEntry area : areaRangeEntryList) {
            // Each data area is copied with its range, start position and seq. Its column and row
            // dimension rows are then rebuilt below.
            AreaRangeEntry newAreaRangeEntry = new AreaRangeEntry(newTemplateModel);
            newAreaRangeEntry.setAreaRange(area.getAreaRange());
            newAreaRangeEntry.setStartPosition(area.getStartPosition());
            newAreaRangeEntry.setSeq(area.getSeq());
            // 列维列表
            List<ColDimensionEntry> colDimensionEntryList = area.getColDimEntries();
            DynamicObjectCollection colsEntry = new DynamicObjectCollection();
            for (ColDimensionEntry colEntry : colDimensionEntryList) {
                List<Member> members = colEntry.getMembers();
                // Seq counts the member rows of one column entry, starting at 1.
                AtomicInteger incrementer = new AtomicInteger(1);
                DynamicObject col = colEntry.genDynamicObject();
                // 允许空成员
                if (members.size() == 0) {
                    DynamicObject entryrow = new DynamicObject(col.getDynamicObjectType());
                    entryrow.set("colmembid", "");
                    entryrow.set("coldimension", sysdimension.get(colEntry.getDimension().getNumber()));
                    entryrow.set("seq", incrementer.getAndIncrement());
                    entryrow.set("colgroup", col.get("colgroup"));
                    entryrow.set("header", col.get("header"));
                    entryrow.set("colindex", col.get("colindex"));
                    entryrow.set("displaychild", col.get("displaychild"));
                    colsEntry.add(entryrow);
                } else {
                    for (Member member : members) {
                        DynamicObject entryrow = new DynamicObject(col.getDynamicObjectType());
                        entryrow.set("colmembid",
                                sysdimmember.get(colEntry.getDimension().getNumber()).get(member.getNumber()));
                        entryrow.set("coldimension", sysdimension.get(colEntry.getDimension().getNumber()));
                        entryrow.set("seq", incrementer.getAndIncrement());
                        entryrow.set("colgroup", col.get("colgroup"));
                        entryrow.set("header", col.get("header"));
                        entryrow.set("colindex", col.get("colindex"));
                        entryrow.set("displaychild", col.get("displaychild"));
                        colsEntry.add(entryrow);
                    }
                }
            }
            newAreaRangeEntry.getColDimEntries()
                    .addAll(new ColDimensionEntry(newAreaRangeEntry).loadDynaObject(colsEntry,
                            () -> newAreaRangeEntry));
            // 行维列表
            List<RowDimensionEntry> rowDimensionEntryList = area.getRowDimEntries();
            DynamicObjectCollection rowsEntry = new DynamicObjectCollection();
            for (RowDimensionEntry rowEntry : rowDimensionEntryList) {
                List<Member> members = rowEntry.getMembers();
                // Seq counts the member rows of one row entry, starting at 1. The member's scope
                // becomes the row's member scope.
                AtomicInteger incrementer = new AtomicInteger(1);
                DynamicObject row = rowEntry.genDynamicObject();
                // 允许空成员
                if (members.size() == 0) {
                    DynamicObject entryrow = new DynamicObject(row.getDynamicObjectType());
                    entryrow.set("rowmembid", "");
                    entryrow.set("rowdimension", sysdimension.get(rowEntry.getDimension().getNumber()));
                    entryrow.set("seq", incrementer.getAndIncrement());
                    entryrow.set("rowmembscope", row.get("rowmembscope"));
                    rowsEntry.add(entryrow);
                } else {
                    for (Member member : members) {
                        DynamicObject entryrow = new DynamicObject(row.getDynamicObjectType());
                        entryrow.set("rowmembid",
                                sysdimmember.get(rowEntry.getDimension().getNumber()).get(member.getNumber()));
                        entryrow.set("rowdimension", sysdimension.get(rowEntry.getDimension().getNumber()));
                        entryrow.set("seq", incrementer.getAndIncrement());
                        entryrow.set("rowmembscope", member.get("scope"));
                        rowsEntry.add(entryrow);
                    }
                }
            }
            newAreaRangeEntry.getRowDimEntries()
                    .addAll(new RowDimensionEntry(newAreaRangeEntry).loadDynaObject(rowsEntry,
                            () -> newAreaRangeEntry));

            newTemplateModel.getAreaRangeEntries().add(newAreaRangeEntry);
        }
        return newTemplateModel;
    }

    /**
     * Recursive. While the name is taken, a suffix is added or replaced. If the last character is
     * a digit, only that one character is replaced by i; otherwise i is appended. For example,
     * "T01copy" taken gives "T01copy1", then "T01copy2". At i = 10, "T01copy9" becomes
     * "T01copy10". Names over 56 characters are cut to 39 before "copy" and i are appended. The
     * name returned has been added to the set.
     */
    private String getCopyName(String name, Set<String> nameset, int i) {
        if (nameset.contains(name)) {
            if (name.length() > 56) {
                name = name.substring(0, 39);
                name = name + "copy" + i;
            } else {
                char lastChar = name.charAt(name.length() - 1);
                try {
                    Integer.parseInt(String.valueOf(lastChar));
                    name = name.substring(0, name.length() - 1) + i;
                } catch (NumberFormatException e) {
                    name = name + i;
                }
            }
            return getCopyName(name, nameset, i + 1);
        } else {
            nameset.add(name);
            return name;
        }
    }

    // 按当前体系的维度和成员，替换报表数据中浮动行的维度成员
    private String getData(String data, Map<String, DynamicObject> sysdimension,
                           Map<String, Map<String, String>> sysdimmember) {
        // For every floating line of every base point, each member-range scope is rebuilt with a
        // dimension made from this model's name and member model, and a member that carries this
        // model's id when the number exists. Members not found keep no id.
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(data);
        for (PositionInfo e : sm.getAreaManager().getPostionInfoSet()) {
            List<BasePointInfo> basepoints = e.getBasePoints();
            for (BasePointInfo basepoint : basepoints) {
                List<BasePointInnerLineInfo> lines = basepoint.getBasePointInnerLineInfo();
                lines.forEach(line -> {
                    // 成员范围维度替换
                    List<DynaMembScopeInfo> scopes = line.getDynaMembScopes();
                    List<DynaMembScopeInfo> newscopes = new ArrayList<>();
                    scopes.forEach(scope -> {
                        String dimensionNumer = scope.getMember().getDimension().getNumber();
                        String memberNumber = scope.getMember().getNumber();
                        kd.epm.eb.ebSpread.model.Dimension dimension = new kd.epm.eb.ebSpread.model.Dimension(
                                sysdimension.get(dimensionNumer).getString("name"),
                                dimensionNumer, sysdimension.get(dimensionNumer).getString("membermodel"));
                        DimMember member1 = new DimMember(scope.getMember().getName(), scope.getMember().getNumber(),
                                null, dimension);
                        String memberId1 = sysdimmember.get(dimensionNumer).get(memberNumber);
                        // 成员已存在
                        if (memberId1 != null) {
                            member1.setId(Long.parseLong(memberId1));
                        }
                        newscopes.add(new DynaMembScopeInfo(member1, scope.getRange(), scope.isCustom()));
                    });
                    line.setDynaMembScopes(newscopes);
                    // 浮动基础值公式中维度成员基础值-维度替换
                    if (line.getMemberAddOf() != null) {
                        DimMember member = new DimMember(line.getMemberAddOf().getName(),
                                line.getMemberAddOf().getNumber(), null, line.getMemberAddOf().getDimension());
                        String memberId = sysdimmember.get(line.getMemberAddOf().getDimension().getNumber())
                                .get(line.getMemberAddOf().getNumber());
                        if (memberId != null) {
                            member.setId(Long.parseLong(memberId));
                        }
                        line.setMemberAddOf(member);
                    }
                });
            }
        }
        // Serialized back to the JSON form that buildModels stores on the new template.
        return JsonSerializerUtil.toJson(sm);
    }

    private Map<String, String> getDimensions(Long modelid) {
        QFilter qf = new QFilter("model", "=", modelid);
        QFilter[] qfs = {qf};
        // Result: dimension number → membermodel, the member entity queried for that dimension's
        // members.
        DynamicObjectCollection dcs = QueryServiceHelper.query("epm_dimension", "number, membermodel", qfs);
        Map<String, String> map = new HashMap<>();
        dcs.forEach(p -> {
            map.put(p.getString("number"), p.getString("membermodel"));
        });
        return map;

    }

    /**
     * The result is keyed by property number and read by buildModels for the page property rows.
     */
    private Map<String, DynamicObject> getSysProperty(Long modelid) {
        QFilter qf = new QFilter("model", "=", modelid);
        QFilter[] qfs = {qf};
        Map<String, DynamicObject> map = new HashMap<>();
        return map;
    }

    private Map<String, Set<String>> getMembersNumber(Long modelid, Map<String, String> dimNumbers) {
        Map<String, Set<String>> map = new HashMap<>(16);
        QFilter qf = new QFilter("model", "=", modelid);
        QFilter[] qfs = {qf};
        for (Map.Entry<String, String> entry : dimNumbers.entrySet()) {
            // Queries every member of the dimension's member entity in this model, with no
            // long-number prefix filter.
            DynamicObjectCollection dcs = QueryServiceHelper.query(entry.getValue(), "number", qfs);
            Set<String> numbers = new HashSet<>();
            dcs.forEach(p -> {
                numbers.add(p.getString("number"));
            });
            map.put(entry.getKey(), numbers);
        }
        return map;
    }

    private Map<String, Set<String>> getPropertyValues(Long modelid) {
        // The result is read per dimension number by the property value check. An empty result
        // makes any template with page property values fail with message 19.
        Map<String, Set<String>> propertyValues = new HashMap<>();
        return propertyValues;
    }

    private Map<String, DynamicObject> getPropertyValueDynamicObj(Long modelid) {
        Map<String, DynamicObject> propertyValues = new HashMap<>();
        return propertyValues;
    }

    private TemplateCatalog getTmplCatalog(Long templatecatalogid) {
        TemplateCatalog catalog = new TemplateCatalog();
        // Only the catalog's id and name are copied onto the new template's catalog.
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle(templatecatalogid, "eb_templatecatalog_bg");
        catalog.setId(dyna.getLong("id"));
        catalog.setName(dyna.getString("name"));
        return catalog;
    }

    private Map<String, Map<String, Object>> getNeedExchangeFields(long modelid, TemplateModel[] templateModels) {
        String[] templatesNumber = new String[templateModels.length];
        for (int i = 0; i < templateModels.length; i++) {
            templatesNumber[i] = templateModels[i].getNumber();
        }
        // One query covers every passed number in this model.
        QFilter qfnumber = new QFilter("number", "in", templatesNumber);
        QFilter modelFilter = new QFilter("model", "=", modelid);
        DynamicObjectCollection numberCol = QueryServiceHelper.query("eb_templateentity_bg",
                "id, number, versionnumber, group, templatecatalog", new QFilter[]{qfnumber, modelFilter});
        Map<String, Map<String, Object>> needExchangeFields = new HashMap<>();
        // Keeps one entry per number. Versionnumber and id are raised to those of the highest
        // version seen, while group and catalog come from the first row returned. For example,
        // rows v1, v3, v2 give version 3 with v3's id and v1's group.
        numberCol.forEach(e -> {
            // 同模型下，当前重复的模板编码对应的最大版本号
            if (needExchangeFields.get(e.getString("number")) == null) {
                Map<String, Object> map = new HashMap<>();
                map.put("versionnumber", e.get("versionnumber"));
                map.put("group", e.get("group"));
                map.put("templatecatalog", e.get("templatecatalog"));
                map.put("id", e.get("id"));
                needExchangeFields.put(e.getString("number"), map);
            } else if (e.getBigDecimal("versionnumber")
                    .compareTo((BigDecimal) needExchangeFields.get(e.getString("number")).get("versionnumber")) > 0) {
                needExchangeFields.get(e.getString("number")).put("versionnumber", e.get("versionnumber"));
                needExchangeFields.get(e.getString("number")).put("id", e.get("id"));
            }
        });
        return needExchangeFields;
    }

    // 自定义属性映射，当前不加载任何属性
    private Map<Long, String> getDPropertyMap(long modelid) {
        // The filter is created, but the map is returned empty, so the check in
        // checkDimensionAndMemberNumber sees no properties.
        QFilter modelFilter = new QFilter("model", "=", modelid);
        Map<Long, String> propertyMap = new HashMap<>();
        return propertyMap;
    }

    // 监听文件上传控件上传文件列表事件
    @Override
    public void upload(final UploadEvent evt) {
        // Each URL in the event replaces the cached one, so only the last uploaded file is
        // imported.
        for (Object url : evt.getUrls()) {
            this.getPageCache().put("file_url", (String) ((Map) url).get("url"));
        }
    }
}
