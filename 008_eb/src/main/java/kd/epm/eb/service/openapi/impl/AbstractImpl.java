/*
 * Validates the key-value parameters of open API calls and stores what it resolves in one
 * ApiObject, and subclasses reuse these checks. verify walks the requested keys in the caller's
 * order. Each key goes to one private check that reads params, looks records up by number through
 * cached business-data queries, fills ApiObject fields and throws KDBizException on the first
 * problem. Later checks read what earlier ones stored (model, dimension, dimNumber, datasetNumber,
 * dimensions), so the order of the keys matters. Each instance keeps lazy state for its whole
 * life: one model cache helper, a member-permission map keyed by dimension number, and two flags.
 */
package kd.epm.eb.service.openapi.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.AggUtils;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MetaUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.service.openapi.ApiObject;

import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 所有接口的参数校验通用类，其他实现类继承该类
 */
@SuppressWarnings("Duplicates")
public abstract class AbstractImpl {
    /**
     * Shared logger for every subclass; it also receives the per-action stats summary that
     * executeAction writes in its finally block.
     */
    public static final Log log = LogFactory.getLog(AbstractImpl.class);

    /**
     * Stats object supplied by the creator and exposed to subclasses; executeAction builds its own
     * LogStats rather than using this one.
     */
    private final LogStats stats;
    protected LogStats getStats() {
        return stats;
    }

    /**
     * Leaves both lazy flags null, so hasSimpleName and hasAggOprt compute their answer on first
     * use and keep it for this instance.
     */
    public AbstractImpl(@NotNull LogStats stats) {
        this.stats = stats;
        hasSimpleName = null;
        hasAggOprt = null;
    }

    /**
     * Kind of operation being validated. verifyDimension and verifyMembers use it to ban or
     * require inputs, for example MOVE rejects the dimensions in notMoveDims and needs a parent
     * code for each member map. Each constant carries an integer code from 1 to 5, returned by
     * getType.
     */
    public enum Type {
        ADDNEW(1),
        UPDATE(2),
        DELETE(3),
        QUERY(4),
        MOVE(5);

        private int type;

        public int getType() { return type; }

        Type(int type) {
            this.type = type;
        }
    }

    /**
     * 参数校验
     * @param params 传递的参数，相当于http中的key-value形式
     * @param verifyKeys 需要验证的项
     * @param type 当前操作类型
     * @param compel 是否强制验证
     * @return ApiObject 缓存验证的参数
     */
    public ApiObject verify(@NotNull Map<String,Object> params,
                            @NotNull String[] verifyKeys,
                            Type type, boolean compel) {
        // Passes null as the cache object, so the full overload starts from a fresh ApiObject.
        return verify(params, verifyKeys, null, type, compel);
    }

    /**
     * 参数校验
     * @param params 传递的参数，相当于http中的key-value形式
     * @param verifyKeys 需要验证的项
     * @param apiObject 校验需要参数缓存对象
     * @param compel 是否强制验证
     * @return ApiObject 缓存验证的参数
     */
    public ApiObject verify(@NotNull Map<String,Object> params,
                            @NotNull String[] verifyKeys,
                            ApiObject apiObject,
                            Type type,
                            boolean compel) {
        // A caller may pass an ApiObject already filled by an earlier verify call and add a second
        // round of checks on top of its fields.
        if (apiObject == null) {
            apiObject = new ApiObject();
        }
        // Keys run strictly in array order against one shared ApiObject. modelNumber must come
        // before every key that reads apiObject.model, and dimNumber before viewNumber.
        // verifyBusModel uses apiObject.dimNumber to pick an edit view, and shrekSaveData reads
        // the dimensions set by the dimensions key. A key that matches no case is ignored without
        // any error.
        for (String verifyKey : verifyKeys) {
            switch (verifyKey) {
                case "modelNumber":
                    verifyModel(params, apiObject);
                    break;
                case "dimNumber":
                    verifyDimension(params, apiObject, type);
                    break;
                case "busModelNumber":
                    verifyBusModel(params, apiObject, compel);
                    break;
                case "datasetNumber":
                    verifyDataset(params, apiObject, compel);
                    break;
                case "viewNumber":
                    verifyView(params, apiObject, compel);
                    break;
                case "members":
                    verifyMembers(params, apiObject, type, compel);
                    break;
                case "dimensions":
                    verifyDimensions(params, apiObject, compel);
                    break;
                case "shrekSaveData":
                    verifyShrekSaveData(params, apiObject);
                    break;
                case "shrekQueryData":
                    verifyShrekQueryData(params, apiObject);
                    break;
                case "currencyNumber":
                    verifyCurrency(params, apiObject);
                    break;
            }
        }
        return apiObject;
    }

    /**
     * 日志统计
     * @param action 需要执行action
     * @param hasDoAction 是否执行doAction
     */
    protected void executeAction(@NotNull IAction action, boolean hasDoAction) {
        // Each call builds a fresh stats log, hands it to the action and always writes the end
        // marker and the log line in finally, even when the action throws.
        LogStats stats = new LogStats("budget-log : ");
        stats.add("begin-" + action.getActionKey());
        action.setStats(stats);
        try {
            // With hasDoAction true, beforeAction is skipped and doAction runs at once. Otherwise
            // beforeAction runs first, and doAction follows only when isCallBack is false and
            // isBeforeAction is true, so an action can stop after beforeAction.
            if (hasDoAction) {
                executeAction(action);
            }  else {
                action.beforeAction();
                if (!action.isCallBack() && action.isBeforeAction()) {
                    this.executeAction(action);
                }
            }
        } finally {
            stats.addInfo("end-" + action.getActionKey());
            log.info(stats.toString());
        }
    }

    /**
     * afterAction sits in finally, so it runs after doAction even when doAction throws; the
     * exception still propagates to the caller.
     */
    protected void executeAction(@NotNull IAction action) {
        try {
            action.doAction();
        } finally {
            action.afterAction();
        }
    }

