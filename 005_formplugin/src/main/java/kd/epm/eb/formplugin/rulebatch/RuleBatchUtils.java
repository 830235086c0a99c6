package kd.epm.eb.formplugin.rulebatch;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.CommonComponentUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.StrUtils;

import org.apache.commons.collections4.CollectionUtils;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.RuleBatchCellPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.MapPlusUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import java.util.Collections;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import org.apache.commons.collections4.MapUtils;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbRulebatch;
import kd.epm.eb.common.orm.EbRulebatchrelation;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import java.math.BigDecimal;
import java.util.Objects;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.utils.base.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import kd.epm.eb.common.pojo.CellRangeAddressPojo;
import kd.epm.eb.common.pojo.CellRangePojo;
import kd.epm.eb.common.pojo.ExcelCellPojo;
import kd.epm.eb.common.pojo.ExcelRowPojo;
import kd.epm.eb.common.pojo.ExcelStylePojo;
import kd.epm.eb.common.pojo.SheetPojo;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import java.util.LinkedHashSet;
import kd.epm.eb.common.orm.EbDataset;
import kd.epm.eb.olap.service.LeafFeature;
import org.apache.commons.lang3.tuple.Pair;
import java.util.Collection;
import java.util.HashSet;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.rule.edit.CheckRangeItemPojo;
import kd.epm.eb.common.orm.EbPeriodvariableGroupTypeEnum;
import kd.epm.eb.common.pojo.ImportPojo;
import kd.epm.eb.common.rule.rulebatch.RuleBatchImportResultPojo;
import kd.epm.eb.common.var.ReportVarUtil;
import org.apache.commons.lang3.ArrayUtils;
import kd.epm.eb.common.pojo.UploadFilePojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.utils.base.WorkbookUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import com.google.common.collect.Sets;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.orm.EbExecutecase;
import kd.epm.eb.common.orm.EbExecutecaseRule;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

/**
 * Static helpers that save, load, open and delete rule batch plans together with their relation
 * rows and member references.
 *
 * Static helpers for rule batch plans: working out which dimensions must stay on the left side,
 * checking that dimension ranges are configured, collecting check-range items from formulas,
 * and deleting rule batch relations and their rules.
 *
 * 批量规则工具类
 */
public class RuleBatchUtils {

    /**
     * Form id of the rule batch plan page; open() shows a form with this same id.
     */
    public static final String eb_rule_batch_plan = "eb_rule_batch_plan";

    /**
     * Entity that links a plan to its rows: save writes one object per plan row, with the plan id,
     * the generated rule id and the row's scopes as JSON in "scope".
     */
    public static final String eb_rulebatchrelation = "eb_rulebatchrelation";

    /**
     * Prefix that marks a custom property reference in sheet cells, in the form
     * #dimension!property!value; export writes it and import strips it before looking the value up
     * in the property cache.
     */
    public static final String PROP_PREFIX_STRING="#";

    /**
     * CSS class for the sticky left columns (checkbox, order and rule info); getInjectCssMap makes
     * .fixed_column sticky at left 0, and each cell overrides left with its own offset.
     */
    public static final String fixed_column = "fixed_column";

    /**
     * Returns CSS rules keyed by selector, for injection into the page. Each selector is prefixed
     * with the id of this page's rulebatch_customcontrolap component, so the rules only reach this
     * control. The LinkedHashMap keeps insertion order, so the rules are emitted in the order they
     * are added here; seven entries are added even though the capacity hint is 3.
     */
    public static Map<String, RuleBatchStylePojo> getInjectCssMap(String pageIdString) {
        Map<String, RuleBatchStylePojo> map = new LinkedHashMap<>(3);
        LambdaUtils.run(() -> {
            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();
            // Fixed layout keeps the column widths that the cells set and does not size them by
            // content. The table draws only its left and top border, and every cell draws its
            // right and bottom border (next block), so the grid lines are never drawn twice.
            tableStylePojo.setTableLayoutString("fixed");
            tableStylePojo.setBorderLeftString("1px solid #ddd");
            tableStylePojo.setBorderTopString("1px solid #ddd");
            tableStylePojo.setWordBreakString("break-all");
            // CommonComponentUtils builds the element id from the control key and the page id, the
            // same id getTableElementPojo uses in its event scripts to read the component's width
            // and height.
            map.put(StrUtils.format("#{} table", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });
        LambdaUtils.run(() -> {//隐藏单元格
            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();
            // Hidden cells keep their place in the table but take no width, padding or border, so
            // they add nothing to the layout.
            tableStylePojo.setVisibilityString("hidden");
            tableStylePojo.setWidthString("0");
            tableStylePojo.setMinWidthString("0");
            tableStylePojo.setMaxWidthString("0");
            tableStylePojo.setPaddingString("0");
            tableStylePojo.setBorderString("0");
            map.put(StrUtils.format("#{} .hidden_cell", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });
        LambdaUtils.run(() -> {//单元格样式
            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();
            // Cell borders complete the grid that the table's own left and top borders start; the
            // 40px minimum width stops narrow columns from collapsing.
            tableStylePojo.setBorderRightString("1px solid #ddd");
            tableStylePojo.setBorderBottomString("1px solid #ddd");
            tableStylePojo.setVerticalAlignString("middle");
            tableStylePojo.setTextAlignString("center");
            tableStylePojo.setPaddingString("12px 0");
            tableStylePojo.setColorString("#666");
            tableStylePojo.setFontSizeString("14px");
            tableStylePojo.setMinWidthString("40px");
            map.put(StrUtils.format("#{} th,td", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });
        LambdaUtils.run(() -> {//标题
            // Header cells get normal font weight so that headers read like the body text.
            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo().setFontWeightString("normal");
            map.put(StrUtils.format("#{} th", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });
        LambdaUtils.run(() -> {//固定列
            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();
            // Sticky columns stay visible during horizontal scrolling. z-index 2 keeps them above
            // body cells, and the sticky thead uses z-index 3 so the header stays above them.
            tableStylePojo.setPositionString("sticky");
            tableStylePojo.setZindexString("2");
            tableStylePojo.setLeftString("0");
            map.put(StrUtils.format("#{} .fixed_column", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });
        LambdaUtils.run(() -> {//多选框的大小
            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();
            // A fixed 16px box gives every row checkbox and the select-all checkbox the same size.
            tableStylePojo.setWidthString("16px");
            tableStylePojo.setHeightString("16px");
            map.put(StrUtils.format("#{} input[type=checkbox]", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });
        LambdaUtils.run(() -> {//指针
            RuleBatchStylePojo tableStylePojo = new RuleBatchStylePojo();
            // Marks elements that react to a click, such as the code link and the clear icons.
            tableStylePojo.setCursorString("pointer");
            map.put(StrUtils.format("#{} .cursor_pointer", CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", pageIdString)), tableStylePojo);
        });
        return map;
    }

    /**
     * Derives the header layout from a template rule. Formula item 0 becomes the left side, with
     * one empty scope per individual range dimension. Each later "member" item from index 2 on
     * becomes a right-side entry, with one empty scope per individual dimension number. Index 1 is
     * skipped because the template check requires it to be the "=" text item. Scopes carry only
     * dimension numbers and no members, so the result describes columns, not data.
     */
    public static RuleBatchPlanRowPojo getHeadRuleBatchPlanRowPojo(RuleManageRowPojo ruleManageRowPojo) {
        RuleBatchPlanRowPojo ruleBatchPlanRowPojo = new RuleBatchPlanRowPojo();
        LambdaUtils.run(() -> {
            RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();
            // Item 0 is taken without a type check; checkeTmplateRuleManageRowPojo requires it to
            // be a member item before a plan is saved.
            leftRuleBatchPlanFormulaPojo.setFormulaPojo(ruleManageRowPojo.getFormulaPojoList().get(0));
            ruleBatchPlanRowPojo.setLeftRuleBatchPlanFormulaPojo(leftRuleBatchPlanFormulaPojo);
            // Without individual ranges the left side keeps a null scope list. The template check
            // rejects that case, so a saved plan always has at least one left column.
            if (CollectionUtils.isEmpty(ruleManageRowPojo.getIndividualRuleRangePojoList())) {
                return;
            }
            // The scopes follow the template's individual range order; setLeftScope walks the same
            // template list, so the header cells and the body cells line up column by column.
            List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleManageRowPojo.getIndividualRuleRangePojoList().stream().map(item -> {
                RuleBatchPlanScopePojo ruleBatchPlanScopePojo = new RuleBatchPlanScopePojo();
                ruleBatchPlanScopePojo.setDimensionNumberString(item.getNumberString());
                return ruleBatchPlanScopePojo;
            }).collect(Collectors.toList());
            leftRuleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
        });
        LambdaUtils.run(() -> {
            List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = new LinkedList<>();
            int sizeInt = ruleManageRowPojo.getFormulaPojoList().size();
            // Starting at 2 skips the left member and the "=" operator; non-member items such as
            // text operators get no entry.
            for (int i = 2; i < sizeInt; i++) {
                FormulaPojo formulaPojo = ruleManageRowPojo.getFormulaPojoList().get(i);
                if (!"member".equals(formulaPojo.getTypeString())) {
                    continue;
                }
                RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();
                // The entry is added before the individual-dimension check, so the header keeps
                // every right member item in formula order. Items without individual dimensions
                // contribute zero HTML columns but one placeholder column in the sheet.
                rightRuleBatchPlanFormulaPojoList.add(ruleBatchPlanFormulaPojo);
                ruleBatchPlanFormulaPojo.setFormulaPojo(formulaPojo);
                List<String> individualDimensionNumberStringList = formulaPojo.getIndividualDimensionNumberStringList();
                if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                    continue;
                }
                List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = individualDimensionNumberStringList.stream().map(item -> {
                    RuleBatchPlanScopePojo ruleBatchPlanScopePojo = new RuleBatchPlanScopePojo();
                    ruleBatchPlanScopePojo.setDimensionNumberString(item);
                    return ruleBatchPlanScopePojo;
                }).collect(Collectors.toList());
                ruleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
            }
            ruleBatchPlanRowPojo.setRightRuleBatchPlanFormulaPojoList(rightRuleBatchPlanFormulaPojoList);
        });
        return ruleBatchPlanRowPojo;
    }


    /**
     * Builds the table element that renders the rule batch plan,
     * including its header rows and body rows, wrapped in a div.
     */
    public static ElementPojo getTableElementPojo(RuleBatchPlanPojo ruleBatchPlanPojo) {
        // The view map gives, per dimension number, the view of this business model that member
        // lookups in setLeftScope and setRightScope use.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        // The same map is passed to both scope builders, so each render looks the views up once.
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ruleBatchPlanPojo.getBusinessModelIdLong());
        // 得到表头行
        RuleBatchPlanRowPojo headRuleBatchPlanRowPojo = ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo();
        // The header is built lazily and stored on the plan, so later calls such as getSheetPojo
        // and import see the same layout object.
        if (headRuleBatchPlanRowPojo == null) {
            headRuleBatchPlanRowPojo = RuleBatchUtils.getHeadRuleBatchPlanRowPojo(ruleBatchPlanPojo.getTemplateRuleManageRowPojo());
            ruleBatchPlanPojo.setHeadRuleBatchPlanRowPojo(headRuleBatchPlanRowPojo);
        }

        // 组件的id
        String commonComponentIdString = CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", ruleBatchPlanPojo.getPageIdString());

        // Row order numbers are rewritten from list position on every render, so the order column
        // always matches the current list after sorting, deleting or importing; three rows get 1,
        // 2 and 3.
        LambdaUtils.run(() -> {
            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }
            for (int i = 0; i < ruleBatchPlanRowPojoList.size(); i++) {
                ruleBatchPlanRowPojoList.get(i).setOrderLong(ObjUtils.getLong(i + 1));
            }
        });

        // region 表头
        // 左等式
        RuleBatchPlanFormulaPojo headLeftRuleBatchPlanFormulaPojo = headRuleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        // 右等式
        List<RuleBatchPlanFormulaPojo> headRightRuleBatchPlanFormulaPojoList = headRuleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();

        // table
        ElementPojo tableElementPojo = ElementUtils.create("table").setElementPojoList(new ArrayList<>(16));
        // thead
        ElementPojo theadElementPojo = ElementUtils.create("thead").setStylePojo(new StylePojo().setPositionString("sticky").setZindexString("3").setTopString("0")).setElementPojoList(new ArrayList<>(16));
        // tbody
        ElementPojo tbodyElementPojo = ElementUtils.create("tbody").setElementPojoList(new ArrayList<>(16));
        // 加入thead和tbody
        tableElementPojo.setElementPojoList(Lists.newArrayList(theadElementPojo, tbodyElementPojo));
        // 属性
        tableElementPojo.setAttributeMap(MapPlusUtils.getStringMap("border", "0", "cellspacing", "0", "cellpadding", "0"));


        // region 表头1 rowspan=3 全选 序号 rowspan=2 colspan=4是"规则信息" 左等式适用范围 右等式适用范围
        LambdaUtils.run(() -> {
            // First header row: the select-all and order cells span all three header rows, rule
            // info spans two rows and four columns (code, name, status, note), the left range
            // spans two rows and one column per left individual dimension, and the right range
            // spans the sum of the right formulas' individual dimension counts. With two left
            // ranges and right formulas that have 1 and 2 individual dimensions, the colspans are
            // 4, 2 and 3.
            ElementPojo trElementPojo = ElementUtils.create("tr").setElementPojoList(new ArrayList<>(16));
            theadElementPojo.getElementPojoList().add(trElementPojo);

            // region 全选 rowspan=3
            LambdaUtils.run(() -> {
                // The select-all header is 40px wide, which is exactly the left offset of the
                // order column beside it, so the two sticky columns touch.
                ElementPojo tdElementPojo = ElementUtils.create("th").setClassStringList(Lists.newArrayList("fixed_column"));
                trElementPojo.getElementPojoList().add(tdElementPojo);
                tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("rowspan", "3"));
                tdElementPojo.setStylePojo(new StylePojo().setWidthString("40px"));

                LambdaUtils.run(() -> {
                    ElementPojo inputElementPojo = ElementUtils.create("input");
                    // The checkbox value "select_all" lets the front end and
                    // getSelectRowIdStringList tell it apart from row checkboxes, whose value is
                    // the row id.
                    Map<String, String> attributeMap = MapPlusUtils.getStringMap("type", "checkbox", "value", "select_all");
                    // The checked attribute comes from the plan's selectAll flag, so a re-render
                    // keeps the select-all state.
                    if (Boolean.TRUE.equals(ruleBatchPlanPojo.getSelectAllBoolean())) {
                        attributeMap.put("checked", "true");
                    }
                    inputElementPojo.setAttributeMap(attributeMap);
                    inputElementPojo.setSingleBoolean(true);
                    tdElementPojo.setElementPojoList(Lists.newArrayList(inputElementPojo));

                    // The event is routed through windowFrontMethodProxy of this page's custom
                    // control; the default browser action is asked to be prevented, and the eval
                    // script below does the work.
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
                    eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
                    eventPojo.setPreventDefaultBoolean(true);
                    eventPojo.setMethodNameString("windowFrontMethodProxy");

                    EvalPojo evalPojo = new EvalPojo();
                    List<String> evalStringList = new ArrayList<>(16);

                    RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();
                    // The cell descriptor carries only the type select_all and no row id, because
                    // it refers to the whole table.
                    ruleBatchCellPojo.setTypeString("select_all");

                    // The script invokes the vm method with event name edit_rule_batch_cell, the
                    // key ruleBatchCellPojo, the base64 JSON of the descriptor, and the current
                    // width and height of the component element. Base64 keeps the JSON's quotes
                    // from breaking the single-quoted script literal. setWidthAndHeight later
                    // reads the width and height keys from the same event arguments.
                    evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', '{}', '{}', '{}', $('#{}').width(), '{}', $('#{}').height()));",
                            "edit_rule_batch_cell", "ruleBatchCellPojo",
                            StrUtils.getBase64EncodeString(JsonUtils.getJsonString(ruleBatchCellPojo)),
                            "width", commonComponentIdString, "height", commonComponentIdString));
                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    // EventUtils turns the event description into an inline onclick handler, so
                    // the element tree can be rendered without separate listeners.
                    attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                });
            });
            // endregion

            // region 序号
            LambdaUtils.run(() -> {
                ElementPojo tdElementPojo = ElementUtils.create("th").setClassStringList(Lists.newArrayList("fixed_column"));
                trElementPojo.getElementPojoList().add(tdElementPojo);
                tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("rowspan", "3"));
                // The order column is sticky at 40px, right after the 40px checkbox column.
                tdElementPojo.setStylePojo(new StylePojo().setWidthString("40px").setLeftString("40px"));
                // The label comes through ResManager, so it follows the user's language; the same
                // resource ids are used by getSheetPojo and by currectTemplateBoolean.
                tdElementPojo.setValueString(ResManager.loadKDString("序号", "RuleBatchUtils_9", "epm-eb-formplugin", new Object[0]));
            });
            // endregion

            // region 规则信息 colspan="4" rowspan="2"
            LambdaUtils.run(() -> {
                ElementPojo tdElementPojo = ElementUtils.create("th").setClassStringList(Lists.newArrayList("fixed_column"));
                trElementPojo.getElementPojoList().add(tdElementPojo);
                // Rule info is sticky at 80px, the sum of the checkbox and order widths; the code,
                // name, status and note cells below use 80, 120, 160 and 200px.
                tdElementPojo.setStylePojo(new StylePojo().setWidthString("200px").setLeftString("80px"));
                tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("rowspan", "2", "colspan", "4"));
                tdElementPojo.setValueString(ResManager.loadKDString("规则信息", "RuleBatchUtils_1", "epm-eb-formplugin", new Object[0]));
            });
            // endregion

            // region 左等式适用范围 rowspan="2"
            LambdaUtils.run(() -> {
                ElementPojo tdElementPojo = ElementUtils.create("th");
                trElementPojo.getElementPojoList().add(tdElementPojo);
                tdElementPojo.setStylePojo(new StylePojo().setWidthString("200px"));
                // The colspan is the template's individual range count, which equals the header's
                // left scope count because the header is derived from the same list.
                tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("rowspan", "2", "colspan", ObjUtils.getString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIndividualRuleRangePojoList().size())));
                tdElementPojo.setValueString(ResManager.loadKDString("左等式适用范围", "RuleBatchUtils_2", "epm-eb-formplugin", new Object[0]));
            });
            // endregion

            // region 右等式适用范围 colspan=右等式维度数之和
            LambdaUtils.run(() -> {
                ElementPojo tdElementPojo = ElementUtils.create("th");
                trElementPojo.getElementPojoList().add(tdElementPojo);
                // Formulas with no individual dimensions count zero here, matching the body, where
                // setRightScope adds no cell for them.
                int sumInt = headRightRuleBatchPlanFormulaPojoList.stream().mapToInt(item -> {
                    if (CollectionUtils.isEmpty(item.getFormulaPojo().getIndividualDimensionNumberStringList())) {
                        return 0;
                    }
                    return item.getFormulaPojo().getIndividualDimensionNumberStringList().size();
                }).sum();
                tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("colspan", ObjUtils.getString(sumInt)));
                tdElementPojo.setValueString(ResManager.loadKDString("右等式适用范围", "RuleBatchUtils_3", "epm-eb-formplugin", new Object[0]));
            });
            // endregion
        });
        // endregion

        // region 表头2 右等式计算公式部分
        LambdaUtils.run(() -> {

            // Second header row: cells above the rule-info and left-range columns span down
            // through rowspan 2, so this row holds only one cell per right formula, showing the
            // formula text.
            ElementPojo trElementPojo = ElementUtils.create("tr").setElementPojoList(new ArrayList<>(16));
            // tr加入到thead
            theadElementPojo.getElementPojoList().add(trElementPojo);

            LambdaUtils.run(() -> {
                for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {

                    // Formulas without individual dimensions have no columns, so they get no title
                    // cell either.
                    if (CollectionUtils.isEmpty(ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList())) {
                        continue;
                    }

                    ElementPojo tdElementPojo = ElementUtils.create("th");

                    trElementPojo.getElementPojoList().add(tdElementPojo);
                    // The title spans as many columns as the formula has individual dimensions, to
                    // sit over its dimension names in the third row.
                    tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("colspan", ObjUtils.getString(ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList().size())));
                    tdElementPojo.setValueString(ruleBatchPlanFormulaPojo.getFormulaPojo().getValueString());
                }
            });
        });
        // endregion


        // region 表头3 编码 名称 状态 注释 {左右等式维度名称}
        LambdaUtils.run(() -> {

            // Third header row: code, name, status and note, then the left dimension names, then
            // the right dimension names in header order. The body cells from the loop below,
            // setLeftScope and setRightScope must follow exactly this order.
            ElementPojo trElementPojo = ElementUtils.create("tr").setElementPojoList(new ArrayList<>(16));
            // tr加入到thead
            theadElementPojo.getElementPojoList().add(trElementPojo);

            LambdaUtils.run(() -> {
                // The code header is a th with child spans so that the label and the red asterisk
                // can be styled separately.
                ElementPojo tdElementPojo = ElementUtils.create("th").setElementPojoList(new ArrayList<>(16));
                trElementPojo.getElementPojoList().add(tdElementPojo);

                // region 编码*
                LambdaUtils.run(() -> {
                    // Code is sticky at 80px, under the rule-info heading that starts at the same
                    // offset.
                    tdElementPojo.setClassStringList(Lists.newArrayList("fixed_column"));
                    tdElementPojo.setStylePojo(new StylePojo().setLeftString("80px"));
                    ElementPojo elementPojo = ElementUtils.create("span");
                    tdElementPojo.getElementPojoList().add(elementPojo);
                    elementPojo.setValueString(ResManager.loadKDString("编码", "RuleBatchUtils_4", "epm-eb-formplugin", new Object[0]));
                });
                LambdaUtils.run(() -> {
                    ElementPojo elementPojo = ElementUtils.create("span");
                    tdElementPojo.getElementPojoList().add(elementPojo);
                    // The red asterisk marks code as required; the name header gets the same
                    // marker.
                    elementPojo.setStylePojo(new StylePojo().setColorString("red"));
                    elementPojo.setValueString("*");
                });
                // endregion

                // region 名称*
                LambdaUtils.run(() -> {
                    ElementPojo tdElementPojo2 = ElementUtils.create("th").setElementPojoList(new ArrayList<>(16));
                    trElementPojo.getElementPojoList().add(tdElementPojo2);

                    LambdaUtils.run(() -> {
                        tdElementPojo2.setClassStringList(Lists.newArrayList("fixed_column"));
                        // Name is sticky at 120px, to the right of the code column.
                        tdElementPojo2.setStylePojo(new StylePojo().setLeftString("120px"));

                        ElementPojo elementPojo = ElementUtils.create("span");
                        tdElementPojo2.getElementPojoList().add(elementPojo);
                        elementPojo.setValueString(ResManager.loadKDString("名称", "RuleBatchUtils_5", "epm-eb-formplugin", new Object[0]));
                    });
                    LambdaUtils.run(() -> {
                        ElementPojo elementPojo = ElementUtils.create("span");
                        tdElementPojo2.getElementPojoList().add(elementPojo);
                        elementPojo.setStylePojo(new StylePojo().setColorString("red"));
                        elementPojo.setValueString("*");
                    });
                });
                // endregion

                // region 状态
                LambdaUtils.run(() -> {
                    ElementPojo tdElementPojo2 = ElementUtils.create("th").setClassStringList(Lists.newArrayList("fixed_column"));
                    // Status is sticky at 160px.
                    tdElementPojo2.setStylePojo(new StylePojo().setLeftString("160px"));
                    trElementPojo.getElementPojoList().add(tdElementPojo2);
                    tdElementPojo2.setValueString(ResManager.loadKDString("状态", "RuleBatchUtils_6", "epm-eb-formplugin", new Object[0]));
                });
                // endregion

                // region 注释
                LambdaUtils.run(() -> {
                    ElementPojo tdElementPojo2 = ElementUtils.create("th").setClassStringList(Lists.newArrayList("fixed_column"));
                    // Note is sticky at 200px, the last of the four sticky info columns.
                    tdElementPojo2.setStylePojo(new StylePojo().setLeftString("200px"));
                    trElementPojo.getElementPojoList().add(tdElementPojo2);
                    tdElementPojo2.setValueString(ResManager.loadKDString("注释", "RuleBatchUtils_7", "epm-eb-formplugin", new Object[0]));
                });
                // endregion

                // region 左等式计算公式Number对应的名称
                LambdaUtils.run(() -> {
                    // One header cell per left scope of the header row, labelled with the
                    // dimension name from the model cache.
                    for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList()) {
                        ElementPojo tdElementPojo2 = ElementUtils.create("th");
                        trElementPojo.getElementPojoList().add(tdElementPojo2);

                        Dimension dimension = modelCacheHelper.getDimension(ruleBatchPlanScopePojo.getDimensionNumberString());
                        tdElementPojo2.setValueString(dimension.getName());
                    }
                });
                // endregion

                // region 右等式计算公式Number对应的名称
                LambdaUtils.run(() -> {
                    // Right dimension names are emitted only for formulas that have individual
                    // dimensions, in the same nested order as the title cells of the second row.
                    for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
                        if (CollectionUtils.isEmpty(ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList())) {
                            continue;
                        }
                        for (String dimensionNumberString : ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList()) {
                            ElementPojo tdElementPojo2 = ElementUtils.create("th");
                            trElementPojo.getElementPojoList().add(tdElementPojo2);

                            // The dimension is looked up by number in the model cache, the same
                            // lookup the left names use.
                            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);

                            tdElementPojo2.setValueString(dimension.getName());
                        }
                    }
                });
                // endregion
            });
        });
        // endregion


        // endregion


