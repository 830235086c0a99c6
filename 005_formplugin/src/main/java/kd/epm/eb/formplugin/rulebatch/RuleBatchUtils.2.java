package kd.epm.eb.formplugin.rulebatch;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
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
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.utils.base.CommonComponentUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.MapPlusUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;

import org.apache.commons.collections4.CollectionUtils;

public class RuleBatchUtils {

    /**
     * Builds the table element that renders the rule batch plan,
     * including its header rows and body rows, wrapped in a div.
     */
    public static ElementPojo getTableElementPojo(RuleBatchPlanPojo ruleBatchPlanPojo) {
        // The cache helper is keyed by model id. It supplies dimension names and views for the
        // whole table.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        // The view map for the plan's business model is passed to both scope renderers.
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ruleBatchPlanPojo.getBusinessModelIdLong());
        // 得到表头行
        RuleBatchPlanRowPojo headRuleBatchPlanRowPojo = ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo();
        // The plan may arrive without a header row. In that case it is built from the template row
        // and stored back on the plan, so this call changes its argument and later calls reuse
        // that header.
        if (headRuleBatchPlanRowPojo == null) {
            headRuleBatchPlanRowPojo = RuleBatchUtils.getHeadRuleBatchPlanRowPojo(ruleBatchPlanPojo.getTemplateRuleManageRowPojo());
            ruleBatchPlanPojo.setHeadRuleBatchPlanRowPojo(headRuleBatchPlanRowPojo);
        }

        // 组件的id
        String commonComponentIdString = CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", ruleBatchPlanPojo.getPageIdString());

        // Before anything is rendered, rows are renumbered 1, 2, 3… in list order, overwriting any
        // stored order. The sequence column in the body shows this number, so reordering the list
        // and re-rendering is enough to renumber it.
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
            ElementPojo trElementPojo = ElementUtils.create("tr").setElementPojoList(new ArrayList<>(16));
            theadElementPojo.getElementPojoList().add(trElementPojo);