    /**
     * Looks the model up by its shownumber field, not number, and loads the id, version,
     * reportType and datasource id. Almost every later check scopes its queries by
     * apiObject.model's id.
     */
    private void verifyModel(@NotNull Map<String,Object> params,
                             @NotNull ApiObject apiObject) {
        // 1. check 体系编码
        apiObject.modelNumber = (String)params.get("modelNumber");
        // A missing or empty modelNumber stops here with a business error. A non-String value has
        // already failed at the cast above with a ClassCastException.
        if (StringUtils.isEmpty(apiObject.modelNumber)) {
            throw new KDBizException(ResManager.loadKDString("体系编码为空或者数据格式有误", "CommonApi_3", "epm-eb-mservice"));
        }
        // 2.1 由体系编码查询体系
        QFBuilder builder = new QFBuilder();
        builder.add("shownumber", "=", apiObject.modelNumber);
        apiObject.model = BusinessDataServiceHelper
                .loadSingleFromCache("epm_model",
                        "id,number,name,shownumber,version,reportType,datasource.id",
                        builder.toArray());
        if (apiObject.model == null) {
            throw new KDBizException(ResManager.loadResFormat("体系(%1)不存在", "CommonApi_5", "epm-eb-mservice", apiObject.modelNumber));
        }
    }

    /**
     * Does nothing when apiObject.hasEbModel() is true. Otherwise it resolves the business model
     * by number within the model, adds every dataset of that business model to datasetMap and
     * datasetIdMap, and may set apiObject.view to the business model's edit view for the current
     * dimension.
     */
    private void verifyBusModel(@NotNull Map<String,Object> params,
                                @NotNull ApiObject apiObject,
                                boolean compel) {
        if (apiObject.hasEbModel()) {
            return;
        }
        // 1. check 业务模型编码
        apiObject.busModelNumber = (String) params.get("busModelNumber");
        // With compel false an empty number is accepted, and the lookup block below is skipped,
        // leaving busModel as it was.
        if (StringUtils.isEmpty(apiObject.busModelNumber)) {
            if (compel) {
                throw new KDBizException(ResManager.loadKDString("业务模型编码为空或者数据格式有误", "CommonApi_12", "epm-eb-mservice"));
            }
        }
        // 2.1 由业务模型编码查询业务模型
        if (StringUtils.isNotEmpty(apiObject.busModelNumber)) {
            // The business model is looked up inside the model, so verifyModel must already have
            // filled apiObject.model.
            if (apiObject.model == null) {
                throw new KDBizException(ResManager.loadResFormat("体系(%1)不存在", "CommonApi_5", "epm-eb-mservice", apiObject.modelNumber));
            }
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", apiObject.model.getLong("id"));
            builder.add("number", "=", apiObject.busModelNumber);
            apiObject.busModel = BusinessDataServiceHelper.loadSingleFromCache(
                    "eb_businessmodel", "id,number,name", builder.toArray());
            if (apiObject.busModel == null) {
                throw new KDBizException(ResManager.loadResFormat("业务模型(%1)不存在", "CommonApi_14", "epm-eb-mservice", apiObject.busModelNumber));
            }
            apiObject.busModelId = apiObject.busModel.getLong("id");

            // 2.2 查询业务模型下的数据集
            List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(apiObject.busModelId);
            // Datasets are keyed both by number and by id. Entries already present stay, and a
            // later verifyDataset clears both maps and keeps only its single dataset.
            if (!datasetIds.isEmpty()) {
                Map<Object, DynamicObject> datasets = BusinessDataServiceHelper.loadFromCache("eb_dataset",
                        "id,name,number", new QFilter[]{new QFilter("id", "in", datasetIds)});
                for (DynamicObject dataset : datasets.values()) {
                    apiObject.datasetMap.put(dataset.getString("number"), dataset);
                    apiObject.datasetIdMap.put(dataset.getLong("id"), dataset);
                }
            }

            // 2.3 由业务模型查询对应维度的编辑视图
            Map<String, Long> viewIds = BusinessModelServiceHelper.getEditViewIds(apiObject.busModelId);
            // The view is only taken when the business model maps an edit view to
            // apiObject.dimNumber, so dimNumber must be verified before this key to get one. An id
            // that IDUtils reports as null is skipped.
            if (viewIds.containsKey(apiObject.dimNumber)) {
                Long viewId = viewIds.get(apiObject.dimNumber);
                if (IDUtils.isNotNull(viewId)) {
                    DynamicObject _view = BusinessDataServiceHelper.loadSingleFromCache(
                            viewId, "eb_dimensionview", "id,number,name,source,usag");
                    // A system view is not stored, which leaves apiObject.view unchanged.
                    if (!View.checkHasSysView(_view)) {
                        apiObject.view = _view;
                    }
                }
            }

        }
    }

