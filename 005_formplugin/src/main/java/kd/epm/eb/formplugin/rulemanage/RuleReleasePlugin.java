/*
 * Backs the rule release page, which holds a grid of rules waiting to be released and acts on them
 * from two toolbars. On creation, the release pojo arrives as JSON in the form's custom
 * parameters. It is parked in the page cache, which later handlers read for the model and business
 * model ids, and its rows are written into the grid. The release button opens a confirmation alert
 * whose message describes range magnification, and the alert's answer returns through
 * closedCallBack. There the rules are released under a per-model lock, rule cases are updated, the
 * result goes back to the parent and the page closes, after which template reassignment is queued
 * on a thread pool. Other buttons show which templates, account members and entity members a
 * selected rule touches, add unreleased rules through a picker, or remove rows. For a rule batch,
 * closing the page deletes the batch's rules that are not enabled.
 */
package kd.epm.eb.formplugin.rulemanage;

import com.google.common.collect.Lists;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbTemplate;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.RuleInfluenceModelPojo;
import kd.epm.eb.common.pojo.RuleInfluencePojo;
import kd.epm.eb.common.pojo.RuleInfluenceRowPojo;
import kd.epm.eb.common.pojo.RuleInfluenceTypeEnum;
import kd.epm.eb.common.pojo.RuleReleaseAlertPojo;
import kd.epm.eb.common.pojo.RuleReleaseChangePojo;
import kd.epm.eb.common.pojo.RuleReleasePojo;
import kd.epm.eb.common.pojo.RuleReleaseRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OlapUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 规则发布
 */