            // region 全选 rowspan=3
            LambdaUtils.run(() -> {
                // The fixed columns are stacked by their left offsets: sequence at 40px (after the
                // 40px select column), code at 80px, name at 120px, status at 160px and note at
                // 200px. The same offsets are repeated on the body cells. A change to any width
                // must be applied to both.
                ElementPojo tdElementPojo = ElementUtils.create("th").setClassStringList(Lists.newArrayList("fixed_column"));
                trElementPojo.getElementPojoList().add(tdElementPojo);
                // Select all and sequence span all three header rows, so rows 2 and 3 start after
                // them.
                tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("rowspan", "3"));
                tdElementPojo.setStylePojo(new StylePojo().setWidthString("40px"));

                LambdaUtils.run(() -> {
                    ElementPojo inputElementPojo = ElementUtils.create("input");
                    Map<String, String> attributeMap = MapPlusUtils.getStringMap("type", "checkbox", "value", "select_all");
                    // The box is checked only when the flag is exactly TRUE. A null flag renders
                    // it unchecked.
                    if (Boolean.TRUE.equals(ruleBatchPlanPojo.getSelectAllBoolean())) {
                        attributeMap.put("checked", "true");
                    }
                    inputElementPojo.setAttributeMap(attributeMap);
                    inputElementPojo.setSingleBoolean(true);
                    tdElementPojo.setElementPojoList(Lists.newArrayList(inputElementPojo));

                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
                    eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
                    eventPojo.setPreventDefaultBoolean(true);
                    eventPojo.setMethodNameString("windowFrontMethodProxy");

                    EvalPojo evalPojo = new EvalPojo();
                    List<String> evalStringList = new ArrayList<>(16);

                    RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();
                    // The select-all cell carries only a type and no row id. The handler receives
                    // "select_all" with an empty row context.
                    ruleBatchCellPojo.setTypeString("select_all");

                    // The cell descriptor is serialised to JSON and then Base64-encoded. This lets
                    // it travel inside a single-quoted JavaScript string literal without quoting
                    // problems. The component's current width and height, read with jQuery by its
                    // element id, are sent alongside it.
                    evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', '{}', '{}', '{}', $('#{}').width(), '{}', $('#{}').height()));",
                            "edit_rule_batch_cell", "ruleBatchCellPojo",
                            StrUtils.getBase64EncodeString(JsonUtils.getJsonString(ruleBatchCellPojo)),
                            "width", commonComponentIdString, "height", commonComponentIdString));
                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                });
            });
            // endregion

            // region 序号
            LambdaUtils.run(() -> {
                ElementPojo tdElementPojo = ElementUtils.create("th").setClassStringList(Lists.newArrayList("fixed_column"));
                trElementPojo.getElementPojoList().add(tdElementPojo);
                tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("rowspan", "3"));
                tdElementPojo.setStylePojo(new StylePojo().setWidthString("40px").setLeftString("40px"));
                tdElementPojo.setValueString(ResManager.loadKDString("序号", "RuleBatchUtils_9", "epm-eb-formplugin", new Object[0]));
            });
            // endregion

            // region 规则信息 colspan="4" rowspan="2"
            LambdaUtils.run(() -> {
                ElementPojo tdElementPojo = ElementUtils.create("th").setClassStringList(Lists.newArrayList("fixed_column"));
                trElementPojo.getElementPojoList().add(tdElementPojo);
                tdElementPojo.setStylePojo(new StylePojo().setWidthString("200px").setLeftString("80px"));
                // This cell spans two header rows and four columns. It sits over the code, name,
                // status and note cells that header row 3 adds. Header row 2 therefore contains
                // only right formula cells.
                tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("rowspan", "2", "colspan", "4"));
                tdElementPojo.setValueString(ResManager.loadKDString("规则信息", "RuleBatchUtils_1", "epm-eb-formplugin", new Object[0]));
            });
            // endregion

            // region 左等式适用范围 rowspan="2"
            LambdaUtils.run(() -> {
                ElementPojo tdElementPojo = ElementUtils.create("th");
                trElementPojo.getElementPojoList().add(tdElementPojo);
                tdElementPojo.setStylePojo(new StylePojo().setWidthString("200px"));
                // The left scope header spans as many columns as the template row has individual
                // range entries. Header row 3, however, emits one cell per scope in the header's
                // left formula. These two counts must agree for the left block to line up.
                tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("rowspan", "2", "colspan", ObjUtils.getString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIndividualRuleRangePojoList().size())));
                tdElementPojo.setValueString(ResManager.loadKDString("左等式适用范围", "RuleBatchUtils_2", "epm-eb-formplugin", new Object[0]));
            });
            // endregion

            // region 右等式适用范围 colspan=右等式维度数之和
            LambdaUtils.run(() -> {
                ElementPojo tdElementPojo = ElementUtils.create("th");
                trElementPojo.getElementPojoList().add(tdElementPojo);
                // The colspan of the right scope group is the total number of individual
                // dimensions across all right formulas. A formula with a null or empty list adds
                // 0. For example, formulas with 2, 0 and 3 dimensions give colspan 5. This must
                // equal the number of cells produced for the right side in header rows 2 and 3 and
                // in each body row, or the columns shift.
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

            ElementPojo trElementPojo = ElementUtils.create("tr").setElementPojoList(new ArrayList<>(16));
            // tr加入到thead
            theadElementPojo.getElementPojoList().add(trElementPojo);

            LambdaUtils.run(() -> {
                for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {

                    // A formula with no individual dimensions gets no header cell here. This
                    // matches the 0 it adds to the group colspan and the cells it skips in header
                    // row 3. Emitting a cell for it would push every later column out of line.
                    if (CollectionUtils.isEmpty(ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList())) {
                        continue;
                    }

                    ElementPojo tdElementPojo = ElementUtils.create("th");

                    trElementPojo.getElementPojoList().add(tdElementPojo);
                    tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("colspan", ObjUtils.getString(ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList().size())));
                    tdElementPojo.setValueString(ruleBatchPlanFormulaPojo.getFormulaPojo().getValueString());
                }
            });
        });
        // endregion


        // region 表头3 编码 名称 状态 注释 {左右等式维度名称}
        LambdaUtils.run(() -> {

            ElementPojo trElementPojo = ElementUtils.create("tr").setElementPojoList(new ArrayList<>(16));
            // tr加入到thead
            theadElementPojo.getElementPojoList().add(trElementPojo);

            LambdaUtils.run(() -> {
                ElementPojo tdElementPojo = ElementUtils.create("th").setElementPojoList(new ArrayList<>(16));
                trElementPojo.getElementPojoList().add(tdElementPojo);

                // region 编码*
                LambdaUtils.run(() -> {
                    tdElementPojo.setClassStringList(Lists.newArrayList("fixed_column"));
                    tdElementPojo.setStylePojo(new StylePojo().setLeftString("80px"));
                    ElementPojo elementPojo = ElementUtils.create("span");
                    tdElementPojo.getElementPojoList().add(elementPojo);
                    elementPojo.setValueString(ResManager.loadKDString("编码", "RuleBatchUtils_4", "epm-eb-formplugin", new Object[0]));
                });
                LambdaUtils.run(() -> {
                    ElementPojo elementPojo = ElementUtils.create("span");
                    tdElementPojo.getElementPojoList().add(elementPojo);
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
                    tdElementPojo2.setStylePojo(new StylePojo().setLeftString("160px"));
                    trElementPojo.getElementPojoList().add(tdElementPojo2);
                    tdElementPojo2.setValueString(ResManager.loadKDString("状态", "RuleBatchUtils_6", "epm-eb-formplugin", new Object[0]));
                });
                // endregion

                // region 注释
                LambdaUtils.run(() -> {
                    ElementPojo tdElementPojo2 = ElementUtils.create("th").setClassStringList(Lists.newArrayList("fixed_column"));
                    tdElementPojo2.setStylePojo(new StylePojo().setLeftString("200px"));
                    trElementPojo.getElementPojoList().add(tdElementPojo2);
                    tdElementPojo2.setValueString(ResManager.loadKDString("注释", "RuleBatchUtils_7", "epm-eb-formplugin", new Object[0]));
                });
                // endregion

                // region 左等式计算公式Number对应的名称
                LambdaUtils.run(() -> {
                    // One header cell per left scope, labelled with the dimension's name from the
                    // model cache. The number of scopes here fixes how many left columns the
                    // header shows.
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
                    for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
                        if (CollectionUtils.isEmpty(ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList())) {
                            continue;
                        }
                        for (String dimensionNumberString : ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList()) {
                            ElementPojo tdElementPojo2 = ElementUtils.create("th");
                            trElementPojo.getElementPojoList().add(tdElementPojo2);

                            // The dimension number is resolved through the model cache. Its name
                            // becomes the column title under the formula cell in row 2.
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
            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            // With no rows the body stays empty, but the three header rows are still rendered.
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }

            // region 范围枚举转换 {枚举name, RangeEnum}
            Map<String, RangeEnum> rangeEnumMap = Arrays.stream(RangeEnum.values()).collect(Collectors.toMap(item -> item.name(), item -> item));
            // endregion

            for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {

                ElementPojo trElementPojo = ElementUtils.create("tr").setElementPojoList(new ArrayList<>(16));
                tbodyElementPojo.getElementPojoList().add(trElementPojo);


                // region 是否勾选
                LambdaUtils.run(() -> {
                    ElementPojo tdElementPojo = ElementUtils.create("td").setClassStringList(Lists.newArrayList("fixed_column"));
                    trElementPojo.getElementPojoList().add(tdElementPojo);
                    ElementPojo inputElementPojo = ElementUtils.create("input");
                    // The checkbox value is the row id. A row is shown checked only if its id is
                    // in the plan's selected id list; a null or empty list leaves every row
                    // unchecked.
                    Map<String, String> attributeMap = MapPlusUtils.getStringMap("type", "checkbox", "value", ruleBatchPlanRowPojo.getIdString());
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
                    // This shows the order assigned by the renumbering at the top of the method,
                    // not a stored value.
                    tdElementPojo.setValueString(ObjUtils.getString(ruleBatchPlanRowPojo.getOrderLong()));
                });
                // endregion

                // region 编码 名称 状态 注释
                LambdaUtils.run(() -> {

                    // The order of this list fixes the column order of code, name, status and
                    // note. It must match header row 3 and the left offsets set below.
                    ArrayList<String> ruleBatchTypeStringList = Lists.newArrayList("rule_batch_rule_info_number",
                            "rule_batch_rule_info_name",
                            "rule_batch_rule_info_status",
                            "rule_batch_rule_info_note");

                    for (String ruleBatchTypeString : ruleBatchTypeStringList) {
                        ElementPojo tdElementPojo = ElementUtils.create("td").setElementPojoList(new ArrayList<>(16));
                        trElementPojo.getElementPojoList().add(tdElementPojo);

                        LambdaUtils.run(() -> {

                            ElementPojo elementPojo = ElementUtils.createDivElementPojo().setStylePojo(new StylePojo().setDisplayString("inline-block"));

                            tdElementPojo.getElementPojoList().add(elementPojo);

                            // 编码
                            if ("rule_batch_rule_info_number".equals(ruleBatchTypeString)) {
                                // The code text itself is the clickable link. It sends the row id
                                // and the "number" type to the same edit handler as the icons.
                                tdElementPojo.setClassStringList(Lists.newArrayList("fixed_column")).setStylePojo(new StylePojo().setLeftString("80px"));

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
                                    ruleBatchCellPojo1.setRowIdString(ruleBatchPlanRowPojo.getIdString());
                                    ruleBatchCellPojo1.setTypeString(ruleBatchTypeString);
                                    // endregion
                                    List<String> evalStringList1 = new ArrayList<>(1);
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
                        if ("rule_batch_rule_info_name".equals(ruleBatchTypeString)
                                || "rule_batch_rule_info_note".equals(ruleBatchTypeString)) {
                            // 名称和注释
                            elementPojo.setClassStringList(Lists.newArrayList("el-icon-edit", "link-color-hover", "link-color-active"));
                        } else {
                            // 查看内容
                            elementPojo.setClassStringList(Lists.newArrayList("el-icon-search", "link-color-hover", "link-color-active"));
                        }

                        tdElementPojo.getElementPojoList().add(elementPojo);

                        EventPojo eventPojo = new EventPojo();
                        eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
                        eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
                        eventPojo.setPreventDefaultBoolean(true);
                        eventPojo.setMethodNameString("windowFrontMethodProxy");

                        EvalPojo evalPojo = new EvalPojo();
                        // region 规则批量维护行和类型
                        RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();
                        // Each icon's click carries the row id and the column type. The shared
                        // handler uses these to decide which row and field to edit.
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

}