    /**
     * Does nothing when apiObject.hasEbModel() is true. Otherwise it resolves one dataset by
     * number within the model, makes it the only entry of both dataset maps, and derives the
     * business model from the dataset when none was resolved yet.
     */
    private void verifyDataset(@NotNull Map<String,Object> params,
                               @NotNull ApiObject apiObject,
                               boolean compel) {
        if (apiObject.hasEbModel()) {
            return;
        }
        // 1. check 数据集编码
        apiObject.datasetNumber = (String) params.get("datasetNumber");
        // For models that BizModel.isNewEBByModel accepts, the caller's datasetNumber is replaced
        // by the fixed number "default", so the empty check below never fires for them.
        if (BizModel.isNewEBByModel(apiObject.model)) {
            apiObject.datasetNumber = "default";
        }
        if (StringUtils.isEmpty(apiObject.datasetNumber)) {
            if (compel) {
                throw new KDBizException(ResManager.loadKDString("数据集编码不能为空", "CommonApi_8", "epm-eb-mservice"));
            }
        }
        // 2.1 由数据集编码查询数据集
        if (StringUtils.isNotEmpty(apiObject.datasetNumber)) {
            if (apiObject.model == null) {
                throw new KDBizException(ResManager.loadResFormat("体系(%1)不存在", "CommonApi_5", "epm-eb-mservice", apiObject.modelNumber));
            }
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", apiObject.model.getLong("id"));
            builder.add("number", "=", apiObject.datasetNumber);
            DynamicObject dataset = BusinessDataServiceHelper.loadSingleFromCache(
                    "eb_dataset", "id,number,name", builder.toArray());
            if (dataset == null) {
                throw new KDBizException(ResManager.loadResFormat("数据集(%1)不存在", "CommonApi_15", "epm-eb-mservice", apiObject.datasetNumber));
            }
            // Clearing first drops any datasets verifyBusModel loaded, so later lookups of
            // datasetMap by datasetNumber find exactly this one dataset.
            apiObject.datasetMap.clear();
            apiObject.datasetIdMap.clear();
            apiObject.datasetMap.put(dataset.getString("number"), dataset);
            apiObject.datasetIdMap.put(dataset.getLong("id"), dataset);

            // The business model is filled only when none was set, so one resolved earlier from
            // busModelNumber wins. A dataset with no business model leaves busModel, busModelId
            // and busModelNumber as they were.
            if (apiObject.busModel == null) {
                apiObject.busModel = DatasetServiceHelper.getBusModelObjByDataset(dataset.getLong("id"));
                if (apiObject.busModel != null) {
                    apiObject.busModelId = apiObject.busModel.getLong("id");
                    apiObject.busModelNumber = apiObject.busModel.getString("number");
                }
            }
        }
    }

    /**
     * System dimensions whose members verifyDimension refuses to move. The set is filled once when
     * the class loads and is only read afterwards.
     */
    private static final Set<String> notMoveDims = new HashSet<>();
    static {
        notMoveDims.add(SysDimensionEnum.BudgetPeriod.getNumber());
        notMoveDims.add(SysDimensionEnum.Year.getNumber());
        notMoveDims.add(SysDimensionEnum.Currency.getNumber());
        notMoveDims.add(SysDimensionEnum.InternalCompany.getNumber());
        notMoveDims.add(SysDimensionEnum.Metric.getNumber());
    }

    /**
     * Resolves the dimension by number within the model, then applies bans by operation: no UPDATE
     * on InternalCompany, no ADDNEW on Currency, no ADDNEW on ChangeType when hasEbModel is true,
     * and no MOVE on notMoveDims.
     */
    private void verifyDimension(@NotNull Map<String,Object> params,
                                 @NotNull ApiObject apiObject,
                                 Type type) {

        // 1. check 维度编码
        apiObject.dimNumber = (String)params.get("dimNumber");
        if (StringUtils.isEmpty(apiObject.dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("维度编码为空或者数据格式有误", "CommonApi_9", "epm-eb-mservice"));
        }
        // 2.1 由体系查询对应的维度编码
        if (apiObject.model == null) {
            throw new KDBizException(ResManager.loadResFormat("体系(%1)不存在", "CommonApi_5", "epm-eb-mservice", apiObject.modelNumber));
        }
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", apiObject.model.getLong("id"));
        builder.add("number", "=", apiObject.dimNumber);
        apiObject.dimension = BusinessDataServiceHelper.loadSingleFromCache(
                "epm_dimension", "id,name,number,shortnumber,dseq,fieldmapped,membermodel", builder.toArray());
        if (apiObject.dimension == null) {
            throw new KDBizException(ResManager.loadResFormat("维度(%1)不存在", "CommonApi_10", "epm-eb-mservice", apiObject.dimNumber));
        }

        if (type == Type.UPDATE
                && SysDimensionEnum.InternalCompany.getNumber().equals(apiObject.dimNumber)) {
            throw new KDBizException(ResManager.loadResFormat("维度(%1)不允许修改成员", "CommonApi_50", "epm-eb-mservice", apiObject.dimNumber));
        }

        // The ChangeType ban applies only when apiObject.hasEbModel() is true, whereas the
        // Currency ban below holds for every model.
        if (type == Type.ADDNEW
                && apiObject.hasEbModel()
                && SysDimensionEnum.ChangeType.getNumber().equals(apiObject.dimNumber)) {
            throw new KDBizException(ResManager.loadResFormat("维度(%1)不允许新增成员", "CommonApi_52", "epm-eb-mservice", apiObject.dimNumber));
        }

        if (type == Type.ADDNEW && SysDimensionEnum.Currency.getNumber().equals(apiObject.dimNumber)) {
            throw new KDBizException(ResManager.loadResFormat("维度(%1)不允许新增成员", "CommonApi_52", "epm-eb-mservice", apiObject.dimNumber));
        }

        if (type == Type.MOVE && notMoveDims.contains(apiObject.dimNumber)) {
            throw new KDBizException(ResManager.loadResFormat("维度(%1)不允许移动成员", "CommonApi_51", "epm-eb-mservice", apiObject.dimNumber));
        }
    }