public class RuleReleasePlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(RuleReleasePlugin.class);

    public static final String eb_rule_release = "eb_rule_release";

    /**
     * Keys of the two toolbars registered in registerListener; a click on any item of either
     * toolbar is routed to itemClick by its item key.
     */
    public static final String toolbarap = "toolbarap";
    public static final String advcontoolbarap = "advcontoolbarap";
    /**
     * btn_release is used three ways: as a toolbar item key, as the action id of the confirmation
     * alert's close callback, and as the type string sent back to the parent page after a plain
     * release.
     */
    public static final String btn_release = "btn_release";
    public static final String btn_rule_influence = "btn_rule_influence";
    public static final String btn_refresh = "btn_refresh";
    public static final String btn_add_row = "btn_add_row";
    public static final String btn_remove_row = "btn_remove_row";

    /**
     * Key of the entry grid with one row per rule to release; the row field "id" carries the rule
     * id that release, influence, add-row and remove-row all read.
     */
    public static final String entryentity = "entryentity";

    /**
     * Field keys of the entry rows, filled by setValue from each RuleReleaseRowPojo;
     * magnification_times is written only when the row pojo carries a value.
     */
    public static final String rule_number = "rule_number";
    public static final String rule_name = "rule_name";
    public static final String rule_formulashow = "rule_formulashow";
    public static final String origin_rule_formulashow = "origin_rule_formulashow";
    public static final String magnification_times = "magnification_times";
    public static final String originid = "originid";

    /**
     * Action id of the close callback for the rule picker opened by btn_add_row; closedCallBack
     * turns the picked rows into new grid rows under this case.
     */
    public static final String addRow = "addRow";

    /**
     * 注册监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on either toolbar never reach itemClick.
        this.addItemClickListeners(new String[]{toolbarap, advcontoolbarap});
    }

    /**
     * 新建数据后自定义填充参数
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The opener passes the release pojo as JSON, stored in the custom params under
        // RuleReleasePojo's fully qualified class name as the key.
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        String jsonString = ObjUtils.getString(customParamMap.get(RuleReleasePojo.class.getName()));

        RuleReleasePojo ruleReleasePojo = JsonUtils.readValue(jsonString, RuleReleasePojo.class);
        // Cached before anything else happens, because influence, add-row, release and
        // beforeClosed all read the model id, business model id or type string back from the page
        // cache in later requests.
        CacheUtils.put(this.getPageCache(), ruleReleasePojo);

        this.setValue(ruleReleasePojo);

        // For a rule batch, the row list is fixed by the batch, so adding rows is hidden;
        // beforeClosed checks the same type string to delete the batch's rules that are not
        // enabled.
        if ("RULE_BATCH".equals(ruleReleasePojo.getTypeString())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{btn_add_row});
        }
    }

    /**
     * 绑定数据后触发事件
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        EntryGrid entryGrid = this.getControl(entryentity);
        // Preselects the first row, so btn_rule_influence, which needs exactly one selected row,
        // works without the user clicking a row first.
        entryGrid.selectRows(0);
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKeyString = evt.getItemKey();
        // Item keys that match no case are ignored here after the superclass has handled the
        // click.
        switch (itemKeyString) {
            case btn_release: {
                LambdaUtils.run(() -> {
                    EntryGrid entryGrid = this.getControl(entryentity);

                    // Release always covers every row in the grid, not only the selected rows;
                    // distinct removes duplicate ids before the rules are loaded.
                    List<Long> ruleIdLongList = Arrays.stream(entryGrid.getEntryData().getDataEntitys())
                            .map(item -> item.getLong("id"))
                            .distinct()
                            .collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(ruleIdLongList)) {
                        this.getView().showTipNotification(ResManager.loadKDString("待发布的规则为空", "RuleReleasePlugin_12", "epm-eb-formplugin"));
                        return;
                    }

                    RuleReleaseAlertPojo ruleReleaseAlertPojo = new RuleReleaseAlertPojo();
                    ruleReleaseAlertPojo.setPageTitleString(ResManager.loadKDString("发布", "RuleReleasePlugin_6", "epm-eb-formplugin"));

                    // The message is a newline-joined list of lines. If no rule magnifies its
                    // range, it is just the single "data not magnified" line. Otherwise it is a
                    // header line followed by one line per magnified rule, naming its dimensions
                    // and magnification factor.
                    String messageString = LambdaUtils.get(() -> {
                        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(null, null, ruleIdLongList);

                        // Only rules whose range is magnified produce an entry, so an empty list
                        // means none of the rules enlarge their data range.
                        List<RuleEnlargePojo> ruleEnlargePojoList = RuleUtils.getRuleEnlargePojoList(ruleDtoList);
                        if (CollectionUtils.isEmpty(ruleEnlargePojoList)) {
                            return ResManager.loadKDString("数据未放大", "DynamicAlertPlugin_2", "epm-eb-formplugin");
                        }

                        List<String> messageStringList = Lists.newArrayList();
                        messageStringList.add(ResManager.loadKDString("以下规则范围存在放大情况，请确认", "RuleReleasePlugin_7", "epm-eb-formplugin"));
                        messageStringList.addAll(ruleEnlargePojoList.stream()
                                .map(item -> ResManager.loadResFormat(
                                        "%1规则数据放大，放大维度为：%2,放大倍数为:%3", "RuleErrorInfo_27",
                                        "epm-eb-formplugin", item.getRuleNumberString(), item.getDimensionNumberStringSet(), item.getMagnificationTimesBigInteger().toString()
                                ))
                                .collect(Collectors.toList()));

                        LambdaUtils.run(() -> {
                            Long ruleReleaseMaxTimesLong = LambdaUtils.get(() -> {
                                // The limit is read only from the first rule's model, under the
                                // BGMD_RULE parameter tree, and applied to every magnified rule in
                                // the list.
                                Map paramMap = ControlParamsSettingUtil.getParamMap(ruleDtoList.get(0).getModelId(), ParamTreeTypeEnum.BGMD_RULE.getCode());
                                if (MapUtils.isEmpty(paramMap)) {
                                    return null;
                                }
                                return ObjUtils.getLong(paramMap.get("rule_release_max_times"));
                            });
                            // A missing or negative setting falls back to 100. A setting of 0 is
                            // kept, so any positive magnification then exceeds it.
                            if (ruleReleaseMaxTimesLong == null || ruleReleaseMaxTimesLong < 0L) {
                                ruleReleaseMaxTimesLong = 100L;
                            }
                            BigInteger ruleReleaseMaxTimesBigInteger = BigInteger.valueOf(ruleReleaseMaxTimesLong);

                            // The comparison is strict: with a limit of 100, a rule magnified
                            // exactly 100 times passes, while one magnified 101 times is listed as
                            // exceeding.
                            List<RuleEnlargePojo> maximumExceededRuleEnlargePojoList = ruleEnlargePojoList.stream().filter(item -> item.getMagnificationTimesBigInteger().compareTo(ruleReleaseMaxTimesBigInteger) > 0).collect(Collectors.toList());
                            if (CollectionUtils.isEmpty(maximumExceededRuleEnlargePojoList)) {
                                return;
                            }

                            // Joins the offending rule numbers as a bracketed, comma-separated
                            // list, for example [R01,R02], for the blocking message.
                            String ruleNumberStringListString = maximumExceededRuleEnlargePojoList.stream().map(item -> item.getRuleNumberString()).collect(Collectors.joining(",", "[", "]"));
                            // Inserted at index 0, so the blocking message comes before the header
                            // and the per-rule lines in the final text.
                            messageStringList.add(0, ResManager.loadResFormat(
                                    "规则 %1 放大倍数超过 基础设置中参数配置的”规则发布时允许范围放大的最大倍数“%2，不允许发布", "RuleReleasePlugin_8",
                                    "epm-eb-formplugin", ruleNumberStringListString, ruleReleaseMaxTimesBigInteger.toString()
                            ));

                            // The alert is flagged read-only only when at least one rule exceeds
                            // the limit; when the limit is not exceeded, the early return above
                            // leaves the flag unset.
                            ruleReleaseAlertPojo.setReadOnlyBoolean(true);
                        });

                        return String.join("\n", messageStringList);
                    });
                    ruleReleaseAlertPojo.setMessageString(messageString);

                    // The close callback uses action id btn_release, so the alert's answer is
                    // handled in closedCallBack under that case.
                    RuleReleaseAlertUtils.open(this.getView(), ruleReleaseAlertPojo, new CloseCallBack(this, btn_release));
                });
            }
            break;
            case btn_rule_influence: {
                LambdaUtils.run(() -> {
                    EntryGrid entryGrid = this.getControl(entryentity);

                    int[] selectRowIntArray = entryGrid.getSelectRows();
                    // Influence is computed for one rule at a time, so zero or several selected
                    // rows only produce a tip.
                    if (ArrayUtils.isEmpty(selectRowIntArray) || selectRowIntArray.length != 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据", "RuleReleasePlugin_1", "epm-eb-formplugin"));
                        return;
                    }

                    DynamicObject dynamicObject = this.getModel().getEntryRowEntity(entryentity, selectRowIntArray[0]);

                    Long ruleIdLong = dynamicObject.getLong("id");

                    QFilter qFilter = new QFilter("id", "=", ruleIdLong);
                    // Reloads the full rule definition by id, because the grid row holds only
                    // display fields and the influence needs the leaf feature, model id and
                    // left-side members.
                    List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, Boolean.FALSE, null);
                    RuleDto ruleDto = ruleDtoList.get(0);

                    // Filters both the account and entity lists below: LEAF keeps only leaf
                    // members, NOTLEAF keeps only non-leaf members, and any other value keeps all
                    // members.
                    LeafFeature leafFeature = ruleDto.getLeafFeature();

                    // Sections are appended in the fixed order template, account, entity, and each
                    // is added only when its block reaches the point of adding it; the dialog gets
                    // whatever sections were built.
                    RuleInfluenceModelPojo ruleInfluenceModelPojo = new RuleInfluenceModelPojo();
                    List<RuleInfluencePojo> ruleInfluencePojoList = Lists.newArrayList();
                    ruleInfluenceModelPojo.setRuleInfluencePojoList(ruleInfluencePojoList);

                    LambdaUtils.run(() -> {
                        // Collects the template tasks this rule matches; null or zero template ids
                        // are dropped before the templates' numbers and names are loaded.
                        List<TemplateTaskDto> ruleMatchedTemplateTaskDtoList = RuleRelationService.getInstance().getRuleMatchedTemplateTaskDtoList(ruleDto);
                        if (CollectionUtils.isEmpty(ruleMatchedTemplateTaskDtoList)) {
                            return;
                        }

                        Set<Long> templateIdLongSet = ruleMatchedTemplateTaskDtoList.stream().map(item -> item.getTemplateId()).filter(item -> ObjUtils.notNullOrZero(item)).collect(Collectors.toSet());
                        if (CollectionUtils.isEmpty(templateIdLongSet)) {
                            return;
                        }

                        // Loads only id, number and name of the matched templates, keyed by fid,
                        // so each task can look up its template's display values.
                        Map<Long, EbTemplate> ebTemplateMap = OrmBuilder.clazz(EbTemplate.class)
                                .field(new String[]{"fid", "fnumber", "fname"})
                                .whereIn("fid", templateIdLongSet)
                                .toLongRowMap("fid");
                        if (MapUtils.isEmpty(ebTemplateMap)) {
                            return;
                        }

                        // Builds one row per matched template task, not per template, so a
                        // template reached through two tasks appears twice.
                        List<RuleInfluenceRowPojo> ruleInfluenceRowPojoList = ruleMatchedTemplateTaskDtoList.stream()
                                .map(item -> {
                                    RuleInfluenceRowPojo ruleInfluenceRowPojo = new RuleInfluenceRowPojo();

                                    EbTemplate ebTemplate = ebTemplateMap.get(item.getTemplateId());
                                    ruleInfluenceRowPojo.setNumberString(ebTemplate.getNumberString());
                                    ruleInfluenceRowPojo.setNameString(ebTemplate.getNameString());

                                    return ruleInfluenceRowPojo;
                                })
                                .collect(Collectors.toList());
                        if (CollectionUtils.isEmpty(ruleInfluenceRowPojoList)) {
                            return;
                        }

                        RuleInfluencePojo ruleInfluencePojo = new RuleInfluencePojo();
                        ruleInfluencePojoList.add(ruleInfluencePojo);

                        ruleInfluencePojo.setRuleInfluenceTypeEnum(RuleInfluenceTypeEnum.template);
                        ruleInfluencePojo.setRuleInfluenceRowPojoList(ruleInfluenceRowPojoList);
                    });

                    // Left-side members of the rule, keyed by dimension number; the account and
                    // entity sections both read from this map.
                    Map<String, Set<String>> leftDimensionMemberNumberStringMap = ruleDto.getLeftMembers();

                    RuleReleasePojo ruleReleasePojo = CacheUtils.get(this.getPageCache(), RuleReleasePojo.class);
                    // The member cache comes from the model id cached at creation, not from the
                    // rule itself.
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleReleasePojo.getModelIdLong());

                    LambdaUtils.run(() -> {
                        // With no account members on the rule's left side, the account section is
                        // not added at all.
                        Set<String> accountMemberNumberStringSet = leftDimensionMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                        if (CollectionUtils.isEmpty(accountMemberNumberStringSet)) {
                            return;
                        }

                        RuleInfluencePojo ruleInfluencePojo = new RuleInfluencePojo();
                        ruleInfluencePojoList.add(ruleInfluencePojo);

                        ruleInfluencePojo.setRuleInfluenceTypeEnum(RuleInfluenceTypeEnum.account);

                        List<RuleInfluenceRowPojo> ruleInfluenceRowPojoList = new ArrayList<>(16);
                        ruleInfluencePojo.setRuleInfluenceRowPojoList(ruleInfluenceRowPojoList);

                        // Each member is resolved by dimension and number from the model cache,
                        // filtered by the leaf feature, and then listed with a localized yes or no
                        // leaf flag.
                        for (String memberNumberString : accountMemberNumberStringSet) {
                            Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), memberNumberString);

                            if (LeafFeature.LEAF.equals(leafFeature) && !member.isLeaf()) {
                                continue;
                            }
                            if (LeafFeature.NOTLEAF.equals(leafFeature) && member.isLeaf()) {
                                continue;
                            }

                            RuleInfluenceRowPojo ruleInfluenceRowPojo = new RuleInfluenceRowPojo();
                            ruleInfluenceRowPojoList.add(ruleInfluenceRowPojo);

                            ruleInfluenceRowPojo.setNumberString(member.getNumber());
                            ruleInfluenceRowPojo.setNameString(member.getName());
                            if (member.isLeaf()) {
                                ruleInfluenceRowPojo.setLeafString(ResManager.loadKDString("是", "RuleReleasePlugin_4", "epm-eb-formplugin"));
                            } else {
                                ruleInfluenceRowPojo.setLeafString(ResManager.loadKDString("否", "RuleReleasePlugin_5", "epm-eb-formplugin"));
                            }
                        }
                    });

                    LambdaUtils.run(() -> {
                        // The entity section also depends on account members: without them, no
                        // entity section is added, even when entity members exist.
                        Set<String> accountMemberNumberStringSet = leftDimensionMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                        if (CollectionUtils.isEmpty(accountMemberNumberStringSet)) {
                            return;
                        }

                        Set<String> entityMemberNumberStringSet = leftDimensionMemberNumberStringMap.get(SysDimensionEnum.Entity.getNumber());

                        // The view map is looked up with only the first account member the set
                        // iterates to; its entry for the entity dimension chooses the view in
                        // which entity members are resolved.
                        Map<String, Long> viewMap = OlapUtils.getViewMap(ruleDto.getModelId(), accountMemberNumberStringSet.iterator().next());

                        RuleInfluencePojo ruleInfluencePojo = new RuleInfluencePojo();
                        ruleInfluencePojoList.add(ruleInfluencePojo);

                        ruleInfluencePojo.setRuleInfluenceTypeEnum(RuleInfluenceTypeEnum.entity);

                        List<RuleInfluenceRowPojo> ruleInfluenceRowPojoList = Lists.newArrayList();
                        ruleInfluencePojo.setRuleInfluenceRowPojoList(ruleInfluenceRowPojoList);

                        // When the rule names entity members, only those are listed. Otherwise the
                        // whole entity dimension is listed, starting from its root member.
                        if (CollectionUtils.isNotEmpty(entityMemberNumberStringSet)) {
                            for (String memberNumberString : entityMemberNumberStringSet) {
                                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewMap.get(SysDimensionEnum.Entity.getNumber()), memberNumberString);

                                if (LeafFeature.LEAF.equals(leafFeature) && !member.isLeaf()) {
                                    continue;
                                }
                                if (LeafFeature.NOTLEAF.equals(leafFeature) && member.isLeaf()) {
                                    continue;
                                }

                                RuleInfluenceRowPojo ruleInfluenceRowPojo = new RuleInfluenceRowPojo();
                                ruleInfluenceRowPojoList.add(ruleInfluenceRowPojo);

                                ruleInfluenceRowPojo.setNumberString(member.getNumber());
                                ruleInfluenceRowPojo.setNameString(member.getName());
                                if (member.isLeaf()) {
                                    ruleInfluenceRowPojo.setLeafString(ResManager.loadKDString("是", "RuleReleasePlugin_4", "epm-eb-formplugin"));
                                } else {
                                    ruleInfluenceRowPojo.setLeafString(ResManager.loadKDString("否", "RuleReleasePlugin_5", "epm-eb-formplugin"));
                                }
                            }
                        } else {
                            // The root is the member whose number equals the entity dimension's
                            // own number; every member returned by getAllMembers is then filtered
                            // by the leaf feature.
                            Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewMap.get(SysDimensionEnum.Entity.getNumber()), SysDimensionEnum.Entity.getNumber());

                            List<Member> memberList = entityMember.getAllMembers();

                            if (LeafFeature.LEAF.equals(leafFeature)) {
                                memberList = memberList.stream().filter(item -> item.isLeaf()).collect(Collectors.toList());
                            } else if (LeafFeature.NOTLEAF.equals(leafFeature)) {
                                memberList = memberList.stream().filter(item -> !item.isLeaf()).collect(Collectors.toList());
                            }

                            for (Member member : memberList) {
                                RuleInfluenceRowPojo ruleInfluenceRowPojo = new RuleInfluenceRowPojo();
                                ruleInfluenceRowPojoList.add(ruleInfluenceRowPojo);

                                ruleInfluenceRowPojo.setNumberString(member.getNumber());
                                ruleInfluenceRowPojo.setNameString(member.getName());
                                if (member.isLeaf()) {
                                    ruleInfluenceRowPojo.setLeafString(ResManager.loadKDString("是", "RuleReleasePlugin_4", "epm-eb-formplugin"));
                                } else {
                                    ruleInfluenceRowPojo.setLeafString(ResManager.loadKDString("否", "RuleReleasePlugin_5", "epm-eb-formplugin"));
                                }
                            }
                        }
                    });

                    // The influence dialog is opened without a close callback, so nothing comes
                    // back to this page from it.
                    RuleInfluenceUtils.open(this.getView(), ruleInfluenceModelPojo);
                });
            }
            break;
            case btn_refresh: {
                LambdaUtils.run(() -> {
                    // Redraws the entry grid and confirms with a tip.
                    this.getView().updateView(entryentity);

                    this.getView().showTipNotification(ResManager.loadKDString("刷新成功", "RuleReleasePlugin_2", "epm-eb-formplugin"));
                });
            }
            break;
            case btn_add_row: {
                LambdaUtils.run(() -> {
                    // The candidate list is rules of the same model and business control range
                    // that are not enabled and belong to no rule batch. It drops rules already in
                    // the grid and their paired debug or production rules.
                    List<EbBizruleset> ebBizrulesetList = LambdaUtils.get(() -> {
                        RuleReleasePojo ruleReleasePojo = CacheUtils.get(this.getPageCache(), RuleReleasePojo.class);

                        // A null or zero rule batch means the rule is not part of a RULE_BATCH, so
                        // only rules with no batch can be added by hand.
                        List<EbBizruleset> candidateEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                                .field(new String[]{"fid", "fnumber", "fname", "frulebatch"})
                                .whereEqual("fmodel", ruleReleasePojo.getModelIdLong())
                                .whereEqual("fbizctrlrangeid", ruleReleasePojo.getBusinessModelIdLong())
                                .whereEqual("fstatus", EbBizrulesetStatusEnum.NOT_ENABLE.getDbStatusString())
                                .toRowList()
                                .stream()
                                .filter(item -> ObjUtils.nullOrZero(item.getRulebatchLong())) // 去除 RULE_BATCH
                                .collect(Collectors.toList());

                        EntryGrid entryGrid = this.getControl(entryentity);
                        // Ids of all rows currently in the grid; when the grid is empty, every
                        // candidate is offered.
                        Set<Long> ruleIdLongSet = Arrays.stream(entryGrid.getEntryData().getDataEntitys())
                                .map(item -> item.getLong("id")).collect(Collectors.toSet());
                        if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                            return candidateEbBizrulesetList;
                        }

                        // Only the numbers of the rules already in the grid are needed, to build
                        // the set of related rule numbers.
                        List<EbBizruleset> needReleaseEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                                .field(new String[]{"fnumber"})
                                .whereIn("fid", ruleIdLongSet)
                                .toRowList();
                        if (CollectionUtils.isEmpty(needReleaseEbBizrulesetList)) {
                            return candidateEbBizrulesetList;
                        }
                        // For each grid rule, the paired number is added: "R01.edit" maps to
                        // "R01", and "R01" maps to whatever RuleUtils.addEditSuffixString returns.
                        // The rule's own number is added next, so with "R01.edit" in the grid, the
                        // set is {R01, R01.edit} and candidate R01 is filtered out.
                        Set<String> groupRuleNumberStringSet = needReleaseEbBizrulesetList.stream()
                                .map(item -> {
                                    // 如果新增的规则是debug规则，取prod的规则编码比较，是否出现在待发布列表中
                                    if (item.getNumberString().endsWith(".edit")) {
                                        return StringUtils.substringBeforeLast(item.getNumberString(), ".edit");
                                    }
                                    return RuleUtils.addEditSuffixString(item.getNumberString());
                                })
                                .collect(Collectors.toSet());
                        groupRuleNumberStringSet.addAll(needReleaseEbBizrulesetList.stream()
                                .map(item -> item.getNumberString())
                                .collect(Collectors.toSet()));

                        return candidateEbBizrulesetList.stream()
                                // 去除已绑定的
                                .filter(item -> !ruleIdLongSet.contains(item.getIdLong()))
                                // 去除同组规则
                                .filter(item -> !groupRuleNumberStringSet.contains(item.getNumberString()))
                                .collect(Collectors.toList());
                    });
                    // Nothing is left after filtering, so no picker is opened.
                    if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                        this.getView().showTipNotification(ResManager.loadKDString("无可选的数据", "DynamicEntryEntityUtils_11", "epm-eb-formplugin"));
                        return;
                    }

                    // Opens a multi-select picker showing number and name columns; fid rides along
                    // in each row map without being a column, so the callback can map picked rows
                    // back to rule ids.
                    DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
                    dynamicEntryEntityPojo.setPageTitleString(ResManager.loadKDString("请选择要发布的规则", "DynamicEntryEntityUtils_12", "epm-eb-formplugin"));
                    dynamicEntryEntityPojo.setMultiBoolean(true);

                    Map<String, String> headerMap = new LinkedHashMap<>(16);
                    headerMap.put("fnumber", ResManager.loadKDString("编码", "DynamicEntryEntityUtils_1", "epm-eb-formplugin"));
                    headerMap.put("fname", ResManager.loadKDString("名称", "DynamicEntryEntityUtils_2", "epm-eb-formplugin"));
                    dynamicEntryEntityPojo.setHeaderMap(headerMap);

                    List<Map<String, String>> rowMapList = new ArrayList<>(16);
                    for (EbBizruleset ebBizruleset : ebBizrulesetList) {
                        Map<String, String> rowMap = new LinkedHashMap<>(16);
                        rowMapList.add(rowMap);

                        // The id is stored as a string, because row maps hold only strings; the
                        // addRow callback parses it back to a Long.
                        rowMap.put("fid", ObjUtils.getString(ebBizruleset.getIdLong()));
                        rowMap.put("fnumber", ebBizruleset.getNumberString());
                        rowMap.put("fname", ebBizruleset.getNameString());
                    }
                    dynamicEntryEntityPojo.setRowMapList(rowMapList);

                    // The picker's answer returns in closedCallBack under action id addRow.
                    DynamicEntryEntityUtils.openDynamicEntryEntity(this.getView(), dynamicEntryEntityPojo, new CloseCallBack(this, addRow));
                });
            }
            break;
            case btn_remove_row: {
                LambdaUtils.run(() -> {
                    EntryGrid entryGrid = this.getControl(entryentity);

                    int[] selectRowIntArray = entryGrid.getSelectRows();
                    // Any number of selected rows can be removed at once; only an empty selection
                    // is rejected.
                    if (ArrayUtils.isEmpty(selectRowIntArray)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "RuleReleasePlugin_10", "epm-eb-formplugin"));
                        return;
                    }

                    // Rows are removed only from the page model; the rules themselves are not
                    // touched.
                    this.getModel().deleteEntryRows(entryentity, selectRowIntArray);

                    this.getView().updateView(entryentity);
                });
            }
            break;
        }
    }

    /**
     * 子页面访问事件接收
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Action ids that match no case are ignored after the superclass handles the callback.
        String actionIdString = closedCallBackEvent.getActionId();

        switch (actionIdString) {
            case btn_release: {
                LambdaUtils.run(() -> {
                    // Blank return data means the alert was closed without choosing an action, so
                    // nothing is released.
                    String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());

                    if (StringUtils.isBlank(jsonString)) {
                        return;
                    }

                    ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                    if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                        return;
                    }

                    // The alert answers with either btn_release, for a plain release, or
                    // btn_release_and_execute, which also creates an execution case; any other
                    // type is ignored.
                    switch (returnDataToParentPojo.getTypeString()) {
                        case btn_release: {
                            LambdaUtils.run(() -> {
                                RuleReleasePojo ruleReleasePojo = CacheUtils.get(this.getPageCache(), RuleReleasePojo.class);

                                // AtomicBoolean lets the locked lambda report success to the
                                // finally block, because a local boolean captured by a lambda
                                // cannot be reassigned.
                                AtomicBoolean releaseBoolean = new AtomicBoolean(false);
                                try {
                                    // The lock key is RuleManagePlugin3's class name plus the
                                    // model id, so this release is serialized with any other code
                                    // that locks the same key for the same model.
                                    LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + ruleReleasePojo.getModelIdLong(), () -> {

                                        EntryGrid entryGrid = this.getControl(entryentity);
                                        // Every grid row is released, and the set removes
                                        // duplicate ids.
                                        Set<Long> ruleIdLongSet = Arrays.stream(entryGrid.getEntryData().getDataEntitys())
                                                .map(item -> item.getLong("id"))
                                                .collect(Collectors.toSet());

                                        // RuleUtils.release performs the release and reports one
                                        // change per rule. An empty result ends the handler while
                                        // the page stays open, and the flag stays false.
                                        List<RuleReleaseChangePojo> ruleReleaseChangePojoList = KdUtils.dealCustomException(this.getView(), () -> RuleUtils.release(ruleIdLongSet));
                                        if (CollectionUtils.isEmpty(ruleReleaseChangePojoList)) {
                                            return;
                                        }
                                        // Rule cases are updated from the output rule ids that the
                                        // release reports, not from the ids in the grid.
                                        Set<Long> releaseRuleIdLongSet = ruleReleaseChangePojoList.stream().map(item -> item.getOutputRuleIdLong()).collect(Collectors.toSet());
                                        if (CollectionUtils.isEmpty(releaseRuleIdLongSet)) {
                                            return;
                                        }

                                        // Logging and the success tip happen only after the
                                        // release returned at least one output rule id.
                                        this.writeLog(ResManager.loadKDString("发布", "RuleReleasePlugin_13", "epm-eb-formplugin"), ResManager.loadKDString("发布成功", "RuleReleasePlugin_14", "epm-eb-formplugin"));
                                        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("发布成功", "RuleReleasePlugin_9", "epm-eb-formplugin"));

                                        // 更新方案
                                        updateRuleCase(releaseRuleIdLongSet);

                                        // The parent page receives the change list as JSON under
                                        // type btn_release before this page closes.
                                        ReturnDataToParentPojo ruleReturnDataToParentPojo = new ReturnDataToParentPojo();
                                        ruleReturnDataToParentPojo.setTypeString(btn_release);
                                        ruleReturnDataToParentPojo.setParamString(JsonUtils.getJsonString(ruleReleaseChangePojoList));
                                        this.getView().returnDataToParent(JsonUtils.getJsonString(ruleReturnDataToParentPojo));

                                        this.getView().close();

                                        // Set only as the last step, so reassignment is queued
                                        // only if every step above completed.
                                        releaseBoolean.set(true);
                                    });
                                } finally {
                                    // Runs once lockWithTxHandle has returned or thrown, so
                                    // reassignment starts only after the locked block has
                                    // finished, and only when the flag was set.
                                    if (releaseBoolean.get()) {
                                        // The request's trace id is copied onto the pool thread,
                                        // so work done there carries the same trace as this
                                        // request.
                                        String traceId = RequestContext.getOrCreate().getTraceId();
                                        EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {
                                            RequestContext.getOrCreate().setTraceId(traceId);
                                            // Reassigns rules to templates for the whole business
                                            // control range cached at creation, not only for the
                                            // released rules.
                                            RuleRelationService.getInstance().reassignRuleToTemplateByBizctrlrange(ruleReleasePojo.getBusinessModelIdLong());
                                        });
                                    }
                                }
                            });
                        }
                        break;
                        case "btn_release_and_execute": {
                            LambdaUtils.run(() -> {
                                RuleReleasePojo ruleReleasePojo = CacheUtils.get(this.getPageCache(), RuleReleasePojo.class);

                                AtomicBoolean releaseBoolean = new AtomicBoolean(false);
                                try {
                                    LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + ruleReleasePojo.getModelIdLong(), () -> {

                                        EntryGrid entryGrid = this.getControl(entryentity);
                                        Set<Long> ruleIdLongSet = Arrays.stream(entryGrid.getEntryData().getDataEntitys())
                                                .map(item -> item.getLong("id"))
                                                .collect(Collectors.toSet());

                                        // Same release path as btn_release; after rule cases are
                                        // updated, it also builds an execution case for the parent
                                        // page.
                                        List<RuleReleaseChangePojo> ruleReleaseChangePojoList = KdUtils.dealCustomException(this.getView(), () -> RuleUtils.release(ruleIdLongSet));
                                        if (CollectionUtils.isEmpty(ruleReleaseChangePojoList)) {
                                            return;
                                        }
                                        Set<Long> releaseRuleIdLongSet = ruleReleaseChangePojoList.stream().map(item -> item.getOutputRuleIdLong()).collect(Collectors.toSet());
                                        if (CollectionUtils.isEmpty(releaseRuleIdLongSet)) {
                                            return;
                                        }

                                        this.writeLog(ResManager.loadKDString("发布", "RuleReleasePlugin_13", "epm-eb-formplugin"), ResManager.loadKDString("发布成功", "RuleReleasePlugin_14", "epm-eb-formplugin"));
                                        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("发布成功", "RuleReleasePlugin_9", "epm-eb-formplugin"));

                                        // 更新方案
                                        updateRuleCase(releaseRuleIdLongSet);

                                        // An execution case is created from the released rule ids,
                                        // and its model, business model and id are sent to the
                                        // parent together with the change list.
                                        DynamicObject execCaseObj = RuleCaseService.getInstance().createExecCase(releaseRuleIdLongSet);

                                        ExecuteRuleCasePojo executeRuleCasePojo = new ExecuteRuleCasePojo();
                                        executeRuleCasePojo.setModelIdLong(execCaseObj.getLong("model"));
                                        executeRuleCasePojo.setBusinessModelIdLong(execCaseObj.getLong("bizmodel"));

                                        executeRuleCasePojo.setSelectedExecuteRuleCaseIdLong(execCaseObj.getLong("id"));

                                        executeRuleCasePojo.setRuleReleaseChangePojoList(ruleReleaseChangePojoList);

                                        ReturnDataToParentPojo ruleReturnDataToParentPojo = new ReturnDataToParentPojo();
                                        // The parent tells this answer apart from a plain release
                                        // by the type string, and reads an ExecuteRuleCasePojo
                                        // rather than a change list from the param string.
                                        ruleReturnDataToParentPojo.setTypeString("btn_release_and_execute");
                                        ruleReturnDataToParentPojo.setParamString(JsonUtils.getJsonString(executeRuleCasePojo));
                                        this.getView().returnDataToParent(JsonUtils.getJsonString(ruleReturnDataToParentPojo));

                                        this.getView().close();

                                        releaseBoolean.set(true);
                                    });
                                } finally {
                                    // As in the plain release, background reassignment is queued
                                    // only after a successful locked block.
                                    if (releaseBoolean.get()) {
                                        String traceId = RequestContext.getOrCreate().getTraceId();
                                        EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {
                                            RequestContext.getOrCreate().setTraceId(traceId);
                                            RuleRelationService.getInstance().reassignRuleToTemplateByBizctrlrange(ruleReleasePojo.getBusinessModelIdLong());
                                        });
                                    }
                                }
                            });
                        }
                        break;
                        default: {
                        }
                        break;
                    }
                });
            }
            break;
            case addRow: {
                LambdaUtils.run(() -> {
                    // The picker returns the same pojo it was opened with, now carrying the
                    // indexes of the rows the user picked.
                    String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());

                    if (StringUtils.isBlank(jsonString)) {
                        return;
                    }

                    DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue(jsonString, DynamicEntryEntityPojo.class);

                    List<Integer> outputSelectRowIndexIntegerList = dynamicEntryEntityPojo.getOutputSelectRowIndexIntegerList();
                    if (CollectionUtils.isEmpty(outputSelectRowIndexIntegerList)) {
                        return;
                    }

                    List<Map<String, String>> rowMapList = dynamicEntryEntityPojo.getRowMapList();
                    if (CollectionUtils.isEmpty(rowMapList)) {
                        return;
                    }

                    // getTargetPojoList pairs each row map with its index. Rows whose index is
                    // among the picked indexes are kept, and their fid strings are parsed back to
                    // rule ids.
                    List<Long> selectedRuleIdLongList = LambdaUtils.<Map<String, String>>getTargetPojoList(rowMapList)
                            .stream()
                            .filter(item -> outputSelectRowIndexIntegerList.contains(item.getIndexInteger()))
                            .map(item -> ObjUtils.getLong(item.getTarget().get("fid")))
                            .collect(Collectors.toList());

                    // setValue appends rows for the picked rules and keeps the existing rows.
                    setValue(RuleReleaseUtils.getRuleReleasePojo(selectedRuleIdLongList));
                });
            }
            break;
            case "CLOSE_CALL_BACK_KEY_STRING": {
                LambdaUtils.run(() -> {
                    // Under this action id, the parent receives type btn_release with no param
                    // string, and this page closes.
                    ReturnDataToParentPojo ruleReturnDataToParentPojo = new ReturnDataToParentPojo();
                    ruleReturnDataToParentPojo.setTypeString(btn_release);
                    this.getView().returnDataToParent(JsonUtils.getJsonString(ruleReturnDataToParentPojo));

                    this.getView().close();
                });
            }
            break;
        }
    }

    /**
     * 更新方案
     *
     * @param releaseRuleIdLongSet
     */
    private void updateRuleCase(Set<Long> releaseRuleIdLongSet) {
        // Reads model and business control range only from the first released rule, and updates
        // rule case status once for that pair.
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid", "fmodel", "fbizctrlrangeid"})
                .whereIn("fid", releaseRuleIdLongSet)
                .toRowList();
        EbBizruleset ebBizruleset = ebBizrulesetList.get(0);

        RuleCaseService.getInstance().updateStatus(ebBizruleset.getModelLong(), ebBizruleset.getBizctrlrangeidLong());
    }

    /**
     * 页面关闭之前事件触发
     *
     * @param beforeClosedEvent
     */
    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);

        // Without a cached pojo, as when creation did not complete, there is nothing to clean up.
        RuleReleasePojo ruleReleasePojo = CacheUtils.get(this.getPageCache(), RuleReleasePojo.class);
        if (ruleReleasePojo == null) {
            return;
        }

        if ("RULE_BATCH".equals(ruleReleasePojo.getTypeString())) {
            // For a rule batch, the param string holds the batch plan as JSON, which gives the
            // model id and batch id.
            RuleBatchPlanPojo ruleBatchPlanPojo = JsonUtils.readValue(ruleReleasePojo.getParamString(), RuleBatchPlanPojo.class);

            // Deletes every rule of this model and batch whose status is not enabled; enabled
            // rules of the batch are kept.
            OrmBuilder.clazz(EbBizruleset.class)
                    .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                    .whereEqual("frulebatch", ruleBatchPlanPojo.getIdLong())
                    .whereNotEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                    .delete();
        }
    }

    /**
     * 设置页面初始值
     *
     * @param ruleReleasePojo
     */
    public void setValue(RuleReleasePojo ruleReleasePojo) {
        // A null pojo or an empty row list leaves the grid untouched.
        if (ruleReleasePojo == null) {
            return;
        }

        List<RuleReleaseRowPojo> ruleReleaseRowPojoList = ruleReleasePojo.getRuleReleaseRowPojoList();
        if (CollectionUtils.isEmpty(ruleReleaseRowPojoList)) {
            return;
        }

        // Init mode writes the values without firing change events for each field.
        getModel().beginInit();

        for (RuleReleaseRowPojo ruleReleaseRowPojo : ruleReleaseRowPojoList) {
            // Each row pojo gets a fresh row appended to the grid, so calling this again adds rows
            // instead of replacing them.
            int rowIndex = getModel().createNewEntryRow(entryentity);

            // Ids are stored as strings; the toolbar actions later read them back with
            // getLong("id").
            getModel().setValue("id", ObjUtils.getString(ruleReleaseRowPojo.getIdLong()), rowIndex);
            getModel().setValue(originid, ObjUtils.getString(ruleReleaseRowPojo.getOriginRuleIdLong()), rowIndex);

            getModel().setValue(rule_number, ruleReleaseRowPojo.getRuleNumberString(), rowIndex);
            getModel().setValue(rule_name, ruleReleaseRowPojo.getRuleNameString(), rowIndex);

            getModel().setValue(rule_formulashow, ruleReleaseRowPojo.getRuleFormulashowString(), rowIndex);
            getModel().setValue(origin_rule_formulashow, ruleReleaseRowPojo.getOriginRuleFormulashowString(), rowIndex);

            // The magnification factor is shown as its decimal string, and left empty when the row
            // pojo has none.
            if (ruleReleaseRowPojo.getMagnificationTimesBigInteger() != null) {
                getModel().setValue(magnification_times, ruleReleaseRowPojo.getMagnificationTimesBigInteger().toString(), rowIndex);
            }
        }

        getModel().endInit();

        // Values were set in init mode without change events, so the grid is redrawn here to show
        // the new rows.
        this.getView().updateView(entryentity);
    }
}
