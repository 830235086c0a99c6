package kd.epm.eb.formplugin.examine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.examine.bo.ExamineBaseInfo;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage, IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, MainPage, Serializable {

    /**
     * Returns an empty string when both name and number are unique within the model. Otherwise it
     * returns a message naming the clashing field or fields.
     */
    private String verifyNameAndNumber() {
		IDataModel dataModel = this.getModel();
		String name = (String) dataModel.getValue("name");
		String number = (String) dataModel.getValue("number");
		StringBuilder errorInfo = new StringBuilder();

        long modelId = getModelId();
        QFilter qModel = new QFilter("group.model", "=", modelId);
        QFilter qName = new QFilter("name", "=", name);
        QFilter qNumber = new QFilter("number", "=", number);

        Object id = dataModel.getValue("id");
		if (id != null) {
			// When editing an existing record, that record is left out of the check so its own
			// name and number are not counted as duplicates. The same qModel filter carries this
			// exclusion into both queries below.
			qModel.and("id", "!=", id);
		}
		if (QueryServiceHelper.exists("eb_examine", new QFilter[]{qModel, qName})) {
			errorInfo.append(ResManager.loadKDString("“名称” ", "EbExamineEditPlugin_10", "epm-eb-formplugin"));
		}
		if (QueryServiceHelper.exists("eb_examine", new QFilter[]{qModel, qNumber})) {
			errorInfo.append(ResManager.loadKDString("“编码” ", "EbExamineEditPlugin_11", "epm-eb-formplugin"));
		}
		if (errorInfo.length() != 0) {
			errorInfo.append(ResManager.loadKDString("已存在。", "EbExamineEditPlugin_12", "epm-eb-formplugin"));
		}
		return errorInfo.toString();
	}

    /**
     * 校验公式字符串：收集公式中引用的成员，将成员标记替换为占位符，并检查是否存在无效字符
     * @param formulaStr 公式字符串
     * @param formulaMembInfo 成员标记与成员信息的映射
     * @param formulaMembs 收集到的公式成员
     * @return 替换成员标记后的公式字符串
     */
    private String dealFormulaStr(String formulaStr,Map<String, ExamineFormulaInfo> formulaMembInfo,List<ExamineFormulaInfo> formulaMembs) {
        // Scans for member tokens written as {"key"}. Each opener {" starts a key that ends at the
        // next "}. If another {" appears first, the partial key is written back unchanged and
        // scanning restarts at that opener. A key that never closes is also copied back as text.
        char[] formulaChar = formulaStr.toCharArray();
        char p1 = '{';
        char p2 = '\"';
        char e1 = '\"';
        char e2 = '}';
        StringBuilder newStr = new StringBuilder();
        StringBuilder memberKeyChar = new StringBuilder();
        int strLength = formulaStr.length();
        for (int i = 0; i < strLength; i++) {
            if (formulaChar[i] == p1 && i+1<strLength && formulaChar[i+1] == p2) {
                boolean matched = false;
                for (int j = i+2; j < strLength; j++) {
                    if (formulaChar[j] == e1 && j+1<strLength && formulaChar[j+1] == e2) {
                        i = j+1;
                        matched = true;
                        break;
                    }
                    else if (formulaChar[j] == p1 && j+1<strLength && formulaChar[j+1] == p2) {
                        // Set to j-1 so the loop's i++ lands exactly on the new {" and it is
                        // parsed as a fresh token. Using j here would skip that opener.
                        i = j-1;
                        break;
                    }
                    memberKeyChar.append(formulaChar[j]);
                }
                // The lookup runs even when the token never closed. So an unterminated key that
                // exactly matches a known member key is still collected into formulaMembs.
                if (formulaMembInfo.get(memberKeyChar.toString()) != null) {
                    formulaMembs.add(formulaMembInfo.get(memberKeyChar.toString()));
                }
                if (matched) {
                    // 以$$pp$$标记，后尝试消除各种数字&计算符号后，尝试用该符号消除，是否还有多余文本字符
                    newStr.append("$$pp$$");
                } else {
                    newStr.append(p1);
                    newStr.append(p2);
                    newStr.append(memberKeyChar);
                }
                // The buffer must be cleared after each token, or the next key would be appended
                // to this one and never match.
                memberKeyChar.setLength(0);
            } else {
                newStr.append(formulaChar[i]);
            }
        }
        // 无数据
        if (StringUtils.isBlank(newStr.toString())) {
            throw new KDBizException(ResManager.loadKDString("请先编辑公式", "EbExamineEditPlugin_3", "epm-eb-formplugin"));
        }
        // 无效的字符提示
        String finalStr = newStr.toString()
                .replaceAll("\\$\\$pp\\$\\$", "")
                .replaceAll("\'([^\']*)\'", "")
                .replaceAll("[\\+\\-\\*\\/\\(\\)\\.=><0-9]", "")
                .replaceAll("@NOTNULL", "")
                .replaceAll("IF", "")
                .replaceAll("OR", "")
                .replaceAll("AND", "")
                .replaceAll(",", "")
                .trim();
        if (!finalStr.equals("")) {
            throw new KDBizException(ResManager.loadResFormat("公式存在无效字符：%1", "EbExamineEditPlugin_4", "epm-eb-formplugin", finalStr));
        }

        // The caller receives the formula with the placeholders still in it, not the stripped
        // validation copy.
        return newStr.toString();
    }

    /**
     * 获取缓存的范围数据
     * @return 范围数据
     */
    private DynamicInfoCollection getDimRangeInfo() {
        DynamicInfoCollection dimInfo = null;
        String str = (String) this.getPageCache().get("dimrange_cache");
        if (str != null) {
            dimInfo = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(str);
        }
        if (dimInfo == null) {
            dimInfo = new DynamicInfoCollection(ResManager.loadKDString("适用范围", "EbExamineEditPlugin_21", "epm-eb-formplugin"), new String[]{"id", "number", "lowNumber", "name", "members"});
        }
        return dimInfo;
    }

    /**
     * Passing null clears the cache entry, so a later read rebuilds the default empty collection.
     */
    private void updateDimRangeCache(DynamicInfoCollection dimInfo) {
        if (dimInfo != null) {
            this.getPageCache().put("dimrange_cache", SerializationUtils.serializeToBase64(dimInfo));
        } else {
            this.getPageCache().remove("dimrange_cache");
        }
    }


    /**
     * Registers click listeners for keys dimtext0 to dimtext(n-1), one per cached range entry. The
     * key order must match the order in which the range controls are named.
     */
    private void addDimClickListener() {
        final DynamicInfoCollection dimInfo = this.getDimRangeInfo();
        if (dimInfo == null || dimInfo.isEmpty()) {
            return;
        }
        int dimCount = dimInfo.getValues().size();
        String[] dimKeys = new String[dimCount];
        for (int i = 0; i < dimCount; i++) {
            dimKeys[i] = "dimtext" + i;
        }
        this.addClickListeners(dimKeys);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        //弹出口径表单
        if ("showname".equals(key) || "shownumber".equals(key)) {
            showExamineBaseInfo();
            return;
        }
        //点击关闭按钮
        else if ("close".equals(key)) {
            this.getView().setVisible(false, new String[]{"flexpanelap19"});
            this.getView().setVisible(true, new String[]{"advconap11"});
            return;
        }
        else if ("float".equals(key)) {
            floatExamineFormulaSetting();
            return;
        }
    }

    /**
     * Rebuilds the base info from the current field values so edits already made on this form are
     * carried into the modal dialog. The result returns through the addExamineBaseInfo callback.
     */
    private void showExamineBaseInfo() {
        //弹出口径表单填写数据
        String examineBaseInfoString = (String) this.getView().getFormShowParameter().getCustomParam("examineBaseInfo");
        ExamineBaseInfo examineBaseInfo = (ExamineBaseInfo) ObjectSerialUtil.deSerializedBytes(examineBaseInfoString);
        examineBaseInfo.setGroup(this.getPageCache().get("groupId"));
        //口径表单的原始数据，界面上的表单修改可以更新到捕获的表单内容
        examineBaseInfo.setExplain((String) this.getModel().getValue("explain"));
        examineBaseInfo.setStatus(this.getModel().getValue("status") + "");
        examineBaseInfo.setNumber((String) this.getModel().getValue("number"));
        examineBaseInfo.setName((String) this.getModel().getValue("name"));
        //是否产生内部交易
        examineBaseInfo.setCheckInfluence((String) this.getModel().getValue("checkinfluence"));
        //主维度
        examineBaseInfo.setMainDimension((String) this.getModel().getValue("maindimension"));
        //绑定模板
        examineBaseInfo.setEbtemplates((MulBasedataDynamicObjectCollection) this.getModel().getValue("ebtemplates"));
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> paramsMap = new HashMap(16);
        showParameter.setStatus(OperationStatus.EDIT);
        paramsMap.put("examineBaseInfo", ObjectSerialUtil.toByteSerialized(examineBaseInfo));
        paramsMap.put("isViewStatus", isViewStatus());
        showParameter.setCaption(ResManager.loadKDString("勾稽关系基本信息", "ExamineListPlugin_47", "epm-eb-formplugin"));

        showParameter.setFormId("eb_examine_base_info");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(paramsMap);
        //设置回调参数
        CloseCallBack closeCallBack = new CloseCallBack(this, "addExamineBaseInfo");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }


    /**
     * The business model id is read once from the examineBaseInfo parameter and then served from
     * the page cache. This avoids deserializing the parameter on every call.
     */
    private Long getBizModelId() {
        String bizModel = (String) this.getPageCache().get("businessmodel");
        if (StringUtils.isEmpty(bizModel)) {
            String examineBaseInfoString = (String) this.getView().getFormShowParameter().getCustomParam("examineBaseInfo");
            //反序列化弹出表单里面的参数
            ExamineBaseInfo examineBaseInfo = (ExamineBaseInfo) ObjectSerialUtil.deSerializedBytes(examineBaseInfoString);
            Long bizModelId = examineBaseInfo.getBizModelId();
            // 预先缓存业务模型id
            this.getPageCache().put("businessmodel", String.valueOf(bizModelId));
            return bizModelId;
        }
        return Long.parseLong(bizModel);
    }


    /**
     * Opens a member picker for the dimension given by number. Metric uses a single-select
     * leaf-only picker, Entity uses a range picker with views and decomposition, and all other
     * dimensions use a range picker without views. The chosen members come back through a callback
     * named by key.
     */
    private void showMulTiF7(String key, String number, long rootid, ExamineRangePojo examineRangePojo) {
        long modelId = this.getModelId();
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        List<QFilter> qFilters = Collections.singletonList(new QFilter("model", "=", modelId));
        long bizModelId = getBizModelId();
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
        // InternalCompany has no view entry of its own, so it looks up views configured for
        // Entity.
        String tempNumber = SysDimensionEnum.InternalCompany.getNumber().equalsIgnoreCase(number) ?
                SysDimensionEnum.Entity.getNumber() : number;
        List<Long> views = bizModel.getDynamicObjectCollection("viewentry").stream()
                //兼容内部公司
                .filter(p -> tempNumber.equalsIgnoreCase(p.getDynamicObject("dimension").getString("number")))
                .map(p -> p.getLong("view_id")).collect(Collectors.toList());
        Set<Long> ids = null;
        List<MemberCondition> membersRange;
        //未传入勾稽范围时，从页面缓存读取已选成员
        if (examineRangePojo == null) {
            // 内部交易记录类型，缓存key 不一致，特殊处理
            String cacheKey = number.equals(DimTypesEnum.INTERCOMPANY.getNumber())? number:key;
            // Assumes the cache holds a JSON list for this key. A missing entry fails here.
            List<Map<String, String>> membColl = SerializationUtils.fromJsonString(this.getPageCache().get(cacheKey), List.class);
            membersRange = new ArrayList<>(membColl.size());
            for (Map<String, String> map : membColl) {
                MemberCondition memberCondition = new MemberCondition(map.get("number"), map.get("name"), "", map.get("scope"));
                if (TemplateVarCommonUtil.checkIsVar(map.get("number"), number)) {
                    memberCondition.setVariable(true);
                }
                membersRange.add(memberCondition);
            }
        } else {
            membersRange = examineRangePojo.getExamineRangeMemberConditionList();
            if (membersRange != null) {
                // The previously chosen ids are kept before they are cleared below, so the Metric
                // picker can preselect them. Each id must parse as a Long.
                ids = membersRange.stream().map(x -> Long.valueOf(x.getId())).collect(Collectors.toSet());
            }

        }
        // 清除id 避免带着展示
        if (CollectionUtils.isNotEmpty(membersRange)) {
            for (MemberCondition memberCondition : membersRange) {
                memberCondition.setId("");
            }
        }
        // Only the first matching view is used. When the dimension has none, 0 is passed.
        Long viewid = 0L;
        if (views != null && views.size() > 0) {
            viewid = views.get(0);
        }
        this.getPageCache().put("dimNumber", number);

        if (SysDimensionEnum.Metric.getNumber().equals(number)) {
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId,
                    SysDimensionEnum.Metric.getNumber()), ListSelectedRow.class.getName());
            f7Param.setBusModelId(bizModel.getLong("id"));
            f7Param.setOnlySelLeaf(true);
            // Text, date and enumeration metrics are excluded because a formula check works on
            // values that can be calculated.
            List<String> notNumber = Arrays.asList(MetricDataTypeEnum.TEXT.getIndex(),
                    MetricDataTypeEnum.DATE.getIndex(),MetricDataTypeEnum.ENUM.getIndex());
            f7Param.addCustomFilter(new QFilter("datatype", "not in", notNumber));

            if (ids != null && !ids.isEmpty()) {
                f7Param.setSelectIds(ids);
            }
            NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
        } else if (SysDimensionEnum.Entity.getNumber().equals(number)) {
            RangeF7Param param = new RangeF7Param();
            param.setBizModelId(bizModelId);
            param.setCloseCallBack(closeCallBack);
            param.setqFilters(qFilters);
            param.setSign(number);
            param.setOpenProperty(true);
            param.setQueryDecompose(true);
            param.setNeedPermCheck(true);
            param.setIsNeedVar("isNeedVar");
            param.setCon_list(membersRange);
            FormShowParameter formShowParameter = new FormShowParameter();
            param.setShowParameter(formShowParameter);
            CustomF7utils.openCustomF7Range(this.getModelId(),SysDimensionEnum.Entity.getNumber(), viewid, this.getView(), param);
        } else {
            RangeF7Param param = new RangeF7Param();
            param.setEnableView(false);
            param.setCloseCallBack(closeCallBack);
            param.setNeedPermCheck(true);
            param.setBizModelId(bizModelId);
            param.setCon_list(membersRange);
            // Account members are offered without variables. Every other range dimension allows
            // them.
            if (!SysDimensionEnum.Account.getNumber().equals(number)) {
                param.setIsNeedVar("isNeedVar");
            }
            CustomF7utils.openCustomF7Range(this.getModelId(),number, viewid, this.getView(), param);
        }
    }

    private boolean isViewStatus() {
        return false;
    }


    @Override
    public void afterLoadData(EventObject e) {
        // Everything cached or built below depends on these steps running in order. The group id
        // is stored for showExamineBaseInfo, and the main dimension must be initialized before the
        // formula panel and the range data.
        String gropId = (String) this.getModel().getDataEntity().getString("group.id");
        //打开的时候多组织默认赋值为集团
        DynamicObjectCollection mutigroup = this.getModel().getDataEntity().getDynamicObjectCollection("mutigroup");
            // Only an empty multi-group field is set to the record's group, so a value the user
            // already saved is kept.
            if (mutigroup == null || mutigroup.isEmpty()) {
                this.getModel().setValue("mutigroup", new Object[]{gropId});
        }

        //弹出口径表单填写数据，在实体初始化的时候将该数据进行捕获
        String examineBaseInfoString = (String) this.getView().getFormShowParameter().getCustomParam("examineBaseInfo");
        ExamineBaseInfo examineBaseInfo = (ExamineBaseInfo) ObjectSerialUtil.deSerializedBytes(examineBaseInfoString);
        examineBaseInfo.setGroup(gropId);
        //口径表单的原始数据，界面上的表单修改可以更新到捕获的表单内容
        examineBaseInfo.setExplain((String) this.getModel().getValue("explain"));
        examineBaseInfo.setStatus(this.getModel().getValue("status") + "");
        examineBaseInfo.setNumber((String) this.getModel().getValue("number"));
        examineBaseInfo.setName((String) this.getModel().getValue("name"));
        //是否产生内部交易
        examineBaseInfo.setCheckInfluence((String) this.getModel().getValue("checkinfluence"));
        //主维度
        examineBaseInfo.setMainDimension((String) this.getModel().getValue("maindimension"));
        //绑定模板
        MulBasedataDynamicObjectCollection ebtemplates = (MulBasedataDynamicObjectCollection) this.getModel().getValue("ebtemplates");
		if (CollectionUtils.isEmpty(ebtemplates)) {
			throw new KDBizException(ResManager.loadKDString("该勾稽关系绑定的模板已被删除。", "EbExamineEditPlugin_58", "epm-eb-formplugin"));
		} else {
			// A bound template whose base data row is gone counts as deleted. Opening the form is
			// refused rather than showing a partial binding.
			if (ebtemplates.stream().anyMatch(x -> x.getDynamicObject("fbasedataid") == null)) {
				throw new KDBizException(ResManager.loadKDString("该勾稽关系绑定的模板已被删除。", "EbExamineEditPlugin_58", "epm-eb-formplugin"));
			}
		}
        examineBaseInfo.setEbtemplates(ebtemplates);
        //初始化表单界面内容
        this.initExamineBaseInfo(examineBaseInfo);
        //主界面不显示按钮，当点击按钮后显示口径内容面板
        this.getView().setVisible(false, new String[]{"flexpanelap1"});
        this.getPageCache().put("groupId", gropId);


        long modelId = examineBaseInfo.getModelId();

        //初始化主维度数据
       Dimension dimension = getIModelCacheHelper().getDimension(this.getMainDimensionNumber());
        this.initDimList(dimension.getId(), modelId);
        //初始化公式编辑面板
        this.showExamineFormulaSetting(OperationStatus.ADDNEW, null);

        this.initDBStrToInfoModel();

        // 加载公共维度列表
        this.initPublicDimensionList();

        this.getView().getFormShowParameter().getStatus();
        // Filling fields during load would otherwise mark the form as modified and trigger an
        // unsaved-changes prompt on close.
        this.getModel().setDataChanged(false);
        //记录用户设置的维度所处的位置
        this.cacheUserdefinedDims();
        // 缓存默认值
        this.updateFailoverVal(this.getModel().getValue("failoverway"));
        //缓存范围设置
        initDimRange();

    }

}