    private void verifyView(@NotNull Map<String,Object> params,
                            @NotNull ApiObject apiObject,
                            boolean compel) {
        apiObject.viewNumber = (String)params.get("viewNumber");
        // A missing viewNumber and an empty one are handled apart: null fails only under compel,
        // while a present but empty string always fails.
        if (apiObject.viewNumber == null) {
            if (compel) {
                throw new KDBizException(ResManager.loadKDString("视图编码为空或者数据格式有误", "CommonApi_7", "epm-eb-mservice"));
            }
        } else if (!StringUtils.isNotEmpty(apiObject.viewNumber)) {
            throw new KDBizException(ResManager.loadKDString("视图编码为空或者数据格式有误", "CommonApi_7", "epm-eb-mservice"));
        } else {
            // 2.1 由体系和维度查询视图
            if (apiObject.model == null) {
                throw new KDBizException(ResManager.loadResFormat("体系(%1)不存在", "CommonApi_5", "epm-eb-mservice", apiObject.modelNumber));
            }
            if (apiObject.dimension == null) {
                throw new KDBizException(ResManager.loadResFormat("维度(%1)不存在", "CommonApi_10", "epm-eb-mservice", apiObject.dimNumber));
            }
            // The view is scoped by model, dimension and number, so modelNumber and dimNumber must
            // be verified before viewNumber.
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", apiObject.model.getLong("id"));
            builder.add("dimension", "=", apiObject.dimension.getLong("id"));
            builder.add("number", "=", apiObject.viewNumber);
            DynamicObject _view = BusinessDataServiceHelper.loadSingleFromCache(
                    "eb_dimensionview", "id,number,name,source,usag", builder.toArray());
            if (_view == null) {
                throw new KDBizException(ResManager.loadResFormat("视图(%1)不存在", "CommonApi_11", "epm-eb-mservice", apiObject.viewNumber));
            }
            // A system view counts as existing, so no error is raised, but it is not stored on
            // apiObject.view.
            if (!View.checkHasSysView(_view)) {
                apiObject.view = _view;
            }
        }
    }

    /**
     * Accepts members as a List whose items are maps with a number key or non-empty strings. A
     * plain String value is tolerated for QUERY or without compel. Only a list with at least one
     * map item is stored on apiObject.members.
     */
    private void verifyMembers(@NotNull Map<String,Object> params,
                               @NotNull ApiObject apiObject,
                               Type type,
                               boolean compel) {
        // 1. check 维度成员，数组格式
        Object _object = params.get("members");
        if (_object == null) {
            if (compel) {
                throw new KDBizException(ResManager.loadKDString("维度成员参数为空或者数据格式有误", "CommonApi_16", "epm-eb-mservice"));
            }
        } else if (_object instanceof List) {
            // hasMap records whether any map item was seen. A list holding only strings passes
            // validation but leaves apiObject.members untouched.
            boolean hasMap = false;
            try {
                List members = (List)_object;
                for (Object member : members) {
                    if (member instanceof Map) {
                        hasMap = true;
                        @SuppressWarnings("rawtypes")
                        String _number = (String) ((Map) member).get("number");
                        if (StringUtils.isEmpty(_number)) {
                            throw new KDBizException(ResManager.loadKDString("维度成员编码参数为空", "CommonApi_18", "epm-eb-mservice"));
                        }
                        // ADDNEW and MOVE put a member under a parent, so each map must also carry
                        // a non-empty parent code.
                        if (type == Type.ADDNEW || type == Type.MOVE) {
                            @SuppressWarnings("rawtypes")
                            String _parent = (String) ((Map) member).get("parent");
                            if (StringUtils.isEmpty(_parent)) {
                                throw new KDBizException(ResManager.loadResFormat("维度成员编码(%1)的父成员编码不能为空或者格式不正确", "CommonApi_23", "epm-eb-mservice", _number));
                            }
                        }
                    } else {
                        if (member instanceof String) {
                            if (StringUtils.isEmpty((String) member)) {
                                throw new KDBizException(ResManager.loadKDString("维度成员编码参数为空", "CommonApi_18", "epm-eb-mservice"));
                            }
                        }
                        else {
                            // Items that are neither maps nor strings are passed over without
                            // error when compel is false.
                            if (compel) {
                                throw new KDBizException(ResManager.loadKDString("维度成员参数为空或者数据格式有误", "CommonApi_16", "epm-eb-mservice"));
                            }
                        }
                    }
                }
                if(hasMap) {
                    apiObject.members = members;
                }
            } catch (Exception ex) {
                // Every exception is logged and replaced by the generic format message. That
                // includes the specific business errors thrown in the loop above and a
                // ClassCastException from a non-String number or parent.
                log.error("verifyMembers-error:", ex);
                throw new KDBizException(ResManager.loadKDString("维度成员参数为空或者数据格式有误", "CommonApi_16", "epm-eb-mservice"));
            }
        } else if (_object instanceof String) {
            // A plain string is accepted as the members parameter only for QUERY, or for any type
            // when compel is false.
            if (type != AbstractImpl.Type.QUERY && compel) {
                throw new KDBizException(ResManager.loadKDString("维度成员参数为空或者数据格式有误", "CommonApi_16", "epm-eb-mservice"));
            }
        } else {
            if (compel) {
                throw new KDBizException(ResManager.loadKDString("维度成员参数为空或者数据格式有误", "CommonApi_16", "epm-eb-mservice"));
            }
        }
    }

