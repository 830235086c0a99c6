/*
 * Reads and deletes sub model schemes in eb_mainsubmodel_base and tells whether a page was opened
 * from the scheme edit page eb_mainsubmodel. It also extracts the dimension members referenced by
 * template data. querySubModel and queryHasSubModel treat schemes whose status is false as staged.
 * Page checks start from the parent view: isMainModel compares its form id, and checkSource and
 * getSourceModelId act only when that test passes.
 */
package kd.epm.eb.formplugin.sonmodel.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * 主子体系方案（eb_mainsubmodel_base）的服务：暂存的子体系方案、方案页面打开的维度页等.
 */
public class MainSubModelService {

    public static final String MAIN_SUB_MODEL_BASE = "eb_mainsubmodel_base";

    /**
     * 子体系方案编辑页：其页面参数 modelId 为主体系 id.
     */
    public static final String MAIN_SUB_MODEL_FORM = "eb_mainsubmodel";

    /**
     * One field list shared by getMainSubModelId and querySubModel, so both return the same
     * columns.
     */
    private static final String SCHEME_FIELDS = "id,number,name,mainmodel,startfy,text,status,controldim,controltype,controlrange";

    private static final MainSubModelService INSTANCE = new MainSubModelService();

    private MainSubModelService() {
    }

    public static MainSubModelService getInstance() {
        return INSTANCE;
    }

    /**
     * 按编码取子体系方案.
     */
    public DynamicObject getMainSubModelId(String number) {
        // Returns the loaded scheme object with these fields, not just its id.
        return BusinessDataServiceHelper.loadSingle(MAIN_SUB_MODEL_BASE, SCHEME_FIELDS,
                new QFilter("number", "=", number).toArray());
    }

    /**
     * 删除子体系方案.
     */
    public void deleteSubModel(Collection<String> numbers) {
        // Null or empty input returns early, so no delete runs with an empty in filter.
        if (numbers == null || numbers.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(MAIN_SUB_MODEL_BASE, new QFilter("number", "in", numbers).toArray());
    }

    /**
     * 主体系下暂存（未生成体系）的子体系方案.
     */
    public DynamicObjectCollection querySubModel(long mainModelId) {
        QFilter filter = new QFilter("mainmodel", "=", mainModelId);
        filter.and("status", "=", false);
        // Results come back ordered by number.
        return QueryServiceHelper.query(MAIN_SUB_MODEL_BASE, SCHEME_FIELDS, filter.toArray(), "number");
    }

    /**
     * 有暂存子体系方案的主体系.
     */
    public Set<Long> queryHasSubModel(Set<Long> mainModelIds) {
        Set<Long> result = new HashSet<>(16);
        if (mainModelIds == null || mainModelIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("mainmodel", "in", mainModelIds);
        filter.and("status", "=", false);
        // Only mainmodel is read, and the set keeps one entry per main model however many staged
        // schemes it has.
        for (DynamicObject scheme : QueryServiceHelper.query(MAIN_SUB_MODEL_BASE, "mainmodel", filter.toArray())) {
            result.add(scheme.getLong("mainmodel"));
        }
        return result;
    }

    /**
     * 页面是否由子体系方案编辑页打开（在主体系中选择子体系的范围）.
     */
    public boolean isMainModel(IFormView view) {
        IFormView parentView = view == null ? null : view.getParentView();
        if (parentView == null || parentView.getFormShowParameter() == null) {
            return false;
        }
        return MAIN_SUB_MODEL_FORM.equals(parentView.getFormShowParameter().getFormId());
    }

    /**
     * 由子体系方案编辑页打开时，控件不可用于维护，予以隐藏.
     */
    public void checkSource(IFormView view, String... keys) {
        if (view == null || keys == null || keys.length == 0) {
            return;
        }
        if (isMainModel(view)) {
            view.setVisible(Boolean.FALSE, keys);
        }
    }

    /**
     * 子体系方案编辑页对应的主体系.
     */
    public Long getSourceModelId(IFormView view) {
        // Passing isMainModel guarantees a parent view with show parameters, which the next line
        // relies on. A missing modelId parameter gives null.
        if (!isMainModel(view)) {
            return null;
        }
        FormShowParameter parentParam = view.getParentView().getFormShowParameter();
        Object modelId = parentParam.getCustomParam("modelId");
        return modelId == null ? null : IDUtils.toLong(modelId);
    }

    /**
     * 维度的基础视图.
     */
    public Long queryDimViewId(long dimensionId, Long modelId) {
        // The helper takes the model id first, then the dimension id.
        return DimensionViewServiceHelper.getInstance().queryBaseViewId(modelId, dimensionId);
    }

    /**
     * 模板数据引用的维度成员：维度编码 -> (视图 id -> 成员编码).
     */
    public Map<String, Map<Long, Collection<String>>> getTemplateDimMap(String templateData, long datasetId) {
        if (StringUtils.isEmpty(templateData)) {
            return new HashMap<>(0);
        }
        // Empty template data or a null parse result gives a new empty map, never null.
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateData);
        if (templateModel == null) {
            return new HashMap<>(0);
        }
        BgTemplate baseInfo = templateModel.getTemplateBaseInfo();
        // A template without base info gets a new one set on the model before the data set id is
        // filled in.
        if (baseInfo == null) {
            baseInfo = new BgTemplate();
            templateModel.setTemplateBaseInfo(baseInfo);
        }
        // The template's own data set wins: 456 stays 456, while a null or 0 id takes the
        // datasetId argument, for example 123.
        if (baseInfo.getDatasetID() == null || baseInfo.getDatasetID() == 0L) {
            baseInfo.setDatasetID(datasetId);
        }
        Map<String, Map<Long, Collection<String>>> dims = templateModel.retrieveQuoteMembersWithViewInfo();
        // A null result from the model is also turned into an empty map.
        return dims == null ? new HashMap<>(0) : dims;
    }
}
