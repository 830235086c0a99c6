package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import org.apache.commons.lang.StringUtils;

/**
 * @Description 校验方案维护
 */

public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage, IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, MainPage, Serializable {

    private boolean notChange;

    private void initDimRange() {
        ExamineModelPojo examineModelPojo = new ExamineModelPojo();
        examineModelPojo.setRemarkColor((String) getModel().getValue("remarkcolor"));
        examineModelPojo.setShowType("1");

        DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getValue("mutigroup");
        if (rows == null) {
            throw new KDBizException(ResManager.loadKDString("勾稽分组不存在", "EbExamineEditPlugin_63", "epm-eb-formplugin"));
        }

        // Rows whose base data reference is empty are dropped; a Set removes duplicate group ids
        // before the groups are loaded.
        Set<Long> ids = rows.stream().filter(x -> x.getDynamicObject("fbasedataid") != null).map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        examineModelPojo.setExamineGroupExamineRangePojoList(ExamineServiceImpl.getInstance().listExamineGroupByIds(getModelId(), ids));

        String rangediminfo = (String) getModel().getValue("rangediminfo");
        // Keys of rangediminfo are dimension numbers and values are the selected member conditions
        // for each.
        Map<String, List<MemberCondition>> parseDimRangeMap = kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil.parseObject(rangediminfo, new TypeReference<Map<String, List<MemberCondition>>>() {
        });

        List<ExamineRangePojo> examineDimensionExamineRangePojoList = new ArrayList<>(parseDimRangeMap.size());
        examineModelPojo.setExamineDimensionExamineRangePojoList(examineDimensionExamineRangePojoList);
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        for (Map.Entry<String, List<MemberCondition>> entry : parseDimRangeMap.entrySet()) {
            ExamineRangePojo examineRangePojo = new ExamineRangePojo();
            // The pojo is added before the dimension lookup, so a dimension missing from the model
            // cache still leaves an empty entry in the list.
            examineDimensionExamineRangePojoList.add(examineRangePojo);
            Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
            if (dimension == null) {
                continue;
            }
            examineRangePojo.setIdString(dimension.getId().toString());
            examineRangePojo.setNameString(dimension.getName());
            examineRangePojo.setNumberString(dimension.getNumber());
            // The member list is fetched again by the dimension's own number, which is assumed to
            // equal the map key.
            examineRangePojo.setExamineRangeMemberConditionList(parseDimRangeMap.get(dimension.getNumber()));
        }

        invokeCustom(examineModelPojo, getView());
    }

    private void initDBStrToInfoModel() {
        IDataModel dataModel = this.getModel();
        String dimRangeStr = (String) dataModel.getValue("rangediminfo");
        String formulaStr = (String) dataModel.getValue("formula");
        // A blank range string skips the range cache entirely, but the formula is still rebuilt
        // afterwards.
        if (!StringUtils.isBlank(dimRangeStr)) {
            DynamicInfoCollection dimInfo = new DynamicInfoCollection(ResManager.loadKDString("适用范围", "EbExamineEditPlugin_21", "epm-eb-formplugin"), "id", "number", "lowNumber", "name", "showCtrlKey", "members");
            Map<String, List<MemberCondition>> dimMembNumMap = kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil.parseObject(dimRangeStr, new TypeReference<Map<String, List<MemberCondition>>>() {
            });
            DynamicInfoCollection dimMembInfos = null;
            int count = 0;
            String dimNum, showKey;
            List<MemberCondition> membList = null;
            for (Map.Entry<String, List<MemberCondition>> entry : dimMembNumMap.entrySet()) {
                dimNum = entry.getKey();
                membList = entry.getValue();
                dimMembInfos = new DynamicInfoCollection(ResManager.loadKDString("维度成员信息", "EbExamineEditPlugin_16", "epm-eb-formplugin"), "id", "number", "name", "pid", "scope");
                // Each dimension gets a positional display key: the first is dimtext0, the next
                // dimtext1, and so on, in map iteration order.
                showKey = "dimtext" + count++;
                for (MemberCondition memb : membList) {
                    dimMembInfos.addInfo(memb.getId(), memb.getNumber(), memb.getName(),
                            "", memb.getRange());
                }
                // Dimension id and name stay null here; only the members are filled in during the
                // second pass.
                dimInfo.addInfo(null, dimNum, dimNum.toLowerCase(), null, showKey, dimMembInfos);
            }
            Map<String, DynamicInfoCollection> dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfoByMemberCondition(dimMembNumMap, getModelId());
            for (DynamicInfoCollection.InfoObject dim : dimInfo.getValues()) {
                dimNum = (String) dim.getValueByPropName("number");
                DynamicInfoCollection membFullInfo = dimMembFullInfo.get(dimNum);
                DynamicInfoCollection membersInfo = (DynamicInfoCollection) dim.getValueByPropName("members");
                DynamicInfoCollection.InfoObject fullMemb = null;
                for (DynamicInfoCollection.InfoObject memb : membersInfo.getValues()) {
                    String membNum = (String) memb.getValueByPropName("number");
                    // Period variables are not ordinary members, so their name and id are read
                    // from eb_periodvariable for this model instead of from the member query.
                    if (TemplateVarCommonUtil.checkIsVar(membNum, dimNum)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_periodvariable", "id,name", new QFilter("model", "=", getModelId()).and("number", "=", membNum).toArray());
                        // Assumes the variable exists; if the cache lookup finds no row, this
                        // dereferences null.
                        memb.setValueByPropName("name", dynamicObject.getString("name"));
                        memb.setValueByPropName("id", dynamicObject.getString("id"));
                    } else {
                        // Assumes the member query returned this dimension and member; otherwise
                        // fullMemb or membFullInfo is null.
                        fullMemb = membFullInfo.getInfoByOneProp("number", membNum);
                        memb.setValueByPropName("name", fullMemb.getValueByPropName("name"));
                        memb.setValueByPropName("id", fullMemb.getValueByPropName("id"));
                    }
                }
            }
            updateDimRangeCache(dimInfo);
        }
        newChangeFormulaStr2Map(formulaStr);
    }

    @SuppressWarnings("unused")
    private void newChangeFormulaStr2Map(String formulaStr) {
        List<String> membInfoStrList = new ArrayList<String>(10);
        formulaStr = ExamineServiceHelper.findMembInfoStr(membInfoStrList, formulaStr);
        List<ExamineFormulaInfo> examineFormulaInfos = new ArrayList<ExamineFormulaInfo>(10);
        Map<String, Set<String>> dimMapMembNums = ExamineServiceHelper.mapDimMembNums(examineFormulaInfos, membInfoStrList);
        Map<Long, String> templateInfoMap = ExamineServiceImpl.getInstance().getTemplateInfoMap(getModelId());
        Map<String, DynamicInfoCollection> dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfo(dimMapMembNums, getModelId());
        char[] newChars = formulaStr.toCharArray();
        int count = 0;
        String showKey = null;
        ExamineFormulaInfo formMember = null;
        Map<String, ExamineFormulaInfo> memberMap = new LinkedHashMap<String, ExamineFormulaInfo>();
        StringBuilder showVal = new StringBuilder();
        DynamicInfoCollection.InfoObject dimMembInfo = null;
        StringBuilder sb = new StringBuilder();
        Boolean isParam = true;
        // The formula text is scanned once: each '#' starts a member placeholder that is replaced
        // by a {"key","label"} token, characters are copied only while isParam is true, and a
        // later 'K' ends the placeholder so copying resumes.
        for (int i = 0; i < formulaStr.length(); i++) {
            if (newChars[i] == '#') {
                isParam = false;
                // Placeholders are matched to examineFormulaInfos purely by order, so the n-th '#'
                // takes the n-th parsed info; a text with more '#' than parsed infos makes get
                // throw.
                formMember = examineFormulaInfos.get(count++);
                // The key combines the current time with the running count, so keys stay distinct
                // within one pass and differ from keys built in an earlier pass.
                showKey = "formult" + System.currentTimeMillis() + count;
                memberMap.put(showKey, formMember);
                if (formMember.getTemplateId() != null) {
                    String templateName = templateInfoMap.get(formMember.getTemplateId());
                    formMember.setTemplateName(templateName);
                    showVal.append(templateName).append('|');
                }
                for (DynamicInfoCollection.InfoObject memb : formMember.getDynamicInfoCollection().getValues()) {
                    String dimN = (String) memb.getValueByPropName("dimNum");
                    // Dataset members are skipped here because dimMembFullInfo is looked up by
                    // dimension number and these entries are not resolved through it.
                    if ("dataset".equalsIgnoreCase(dimN)) {
                        continue;
                    }
                    String membN = (String) memb.getValueByPropName("number");
                    // Assumes every non-dataset member was returned by qureyDimMembInfo; an
                    // unresolved dimension or member number ends in a NullPointerException.
                    dimMembInfo = dimMembFullInfo.get(dimN).getInfoByOneProp("number", membN);
                    String name = (String) dimMembInfo.getValueByPropName("name");
                    String id = (String) dimMembInfo.getValueByPropName("id");
                    memb.setValueByPropName("name", name);
                    memb.setValueByPropName("id", id);
                    // Only the main dimension contributes to the visible label, shown as dimension
                    // name, then member name, separated by '|'.
                    if (dimN.equals(getMainDimensionNumber())) {
                        Dimension dimension = getIModelCacheHelper().getDimension(dimN);
                        showVal.append(dimension.getName());
                        showVal.append('|');
                        showVal.append(name).append('|');
                    }
                }
                sb.append("{").append('"').append(showKey).append('"').append(",").append('"')
                        .append(showVal.substring(0, showVal.length() - 1)).append('"').append("}");
                showVal.setLength(0);
                // Skips the four characters after '#' on top of the loop's own increment; together
                // with isParam being false, nothing up to the closing 'K' is copied.
                i += 4;
            } else if (!isParam && newChars[i] == 'K') {
                isParam = true;
            } else if (isParam) {
                sb.append(newChars[i]);
            }
        }

        // Links each formula's Account member to its account row so the info collection carries
        // both the account id and that account's dataset id.
        if (dimMembFullInfo.get("Account") != null) {
            QFilter qf = new QFilter("id", "in", Convert.toLongArray(dimMembFullInfo.get("Account").getAllValOfOneProp("id")));
            DynamicObjectCollection accounts = QueryServiceHelper.query("epm_accountmembertree", "id,dataset.id", qf.toArray());
            for (ExamineFormulaInfo val : memberMap.values()) {
                for (DynamicObject account : accounts) {
                    long accountId = account.getLong("id");
                    Object valOfOnePropByAnotherProp = val.getDynamicInfoCollection().getValOfOnePropByAnotherProp("id", "dimNum", "Account");
                    // A formula without an Account member gets 0, which matches no queried account
                    // id, so its collection is left unchanged.
                    Long currAccountId = valOfOnePropByAnotherProp == null ? 0L : Long.parseLong(valOfOnePropByAnotherProp.toString());
                    if (accountId == currAccountId) {
                        val.getDynamicInfoCollection().setAccountId(accountId);
                        val.getDynamicInfoCollection().setDatasetId(account.getLong("dataset.id"));
                        break;
                    }
                }
            }
        }
        // memberMap is a LinkedHashMap, so the cache keeps the same order in which the
        // placeholders appear in the text.
        updataFormulaInfoCache(memberMap);
        CustomControl control = this.getControl("examineformultext");
        JSONObject data = new JSONObject();
        data.put("operate", "rebuildText");
        data.put("data", sb.toString());
        // In view status the front end is told to render the rebuilt text read only.
        if (this.isViewStatus()) {
            data.put("isView", "true");
        }
        control.setData(data);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String actionName = e.getEventName();
        e.getEventArgs();

        JsonNode jsonNode = null;
        String json = null;
        switch (actionName) {
            case "clickExamineRangePojo":
                jsonNode = JsonUtils.readTree(e.getEventArgs());
                ExamineRangePojo examineRangePojo = JsonUtils.readValue(StrUtils.getBase64unEncodeString(jsonNode.get(FrontUtils.getNameString(ExamineRangePojo.class)).textValue()), ExamineRangePojo.class);
                showMulTiF7("clickExamineRange", examineRangePojo.getNumberString(), 0, examineRangePojo);
                break;
            case "clickExamineGroup":
                jsonNode = JsonUtils.readTree(e.getEventArgs());
                ExamineGroup examineGroup = JsonUtils.readValue(StrUtils.getBase64unEncodeString(jsonNode.get(FrontUtils.getNameString(ExamineGroup.class)).textValue()), ExamineGroup.class);
                showExamineGroupEditF7(examineGroup);
                break;
            case "f(x)":
                showExamineFormulaSetting(OperationStatus.ADDNEW, e);
                break;
            case "isTemplate":
                showExamineFormulaSetting(OperationStatus.ADDNEW, e);
                break;
            case "isDim":
                showExamineFormulaSetting(OperationStatus.ADDNEW, e);
                break;
            case "membEdit":
                // Marks that the following dialog edits an existing member rather than adding one.
                this.notChange = true;
                showExamineFormulaSetting(OperationStatus.EDIT, e);
                break;
            case "getNewText":
                String newFormulaStr = String.valueOf(e.getEventArgs());
                // Line breaks, control characters and spaces are removed so the editor's HTML text
                // can be parsed as a bare formula.
                newFormulaStr = newFormulaStr.replaceAll("\n", "").replaceAll("\\p{C}", "").replaceAll(" ", "");
                dealNewTextCommand(newFormulaStr);
                break;
            case "refreshCache":
                String formulaStr = String.valueOf(e.getEventArgs());
                formulaStr = formulaStr.replaceAll("\n", "").replaceAll("\\p{C}", "").replaceAll(" ", "");
                updateFormulaCacheFromHtml(formulaStr);
                break;
            case "delMember":
                jsonNode = JsonUtils.readTree(e.getEventArgs());
                String dimNumber = jsonNode.get("dimNumber").textValue();
                String memberId = jsonNode.get("memberId").textValue();
                // Delete operations work on the model snapshot kept in the page cache, not on the
                // data model fields, and then re-render it.
                json = getPageCache().get("examineModelPojo");
                ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
                List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
                for (ExamineRangePojo examineRangePojo1 : examineDimensionExamineRangePojoList) {
                    if (examineRangePojo1.getNumberString().equals(dimNumber)) {
                        List<MemberCondition> examineRangeMemberConditionList = examineRangePojo1.getExamineRangeMemberConditionList();
                        // Removes every condition on that dimension whose id equals the given
                        // member id; other dimensions keep theirs.
                        examineRangeMemberConditionList = examineRangeMemberConditionList.stream().filter(x -> !x.getId().equals(memberId)).collect(Collectors.toList());
                        examineRangePojo1.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
                    }
                }
                invokeCustom(examineModelPojo, getView());

                // The datachange flag records that the cached snapshot now differs from the saved
                // values.
                getPageCache().put("datachange", "true");
                break;
            case "delExamineGroup":
                jsonNode = JsonUtils.readTree(e.getEventArgs());
                String id = jsonNode.get("id").textValue();
                json = getPageCache().get("examineModelPojo");
                ExamineModelPojo delExamineGroupModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
                // Group ids are compared as strings because the front end sends the id as text.
                Set<ExamineGroup> examineGroups = delExamineGroupModelPojo.getExamineGroupExamineRangePojoList().stream().filter(x -> !x.getId().toString().equals(id)).collect(Collectors.toSet());
                delExamineGroupModelPojo.setExamineGroupExamineRangePojoList(examineGroups);
                invokeCustom(delExamineGroupModelPojo, getView());
                getPageCache().put("datachange", "true");
                break;
            case "addDimension":
                showDimmensionF7();
                break;
            case "delDimension":
                jsonNode = JsonUtils.readTree(e.getEventArgs());
                String dimNumber1 = jsonNode.get("dimNumber").textValue();
                json = getPageCache().get("examineModelPojo");
                ExamineModelPojo examineModelPojo2 = JsonUtils.readValue(json, ExamineModelPojo.class);
                List<ExamineRangePojo> examineDimensionExamineRangePojoList2 = examineModelPojo2.getExamineDimensionExamineRangePojoList();
                // Every range entry with the given dimension number is removed, including all of
                // its member conditions.
                examineDimensionExamineRangePojoList2 = examineDimensionExamineRangePojoList2.stream().filter(x -> !x.getNumberString().equals(dimNumber1)).collect(Collectors.toList());
                examineModelPojo2.setExamineDimensionExamineRangePojoList(examineDimensionExamineRangePojoList2);
                invokeCustom(examineModelPojo2, getView());
                getPageCache().put("datachange", "true");
                break;
            case "addExamineGroup":
                showExamineGroupListF7();
                break;
            default:
                break;
        }
    }
}
