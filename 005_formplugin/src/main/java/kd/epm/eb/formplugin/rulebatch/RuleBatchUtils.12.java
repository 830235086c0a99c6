package kd.epm.eb.formplugin.rulebatch;

import com.google.common.collect.Lists;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbRulebatch;
import kd.epm.eb.common.pojo.ExcelCellPojo;
import kd.epm.eb.common.pojo.ImportPojo;
import kd.epm.eb.common.pojo.UploadFilePojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.rulebatch.RuleBatchImportResultPojo;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.base.WorkbookUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class RuleBatchUtils {

    /**
     * Returns only the id and number of the enabled rule sets that belong to this model and rule
     * batch.
     */
    public static List<EbBizruleset> getRuleBatchEnableEbBizrulesetList(Long modelIdLong, Long ruleBatchIdLong) {
        return OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fnumber")
                .whereEqual("fmodel", modelIdLong)
                .whereEqual("frulebatch", ruleBatchIdLong)
                .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                .toRowList();
    }

    /**
     * 删除批量规则方案的检查，存在已发布的规则，不可以删除
     * @param modelIdLong 模型的ID
     * @param ruleBatchIdLongList 批量规则方案的ID列表
     */
    public static void deleteRuleBatchCheck(Long modelIdLong, List<Long> ruleBatchIdLongList) {
        // 查询已发布的规则
        Set<Long> exitEnableRuleBatchIdLongSet = OrmBuilder.clazz(EbBizruleset.class)
                .field("frulebatch")
                .whereEqual("fmodel", modelIdLong)
                .whereIn("frulebatch", ruleBatchIdLongList)
                .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                .toRowList()
                .stream()
                .map(item -> item.getRulebatchLong())
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(exitEnableRuleBatchIdLongSet)) {
            // 无已发布的规则
            return;
        }

        // Names are joined without any separator, so several batches appear run together in the
        // message.
        String messageString = OrmBuilder.clazz(EbRulebatch.class)
                .field("fnumber", "fname")
                .whereIn("fid", exitEnableRuleBatchIdLongSet)
                .toRowList()
                .stream()
                .map(item -> item.getNameString() + "(" + item.getNumberString() + ")")
                .collect(Collectors.joining());
        // Enabled rules may point to a rule batch that no longer exists; in that case no names are
        // found and deletion is allowed.
        if (StringUtils.isBlank(messageString)) {
            return;
        }

        throw new KDBizException(ResManager.loadResFormat("%1批量规则方案存在已发布的规则，不允许删除", "RuleBatchListPlugin_7", "epm-eb-formplugin", messageString));
    }

    /**
     * 批量规则方案修改，左等式适用范围不能全部删除完了
     * @param ruleBatchPlanPojo 批量规则方案对象
     * @param idStringList ID列表，修改的类型
     */
    public static void checkRuleBatchPlanPojoLeftScope(RuleBatchPlanPojo ruleBatchPlanPojo, List<String> idStringList) {
        if (ruleBatchPlanPojo == null
                || CollectionUtils.isEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList())
                || CollectionUtils.isEmpty(idStringList)) {
            return;
        }

        // Only the rows whose id is in the given list are checked; other rows of the plan may
        // still have empty left scopes.
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
                .stream()
                .filter(item -> idStringList.contains(item.getIdString()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
            return;
        }
        String messageString = ruleBatchPlanRowPojoList.stream()
                .filter(item -> {
                    RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = item.getLeftRuleBatchPlanFormulaPojo();
                    if (leftRuleBatchPlanFormulaPojo == null) {
                        return true;
                    }

                    List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                    if (CollectionUtils.isEmpty(ruleBatchPlanScopePojoList)) {
                        return true;
                    }

                    // A row fails when none of its left scopes has at least one member; rows with
                    // no left formula or no scopes fail too.
                    return LambdaUtils.getTarget(ruleBatchPlanScopePojoList, ruleBatchPlanScopePojo -> CollectionUtils.isNotEmpty(ruleBatchPlanScopePojo.getMemberPojoList())) == null;
                })
                .map(item -> item.getNumberString())
                .collect(Collectors.joining(","));
        if (StringUtils.isNotBlank(messageString)) {
            throw new KDBizException(ResManager.loadResFormat("%1左等式适用范围至少要有一个维度有成员", "RuleBatchPlugin_54", "epm-eb-formplugin", messageString));
        }
    }

    /**
     * 导入成功得到批量规则方案行对象列表对
     * @param formView 界面对象
     * @param importPojo 导入信息对象
     * @param ruleBatchPlanPojo 批量规则方案对象
     * @return 批量规则方案行对象列表对
     */
    public static Pair<Boolean, List<RuleBatchPlanRowPojo>> getNeedCreateNewRuleBatchPlanRowPojoListPair(IFormView formView, ImportPojo importPojo, RuleBatchPlanPojo ruleBatchPlanPojo) {
        List<UploadFilePojo> uploadFilePojoList = importPojo.getUploadFilePojoList();
        if (CollectionUtils.isEmpty(uploadFilePojoList)) {
            return Pair.of(true, null);
        }

        // Only the first uploaded file is read. With no files the result is a true flag with no
        // rows, the same as an empty import.
        UploadFilePojo uploadFilePojo = uploadFilePojoList.get(0);
        Workbook workbook = WorkbookUtils.getWorkbook(uploadFilePojo.getUrlString());
        return getNeedCreateNewRuleBatchPlanRowPojoListPair(formView, importPojo, workbook, ruleBatchPlanPojo);
    }

    public static Pair<Boolean, List<RuleBatchPlanRowPojo>> getNeedCreateNewRuleBatchPlanRowPojoListPair(IFormView formView, ImportPojo importPojo, Workbook workbook, RuleBatchPlanPojo ruleBatchPlanPojo) {
        // Only the first sheet is read, and cells are read up to the template width taken from the
        // plan.
        Sheet sheet = workbook.getSheetAt(0);
        int maxColumnInt = getMaxColumnInteger(ruleBatchPlanPojo);
        List<List<ExcelCellPojo>> excelCellPojoRowList = WorkbookUtils.getExcelCellPojoRowList(sheet, maxColumnInt);

        // 根据导入的excel格式的列定义，检查导入的文件是否正确
        checkImportFormat(ruleBatchPlanPojo, excelCellPojoRowList);

        RuleBatchImportResultPojo ruleBatchImportResultPojo = getRuleBatchImportResultPojo(importPojo, ruleBatchPlanPojo, excelCellPojoRowList);
        if (CollectionUtils.isNotEmpty(ruleBatchImportResultPojo.getErrorExcelCellPojoList())) {
            for (ExcelCellPojo excelCellPojo : ruleBatchImportResultPojo.getErrorExcelCellPojoList()) {
                Row row = sheet.getRow(excelCellPojo.getRowInteger());
                Cell currentCell = row.getCell(excelCellPojo.getColInteger());
                // The fill change is made on the cell's existing style object, so any other cell
                // sharing that style is highlighted too.
                CellStyle cellStyle = currentCell.getCellStyle();
                if (cellStyle == null) {
                    cellStyle = workbook.createCellStyle();
                    currentCell.setCellStyle(cellStyle);
                }
                cellStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

                // Error text for a row is collected in the column just past the template width, so
                // it never overwrites imported data. Several bad cells in one row append to the
                // same cell, each message followed by a separator.
                Cell cell = row.getCell(maxColumnInt);
                if (cell == null) {
                    cell = row.createCell(maxColumnInt);
                    cell.setCellType(CellType.STRING);
                } else if (CellType.STRING != cell.getCellType()) {
                    cell.setCellType(CellType.STRING);
                }

                String stringCellValueString = cell.getStringCellValue();
                if (stringCellValueString == null) {
                    stringCellValueString = "";
                }
                // Row and column are stored zero-based and shown one-based; a cell at row 4,
                // column 2 is reported as row 5, column 3.
                stringCellValueString = stringCellValueString + ResManager.loadResFormat("第%1行第%2列%3；", "RuleBatchPlugin_45", "epm-eb-formplugin", excelCellPojo.getRowInteger() + 1, excelCellPojo.getColInteger() + 1, excelCellPojo.getErrorString());
                cell.setCellValue(stringCellValueString);
            }

            // When any cell has an error, the annotated workbook is sent back for download and
            // nothing is imported; the false in the pair tells the caller to stop.
            WriteExcelUtil.downFile(formView, workbook, ResManager.loadResFormat("批量规则_异常信息_%1.xlsx", "RuleBatchPlugin_13", "epm-eb-formplugin", StrUtils.getDataString()));

            return Pair.of(false, null);
        }

        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchImportResultPojo.getRuleBatchPlanRowPojoList();
        if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
            return Pair.of(true, null);
        }

        List<RuleBatchPlanRowPojo> needCreateNewRuleBatchPlanRowPojoList = LambdaUtils.get(() -> {
            // A blank import type is handled like import_new: every imported row is returned as
            // new. Any other unknown type returns null rows with a true flag.
            if (StringUtils.isBlank(importPojo.getImportTypeString())
                    || "import_new".equals(importPojo.getImportTypeString())) {
                // 导入新的
                return ruleBatchPlanRowPojoList;
            } else if ("appendandupdate".equals(importPojo.getImportTypeString())) {
                // 追加并更新
                if (CollectionUtils.isEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList())) {
                    // 目前还没有批量规则方案行
                    return ruleBatchPlanRowPojoList;
                }
                // Rows whose rule number is blank are left out, so they are never matched for
                // update and stay unchanged.
                Set<String> ruleBatchPlanRowNumberStringSet = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
                        .stream()
                        .map(item -> item.getNumberString())
                        .filter(item -> StringUtils.isNotBlank(item))
                        .collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(ruleBatchPlanRowNumberStringSet)) {
                    // 目前批量规则方案行中所有的行都没有规则编号
                    return ruleBatchPlanRowPojoList;
                }
                // Left holds imported rows whose number already exists in the plan (to be
                // updated); right holds the rest, which are returned as rows to create.
                Pair<List<RuleBatchPlanRowPojo>, List<RuleBatchPlanRowPojo>> listPair = LambdaUtils.getMatchedAndNotMatchedListPair(ruleBatchPlanRowPojoList, item -> ruleBatchPlanRowNumberStringSet.contains(item.getNumberString()));
                if (CollectionUtils.isEmpty(listPair.getLeft())) {
                    // 导入的全部是新增的
                    return ruleBatchPlanRowPojoList;
                }
                // 需要更新的批量规则方案行的对应的规则编号集合
                Set<String> matchedRuleBatchPlanRowNumberStringSet = listPair.getLeft().stream()
                        .map(item -> item.getNumberString())
                        .collect(Collectors.toSet());
                // Updating a row whose rule is already enabled is refused. The relations of all
                // matched rows are deleted before the exception is thrown, so the failure does not
                // leave them in place.
                LambdaUtils.run(() -> {
                    // 找到需要更新的批量规则方案行列表
                    List<RuleBatchPlanRowPojo> remainMatchedRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
                            .stream()
                            .filter(item -> matchedRuleBatchPlanRowNumberStringSet.contains(item.getNumberString()))
                            .collect(Collectors.toList());

                    List<Long> ruleBatchRelationIdList = remainMatchedRuleBatchPlanRowPojoList.stream()
                            .map(item -> ObjUtils.getLong(item.getIdString()))
                            .collect(Collectors.toList());
                    // 其中的规则编号对应的ID
                    Set<Long> ruleIdLongSet = remainMatchedRuleBatchPlanRowPojoList.stream()
                            .map(item -> item.getRuleIdLong())
                            .collect(Collectors.toSet());
                    Set<Long> dbRuleIdLongSet = OrmBuilder.clazz(EbBizruleset.class)
                            .field("fid")
                            .whereIn("fid", ruleIdLongSet)
                            .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                            .toRowList()
                            .stream()
                            .map(item -> item.getIdLong())
                            .collect(Collectors.toSet());
                    if (CollectionUtils.isEmpty(dbRuleIdLongSet)) {
                        // 没有已发布的规则
                        return;
                    }
                    // 删除需要更新的批量规则方案行的关系
                    deleteRuleBatchRelation(ruleBatchPlanPojo.getModelIdLong(), ruleBatchRelationIdList);
                    // 已发布规则的编号
                    String messageString = remainMatchedRuleBatchPlanRowPojoList.stream()
                            .filter(item -> dbRuleIdLongSet.contains(item.getRuleIdLong()))
                            .map(item -> item.getNumberString())
                            .distinct()
                            .collect(Collectors.joining(","));
                    throw new KDBizException(ResManager.loadResFormat("%1为已发布的规则，不允许更新，请先取消发布", "RuleBatchPlugin_40", "epm-eb-formplugin", messageString));
                });

                // toMap throws on a duplicate key, so two imported rows with the same matched rule
                // number stop the import here.
                Map<String, RuleBatchPlanRowPojo> ruleBatchPlanRowPojoMap = ruleBatchPlanRowPojoList.stream()
                        .filter(item -> matchedRuleBatchPlanRowNumberStringSet.contains(item.getNumberString()))
                        .collect(Collectors.toMap(item -> item.getNumberString(), item -> item));
                // 更新原有批量规则方案行对象的内容
                List<RuleBatchPlanRowPojo> newRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
                        .stream()
                        .map(item -> {
                            // Every number in this set came from an imported row, so the map
                            // lookup never returns null here.
                            if (matchedRuleBatchPlanRowNumberStringSet.contains(item.getNumberString())) {
                                return ruleBatchPlanRowPojoMap.get(item.getNumberString());
                            }
                            return item;
                        })
                        .collect(Collectors.toList());
                ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(newRuleBatchPlanRowPojoList);
                return listPair.getRight();
            } else {
                return null;
            }
        });

        return Pair.of(true, needCreateNewRuleBatchPlanRowPojoList);
    }

    /**
     * 根据导入的excel格式的列定义，检查导入的文件是否正确
     * @param ruleBatchPlanPojo 批量规则方案对象
     * @param excelCellPojoRowList excel的行列表（每行是列的列表）
     */
    public static void checkImportFormat(RuleBatchPlanPojo ruleBatchPlanPojo, List<List<ExcelCellPojo>> excelCellPojoRowList) {
        // Fewer than five rows means there can be no data below the header row at index 3, so the
        // file is rejected before the header is read.
        if (excelCellPojoRowList == null || excelCellPojoRowList.size() < 5) {
            throw new KDBizException(ResManager.loadResFormat("导入的文件无有效数据，请检查。", "RuleBatchPlugin_77", "epm-eb-formplugin"));
        }
        if (ruleBatchPlanPojo == null) {
            return;
        }

        RuleBatchPlanRowPojo headRuleBatchPlanRowPojo = ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo();
        if (headRuleBatchPlanRowPojo == null) {
            return;
        }
        RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = headRuleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        // The left formula of the head row is assumed to be present with a non-null scope list;
        // only the head row itself is null-checked.
        int leftRuleBatchPlanScopePojoListSizeInt = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().size();
        int totalRightRuleBatchPlanFormulaPojoListSiztInt = getRightColumnInteger(headRuleBatchPlanRowPojo);

        // 规则编号（0），规则名称（1），状态（2），备注（3），还有left的RuleBatchPlanScopePojoList套长度，还有right的FormulaPojoList套长度
        List<ExcelCellPojo> excelCellPojoList = excelCellPojoRowList.get(3);
        boolean currectTemplateBoolean = currectTemplateBoolean(ruleBatchPlanPojo,
                headRuleBatchPlanRowPojo,
                leftRuleBatchPlanFormulaPojo,
                leftRuleBatchPlanScopePojoListSizeInt,
                totalRightRuleBatchPlanFormulaPojoListSiztInt,
                excelCellPojoList);
        if (!currectTemplateBoolean) {
            throw new KDBizException(ResManager.loadResFormat("导入的文件格式不正确，请下载正确格式的模板。", "RuleBatchPlugin_76", "epm-eb-formplugin"));
        }
    }

    public static boolean currectTemplateBoolean(RuleBatchPlanPojo ruleBatchPlanPojo,
                                                 RuleBatchPlanRowPojo headRuleBatchPlanRowPojo,
                                                 RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo,
                                                 int leftRuleBatchPlanScopePojoListSizeInt,
                                                 int totalRightRuleBatchPlanFormulaPojoListSiztInt,
                                                 List<ExcelCellPojo> excelCellPojoList) {
        int excelCellPojoRowListSizeInt = excelCellPojoList.size();
        // 规则编号（0），规则名称（1），状态（2），备注（3），还有left的RuleBatchPlanScopePojoList套长度，还有right的FormulaPojoList套长度
        int columnInt = 4 + leftRuleBatchPlanScopePojoListSizeInt + totalRightRuleBatchPlanFormulaPojoListSiztInt;
        if (columnInt > excelCellPojoRowListSizeInt) {
            return false;
        }
        // right的列开始的下标
        int rightStartIndexInt = 4 + leftRuleBatchPlanScopePojoListSizeInt;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        // Every cell of the header row is checked, not only the expected ones, so a trailing cell
        // beyond the right-hand slots makes getRightRuleBatchPlanFormulaPojoPair return null and
        // the template is rejected.
        for (int i = 0; i < excelCellPojoRowListSizeInt; i++) {
            ExcelCellPojo excelCellPojo = excelCellPojoList.get(i);
            if (excelCellPojo == null) {
                return false;
            }
            String valueString = excelCellPojo.getValueString();
            if (i == 0) {// 规则编号（0），规则名称（1），状态（2），备注（3），还有left的RuleBatchPlanScopePojoList套长度，还有right的FormulaPojoList套长度
                if (!ResManager.loadKDString("编码", "RuleBatchUtils_4", "epm-eb-formplugin").equals(valueString)) {
                    return false;
                }
            } else if (i == 1) {
                if (!ResManager.loadKDString("名称", "RuleBatchUtils_5", "epm-eb-formplugin").equals(valueString)) {
                    return false;
                }
            } else if (i == 2) {
                if (!ResManager.loadKDString("状态", "RuleBatchUtils_6", "epm-eb-formplugin").equals(valueString)) {
                    return false;
                }
            } else if (i == 3) {
                if (!ResManager.loadKDString("注释", "RuleBatchUtils_7", "epm-eb-formplugin").equals(valueString)) {
                    return false;
                }
            } else if (i < rightStartIndexInt) {
                RuleBatchPlanScopePojo ruleBatchPlanScopePojo = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().get(i - 4);
                Dimension dimension = modelCacheHelper.getDimension(ruleBatchPlanScopePojo.getDimensionNumberString());
                if (dimension == null || !dimension.getName().equals(valueString)) {
                    return false;
                }
            } else {
                // The offset inside the right-hand columns is flattened across formulas; a formula
                // with no individual dimensions takes one column, otherwise one per individual
                // dimension.
                Pair<RuleBatchPlanFormulaPojo, String> rightRuleBatchPlanFormulaPojoPair = getRightRuleBatchPlanFormulaPojoPair(headRuleBatchPlanRowPojo, i - rightStartIndexInt);
                if (rightRuleBatchPlanFormulaPojoPair == null) {
                    return false;
                }
                String individualDimensionNumberString = rightRuleBatchPlanFormulaPojoPair.getRight();
                // A right-hand column with no individual dimension has no header text to compare,
                // so any value is accepted there.
                if (!StringUtils.isBlank(individualDimensionNumberString)) {
                    Dimension dimension = modelCacheHelper.getDimension(individualDimensionNumberString);
                    if (dimension == null || !dimension.getName().equals(valueString)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Maps a flat right-hand column offset back to its formula and individual dimension number.
     * Example: formulas with dimension lists [A,B], [] and [C] give offsets 0→(f1,A), 1→(f1,B),
     * 2→(f2,null), 3→(f3,C); offset 4 returns null.
     */
    public static Pair<RuleBatchPlanFormulaPojo, String> getRightRuleBatchPlanFormulaPojoPair(RuleBatchPlanRowPojo headRuleBatchPlanRowPojo, int rightIndexInt) {
        int currentRightIndexInt = 0;
        for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRuleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList()) {
            List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
            if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                if (rightIndexInt == currentRightIndexInt) {
                    return Pair.of(ruleBatchPlanFormulaPojo, null);
                }
                currentRightIndexInt++;
            } else {
                for (String individualDimensionNumberString : individualDimensionNumberStringList) {
                    if (rightIndexInt == currentRightIndexInt) {
                        return Pair.of(ruleBatchPlanFormulaPojo, individualDimensionNumberString);
                    }
                    currentRightIndexInt++;
                }
            }
        }
        return null;
    }

    /**
     * Wraps a single rule row in a model object whose focus id is that row's id.
     */
    public static ModelPojo getModelPojo(RuleManageRowPojo ruleManageRowPojo) {
        ModelPojo modelPojo = new ModelPojo();

        modelPojo.setFocusIdString(ruleManageRowPojo.getIdString());
        modelPojo.setRuleManageRowPojoList(Lists.newArrayList(ruleManageRowPojo));

        return modelPojo;
    }
}