    private void verifyDimensions(@NotNull Map<String,Object> params,
                                  @NotNull ApiObject apiObject,
                                  boolean compel) {
        Object value = params.get("dimensions");
        // 1. check 维度参数，数据集或业务模型维度
        if (value instanceof String[]) {
            // A String array is stored as given, without trimming.
            apiObject.dimensions = (String[]) value;
        } else if (value instanceof List) {
            try {
                List tmpList = (List)value;
                apiObject.dimensions = new String[tmpList.size()];
                for (int i=0, in=tmpList.size(); i<in; ++i) {
                    // Each list item goes through StringUtils.toTrimString, so surrounding spaces
                    // are removed before the codes are compared with the model's dimensions.
                    apiObject.dimensions[i] = StringUtils.toTrimString(tmpList.get(i));
                }
            } catch (Exception ex) {
                log.error("verifyDimensions-error:", ex);
                throw new KDBizException(ResManager.loadKDString("维度编码为空或者数据格式有误", "CommonApi_9", "epm-eb-mservice"));
            }
        } else {
            if (compel) {
                throw new KDBizException(ResManager.loadKDString("维度编码为空或者数据格式有误", "CommonApi_9", "epm-eb-mservice"));
            }
        }

        // 2. check
        if (apiObject.dimensions != null) {
            // Reached only when dimensions were parsed; a missing value under compel false skips
            // the whole check. apiObject.model from verifyModel is required.
            IModelCacheHelper modelCacheHelper = this.getModelCache(apiObject.model.getLong("id"));
            String[] dimensionNums;
            if(apiObject.hasEbModel()) {
                // When hasEbModel is true, the count is checked against every dimension row of the
                // model in t_eb_dimension, and the codes against all dimension numbers from the
                // model cache.
                SqlBuilder sql = new SqlBuilder();
                sql.append("select fid from t_eb_dimension where fmodelid = ?", apiObject.model.getLong("id"));
                Set<Long> dimensionIds = Sets.newHashSetWithExpectedSize(apiObject.dimensions.length);
                try (DataSet ds = DB.queryDataSet("queryDimensions", BgBaseConstant.epm, sql)) {
                    if (ds != null) {
                        for (Row row : ds) {
                            dimensionIds.add(row.getLong("fid"));
                        }
                    }
                }
                // Count check first. Duplicates in the input count toward its length, so a
                // repeated code standing in for a missing one passes here and is caught by the set
                // comparison below.
                if (dimensionIds.size() != apiObject.dimensions.length){
                    throw new KDBizException(ResManager.loadResFormat("数据集(%1)关联的维度与传入的维度参数数量不一致，请检查",
                            "CommonApi_26", "epm-eb-mservice", apiObject.datasetNumber));
                }
                dimensionNums = modelCacheHelper.getDimensionNums();
            } else {
                // The dataset comes from datasetMap by datasetNumber, so verifyDataset or
                // verifyBusModel must have filled the map first.
                DynamicObject dataset = apiObject.datasetMap.get(apiObject.datasetNumber);
                if (dataset == null) {
                    throw new KDBizException(ResManager.loadResFormat("数据集(%1)不存在", "CommonApi_15", "epm-eb-mservice", apiObject.datasetNumber));
                }
                SqlBuilder sql = new SqlBuilder();
                sql.append("select fdatasetdim from t_eb_datasetdim where fid = ?", dataset.getLong("id"));
                Set<Long> dimensionIds = Sets.newHashSetWithExpectedSize(apiObject.dimensions.length);
                try (DataSet ds = DB.queryDataSet("queryDimensions", BgBaseConstant.epm, sql)) {
                    if (ds != null) {
                        for (Row row : ds) {
                            dimensionIds.add(row.getLong("fdatasetdim"));
                        }
                    }
                }
                // Here the input must hold exactly one more code than the rows linked to the
                // dataset in t_eb_datasetdim. For example, four linked rows require five codes,
                // and those five must then match getDimensionNums for the dataset as a set.
                if (dimensionIds.size() + 1 != apiObject.dimensions.length){
                    throw new KDBizException(ResManager.loadResFormat("数据集(%1)关联的维度与传入的维度参数数量不一致，请检查",
                            "CommonApi_26", "epm-eb-mservice", apiObject.datasetNumber));
                }
                dimensionNums = modelCacheHelper.getDimensionNums(dataset.getLong("id"));
            }
            // The two sets are compared in both directions. Order is free, but every source code
            // must appear and no extra code may be present.
            Set<String> srcDims = Arrays.stream(dimensionNums).collect(Collectors.toSet());
            Set<String> inDims = Arrays.stream(apiObject.dimensions).collect(Collectors.toSet());
            if (!srcDims.containsAll(inDims) || !inDims.containsAll(srcDims)) {
                throw new KDBizException(ResManager.loadResFormat("数据集(%1)关联的维度与传入的维度参数编码不一致，请检查",
                        "CommonApi_27", "epm-eb-mservice", apiObject.datasetNumber));
            }
        }
    }

    /**
     * Validates the data to save as a non-empty list of rows. Each row is an Object array or List
     * whose first cell is the numeric value and whose other cells are member codes in
     * apiObject.dimensions order. Rows go into apiObject.saveData only when every row passes.
     */
    @SuppressWarnings("rawtypes")
    private void verifyShrekSaveData(@NotNull Map<String,Object> params,
                                     @NotNull ApiObject apiObject) {
        Object value = params.get("data");

        // 1. 存入数据
        if (!(value instanceof List)) {
            throw new KDBizException(ResManager.loadKDString("保存的数据不能为空或者格式不正确", "CommonApi_28", "epm-eb-mservice"));
        }
        List tmpList = (List)value;
        if (tmpList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("保存的数据不能为空或者格式不正确", "CommonApi_28", "epm-eb-mservice"));
        }