        // region 表体
        LambdaUtils.run(() -> {
            // An empty row list leaves tbody empty while the three header rows still render.
            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }

            // region 范围枚举转换 {枚举name, RangeEnum}
            Map<String, RangeEnum> rangeEnumMap = Arrays.stream(RangeEnum.values()).collect(Collectors.toMap(item -> item.name(), item -> item));
            // endregion

            for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {

                // One tr per plan row; its cells are appended in the header's column order.
                ElementPojo trElementPojo = ElementUtils.create("tr").setElementPojoList(new ArrayList<>(16));
                tbodyElementPojo.getElementPojoList().add(trElementPojo);


                // region 是否勾选
                LambdaUtils.run(() -> {
                    ElementPojo tdElementPojo = ElementUtils.create("td").setClassStringList(Lists.newArrayList("fixed_column"));
                    trElementPojo.getElementPojoList().add(tdElementPojo);
                    ElementPojo inputElementPojo = ElementUtils.create("input");
                    // The checkbox value is the row id; getSelectRowIdStringList collects the
                    // checked values from the event arguments later.
                    Map<String, String> attributeMap = MapPlusUtils.getStringMap("type", "checkbox", "value", ruleBatchPlanRowPojo.getIdString());
                    // The row shows as checked when its id is in the plan's selected-row list, so
                    // the selection survives a re-render.
                    if (CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getSelectRowIdStringList())
                            && ruleBatchPlanPojo.getSelectRowIdStringList().contains(ruleBatchPlanRowPojo.getIdString())) {
                        attributeMap.put("checked", "true");
                    }
                    inputElementPojo.setAttributeMap(attributeMap);
                    inputElementPojo.setSingleBoolean(true);
                    tdElementPojo.setElementPojoList(Lists.newArrayList(inputElementPojo));
                });
                // endregion

                // region 序号
                LambdaUtils.run(() -> {
                    ElementPojo tdElementPojo = ElementUtils.create("td").setClassStringList(Lists.newArrayList("fixed_column")).setStylePojo(new StylePojo().setLeftString("40px"));
                    trElementPojo.getElementPojoList().add(tdElementPojo);
                    // Shows the order number assigned at the top of this method from the row's
                    // list position.
                    tdElementPojo.setValueString(ObjUtils.getString(ruleBatchPlanRowPojo.getOrderLong()));
                });
                // endregion

                // region 编码 名称 状态 注释
                LambdaUtils.run(() -> {

                    // The four info columns are handled in a fixed order that matches the third
                    // header row.
                    ArrayList<String> ruleBatchTypeStringList = Lists.newArrayList("rule_batch_rule_info_number",
                            "rule_batch_rule_info_name",
                            "rule_batch_rule_info_status",
                            "rule_batch_rule_info_note");

                    for (String ruleBatchTypeString : ruleBatchTypeStringList) {
                        // Each info cell gets its own td; the text div and an optional icon are
                        // added as children below.
                        ElementPojo tdElementPojo = ElementUtils.create("td").setElementPojoList(new ArrayList<>(16));
                        trElementPojo.getElementPojoList().add(tdElementPojo);

                        LambdaUtils.run(() -> {

                            // The inline-block div holds the text, so that an edit icon can sit
                            // beside it in the same cell.
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo().setStylePojo(new StylePojo().setDisplayString("inline-block"));

                            tdElementPojo.getElementPojoList().add(elementPojo);

                            // 编码
                            if ("rule_batch_rule_info_number".equals(ruleBatchTypeString)) {
                                // The code cell is sticky at 80px, the same offset as its header.
                                tdElementPojo.setClassStringList(Lists.newArrayList("fixed_column")).setStylePojo(new StylePojo().setLeftString("80px"));

                                // The code is shown as a link; a click sends edit_rule_batch_cell
                                // with the row id and the type rule_batch_rule_info_number.
                                elementPojo.setClassStringList(Lists.newArrayList("link-color", "link-color-hover", "link-color-active", "cursor_pointer"));
                                elementPojo.setValueString(ruleBatchPlanRowPojo.getNumberString());

                                LambdaUtils.run(() -> {
                                    EventPojo eventPojo1 = new EventPojo();
                                    eventPojo1.setPageIdString(ruleBatchPlanPojo.getPageIdString());
                                    eventPojo1.setCustomControlKeyString("rulebatch_customcontrolap");
                                    eventPojo1.setPreventDefaultBoolean(true);
                                    eventPojo1.setMethodNameString("windowFrontMethodProxy");

                                    EvalPojo evalPojo1 = new EvalPojo();
                                    // region 规则批量维护行和类型
                                    RuleBatchCellPojo ruleBatchCellPojo1 = new RuleBatchCellPojo();
                                    // The descriptor names the row and the column type, which the
                                    // page handler needs to find which cell was clicked.
                                    ruleBatchCellPojo1.setRowIdString(ruleBatchPlanRowPojo.getIdString());
                                    ruleBatchCellPojo1.setTypeString(ruleBatchTypeString);
                                    // endregion
                                    List<String> evalStringList1 = new ArrayList<>(1);
                                    // Same script format as the select-all box, but the descriptor
                                    // here carries a row id.
                                    evalStringList1.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', '{}', '{}', '{}', $('#{}').width(), '{}', $('#{}').height()));",
                                            "edit_rule_batch_cell", "ruleBatchCellPojo",
                                            StrUtils.getBase64EncodeString(JsonUtils.getJsonString(ruleBatchCellPojo1)),
                                            "width", commonComponentIdString, "height", commonComponentIdString));

                                    evalPojo1.setEvalStringList(evalStringList1);
                                    eventPojo1.setEvalPojo(evalPojo1);
                                    elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo1)));
                                });
                            } else if ("rule_batch_rule_info_name".equals(ruleBatchTypeString)) {
                                // 名称
                                tdElementPojo.setClassStringList(Lists.newArrayList("fixed_column")).setStylePojo(new StylePojo().setLeftString("120px"));
                                // Name cell: sticky at 120px, showing the row's name.
                                elementPojo.setValueString(ruleBatchPlanRowPojo.getNameString());
                            } else if ("rule_batch_rule_info_status".equals(ruleBatchTypeString)) {
                                // 状态
                                tdElementPojo.setClassStringList(Lists.newArrayList("fixed_column")).setStylePojo(new StylePojo().setLeftString("160px"));
                                // 已发布，未发布
                                if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
                                    elementPojo.setValueString(ResManager.loadKDString("发布", "RuleBatchPlugin_9", "epm-eb-formplugin", new Object[0]));
                                } else {
                                    elementPojo.setValueString(ResManager.loadKDString("未发布", "RuleBatchPlugin_8", "epm-eb-formplugin", new Object[0]));
                                }

                            } else if ("rule_batch_rule_info_note".equals(ruleBatchTypeString)) {
                                // 注释
                                tdElementPojo.setClassStringList(Lists.newArrayList("fixed_column")).setStylePojo(new StylePojo().setLeftString("200px"));
                                // Note cell: sticky at 200px, showing the row's note.
                                elementPojo.setValueString(ruleBatchPlanRowPojo.getNoteString());
                            }
                        });
                        // 编码、状态列以及已发布的行不加图标
                        if ("rule_batch_rule_info_number".equals(ruleBatchTypeString)
                                || "rule_batch_rule_info_status".equals(ruleBatchTypeString)
                                || Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
                            continue;
                        }

                        ElementPojo elementPojo = ElementUtils.create("i");
                        // The name and note cells get an edit icon.
                        if ("rule_batch_rule_info_name".equals(ruleBatchTypeString)
                                || "rule_batch_rule_info_note".equals(ruleBatchTypeString)) {
                            // 名称和注释
                            elementPojo.setClassStringList(Lists.newArrayList("el-icon-edit", "link-color-hover", "link-color-active"));
                        } else {
                            // 查看内容
                            elementPojo.setClassStringList(Lists.newArrayList("el-icon-search", "link-color-hover", "link-color-active"));
                        }

                        // The icon is added after the text div, so it renders to the right of the
                        // value.
                        tdElementPojo.getElementPojoList().add(elementPojo);

                        // The icon's click sends edit_rule_batch_cell with the row id and column
                        // type, the same payload format as the code link.
                        EventPojo eventPojo = new EventPojo();
                        eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
                        eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
                        eventPojo.setPreventDefaultBoolean(true);
                        eventPojo.setMethodNameString("windowFrontMethodProxy");

                        EvalPojo evalPojo = new EvalPojo();
                        // region 规则批量维护行和类型
                        RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();
                        ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
                        ruleBatchCellPojo.setTypeString(ruleBatchTypeString);
                        // endregion
                        List<String> evalStringList = new ArrayList<>(1);
                        evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', '{}', '{}', '{}', $('#{}').width(), '{}', $('#{}').height()));",
                                "edit_rule_batch_cell", "ruleBatchCellPojo",
                                StrUtils.getBase64EncodeString(JsonUtils.getJsonString(ruleBatchCellPojo)),
                                "width", commonComponentIdString, "height", commonComponentIdString));

                        evalPojo.setEvalStringList(evalStringList);
                        eventPojo.setEvalPojo(evalPojo);
                        elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
                    }
                });
                // endregion

                // region 左等式范围值
                setLeftScope(ruleBatchPlanPojo, modelCacheHelper, viewMap, commonComponentIdString, rangeEnumMap, ruleBatchPlanRowPojo, trElementPojo);
                // endregion

                // region 右等式范围值
                setRightScope(ruleBatchPlanPojo, modelCacheHelper, viewMap, commonComponentIdString, headRightRuleBatchPlanFormulaPojoList, ruleBatchPlanRowPojo, trElementPojo);
                // endregion
            }
        });

        // endregion


        // 外层DIV包裹表格
        return ElementUtils.createDivElementPojo().setStylePojo(new StylePojo().setOverflowString("auto").setResizeString("both").setBackgroundColorString("white"))
                .setElementPojoList(Lists.newArrayList(tableElementPojo));
    }

    /**
     * Appends to one body row a td for each individual dimension of every right formula, in header
     * order, so the cells line up with the third header row even when the row lacks that formula
     * or scope. Row data is matched to the header by formula uuid and then by dimension number;
     * when nothing matches, the cell is empty. A filled cell shows the member names joined by
     * commas, followed by a red clear icon and a search icon unless the row is published.
     */
    public static void setRightScope(RuleBatchPlanPojo ruleBatchPlanPojo,
                                     IModelCacheHelper modelCacheHelper,
                                     Map<String, Long> viewMap,
                                     String commonComponentIdString,
                                     List<RuleBatchPlanFormulaPojo> headRightRuleBatchPlanFormulaPojoList,
                                     RuleBatchPlanRowPojo ruleBatchPlanRowPojo,
                                     ElementPojo trElementPojo) {
        // Indexes the row's right formulas by uuid; Collectors.toMap throws on a duplicate key, so
        // a row must hold each formula only once.
        final Map<String, RuleBatchPlanFormulaPojo> ruleBatchPlanFormulaPojoMap = LambdaUtils.get(() -> {
            List<RuleBatchPlanFormulaPojo> rowRightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
            if (CollectionUtils.isEmpty(rowRightRuleBatchPlanFormulaPojoList)) {
                return Collections.emptyMap();
            } else {
                // The uuid comes from the formula copied from the template, which is what links a
                // row formula to its header formula.
                return rowRightRuleBatchPlanFormulaPojoList.stream().collect(Collectors.toMap(item -> item.getFormulaPojo().getUuidString(), item -> item));
            }
        });
        // Header formulas set the order of the columns; row formulas are only looked up.
        for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
            Map<String, RuleBatchPlanScopePojo> ruleBatchPlanScopePojoMap = LambdaUtils.get(() -> {
                // If the row has no entry for this formula, an empty map makes every cell of the
                // formula blank.
                RuleBatchPlanFormulaPojo rowRuleBatchPlanFormulaPojo = ruleBatchPlanFormulaPojoMap.get(ruleBatchPlanFormulaPojo.getFormulaPojo().getUuidString());
                if (rowRuleBatchPlanFormulaPojo == null) {
                    return Collections.emptyMap();
                } else {
                    // Scopes keyed by dimension number; a duplicate dimension inside one formula
                    // makes toMap throw.
                    return rowRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().stream().collect(Collectors.toMap(item -> item.getDimensionNumberString(), item -> item));
                }
            });
            FormulaPojo formulaPojo = ruleBatchPlanFormulaPojo.getFormulaPojo();
            // No individual dimensions means no column, matching the second and third header rows.
            if (CollectionUtils.isEmpty(formulaPojo.getIndividualDimensionNumberStringList())) {
                continue;
            }
            for (String individualDimensionNumberString : formulaPojo.getIndividualDimensionNumberStringList()) {
                // A null scope means the row has no value for this dimension yet; the cell is
                // still created so the columns stay aligned.
                RuleBatchPlanScopePojo ruleBatchPlanScopePojo = ruleBatchPlanScopePojoMap.get(individualDimensionNumberString);
                //构建td结构
                ElementPojo tdElementPojo = ElementUtils.create("td");
                trElementPojo.getElementPojoList().add(tdElementPojo);
                tdElementPojo.setElementPojoList(new ArrayList<>(2));
                //构建显示成员div
                {
                    //作用域成员
                    ElementPojo memberElementPojo = ElementUtils.createDivElementPojo().setStylePojo(new StylePojo().setDisplayString("inline-block"));
                    // The member div is added even when empty, so every cell has the same
                    // structure.
                    tdElementPojo.getElementPojoList().add(memberElementPojo);
                    LambdaUtils.run(() -> {
                        if (ruleBatchPlanScopePojo == null) {
                            return;
                        }
                        List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                        if (CollectionUtils.isEmpty(memberPojoList)) {
                            return;
                        }
                        // The right side shows names without a range suffix, unlike the left side,
                        // which appends the range name.
                        String valueString = memberPojoList.stream().map(item -> {
                            //判断是否为变量，如果为变量，直接显示变量名称
                            if (Boolean.TRUE.equals(item.getVariableBoolean())) {
                                // Variables keep the stored display name, because they do not
                                // resolve to a fixed member.
                                return item.getMemberNameString();
                            }
                            // Property values show their stored name; other members are looked up
                            // by number in the business model's view of the dimension.
                            if (Boolean.TRUE.equals(item.getPropBoolean())) {
                                return item.getMemberNameString();
                            } else {
                                Member member = modelCacheHelper.getMember(individualDimensionNumberString, viewMap.get(individualDimensionNumberString), item.getMemberNumberString());
                                return member.getName();
                            }
                        }).collect(Collectors.joining(","));
                        // The member div holds the text and, for editable rows, the clear icon.
                        memberElementPojo.setElementPojoList(new ArrayList<>(2));
                        //创建内容
                        memberElementPojo.getElementPojoList().add(ElementUtils.createDivElementPojo().setStylePojo(new StylePojo().setDisplayString("inline-block")).setValueString(valueString));
                        //只读模式
                        LambdaUtils.run(() -> {
                            // Published rows get no clear icon.
                            if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
                                return;
                            }
                            //辅助键删除
                            ElementPojo elementPojo = ElementUtils.create("i").setStylePojo(new StylePojo().setColorString("red"));
                            elementPojo.setClassStringList(Lists.newArrayList("el-icon-circle-close", "cursor_pointer"));
                            memberElementPojo.getElementPojoList().add(elementPojo);
                            EventPojo eventPojo = new EventPojo();
                            eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
                            eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
                            eventPojo.setPreventDefaultBoolean(true);
                            eventPojo.setMethodNameString("windowFrontMethodProxy");
                            EvalPojo evalPojo = new EvalPojo();
                            RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();
                            ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
                            // The descriptor carries row id, side type, formula uuid (as the
                            // unique key) and dimension number, so the handler can find the exact
                            // scope to clear.
                            ruleBatchCellPojo.setTypeString("rule_batch_rule_right_scope");
                            ruleBatchCellPojo.setUniqueKeyString(formulaPojo.getUuidString());
                            ruleBatchCellPojo.setDimensionNumberString(individualDimensionNumberString);
                            List<String> evalStringList = new ArrayList<>(1);
                            // Sends delete_rule_batch_cell_content, unlike the search icon, which
                            // sends edit_rule_batch_cell.
                            evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', '{}', '{}', '{}', $('#{}').width(), '{}', $('#{}').height()));", "delete_rule_batch_cell_content", "ruleBatchCellPojo", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(ruleBatchCellPojo)), "width", commonComponentIdString, "height", commonComponentIdString));
                            evalPojo.setEvalStringList(evalStringList);
                            eventPojo.setEvalPojo(evalPojo);
                            elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
                        });
                    });
                }
                //只读模式
                if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
                    // Published rows also get no search icon, so the whole cell is read-only.
                    continue;
                }
                //辅助键
                LambdaUtils.run(() -> {
                    // The search icon sends the same descriptor as the clear icon, with the event
                    // edit_rule_batch_cell.
                    ElementPojo elementPojo = ElementUtils.create("i");
                    elementPojo.setClassStringList(Lists.newArrayList("el-icon-search", "link-color-hover", "link-color-active", "cursor_pointer"));
                    tdElementPojo.getElementPojoList().add(elementPojo);
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
                    eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
                    eventPojo.setPreventDefaultBoolean(true);
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    EvalPojo evalPojo = new EvalPojo();
                    RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();
                    ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
                    ruleBatchCellPojo.setTypeString("rule_batch_rule_right_scope");
                    ruleBatchCellPojo.setUniqueKeyString(formulaPojo.getUuidString());
                    ruleBatchCellPojo.setDimensionNumberString(individualDimensionNumberString);
                    List<String> evalStringList = new ArrayList<>(1);
                    evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', '{}', '{}', '{}', $('#{}').width(), '{}', $('#{}').height()));", "edit_rule_batch_cell", "ruleBatchCellPojo", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(ruleBatchCellPojo)), "width", commonComponentIdString, "height", commonComponentIdString));
                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
                });
            }
        }
    }

    /**
     * Appends to one body row a td per individual range dimension of the template, in template
     * order. Row scopes are matched by dimension number; when there is none, the cell holds only
     * an empty inline div, so the column still exists. Values are shown as name.rangeName joined
     * by commas: member East with range ONLY shows "East." followed by ONLY's display name. Unless
     * the row is published, a clear icon and a search icon are added, both carrying the type
     * rule_batch_rule_left_scope.
     */
    public static void setLeftScope(RuleBatchPlanPojo ruleBatchPlanPojo,
                                    IModelCacheHelper modelCacheHelper,
                                    Map<String, Long> viewMap,
                                    String commonComponentIdString,
                                    Map<String, RangeEnum> rangeEnumMap,
                                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo,
                                    ElementPojo trElementPojo) {
        // A row with no left formula gives an empty map and blank cells; toMap throws if two
        // scopes share a dimension number.
        final Map<String, RuleBatchPlanScopePojo> ruleBatchPlanScopePojoMap = LambdaUtils.get(() -> {
            RuleBatchPlanFormulaPojo rowLeftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
            if (rowLeftRuleBatchPlanFormulaPojo == null) {
                return Collections.emptyMap();
            } else {
                return rowLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().stream().collect(Collectors.toMap(item -> item.getDimensionNumberString(), item -> item));
            }
        });
        // Iterates the template's individual ranges, the list the header's left scopes were
        // derived from, so the cells match the header columns.
        for (RuleRangePojo individualRuleRangePojo : ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIndividualRuleRangePojoList()) {
            RuleBatchPlanScopePojo ruleBatchPlanScopePojo = ruleBatchPlanScopePojoMap.get(individualRuleRangePojo.getNumberString());
            //构建td结构
            ElementPojo tdElementPojo = ElementUtils.create("td").setElementPojoList(new ArrayList<>(16));
            // Each cell gets its own child list, holding the member div and optionally the search
            // icon.
            trElementPojo.getElementPojoList().add(tdElementPojo);
            //构建显示成员div
            LambdaUtils.run(() -> {
                //作用域成员
                ElementPojo memberElementPojo = ElementUtils.createDivElementPojo().setStylePojo(new StylePojo().setDisplayString("inline-block")).setElementPojoList(new ArrayList<>(16));
                // The member div is added before the null checks, so even empty cells keep the
                // same structure.
                tdElementPojo.getElementPojoList().add(memberElementPojo);
                //显示成员
                if (ruleBatchPlanScopePojo == null) {
                    // No scope for this dimension leaves the cell empty.
                    return;
                }
                List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                if (CollectionUtils.isEmpty(memberPojoList)) {
                    return;
                }
                // The display string joins all members of the scope with commas.
                final String valueString = memberPojoList.stream().map(item -> {
                    if (Boolean.TRUE.equals(item.getPropBoolean())) {
                        // The range is looked up in rangeEnumMap by the stored enum name.
                        RangeEnum rangeEnum = rangeEnumMap.get(item.getRangeString());
                        return item.getMemberNameString() + "." + rangeEnum.getName();
                    } else {
                        RangeEnum rangeEnum = rangeEnumMap.get(item.getRangeString());
                        //判断是否为变量，如果为变量，直接显示变量名称
                        if (Boolean.TRUE.equals(item.getVariableBoolean())) {
                            // Variables show their stored name with the range suffix and need no
                            // member lookup.
                            String name = item.getMemberNameString() + "." + rangeEnum.getName();
                            return name;
                        } else {
                            // Plain members are resolved by number through the business model's
                            // view of this dimension.
                            Member member = modelCacheHelper.getMember(individualRuleRangePojo.getNumberString(), viewMap.get(individualRuleRangePojo.getNumberString()), item.getMemberNumberString());
                            return member.getName() + "." + rangeEnum.getName();
                        }
                    }
                }).collect(Collectors.joining(","));
                //创建内容
                memberElementPojo.getElementPojoList().add(ElementUtils.createDivElementPojo().setStylePojo(new StylePojo().setDisplayString("inline-block")).setValueString(valueString));
                //只读模式
                LambdaUtils.run(() -> {
                    // Published rows get no clear icon.
                    if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
                        return;
                    }
                    ElementPojo elementPojo = ElementUtils.create("i").setStylePojo(new StylePojo().setColorString("red"));
                    elementPojo.setClassStringList(Lists.newArrayList("el-icon-circle-close", "cursor_pointer"));
                    memberElementPojo.getElementPojoList().add(elementPojo);
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
                    eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
                    eventPojo.setPreventDefaultBoolean(true);
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    EvalPojo evalPojo = new EvalPojo();
                    RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();
                    ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
                    // No uuid is needed because the left side has only one formula; row id, side
                    // type and dimension number identify the scope.
                    ruleBatchCellPojo.setTypeString("rule_batch_rule_left_scope");
                    ruleBatchCellPojo.setDimensionNumberString(individualRuleRangePojo.getNumberString());
                    List<String> evalStringList = new ArrayList<>(1);
                    // The red icon sends delete_rule_batch_cell_content for this scope.
                    evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', '{}', '{}', '{}', $('#{}').width(), '{}', $('#{}').height()));", "delete_rule_batch_cell_content", "ruleBatchCellPojo", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(ruleBatchCellPojo)), "width", commonComponentIdString, "height", commonComponentIdString));
                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
                });
            });
            //只读模式
            if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
                // Published rows get no search icon either.
                continue;
            }

            //辅助键
            {
                // The search icon sends edit_rule_batch_cell with the same descriptor fields as
                // the clear icon.
                ElementPojo elementPojo = ElementUtils.create("i");
                elementPojo.setClassStringList(Lists.newArrayList("el-icon-search", "link-color-hover", "link-color-active"));
                tdElementPojo.getElementPojoList().add(elementPojo);
                EventPojo eventPojo = new EventPojo();
                eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
                eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
                eventPojo.setPreventDefaultBoolean(true);
                eventPojo.setMethodNameString("windowFrontMethodProxy");
                EvalPojo evalPojo = new EvalPojo();
                RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();
                ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
                ruleBatchCellPojo.setTypeString("rule_batch_rule_left_scope");
                ruleBatchCellPojo.setDimensionNumberString(individualRuleRangePojo.getNumberString());
                List<String> evalStringList = new ArrayList<>(1);
                evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', '{}', '{}', '{}', $('#{}').width(), '{}', $('#{}').height()));", "edit_rule_batch_cell", "ruleBatchCellPojo", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(ruleBatchCellPojo)), "width", commonComponentIdString, "height", commonComponentIdString));
                evalPojo.setEvalStringList(evalStringList);
                eventPojo.setEvalPojo(evalPojo);
                elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
            }
        }
    }

    /**
     * 获取维度成员
     */
    public static List<MemberPojo> getMemberPojoList(Object returnData, String dimensionNumberString, Long modelIdLong, Long businessModelIdLong) {
        // Converts the value returned by a member picker into MemberPojo entries. The metric
        // dimension returns a ListSelectedRowCollection, and only its first row is used; other
        // dimensions return DynamicObject rows carrying number, name, scope, type and mid.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // The view map of the business model decides which view each dimension's members are read
        // from.
        final Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
        // Picker rows carry the range as an integer index, while MemberPojo stores the enum name,
        // so this map converts from index to enum.
        Map<Integer, RangeEnum> rangeEnumMap = Arrays.stream(RangeEnum.values()).collect(Collectors.toMap(rangeEnum1 -> rangeEnum1.getIndex(), rangeEnum1 -> rangeEnum1));
        MemberPojo memberPojo;
        //选择的是度量维度，将度量维度作为选中的成员
        if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)) {
            // For metric, only the first selected row is read.
            ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) returnData).get(0);
            // The member id comes from the row's "memberid" data entry and is converted to Long.
            Long memberidLong = Convert.toLong(listSelectedRow.getDataMap().get("memberid"));
            // The member is looked up by id through the business model's metric view.
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), viewMap.get(SysDimensionEnum.Metric.getNumber()), memberidLong);
            // Index strings of the three metric data types (currency, nonmonetary, rate) that may
            // be chosen.
            List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE).map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());
            //度量维度仅支持货币、数值、百分比
            Map<String, String> propertieMap = member.getProperties();
            // A member with no properties, or with a datatype outside the three allowed types, is
            // rejected with a KDBizException, which cancels the whole selection.
            if (MapUtils.isEmpty(propertieMap) ||
                    !metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
                throw new KDBizException(ResManager.loadKDString("度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。", "RuleErrorInfo_17", "epm-eb-formplugin", new Object[0]));
            }

            memberPojo = new MemberPojo();
            memberPojo.setMemberNumberString(member.getNumber());
            memberPojo.setMemberNameString(member.getName());
            // A metric member always gets range ONLY, whatever the picker returned.
            memberPojo.setRangeString(RangeEnum.ONLY.name());
            return Lists.newArrayList(memberPojo);
        }
        // For all other dimensions the return value is treated as a DynamicObjectCollection; an
        // empty collection yields an empty list, not null.
        DynamicObjectCollection memberDynamicObjectCollection = (DynamicObjectCollection) returnData;
        List<MemberPojo> memberPojoList = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(memberDynamicObjectCollection)) {
            return memberPojoList;
        }
        // The property cache resolves property value ids of attribute-type picker rows.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);
        for (DynamicObject memberDynamicObject : memberDynamicObjectCollection) {
            memberPojo = new MemberPojo();
            memberPojo.setMemberNumberString(memberDynamicObject.getString("number"));
            memberPojo.setMemberNameString(memberDynamicObject.getString("name"));
            // The scope index of the row is converted to its enum, and the name is stored.
            RangeEnum rangeEnum = rangeEnumMap.get(memberDynamicObject.getInt("scope"));
            memberPojo.setRangeString(rangeEnum.name());
            //处理特殊的属性成员
            String typeString = memberDynamicObject.getString("type");
            // For property-type rows, mid is a property value id. If the value or its owning
            // property is missing from the cache, continue skips the add, so the row is dropped.
            if (RangeF7PropertyCataEnum.Property.getIndex().equals(typeString)) {
                memberPojo.setPropBoolean(true);
                // The property value id comes from mid.
                long propValueIdLong = memberDynamicObject.getLong("mid");
                CustomPropertyValue customPropertyValue = memberPropCache.getPropertyValues().get(propValueIdLong);
                if (customPropertyValue == null) {
                    continue;
                }
                CustomProperty customProperty = customPropertyValue.getProp();
                if (customProperty == null) {
                    continue;
                }
                //属性成员范围固定为仅本身，并拼接维度!属性!属性值编码
                memberPojo.setRangeString(RangeEnum.ONLY.name());
                // The long number joins dimension, property number and value number with "!";
                // dimension Entity, property Region and value North give "Entity!Region!North".
                // MemberPropCache.getCustomPropertyValue resolves this key, and the export writes
                // it after a "#".
                memberPojo.setLongMemberNumberString(String.join("!", dimensionNumberString, customProperty.getNumber(), memberPojo.getMemberNumberString()));
            } else if (TemplateVarCommonUtil.checkIsVar(memberPojo.getMemberNumberString(), dimensionNumberString)) {
                memberPojo.setMemberIdLong(ObjUtils.getLong(memberDynamicObject.getString("mid")));
                memberPojo.setVariableBoolean(true);
            }
            // Plain members and variables always reach this point; property rows reach it only if
            // their value and property were found.
            memberPojoList.add(memberPojo);
        }
        return memberPojoList;
    }

    /**
     * Saves a plan. The template check and the plan check run first and throw before anything is
     * written. Then the eb_rulebatch header is created or updated, the relation rows are
     * rewritten, rules linked to the plan that no row references any more are deleted, and the
     * member references are rebuilt last.
     */
    public static void save(RuleBatchPlanPojo ruleBatchPlanPojo) {
        // Validates the template: left member, "=", individual dimensions, required metric and
        // account settings, and dataset coverage; see checkeTmplateRuleManageRowPojo.
        checkeTmplateRuleManageRowPojo(ruleBatchPlanPojo);
        // Validates the name and checks that the account members of the template and rows exist in
        // the plan's dataset.
        checkRuleBatchPlanPojo(ruleBatchPlanPojo);
        LambdaUtils.run(() -> {
            // One timestamp and one user id are shared by the creation and modification fields of
            // this save.
            Date nowDate = TimeServiceHelper.now();
            long currUserIdLong = RequestContext.get().getCurrUserId();
            // Whether a row with the plan id exists decides between loading the stored object,
            // which keeps createdate and creater, and creating a new one under the plan's
            // preassigned id with creation stamps.
            DynamicObject rulebatchDynamicObject = LambdaUtils.get(() -> {
                EbRulebatch ebRulebatch = OrmBuilder.clazz(EbRulebatch.class)
                        .field("fid")
                        .whereEqual("fid", ruleBatchPlanPojo.getIdLong())
                        .getTarget();
                if (ebRulebatch != null) {
                    return BusinessDataServiceHelper.loadSingle(
                            ruleBatchPlanPojo.getIdLong(),
                            EntityMetadataCache.getDataEntityType("eb_rulebatch"));
                }
                // A new header takes the id from the plan object rather than a generated one, so
                // relation rows and rules referring to that id stay valid.
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_rulebatch");
                dynamicObject.set("id", ruleBatchPlanPojo.getIdLong());
                dynamicObject.set("createdate", nowDate);
                dynamicObject.set("creater", currUserIdLong);
                return dynamicObject;
            });
            // Modification stamps and all editable fields are overwritten on every save.
            rulebatchDynamicObject.set("modifydate", nowDate);
            rulebatchDynamicObject.set("modifier", currUserIdLong);
            rulebatchDynamicObject.set("model", ruleBatchPlanPojo.getModelIdLong());
            rulebatchDynamicObject.set("bizctrlrange", ruleBatchPlanPojo.getBusinessModelIdLong());
            rulebatchDynamicObject.set("dataset", ruleBatchPlanPojo.getDatasetIdLong());
            rulebatchDynamicObject.set("number", ruleBatchPlanPojo.getNumberString());
            rulebatchDynamicObject.set("name", ruleBatchPlanPojo.getNameString());
            // The template is stored as JSON; getRuleBatchPlanPojo reads it back into a
            // RuleManageRowPojo with readValue.
            rulebatchDynamicObject.set("ruletemplate",
                    JsonUtils.getJsonString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo(), false, true));
            SaveServiceHelper.save(CollUtils.getArray(rulebatchDynamicObject));
        });
        LambdaUtils.run(() -> {
            // All relation rows of the plan are deleted first, and then rebuilt from the current
            // row list.
            DeleteServiceHelper.delete("eb_rulebatchrelation", CollUtils.getArray(
                    new QFilter("rulebatch", "=", ruleBatchPlanPojo.getIdLong())));
            // A plan without rows keeps no relation rows, and its rule cleanup below is skipped
            // too.
            if (CollectionUtils.isEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList())) {
                return;
            }
            // Relation ids stored for the plan at this point; a row whose id is found here is
            // loaded and updated instead of created.
            Map<Long, EbRulebatchrelation> ebRulebatchrelationMap = OrmBuilder
                    .clazz(EbRulebatchrelation.class)
                    .field("fid")
                    .whereEqual("frulebatch", ruleBatchPlanPojo.getIdLong())
                    .toLongRowMap("fid");
            // Rules already linked to this plan, keyed by id. A row's rule id is written to the
            // relation only if such a rule exists, so a row whose rule has not been generated yet
            // keeps rule unset.
            Map<Long, EbBizruleset> ebBizrulesetMap = OrmBuilder
                    .clazz(EbBizruleset.class)
                    .field("fid", "fstatus")
                    .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                    .whereEqual("frulebatch", ruleBatchPlanPojo.getIdLong())
                    .toLongRowMap("fid");
            DynamicObject[] rulebatchrelationDynamicObjectArray = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
                    .stream()
                    .map(item -> {
                        DynamicObject dynamicObject = LambdaUtils.get(() -> {
                            // The row id string becomes the relation's id, so the ids seen on the
                            // page and in the database are the same.
                            Long idLong = ObjUtils.getLong(item.getIdString());
                            if (ObjUtils.notNullOrZero(idLong) && ebRulebatchrelationMap.containsKey(idLong)) {
                                return BusinessDataServiceHelper.loadSingle(
                                        idLong,
                                        EntityMetadataCache.getDataEntityType("eb_rulebatchrelation")
                                );
                            }
                            // A new relation object takes the row's own id.
                            DynamicObject _dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_rulebatchrelation");
                            _dynamicObject.set("id", idLong);
                            return _dynamicObject;
                        });
                        dynamicObject.set("rulebatch", ruleBatchPlanPojo.getIdLong());
                        if (ebBizrulesetMap.containsKey(item.getRuleIdLong())) {
                            dynamicObject.set("rule", item.getRuleIdLong());
                        }
                        // The scope JSON is the whole row minus idString and ruleIdLong, which
                        // live in their own columns; getRuleBatchPlanPojo puts them back from
                        // those columns.
                        ObjectNode objectNode = (ObjectNode) JsonUtils.readTree(JsonUtils.getJsonString(item, false, true));
                        objectNode.remove("idString");
                        objectNode.remove("ruleIdLong");
                        dynamicObject.set("scope", objectNode.toString());
                        return dynamicObject;
                    })
                    .toArray(DynamicObject[]::new);
            // All relation objects of the plan are saved in one call.
            SaveServiceHelper.save(rulebatchrelationDynamicObjectArray);
            LambdaUtils.run(() -> {
                // Rule ids referenced by the current rows. Rules of this plan outside that set are
                // deleted; with rows for rules 1 and 2 while the database links 1, 2 and 3, rule 3
                // is removed through RuleUtils.deleteRule.
                Set<Long> ruleIdLongSet = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
                        .stream()
                        .map(item -> item.getRuleIdLong())
                        .collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                    return;
                }
                // Queries rules by plan id only, excluding the ones the rows reference.
                Set<Long> extraRuleIdLongSet = OrmBuilder
                        .clazz(EbBizruleset.class)
                        .field("fid")
                        .whereEqual("frulebatch", ruleBatchPlanPojo.getIdLong())
                        .whereNotIn("fid", ruleIdLongSet)
                        .toRowList()
                        .stream()
                        .map(item -> item.getIdLong())
                        .collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(extraRuleIdLongSet)) {
                    return;
                }
                // Deletes the rules that belonged to removed rows, within the plan's model.
                RuleUtils.deleteRule(ruleBatchPlanPojo.getModelIdLong(), extraRuleIdLongSet);
            });
        });
        // Member references are rebuilt after the data is stored and outside the row block, so
        // they are refreshed even when the plan has no rows.
        createRuleBatchMemberReference(ruleBatchPlanPojo);
    }

    /**
     * Builds member reference records for every member in the scopes of one formula side. Property
     * members become ATTRIBUTEVALUE references by property value id. Variables become VARIABLE
     * references when the preloaded period variables hold one with this dimension and number.
     * Plain members become references by member id in the business model's view. Members that
     * cannot be resolved are skipped. Returns null, not an empty list, when the formula or its
     * scopes are absent; callers check with isNotEmpty.
     */
    public static List<MemberQuoteDao> getRuleBatchPlanFormulaPojoMemberQuoteDaoList(RuleBatchPlanPojo ruleBatchPlanPojo,
                                                                                     IModelCacheHelper modelCacheHelper,
                                                                                     List<EbPeriodvariable> ebPeriodvariableList,
                                                                                     Map<String, Long> viewMap,
                                                                                     RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo) {
        if (ruleBatchPlanFormulaPojo == null) {
            return null;
        }
        List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
        if (CollectionUtils.isEmpty(ruleBatchPlanScopePojoList)) {
            return null;
        }
        List<MemberQuoteDao> memberQuoteDaoList = new ArrayList<>(16);
        // The property cache resolves the "dimension!property!value" long numbers of property
        // members.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : ruleBatchPlanScopePojoList) {
            if (ruleBatchPlanScopePojo == null) {
                continue;
            }
            List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
            if (CollectionUtils.isEmpty(memberPojoList)) {
                continue;
            }
            // The dimension is resolved once per scope and used for all of its members.
            Dimension dimension = modelCacheHelper
                    .getDimension(ruleBatchPlanScopePojo.getDimensionNumberString());
            for (MemberPojo memberPojo : memberPojoList) {
                LambdaUtils.run(() -> {
                    if (Boolean.TRUE.equals(memberPojo.getPropBoolean())) {
                        // Property references are located through the long member number, not the
                        // short value number.
                        CustomPropertyValue customPropertyValue = MemberPropCache
                                .getCustomPropertyValue(memberPropCache, memberPojo.getLongMemberNumberString());
                        if (customPropertyValue == null) {
                            return;
                        }
                        // Property references pass 0 for the business model and dimension ids,
                        // while variable and member references carry real ids.
                        memberQuoteDaoList.add(
                                new MemberQuoteDao(ruleBatchPlanPojo.getModelIdLong(),
                                        0L,
                                        0L, customPropertyValue.getId(), MemberTypeEnum.ATTRIBUTEVALUE,
                                        MemberQuoteResourceEnum.RULE_BATCH, ruleBatchPlanPojo.getIdLong()));
                        return;
                    }
                    if (Boolean.TRUE.equals(memberPojo.getVariableBoolean())) {
                        // A variable matches when both its dimension id and its number are equal;
                        // variables of other dimensions with the same number are ignored.
                        EbPeriodvariable ebPeriodvariable = LambdaUtils
                                .getTarget(ebPeriodvariableList, item -> dimension.getId().equals(item.getDimensionidLong())
                                        && item.getNumberString().equals(memberPojo.getMemberNumberString()));
                        if (ebPeriodvariable == null) {
                            return;
                        }
                        memberQuoteDaoList.add(new MemberQuoteDao(ruleBatchPlanPojo.getModelIdLong(),
                                ruleBatchPlanPojo.getBusinessModelIdLong(), dimension.getId(), ebPeriodvariable.getIdLong(),
                                MemberTypeEnum.VARIABLE,
                                MemberQuoteResourceEnum.RULE_BATCH, ruleBatchPlanPojo.getIdLong()));
                        return;
                    }
                    // Plain members are looked up by number in the business model's view of the
                    // dimension.
                    Member member = modelCacheHelper.getMember(dimension.getNumber(),
                            viewMap.get(dimension.getNumber()), memberPojo.getMemberNumberString());
                    if (member == null) {
                        return;
                    }
                    // This constructor call passes no member type, unlike the property and
                    // variable branches.
                    memberQuoteDaoList.add(
                            new MemberQuoteDao(ruleBatchPlanPojo.getModelIdLong(),
                                    ruleBatchPlanPojo.getBusinessModelIdLong(),
                                    dimension.getId(), member.getId(),
                                    MemberQuoteResourceEnum.RULE_BATCH, ruleBatchPlanPojo.getIdLong()));
                });
            }
        }
        return memberQuoteDaoList;
    }

    /**
     * Rewrites only the relation rows whose ids are given: it deletes them by id and inserts new
     * objects with the same ids, the plan id, the rule id and the row JSON as scope. Here the
     * scope JSON keeps idString and ruleIdLong, and the rule is set without checking that it
     * exists.
     */
    public static void updateRuleBatchRelation(Long ruleBatchPlanIdLong, List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList) {
        if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
            return;
        }
        // Relation ids are the rows' id strings converted to Long.
        Set<Long> needUpdateRuleBatchRelationIdLongSet = ruleBatchPlanRowPojoList
                .stream()
                .map(item -> ObjUtils.getLong(item.getIdString()))
                .collect(Collectors.toSet());
        DeleteServiceHelper.delete("eb_rulebatchrelation",
                CollUtils.getArray(
                        new QFilter("id", "in", needUpdateRuleBatchRelationIdLongSet)));
        DynamicObject[] rulebatchrelationDynamicObjectArray = ruleBatchPlanRowPojoList
                .stream()
                .map(item -> {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_rulebatchrelation");
                    dynamicObject.set("id", ObjUtils.getLong(item.getIdString()));
                    dynamicObject.set("rulebatch", ruleBatchPlanIdLong);
                    dynamicObject.set("rule", item.getRuleIdLong());
                    // The whole row is serialized, including its id and rule id fields.
                    dynamicObject.set("scope", JsonUtils.getJsonString(item, false, true));
                    return dynamicObject;
                })
                .toArray(DynamicObject[]::new);
        SaveServiceHelper.save(rulebatchrelationDynamicObjectArray);
    }

    /**
     * Opens the rule batch plan form in a new main tab, in add-new status, and passes the open
     * parameters as JSON under the class name of OpenRuleBatchPojo. A model check runs first: a
     * missing model id or a missing account root member skips the check, while an account root
     * without children throws, so no form opens for such a model.
     */
    public static void open(IFormView currentFormView, OpenRuleBatchPojo openRuleBatchPojo) {
        if (currentFormView == null || openRuleBatchPojo == null) {
            return;
        }
        LambdaUtils.run(() -> {
            // Without a model id there is nothing to check, and the form still opens.
            if (ObjUtils.nullOrZero(openRuleBatchPojo.getModelIdLong())) {
                return;
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(openRuleBatchPojo.getModelIdLong());
            // The account root is looked up with the account dimension number used as the member
            // number.
            Member accountMember = modelCacheHelper
                    .getMember(SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Account.getNumber());
            if (accountMember == null) {
                return;
            }
            List<Member> accountChildrenMemberList = accountMember.getChildren();
            // The account dimension has no members below its root, so no rule can be built; the
            // error stops the form from opening.
            if (CollectionUtils.isEmpty(accountChildrenMemberList)) {
                throw new KDBizException(ResManager.loadKDString("选择的体系无科目成员", "RuleManagePlugin2_116",
                        "epm-eb-formplugin", new Object[0]));
            }
        });
        // The form parameters come after the check, so any exception above prevents the new tab.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_rule_batch_plan");
        formShowParameter.setParentPageId(currentFormView.getPageId());
        // ADDNEW status, because the page builds a new plan from the passed parameters.
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The receiving form reads the parameters back under the same key, the fully qualified
        // class name.
        formShowParameter.setCustomParam(OpenRuleBatchPojo.class.getName(),
                JsonUtils.getJsonString(openRuleBatchPojo));
        currentFormView.showForm(formShowParameter);
    }

    /**
     * Deletes plans: for each plan its rules are unpublished and deleted and its relation rows
     * removed, then all plan headers are deleted in one call. Published rules do not block
     * deletion here; deleteRuleBatchCheck performs that check.
     */
    public static void delete(Long modelIdLong, List<Long> ruleBatchIdLongList) {
        if (CollectionUtils.isEmpty(ruleBatchIdLongList)) {
            return;
        }
        // Rules and relations go before the headers, so no relation row is left pointing at a
        // deleted plan.
        for (Long ruleBatchIdLong : ruleBatchIdLongList) {
            deleteRuleBatchRelationByRuleBatch(modelIdLong, ruleBatchIdLong);
        }
        DeleteServiceHelper.delete("eb_rulebatch",
                CollUtils.getArray(
                        new QFilter("id", "in", ruleBatchIdLongList)));
    }

    /**
     * Published rules of the given plans in one model; frulebatch is read so callers can tell
     * which plan each rule belongs to.
     */
    public static List<EbBizruleset> getEnableEbBizrulesetList(Long modelIdLong, List<Long> ruleBatchIdLongList) {
        return OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fnumber", "frulebatch")
                .whereEqual("fmodel", modelIdLong)
                .whereIn("frulebatch", ruleBatchIdLongList)
                .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                .toRowList();
    }

    /**
     * Loads a plan for editing. Header fields and the template come from eb_rulebatch; each
     * relation becomes a row parsed from its scope JSON, with id and rule id put back from their
     * columns. Rows without a rule id get a new global id, so every row maps to a rule id before
     * save. A row is marked published only if its rule exists in the model with ENABLE status.
     * Rows are returned sorted by rule id.
     */
    public static RuleBatchPlanPojo getRuleBatchPlanPojo(Long ruleBatchIdLong) {
        RuleBatchPlanPojo ruleBatchPlanPojo = new RuleBatchPlanPojo();
        ruleBatchPlanPojo.setIdLong(ruleBatchIdLong);
        // Reads only the header columns that the editor needs; the id is already known from the
        // argument.
        EbRulebatch ebRulebatch = OrmBuilder.clazz(EbRulebatch.class)
                .field(
                        "fmodel",
                        "fbizctrlrange",
                        "fdataset",
                        "fnumber",
                        "fname",
                        "fruletemplate")
                .whereEqual("fid", ruleBatchIdLong)
                .getTarget();
        // The header must exist, since its fields are read without a null check.
        ruleBatchPlanPojo.setModelIdLong(ebRulebatch.getModelLong());
        ruleBatchPlanPojo.setBusinessModelIdLong(ebRulebatch.getBizctrlrangeLong());
        ruleBatchPlanPojo.setDatasetIdLong(ebRulebatch.getDatasetLong());
        ruleBatchPlanPojo.setNameString(ebRulebatch.getNameString());
        ruleBatchPlanPojo.setNumberString(ebRulebatch.getNumberString());
        // The template JSON written by save is read back into the template rule.
        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(JsonUtils.<RuleManageRowPojo>readValue(
                ebRulebatch.getRuletemplateString(),
                RuleManageRowPojo.class));
        // All columns of the relation rows are read, including the scope JSON and the rule id.
        List<EbRulebatchrelation> ebRulebatchrelationList = OrmBuilder
                .clazz(EbRulebatchrelation.class)
                .fieldAll()
                .whereEqual("frulebatch", ruleBatchIdLong)
                .toRowList();
        // A plan without relations returns without a header row; getTableElementPojo builds the
        // header lazily when it renders.
        if (CollectionUtils.isEmpty(ebRulebatchrelationList)) {
            return ruleBatchPlanPojo;
        }
        // The header is rebuilt from the stored template rather than read from storage.
        ruleBatchPlanPojo.setHeadRuleBatchPlanRowPojo(getHeadRuleBatchPlanRowPojo(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ebRulebatchrelationList.stream()
                .map(item -> {
                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo = JsonUtils
                            .readValue(item.getScopeString(), RuleBatchPlanRowPojo.class);
                    // The id and rule id were removed from the scope JSON by save, so they are
                    // taken from the relation's columns.
                    ruleBatchPlanRowPojo.setIdString(ObjUtils.getString(item.getIdLong()));
                    ruleBatchPlanRowPojo.setRuleIdLong(item.getRuleLong());
                    // A missing or zero rule id is replaced by a new global id, so the row can
                    // later be matched to the rule that is generated for it.
                    if (ObjUtils.nullOrZero(ruleBatchPlanRowPojo.getRuleIdLong())) {
                        ruleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
                    }
                    // Every row starts unpublished; the block below sets only rules that are
                    // really published to true.
                    ruleBatchPlanRowPojo.setEnableBoolean(false);
                    return ruleBatchPlanRowPojo;
                }).collect(Collectors.toList());
        // Looks up the status of the rules in one query and marks published rows.
        LambdaUtils.run(() -> {
            Set<Long> ruleIdLongSet = ruleBatchPlanRowPojoList.stream()
                    .map(item -> item.getRuleIdLong())
                    .filter(item -> ObjUtils.notNullOrZero(item))
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                return;
            }
            // Rules are filtered by model as well as by id, so rules from other models never count
            // as published.
            Map<Long, EbBizruleset> ebBizrulesetMap = OrmBuilder.clazz(EbBizruleset.class)
                    .field("fid", "fstatus")
                    .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                    .whereIn("fid", ruleIdLongSet)
                    .toLongRowMap("fid");
            if (MapUtils.isEmpty(ebBizrulesetMap)) {
                return;
            }
            // The list of published rule ids is created only when at least one linked rule exists.
            ruleBatchPlanPojo.setReleaseRuleIdLongList(new ArrayList<>(16));
            for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
                if (ObjUtils.nullOrZero(ruleBatchPlanRowPojo.getRuleIdLong())) {
                    continue;
                }
                EbBizruleset ebBizruleset = ebBizrulesetMap.get(ruleBatchPlanRowPojo.getRuleIdLong());
                if (ebBizruleset == null) {
                    continue;
                }
                // Only rules with ENABLE status count as published; rules in other states stay
                // editable.
                if (!EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(ebBizruleset.getStatusString())) {
                    continue;
                }
                // The flag drives read-only rendering in the table and the published label in the
                // status column.
                ruleBatchPlanRowPojo.setEnableBoolean(true);
                ruleBatchPlanPojo.getReleaseRuleIdLongList().add(ebBizruleset.getIdLong());
            }
        });
        // Sorted ascending by rule id, so rows come back in the same order on every load.
        List<RuleBatchPlanRowPojo> sortRleBatchPlanRowPojoList = ruleBatchPlanRowPojoList
                .stream()
                .sorted(Comparator.comparing(item -> item.getRuleIdLong()))
                .collect(Collectors.toList());
        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(sortRleBatchPlanRowPojoList);
        return ruleBatchPlanPojo;
    }

    /**
     * Expands plan rows into concrete rules. Each selected row gets a deep copy of the template
     * and takes the row's rule id, name, number, note, published flag and plan id.
     * updateApplicationScope then merges the row's left scopes into the common ranges, and
     * updateMemberScope merges its right scopes into the formulas' non-main members. A null or
     * empty needRuleIdLongList selects every row.
     */
    public static List<RuleManageRowPojo> getRuleManageRowPojoList(RuleBatchPlanPojo ruleBatchPlanPojo, List<Long> needRuleIdLongList) {
        // With filter ids given, only rows whose rule id is in the list are expanded.
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = LambdaUtils.get(() -> {
            if (CollectionUtils.isEmpty(needRuleIdLongList)) {
                return ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            }
            return ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
                    .stream()
                    .filter(item -> needRuleIdLongList.contains(item.getRuleIdLong()))
                    .collect(Collectors.toList());
        });
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ruleBatchPlanPojo.getBusinessModelIdLong());

        List<RuleManageRowPojo> ruleManageRowPojoList = new ArrayList<>(16);
        for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
            // A deep clone gives each rule its own template copy; the merges below change ranges
            // and formulas in place.
            RuleManageRowPojo ruleManageRowPojo = JsonUtils.deepClone(ruleBatchPlanPojo.getTemplateRuleManageRowPojo());
            ruleManageRowPojoList.add(ruleManageRowPojo);
            // The generated rule's id is the row's rule id, which save and getRuleBatchPlanPojo
            // keep linked through the relation rows.
            ruleManageRowPojo.setIdString(ObjUtils.getString(ruleBatchPlanRowPojo.getRuleIdLong()));
            ruleManageRowPojo.setNameString(ruleBatchPlanRowPojo.getNameString());
            ruleManageRowPojo.setNumberString(ruleBatchPlanRowPojo.getNumberString());
            // Boolean.TRUE.equals maps a null flag to false.
            ruleManageRowPojo.setEnableBoolean(Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean()));
            ruleManageRowPojo.setNoteString(ruleBatchPlanRowPojo.getNoteString());
            // The plan id is stored on the rule, so the rule can later be found as one generated
            // by a plan.
            ruleManageRowPojo.setRuleBatchIdString(ObjUtils.getString(ruleBatchPlanPojo.getIdLong()));
            // Generated rules are editable by default.
            ruleManageRowPojo.setReadOnlyBoolean(false);

            // 应用范围
            updateApplicationScope(ruleBatchPlanPojo, modelCacheHelper, viewMap, ruleBatchPlanRowPojo, ruleManageRowPojo);
            // 成员范围
            updateMemberScope(modelCacheHelper, viewMap, ruleBatchPlanRowPojo, ruleManageRowPojo);
        }
        return ruleManageRowPojoList;
    }

    /**
     * Merges a row's left scopes into the rule's common ranges, one dimension at a time. A
     * dimension that has no range yet gets a new one filled from the model cache; an existing
     * range keeps its members and gains the new ones, keyed by member number. The same number with
     * a different range throws. Scopes without members are skipped. The final list holds the
     * original ranges first, then the added ones, in insertion order.
     */
    public static void updateApplicationScope(RuleBatchPlanPojo ruleBatchPlanPojo,
                                              IModelCacheHelper modelCacheHelper,
                                              Map<String, Long> viewMap,
                                              RuleBatchPlanRowPojo ruleBatchPlanRowPojo,
                                              RuleManageRowPojo ruleManageRowPojo) {
        // Rows without a left side leave the template ranges unchanged.
        RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        if (leftRuleBatchPlanFormulaPojo == null) {
            return;
        }
        List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
        if (CollectionUtils.isEmpty(ruleBatchPlanScopePojoList)) {
            return;
        }
        // A null range list is replaced by a new list stored on the rule, so the merge has
        // something to work on.
        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        if (ruleRangePojoList == null) {
            ruleRangePojoList = new ArrayList<>(16);
            ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
        }
        // A LinkedHashMap keyed by dimension number keeps the original range order and lets new
        // ranges be added at the end.
        LinkedHashMap<String, RuleRangePojo> rangePojoLinkedHashMap = ruleRangePojoList.stream()
                .collect(LambdaUtils.toLinkedHashMap(item -> item.getNumberString(),
                        item -> item));
        // The property cache is loaded once per call, not once per member.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : ruleBatchPlanScopePojoList) {
            List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
            if (CollectionUtils.isEmpty(memberPojoList)) {
                continue;
            }
            // Looks up the range of this scope's dimension among the common ranges.
            RuleRangePojo ruleRangePojo = rangePojoLinkedHashMap.get(ruleBatchPlanScopePojo.getDimensionNumberString());
            // A missing range is created with the dimension's number, name and id from the model
            // cache.
            if (ruleRangePojo == null) {
                ruleRangePojo = new RuleRangePojo();
                ruleRangePojo.setNumberString(ruleBatchPlanScopePojo.getDimensionNumberString());
                Dimension dimension = modelCacheHelper.getDimension(ruleRangePojo.getNumberString());
                ruleRangePojo.setNameString(dimension.getName());
                ruleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
                rangePojoLinkedHashMap.put(ruleBatchPlanScopePojo.getDimensionNumberString(), ruleRangePojo);
            }

            // Each MemberPojo becomes a RuleRangMemberPojo. The range enum name goes to
            // rangEnumNumberString, its display name to rangEnumNameString, and its index, as
            // text, to scopeString.
            List<RuleRangMemberPojo> createRuleRangMemberPojoList = memberPojoList.stream()
                    .map(item -> {
                        // Variables keep their stored number and name and are not resolved against
                        // members.
                        if (Boolean.TRUE.equals(item.getVariableBoolean())) { //系统变量
                            RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
                            ruleRangMemberPojo.setVariable(true);
                            ruleRangMemberPojo.setNameString(item.getMemberNameString());
                            ruleRangMemberPojo.setNumberString(item.getMemberNumberString());
                            ruleRangMemberPojo.setRangEnumNumberString(item.getRangeString());
                            RangeEnum rangeEnum = EnumUtils.getEnum(RangeEnum.class, ruleRangMemberPojo.getRangEnumNumberString());
                            ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());
                            // The scope string is the enum's index, the same index the member
                            // picker delivers.
                            ruleRangMemberPojo.setScopeString(ObjUtils.getString(rangeEnum.getIndex()));
                            return ruleRangMemberPojo;
                        } else if (Boolean.TRUE.equals(item.getPropBoolean())) { //属性特征属性
                            RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
                            ruleRangMemberPojo.setPropBoolean(true);
                            ruleRangMemberPojo.setNameString(item.getMemberNameString());
                            ruleRangMemberPojo.setNumberString(item.getMemberNumberString());
                            ruleRangMemberPojo.setRangEnumNumberString(item.getRangeString());
                            RangeEnum rangeEnum = EnumUtils.getEnum(RangeEnum.class, ruleRangMemberPojo.getRangEnumNumberString());
                            ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());
                            ruleRangMemberPojo.setScopeString(ObjUtils.getString(rangeEnum.getIndex()));

                            // If the property value or its owning property is missing, the entry
                            // is still returned, just without propRuleRangMemberPojo.
                            LambdaUtils.run(() -> {
                                // 特征属性
                                CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, item.getLongMemberNumberString());
                                if (customPropertyValue == null) {
                                    return;
                                }
                                CustomProperty customProperty = customPropertyValue.getProp();
                                if (customProperty == null) {
                                    return;
                                }
                                RuleRangMemberPojo propRuleRangMemberPojo = new RuleRangMemberPojo();
                                propRuleRangMemberPojo.setNumberString(customProperty.getNumber());
                                propRuleRangMemberPojo.setNameString(customProperty.getName());
                                ruleRangMemberPojo.setPropRuleRangMemberPojo(propRuleRangMemberPojo);
                            });

                            return ruleRangMemberPojo;
                        } else {
                            RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
                            // Plain members are resolved in the business model's view, so the rule
                            // carries the real id, name and leaf flag.
                            Member member = modelCacheHelper.getMember(ruleBatchPlanScopePojo.getDimensionNumberString(), viewMap.get(ruleBatchPlanScopePojo.getDimensionNumberString()),
                                    item.getMemberNumberString());
                            ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
                            ruleRangMemberPojo.setNumberString(member.getNumber());
                            ruleRangMemberPojo.setNameString(member.getName());
                            ruleRangMemberPojo.setLeafBoolean(member.isLeaf());
                            ruleRangMemberPojo.setRangEnumNumberString(item.getRangeString());
                            RangeEnum rangeEnum = EnumUtils.getEnum(RangeEnum.class, ruleRangMemberPojo.getRangEnumNumberString());
                            ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());
                            ruleRangMemberPojo.setScopeString(ObjUtils.getString(rangeEnum.getIndex()));
                            return ruleRangMemberPojo;
                        }
                    }).collect(Collectors.toList());
            // When the range has no members yet, the new members are used as they are.
            if (CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                ruleRangePojo.setRuleRangMemberPojoList(createRuleRangMemberPojoList);
            } else {
                List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                // Existing members are keyed by number, so duplicates can be found and new members
                // appended in order.
                LinkedHashMap<String, RuleRangMemberPojo> originRuleRangMemberPojoLinkedHashMap = ruleRangMemberPojoList.stream()
                        .collect(LambdaUtils.toLinkedHashMap(
                                item -> item.getNumberString(),
                                item -> item));
                // Each new member is either added, skipped as a duplicate with the same range, or
                // rejected.
                for (RuleRangMemberPojo ruleRangMemberPojo : createRuleRangMemberPojoList) {
                    RuleRangMemberPojo originRuleRangMemberPojo = originRuleRangMemberPojoLinkedHashMap.get(ruleRangMemberPojo.getNumberString());
                    if (originRuleRangMemberPojo == null) {
                        originRuleRangMemberPojoLinkedHashMap.put(ruleRangMemberPojo.getNumberString(), ruleRangMemberPojo);
                        continue;
                    }
                    // The same member with the same range is kept once; "East" stored with ALL and
                    // imported with ONLY throws the error below.
                    if (ruleRangMemberPojo.getRangEnumNumberString().equals(originRuleRangMemberPojo.getRangEnumNumberString())) {
                        continue;
                    }
                    throw new KDBizException(ResManager.loadKDString("相同的维度成员不同的范围",
                            "RuleBatchPlugin_7",
                            "epm-eb-formplugin"));
                }
                // The merged members replace the range's list, existing ones first.
                ruleRangePojo.setRuleRangMemberPojoList(new ArrayList<>(originRuleRangMemberPojoLinkedHashMap.values()));
            }
        }
        // The range list is replaced with the map's values, so new dimensions appear after the
        // template's own ranges.
        ruleManageRowPojo.setRuleRangePojoList(new ArrayList<>(rangePojoLinkedHashMap.values()));
    }

    /**
     * Merges a row's right scopes into the formula items' non-main members, matching formulas by
     * uuid. Each scope contributes only its first member, since a right cell holds one member.
     * Existing entries win: putIfAbsent, keyed by member number, leaves a template member with the
     * same number unchanged.
     */
    public static void updateMemberScope(IModelCacheHelper modelCacheHelper,
                                         Map<String, Long> viewMap,
                                         RuleBatchPlanRowPojo ruleBatchPlanRowPojo,
                                         RuleManageRowPojo ruleManageRowPojo) {
        // Rows without right formulas leave the template formulas unchanged.
        List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
        if (CollectionUtils.isEmpty(rightRuleBatchPlanFormulaPojoList)) {
            return;
        }
        // Row formulas are indexed by the uuid they carry over from the template, which is also
        // what the cloned template formulas carry.
        LinkedHashMap<String, RuleBatchPlanFormulaPojo> ruleBatchPlanFormulaPojoLinkedHashMap = rightRuleBatchPlanFormulaPojoList.stream()
                .collect(LambdaUtils.toLinkedHashMap(item -> item.getFormulaPojo().getUuidString(),
                        item -> item));
        // Walks the cloned template's formulas; those not in the row, including operators, are
        // skipped.
        for (FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()) {
            RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = ruleBatchPlanFormulaPojoLinkedHashMap.get(formulaPojo.getUuidString());
            if (ruleBatchPlanFormulaPojo == null) {
                continue;
            }
            List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanScopePojoList)) {
                continue;
            }
            // Each scope becomes one non-main member; scopes without members map to null, which
            // the filter below drops.
            List<FormulaMembPojo> formulaMembPojoList = ruleBatchPlanScopePojoList.stream()
                    .map(item -> {
                        List<MemberPojo> memberPojoList = item.getMemberPojoList();
                        if (CollectionUtils.isEmpty(memberPojoList)) {
                            return null;
                        }
                        // Only the first member is used, matching the one-member cells filled by
                        // import and the picker.
                        MemberPojo memberPojo = memberPojoList.get(0);
                        // Variables keep their number and name and get no member id.
                        if (Boolean.TRUE.equals(memberPojo.getVariableBoolean())) { //系统变量
                            FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
                            formulaMembPojo.setDimNumber(item.getDimensionNumberString());
                            formulaMembPojo.setNumberString(memberPojo.getMemberNumberString());
                            formulaMembPojo.setNameString(memberPojo.getMemberNameString());
                            formulaMembPojo.setVariable(true);
                            return formulaMembPojo;
                        } else {
                            FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
                            formulaMembPojo.setDimNumber(item.getDimensionNumberString());
                            formulaMembPojo.setNumberString(memberPojo.getMemberNumberString());
                            // Plain members are resolved in the business model's view to get name
                            // and id.
                            Member member = modelCacheHelper.getMember(item.getDimensionNumberString(), viewMap.get(item.getDimensionNumberString()),
                                    formulaMembPojo.getNumberString());
                            formulaMembPojo.setNameString(member.getName());
                            formulaMembPojo.setMemberIdString(ObjUtils.getString(member.getId()));
                            return formulaMembPojo;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // A formula without non-main members takes the new list as it is.
            if (CollectionUtils.isEmpty(formulaPojo.getNotMainMemberList())) {
                formulaPojo.setNotMainMemberList(formulaMembPojoList);
            } else {
                // Existing non-main members are keyed by number, keeping their order.
                LinkedHashMap<String, FormulaMembPojo> formulaMembPojoLinkedHashMap = formulaPojo.getNotMainMemberList()
                        .stream()
                        .collect(LambdaUtils.toLinkedHashMap(
                                item -> item.getNumberString(),
                                item -> item));
                for (FormulaMembPojo formulaMembPojo : formulaMembPojoList) {
                    // A number that is already present keeps the template's entry; only new
                    // numbers are appended.
                    formulaMembPojoLinkedHashMap.putIfAbsent(formulaMembPojo.getNumberString(), formulaMembPojo);
                }
                formulaPojo.setNotMainMemberList(new ArrayList<>(formulaMembPojoLinkedHashMap.values()));
            }
        }
    }

    /**
     * Reads select_row_array from the event JSON. Returns null when it is missing, not an array,
     * or empty; otherwise returns each element's text.
     */
    public static List<String> getSelectRowIdStringList(CustomEventArgs customEventArgs) {
        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
        JsonNode selectRowArrayJsonNode = jsonNode.get("select_row_array");
        // Anything other than a non-empty array counts as no selection.
        if (!(selectRowArrayJsonNode instanceof ArrayNode) ||
                ((ArrayNode) selectRowArrayJsonNode).size() == 0) {
            return null;
        }
        ArrayNode arrayNode = (ArrayNode) selectRowArrayJsonNode;
        List<String> idStringList = new ArrayList<>(16);
        for (JsonNode itemJsonNode : arrayNode) {
            idStringList.add(itemJsonNode.asText());
        }
        // The select-all checkbox posts the value "select_all"; List.remove(Object) drops its
        // first occurrence, so only row ids remain.
        idStringList.remove("select_all");
        return idStringList;
    }

    /**
     * Copies the component's width and height from the event arguments into the plan's style as
     * "Npx". Blank, non-numeric or less-than-1 values are ignored, and fractions are cut off:
     * "812.7" becomes "812px". A missing style object is created first.
     */
    public static void setWidthAndHeight(RuleBatchPlanPojo ruleBatchPlanPojo, CustomEventArgs customEventArgs) {
        if (ruleBatchPlanPojo == null) {
            return;
        }
        // The arguments are the same map the cell-click scripts send, which carry width and height
        // keys.
        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
        // The style is created even if neither value turns out to be valid.
        if (ruleBatchPlanPojo.getStylePojo() == null) {
            ruleBatchPlanPojo.setStylePojo(new StylePojo());
        }
        LambdaUtils.run(() -> {
            JsonNode itemJsonNode = jsonNode.get("width");
            if (itemJsonNode == null) {
                return;
            }
            String valueString = itemJsonNode.asText();
            if (StringUtils.isBlank(valueString)) {
                return;
            }
            // NumberUtils.isCreatable rejects text that is not a number before the BigDecimal
            // constructor sees it.
            if (!NumberUtils.isCreatable(valueString)) {
                return;
            }
            BigDecimal bigDecimal = new BigDecimal(valueString);
            // Zero, negative and fractional values below 1 are ignored, so a hidden or collapsed
            // component does not shrink the stored size.
            if (bigDecimal.compareTo(BigDecimal.ONE) < 0) {
                return;
            }
            // intValue drops the fraction.
            ruleBatchPlanPojo.getStylePojo().setWidthString(bigDecimal.intValue() + "px");
        });

        LambdaUtils.run(() -> {
            JsonNode itemJsonNode = jsonNode.get("height");
            if (itemJsonNode == null) {
                return;
            }
            String valueString = itemJsonNode.asText();
            if (StringUtils.isBlank(valueString)) {
                return;
            }
            if (!NumberUtils.isCreatable(valueString)) {
                return;
            }
            BigDecimal bigDecimal = new BigDecimal(valueString);
            if (bigDecimal.compareTo(BigDecimal.ONE) < 0) {
                return;
            }
            // Height follows the same rules as width.
            ruleBatchPlanPojo.getStylePojo().setHeightString(bigDecimal.intValue() + "px");
        });
    }

    /**
     * Total column count of import and export: 4 info columns, plus the left individual count,
     * plus the right count with a placeholder for each formula that has no individual dimensions.
     * Two left columns and right formulas with 0 and 3 dimensions give 4+2+1+3 = 10. The header
     * row must already be set.
     */
    public static Integer getMaxColumnInteger(RuleBatchPlanPojo ruleBatchPlanPojo) {
        RuleBatchPlanRowPojo headRuleBatchPlanRowPojo = ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo();
        RuleBatchPlanFormulaPojo headLeftRuleBatchPlanFormulaPojo = headRuleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        // Unlike the HTML table, this count has no checkbox or order column.
        return 4 + headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().size() +
                getRightColumnInteger(headRuleBatchPlanRowPojo);
    }

    /**
     * Right-side column count as used by the sheet and import: a formula's individual dimension
     * count, or 1 when it has none.
     */
    public static Integer getRightColumnInteger(RuleBatchPlanRowPojo headRuleBatchPlanRowPojo) {
        int columnInt = 0;
        for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRuleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList()) {
            List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
            // An empty list means the formula is shown as a single placeholder column.
            if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                // 1个不是独立的公式
                columnInt++;
                continue;
            }
            // Each individual dimension is one column.
            columnInt += individualDimensionNumberStringList.size();
        }
        return columnInt;
    }

	/**
	 * Describes the import/export sheet. Row 0 holds usage notes; rows 1 to 3 are header rows that
	 * mirror the HTML table without the checkbox and order columns. With need_data_boolean true,
	 * one row per plan row follows from index 4, the index getRuleBatchImportResultPojo starts
	 * reading at. A right formula without individual dimensions gets a placeholder column with
	 * width 0. Merges, fills, widths and heights are described as ranges for the code that writes
	 * the workbook.
	 */
	public static SheetPojo getSheetPojo(RuleBatchPlanPojo ruleBatchPlanPojo, Boolean need_data_boolean) {
		// The model cache supplies the dimension names for the header cells.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
		
		// The header row must already be set, since its parts are read without a null check.
		RuleBatchPlanRowPojo headRuleBatchPlanRowPojo = ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo();//表头
		RuleBatchPlanFormulaPojo headLeftRuleBatchPlanFormulaPojo = headRuleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();//左等式 表头
		List<RuleBatchPlanFormulaPojo> headRightRuleBatchPlanFormulaPojoList = headRuleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();//右等式 表头
		
		SheetPojo sheetPojo = new SheetPojo();
		// Left width equals the number of left scopes in the header.
		int left_column_int = headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().size();
		// Same count as getRightColumnInteger: placeholders count 1.
		int right_column_int = LambdaUtils.get(() ->{
			int _column_int = 0;
			for(RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
				List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
				if(CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
					_column_int++;
					continue;
				}
				_column_int += individualDimensionNumberStringList.size();
			}
			return _column_int;
		});
		
		// Filled while the merge ranges are described and read when columns are hidden, so that
		// block must run before the hiding block, which it does below.
		List<Integer> need_hidden_column_index_integer_list = new ArrayList<>(16);
		
		// 4 + left + right is the width used by getMaxColumnInteger and checked on import.
		sheetPojo.setMaxColInteger(4 + left_column_int + right_column_int);
		// One style object is shared by every header and data cell.
		ExcelStylePojo normalExcelStylePojo = new ExcelStylePojo();
		normalExcelStylePojo.setWrapTextBoolean(true);
		normalExcelStylePojo.setHorizontalAlignment(HorizontalAlignment.CENTER.name());
		normalExcelStylePojo.setVerticalAlignment(VerticalAlignment.CENTER.name());
		normalExcelStylePojo.setBorderLeftString(BorderStyle.THIN.name());
		normalExcelStylePojo.setBorderRightString(BorderStyle.THIN.name());
		normalExcelStylePojo.setBorderTopString(BorderStyle.THIN.name());
		normalExcelStylePojo.setBorderBottomString(BorderStyle.THIN.name());
		
		// Builds rows 0 to 3 in order; each row's index is its position in the list.
		LambdaUtils.run(() -> {//填充行数据
			sheetPojo.setExcelRowPojoList(new ArrayList<>(16));
			
			// Row 0: usage notes in one cell, merged and wrapped below.
			LambdaUtils.run(() -> {//使用说明
				ExcelRowPojo excelRowPojo = new ExcelRowPojo();
				sheetPojo.getExcelRowPojoList().add(excelRowPojo);
				// The row index is the list size minus one, so rows are numbered in the order they
				// are added.
				excelRowPojo.setRowInteger(sheetPojo.getExcelRowPojoList().size() - 1);
				
				ExcelCellPojo excelCellPojo = new ExcelCellPojo();
				excelCellPojo.setColInteger(0);
				List<String> itemValueStringList = new ArrayList<>(3);
				itemValueStringList.add(ResManager.loadKDString("1.左等式适用范围采用：成员编码后紧跟范围，范围用[]包裹，可选范围有：仅自己、所有下级_不含自己、所有下级_含自己、所有下级_仅明细成员、所有下级_仅非明细成员，多个成员之间用英文逗号隔开。"
						, "RuleBatchPlugin_72", "epm-eb-formplugin"));
				itemValueStringList.add(ResManager.loadKDString("2.自定义属性格式：#维度编码!属性编码!属性值编码[范围]。自定义属性的范围只能为“仅自己”。"
						, "RuleBatchPlugin_73", "epm-eb-formplugin"));
				itemValueStringList.add(ResManager.loadKDString("3.度量维度成员只能为“货币”、“数值”、“百分比”类型的维度成员，且范围只能为“仅自己”。"
						, "RuleBatchPlugin_74", "epm-eb-formplugin"));
				// The three notes are joined with newlines in cell 0; the merge over columns 0 to
				// 50 and text wrapping make them readable.
				excelCellPojo.setValueString(String.join("\n", itemValueStringList));
				excelRowPojo.setExcelCellPojoList(Lists.newArrayList(excelCellPojo));
			});
			
			// Row 1: the section titles, placed at the first column of each section.
			LambdaUtils.run(() -> {//左右等式 填充数据
				ExcelRowPojo excelRowPojo = new ExcelRowPojo();
				sheetPojo.getExcelRowPojoList().add(excelRowPojo);
				excelRowPojo.setRowInteger(sheetPojo.getExcelRowPojoList().size() - 1);
				excelRowPojo.setExcelCellPojoList(new ArrayList<>(16));
				
				LambdaUtils.run(() -> {//规则信息
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					excelCellPojo.setColInteger(0);
					excelCellPojo.setValueString(ResManager.loadKDString("规则信息", "RuleBatchUtils_1", "epm-eb-formplugin"));
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
				
				LambdaUtils.run(() -> {//左等式适用范围
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					// The left section starts at column 4, right after code, name, status and
					// note.
					excelCellPojo.setColInteger(4);
					excelCellPojo.setValueString(ResManager.loadKDString("左等式适用范围", "RuleBatchUtils_2", "epm-eb-formplugin"));
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
				
				LambdaUtils.run(() -> {//右等式适用范围
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					// The right section starts after the left columns.
					excelCellPojo.setColInteger(4 + left_column_int);
					excelCellPojo.setValueString(ResManager.loadKDString("右等式适用范围", "RuleBatchUtils_3", "epm-eb-formplugin"));
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
			});
			
			// Row 2: right formula texts, each at the first column of its span.
			LambdaUtils.run(() -> {//左右等式 维度
				ExcelRowPojo excelRowPojo = new ExcelRowPojo();
				sheetPojo.getExcelRowPojoList().add(excelRowPojo);
				excelRowPojo.setRowInteger(sheetPojo.getExcelRowPojoList().size() - 1);
				excelRowPojo.setExcelCellPojoList(new ArrayList<>(16));
				
				// With left=2 and formulas having 2 and 0 dimensions, the texts land at columns 6
				// and 8.
				int startIndexInt = 4 + left_column_int;
				for(RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {//右等式布版
					FormulaPojo formulaPojo = ruleBatchPlanFormulaPojo.getFormulaPojo();
					
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					excelCellPojo.setColInteger(startIndexInt);
					excelCellPojo.setValueString(formulaPojo.getValueString());
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
					
					// Same width rule as the right count: 1 for a formula without dimensions.
					Integer sizeInteger = LambdaUtils.get(() -> {
						List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
						if(CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
							return 1;
						}
						return individualDimensionNumberStringList.size();
					});
					
					// Moves to the first column of the next formula.
					startIndexInt += sizeInteger;
				}
			});
			
			// Row 3: column names. Import compares this row with the plan header in
			// currectTemplateBoolean.
			LambdaUtils.run(() -> {
				ExcelRowPojo excelRowPojo = new ExcelRowPojo();
				sheetPojo.getExcelRowPojoList().add(excelRowPojo);
				excelRowPojo.setRowInteger(sheetPojo.getExcelRowPojoList().size() - 1);
				excelRowPojo.setExcelCellPojoList(new ArrayList<>(16));
				
				LambdaUtils.run(() -> {//编码
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					excelCellPojo.setValueString(ResManager.loadKDString("编码", "RuleBatchUtils_4", "epm-eb-formplugin"));
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
				
				LambdaUtils.run(() -> {//名称
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					excelCellPojo.setValueString(ResManager.loadKDString("名称", "RuleBatchUtils_5", "epm-eb-formplugin"));
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
				
				LambdaUtils.run(() -> {//状态
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					excelCellPojo.setValueString(ResManager.loadKDString("状态", "RuleBatchUtils_6", "epm-eb-formplugin"));
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
				
				LambdaUtils.run(() -> {//注释
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					excelCellPojo.setValueString(ResManager.loadKDString("注释", "RuleBatchUtils_7", "epm-eb-formplugin"));
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
				
				// Left dimension names in the order of the header's scopes.
				for(RuleBatchPlanScopePojo ruleBatchPlanScopePojo : headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList()) {
					Dimension dimension = modelCacheHelper.getDimension(ruleBatchPlanScopePojo.getDimensionNumberString());
					
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					excelCellPojo.setValueString(dimension.getName());
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				}
				
				for(RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
					List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
					// Placeholder formulas get an empty header cell, so later columns keep their
					// positions.
					if(CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
						ExcelCellPojo excelCellPojo = new ExcelCellPojo();
						excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
						excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
						continue;
					}
					for(String dimensionNumberString : individualDimensionNumberStringList) {
						Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
						
						ExcelCellPojo excelCellPojo = new ExcelCellPojo();
						excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
						excelCellPojo.setValueString(dimension.getName());
						excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
					}
				}
				
				// Column indexes are assigned by list position, so the order in which cells are
				// added decides the columns.
				LambdaUtils.forEach(excelRowPojo.getExcelCellPojoList(), (i, item) -> {
					item.setColInteger(i);
				});
			});
		});
		
		// Merges, fills and sizes.
		LambdaUtils.run(() -> {//其他信息
			sheetPojo.setCellRangeAddressPojoList(new ArrayList<>(16));
			
			LambdaUtils.run(() -> {//使用说明
				CellRangeAddressPojo cellRangeAddressPojo = new CellRangeAddressPojo();
				sheetPojo.getCellRangeAddressPojoList().add(cellRangeAddressPojo);
				cellRangeAddressPojo.setFirstRowInteger(0);
				cellRangeAddressPojo.setLastRowInteger(0);
				cellRangeAddressPojo.setFirstColInteger(0);
				// Notes are merged over the fixed columns 0 to 50, whatever the width of the
				// sheet.
				cellRangeAddressPojo.setLastColInteger(50);
				// Left and top alignment with wrapping suit the multi-line notes.
				cellRangeAddressPojo.setExcelStylePojo(new ExcelStylePojo().setHorizontalAlignment(HorizontalAlignment.LEFT.name()).setVerticalAlignment(VerticalAlignment.TOP.name()).setWrapTextBoolean(true));
			});
			
			LambdaUtils.run(() -> {//规则信息
				CellRangeAddressPojo cellRangeAddressPojo = new CellRangeAddressPojo();
				sheetPojo.getCellRangeAddressPojoList().add(cellRangeAddressPojo);
				// Rule info merges rows 1 and 2 over columns 0 to 3, above the four info names of
				// row 3.
				cellRangeAddressPojo.setFirstRowInteger(1);
				cellRangeAddressPojo.setLastRowInteger(2);
				cellRangeAddressPojo.setFirstColInteger(0);
				cellRangeAddressPojo.setLastColInteger(3);
				cellRangeAddressPojo.setExcelStylePojo(normalExcelStylePojo);
			});
			
			LambdaUtils.run(() -> {//左等式适用范围
				CellRangeAddressPojo cellRangeAddressPojo = new CellRangeAddressPojo();
				sheetPojo.getCellRangeAddressPojoList().add(cellRangeAddressPojo);
				cellRangeAddressPojo.setFirstRowInteger(1);
				cellRangeAddressPojo.setLastRowInteger(2);
				cellRangeAddressPojo.setFirstColInteger(4);
				// The left title spans rows 1 and 2 across all left columns; one left column gives
				// a two-row, one-column region.
				cellRangeAddressPojo.setLastColInteger(4 + left_column_int - 1);
				cellRangeAddressPojo.setExcelStylePojo(normalExcelStylePojo);
			});
			
			LambdaUtils.run(() -> {//右等式适用范围
				// A single right column is skipped, because a range of one cell in one row cannot
				// form a merge.
				if(right_column_int == 1) {
					return;
				}
				CellRangeAddressPojo cellRangeAddressPojo = new CellRangeAddressPojo();
				sheetPojo.getCellRangeAddressPojoList().add(cellRangeAddressPojo);
				cellRangeAddressPojo.setFirstRowInteger(1);
				cellRangeAddressPojo.setLastRowInteger(1);
				cellRangeAddressPojo.setFirstColInteger(4 + left_column_int);
				cellRangeAddressPojo.setLastColInteger(sheetPojo.getMaxColInteger() - 1);
				cellRangeAddressPojo.setExcelStylePojo(normalExcelStylePojo);
			});
			
			// Row 2: merges each formula text across its dimension columns.
			LambdaUtils.run(() -> {//右等式布版
				int firstColInteger = 4 + left_column_int;
				for(RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
					int final_first_column_integer = firstColInteger;
					Integer sizeInteger = LambdaUtils.get(() -> {
						List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
						if(CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
							// Placeholder columns are recorded so they can be hidden with width 0.
							need_hidden_column_index_integer_list.add(final_first_column_integer);
							return 1;
						}
						return individualDimensionNumberStringList.size();
					});
					
					// One-column spans are skipped for the same reason as above; the start still
					// moves on.
					if(sizeInteger == 1) {
						firstColInteger += sizeInteger;
						continue;
					}
					
					CellRangeAddressPojo cellRangeAddressPojo = new CellRangeAddressPojo();
					sheetPojo.getCellRangeAddressPojoList().add(cellRangeAddressPojo);
					// Each formula title merges only within row 2.
					cellRangeAddressPojo.setFirstRowInteger(2);
					cellRangeAddressPojo.setLastRowInteger(2);
					cellRangeAddressPojo.setFirstColInteger(firstColInteger);
					cellRangeAddressPojo.setLastColInteger(firstColInteger + sizeInteger - 1);
					cellRangeAddressPojo.setExcelStylePojo(normalExcelStylePojo);
					firstColInteger += sizeInteger;
				}
			});
			
			// Fill and size settings are collected in a separate list from the merges.
			sheetPojo.setCellRangePojoList(new ArrayList<>(16));
			LambdaUtils.run(() -> {
				CellRangePojo cellRangePojo = new CellRangePojo();
				// Grey fill on the header rows 1 to 3 across all columns.
				cellRangePojo.setFirstRowInteger(1);
				cellRangePojo.setLastRowInteger(3);
				cellRangePojo.setFirstColInteger(0);
				cellRangePojo.setLastColInteger(sheetPojo.getMaxColInteger() - 1);
				cellRangePojo.setTypeString("BACKGROUND_COLOR");//背景颜色
				cellRangePojo.setBackgroundColorString("D9D9D9");
				sheetPojo.getCellRangePojoList().add(cellRangePojo);
			});
			
			// Hides the placeholder columns, which carry no data.
			LambdaUtils.run(() -> {//隐藏空列
				if(CollectionUtils.isEmpty(need_hidden_column_index_integer_list)) {
					return;
				}
				for(Integer needHiddenColumnIndexInteger : need_hidden_column_index_integer_list) {
					CellRangePojo cellRangePojo = new CellRangePojo();
					cellRangePojo.setTypeString("COLUMN_WIDTH");//列宽
					cellRangePojo.setColumnIndexInteger(needHiddenColumnIndexInteger);
					// Width 0 hides the column while keeping its index, so the columns after it
					// stay where import expects them.
					cellRangePojo.setWidthInteger(0);
					sheetPojo.getCellRangePojoList().add(cellRangePojo);
				}
			});
			
			LambdaUtils.run(() -> {
				CellRangePojo cellRangePojo = new CellRangePojo();
				cellRangePojo.setTypeString("ROW_HEIGHT");//行高
				cellRangePojo.setRowIndexInteger(0);
				// Row 0 is 60 high to show the three note lines; other rows default to 20.
				cellRangePojo.setHeightInteger(60);
				sheetPojo.setDefaultRowHeight(20);
				sheetPojo.getCellRangePojoList().add(cellRangePojo);
			});
		});
		
		LambdaUtils.run(() -> {//规则信息
			// With need_data false, only the notes and header rows are built, giving an empty
			// template for import.
			if(!Boolean.TRUE.equals(need_data_boolean)) {
				return;
			}

			List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
			if(CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
				return;
			}
			
			// One sheet row per plan row, in list order, from index 4 on.
			for(RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
				ExcelRowPojo excelRowPojo = new ExcelRowPojo();
				sheetPojo.getExcelRowPojoList().add(excelRowPojo);
				// Index 4 and up follow after the four rows above.
				excelRowPojo.setRowInteger(sheetPojo.getExcelRowPojoList().size() - 1);
				excelRowPojo.setExcelCellPojoList(new ArrayList<>(16));
				
				LambdaUtils.run(() -> {//编码
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					excelCellPojo.setValueString(ruleBatchPlanRowPojo.getNumberString());
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
				
				LambdaUtils.run(() -> {//名称
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					excelCellPojo.setValueString(ruleBatchPlanRowPojo.getNameString());
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
				
				LambdaUtils.run(() -> {//状态
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					// Status is exported as a label; import skips column 2, so editing it has no
					// effect.
					if(Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
						excelCellPojo.setValueString(ResManager.loadKDString("发布", "RuleBatchPlugin_9", "epm-eb-formplugin"));
					} else {
						excelCellPojo.setValueString(ResManager.loadKDString("未发布", "RuleBatchPlugin_8", "epm-eb-formplugin"));
					}
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
				
				LambdaUtils.run(() -> {//注释
					ExcelCellPojo excelCellPojo = new ExcelCellPojo();
					excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
					excelCellPojo.setValueString(ruleBatchPlanRowPojo.getNoteString());
					excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
				});
				
				LambdaUtils.run(() -> {//左等式 维度成员
					// A row without a left formula gives null, and its left cells stay empty.
					List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = LambdaUtils.get(() -> {
						RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
						if(leftRuleBatchPlanFormulaPojo == null) {
							return null;
						}
						return leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
					});
					
					for(RuleBatchPlanScopePojo head_RuleBatchPlanScopePojo : headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList()) {
						ExcelCellPojo excelCellPojo = new ExcelCellPojo();
						excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
						excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
						
						// The row's scope is found by the header scope's dimension number; every
						// header column gets a cell even when nothing matches.
						RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(
								ruleBatchPlanScopePojoList
								, item -> item.getDimensionNumberString().equals(head_RuleBatchPlanScopePojo.getDimensionNumberString())
								);
						if(ruleBatchPlanScopePojo == null) {
							continue;
						}
						
						List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
						if(CollectionUtils.isEmpty(memberPojoList)) {
							continue;
						}
						
						// Each member is written as number[range name], and property values as
						// #dimension!property!value[range name], joined by commas. This is the
						// format import parses with lastIndexOf("[") and a "#" prefix.
						String valueString = memberPojoList.stream().map(item -> {
							RangeEnum rangeEnum = EnumUtils.getEnum(RangeEnum.class, item.getRangeString());
							if(Boolean.TRUE.equals(item.getPropBoolean())) {
								// The long number already joins dimension, property and value, so
								// only "#" is added.
								return "#" + item.getLongMemberNumberString() + "[" + rangeEnum.getName() + "]";
							} else {
								return item.getMemberNumberString() + "[" + rangeEnum.getName() + "]";
							}
						}).collect(Collectors.joining(","));
						
						excelCellPojo.setValueString(valueString);
					}
				});
				
				LambdaUtils.run(() -> {//右等式
					List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
					
					// Walks the header formulas so the cells line up with the header's right
					// columns.
					for(RuleBatchPlanFormulaPojo haedRightRuleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
						List<String> individualDimensionNumberStringList = haedRightRuleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
						// A placeholder formula gets one empty cell.
						if(CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
							ExcelCellPojo excelCellPojo = new ExcelCellPojo();
							excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
							excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
							continue;
						}
						
						// The row formula is matched by uuid; without a match, empty cells are
						// still emitted for each dimension.
						RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = LambdaUtils.getTarget(
								rightRuleBatchPlanFormulaPojoList
								, item -> item.getFormulaPojo().getUuidString().equals(haedRightRuleBatchPlanFormulaPojo.getFormulaPojo().getUuidString())
								);
						
						for(String dimensionNumberString : individualDimensionNumberStringList) {
							ExcelCellPojo excelCellPojo = new ExcelCellPojo();
							excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
							excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
							
							// Empty cells keep the columns aligned when the row lacks this
							// formula.
							if(ruleBatchPlanFormulaPojo == null) {
								continue;
							}
							
							RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList(), item -> item.getDimensionNumberString().equals(dimensionNumberString));
							if(ruleBatchPlanScopePojo == null) {
								continue;
							}
							
							if(CollectionUtils.isEmpty(ruleBatchPlanScopePojo.getMemberPojoList())) {
								continue;
							}
							// Only the first member's number is written, without a range, because
							// right scopes hold one member.
							excelCellPojo.setValueString(ruleBatchPlanScopePojo.getMemberPojoList().get(0).getMemberNumberString());
						}
					}
				});
				
				// Data cells get their column indexes by position, like the header row.
				LambdaUtils.forEach(excelRowPojo.getExcelCellPojoList(), (i, item) -> {
					item.setColInteger(i);
				});
			}
		});
		
		// The row count covers the notes, the headers and any data rows.
		sheetPojo.setMaxRowInteger(sheetPojo.getExcelRowPojoList().size());
		
		return sheetPojo;
	}

    /**
     * 逐个公式维度列表的取值
     */
    public static Pair<RuleBatchPlanFormulaPojo, String> getRuleBatchPlanFormulaPojoAndDimensionNumberStringPair(List<RuleBatchPlanFormulaPojo> ruleBatchPlanFormulaPojoList, int indexInt) {

        // Walks the right formulas in header order, counting one slot per individual dimension or
        // one placeholder slot for a formula without any, and returns the formula and dimension at
        // slot indexInt; the dimension is null for a placeholder. With F1 (no dimensions) and F2
        // (Entity, Product): 0 gives (F1, null), 1 gives (F2, Entity), 2 gives (F2, Product), and
        // 3 gives null.
        int currentIndexInt = 0;
        for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : ruleBatchPlanFormulaPojoList) {
            List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
            // A formula without dimensions takes one slot, the same placeholder rule as the sheet
            // layout.
            if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                if (currentIndexInt == indexInt) {
                    return Pair.of(ruleBatchPlanFormulaPojo, null);
                } //if 结束
                currentIndexInt++;
            } else {
                for (String individualDimensionNumberString : individualDimensionNumberStringList) {
                    if (currentIndexInt == indexInt) {
                        return Pair.of(ruleBatchPlanFormulaPojo, individualDimensionNumberString);
                    } //if 结束
                    currentIndexInt++;
                } //for 结束
            } //if else 结束
        } //for 结束
        return null;
    } //getRuleBatchPlanFormulaPojoAndDimensionNumberStringPair() 结束

    public static void checkCreatedBoolean(RuleBatchPlanPojo ruleBatchPlanPojo) {
        // A plan counts as built only when createdBoolean is TRUE; null also fails.
        if (ruleBatchPlanPojo == null || !Boolean.TRUE.equals(ruleBatchPlanPojo.getCreatedBoolean())) {
            throw new KDBizException(ResManager.loadKDString("请先构建表单", "RuleBatchPlugin_14", "epm-eb-formplugin", new Object[0]));
        } //if 结束
    } //checkCreatedBoolean() 结束

    /**
     * 规则模板 内容校验
     */
    public static void checkeTmplateRuleManageRowPojo(RuleBatchPlanPojo ruleBatchPlanPojo) {

        // The template is validated in stages; each stage throws a KDBizException at the first
        // problem, so only one problem is reported at a time.
        RuleManageRowPojo templateRuleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo(); // 规则模板对象
        // A missing template or an empty formula list means there is nothing to build rows from.
        if (templateRuleManageRowPojo == null || CollectionUtils.isEmpty(templateRuleManageRowPojo.getFormulaPojoList())) {
            throw new KDBizException(ResManager.loadKDString("请先添加规则模板", "RuleBatchPlugin_23", "epm-eb-formplugin", new Object[0]));
        } //if 结束

        // The left side must be a member item, because its scopes attach to that member's
        // dimension.
        final FormulaPojo firstFormulaPojo = templateRuleManageRowPojo.getFormulaPojoList().get(0);
        if (!"member".equals(firstFormulaPojo.getTypeString())) {
            throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式不为成员类型，请检查", "RuleErrorInfo_39", "epm-eb-formplugin", new Object[]{1}));
        } //if 结束

        // At least one left individual range is needed; it gives the plan its left columns.
        if (CollectionUtils.isEmpty(templateRuleManageRowPojo.getIndividualRuleRangePojoList()))
            throw new KDBizException(ResManager.loadKDString("请为左等式设置个性范围", "RuleBatchPlugin_1", "epm-eb-formplugin", new Object[0]));

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        // One item means there is no "=", and two mean the right side is empty.
        if (templateRuleManageRowPojo.getFormulaPojoList().size() == 1) {
            throw new KDBizException(ResManager.loadKDString("第二个公式项应为等号", "RuleBatchPlugin_2", "epm-eb-formplugin", new Object[0]));
        } else if (templateRuleManageRowPojo.getFormulaPojoList().size() == 2) {
            throw new KDBizException(ResManager.loadKDString("右等式为空", "RuleBatchPlugin_3", "epm-eb-formplugin", new Object[0]));
        } //if 结束

        final FormulaPojo formulaPojo = templateRuleManageRowPojo.getFormulaPojoList().get(1);
        // Item 1 must be a text item whose value is exactly "=".
        if (!"text".equals(formulaPojo.getTypeString()) || !formulaPojo.getValueString().equals("=")) {
            throw new KDBizException(ResManager.loadKDString("第二个公式项应为等号", "RuleBatchPlugin_2", "epm-eb-formplugin", new Object[0]));
        } //if 结束


        // The view map comes from the template's own business model, stored as a string.
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(templateRuleManageRowPojo.getBusinessModelIdLongString()));
        // 度量维度：左等式成员属于度量维度，或在共性范围、个性范围中设置
        LambdaUtils.run(() -> { // 度量维度中 左等式聚合类型 为 聚合的 适用成员类型只能为 仅明细。
            // Metric rules: when the left member belongs to metric and is aggregated, the execute
            // range must be LEAF. When metric is a common range instead, it needs members, and
            // every aggregated member requires LEAF. An individual metric range passes, and no
            // metric at all throws.
            if (SysDimensionEnum.Metric.getNumber().equals(templateRuleManageRowPojo.getDimensionNumberString())) { // 左等式成员属于度量维度
                Member leftMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), viewMap.get(SysDimensionEnum.Metric.getNumber()), firstFormulaPojo.getNumberString());
                // hasAgg marks members that aggregate; they may only apply to leaf members.
                if (leftMember.hasAgg() && !LeafFeature.LEAF.name().equals(templateRuleManageRowPojo.getExecuterangeString())) {
                    throw new KDBizException(ResManager.loadKDString("左等式为聚合类型，适用成员类型只能为仅明细", "RuleBatchPlugin_35", "epm-eb-formplugin", new Object[0]));
                } //if 结束
                // A metric left member settles the metric check.
                return;
            }
            // 度量维度在共性范围中
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(templateRuleManageRowPojo.getRuleRangePojoList(), t -> SysDimensionEnum.Metric.getNumber().equals(t.getNumberString()));
            // The common range check needs at least one member.
            if (ruleRangePojo != null) { // 是 共性范围的维度
                if (CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                    throw new KDBizException(ResManager.loadKDString("共性范围中度量维度未设置维度成员", "RuleBatchPlugin_18", "epm-eb-formplugin", new Object[0]));
                }
                for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangePojo.getRuleRangMemberPojoList()) {

                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), viewMap.get(SysDimensionEnum.Metric.getNumber()), ruleRangMemberPojo.getNumberString());
                    // Each common metric member is resolved in the template's view and checked for
                    // aggregation.
                    if (member.hasAgg() && !LeafFeature.LEAF.name().equals(templateRuleManageRowPojo.getExecuterangeString())) {
                        throw new KDBizException(ResManager.loadKDString("共性范围中度量的成员为聚合类型，适用成员类型只能为仅明细", "RuleBatchPlugin_34", "epm-eb-formplugin", new Object[0]));
                    } //if 结束
                } //for 结束
                return;
            }

            // An individual range lets each row supply metric members, so no further check is made
            // here.
            ruleRangePojo = LambdaUtils.getTarget(templateRuleManageRowPojo.getIndividualRuleRangePojoList(), t -> SysDimensionEnum.Metric.getNumber().equals(t.getNumberString()));
            if (ruleRangePojo != null) { // 度量维度为个性维度
                return;
            } //if 结束

            // Metric is neither the left dimension nor any range.
            throw new KDBizException(ResManager.loadKDString("度量维度未选择", "RuleBatchPlugin_19", "epm-eb-formplugin", new Object[0]));
        });

        // 科目维度：左等式成员属于科目维度，或在共性范围、个性范围中设置
        LambdaUtils.run(() -> {
            // Account rules: a left member in account passes. A common account range needs members
            // that all belong to one dataset. An individual account range passes, and no account
            // at all throws.
            if (SysDimensionEnum.Account.getNumber().equals(templateRuleManageRowPojo.getDimensionNumberString())) { // 左等式成员属于科目维度
                return;
            }

            // Looks for account among the common ranges.
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(templateRuleManageRowPojo.getRuleRangePojoList(), t -> SysDimensionEnum.Account.getNumber().equals(t.getNumberString()));
            if (ruleRangePojo != null) {
                if (CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                    throw new KDBizException(ResManager.loadKDString("共性范围中科目维度未设置维度成员", "RuleBatchPlugin_21", "epm-eb-formplugin", new Object[0]));
                } //if 结束

                // Members from datasets 10 and 11 give a set of size 2, which fails the check
                // below.
                Set<Long> dataSetIdLongSet = ruleRangePojo.getRuleRangMemberPojoList().stream()
                        .map(t -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), t.getNumberString()).getDatasetId())
                        .collect(Collectors.toSet());

                // A set size other than 1 means the common account members span several datasets.
                if (dataSetIdLongSet.size() != 1) {
                    throw new KDBizException(ResManager.loadKDString("共性范围中‘科目’的所有成员需要同属于一个数据集，请检查", "RuleErrorInfo_61", "epm-eb-formplugin", new Object[0]));
                }
                return;
            }

            // An individual account range leaves the dataset to each row.
            ruleRangePojo = LambdaUtils.getTarget(templateRuleManageRowPojo.getIndividualRuleRangePojoList(), t -> SysDimensionEnum.Account.getNumber().equals(t.getNumberString()));
            if (ruleRangePojo != null) {
                return;
            } //if 结束

            throw new KDBizException(ResManager.loadKDString("科目维度未选择", "RuleBatchPlugin_20", "epm-eb-formplugin", new Object[0]));
        });

        // 共性范围的维度 与 个性范围的维度 不能有交叉
        LambdaUtils.run(() -> {
            // Common and individual ranges must not share a dimension.
            List<RuleRangePojo> ruleRangePojoList = templateRuleManageRowPojo.getRuleRangePojoList();
            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                return;
            }

            List<RuleRangePojo> individualRuleRangePojoList = templateRuleManageRowPojo.getIndividualRuleRangePojoList();
            if (CollectionUtils.isEmpty(individualRuleRangePojoList)) {
                return;
            }

            // Common dimension numbers to check against.
            Set<String> dimensionNumberStringSet = ruleRangePojoList.stream()
                    .map(t -> t.getNumberString()).collect(Collectors.toSet());

            // Individual range dimensions that also appear among the common ones.
            Set<String> sameDimensionNumberStringSet = individualRuleRangePojoList.stream()
                    .filter(t -> dimensionNumberStringSet.contains(t.getNumberString()))
                    .map(t -> t.getNumberString()).collect(Collectors.toSet());

            if (CollectionUtils.isEmpty(sameDimensionNumberStringSet)) {
                return;
            }

            // Lists every shared dimension number, joined by commas.
            throw new KDBizException(ResManager.loadResFormat("共性范围与个性范围存在相同的维度：%1", "RuleBatchPlugin_25", "epm-eb-formplugin", new Object[]{String.join(",", sameDimensionNumberStringSet)}));
        });

        // 右等式中设置了个性维度的公式项
        List<FormulaPojo> individualFormulaPojoList = LambdaUtils.getTargetList(templateRuleManageRowPojo.getFormulaPojoList(), (index, item) -> index > 1 && "member".equals(item.getTypeString()) && CollectionUtils.isNotEmpty(item.getIndividualDimensionNumberStringList()));
        // The right side needs at least one member item after index 1 with individual dimensions;
        // otherwise the plan has no right columns.
        if (CollectionUtils.isEmpty(individualFormulaPojoList)) {
            throw new KDBizException(ResManager.loadKDString("请为右等式设置个性维度", "RuleBatchPlugin_4", "epm-eb-formplugin", new Object[0]));
        } //if 结束

        //左等式必须要设置的维度
        Set<String> leftMustHaveDimensionNumberStringSet = RuleBatchUtils.leftMustHaveDimensionNumberStringSet(ruleBatchPlanPojo, templateRuleManageRowPojo);
        // Dimensions the left side must constrain (see leftMustHaveDimensionNumberStringSet) have
        // to be covered by common range members or by individual ranges.
        LambdaUtils.run(() -> {
            if (CollectionUtils.isEmpty(leftMustHaveDimensionNumberStringSet)) {
                return;
            } //if 结束

            // Covered dimensions are the common ranges that have members, plus all individual
            // ranges.
            Set<String> realLeftMustHaveDimensionNumberStringSet = LambdaUtils.get(() -> {
                Set<String> _realLeftMustHaveDimensionNumberStringSet = new LinkedHashSet<>(16);
                LambdaUtils.run(() -> {
                    List<RuleRangePojo> ruleRangePojoList = templateRuleManageRowPojo.getRuleRangePojoList();
                    if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                        return;
                    } //if 结束

                    for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                        if (CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                            _realLeftMustHaveDimensionNumberStringSet.add(ruleRangePojo.getNumberString());
                        } //if 结束
                    } //for 结束
                });
                LambdaUtils.run(() -> {
                    if (CollectionUtils.isEmpty(templateRuleManageRowPojo.getIndividualRuleRangePojoList())) {
                        return;
                    } //if 结束
                    for (RuleRangePojo ruleRangePojo : templateRuleManageRowPojo.getIndividualRuleRangePojoList()) {
                        _realLeftMustHaveDimensionNumberStringSet.add(ruleRangePojo.getNumberString());
                    } //for 结束
                });
                return _realLeftMustHaveDimensionNumberStringSet;
            });

            // Required dimensions that are not covered; an empty list passes.
            List<String> needDimensionNumberStringList = leftMustHaveDimensionNumberStringSet.stream()
                    .filter(t -> !realLeftMustHaveDimensionNumberStringSet.contains(t))
                    .collect(Collectors.toList());

            if (CollectionUtils.isEmpty(needDimensionNumberStringList)) {
                return;
            } //if 结束

            // Formats the missing dimensions as name(number), joined by commas.
            String dimensionString = needDimensionNumberStringList.stream().map(t -> {
                Dimension dimension = modelCacheHelper.getDimension(t);
                return StrUtils.format("{}({})", dimension.getName(), dimension.getNumber());
            }).collect(Collectors.joining(","));

            throw new KDBizException(ResManager.loadResFormat("“%1”维度在共性范围未设置维度成员或设置为个性范围，请设置。", "RuleBatchPlugin_59", "epm-eb-formplugin", new Object[]{dimensionString}));
        });

        // The left account member must belong to the plan's dataset.
        checkLeafDataset(ruleBatchPlanPojo, templateRuleManageRowPojo, modelCacheHelper);

        // Every selected dimension must exist in the dataset that the rule's account points to.
        checkRuleManageRowPojoLeafDataset(templateRuleManageRowPojo, modelCacheHelper);

        // Checks the dimensions shared between the right sides' datasets and the plan's dataset.
        checkScopeOfMember(ruleBatchPlanPojo);

        // Right non-main members in dimensions shared by both sides need common members or an
        // individual range.
        checkRange(ruleBatchPlanPojo);
    } //checkeTmplateRuleManageRowPojo() 结束

    /**
     * Applies only when the left dimension is account: the left account member must belong to the
     * plan's dataset. Otherwise the message names the plan's dataset.
     */
    public static void checkLeafDataset(RuleBatchPlanPojo ruleBatchPlanPojo, RuleManageRowPojo ruleManageRowPojo, IModelCacheHelper modelCacheHelper) {
        // Rules on other dimensions have no left account member to check.
        if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            return;
        } //if 结束

        List<FormulaPojo> currentFormulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isEmpty(currentFormulaPojoList)) {
            return;
        }

        FormulaPojo firstFormulaPojo = currentFormulaPojoList.get(0);
        if (!"member".equals(firstFormulaPojo.getTypeString())) {
            throw new KDBizException(ResManager.loadKDString("规则模板左等式不为成员类型，请检查", "RuleBatchPlugin_60", "epm-eb-formplugin", new Object[0]));
        } //if 结束

        // Looked up by number in the account dimension, without a view.
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), firstFormulaPojo.getNumberString());
        // The plan's dataset id comes first in the comparison, so it must be set.
        if (ruleBatchPlanPojo.getDatasetIdLong().equals(member.getDatasetId())) {
            return ;
        } //if 结束

        // Only the dataset name is read, for the message.
        EbDataset ebDataset = OrmBuilder.clazz(EbDataset.class).field("fname").whereEqual("fid", ruleBatchPlanPojo.getDatasetIdLong()).getTarget();
        throw new KDBizException(ResManager.loadResFormat("规则模板左等式不属于%1，请检查", "RuleBatchPlugin_61", "epm-eb-formplugin", new Object[]{ebDataset.getNameString()}));
    } //checkLeafDataset() 结束

	/**
	 * Checks that every dimension chosen in the common or individual ranges exists in the dataset
	 * the rule's account determines. With account as the left dimension, the allowed set comes
	 * from the left account member. Otherwise the main dimension joins the selection, account
	 * itself is exempt, and the allowed set comes from the first member of the account common
	 * range. A null or empty allowed set skips the check.
	 */
	public static void checkRuleManageRowPojoLeafDataset(
			RuleManageRowPojo ruleManageRowPojo,
			IModelCacheHelper modelCacheHelper) {
		
		// Collects every dimension that the rule constrains through ranges.
		Set<String> selectedDimensionNumberStringSet = new HashSet<>(16);
		
		// Common ranges count even when they have no members.
		if (CollectionUtils.isNotEmpty(ruleManageRowPojo.getRuleRangePojoList())) {
			selectedDimensionNumberStringSet.addAll(ruleManageRowPojo.getRuleRangePojoList()
					.stream()
					.map(RuleRangePojo::getNumberString)
					.collect(Collectors.toSet()));
		}
		
		// Individual ranges are added as well.
		if (CollectionUtils.isNotEmpty(ruleManageRowPojo.getIndividualRuleRangePojoList())) {
			for (RuleRangePojo individualRuleRangePojo : ruleManageRowPojo.getIndividualRuleRangePojoList()) {
				selectedDimensionNumberStringSet.add(individualRuleRangePojo.getNumberString());
			}
		}
		
		// Two branches: the left account member decides, or the common account range decides.
		if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
			LambdaUtils.run(
					()-> {
						// Allowed dimensions come from the dataset of the left account member.
						Set<String> canUsedDimNumberStringSet = getCanUsedDimensionNumberStringSet(ruleManageRowPojo, modelCacheHelper);
						if (CollectionUtils.isEmpty(canUsedDimNumberStringSet)) {
							return;
						}
						// Selected dimensions that the dataset does not contain.
						Set<String> cannotUsedDimNumberStringSet = selectedDimensionNumberStringSet
								.stream()
								.filter(item-> !canUsedDimNumberStringSet.contains(item))
								.collect(Collectors.toSet());
						if (CollectionUtils.isEmpty(cannotUsedDimNumberStringSet)) {
							return;
						}
						
						// Formats the offending dimensions as name(number) for the message.
						String messageString = cannotUsedDimNumberStringSet.stream().map(item->{
							Dimension dimension = modelCacheHelper.getDimension(item);
							return dimension.getName() + "(" + dimension.getNumber() + ")";
						}).collect(Collectors.joining(","));
						
						throw new KDBizException(ResManager.loadResFormat(
								"左等式所属数据集不含以下维度：%1，请从共性范围或个性范围中剔除",
								"RuleBatchListPlugin_10", 
								"epm-eb-formplugin",
								messageString));
					});
		} else {
			// The main dimension must also exist in the account's dataset.
			LambdaUtils.run(
					() -> {
						// Adding the main dimension here puts it through the same check as the
						// ranges.
						selectedDimensionNumberStringSet.add(ruleManageRowPojo.getDimensionNumberString());
						Set<String> canUsedDimNumberStringSet = getCanUsedDimensionNumberStringSet(ruleManageRowPojo, modelCacheHelper);
						if (CollectionUtils.isEmpty(canUsedDimNumberStringSet)) {
							return;
						}
						// Account is exempt, since it is the dimension that decides the dataset.
						Set<String> cannotUsedDimNumberStringSet = selectedDimensionNumberStringSet
								.stream()
								.filter(item->!canUsedDimNumberStringSet.contains(item) && !SysDimensionEnum.Account.getNumber().equals(item))
								.collect(Collectors.toSet());
						if (CollectionUtils.isEmpty(cannotUsedDimNumberStringSet)) {
							return;
						}
						
						// The message names the first common account member, the one the allowed
						// set was derived from.
						RuleRangePojo accountRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
								item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
						
						if (accountRuleRangePojo==null) {
							return;
						}
						
						if (CollectionUtils.isEmpty(accountRuleRangePojo.getRuleRangMemberPojoList())) {
							return;
						}
						
						// The first member is the one getCanUsedDimensionNumberStringSet used.
						RuleRangMemberPojo ruleRangMemberPojo = accountRuleRangePojo.getRuleRangMemberPojoList().get(0);
						
						String messageString = cannotUsedDimNumberStringSet.stream().map(item->{
							Dimension dimension = modelCacheHelper.getDimension(item);
							return dimension.getName() + "(" + dimension.getNumber() + ")";
						}).collect(Collectors.joining(","));
						
						// Lists the member name and the dimensions missing from its dataset.
						throw new KDBizException(ResManager.loadResFormat(
								"共性范围科目维度下%1维度成员所属数据集不含以下维度：%2，请从共性范围或个性范围中剔除",
								"RuleBatchListPlugin_9", 
								"epm-eb-formplugin",
								ruleRangMemberPojo.getNameString(),
								messageString));
					});
		}
	}

	/**
	 * Dimension numbers of a dataset, by dataset id.
	 */
	public static Set<String> getCanUsedDimensionNumberStringSet(
			Long dataSetIdLong) {
		Set<String> ret = DatasetServiceHelper.getInstance().listDimensionByDatasetId(dataSetIdLong)
		.stream()
		.map(item->item.getNumber())
		.collect(Collectors.toSet());
		return ret;
	}

	/**
	 * Allowed dimension numbers for a rule: for a left account member, the dimensions of that
	 * member's dataset; otherwise, those of the dataset of the first member in the account common
	 * range. Returns null when no account member can be found, which callers treat as "skip the
	 * check".
	 */
	public static Set<String> getCanUsedDimensionNumberStringSet(
			RuleManageRowPojo ruleManageRowPojo,
			IModelCacheHelper modelCacheHelper) {
		
		// The model id is stored on the rule as a string.
		Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
		
		// With account as the left dimension, the left item must be a member item for a lookup.
		if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
			if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())) {
				return null;
			}
			if (!"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())) {
				return null;
			}
			
			// The left account member is looked up by number.
			Member member = modelCacheHelper.getMember(
					SysDimensionEnum.Account.getNumber(), 
					ruleManageRowPojo.getFormulaPojoList().get(0).getNumberString());
			
			Set<String> ret = DatasetServiceHelper.getInstance()
					.listDimensionByAccountId(member.getId(), modelIdLong)
					.stream()
					.map(item->item.getNumber())
				    .collect(Collectors.toSet());
			return ret;
		}
		
		// Otherwise the common account range decides.
		RuleRangePojo accountRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
				item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
		
		if (accountRuleRangePojo==null) {
			return null;
		}
		
		if (CollectionUtils.isEmpty(accountRuleRangePojo.getRuleRangMemberPojoList())) {
			return null;
		}
		
		// Only the first member is used; checkeTmplateRuleManageRowPojo requires all common
		// account members to share one dataset.
		RuleRangMemberPojo ruleRangMemberPojo = accountRuleRangePojo.getRuleRangMemberPojoList().get(0);
		
		Member member = modelCacheHelper.getMember(
				SysDimensionEnum.Account.getNumber(), 
				ruleRangMemberPojo.getNumberString());
		
		Set<String> ret = DatasetServiceHelper.getInstance()
				.listDimensionByAccountId(member.getId(), modelIdLong)
				.stream()
				.map(item->item.getNumber())
				.collect(Collectors.toSet());
		return ret;
	}

	/**
	 * For each right member item whose account member belongs to another dataset than the plan,
	 * compares the two dimension sets in both directions. Dimensions found only in the right's
	 * dataset must be set as non-main members of that item or be among its individual dimensions.
	 * Dimensions found only in the plan's dataset must have common range members or be individual
	 * left ranges. The first unmet direction throws with a sorted name(number) list.
	 */
	public static void checkScopeOfMember(final RuleBatchPlanPojo ruleBatchPlanPojo) {
		RuleManageRowPojo ruleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();
		List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
		// Plan dataset dimensions keyed by number; duplicates by id are removed first, so toMap
		// does not see the same dimension twice.
		Map<String, kd.epm.eb.common.model.Dimension> leftDimensionMap = DatasetServiceHelper.getInstance().listDimensionByDatasetId(ruleBatchPlanPojo.getDatasetIdLong())
				.stream()
				.filter(LambdaUtils.distinct(item->item.getId()))
				.collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension->dimension));
		Set<String> leftDimensionNumberStringSet = leftDimensionMap.keySet();
		
		// Only right items are checked; 0 and 1 are the left member and "=".
		for (int j = 2; j < formulaPojoList.size(); j++) {
			FormulaPojo formulaPojo = formulaPojoList.get(j);
			
			if (!"member".equals(formulaPojo.getTypeString())) {
				continue;
			}
			
			// The right account member is the item's own number when the left dimension is
			// account; otherwise it is the account non-main member of the item.
			final String rightAccountMemberNumberString = LambdaUtils.get(()->{
				if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
					return formulaPojo.getNumberString();
				}
				
				FormulaMembPojo accountFormulaMembPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(), 
						item->item !=null
						&& SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
				
				if (accountFormulaMembPojo == null) {
					return null;
				}
				
				return accountFormulaMembPojo.getNumberString();
			});
			
			// Items without an account member are skipped.
			if (StringUtils.isBlank(rightAccountMemberNumberString)) {
				continue;
			}
			
			// An unknown account number skips the item.
			Member rightAccountMember = modelCacheHelper.getMember(
					SysDimensionEnum.Account.getNumber(), 
					rightAccountMemberNumberString);
			
			if (rightAccountMember == null) {
				continue;
			}
			
			// Items whose account lives in the plan's dataset share all its dimensions and need no
			// check.
			Long notMainMemberDatasetIdLong = rightAccountMember.getDatasetId();
			if (ruleBatchPlanPojo.getDatasetIdLong().equals(notMainMemberDatasetIdLong)) {
				continue;
			}
			
			// Dimensions of the dataset the right account belongs to.
			Map<String, kd.epm.eb.common.model.Dimension> notMainDimensionMap = 
					DatasetServiceHelper.getInstance().listDimensionByAccountId(
							rightAccountMember.getId(), 
							ruleBatchPlanPojo.getModelIdLong())
					.stream()
					.collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension->dimension));
			Set<String> notMainDimensionNumberStringSet = notMainDimensionMap.keySet();
			
			// Dimensions that both datasets contain.
			Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(
					leftDimensionNumberStringSet, notMainDimensionNumberStringSet);
			
			// Right direction: dimensions the right dataset has but the plan's does not.
			LambdaUtils.run(()->{
				// With right {A,B,C} and left {A,B}, the intersection is {A,B}, so only C must be
				// set on the item.
				if (notMainDimensionNumberStringSet.size() <= intersectionNumberStringSet.size()) {
					return;
				}
				
				Collection<String> subtractNumberStringSet = CollectionUtils.subtract(
						notMainDimensionNumberStringSet, intersectionNumberStringSet);
				// Non-main members of the item that cover those extra dimensions.
				Map<String, FormulaMembPojo> subtractFormulaMembPojoMap = LambdaUtils.get(()->{
					if (CollectionUtils.isEmpty(formulaPojo.getNotMainMemberList())) {
						return Collections.emptyMap();
					}
					return formulaPojo.getNotMainMemberList().stream()
							.filter(notMainFormulaMembPojo->notMainFormulaMembPojo!=null
									&&subtractNumberStringSet.contains(notMainFormulaMembPojo.getDimNumber()))
							.collect(Collectors.toMap(FormulaMembPojo::getDimNumber, notMainFormulaMembPojo->notMainFormulaMembPojo));
				});
				// Every extra dimension has a non-main member.
				if (subtractNumberStringSet.size() == subtractFormulaMembPojoMap.size()) {
					return;
				}
				
				// Extra dimensions that are neither non-main members nor individual dimensions of
				// the item.
				final Collection<String> unsetDimensionNumberStringSet = LambdaUtils.get(()->{
					Collection<String> _unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, subtractFormulaMembPojoMap.keySet());
					if (CollectionUtils.isEmpty(formulaPojo.getIndividualDimensionNumberStringList())) {
						return _unsetDimensionNumberStringSet;
					}
					return _unsetDimensionNumberStringSet.stream()
							.filter(item->!formulaPojo.getIndividualDimensionNumberStringList().contains(item))
							.collect(Collectors.toSet());
				});
				
				if (CollectionUtils.isEmpty(unsetDimensionNumberStringSet)) {
					return;
				}
				
				// The message names the formula item by its value and number.
				String formulaPojoString = StrUtils.format("{}({})",
						formulaPojo.getValueString(),
						formulaPojo.getNumberString());
				// Names are sorted, so the message is the same on every run.
				String dimensionString = notMainDimensionMap.entrySet().stream()
						.filter(entry->unsetDimensionNumberStringSet.contains(entry.getKey()))
						.map(entry->StrUtils.format("{}({})",
								entry.getValue().getName(),entry.getValue().getNumber()))
						.sorted()
						.collect(Collectors.joining(","));

				throw new KDBizException(ResManager.loadResFormat(
						"右等式“%1”成员范围“%2”维度未设置维度成员或设置为个性维度，请设置。",
						"RuleBatchPlugin_58", 
						"epm-eb-formplugin",
						formulaPojoString, dimensionString));
			});
			
			// Left direction: dimensions the plan's dataset has but the right's does not.
			LambdaUtils.run(()->{
				if (leftDimensionNumberStringSet.size() <= intersectionNumberStringSet.size()) {
					return;
				}
				
				Collection<String> subtractNumberStringSet = CollectionUtils.subtract(
						leftDimensionNumberStringSet, intersectionNumberStringSet);
				// Common ranges that cover those dimensions with at least one member.
				Map<String, RuleRangePojo> subtractRuleRangePojoMap = ruleManageRowPojo.getRuleRangePojoList().stream()
						.filter(item->item !=null)
						.filter(item->{
							if (!subtractNumberStringSet.contains(item.getNumberString())) {
								return false;
							}
							if (CollectionUtils.isEmpty(item.getRuleRangMemberPojoList())) {
								return false;
							}
							return true;
						})
						.collect(Collectors.toMap(RuleRangePojo::getNumberString, item->item));
				// All are covered by common ranges.
				if (subtractRuleRangePojoMap.size() == subtractNumberStringSet.size()) {
					return;
				}
				// Remaining dimensions that are not individual left ranges either.
				final Collection<String> unsetDimensionNumberStringSet = LambdaUtils.get(()->{
					Collection<String> _unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, subtractRuleRangePojoMap.keySet());
					if (CollectionUtils.isEmpty(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIndividualRuleRangePojoList())) {
						return _unsetDimensionNumberStringSet;
					}
					Set<String> dimensionNumberStringSet = ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIndividualRuleRangePojoList()
							.stream()
							.map(item->item.getNumberString())
							.collect(Collectors.toSet());
					return _unsetDimensionNumberStringSet.stream()
							.filter(item->!dimensionNumberStringSet.contains(item))
							.collect(Collectors.toSet());
				});
				
				if (CollectionUtils.isEmpty(unsetDimensionNumberStringSet)) {
					return;
				}
				
				// Sorted name(number) list of the uncovered plan dimensions.
				String dimensionString = leftDimensionMap.entrySet().stream()
						.filter(entry->unsetDimensionNumberStringSet.contains(entry.getKey()))
						.map(entry->StrUtils.format("{}({})",
								entry.getValue().getName(),entry.getValue().getNumber()))
						.sorted()
						.collect(Collectors.joining(","));
				
				throw new KDBizException(ResManager.loadResFormat(
						"“%1”维度在共性范围未设置维度成员或设置为个性范围，请设置。",
						"RuleBatchPlugin_59", 
						"epm-eb-formplugin",
						dimensionString));
			});

		}
	}

    /**
     * 获得左边有效公式必须保留的维度编码集合
     * @param ruleBatchPlanPojo
     * @param ruleManageRowPojo
     * @return
     */
    public static Set<String> leftMustHaveDimensionNumberStringSet(RuleBatchPlanPojo ruleBatchPlanPojo, RuleManageRowPojo ruleManageRowPojo) {
        // Returns the dimensions the left side must constrain, or null when inputs are missing or
        // there is no right item. Account and metric are always included unless one of them is the
        // main dimension. Then, for each right member item: its individual dimensions that exist
        // in the plan's dataset; its non-main member dimensions that exist there, unless the
        // member number starts with "@"; and, when the item's account member lives in another
        // dataset, the plan dataset dimensions that dataset lacks and that no common member or
        // individual range covers.
        if (ruleBatchPlanPojo == null || ruleManageRowPojo == null) {
            return null;
        }

        // At two items or fewer there is no right side to derive anything from.
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
            return null;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

        // 左边维度
        Map<String, kd.epm.eb.common.model.Dimension> leftDimensionMap = DatasetServiceHelper.getInstance().listDimensionByDatasetId(ruleBatchPlanPojo.getDatasetIdLong()).stream()
                .filter(LambdaUtils.distinct(item -> item.getId()))
                .collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension -> dimension));
        // Plan dataset dimensions, after duplicates by id are removed.
        Set<String> leftDimensionNumberStringSet = leftDimensionMap.keySet();

        // A LinkedHashSet keeps the order in which dimensions are added, which is the order the
        // error message lists them in.
        Set<String> leftMustHaveDimensionNumberStringSet = new LinkedHashSet<>(16);

        // 内置的科目、指标肯定要保留下来
        if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            // Account is required unless it is the main dimension.
            leftMustHaveDimensionNumberStringSet.add(SysDimensionEnum.Account.getNumber());
        }
        // Metric is required unless it is the main dimension.
        if (!SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            leftMustHaveDimensionNumberStringSet.add(SysDimensionEnum.Metric.getNumber());
        }

        int sizeInt = formulaPojoList.size();
        // 从第三项开始判断
        for (int j = 2; j < sizeInt; j++) {
            // Only member items are checked, from index 2 on.
            FormulaPojo formulaPojo = formulaPojoList.get(j);
            if (!("member".equals(formulaPojo.getTypeString()))) {
                continue;
            }

            // 个性化维度中，在左边维度中的要保留
            LambdaUtils.run(() -> {
                // Individual dimensions that exist in the plan's dataset must also be constrained
                // on the left.
                List<String> individualDimensionNumberStringList = formulaPojo.getIndividualDimensionNumberStringList();
                if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                    return;
                }

                for (String individualDimensionNumberString : individualDimensionNumberStringList) {
                    if (leftDimensionNumberStringSet.contains(individualDimensionNumberString)) {
                        leftMustHaveDimensionNumberStringSet.add(individualDimensionNumberString);
                    }
                }
            });

            // 非主成员中，不是以@开头且在左边维度中的要保留
            LambdaUtils.run(() -> {
                // Non-main members add their dimension when it exists on the left.
                List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                if (CollectionUtils.isEmpty(notMainMemberList)) {
                    return;
                }

                for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                    // && binds tighter than ||, so an entry is skipped when its number starts with
                    // "@" or when its dimension is not in the plan's dataset.
                    if (StringUtils.isNotBlank(formulaMembPojo.getNumberString()) && formulaMembPojo.getNumberString().startsWith("@") ||
                            !leftDimensionNumberStringSet.contains(formulaMembPojo.getDimNumber())) {
                        continue;
                    }

                    leftMustHaveDimensionNumberStringSet.add(formulaMembPojo.getDimNumber());
                }
            });

            // 取右表达式科目成员编码
            String rightAccountMemberNumberString = LambdaUtils.get(() -> {
                // 当前维度是科目
                if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                    // With account as the main dimension, the item's own number is the account
                    // member.
                    return formulaPojo.getNumberString();
                }

                // 当前维度不是科目，右表达式有科目维度的从非主中取
                FormulaMembPojo accountFormulaMembPojo = LambdaUtils.getTarget(
                        formulaPojo.getNotMainMemberList(),
                        item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                // No account non-main member means there is no dataset comparison for this item.
                if (accountFormulaMembPojo == null) {
                    return null;
                }

                return accountFormulaMembPojo.getNumberString();
            });
            // No account member means the dataset step is skipped.
            if (StringUtils.isBlank(rightAccountMemberNumberString)) {
                continue;
            }

            // 右表达式科目成员
            Member rightAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), rightAccountMemberNumberString);
            // 找不到不要了
            if (rightAccountMember == null) {
                // An unknown account number skips the item.
                continue;
            }

            // 只处理科目成员不在计划数据集的情况
            Long notMainMemberDatasetIdLong = rightAccountMember.getDatasetId();
            // An account in the plan's dataset adds nothing more.
            if (ruleBatchPlanPojo.getDatasetIdLong().equals(notMainMemberDatasetIdLong)) {
                continue;
            }

            // 右表达式科目成员关联的数据集维度列表
            Map<String, kd.epm.eb.common.model.Dimension> notMainDimensionMap = DatasetServiceHelper.getInstance().listDimensionByAccountId(rightAccountMember.getId(), ruleBatchPlanPojo.getModelIdLong()).stream()
                    .collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension -> dimension));
            // Dimensions of the other dataset.
            Set<String> notMainDimensionNumberStringSet = notMainDimensionMap.keySet();

            // Dimensions both datasets share.
            Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, notMainDimensionNumberStringSet);

            // Plan dimensions missing from the right dataset are required unless they are already
            // covered.
            LambdaUtils.run(() -> {
                // 不需要再下一步
                if (leftDimensionNumberStringSet.size() <= intersectionNumberStringSet.size()) {
                    // The right dataset covers every plan dimension.
                    return;
                }

                // 左边有而右边没有的维度
                Collection<String> subtractNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet, intersectionNumberStringSet);
                // 左边维度中有共性范围且有范围成员的
                Map<String, RuleRangePojo> subtractRuleRangePojoMap = ruleManageRowPojo.getRuleRangePojoList().stream()
                        .filter(item -> item != null && subtractNumberStringSet.contains(item.getNumberString()) && CollectionUtils.isNotEmpty(item.getRuleRangMemberPojoList()))
                        .collect(Collectors.toMap(RuleRangePojo::getNumberString, item -> item));
                // 多余的左边维度共性范围全有的，不需要处理
                if (subtractRuleRangePojoMap.size() == subtractNumberStringSet.size()) {
                    // Every missing dimension already has common members.
                    return;
                }

                // 找出没有设到的维度
                Collection<String> unsetDimensionNumberStringSet = LambdaUtils.get(() -> {
                    // Missing dimensions without common members.
                    Collection<String> _unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, subtractRuleRangePojoMap.keySet());

                    // 没有个性化设置的无需再判断
                    if (CollectionUtils.isEmpty(ruleManageRowPojo.getIndividualRuleRangePojoList())) {
                        return _unsetDimensionNumberStringSet;
                    }

                    // Individual left ranges also count as covered.
                    Set<String> dimensionNumberStringSet = ruleManageRowPojo.getIndividualRuleRangePojoList().stream().map(item -> item.getNumberString()).collect(Collectors.toSet());
                    return _unsetDimensionNumberStringSet.stream()
                            .filter(item -> !dimensionNumberStringSet.contains(item))
                            .collect(Collectors.toSet());
                });
                if (CollectionUtils.isEmpty(unsetDimensionNumberStringSet)) {
                    return;
                }

                // Adds the uncovered dimensions in plan dataset order.
                for (String dimensionNumberString : leftDimensionNumberStringSet) {
                    if (unsetDimensionNumberStringSet.contains(dimensionNumberString)) {
                        leftMustHaveDimensionNumberStringSet.add(dimensionNumberString);
                    }
                }
            });
        }
        return leftMustHaveDimensionNumberStringSet;
    }

    /**
     * 检查范围
     *
     * @param ruleBatchPlanPojo
     */
    public static void checkRange(RuleBatchPlanPojo ruleBatchPlanPojo) {
        // 当前选择的规则模板
        RuleManageRowPojo ruleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();

        // The model id comes from the template, not from the plan.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        // The model cache supplies dimension names for the message.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // 公共范围未设置成员集合
        Set<String> dimensionNumberStringSet = LambdaUtils.get(() -> {
            // 需要检查范围项集合
            Set<String> _dimensionNumberStringSet = getDimensionNumberStringSet(ruleBatchPlanPojo, modelIdLong, ruleManageRowPojo.getDimensionNumberString(), ruleManageRowPojo);
            // Nothing to check passes.
            if (CollectionUtils.isEmpty(_dimensionNumberStringSet)) {
                return _dimensionNumberStringSet;
            }

            // 没有个性化设置的无需再判断
            if (CollectionUtils.isEmpty(ruleManageRowPojo.getIndividualRuleRangePojoList())) {
                return _dimensionNumberStringSet;
            }

            // Dimensions with an individual left range are exempt, since every row supplies their
            // members.
            Set<String> individualDimensionNumberStringSet = ruleManageRowPojo.getIndividualRuleRangePojoList().stream().map(item -> item.getNumberString()).collect(Collectors.toSet());
            return _dimensionNumberStringSet.stream()
                    .filter(item -> !individualDimensionNumberStringSet.contains(item))
                    .collect(Collectors.toSet());
        });
        // All flagged dimensions are individual ranges.
        if (CollectionUtils.isEmpty(dimensionNumberStringSet)) {
            return;
        }

        // 维度格式化，如：维度1(Dim1)
        String dimensionString = dimensionNumberStringSet.stream().map(entry -> {
            Dimension dimension = modelCacheHelper.getDimension(entry);
            return StrUtils.format("{}({})", dimension.getName(), dimension.getNumber());
        }).collect(Collectors.joining(","));

        // The message uses the same resource as the coverage check in
        // checkeTmplateRuleManageRowPojo.
        throw new KDBizException(
                ResManager.loadResFormat("“%1”维度在共性范围未设置维度成员或设置为个性范围，请设置。",
                        "RuleBatchPlugin_59", "epm-eb-formplugin",
                        dimensionString));
    }

    /**
     * 获得维度字符串集合
     * @param ruleBatchPlanPojo
     * @param modelIdLong
     * @param mainDimensionNumberString
     * @param ruleManageRowPojo
     * @return
     */
    public static Set<String> getDimensionNumberStringSet(
            RuleBatchPlanPojo ruleBatchPlanPojo,
            Long modelIdLong, String mainDimensionNumberString, RuleManageRowPojo ruleManageRowPojo) {
        // Null when no item is flagged; otherwise the set of flagged non-main dimension numbers.
        List<CheckRangeItemPojo> checkRangeItemPojoList = getCheckRangeItemPojoList(ruleBatchPlanPojo, modelIdLong, mainDimensionNumberString, ruleManageRowPojo);
        if (CollectionUtils.isEmpty(checkRangeItemPojoList)) {
            return null;
        }

        // One item per flagged non-main member; the set removes repeats.
        return checkRangeItemPojoList.stream().map(item -> item.getFormulaMembPojo().getDimNumber()).collect(Collectors.toSet());
    }

    /**
     * Lists the right non-main members that need a common range. For each right member item, the
     * datasets of the plan and of the item's account member are compared; the shared dimensions,
     * minus the main dimension and metric, are checked. A non-main member in such a dimension,
     * unless it is a variable, is flagged when the common range of that dimension is missing or
     * has no members.
     */
    public static List<CheckRangeItemPojo> getCheckRangeItemPojoList(
            RuleBatchPlanPojo ruleBatchPlanPojo,
            Long modelIdLong, String mainDimensionNumberString, RuleManageRowPojo ruleManageRowPojo) {

        // The model cache supplies members and dimension lists.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // With account as the main dimension, each item's own number is an account member.
        boolean accountDimensionBoolean = SysDimensionEnum.Account.getNumber().equals(mainDimensionNumberString);

        // Formula items of the template; 0 and 1 are skipped below.
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();

        // Collects flagged items across all formula items.
        List<CheckRangeItemPojo> checkRangeItemPojoList = new ArrayList<>(16);

        // 只需对右表达式进行判断
        int sizeInt = formulaPojoList.size();
        // Right items only.
        for (int j = 2; j < sizeInt; j++) {
            FormulaPojo formulaPojo = formulaPojoList.get(j);
            if (!("member".equals(formulaPojo.getTypeString()))) {
                continue;
            }

            // Items without non-main members have nothing to check.
            List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
            if (CollectionUtils.isEmpty(notMainMemberList)) {
                continue;
            }

            // 取右表达式科目成员
            Member rightAccountMember = LambdaUtils.get(() -> {
                // 当前维度是科目
                if (accountDimensionBoolean) {
                    // The item's number is looked up as an account member.
                    return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), formulaPojo.getNumberString());
                }

                // 当前维度不是科目，右表达式有科目维度的从非主中取
                if (CollectionUtils.isEmpty(notMainMemberList)) {
                    // Defensive; the list was already checked non-empty above.
                    return null;
                }

                // Finds the account non-main member.
                FormulaMembPojo accountFormulaMembPojo = LambdaUtils.getTarget(
                        notMainMemberList,
                        item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                if (accountFormulaMembPojo == null) {
                    return null;
                }

                // Resolves it as an account member.
                return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountFormulaMembPojo.getNumberString());
            });

            // 默认取计划的数据集
            Long rightDatasetIdLong = ruleBatchPlanPojo.getDatasetIdLong();

            // 有科目成员时取科目成员的数据集
            if (rightAccountMember != null) {
                // The right dataset is the account member's dataset; when the item has no account,
                // the plan's dataset is used, so every dimension counts as shared.
                rightDatasetIdLong = rightAccountMember.getDatasetId();
            }

            // 计划的数据集维度
            List<String> leftDimensionNumberStringList = modelCacheHelper.getDimensionList(ruleBatchPlanPojo.getDatasetIdLong()).stream().map(item -> item.getNumber()).collect(Collectors.toList());
            // 规则右表达式科目所在的数据集维度
            List<String> rightDimensionNumberStringList = modelCacheHelper.getDimensionList(rightDatasetIdLong).stream().map(item -> item.getNumber()).collect(Collectors.toList());

            // 取出两边都有的维度
            Collection<String> intersectionDimensionNumberStringCollection = CollectionUtils.intersection(leftDimensionNumberStringList, rightDimensionNumberStringList);
            // No shared dimensions means nothing to check.
            if (CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)) {
                continue;
            }

            // 剔除当前维度和指标维度
            intersectionDimensionNumberStringCollection.remove(mainDimensionNumberString);
            // The main dimension and metric are never checked here.
            intersectionDimensionNumberStringCollection.remove(SysDimensionEnum.Metric.getNumber());
            // Nothing left to check after removing them.
            if (CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)) {
                continue;
            }

            // Checks each non-main member of the item.
            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                // 为空不需要判断
                if (formulaMembPojo == null) {
                    continue;
                }

                // 变量不需要判断
                if (formulaMembPojo.isVariable()) {
                    continue;
                }

                // 只检查两边都有的维度
                if (!intersectionDimensionNumberStringCollection.contains(formulaMembPojo.getDimNumber())) {
                    continue;
                }

                // The common range for the member's dimension, if any.
                RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> item.getNumberString().equals(formulaMembPojo.getDimNumber()));
                // 有共性范围有成员了，就OK
                if (ruleRangePojo != null && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                    continue;
                }

                // The item and member are recorded; getDimensionNumberStringSet reads the
                // dimension from the member.
                CheckRangeItemPojo checkRangeItemPojo = new CheckRangeItemPojo();
                checkRangeItemPojo.setFormulaPojo(formulaPojo);
                checkRangeItemPojo.setFormulaMembPojo(formulaMembPojo);
                checkRangeItemPojoList.add(checkRangeItemPojo);
            }
        }

        return checkRangeItemPojoList;
    }

    /**
     * 删除批量规则关系
     * @param modelIdLong
     * @param ruleBatchRelationIdList
     */
    public static void deleteRuleBatchRelation(Long modelIdLong, List<Long> ruleBatchRelationIdList) {
        // Deletes relation rows and their rules: loads the relations, unpublishes enabled rules,
        // deletes all linked rules in the model, then deletes the relation rows. Rules not found
        // in the model are skipped.
        if (CollectionUtils.isEmpty(ruleBatchRelationIdList)) {
            return;
        }

        // Only the relation id and rule id are read.
        List<EbRulebatchrelation> ebRulebatchrelationList = OrmBuilder.clazz(EbRulebatchrelation.class).field("fid", "frule").whereIn("fid", ruleBatchRelationIdList).toRowList();
        if (CollectionUtils.isEmpty(ebRulebatchrelationList)) {
            return;
        }

        // Rule cleanup runs before the relations are deleted.
        LambdaUtils.run(() -> {
            // Relations without a rule id are skipped.
            Set<Long> ruleIdLongSet = ebRulebatchrelationList.stream()
                    .filter(item -> ObjUtils.notNullOrZero(item.getRuleLong()))
                    .map(item -> item.getRuleLong()).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                return;
            }

            // Limited to the given model.
            List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fnumber", "fstatus")
                    .whereEqual("fmodel", modelIdLong)
                    .whereIn("fid", ruleIdLongSet)
                    .toRowList();
            if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                return;
            }

            // 启用的需要取消发布
            List<EbBizruleset> enableEbBizrulesetList = ebBizrulesetList.stream().filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString())).collect(Collectors.toList());
            // Published rules are unpublished first, then deleted.
            if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
                List<Long> ruleIdLongList = enableEbBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toList());
                // RuleUtils.cancelRelease takes the ids of enabled rules only.
                RuleUtils.cancelRelease(ruleIdLongList);
            }

            // 删除规则
            RuleUtils.deleteRule(modelIdLong, ruleIdLongSet);
        });


        // The relation rows go last, after their rules.
        DeleteServiceHelper.delete("eb_rulebatchrelation", CollUtils.getArray(new QFilter[]{new QFilter("id", "in", ruleBatchRelationIdList)}));
    }

    /**
     * 删除批量规则关系
     * @param modelIdLong
     * @param ruleBatchIdLong
     */
    public static void deleteRuleBatchRelationByRuleBatch(Long modelIdLong, Long ruleBatchIdLong) {
        // Deletes everything tied to a plan: its linked rules (unpublished first if enabled), then
        // its relation rows through deleteRuleBatchRelation, which repeats the rule step for the
        // rules those rows still reference.
        if (ObjUtils.nullOrZero(ruleBatchIdLong)) {
            return;
        }

        // Rules are found by the plan id on the rule, which also catches rules that no relation
        // references.
        LambdaUtils.run(() -> {
            // Limited to the given model.
            List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fnumber", "fstatus")
                    .whereEqual("fmodel", modelIdLong)
                    .whereEqual("frulebatch", ruleBatchIdLong)
                    .toRowList();
            if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                return;
            }

            // 启用的需要取消发布
            List<EbBizruleset> enableEbBizrulesetList = ebBizrulesetList.stream().filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString())).collect(Collectors.toList());
            // Enabled rules are unpublished before deletion.
            if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
                List<Long> ruleIdLongList = enableEbBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toList());
                RuleUtils.cancelRelease(ruleIdLongList);
            }

            // 删除规则
            Set<Long> ruleIdLongSet = ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
            // All rules of the plan are deleted.
            RuleUtils.deleteRule(modelIdLong, ruleIdLongSet);
        });

        // The plan's relation ids are collected for deleteRuleBatchRelation.
        List<Long> ruleBatchRelationIdList = OrmBuilder.clazz(EbRulebatchrelation.class).field("fid").whereEqual("frulebatch", ruleBatchIdLong).toRowList()
                .stream()
                .map(item -> item.getIdLong())
                .collect(Collectors.toList());
        // Deletes the relations and any rules they still reference.
        RuleBatchUtils.deleteRuleBatchRelation(modelIdLong, ruleBatchRelationIdList);
    }

    /**
     * 规则不能是批量规则生成的
     *
     * @param ruleIdLongCollection
     */
    public static void checkRuleBatchRule(Collection<Long> ruleIdLongCollection) {
        // Throws when any given rule was generated by a plan, so such rules are only changed
        // through the plan; the message lists their numbers.
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            return;
        }

        // Reads frulebatch to tell plan-generated rules apart.
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fnumber", "frulebatch")
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            return;
        }

        // A non-zero plan id marks a generated rule.
        List<EbBizruleset> ruleBatchEbBizrulesetList = ebBizrulesetList.stream().filter(item -> ObjUtils.notNullOrZero(item.getRulebatchLong())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ruleBatchEbBizrulesetList)) {
            return;
        }

        // Numbers joined by commas.
        String messageString = ruleBatchEbBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.joining(","));
        throw new KDBizException(
                ResManager.loadResFormat("%1为批量规则方案生成的规则，请到批量规则方案中处理",
                        "RuleBatchPlugin_24", "epm-eb-formplugin",
                        messageString));
    }

    /**
     * Validates the plan: the name must not be blank. Then, against the plan dataset's view map:
     * the left account member of the template must exist, every common range account member must
     * exist, and every row's individual account members must exist. Properties and variables are
     * skipped.
     */
    public static void checkRuleBatchPlanPojo(RuleBatchPlanPojo ruleBatchPlanPojo) {
        if (ruleBatchPlanPojo == null) {
            return;
        }
        // A blank name throws before any member checks.
        if (StringUtils.isBlank(ruleBatchPlanPojo.getNameString())) {
            throw new KDBizException(ResManager.loadKDString("批量规则方案名称不可为空", "RuleBatchPlugin_52", "epm-eb-formplugin", new Object[0]));
        }
        // Without a template only the name is checked.
        RuleManageRowPojo templateRuleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();
        if (templateRuleManageRowPojo == null) {
            return;
        }
        // The model cache for the plan's model.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        // The views here come from the dataset, not from the business model, so member checks run
        // against the plan's dataset.
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(ruleBatchPlanPojo.getDatasetIdLong());

        // 1.校验规则模板左等式的科目成员在当前数据集下存在
        LambdaUtils.run(() -> {
            // 模板维度不是科目维度
            if (!SysDimensionEnum.Account.getNumber().equals(templateRuleManageRowPojo.getDimensionNumberString())) {
                return;
            }
            // Check 1 runs only when the left dimension is account and the left item is a member.
            List<FormulaPojo> formulaPojoList = templateRuleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return;
            }
            FormulaPojo firstFormulaPojo = formulaPojoList.get(0);
            // 左等式内科目采集类型不为成员
            if (!"member".equals(firstFormulaPojo.getTypeString())) {
                return;
            }
            // Looked up through the dataset's view of the left dimension.
            Member member = modelCacheHelper.getMember(templateRuleManageRowPojo.getDimensionNumberString(), viewMap.get(templateRuleManageRowPojo.getDimensionNumberString()), firstFormulaPojo.getNumberString());
            if (member != null) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("左等式在当前数据集下不存在", "RuleBatchPlugin_27", "epm-eb-formplugin", new Object[0]));
        });

        // 2.校验规则模板适用范围中的科目成员（属性和变量除外）
        LambdaUtils.run(() -> {
            // Check 2: members of the common account range.
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(templateRuleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (ruleRangePojo == null) {
                return;
            }
            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                return;
            }
            // Each member is checked in turn; the first missing one throws.
            for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                // Properties and variables do not resolve to account members, so they are skipped.
                if (Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())
                        || Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())) {
                    continue;
                }
                // Looked up by number without a view.
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), ruleRangMemberPojo.getNumberString());
                if (member != null) {
                    continue;
                }
                // The message uses the name, or the number when the name is blank.
                String messageString = ruleRangMemberPojo.getNameString();
                if (StringUtils.isBlank(messageString)) {
                    messageString = ruleRangMemberPojo.getNumberString();
                }
                throw new KDBizException(ResManager.loadResFormat("规则模板适用范围中科目维度下%1在当前数据集下不存在", "RuleBatchPlugin_30", "epm-eb-formplugin", messageString));
            }
        });
        // 3.校验方案各行左等式适用范围中的科目成员（属性和变量除外）
        LambdaUtils.run(() -> {
            // Check 3 runs only when account is an individual range, meaning rows supply account
            // members.
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(templateRuleManageRowPojo.getIndividualRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (ruleRangePojo == null) {
                return;
            }
            // No rows means nothing to check.
            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }
            // Each row is checked in turn.
            for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
                RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
                if (leftRuleBatchPlanFormulaPojo == null) {
                    continue;
                }
                // The row's account scope, if set.
                RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getDimensionNumberString()));
                if (ruleBatchPlanScopePojo == null || CollectionUtils.isEmpty(ruleBatchPlanScopePojo.getMemberPojoList())) {
                    continue;
                }
                // Each member of the scope.
                for (MemberPojo memberPojo : ruleBatchPlanScopePojo.getMemberPojoList()) {
                    if (Boolean.TRUE.equals(memberPojo.getPropBoolean())
                            || Boolean.TRUE.equals(memberPojo.getVariableBoolean())) {
                        continue;
                    }
                    // Looked up by number without a view.
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), memberPojo.getMemberNumberString());
                    if (member != null) {
                        continue;
                    }
                    String messageString = memberPojo.getMemberNameString();
                    if (StringUtils.isBlank(messageString)) {
                        messageString = memberPojo.getMemberNumberString();
                    }
                    // The message names the rule row number and the member.
                    throw new KDBizException(ResManager.loadResFormat("%1规则左等式适用范围中科目维度下%2在当前数据集下不存在", "RuleBatchPlugin_28", "epm-eb-formplugin", ruleBatchPlanRowPojo.getNumberString(), messageString));

                }
            }
        });
    }

    /**
     * 将导入数据转换为导入结果数据
     *
     * @param importPojo               导入数据POJO，包括导入类型等
     * @param ruleBatchPlanPojo        批量规则方案POJO
     * @param excelCellPojoRowList     导入数据的二维信息
     * @return 导入的规则行及错误单元格
     */
    public static RuleBatchImportResultPojo getRuleBatchImportResultPojo(ImportPojo importPojo,RuleBatchPlanPojo ruleBatchPlanPojo, List<List<ExcelCellPojo>> excelCellPojoRowList){
        // Rows and errors are collected separately; the rows are built even when errors exist, and
        // the caller decides by the error list.
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = new LinkedList<>();
        // Each error carries a 0-based row and column plus a message.
        List<ExcelCellPojo> errorExcelCellPojoList = new LinkedList<>();
        // The header row decides how columns map to left scopes and right formulas.
        RuleBatchPlanRowPojo headRuleBatchPlanRowPojo = ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo();
        RuleBatchPlanFormulaPojo headLeftRuleBatchPlanFormulaPojo = headRuleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        List<RuleBatchPlanFormulaPojo> headRightRuleBatchPlanFormulaPojoList = headRuleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
        // The number of left columns after the four info columns.
        int leftColumnInt = headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().size();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        // The business model's views are used for member lookups.
        Map<String,Long> viewMap = modelCacheHelper.getViewsByBusModel(ruleBatchPlanPojo.getBusinessModelIdLong());
        //如果是追加并更新，将库中已启用规则对应的分录按编码放到Map中。
        Map<String, RuleBatchPlanRowPojo> remainRuleBatchPlanRowPojoMap = LambdaUtils.get(()->{
            // Only the appendandupdate import checks published rows; the map holds the existing
            // rows with published rules, keyed by rule number.
            if(importPojo!=null && "appendandupdate".equals(importPojo.getImportTypeString())){
                List<RuleBatchPlanRowPojo> remainRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
                if (CollectionUtils.isEmpty(remainRuleBatchPlanRowPojoList)) {
                    return null;
                }
                // Rule ids of the existing rows.
                Set<Long> ruleIdLongSet = remainRuleBatchPlanRowPojoList.stream().map(item -> item.getRuleIdLong()).collect(Collectors.toSet());
                // Of those, the rules that are published.
                Set<Long> dbRuleIdLongSet = OrmBuilder.clazz(EbBizruleset.class).field("fid")
                        .whereIn("fid", ruleIdLongSet)
                        .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString()).toRowList()
                        .stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(dbRuleIdLongSet)) {
                    return null;
                }
                // Existing published rows keyed by number; importing a row with such a number is
                // flagged as an error.
                return remainRuleBatchPlanRowPojoList.stream().filter(item -> dbRuleIdLongSet.contains(item.getRuleIdLong()))
                        .collect(Collectors.toMap(item -> item.getNumberString(), item -> item));
            }
            return null;
        });
        // Period variables of the model are loaded once, to validate members starting with "@".
        List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class).field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype")
                .whereEqual("fmodelid",ruleBatchPlanPojo.getModelIdLong()).toRowList();
        // The property cache validates "#" members.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        // Rows 0 to 3 are the notes and headers written by getSheetPojo, so parsing starts at 4.
        int excelCellPojoRowListSizeInt = excelCellPojoRowList.size();
        // 前4行为表头
        for(int i=4;i<excelCellPojoRowListSizeInt;i++){
            // Empty rows are skipped.
            List<ExcelCellPojo> excelCellPojoList = excelCellPojoRowList.get(i);
            if(CollectionUtils.isEmpty(excelCellPojoList)){
                continue;
            }
            // Each row gets a new global rule id, which also serves as its row id.
            RuleBatchPlanRowPojo ruleBatchPlanRowPojo = new RuleBatchPlanRowPojo();
            ruleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
            ruleBatchPlanRowPojo.setIdString(ObjUtils.getString(ruleBatchPlanRowPojo.getRuleIdLong()));
            ruleBatchPlanRowPojoList.add(ruleBatchPlanRowPojo);
            // Each row starts with an empty left scope list and an empty right formula list.
            RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();
            leftRuleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(new LinkedList<>());
            ruleBatchPlanRowPojo.setLeftRuleBatchPlanFormulaPojo(leftRuleBatchPlanFormulaPojo);
            ruleBatchPlanRowPojo.setRightRuleBatchPlanFormulaPojoList(new LinkedList<>());
            // Walks the cells of this row by column.
            int excelCellPojoListSizeInt = excelCellPojoList.size();
            // Columns map as code, name, status, note, then left scopes, then right slots.
            for(int j=0;j<excelCellPojoListSizeInt;j++){
                // Blank cells are skipped, so a blank left cell adds no scope at all for that
                // dimension.
                if(StringUtils.isBlank(excelCellPojoList.get(j).getValueString())){
                    continue;
                }
                // Column 0: code.
                if(j==0){
                    ruleBatchPlanRowPojo.setNumberString(excelCellPojoList.get(j).getValueString());
                    int finalI = i;
                    int finalJ = j;
                    LambdaUtils.run(() -> {
                        // The check applies only for appendandupdate with existing published rows.
                        if(!MapUtils.isEmpty(remainRuleBatchPlanRowPojoMap) && !StringUtils.isBlank(ruleBatchPlanRowPojo.getNumberString())){
                            // A match means the imported number belongs to a published rule.
                            RuleBatchPlanRowPojo remainRuleBatchPlanRowPojo = remainRuleBatchPlanRowPojoMap.get(ruleBatchPlanRowPojo.getNumberString());
                            //找不到表示替换和追加 都能用，找出表示这个规则已发布，不能引入
                            if (remainRuleBatchPlanRowPojo == null) {
                                // Not published: the row can be appended or replaced.
                                return;
                            }
                            // Flags the code cell of this row.
                            errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(finalI)
                                    .setColInteger(finalJ)
                                    .setErrorString(ResManager.loadResFormat("%1规则已发布，不允许引入，请取消发布后再引入。", "RuleBatchPlugin_63",
                                            "epm-eb-formplugin", ruleBatchPlanRowPojo.getNumberString())));
                        }
                    });
                }else if(j==1){
                    // Column 1: name.
                    ruleBatchPlanRowPojo.setNameString(excelCellPojoList.get(j).getValueString());
                }else if(j==2){
                    //该列不做赋值和存储
                }else if(j==3){
                    // Column 3: note; column 2 (status) is ignored, because the published state
                    // comes from the database.
                    ruleBatchPlanRowPojo.setNoteString(excelCellPojoList.get(j).getValueString());
                }else if(j-4<leftColumnInt){
                    // The header scope is deep-cloned to get its dimension number, and its members
                    // are cleared.
                    RuleBatchPlanScopePojo itemRuleBatchPlanScopePojo = JsonUtils.deepClone(headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().get(j-4));
                    leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().add(itemRuleBatchPlanScopePojo);
                    // Members start null, so a cell that fails parsing leaves the scope without
                    // members.
                    itemRuleBatchPlanScopePojo.setMemberPojoList(null);
                    String valueString = excelCellPojoList.get(j).getValueString();
                    if(StringUtils.isBlank(valueString)){
                        continue;
                    }
                    // Members are separated by commas.
                    String[] memberScopeStringArray = valueString.split(",");
                    if(ArrayUtils.isEmpty(memberScopeStringArray)){
                        continue;
                    }
                    // Metric accepts at most one member per cell.
                    if(SysDimensionEnum.Metric.getNumber().equals(itemRuleBatchPlanScopePojo.getDimensionNumberString()) && memberScopeStringArray.length != 1){
                        errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                .setColInteger(j).setErrorString(ResManager.loadResFormat("左等式适用范围中度量的维度成员最多只有一个。","RuleBatchPlugin_78","epm-eb-formplugin")));
                    } else {
                        // Members are collected one by one; invalid entries record an error and
                        // are skipped.
                        itemRuleBatchPlanScopePojo.setMemberPojoList(new LinkedList<>());
                        for(String memberScopeString:memberScopeStringArray){
                            // Empty parts, for example from doubled commas, are reported as badly
                            // formatted.
                            if(StringUtils.isBlank(memberScopeString)){
                                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                        .setColInteger(j).setErrorString(ResManager.loadResFormat("%1格式不正确", "RuleBatchPlugin_46", "epm-eb-formplugin", memberScopeString)));
                                continue;
                            }
                            //格式：成员编码[范围]
                            int splitIndexInt = memberScopeString.lastIndexOf("[");
                            // The last "[" separates number and range; it must not be the first or
                            // last character. "A01[X]" gives number "A01" and range "X".
                            if(splitIndexInt<=0 || splitIndexInt+1 == memberScopeString.length()){
                                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                        .setColInteger(j).setErrorString(ResManager.loadResFormat("%1格式不正确", "RuleBatchPlugin_46", "epm-eb-formplugin", memberScopeString)));
                                continue;
                            }
                            // The member number is everything before the last "[".
                            String memberNumberString = memberScopeString.substring(0,splitIndexInt);
                            if(StringUtils.isBlank(memberNumberString)){
                                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                        .setColInteger(j).setErrorString(ResManager.loadResFormat("%1格式不正确", "RuleBatchPlugin_46", "epm-eb-formplugin", memberScopeString)));
                                continue;
                            }
                            // The range text drops the final character, which should be "]".
                            String scopeString = memberScopeString.substring(splitIndexInt+1,memberScopeString.length()-1);
                            if(StringUtils.isBlank(scopeString)){
                                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                        .setColInteger(j).setErrorString(ResManager.loadResFormat("%1格式不正确", "RuleBatchPlugin_46", "epm-eb-formplugin", memberScopeString)));
                                continue;
                            }
                            // RangeEnum.getRangeByName matches the range text; an unknown text is
                            // an error.
                            RangeEnum rangeEnum = RangeEnum.getRangeByName(scopeString);
                            if(rangeEnum==null){
                                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                        .setColInteger(j).setErrorString(ResManager.loadResFormat("%1格式不正确", "RuleBatchPlugin_46", "epm-eb-formplugin", memberScopeString)));
                                continue;
                            }
                            // Property values ("#") may only use range ONLY.
                            if(memberNumberString.startsWith("#") && RangeEnum.ONLY!=rangeEnum){
                                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                        .setColInteger(j).setErrorString(ResManager.loadResFormat("自定义属性的范围只能为“仅自己”", "RuleBatchPlugin_68","epm-eb-formplugin", scopeString)));
                                continue;
                            }
                            // Only five ranges are allowed on the left side.
                            if(!Lists.newArrayList(RangeEnum.ONLY, RangeEnum.ALL_EXCLUDE,RangeEnum.ALL,RangeEnum.ALL_DETAIL, RangeEnum.ALL_NOTDETAIL).contains(rangeEnum)){
                                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                        .setColInteger(j).setErrorString(ResManager.loadResFormat("%1格式不正确，可选范围有：仅自己、所有下级_不含自己、所有下级_含自己、所有下级_仅明细成员、所有下级_仅非明细成员。", "RuleBatchPlugin_65", "epm-eb-formplugin", scopeString)));
                                continue;
                            }
                            // The range is stored by enum name, matching what the picker stores.
                            MemberPojo memberPojo = new MemberPojo();
                            memberPojo.setRangeString(rangeEnum.name());
                            memberPojo.setMemberNumberString(memberNumberString);
                            // "@" marks a variable. It must exist for this dimension and be of the
                            // YEAR group type, and its name must resolve; otherwise an error is
                            // recorded.
                            if (memberPojo.getMemberNumberString().startsWith("@")) {
                                // The variable's dimension id is needed for matching.
                                Dimension dimension = modelCacheHelper.getDimension(itemRuleBatchPlanScopePojo.getDimensionNumberString());
                                // Matched by dimension id and number.
                                EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(memberPojo.getMemberNumberString()));
                                if (ebPeriodvariable == null) {
                                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                            .setColInteger(j).setErrorString(ResManager.loadResFormat("%1变量不存在", "RuleBatchPlugin_42", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                                }else if(!EbPeriodvariableGroupTypeEnum.YEAR.getValueStringList().contains(ebPeriodvariable.getGrouptypeString())){
                                    // Left-side variables must be year variables.
                                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                            .setColInteger(j).setErrorString(ResManager.loadResFormat("%1变量不是年变量，左等式只允许引入预算期间的年变量。", "RuleBatchPlugin_66", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                                }else {
                                    // The variable's display name is resolved; a blank result
                                    // counts as not found.
                                    memberPojo.setMemberNameString(ReportVarUtil.getVarMemberName(ruleBatchPlanPojo.getModelIdLong(), itemRuleBatchPlanScopePojo.getDimensionNumberString(), memberPojo.getMemberNumberString()));
                                    if (StringUtils.isBlank(memberPojo.getMemberNameString())) {
                                        errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                                .setColInteger(j).setErrorString(ResManager.loadResFormat("%1变量不存在", "RuleBatchPlugin_42", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                                    } else {
                                        // Only a fully resolved variable is added.
                                        memberPojo.setVariableBoolean(true);
                                        itemRuleBatchPlanScopePojo.getMemberPojoList().add(memberPojo);
                                    }
                                }
                            }else if (memberPojo.getMemberNumberString().startsWith("#")) {
                                // "#" marks a property value; the long number drops the "#" and
                                // keeps dimension!property!value.
                                memberPojo.setPropBoolean(true);
                                // The long number is the key the property cache resolves.
                                memberPojo.setLongMemberNumberString(memberNumberString.substring(1));

                           // 科目维度在个性范围时，不支持引用自定义属性值
                                if (SysDimensionEnum.Account.getNumber().equals(itemRuleBatchPlanScopePojo.getDimensionNumberString())) {
                                    // Individual account ranges cannot take property values.
                                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                            .setColInteger(j).setErrorString(ResManager.loadResFormat("科目在个性范围时，不允许引入自定义属性值：%1", "RuleBatchPlugin_79",
                                                    "epm-eb-formplugin", memberPojo.getLongMemberNumberString())));
                                    continue;
                                }

                                // The property value must exist in the model's property cache.
                                CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache,memberPojo.getLongMemberNumberString());
                                if (customPropertyValue == null) {
                                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                            .setColInteger(j).setErrorString(ResManager.loadResFormat("%1自定义属性不存在", "RuleBatchPlugin_43", "epm-eb-formplugin", memberPojo.getLongMemberNumberString())));
                                }else {
                                    // The range is forced to ONLY, and the short number and name
                                    // come from the cache.
                                    memberPojo.setRangeString(RangeEnum.ONLY.name());
                                    memberPojo.setMemberNumberString(customPropertyValue.getNumber());
                                    memberPojo.setMemberNameString(customPropertyValue.getName());
                                    itemRuleBatchPlanScopePojo.getMemberPojoList().add(memberPojo);
                                }
                            }else {
                                // Plain members must exist in the business model's view.
                                Member member = modelCacheHelper.getMember(itemRuleBatchPlanScopePojo.getDimensionNumberString(),
                                        viewMap.get(itemRuleBatchPlanScopePojo.getDimensionNumberString()),
                                        memberPojo.getMemberNumberString());
                                if(member==null){
                                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                            .setColInteger(j).setErrorString(ResManager.loadResFormat("%1维度成员不存在", "RuleBatchPlugin_44","epm-eb-formplugin", memberPojo.getMemberNumberString())));
                                }else{
                                    // Metric members must be of the currency, nonmonetary or rate
                                    // type and use range ONLY.
                                    if(SysDimensionEnum.Metric.getNumber().equals(itemRuleBatchPlanScopePojo.getDimensionNumberString())){
                                        List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY,MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE)
                                                .map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());
                                        Map<String, String> propertieMap = member.getProperties();
                                        // Same datatype rule as the metric picker in
                                        // getMemberPojoList.
                                        if (MapUtils.isEmpty(propertieMap)||!metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
                                            errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i).setColInteger(j)
                                                    .setErrorString(ResManager.loadResFormat("%1格式不正确，度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。", "RuleBatchPlugin_70", "epm-eb-formplugin", memberScopeString)));
                                            continue;
                                        }
                                        // Metric members only allow ONLY.
                                        if(RangeEnum.ONLY != rangeEnum){
                                            errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                                    .setColInteger(j).setErrorString(ResManager.loadResFormat("%1格式不正确，度量维度成员仅支持选择‘仅自己’。", "RuleBatchPlugin_69", "epm-eb-formplugin", memberScopeString)));
                                            continue;
                                        }

                                    }
                                    // Account members must belong to the plan's dataset.
                                    if(SysDimensionEnum.Account.getNumber().equals(itemRuleBatchPlanScopePojo.getDimensionNumberString())){
                                        // All account members are searched for one with this
                                        // number in the plan's dataset.
                                        List<Member> memberList = modelCacheHelper.getMembers(itemRuleBatchPlanScopePojo.getDimensionNumberString());
                                        // Matched by dataset id and number.
                                        Member existMember = LambdaUtils.getTarget(memberList, item -> ruleBatchPlanPojo.getDatasetIdLong().equals(item.getDatasetId()) && item.getNumber().equals(memberPojo.getMemberNumberString()));
                                        if(existMember==null){
                                            errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i).setColInteger(j)
                                                    .setErrorString(ResManager.loadResFormat("%1维度成员所在的数据集不为当前批量规则方案左等式所属数据集。", "RuleBatchPlugin_71", "epm-eb-formplugin", memberScopeString)));
                                            continue;
                                        }
                                    }
                                    // A valid member is stored with its name from the cache.
                                    memberPojo.setMemberNameString(member.getName());
                                    itemRuleBatchPlanScopePojo.getMemberPojoList().add(memberPojo);
                                }
                            }
                        }
                    }
                } else {
                    // Right columns: the slot index is j-4-left, mapped to a header formula and
                    // dimension like the sheet layout.
                    Pair<RuleBatchPlanFormulaPojo, String> ruleBatchPlanFormulaPojoAndDimensionNumberStringPair = getRuleBatchPlanFormulaPojoAndDimensionNumberStringPair(headRightRuleBatchPlanFormulaPojoList,j-4-leftColumnInt);
                    // The header formula owning this slot.
                    RuleBatchPlanFormulaPojo headRightRuleBatchPlanFormulaPojo = ruleBatchPlanFormulaPojoAndDimensionNumberStringPair.getLeft();
                    // A slot that belongs to a formula is handled below.
                    if(headRightRuleBatchPlanFormulaPojo!=null){
                        // The row's entry for this formula is reused if present, so each formula
                        // appears once per row.
                        RuleBatchPlanFormulaPojo rightRuleBatchPlanFormulaPojo = LambdaUtils.get(() -> {
                            List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
                            if (rightRuleBatchPlanFormulaPojoList == null) {
                                ruleBatchPlanRowPojo.setRightRuleBatchPlanFormulaPojoList(new LinkedList<>());
                                return null;
                            } else {
                                return LambdaUtils.getTarget(rightRuleBatchPlanFormulaPojoList, item -> item.getFormulaPojo().getUuidString().equals(headRightRuleBatchPlanFormulaPojo.getFormulaPojo().getUuidString()));
                            }
                        });
                        // First cell for this formula: the header formula is deep-cloned, with its
                        // empty scopes.
                        if(rightRuleBatchPlanFormulaPojo==null){
                            // The clone goes into the row's right list.
                            rightRuleBatchPlanFormulaPojo = JsonUtils.deepClone(headRightRuleBatchPlanFormulaPojo);
                            ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList().add(rightRuleBatchPlanFormulaPojo);
                        }
                        // Placeholder formulas have no scopes, so their cells are ignored.
                        List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = rightRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                        // Nothing to fill.
                        if(CollectionUtils.isEmpty(ruleBatchPlanScopePojoList)){
                            continue;
                        }
                        // A placeholder slot has no dimension.
                        String dimensionNumberString = ruleBatchPlanFormulaPojoAndDimensionNumberStringPair.getRight();
                        if(StringUtils.isBlank(dimensionNumberString)){
                            continue;
                        }
                        // The scope for this column's dimension.
                        RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(ruleBatchPlanScopePojoList, item -> item.getDimensionNumberString().equals(dimensionNumberString));
                        // Right cells hold a single member number without a range.
                        MemberPojo memberPojo = new MemberPojo();
                        memberPojo.setMemberNumberString(excelCellPojoList.get(j).getValueString());
                        // Blank cells are skipped.
                        if(StringUtils.isBlank(memberPojo.getMemberNumberString())){
                            continue;
                        }
                        else if (StringUtils.isNotBlank(memberPojo.getMemberNumberString()) && memberPojo.getMemberNumberString().startsWith("@")) {
                            // For variables, the dimension id is needed for matching.
                            Dimension dimension = modelCacheHelper.getDimension(ruleBatchPlanScopePojo.getDimensionNumberString());
                            // Matched by dimension id and number.
                            EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(memberPojo.getMemberNumberString()));
                            if (ebPeriodvariable == null) {
                                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i).setColInteger(j)
                                        .setErrorString(ResManager.loadResFormat("%1变量不存在", "RuleBatchPlugin_42", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                            }  else if (EbPeriodvariableGroupTypeEnum.YEAR.getValueStringList().contains(ebPeriodvariable.getGrouptypeString())) {
                                // Right-side variables must not be year variables, the opposite of
                                // the left side.
                                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i).setColInteger(j)
                                        .setErrorString(ResManager.loadResFormat("%1变量不是期间变量，右等式只允许引入预算期间的期间变量。", "RuleBatchPlugin_67", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                            }else {
                                // The variable's name must resolve.
                                memberPojo.setVariableBoolean(true);
                                memberPojo.setMemberNameString(ReportVarUtil.getVarMemberName(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanScopePojo.getDimensionNumberString(), memberPojo.getMemberNumberString()));
                                if (StringUtils.isBlank(memberPojo.getMemberNameString())) {
                                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i).setColInteger(j)
                                            .setErrorString(ResManager.loadResFormat("%1变量不存在", "RuleBatchPlugin_42", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                                }else{
                                    // The scope's member list is replaced with this one member.
                                    ruleBatchPlanScopePojo.setMemberPojoList(Lists.newArrayList(memberPojo));
                                }
                            }
                        }else {
                            // Plain members must exist in the business model's view.
                            Member member = modelCacheHelper.getMember(dimensionNumberString,
                                    viewMap.get(dimensionNumberString),
                                    memberPojo.getMemberNumberString());
                            if (member == null) {
                                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i)
                                        .setColInteger(j).setErrorString(ResManager.loadResFormat("%1维度成员不存在", "RuleBatchPlugin_44", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                            } else {
                                // Metric members must be of an allowed datatype; there is no range
                                // check on the right side.
                                if(SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)){
                                    List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY,MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE)
                                            .map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());
                                    Map<String, String> propertieMap = member.getProperties();
                                    if (MapUtils.isEmpty(propertieMap)||!metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
                                        errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i).setColInteger(j)
                                                .setErrorString(ResManager.loadResFormat("%1格式不正确，度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。", "RuleBatchPlugin_70", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                                        continue;
                                    }
                                }
                                // Account members must belong to the plan's dataset.
                                if(SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                                    List<Member> memberList = modelCacheHelper.getMembers(dimensionNumberString);
                                    Member existMember = LambdaUtils.getTarget(memberList, item -> ruleBatchPlanPojo.getDatasetIdLong().equals(item.getDatasetId())
                                            && item.getNumber().equals(memberPojo.getMemberNumberString()));
                                    if (existMember == null) {
                                        errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(i).setColInteger(j)
                                                .setErrorString(ResManager.loadResFormat("%1维度成员所在的数据集不为当前批量规则方案左等式所属数据集。", "RuleBatchPlugin_71", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                                        continue;
                                    }
                                }
                                memberPojo.setMemberNameString(member.getName());
                                // Stored as the only member of the scope.
                                ruleBatchPlanScopePojo.setMemberPojoList(Lists.newArrayList(memberPojo));
                            }
                        }
                    }
                }
            }
        }
        // Rows and errors are returned together.
        RuleBatchImportResultPojo ruleBatchImportResultPojo = new RuleBatchImportResultPojo();
        ruleBatchImportResultPojo.setRuleBatchPlanRowPojoList(ruleBatchPlanRowPojoList);
        ruleBatchImportResultPojo.setErrorExcelCellPojoList(errorExcelCellPojoList);
        return ruleBatchImportResultPojo;
    }

    public static List<EbBizruleset> getRuleBatchEnableEbBizrulesetList(Long modelIdLong, Long ruleBatchIdLong) {
        // Published rules of one plan, with id and number only.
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
        // Ids of the given plans that own at least one published rule; an empty set lets deletion
        // go ahead.
        if (CollectionUtils.isEmpty(exitEnableRuleBatchIdLongSet)) {
            // 无已发布的规则
            return;
        }

        // The message joins name(number) of those plans without a delimiter.
        String messageString = OrmBuilder.clazz(EbRulebatch.class)
                .field("fnumber", "fname")
                .whereIn("fid", exitEnableRuleBatchIdLongSet)
                .toRowList()
                .stream()
                .map(item -> item.getNameString() + "(" + item.getNumberString() + ")")
                .collect(Collectors.joining());
        // A blank message (no plan header found) does not block.
        if (StringUtils.isBlank(messageString)) {
            return;
        }

        // Any plan with published rules blocks the whole delete.
        throw new KDBizException(ResManager.loadResFormat("%1批量规则方案存在已发布的规则，不允许删除", "RuleBatchListPlugin_7", "epm-eb-formplugin", messageString));
    }

    /**
     * 批量规则方案修改，左等式适用范围不能全部删除完了
     * @param ruleBatchPlanPojo 批量规则方案对象
     * @param idStringList ID列表，修改的类型
     */
    public static void checkRuleBatchPlanPojoLeftScope(RuleBatchPlanPojo ruleBatchPlanPojo, List<String> idStringList) {
        // Nothing to check without a plan, rows or ids.
        if (ruleBatchPlanPojo == null
                || CollectionUtils.isEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList())
                || CollectionUtils.isEmpty(idStringList)) {
            return;
        }

        // Only the rows with the given ids are checked.
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
                .stream()
                .filter(item -> idStringList.contains(item.getIdString()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
            return;
        }
        // A row fails when it has no left formula, no scopes, or no scope with members; failing
        // row numbers are joined by commas.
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

                    // At least one scope must have a member.
                    return LambdaUtils.getTarget(ruleBatchPlanScopePojoList, ruleBatchPlanScopePojo -> CollectionUtils.isNotEmpty(ruleBatchPlanScopePojo.getMemberPojoList())) == null;
                })
                .map(item -> item.getNumberString())
                .collect(Collectors.joining(","));
        // Any failing row throws.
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
        // Only the first uploaded file is read; no file returns (true, null), which means no error
        // and nothing to add.
        List<UploadFilePojo> uploadFilePojoList = importPojo.getUploadFilePojoList();
        if (CollectionUtils.isEmpty(uploadFilePojoList)) {
            return Pair.of(true, null);
        }

        // The first file is opened as a workbook from its URL.
        UploadFilePojo uploadFilePojo = uploadFilePojoList.get(0);
        // Reading the workbook from the upload URL goes through WorkbookUtils.
        Workbook workbook = WorkbookUtils.getWorkbook(uploadFilePojo.getUrlString());
        // The overload below does the parsing.
        return getNeedCreateNewRuleBatchPlanRowPojoListPair(formView, importPojo, workbook, ruleBatchPlanPojo);
    }

    /**
     * Parses sheet 0 against the plan's layout. On errors, the cells are highlighted yellow,
     * messages are appended in the column just after the template, the annotated workbook is
     * offered for download, and (false, null) is returned. Otherwise, by import type: import_new
     * or blank returns all rows as new; appendandupdate replaces existing rows with the same
     * number in place and returns only the unmatched rows; any other type returns (true, null).
     */
    public static Pair<Boolean, List<RuleBatchPlanRowPojo>> getNeedCreateNewRuleBatchPlanRowPojoListPair(IFormView formView, ImportPojo importPojo, Workbook workbook, RuleBatchPlanPojo ruleBatchPlanPojo) {
        // Only the first sheet is read.
        Sheet sheet = workbook.getSheetAt(0);
        // The expected width, which is also the index of the error column.
        int maxColumnInt = getMaxColumnInteger(ruleBatchPlanPojo);
        // Cells are read up to the expected width.
        List<List<ExcelCellPojo>> excelCellPojoRowList = WorkbookUtils.getExcelCellPojoRowList(sheet, maxColumnInt);

        // 根据导入的excel格式的列定义，检查导入的文件是否正确
        checkImportFormat(ruleBatchPlanPojo, excelCellPojoRowList);

        // Rows and errors from parsing.
        RuleBatchImportResultPojo ruleBatchImportResultPojo = getRuleBatchImportResultPojo(importPojo, ruleBatchPlanPojo, excelCellPojoRowList);
        // Any error stops the import.
        if (CollectionUtils.isNotEmpty(ruleBatchImportResultPojo.getErrorExcelCellPojoList())) {
            for (ExcelCellPojo excelCellPojo : ruleBatchImportResultPojo.getErrorExcelCellPojoList()) {
                // Error rows and columns are 0-based, as in parsing.
                Row row = sheet.getRow(excelCellPojo.getRowInteger());
                Cell currentCell = row.getCell(excelCellPojo.getColInteger());
                // The fill goes on the cell's style, so the cell turns yellow.
                CellStyle cellStyle = currentCell.getCellStyle();
                if (cellStyle == null) {
                    cellStyle = workbook.createCellStyle();
                    currentCell.setCellStyle(cellStyle);
                }
                // A solid yellow foreground marks the cell.
                cellStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

                // The error column is maxColumnInt, the first column after the template.
                Cell cell = row.getCell(maxColumnInt);
                if (cell == null) {
                    cell = row.createCell(maxColumnInt);
                    cell.setCellType(CellType.STRING);
                } else if (CellType.STRING != cell.getCellType()) {
                    cell.setCellType(CellType.STRING);
                }

                // Existing text is kept and new messages are appended, so several errors of one
                // row collect in that row.
                String stringCellValueString = cell.getStringCellValue();
                if (stringCellValueString == null) {
                    stringCellValueString = "";
                }
                // The messages use 1-based positions: row index 4 and column index 5 are reported
                // as row 5 and column 6.
                stringCellValueString = stringCellValueString + ResManager.loadResFormat("第%1行第%2列%3；", "RuleBatchPlugin_45", "epm-eb-formplugin", excelCellPojo.getRowInteger() + 1, excelCellPojo.getColInteger() + 1, excelCellPojo.getErrorString());
                cell.setCellValue(stringCellValueString);
            }

            // The file name carries the current date string.
            WriteExcelUtil.downFile(formView, workbook, ResManager.loadResFormat("批量规则_异常信息_%1.xlsx", "RuleBatchPlugin_13", "epm-eb-formplugin", StrUtils.getDataString()));

            // false tells the caller that the import failed and was reported through the download.
            return Pair.of(false, null);
        }

        // No rows parsed means there is nothing to add.
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchImportResultPojo.getRuleBatchPlanRowPojoList();
        if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
            return Pair.of(true, null);
        }

        // How the rows are used depends on the import type.
        List<RuleBatchPlanRowPojo> needCreateNewRuleBatchPlanRowPojoList = LambdaUtils.get(() -> {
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
                // Numbers of the existing rows.
                Set<String> ruleBatchPlanRowNumberStringSet = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
                        .stream()
                        .map(item -> item.getNumberString())
                        .filter(item -> StringUtils.isNotBlank(item))
                        .collect(Collectors.toSet());
                // Existing rows without numbers cannot match, so all imported rows are new.
                if (CollectionUtils.isEmpty(ruleBatchPlanRowNumberStringSet)) {
                    // 目前批量规则方案行中所有的行都没有规则编号
                    return ruleBatchPlanRowPojoList;
                }
                // Splits the imported rows into those whose number matches an existing row (left)
                // and the rest (right).
                Pair<List<RuleBatchPlanRowPojo>, List<RuleBatchPlanRowPojo>> listPair = LambdaUtils.getMatchedAndNotMatchedListPair(ruleBatchPlanRowPojoList, item -> ruleBatchPlanRowNumberStringSet.contains(item.getNumberString()));
                // No matches means every imported row is new.
                if (CollectionUtils.isEmpty(listPair.getLeft())) {
                    // 导入的全部是新增的
                    return ruleBatchPlanRowPojoList;
                }
                // 需要更新的批量规则方案行的对应的规则编号集合
                Set<String> matchedRuleBatchPlanRowNumberStringSet = listPair.getLeft().stream()
                        .map(item -> item.getNumberString())
                        .collect(Collectors.toSet());
                // If a matched existing row has a published rule, its relations are deleted and
                // the import throws.
                LambdaUtils.run(() -> {
                    // 找到需要更新的批量规则方案行列表
                    List<RuleBatchPlanRowPojo> remainMatchedRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
                            .stream()
                            .filter(item -> matchedRuleBatchPlanRowNumberStringSet.contains(item.getNumberString()))
                            .collect(Collectors.toList());

                    // Relation ids of the matched existing rows.
                    List<Long> ruleBatchRelationIdList = remainMatchedRuleBatchPlanRowPojoList.stream()
                            .map(item -> ObjUtils.getLong(item.getIdString()))
                            .collect(Collectors.toList());
                    // 其中的规则编号对应的ID
                    Set<Long> ruleIdLongSet = remainMatchedRuleBatchPlanRowPojoList.stream()
                            .map(item -> item.getRuleIdLong())
                            .collect(Collectors.toSet());
                    // Which of their rules are published.
                    Set<Long> dbRuleIdLongSet = OrmBuilder.clazz(EbBizruleset.class)
                            .field("fid")
                            .whereIn("fid", ruleIdLongSet)
                            .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                            .toRowList()
                            .stream()
                            .map(item -> item.getIdLong())
                            .collect(Collectors.toSet());
                    // No published rules among them means the update may go ahead.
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
                    // Lists the numbers of published rows.
                    throw new KDBizException(ResManager.loadResFormat("%1为已发布的规则，不允许更新，请先取消发布", "RuleBatchPlugin_40", "epm-eb-formplugin", messageString));
                });

                // Imported matched rows, keyed by number.
                Map<String, RuleBatchPlanRowPojo> ruleBatchPlanRowPojoMap = ruleBatchPlanRowPojoList.stream()
                        .filter(item -> matchedRuleBatchPlanRowNumberStringSet.contains(item.getNumberString()))
                        .collect(Collectors.toMap(item -> item.getNumberString(), item -> item));
                // 更新原有批量规则方案行对象的内容
                List<RuleBatchPlanRowPojo> newRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
                        .stream()
                        .map(item -> {
                            // Existing rows keep their positions; a matched row is replaced by the
                            // imported object, with the imported object's new ids.
                            if (matchedRuleBatchPlanRowNumberStringSet.contains(item.getNumberString())) {
                                return ruleBatchPlanRowPojoMap.get(item.getNumberString());
                            }
                            return item;
                        })
                        .collect(Collectors.toList());
                // The plan's row list is replaced with the updated list.
                ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(newRuleBatchPlanRowPojoList);
                // Only the unmatched rows are returned as new rows.
                return listPair.getRight();
            } else {
                // Unknown import types add nothing.
                return null;
            }
        });

        // true means the import succeeded; the list may be null.
        return Pair.of(true, needCreateNewRuleBatchPlanRowPojoList);
    }

    /**
     * 根据导入的excel格式的列定义，检查导入的文件是否正确
     * @param ruleBatchPlanPojo 批量规则方案对象
     * @param excelCellPojoRowList excel的行列表（每行是列的列表）
     */
    public static void checkImportFormat(RuleBatchPlanPojo ruleBatchPlanPojo, List<List<ExcelCellPojo>> excelCellPojoRowList) {
        // At least five rows are needed: notes, three header rows and one data row.
        if (excelCellPojoRowList == null || excelCellPojoRowList.size() < 5) {
            throw new KDBizException(ResManager.loadResFormat("导入的文件无有效数据，请检查。", "RuleBatchPlugin_77", "epm-eb-formplugin"));
        }
        // Without a plan or header, only the row count is checked.
        if (ruleBatchPlanPojo == null) {
            return;
        }

        // No header means no column check.
        RuleBatchPlanRowPojo headRuleBatchPlanRowPojo = ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo();
        if (headRuleBatchPlanRowPojo == null) {
            return;
        }
        // The header's left side gives the left count.
        RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = headRuleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        // Left columns.
        int leftRuleBatchPlanScopePojoListSizeInt = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().size();
        // Right columns, with placeholders counted.
        int totalRightRuleBatchPlanFormulaPojoListSiztInt = getRightColumnInteger(headRuleBatchPlanRowPojo);

        // 规则编号（0），规则名称（1），状态（2），备注（3），还有left的RuleBatchPlanScopePojoList套长度，还有right的FormulaPojoList套长度
        List<ExcelCellPojo> excelCellPojoList = excelCellPojoRowList.get(3);
        // Row 3, the column names, is checked against the expected layout.
        boolean currectTemplateBoolean = currectTemplateBoolean(ruleBatchPlanPojo,
                headRuleBatchPlanRowPojo,
                leftRuleBatchPlanFormulaPojo,
                leftRuleBatchPlanScopePojoListSizeInt,
                totalRightRuleBatchPlanFormulaPojoListSiztInt,
                excelCellPojoList);
        // A mismatch asks for the correct template.
        if (!currectTemplateBoolean) {
            throw new KDBizException(ResManager.loadResFormat("导入的文件格式不正确，请下载正确格式的模板。", "RuleBatchPlugin_76", "epm-eb-formplugin"));
        }
    }

    /**
     * Checks the column-name row: it must hold at least the expected number of cells, and each
     * cell must match, in order: code, name, status, note, the left dimension names, then the
     * right dimension names. Placeholder columns are not compared. A null cell, or a cell beyond
     * the expected columns (it has no slot), returns false.
     */
    public static boolean currectTemplateBoolean(RuleBatchPlanPojo ruleBatchPlanPojo,
                                                 RuleBatchPlanRowPojo headRuleBatchPlanRowPojo,
                                                 RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo,
                                                 int leftRuleBatchPlanScopePojoListSizeInt,
                                                 int totalRightRuleBatchPlanFormulaPojoListSiztInt,
                                                 List<ExcelCellPojo> excelCellPojoList) {
        // Number of cells in the name row.
        int excelCellPojoRowListSizeInt = excelCellPojoList.size();
        // 规则编号（0），规则名称（1），状态（2），备注（3），还有left的RuleBatchPlanScopePojoList套长度，还有right的FormulaPojoList套长度
        int columnInt = 4 + leftRuleBatchPlanScopePojoListSizeInt + totalRightRuleBatchPlanFormulaPojoListSiztInt;
        // Too few cells fails.
        if (columnInt > excelCellPojoRowListSizeInt) {
            return false;
        }
        // right的列开始的下标
        int rightStartIndexInt = 4 + leftRuleBatchPlanScopePojoListSizeInt;
        // The model cache for dimension names.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        // Every cell of the row is checked.
        for (int i = 0; i < excelCellPojoRowListSizeInt; i++) {
            ExcelCellPojo excelCellPojo = excelCellPojoList.get(i);
            // A null cell fails.
            if (excelCellPojo == null) {
                return false;
            }
            String valueString = excelCellPojo.getValueString();
            // The four info labels must equal the localized texts that the export writes.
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
                // Left columns must show the dimension names in header order.
                RuleBatchPlanScopePojo ruleBatchPlanScopePojo = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().get(i - 4);
                Dimension dimension = modelCacheHelper.getDimension(ruleBatchPlanScopePojo.getDimensionNumberString());
                if (dimension == null || !dimension.getName().equals(valueString)) {
                    return false;
                }
            } else {
                // Right columns are mapped to a slot; a cell beyond the last slot gives null and
                // fails.
                Pair<RuleBatchPlanFormulaPojo, String> rightRuleBatchPlanFormulaPojoPair = getRightRuleBatchPlanFormulaPojoPair(headRuleBatchPlanRowPojo, i - rightStartIndexInt);
                if (rightRuleBatchPlanFormulaPojoPair == null) {
                    return false;
                }
                String individualDimensionNumberString = rightRuleBatchPlanFormulaPojoPair.getRight();
                // Placeholder slots have no dimension, so their header cell is not checked.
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
     * Same slot walk as getRuleBatchPlanFormulaPojoAndDimensionNumberStringPair, but over the
     * header row's right list.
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
     * Wraps one rule as a model with the focus on its id.
     */
    public static ModelPojo getModelPojo(RuleManageRowPojo ruleManageRowPojo) {
        ModelPojo modelPojo = new ModelPojo();

        // The focus id is the rule's own id.
        modelPojo.setFocusIdString(ruleManageRowPojo.getIdString());
        modelPojo.setRuleManageRowPojoList(Lists.newArrayList(ruleManageRowPojo));

        return modelPojo;
    }

    /**
     * 判断是否存在规则已发布
     */
    public static void checkExistReleasedRule(Collection<Long> ruleIdLongCollection) {
        // Throws only when every given rule exists and all of them are published.
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            return;
        }
        // Status is read to tell published from unpublished rules.
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fnumber", "fname", "fstatus")
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();

        // Some ids not found (fewer rows than ids) means there are unsaved rules, so the check
        // passes.
        if (CollectionUtils.isEmpty(ebBizrulesetList) || ruleIdLongCollection.size() > ebBizrulesetList.size()) {
            return;
        }
        // Any unpublished rule passes.
        List<EbBizruleset> notEnableEbBizrulesetList = ebBizrulesetList.stream().filter(item -> !EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(notEnableEbBizrulesetList)) {
            return;
        }
        // All selected rules are published.
        throw new KDBizException(ResManager.loadKDString("选择的规则都是发布状态，请选择未发布的规则", "RuleReleasePlugin_17", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * 判断是否存在规则未发布
     */
    public static void checkExistNotReleasedRule(Collection<Long> ruleIdLongCollection) {
        // Throws when none of the given rules exist, or none is published.
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            return;
        }
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fnumber", "fname", "fstatus")
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();

        // No saved rules means none is published.
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("选择的规则都是未发布状态，请选择已发布的规则", "RuleReleasePlugin_18", "epm-eb-formplugin", new Object[0]));
        }
        List<EbBizruleset> enableEbBizrulesetList = ebBizrulesetList.stream().filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                .collect(Collectors.toList());
        // At least one published rule is required.
        if (CollectionUtils.isEmpty(enableEbBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("选择的规则都是未发布状态，请选择已发布的规则", "RuleReleasePlugin_18", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 一行单元格的总数
     */
    public static int getOneRowCellTotalInt(RuleManageRowPojo ruleManageRowPojo) {
        //规则行单元格 实体；维度;试用范围;类型（成员默认）
        int cellTotalInt = 4;
        // Cells per row: 4, plus the left individual ranges, plus the right individual dimensions.
        // Formulas without dimensions add nothing here, unlike the import columns; 4+2+3 = 9.
        cellTotalInt += ruleManageRowPojo.getIndividualRuleRangePojoList().size();

        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        int sizeInt = formulaPojoList.size();
        // Right items only.
        for (int i = 2; i < sizeInt; i++) {
            FormulaPojo formulaPojo = formulaPojoList.get(i);
            List<String> individualDimensionNumberStringList = formulaPojo.getIndividualDimensionNumberStringList();
            // Items without individual dimensions are skipped.
            if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                continue;
            }
            cellTotalInt += individualDimensionNumberStringList.size();
        }
        return cellTotalInt;

    }

    /**
     * 所有规则行单元格总数
     */
    public static int getAllRowCellTotalInt(RuleBatchPlanPojo ruleBatchPlanPojo) {
        // No rows means 0 cells.
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
        if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
            return 0;
        }
        // Cells per row times row count.
        return getOneRowCellTotalInt(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()) * ruleBatchPlanRowPojoList.size();
    }

    /**
     * Cell limit from the model's BGMD_RULE control parameters under rulebatch_max_cell_amount;
     * 10000 when the parameters are empty or the key gives no number.
     */
    public static Long getRuleBatchMaxCellAmountLong(Long modelIdLong) {
        // The parameters are read per model.
        Map paramMap = ControlParamsSettingUtil.getParamMap(modelIdLong, ParamTreeTypeEnum.BGMD_RULE.getCode());
        // No parameters means the default.
        if (MapUtils.isEmpty(paramMap)) {
            return 10000L;
        }
        // A missing value gives null and the default.
        Long ruleBatchMaxCellAmountLong = ObjUtils.getLong(paramMap.get("rulebatch_max_cell_amount"));
        if (ruleBatchMaxCellAmountLong == null) {
            return 10000L;
        }
        return ruleBatchMaxCellAmountLong;
    }

    /**
     * Throws when the plan's cell total exceeds the model's limit; 9 cells per row times 1200 rows
     * is 10800, which exceeds 10000.
     */
    public static void checkRuleBatchMaxCellAmountLong(RuleBatchPlanPojo ruleBatchPlanPojo) {
        int allRowCellTotalInt = getAllRowCellTotalInt(ruleBatchPlanPojo);
        Long ruleBatchMaxCellAmountLong = getRuleBatchMaxCellAmountLong(ruleBatchPlanPojo.getModelIdLong());
        // The limit is shown in the message.
        if (allRowCellTotalInt > ruleBatchMaxCellAmountLong) {
            throw new KDBizException(ResManager.loadResFormat("不允许超过最大支持的单元格数：%1", "RuleBatchPlugin_75", "epm-eb-formplugin", new Object[]{ruleBatchMaxCellAmountLong}));
        }
    }

    /**
     * Gives the row the next automatic rule number; if an existing row already uses it, keeps
     * requesting numbers until a free one comes. The loop ends only when the generator returns a
     * number not yet in the plan.
     */
    public static void setRuleBatchPlanRowPojoNumberString(RuleBatchPlanPojo ruleBatchPlanPojo, RuleBatchPlanRowPojo ruleBatchPlanRowPojo) {
        // The first attempt.
        ruleBatchPlanRowPojo.setNumberString(RuleUtils.getAutoIncrementRuleNumberString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
        List<RuleBatchPlanRowPojo> remainRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
        if (CollectionUtils.isEmpty(remainRuleBatchPlanRowPojoList)) {
            return;
        }
        // Numbers already used in the plan.
        Set<String> numberStringSet = remainRuleBatchPlanRowPojoList.stream().map(item -> item.getNumberString()).collect(Collectors.toSet());
        if (!numberStringSet.contains(ruleBatchPlanRowPojo.getNumberString())) {
            return;
        }
        // Retries until an unused number is found.
        while (true) {
            String autoIncrementRuleNumberString = RuleUtils.getAutoIncrementRuleNumberString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo());
            if (!numberStringSet.contains(autoIncrementRuleNumberString)) {
                ruleBatchPlanRowPojo.setNumberString(autoIncrementRuleNumberString);
                break;
            }
        }
    }

    /**
     * Rebuilds member references for every plan of a model; a plan that fails is skipped, so the
     * others still get rebuilt.
     */
    public static void createModelMemberReference(Long modelIdLong) {
        Set<Long> ruleBatchIdLongSet = OrmBuilder.clazz(EbRulebatch.class)
                .field("fid")
                .whereEqual("fmodel", modelIdLong)
                .toRowList().stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(ruleBatchIdLongSet)) {
            return;
        }
        for (Long ruleBatchIdLong : ruleBatchIdLongSet) {
            // Each plan runs separately, and its errors are handled by doing nothing.
            LambdaUtils.run(() -> {
                RuleBatchPlanPojo ruleBatchPlanPojo = getRuleBatchPlanPojo(ruleBatchIdLong);
                createRuleBatchMemberReference(ruleBatchPlanPojo);
            }, throwable -> LambdaUtils.doNothing());
        }
    }

    /**
     * Deletes all member references of the plan, then collects the template's references
     * (re-tagged to the RULE_BATCH resource and this plan) and the references of every row's left
     * and right scopes, and saves them through MemberQuoteService if any exist.
     */
    public static void createRuleBatchMemberReference(RuleBatchPlanPojo ruleBatchPlanPojo) {

        // Old references are deleted first, so a plan that now has none ends up with none.
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService","delete", new Object[]{MemberQuoteResourceEnum.RULE_BATCH.getType(), Sets.newHashSet(ruleBatchPlanPojo.getIdLong())});

        // Collects all references before a single save.
        List<MemberQuoteDao> memberQuoteDaoList = new LinkedList<>();

        // Template references are built by RuleUtils and then moved to this plan as their
        // resource.
        LambdaUtils.run(() -> {
             List<MemberQuoteDao> ruleTemplateMemberQuoteDaoList = RuleUtils.getMemberQuoteDaoList(Lists.newArrayList(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
             if (CollectionUtils.isEmpty(ruleTemplateMemberQuoteDaoList)) {
                 return;
             }
            for (MemberQuoteDao memberQuoteDao : ruleTemplateMemberQuoteDaoList) {
                // Re-tagged from rule to rule batch.
                memberQuoteDao.setResource(MemberQuoteResourceEnum.RULE_BATCH);
                memberQuoteDao.setResourceId(ruleBatchPlanPojo.getIdLong());
            }
            memberQuoteDaoList.addAll(ruleTemplateMemberQuoteDaoList);
        });


        // Row scopes.
        LambdaUtils.run(() -> {
            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }


            // Period variables are loaded once for all rows.
            List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class)
                    .field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype")
                    .whereEqual("fmodelid", ruleBatchPlanPojo.getModelIdLong())
                    .toRowList();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
            Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ruleBatchPlanPojo.getBusinessModelIdLong());
             for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
                 // Left scopes.
                 LambdaUtils.run(() -> {
                     RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
                     List<MemberQuoteDao> ruleBatchPlanFormulaPojoMemberQuoteDaoList = getRuleBatchPlanFormulaPojoMemberQuoteDaoList(ruleBatchPlanPojo, modelCacheHelper, ebPeriodvariableList, viewMap, ruleBatchPlanFormulaPojo);
                        if (CollectionUtils.isNotEmpty(ruleBatchPlanFormulaPojoMemberQuoteDaoList)) {
                            memberQuoteDaoList.addAll(ruleBatchPlanFormulaPojoMemberQuoteDaoList);
                        }
                 });
                 // Right scopes of every formula.
                 LambdaUtils.run(() -> {
                     List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
                     if (CollectionUtils.isEmpty(rightRuleBatchPlanFormulaPojoList)) {
                         return;
                     }
                     for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : rightRuleBatchPlanFormulaPojoList) {
                         List<MemberQuoteDao> ruleBatchPlanFormulaPojoMemberQuoteDaoList = getRuleBatchPlanFormulaPojoMemberQuoteDaoList(ruleBatchPlanPojo, modelCacheHelper, ebPeriodvariableList, viewMap, ruleBatchPlanFormulaPojo);
                         if (CollectionUtils.isNotEmpty(ruleBatchPlanFormulaPojoMemberQuoteDaoList)) {
                             memberQuoteDaoList.addAll(ruleBatchPlanFormulaPojoMemberQuoteDaoList);
                         }
                     }
                 });
            }
        });
        // Saves only when there is something to save.
        if (CollectionUtils.isNotEmpty(memberQuoteDaoList)) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService","save", new Object[]{memberQuoteDaoList});
        }
    }

    /**
     * Checks before unpublishing selected rows: at least one must be published, and no published
     * rule may be used by a rule execution case. Each (rule, case) pair gives one line, and all
     * lines are thrown together. The selected-row list must be set.
     */
    public static void ruleBatchCancelReleaseCheck(RuleBatchPlanPojo ruleBatchPlanPojo) {
        // Selected rows keyed by rule id; toMap throws if two rows share a rule id.
        Map<Long, RuleBatchPlanRowPojo> ruleBatchPlanRowPojoMap = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
                .stream()
                .filter(item -> ruleBatchPlanPojo.getSelectRowIdStringList().contains(item.getIdString()))
                .collect(Collectors.toMap(item -> item.getRuleIdLong(), item -> item));
        if (MapUtils.isEmpty(ruleBatchPlanRowPojoMap)) {
            return;
        }
        // Throws when none of the rules is published.
        checkExistNotReleasedRule(ruleBatchPlanRowPojoMap.keySet());
        // The published rules among the selection.
        List<EbBizruleset> enableEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fname", "fnumber")
                .whereIn("fid", ruleBatchPlanRowPojoMap.keySet())
                .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString()).toRowList();
        if (CollectionUtils.isEmpty(enableEbBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("选择的规则都是未发布状态，请选择已发布的规则", "RuleReleasePlugin_18", "epm-eb-formplugin", new Object[0]));
        }

        // Ids to look up in the execution cases.
        List<Long> ruleIdLongList = enableEbBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ruleIdLongList)) {
            return;
        }
        // Case entries that reference these rules; fid is the owning case id.
        List<EbExecutecaseRule> ebExecutecaseRuleList = OrmBuilder.clazz(EbExecutecaseRule.class)
                .field("fentryid", "fid", "fbizruleid")
                .whereIn("fbizruleid", ruleIdLongList).toRowList();

        if (CollectionUtils.isEmpty(ebExecutecaseRuleList)) {
            return;
        }
        // The cases by id, for names in the message.
        Map<Long, EbExecutecase> ebExecutecaseMap = OrmBuilder.clazz(EbExecutecase.class).field("fname", "fnumber", "fid")
                .whereIn("fid", ebExecutecaseRuleList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()))
                .toLongRowMap("fid");

        if (MapUtils.isEmpty(ebExecutecaseMap)) {
            return;
        }
        // Rules by id, for the message.
        Map<Long, EbBizruleset> ebBizrulesetMap = enableEbBizrulesetList.stream().collect(Collectors.toMap(item -> item.getIdLong(), item -> item));
        Set<Long> ebExecutecaseLongSet = ebExecutecaseMap.keySet();
        // Drops entries whose case no longer exists.
        ebExecutecaseRuleList = ebExecutecaseRuleList.stream().filter(item -> ebExecutecaseLongSet.contains(item.getIdLong())).collect(Collectors.toList());
        List<String> messageStringList = new ArrayList<>(16);
        for (EbExecutecaseRule ebExecutecaseRule : ebExecutecaseRuleList) {
            EbBizruleset ebBizruleset = ebBizrulesetMap.get(ebExecutecaseRule.getBizruleidLong());
            // The rule as name(number).
            String firstMessageString = ebBizruleset.getNameString() + "(" + ebBizruleset.getNumberString() + ")";

            EbExecutecase ebExecutecase = ebExecutecaseMap.get(ebExecutecaseRule.getIdLong());
            String secondMessageString = ebExecutecase.getNameString() + "(" + ebExecutecase.getNumberString() + ")";
            messageStringList.add(ResManager.loadResFormat("%1规则被规则执行方案%2引用，不允许取消发布", "RuleBatchPlugin_64", "epm-eb-formplugin", new Object[]{firstMessageString, secondMessageString}));
        }
        // All conflicts are reported together, one per line.
        throw new KDBizException(String.join("\n", messageStringList));

    }
    //class 结束
}
