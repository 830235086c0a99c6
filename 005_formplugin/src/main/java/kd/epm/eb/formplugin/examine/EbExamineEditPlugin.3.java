package kd.epm.eb.formplugin.examine;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import org.apache.commons.lang.StringUtils;

public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage,
    IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, MainPage, Serializable {

    /**
     * Builds the HTML for the examine groups and dimension ranges, caches the model
     * and pushes the result to the front-end custom control.
     */
    public void invokeCustom(ExamineModelPojo examineModelPojo, IFormView formView) {

        // Read once before building, because every group entry and every dimension range is
        // compared against this number to detect the main dimension.
        final String mainDimensionNumber = getMainDimensionNumber();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();

        // Collects a warning from inside the lambdas below; an AtomicReference is used because
        // locals captured by a lambda must be effectively final. It starts as an empty string so
        // the emptiness check at the end stays false unless a dimension clash was found.
        AtomicReference<String> msg = new AtomicReference<>("");

        final String htmlString = LambdaUtils.get(() -> {

            List<ElementPojo> elementPojoList = new ArrayList<>(16);

            final ElementPojo zeroElementPojo = LambdaUtils.get(() -> {
                final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                // This is the root of the tree, and every other element is attached to it directly
                // or indirectly. The unique key lets the front end find this root.
                elementPojo.setUniqueKeyString("ORIGIN_STRING");

                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);

                stylePojo.setWidthString("100%");

                // In view mode the whole block is dimmed and pointer events are disabled. Because
                // it is set on the root, no link or delete icon below it can be clicked.
                if (isViewStatus()) {
                    stylePojo.setOpacityString("0.6");
                    stylePojo.setPointerEventsString("none");
                }

                stylePojo.setBackgroundColorString("white");

                // nowrap on the root is overridden by "normal" on the two rows, so text wraps
                // inside each row while the root itself does not.
                stylePojo.setWhiteSpaceString("nowrap");

                // Each element is appended to the flat list as soon as it is created. The parent
                // links define the nesting, and the list order sets the sibling order, so
                // reordering these blocks changes the rendered layout.
                elementPojoList.add(elementPojo);
                return elementPojo;
            });


            // Row 1 holds the group section: a title, then one line per group.
            final ElementPojo elementPojo1Sub1 = LambdaUtils.get(() -> {
                final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                StylePojo stylePojo = new StylePojo();
                stylePojo.setLineHeightString("20px");
                stylePojo.setLeftString("10px");
                stylePojo.setWidthString("100%");

                stylePojo.setWhiteSpaceString("normal");

                elementPojo.setStylePojo(stylePojo);

                elementPojo.setParentElementPojo(zeroElementPojo);

                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            LambdaUtils.get(() -> {
                final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                elementPojo.setValueString(ResManager.loadKDString("勾稽分组", "EbExamineEditPlugin_37", "epm-eb-formplugin", new Object[0]));

                StylePojo stylePojo = new StylePojo();
                stylePojo.setDisplayString("inline");

                stylePojo.setMarginRightString("10px");
                stylePojo.setDisplayString("inline");

                elementPojo.setStylePojo(stylePojo);

                elementPojo.setParentElementPojo(elementPojo1Sub1);

                elementPojoList.add(elementPojo);
                return elementPojo;
            });


            // Row 2 holds the dimension range section. It must be created before the group loop
            // runs, because both rows are children of the same root and the list order decides
            // their output order.
            final ElementPojo elementPojo1Sub2 = LambdaUtils.get(() -> {
                final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                StylePojo stylePojo = new StylePojo();
                stylePojo.setLineHeightString("20px");
                stylePojo.setLeftString("10px");
                stylePojo.setWidthString("100%");

                stylePojo.setWhiteSpaceString("normal");

                elementPojo.setStylePojo(stylePojo);

                elementPojo.setParentElementPojo(zeroElementPojo);

                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            //组
            for (ExamineGroup examineGroup : examineModelPojo.getExamineGroupExamineRangePojoList()) {

                // One container line per group. Everything rendered for that group, including the
                // name, braces, dimension entries, the delete icon and the spacer, is attached
                // here in creation order.
                final ElementPojo elementPojo1Sub1Sub1 = LambdaUtils.get(() -> {
                    final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                    StylePojo stylePojo = new StylePojo();

                    elementPojo.setStylePojo(stylePojo);

                    elementPojo.setParentElementPojo(elementPojo1Sub1);

                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                final ElementPojo elementPojo1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                    final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                    String groupName;
                    // Show type "1" shows names only and "2" shows numbers only. Any other value,
                    // including null, shows "name:number"; for example, a group named "G" with
                    // number "01" is rendered as "G:01".
                    if ("1".equals(examineModelPojo.getShowType())) {
                        groupName = examineGroup.getName();
                    } else if ("2".equals(examineModelPojo.getShowType())) {
                        groupName = examineGroup.getNumber();
                    } else {
                        groupName = examineGroup.getName() + ":" + examineGroup.getNumber();
                    }

                    elementPojo.setValueString(groupName);

                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setCursorString("pointer");
                    stylePojo.setColorString("#5582F3");
                    stylePojo.setDisplayString("inline");

                    elementPojo.setStylePojo(stylePojo);

                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                    Map<String, String> attributeMap = new LinkedHashMap<>(16);

                    LambdaUtils.run(() -> {
                        EventPojo eventPojo = new EventPojo();
                        eventPojo.setPageIdString(formView.getPageId());
                        eventPojo.setCustomControlKeyString("customcontrolap");
                        // Default handling is suppressed so the click only triggers the
                        // custom-control proxy call. The same event shape is reused by every
                        // clickable element below.
                        eventPojo.setPreventDefaultBoolean(true);
                        eventPojo.setMethodNameString("windowFrontMethodProxy");

                        EvalPojo evalPojo = new EvalPojo();


                        List<String> evalStringList = new ArrayList<>(16);
                        // The whole group is serialized to JSON and Base64-encoded before being
                        // embedded in a single-quoted JavaScript string. Raw JSON quotes or line
                        // breaks would otherwise break the generated onclick script.
                        evalStringList.add(StrUtils.format(
                            "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'examineGroup', '{}'));",
                            "clickExamineGroup", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(examineGroup))));

                        evalPojo.setEvalStringList(evalStringList);

                        eventPojo.setEvalPojo(evalPojo);

                        attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    });

                    elementPojo.setAttributeMap(attributeMap);

                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                // Braces wrap the group's dimension list, for example "G{Dim(m1,range)}". The
                // closing brace is added only after the entry loop has finished.
                LambdaUtils.get(() -> {
                    final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                    elementPojo.setValueString("{");

                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);

                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                // With no range entries the group renders as the name followed by an empty "{}".
                for (Map.Entry<String, List<MemberCondition>> entry : examineGroup.getDimMemberRangeInfo().entrySet()) {
                    //判断是否勾稽关系维度
                    if (entry.getKey().equals(mainDimensionNumber)) {
                        // Only records the warning; the offending dimension is still rendered, so
                        // the user can see it and remove it. Later matches overwrite the same
                        // text, so the message is never duplicated.
                        msg.set(ResManager.loadKDString("“勾稽关系维度”不允许在检查范围中设置请在勾稽公式中设置,在勾稽公式设置中，表达式左右都必须设置指定勾稽关系维度成员",
                                        "EbExamineEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                    }

                    final ElementPojo elementPojo1Sub1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                        final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                        // The dimension is looked up from the model cache by the entry key. Its
                        // name and number come from the cache, not from the group data.
                        Dimension dimension = modelCacheHelper.getDimension(entry.getKey());

                        // This follows the same show-type rule as group names, so labels stay
                        // consistent across groups, dimensions and members.
                        String dimName = "";
                        if ("1".equals(examineModelPojo.getShowType())) {
                            dimName = dimension.getName();
                        } else if ("2".equals(examineModelPojo.getShowType())) {
                            dimName = dimension.getNumber();
                        } else {
                            dimName = dimension.getName() + ":" + dimension.getNumber();
                        }

                        // The opening parenthesis is placed here and the closing one after the
                        // member loop, so a dimension with no members shows as "Dim()".
                        elementPojo.setValueString(dimName + "(");

                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);

                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });

                    for (MemberCondition memberCondition : entry.getValue()) {
                        final ElementPojo elementPojo1Sub1Sub1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                            final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                            String name = "";
                            if ("1".equals(examineModelPojo.getShowType())) {
                                name = memberCondition.getName();
                            } else if ("2".equals(examineModelPojo.getShowType())) {
                                name = memberCondition.getNumber();
                            } else {
                                name = memberCondition.getName() + ":" + memberCondition.getNumber();
                            }

                            // The range code is stored as a string and parsed here, so a
                            // non-numeric value throws NumberFormatException and aborts the whole
                            // build. The label reads "name,range" within one element, for example
                            // "A:01,<range name>" when the show type is neither "1" nor "2".
                            elementPojo.setValueString(name + "," +
                                    RangeEnum.getRangeByVal(Integer.parseInt(memberCondition.getRange())).getName());

                            StylePojo stylePojo = new StylePojo();
                            stylePojo.setDisplayString("inline");
                            elementPojo.setStylePojo(stylePojo);

                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                    }

                    // This closes the parenthesis opened for this dimension. It must stay after
                    // the member loop.
                    LambdaUtils.get(() -> {
                        final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                        elementPojo.setValueString(")");

                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);

                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                }

                LambdaUtils.get(() -> {
                    final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                    elementPojo.setValueString("}");

                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);

                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                LambdaUtils.get(() -> {
                    final ElementPojo elementPojo = ElementUtils.create("i");

                    List<String> classStringList = new ArrayList<>(16);
                    classStringList.add("el-icon-circle-close");
                    elementPojo.setClassStringList(classStringList);

                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setColorString("red");
                    elementPojo.setStylePojo(stylePojo);

                    Map<String, String> attributeMap = new LinkedHashMap<>(16);

                    LambdaUtils.run(() -> {
                        EventPojo eventPojo = new EventPojo();
                        eventPojo.setPageIdString(formView.getPageId());
                        eventPojo.setCustomControlKeyString("customcontrolap");
                        eventPojo.setPreventDefaultBoolean(true);
                        eventPojo.setMethodNameString("windowFrontMethodProxy");

                        EvalPojo evalPojo = new EvalPojo();


                        List<String> evalStringList = new ArrayList<>(16);
                        evalStringList.add(StrUtils.format(
                            "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'id', '{}'));",
                            "delExamineGroup", examineGroup.getId()));

                        evalPojo.setEvalStringList(evalStringList);

                        eventPojo.setEvalPojo(evalPojo);

                        attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    });

                    elementPojo.setAttributeMap(attributeMap);

                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                // The non-breaking space separates this group from the next one on the same row.
                LambdaUtils.get(() -> {
                    final ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setValueString("&nbsp");

                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);

                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
            }


            LambdaUtils.get(() -> {
                final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                elementPojo.setValueString(ResManager.loadKDString("维度范围", "EbExamineEditPlugin_39",
                    "epm-eb-formplugin", new Object[0]));

                StylePojo stylePojo = new StylePojo();
                stylePojo.setDisplayString("inline");
                stylePojo.setMarginRightString("10px");
                elementPojo.setStylePojo(stylePojo);

                elementPojo.setParentElementPojo(elementPojo1Sub2);

                elementPojoList.add(elementPojo);
                return elementPojo;
            });


            // This element is attached to row 2 but has no value. It is kept in the list, so it
            // still produces an empty inline element between the title and the ranges.
            final ElementPojo elementPojo2 = LambdaUtils.get(() -> {
                final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                StylePojo stylePojo = new StylePojo();
                stylePojo.setColorString("#5582F3");
                stylePojo.setDisplayString("inline");
                elementPojo.setStylePojo(stylePojo);

                elementPojo.setParentElementPojo(elementPojo1Sub2);

                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            //维度范围
            for (ExamineRangePojo examineRangePojo : examineModelPojo.getExamineDimensionExamineRangePojoList()) {
                //判断是否勾稽关系维度
                if (examineRangePojo.getNumberString().equals(mainDimensionNumber)) {
                    // Same rule as for groups: a range on the main dimension is flagged but still
                    // drawn, and the message text is identical so only one tip appears.
                    msg.set(ResManager.loadKDString("“勾稽关系维度”不允许在检查范围中设置请在勾稽公式中设置,在勾稽公式设置中，表达式左右都必须设置指定勾稽关系维度成员",
                                    "EbExamineEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                }

                // One container line per dimension range. All of its pieces attach here in the
                // order they are created.
                final ElementPojo elementPojo1Sub1Sub1 = LambdaUtils.get(() -> {
                    final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                    StylePojo stylePojo = new StylePojo();
                    elementPojo.setStylePojo(stylePojo);

                    elementPojo.setParentElementPojo(elementPojo1Sub2);

                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                final ElementPojo elementPojo1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                    final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                    String dimName = "";
                    if ("1".equals(examineModelPojo.getShowType())) {
                        dimName = examineRangePojo.getNameString();
                    } else if ("2".equals(examineModelPojo.getShowType())) {
                        dimName = examineRangePojo.getNumberString();
                    } else {
                        dimName = examineRangePojo.getNameString() + ":" + examineRangePojo.getNumberString();
                    }

                    elementPojo.setValueString(dimName);

                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setCursorString("pointer");
                    stylePojo.setColorString("#5582F3");
                    stylePojo.setDisplayString("inline");

                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                    Map<String, String> attributeMap = new LinkedHashMap<>(16);

                    LambdaUtils.run(() -> {
                        EventPojo eventPojo = new EventPojo();
                        eventPojo.setPageIdString(formView.getPageId());
                        eventPojo.setCustomControlKeyString("customcontrolap");
                        eventPojo.setPreventDefaultBoolean(true);
                        eventPojo.setMethodNameString("windowFrontMethodProxy");

                        EvalPojo evalPojo = new EvalPojo();


                        List<String> evalStringList = new ArrayList<>(16);
                        // Same Base64 wrapping as for groups, so the range's JSON can be passed
                        // through a quoted JavaScript literal without escaping problems.
                        evalStringList.add(StrUtils.format(
                            "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'examineRangePojo', '{}'));",
                            "clickExamineRangePojo", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(examineRangePojo))));

                        evalPojo.setEvalStringList(evalStringList);

                        eventPojo.setEvalPojo(evalPojo);

                        attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    });

                    elementPojo.setAttributeMap(attributeMap);

                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                LambdaUtils.get(() -> {
                    final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                    elementPojo.setValueString("{");

                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);

                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                // Each member shows as "name," followed by its range label and its own delete
                // icon.
                for (MemberCondition memberCondition : examineRangePojo.getExamineRangeMemberConditionList()) {
                    final ElementPojo elementPojo1Sub1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                        final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                        String name = "";
                        if ("1".equals(examineModelPojo.getShowType())) {
                            name = memberCondition.getName();
                        } else if ("2".equals(examineModelPojo.getShowType())) {
                            name = memberCondition.getNumber();
                        } else {
                            name = memberCondition.getName() + ":" + memberCondition.getNumber();
                        }

                        elementPojo.setValueString(name + ",");

                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);

                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });

                    final ElementPojo elementPojo1Sub1Sub1Sub1Sub2 = LambdaUtils.get(() -> {
                        final ElementPojo elementPojo = ElementUtils.createDivElementPojo();


                        // In the range section the member name and the range label are two
                        // separate inline elements, unlike the group section, which combines them
                        // into one.
                        RangeEnum rangeByVal = RangeEnum.getRangeByVal(Integer.parseInt(memberCondition.getRange()));
                        elementPojo.setValueString(rangeByVal.getName());

                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);

                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });


                    final ElementPojo elementPojo2Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                        final ElementPojo elementPojo = ElementUtils.create("i");

                        List<String> classStringList = new ArrayList<>(16);
                        classStringList.add("el-icon-circle-close");
                        elementPojo.setClassStringList(classStringList);

                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setColorString("red");
                        elementPojo.setStylePojo(stylePojo);

                        Map<String, String> attributeMap = new LinkedHashMap<>(16);

                        LambdaUtils.run(() -> {
                            EventPojo eventPojo = new EventPojo();
                            eventPojo.setPageIdString(formView.getPageId());
                            eventPojo.setCustomControlKeyString("customcontrolap");
                            eventPojo.setPreventDefaultBoolean(true);
                            eventPojo.setMethodNameString("windowFrontMethodProxy");

                            EvalPojo evalPojo = new EvalPojo();


                            List<String> evalStringList = new ArrayList<>(16);
                            // Deleting a member needs both the dimension number and the member id,
                            // because the same member id may appear under different dimensions.
                            evalStringList.add(StrUtils.format(
                                "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'dimNumber', '{}', 'memberId', '{}'));",
                                "delMember", examineRangePojo.getNumberString(), memberCondition.getId()));

                            evalPojo.setEvalStringList(evalStringList);

                            eventPojo.setEvalPojo(evalPojo);

                            attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                        });

                        elementPojo.setAttributeMap(attributeMap);

                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });

                }

                // This closes the brace for this range, before the optional delete-dimension icon.
                LambdaUtils.get(() -> {
                    final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                    elementPojo.setValueString("}");

                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);

                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                //判断是否内置维度，如果不是内置维度可以删除
                if (!SysDimensionEnum.Metric.getNumber().equals(examineRangePojo.getNumberString()) && !SysDimensionEnum.Account.getNumber().equals(examineRangePojo.getNumberString())) {
                    LambdaUtils.get(() -> {
                        final ElementPojo elementPojo = ElementUtils.create("i");

                        List<String> classStringList = new ArrayList<>(16);
                        classStringList.add("el-icon-circle-close");
                        elementPojo.setClassStringList(classStringList);

                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setColorString("red");
                        elementPojo.setStylePojo(stylePojo);

                        Map<String, String> attributeMap = new LinkedHashMap<>(16);

                        LambdaUtils.run(() -> {
                            EventPojo eventPojo = new EventPojo();
                            eventPojo.setPageIdString(formView.getPageId());
                            eventPojo.setCustomControlKeyString("customcontrolap");
                            eventPojo.setPreventDefaultBoolean(true);
                            eventPojo.setMethodNameString("windowFrontMethodProxy");

                            EvalPojo evalPojo = new EvalPojo();


                            List<String> evalStringList = new ArrayList<>(16);
                            evalStringList.add(StrUtils.format(
                                "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'dimNumber', '{}'));",
                                "delDimension", examineRangePojo.getNumberString()));

                            evalPojo.setEvalStringList(evalStringList);

                            eventPojo.setEvalPojo(evalPojo);

                            attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                        });

                        elementPojo.setAttributeMap(attributeMap);

                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                }
            }

            // Serializes the flat list into markup; the structure comes from the parent links set
            // above.
            return ElementUtils.getString(elementPojoList, false);
        });

        final String htmlString1 = LambdaUtils.get(() -> {

            List<ElementPojo> elementPojoList = new ArrayList<>(16);

            final ElementPojo zeroElementPojo = LambdaUtils.get(() -> {
                final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                // The "block" class and the color picker bound by v-model to the model's
                // prefabricated value form a second, independent fragment built from its own list.
                elementPojo.setClassStringList(Lists.newArrayList("block"));

                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            final ElementPojo elementPojo1Sub1 = LambdaUtils.get(() -> {
                final ElementPojo elementPojo = ElementUtils.create("el-color-picker");

                Map<String, String> attributeMap = new LinkedHashMap<>();
                attributeMap.put("v-model", "commonComponentModelPojo.prefabricatedValueString");

                elementPojo.setAttributeMap(attributeMap);

                StylePojo stylePojo = new StylePojo();
                stylePojo.setWidthString("40px");
                stylePojo.setHeightString("20px");
                elementPojo.setStylePojo(stylePojo);

                elementPojo.setParentElementPojo(zeroElementPojo);

                elementPojoList.add(elementPojo);
                return elementPojo;
            });


            return ElementUtils.getString(elementPojoList, false);
        });

        // The tip is shown once, after both builds finish, so a repeated offending dimension
        // across several groups and ranges still produces a single notification rather than one
        // per occurrence.
        if (StringUtils.isNotEmpty(msg.toString())) {
            this.getView().showTipNotification(msg.toString());
        }

        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
        commonComponentModelPojo.setVueHtmlString(htmlString);

        StylePojo rootStylePojo = new StylePojo();
        commonComponentModelPojo.setRootStylePojo(rootStylePojo);

        // The current model is cached as JSON in the page cache, so later click handlers on this
        // page can read it back from there.
        getPageCache().put("examineModelPojo", JsonUtils.getJsonString(examineModelPojo));

        // This pushes the new markup to the custom control through its update method. Null fields
        // are left out of the JSON.
        RuleJsUtils.invokeCustom((CustomControl) this.getView().getControl("customcontrolap"),
            "updateModelPojo",
            JsonUtils.getWithoutNullJsonString(commonComponentModelPojo),
            null);
    }

}