        boolean hasEbModel = apiObject.hasEbModel();
        try {
            Long _modelId = apiObject.model.getLong("id");
            IModelCacheHelper modelCacheHelper = this.getModelCache(_modelId);
            Long _busModelId;
            // Without hasEbModel a resolved business model is required, because both the member
            // lookup and the permission check use its id.
            if (!hasEbModel) {
                if (apiObject.busModel != null) {
                    _busModelId = apiObject.busModelId;
                }
                else {
                    throw new KDBizException(ResManager.loadKDString("业务模型不能为空", "CommonApi_34", "epm-eb-mservice"));
                }
            } else {
                _busModelId = apiObject.busModelId;
            }
            Long userId = UserUtils.getUserId();
            // An optional userNumber switches the permission checks to that user. An unknown
            // number keeps the current user without any error.
            String userNumber = MapUtils.getString(params, "userNumber", "");
            if (StringUtils.isNotEmpty(userNumber)) {
                QFilter qFilter = new QFilter("number", "=", userNumber);
                DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", qFilter.toArray());
                if (user != null) {
                    userId = user.getLong("id");
                }
            }
            log.info("perm userId:" + userId);
            List<Object[]> _shrekData = Lists.newArrayListWithExpectedSize(tmpList.size());
            for (int i=0, in=tmpList.size(); i<in; ++i) {
                value = tmpList.get(i);
                Object[] values;
                if (value instanceof Object[]) {
                    values = (Object[]) value;
                } else if (value instanceof List) {
                    values = ((List) value).toArray();
                } else {
                    throw new KDBizException(ResManager.loadKDString("保存的数据格式不正确", "CommonApi_29", "epm-eb-mservice"));
                }

                // 子数据长度匹配性
                if (values.length - 1 != apiObject.dimensions.length) {
                    throw new KDBizException(ResManager.loadKDString("保存的数据长度不正确", "CommonApi_30", "epm-eb-mservice"));
                }
                // 子数据类型匹配性，第一列必须是度量值
                try {
                    // The converted result is discarded. This only proves the first cell is
                    // numeric, and the raw value stays in the row.
                    ConvertUtils.toDecimal(values[0]);
                } catch (Throwable ex) {
                    throw new KDBizException(ResManager.loadKDString("保存的数据的度量值必须为数值格式", "CommonApi_32", "epm-eb-mservice"));
                }
                // 维度成员合法性和准确性
                for (int j=1, jn=values.length; j<jn; ++j) {
                    // Member codes are read through toString, so a numeric code is accepted as its
                    // text.
                    String memberNumber =  values[j] == null? null : values[j].toString();
                    if (memberNumber == null) {
                        throw new KDBizException(ResManager.loadKDString("保存的数据的维度成员编码不能为空", "CommonApi_31", "epm-eb-mservice"));
                    }

                    // 非体系模型
                    if (!hasEbModel && (modelCacheHelper != null)) {
                        // 判断当前维度中是否存在当前维度成员
                        String dimension = apiObject.dimensions[j-1];
                        // When hasEbModel is false, each code must be an existing leaf member of
                        // its dimension. It is looked up in the business model's view for that
                        // dimension when one is mapped, or with a null view otherwise.
                        Long viewId = null;
                        Map<String, Long> viewsByDataSet = modelCacheHelper.getViewsByBusModel(_busModelId);
                        if (viewsByDataSet != null) {
                            viewId = viewsByDataSet.get(dimension);
                        }
                        Member member = modelCacheHelper.getMember(dimension, viewId, memberNumber);
                        if (member == null) {
                            throw new KDBizException(ResManager.loadResFormat("维度成员(%1)不存在", "CommonApi_17", "epm-eb-mservice", memberNumber));
                        }
                        // 判断维度成员是否明细成员
                        if (!member.isLeaf()) {
                            throw new KDBizException(ResManager.loadResFormat("维度成员(%1)不是明细成员", "CommonApi_49", "epm-eb-mservice", memberNumber));
                        }
                    }
                }

                // 验证当前用户是否有数据权限
                if (!this.verifyPermission(userId, _modelId, _busModelId, apiObject.dimensions, values)) {
                    // The write-permission check runs for every row, whether or not hasEbModel is
                    // true, and one member without permission rejects the whole save.
                    throw new KDBizException(ResManager.loadResFormat("用户(%1)没有保存的数据(%2)的写入权限",
                            "CommonApi_33", "epm-eb-mservice"));
                }
                _shrekData.add(values);
            }
            // saveData is assigned only after all rows pass, so a failure leaves any earlier
            // saveData in place.
            apiObject.saveData = _shrekData;
        } catch (KDBizException ex) {
            // Business errors keep their own message. Any other exception is logged and reported
            // as the generic bad-data message.
            throw ex;
        } catch (Exception ex) {
            log.error("verifyShrekSaveData-error:", ex);
            throw new KDBizException(ResManager.loadKDString("保存的数据不能为空或者格式不正确", "CommonApi_28", "epm-eb-mservice"));
        }
    }

    /**
     * Turns data into apiObject.filters. data is a map from dimension code to a collection or
     * array of member codes. Each dimension must belong to the model or dataset, and unless perm
     * is false the current user must be able to read each member.
     */
    @SuppressWarnings("rawtypes")
    private void verifyShrekQueryData(@NotNull Map<String,Object> params,
                                      @NotNull ApiObject apiObject) {
        Object value = params.get("data");

        // 1. 查询的维度成员范围
        if (!(value instanceof Map)) {
            throw new KDBizException(ResManager.loadKDString("查询的维度成员范围不能为空或者格式不正确", "CommonApi_35", "epm-eb-mservice"));
        }
        Map tmpMap = (Map)value;
        if (tmpMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("查询的维度成员范围不能为空或者格式不正确", "CommonApi_35", "epm-eb-mservice"));
        }

        try {
            if (apiObject.model == null) {
                throw new KDBizException(ResManager.loadResFormat("体系(%1)不存在", "CommonApi_5", "epm-eb-mservice", apiObject.modelNumber));
            }
            Long modelId = apiObject.model.getLong("id");
            Long busModelId = apiObject.busModelId;
            IModelCacheHelper modelCacheHelper = this.getModelCache(apiObject.model.getLong("id"));
            Map<String, Dimension> dimensionMap = null;
            // Also overwrites apiObject.dimensions with the full dimension list of the model or
            // dataset, replacing anything verifyDimensions stored.
            if(apiObject.hasEbModel()){
                dimensionMap = modelCacheHelper.getDimensionMap();
                apiObject.dimensions = modelCacheHelper.getDimensionNums();
            } else {
                DynamicObject dataset = apiObject.datasetMap.get(apiObject.datasetNumber);
                if (dataset == null) {
                    throw new KDBizException(ResManager.loadResFormat("数据集(%1)不存在", "CommonApi_15", "epm-eb-mservice", apiObject.datasetNumber));
                }

                dimensionMap = modelCacheHelper.getDimensionMap(dataset.getLong("id"));
                apiObject.dimensions = modelCacheHelper.getDimensionNums(dataset.getLong("id"));
            }
            // A LinkedHashMap keeps the filters in the order the request map is iterated.
            apiObject.filters = Maps.newLinkedHashMap();
            for (Object entry : tmpMap.entrySet()) {
                if (entry instanceof Map.Entry) {
                    Map.Entry _entry = (Map.Entry) entry;
                    if (dimensionMap.containsKey(_entry.getKey())) {
                        String dimNumber = (String) _entry.getKey();
                        Object dimValue = _entry.getValue();
                        // Only Object arrays are converted; a primitive array fails this cast and
                        // ends up as the generic format error.
                        if (dimValue != null && dimValue.getClass().isArray()) {
                            dimValue = Arrays.asList((Object[]) dimValue);
                        }
                        if (dimValue instanceof Collection) {
                            Collection _memberNums = (Collection) dimValue;
                            // Codes are collected as strings in a set, so a member listed twice
                            // appears once in the filter.
                            Set<String> _filter = apiObject.filters.computeIfAbsent(dimNumber, f -> new HashSet<>());
                            // perm defaults to true when absent, so only an explicit false skips
                            // the read check. A non-Boolean perm fails the cast and surfaces as
                            // the generic format error.
                            Boolean perm = (Boolean)params.get("perm");
                            boolean isPerm = perm == null || perm;
                            // Readable codes are cached per dimension number in the shared
                            // permission map for the current user. A null answer means no
                            // restriction, and computeIfAbsent records no entry for it, so it is
                            // fetched again next time.
                            Set<String> members = this.getPermission().computeIfAbsent(dimNumber, f -> {
                                return DimMembPermHelper.getPermMembNumbers(
                                        UserUtils.getUserId(), dimNumber, modelId, busModelId, DimMembPermType.READ, true);
                            });
                            for (Object _memberNum : _memberNums) {
                                if (_memberNum == null) {
                                    throw new KDBizException(ResManager.loadKDString("数据查询的维度成员编码不能为空", "CommonApi_38", "epm-eb-mservice"));
                                }
                                if(isPerm && members != null && !members.contains(_memberNum)) {
                                    throw new KDBizException(ResManager
                                            .loadResFormat("用户(%1)没有维度(%2)下维度成员(%3)的读取权限"
                                                    , "CommonApi_37", "epm-eb-mservice", UserUtils.getUserName(), _entry.getKey(), _memberNum));
                                }
                                _filter.add(_memberNum.toString());
                            }
                        } else {
                            throw new KDBizException(ResManager.loadKDString("查询的维度成员范围不能为空或者格式不正确", "CommonApi_35", "epm-eb-mservice"));
                        }
                    } else {
                        // A key outside the dimension map fails, so every requested dimension must
                        // belong to the model, or to the dataset when hasEbModel is false.
                        throw new KDBizException(ResManager.loadResFormat("查询的维度编码(%1)不在数据集(%2)关联的维度范围内", "CommonApi_36", "epm-eb-mservice",
                                _entry.getKey(), apiObject.datasetNumber));
                    }
                }
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error("verifyShrekQueryData-error:", ex);
            throw new KDBizException(ResManager.loadKDString("查询的维度成员范围不能为空或者格式不正确", "CommonApi_35", "epm-eb-mservice"));
        }
    }

    /**
     * Resolves the model's currency member by number, defaulting to CNY when the parameter is
     * missing or empty after toTrimString, and stores it on apiObject.currency.
     */
    private void verifyCurrency(@NotNull Map<String,Object> params,
                                @NotNull ApiObject apiObject) {
        // 1. check 币别
        Object value = params.get("currencyNumber");
        // A non-string value fails at once; null passes through and falls back to the default.
        if (value != null && !(value instanceof String)) {
            throw new KDBizException(ResManager.loadKDString("币别参数为空或者格式不正确", "CommonApi_43", "epm-eb-mservice"));
        }
        apiObject.currencyNumber = StringUtils.toTrimString(value);
        if (apiObject.model == null) {
            throw new KDBizException(ResManager.loadResFormat("体系(%1)不存在", "CommonApi_5", "epm-eb-mservice", apiObject.modelNumber));
        }
        if (StringUtils.isEmpty(apiObject.currencyNumber)) {
            apiObject.currencyNumber = "CNY";
        }
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", apiObject.model.getLong("id"));
        builder.add("number", "=", apiObject.currencyNumber);
        apiObject.currency = BusinessDataServiceHelper.loadSingleFromCache(
                "epm_currencymembertree", "id", builder.toArray());
        if (apiObject.currency == null) {
            throw new KDBizException(ResManager.loadResFormat("币别(%1)不存在", "CommonApi_44" , "epm-eb-mservice", apiObject.currencyNumber));
        }
    }

    /**
     * Checks write permission on each member cell of one save row. values[i] is paired with
     * dimensions[i-1], skipping the numeric value at index 0. Returns false at the first member
     * absent from a non-null permitted set.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean verifyPermission(@NotNull Long userId,
                                     @NotNull Long modelId,
                                     @NotNull Long busModelId,
                                     String[] dimensions,
                                     Object[] values) {
        for (int i=1, in=values.length; i<in; ++i) {
            String dimNumber = dimensions[i-1];
            Set<String> members = this.getPermission().computeIfAbsent(dimNumber, f -> {
                return DimMembPermHelper.getPermMembNumbers(
                        userId, dimNumber, modelId, busModelId, DimMembPermType.WRITE, true);
            });
            // A null set means the dimension is unrestricted, while an empty set denies every
            // member.
            if (members != null && !members.contains(values[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Single-member check for subclasses with any permission type, through the same cache keyed
     * only by dimension number. The permission type used on the first lookup of a dimension
     * decides what later calls for that dimension see.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    protected boolean verifyPermission(@NotNull Long userId,
                                       @NotNull Long modelId,
                                       @NotNull Long busModelId,
                                       @NotNull String dimNumber,
                                       @NotNull String memberNumber,
                                       @NotNull DimMembPermType permType) {
        Set<String> members = this.getPermission().computeIfAbsent(dimNumber, f -> {
            return DimMembPermHelper.getPermMembNumbers(
                    userId, dimNumber, modelId, busModelId, permType, true);
        });
        return members == null || members.contains(memberNumber);
    }

    /**
     * Per-instance cache from dimension number to permitted member codes. Both verifyPermission
     * overloads and verifyShrekQueryData fill it lazily.
     */
    private Map<String, Set<String>> permission = Maps.newHashMapWithExpectedSize(32);
    protected Map<String, Set<String>> getPermission() {
        return permission;
    }

    /**
     * Delegates to MetaUtils the check of metaValue's length against the field metaName of type
     * dt.
     */
    protected static boolean verifyMetaLength(@NotNull DynamicObjectType dt, @NotNull String metaName, @NotNull String metaValue) {
       return MetaUtils.verifyMetaLength(dt, metaName, metaValue);
    }

    /**
     * Filters apiObject.members down to the members the user may maintain. Each rejected member is
     * recorded in verifyData as number to message and dropped, and the survivors replace the list.
     */
    protected void verifyFunPerm(@NotNull ApiObject apiObject, Map<String,String> verifyData, Type type) {

        // Nothing to do when verifyMembers stored no map items.
        if(apiObject.members == null || apiObject.members.isEmpty()) {
            return;
        }

        //验证维护成员功能权限,能不能进行新增下级/更新的操作
        Long modelId = apiObject.model.getLong("id");
        // Needs model and dimension verified first. A userNumber set on apiObject overrides the
        // current user, as in verifyShrekSaveData.
        Long dimensionId = apiObject.dimension.getLong("id");
        Long userId = UserUtils.getUserId();
        if (StringUtils.isNotEmpty(apiObject.userNumber)) {
            QFilter qFilter = new QFilter("number", "=", apiObject.userNumber);
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", qFilter.toArray());
            if (user != null) {
                userId = user.getLong("id");
            }
        }

        IModelCacheHelper modelCacheHelper = this.getModelCache(modelId);
        apiObject.cacheDim = modelCacheHelper.getDimension(apiObject.dimNumber);
        // Groups the entries by their key field, so removing a number drops every entry that
        // shares it. The rebuilt list follows HashMap order, not request order.
        Map<String, List<Map<String,Object>>> objectMap = new HashMap<>(apiObject.members.size());
        for (Map<String,Object> entry : apiObject.members) {
            String number = (String)entry.get(this.getVerifyFunPermField());
            List<Map<String,Object>> tmpMembers = objectMap.computeIfAbsent(number, f -> new ArrayList());
            tmpMembers.add(entry);
        }
        for (Map<String, Object> _member : apiObject.members) {
            String number = (String)_member.get(this.getVerifyFunPermField());
            Member member = apiObject.cacheDim.getMember(number);
            // An existing member must pass hasManagerPerm. Without it, ADDNEW and UPDATE record
            // their own message, while any other type drops the member with no message.
            if(member != null) {
                //判断当前数据有无对应成员的编辑权限
                if (!DimMembPermHelper.hasManagerPerm(member.getId(), dimensionId, userId, modelId)) {
                    if(type == AbstractImpl.Type.ADDNEW) {
                        verifyData.put(number, ResManager
                                .loadKDString("无该成员的编辑权限，不能新增下级成员操作"
                                        , "AbstractImpl_1", "epm-eb-mservice"));
                    } else if(type == AbstractImpl.Type.UPDATE) {
                        verifyData.put(number, ResManager
                                .loadKDString("无该成员的编辑权限，不能进行更新操作"
                                        , "AbstractImpl_2", "epm-eb-mservice"));
                    }
                    objectMap.remove(number);
                }
            } else {
                // A member missing from the cached dimension is accepted only for ADDNEW; any
                // other type reports it and drops it.
                if(type != AbstractImpl.Type.ADDNEW) {
                    verifyData.put(number, ResManager
                            .loadKDString("维度成员不存在"
                                    , "AbstractImpl_0", "epm-eb-mservice"));
                    objectMap.remove(number);
                }
            }
        }

        //然后对当前参数进行过滤处理
        apiObject.members.clear();
        // The list is cleared and refilled in place, so every holder of the same list object sees
        // the filtered result.
        objectMap.values().forEach(mms -> {
            apiObject.members.addAll(mms);
        });
    }

    /**
     * Key read from each member map to find the code checked in verifyFunPerm; a subclass can
     * override it to check another field.
     */
    protected String getVerifyFunPermField() {
        return "number";
    }

    /**
     * Both flags are computed once per instance from the first ApiObject passed in; later calls
     * ignore their argument.
     */
    private Boolean hasSimpleName;
    private Boolean hasAggOprt;
    protected boolean hasSimpleName(@NotNull ApiObject apiObject) {
        if (hasSimpleName == null) {
            // True for the Entity and Account dimensions, and for any dimension whose member model
            // is epm_userdefinedmembertree.
            hasSimpleName = SysDimensionEnum.Entity.getNumber().equals(apiObject.dimNumber)
                    || SysDimensionEnum.Account.getNumber().equals(apiObject.dimNumber)
                    || "epm_userdefinedmembertree".equals(apiObject.dimension.getString("membermodel"));
        }
        return hasSimpleName;
    }

    protected Boolean hasAggOprt(@NotNull ApiObject apiObject) {
        if (hasAggOprt == null) {
            // Needs apiObject.cacheDim, which verifyFunPerm sets; the first answer is kept for the
            // rest of this instance's life.
            hasAggOprt = AggUtils.hasUpAgg(apiObject.cacheDim);
        }
        return hasAggOprt;
    }

    /**
     * Cached per instance: the first modelId fetches the helper, and later calls return it
     * whatever id they pass.
     */
    private IModelCacheHelper modelCacheHelper = null;
    protected IModelCacheHelper getModelCache(@NotNull Long modelId) {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    protected IModelCacheHelper getModelCache(@NotNull Long modelId, boolean create) {
        // Always fetches again with the create flag and replaces the helper that the one-argument
        // overload returns.
        modelCacheHelper = ModelCacheContext.getOrCreate(modelId, create);
        return modelCacheHelper;
    }

    protected void destory() {
        // Removes the current entry from ModelCacheContext; the helper held in modelCacheHelper is
        // not reset here.
        ModelCacheContext.remove();
    }
}
