/*
 * Builds and opens the member selection dialogs for a dimension, then turns the rows those dialogs
 * return into the type the caller asked for. Callers first build a MemberF7Parameter with
 * singleF7, multipleF7 or multipleF8, which load the dimension and fill in defaults. They then
 * pass it to openF7, openF8 or openF8Float, which delegate to shared F7, F8 and F8Float instances
 * that differ only in form id and show-parameter type. The parameter is serialized to JSON into
 * the dialog's custom parameters, so the dialog reads the same settings. When the dialog closes,
 * returnData converts each selected row (a list of strings) into Member objects, ListSelectedRow
 * collections, DynamicObjects or a RowColDimMember, filling in details from the model cache and
 * the property cache.
 */
package kd.epm.eb.business.memberf7;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.RowColDimMember;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("Duplicates")
public class NewF7Utils {

    private static final Log log = LogFactory.getLog(NewF7Utils.class);

    //主数据列表
    private static final String DEFAULT_LEAF_LIST = "eb_memberf7";
    //参数化列表
    private static final String DEFAULT_LEAF_RANGE = "eb_memberf8";
    /**
     * Form id used by F8Float, the range picker that is opened from a view.
     */
    private static final String DEFAULT_LEAF_RANGE_TEMPLATE = "eb_memberf8_template";
    /**
     * Form id used only by F9; NewF7Utils holds no shared F9 instance and has no open method for
     * it.
     */
    private static final String DEFAULT_LEAF_TREE = "eb_memberf9";

    /**
     * Source-method names on BeforeF7SelectEvent for typing into the field or setting its value by
     * id or number; F7.open narrows the list filters only when the event comes from one of these
     * three.
     */
    private static final String F7_LOOKUP_LIST = "getLookUpList"; //主要查找
    private static final String F7_SET_BY_ID = "setItemByIdFromClient";
    private static final String F7_SET_BY_NUM = "setItemByNumber";

    /**
     * Shared instances; F7 and its subclasses declare no fields, so one instance can serve every
     * call without carrying state from one open to the next.
     */
    private static final F7 F7 = new F7();
    private static final F8 F8 = new F8();
    private static final F8Float F8Float = new F8Float();

    public static void openF7(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param) {
        F7.open(evt, f7Param, null);
    }

    public static void openF7(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param, CloseCallBack closeCallBack) {
        F7.open(evt, f7Param, closeCallBack);
    }

    /**
     * Opens from a view instead of from a field event: a new form is shown, and the selection
     * comes back only through closeCallBack.
     */
    public static void openF7(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param, @NotNull CloseCallBack closeCallBack) {
        F7.open(view, f7Param, closeCallBack);
    }

    /**
     * F8 inherits F7's event path, which reuses the event's own show parameter and casts it to
     * ListShowParameter, so F8's FormShowParameter hook is not used on this path.
     */
    public static void openF8(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param) {
        F8.open(evt, f7Param, null);
    }

    public static void openF8(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param, @NotNull CloseCallBack closeCallBack) {
        F8.open(view, f7Param, closeCallBack);
    }

    public static void openF8Float(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param, @NotNull CloseCallBack closeCallBack) {
        F8Float.open(view, f7Param, closeCallBack);
    }

    /**
     * Serializes the whole parameter under Member_F7_Param so the opened form can rebuild it; any
     * change to f7Param must happen before this call, or the dialog sees the old values.
     */
    private static void dealListShowParameter(@NotNull FormShowParameter showParameter,
                                              @NotNull MemberF7Parameter f7Param,
                                              CloseCallBack closeCallBack) {
        String _f7ParamStr = JSON.toJSONString(f7Param);
        log.info("f7Parameter-" + _f7ParamStr);
        showParameter.setCustomParam("Member_F7_Param", _f7ParamStr);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(false);
        // Lookup mode, the used and approved switches and multi-select exist only on list
        // parameters; a plain FormShowParameter (the F8 path from a view) gets these settings only
        // through the JSON.
        if (showParameter instanceof ListShowParameter) {
            ((ListShowParameter) showParameter).setLookUp(true);
            ((ListShowParameter) showParameter).setShowUsed(false);
            ((ListShowParameter) showParameter).setShowApproved(false);
            ((ListShowParameter) showParameter).setMultiSelect(f7Param.isMultiSelect());
        }
        // A null callback leaves whatever callback the show parameter already had.
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        StyleCss css = new StyleCss();
        css.setWidth("1200px");
        css.setHeight("750px");
        showParameter.getOpenStyle().setInlineStyleCss(css);

        // Preselection runs last, after multi-select has been set on the same parameter.
        if (showParameter instanceof ListShowParameter) {
            dealSelectRows((ListShowParameter) showParameter, f7Param);
        }
    }

    /**
     * Applies only the hidden title and the fixed 1200x750 size, for callers that set up the rest
     * of the form themselves.
     */
    public static void dealListShowParameter(@NotNull FormShowParameter parameter) {
        parameter.setShowTitle(false);
        StyleCss css = new StyleCss();
        css.setWidth("1200px");
        css.setHeight("750px");
        parameter.getOpenStyle().setInlineStyleCss(css);
    }

    /**
     * Replaces any earlier selection with the parameter's select ids; in single-select mode only
     * the first element of selectedListRows() is kept, and when no ids are set the selection is
     * left empty.
     */
    private static void dealSelectRows(ListShowParameter showParameter, MemberF7Parameter f7Param) {
        ListSelectedRowCollection selectedRows = showParameter.getListSelectedRowCollection();
        selectedRows.clear();
        if (f7Param.getSelectIds() != null && !f7Param.getSelectIds().isEmpty()) {
            if (f7Param.isMultiSelect()) {
                selectedRows.addAll(f7Param.selectedListRows());
            } else {
                selectedRows.add(f7Param.selectedListRows().get(0));
            }
        }
    }

    /**
     * Preselects the field's current value only when it is a single DynamicObject; a collection or
     * any other value leaves the selection empty after the clear.
     */
    public static void dealSelectRows(ListShowParameter showParameter, BeforeF7SelectEvent event) {
        ListSelectedRowCollection selectedRows = showParameter.getListSelectedRowCollection();
        selectedRows.clear();
        if (event.getOriginalValue() instanceof DynamicObject) {
            DynamicObject _obj = (DynamicObject) event.getOriginalValue();
            selectedRows.add(new ListSelectedRow(_obj.getLong("id")));
        }
    }

    /**
     * Treats the member whose number equals the dimension number as the root and filters it out
     * when root selection is off; when it is on, filters are left unchanged.
     */
    public static void cantSelectRoot(@NotNull List<QFilter> filters,
                                      @NotNull MemberF7Parameter f7Param) {
        if (!f7Param.isCanSelectRoot()) {
            filters.add(new QFilter("number", "!=", f7Param.getDimensionNumber()));
        }
    }

    public static CloseCallBack closeCallBack(IFormPlugin plugin, String actionId) {
        return new CloseCallBack(plugin, actionId);
    }

    /**
     * Loads the dimension by id through the cache; if nothing is found, createDefaultParam throws
     * a KDBizException.
     */
    public static MemberF7Parameter singleF7(@NotNull Long modelId, @NotNull Long dimensionId) {
        MemberF7Parameter f7Param = createDefaultParam(modelId, dimensionId);
        f7Param.setMultiSelect(false);
        return f7Param;
    }

    public static MemberF7Parameter singleF7(@NotNull Long modelId, @NotNull DynamicObject dimension) {
        MemberF7Parameter f7Param = createDefaultParam(modelId, dimension);
        f7Param.setMultiSelect(false);
        return f7Param;
    }

    public static MemberF7Parameter singleF7(@NotNull Long modelId, @NotNull DynamicObject dimension, @NotNull String returnClassName) {
        MemberF7Parameter f7Param = createDefaultParam(modelId, dimension);
        f7Param.setMultiSelect(false);
        f7Param.setReturnClassName(returnClassName);
        return f7Param;
    }

    /**
     * Sets no multi-select flag and so relies on MemberF7Parameter's own default, unlike singleF7,
     * which forces it to false.
     */
    public static MemberF7Parameter multipleF7(@NotNull Long modelId, @NotNull Long dimensionId) {
        MemberF7Parameter f7Param = createDefaultParam(modelId, dimensionId);
        return f7Param;
    }

    public static MemberF7Parameter multipleF7(@NotNull Long modelId, @NotNull DynamicObject dimension, @NotNull String returnClassName) {
        MemberF7Parameter f7Param = createDefaultParam(modelId, dimension);
        f7Param.setReturnClassName(returnClassName);
        return f7Param;
    }

    public static MemberF7Parameter multipleF7(@NotNull Long modelId, @NotNull DynamicObject dimension) {
        MemberF7Parameter f7Param = createDefaultParam(modelId, dimension);
        return f7Param;
    }

    //区间选择
    public static MemberF7Parameter multipleF8(@NotNull Long modelId, @NotNull DynamicObject dimension, @NotNull String returnClassName) {
        // Builds the range-selection parameter first and only then sets the return class, so the
        // class name is not overwritten.
        MemberF7Parameter f8Param = multipleF8(modelId, dimension);
        f8Param.setReturnClassName(returnClassName);
        return f8Param;
    }

    /**
     * Range selection sets function type 1, shows leaves, hides analysis members and leaves the
     * tree uncut; setting showLeaf here overrides any value createDefaultParam took from the model
     * settings.
     */
    public static MemberF7Parameter multipleF8(@NotNull Long modelId, @NotNull DynamicObject dimension) {
        MemberF7Parameter f8Param = createDefaultParam(modelId, dimension);
        f8Param.setFunctionType(1);
        f8Param.setShowLeaf(true);
        f8Param.setShowAnalyseMember(false);
        f8Param.setCutTree(false);
        return f8Param;
    }


    private static MemberF7Parameter createDefaultParam(@NotNull Long modelId, @NotNull Long dimensionId) {
        return createDefaultParam(modelId, getDimension(dimensionId));
    }

    /**
     * The id, number, name and member-model entity are copied from the dimension before
     * setCanSelectRoot and setShowCusProperty run, because both read those values; with a null
     * range parameter, setShowCusProperty changes nothing here.
     */
    private static MemberF7Parameter createDefaultParam(@NotNull Long modelId, DynamicObject dimension) {
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("维度信息不能为空", "NewF7Utils_0", "epm-eb-business", new Object[0]));
        }
        MemberF7Parameter f7Param = new MemberF7Parameter();
        f7Param.setModelId(modelId);
        f7Param.setDimensionId(dimension.getLong("id"));
        f7Param.setDimensionNumber(dimension.getString("number"));
        f7Param.setDimensionName(dimension.getString("name"));
        f7Param.setEntityNumber(dimension.getString("membermodel"));
        setCanSelectRoot(f7Param);
        setShowCusProperty(f7Param, null);

        // Model-level F7 settings decide showLeaf: a dimension in the selected-dims set shows
        // leaves and any other gets false; when the settings or the set are missing, the
        // parameter's own default stays.
        MemberParamsUtils.F7Params f7SetParams = MemberParamsUtils.getF7ParamsByCache(modelId);
        if (f7SetParams != null && f7SetParams.getSelectedDims() != null) {
            f7Param.setShowLeaf(f7SetParams.getSelectedDims().contains(f7Param.getDimensionId()));
        }
        return f7Param;
    }

    /**
     * Leaves canSelectRoot as it is for custom member trees, clears it for system dimensions of
     * view members, and clears it for every other entity; only the two early returns keep the
     * caller's value.
     */
    public static void setCanSelectRoot(MemberF7Parameter f7Param) {
        if ("epm_userdefinedmembertree".equals(f7Param.entityNumber())
                || "epm_bperiodmembertree".equals(f7Param.entityNumber())) {
            //自定义成员（包含视图级）不处理根节点
            return;
        }
        if ("eb_viewmember".equals(f7Param.entityNumber())) {
            //视图成员，系统维度不可选择根，报表维度可选择根;进行反转设置
            SysDimensionEnum sysDimensionEnum = SysDimensionEnum.getEnumByNumber(f7Param.getDimensionNumber());
            // A report dimension of a view member is not a system dimension, so it keeps its
            // current value.
            if (sysDimensionEnum != null) {
                f7Param.setCanSelectRoot(false);
            }
            return;
        }
        //只有自定义成员以及视图成员才能选择根节点，其他维度默认不能选择根
        f7Param.setCanSelectRoot(false);
    }

    /**
     * Only the entity dimension and custom member trees follow the range parameter's open-property
     * flag; any other dimension, or a null rangeF7, keeps its current showCustomProperty value.
     */
    public static void setShowCusProperty(MemberF7Parameter f7Param, RangeF7Param rangeF7) {
        if (SysDimensionEnum.Entity.getNumber().equals(f7Param.getDimensionNumber())
                || "epm_userdefinedmembertree".equals(f7Param.baseEntityNumber())) {
            if (rangeF7 != null) {
                f7Param.setShowCustomProperty(rangeF7.isOpenProperty());
            }
        }
    }

    /**
     * Collects the field's current value into select ids, keeping order and dropping duplicates
     * through the linked set; an unknown value type or an empty collection leaves select ids
     * untouched instead of clearing them.
     */
    private static void loadFromBaseDataEdit(MemberF7Parameter f7Param, Object value) {
        if (f7Param == null || value == null) {
            return;
        }
        Set<Long> ids = Sets.newLinkedHashSet();
        if (value instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection _rows = (ListSelectedRowCollection) value;
            for (ListSelectedRow _row : _rows) {
                ids.add(IDUtils.toLong(_row.getPrimaryKeyValue()));
            }
        } else if (value instanceof DynamicObject) {
            // A single base-data value carries its id under id, while entries of a multi-value
            // collection carry it under fbasedataid_id.
            ids.add(((DynamicObject) value).getLong("id"));
        } else if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection _objs = (DynamicObjectCollection) value;
            for (DynamicObject _obj : _objs) {
                ids.add(_obj.getLong("fbasedataid_id"));
            }
        } else if (value instanceof Long) {
            ids.add((Long) value);
        }
        if (!ids.isEmpty()) {
            f7Param.setSelectIds(ids);
        }
    }

    /**
     * Converts each non-null item to the class className: an item passes through unchanged when
     * className is its class or a subclass of it, an item whose class is Member or a supertype of
     * it goes through toMember, and anything else is dropped; null input returns null.
     */
    public static <T> List<?> to(List<?> members, @NotNull Class<?> className) {
        if (members == null) {
            return null;
        }
        // A ListSelectedRow target (or a supertype of it) produces a ListSelectedRowCollection,
        // and any other target an ArrayList sized to the input.
        List _members = createList(className, members.size());
        for (Object srcMember : members) {
            if (srcMember == null) {
                continue;
            }
            if (srcMember.getClass().isAssignableFrom(className)) {
                _members.add(srcMember);
                continue;
            }
            if (srcMember.getClass().isAssignableFrom(Member.class)) {
                T _member = toMember((Member) srcMember, className);
                if (_member != null) {
                    _members.add(_member);
                }
            }
        }
        return _members;
    }

    private static List createList(@NotNull Class<?> className, int intiSize) {
        if (className.isAssignableFrom(ListSelectedRow.class)) {
            return new ListSelectedRowCollection();
        }
        return new ArrayList(intiSize);
    }

    /**
     * Only two targets are supported; any other class throws IllegalStateException, which
     * propagates out of to() for the first Member item.
     */
    private static <T> T toMember(Member member, @NotNull Class<?> className) {
        T _member = null;
        if (className.isAssignableFrom(ListSelectedRow.class)) {
            _member = (T) toListSelectedRow(member);
        } else if (className.isAssignableFrom(kd.epm.eb.common.cache.impl.Member.class)) {
            _member = (T) toMember(member);
        } else {
            throw new IllegalStateException();
        }
        return _member;
    }

    /**
     * Copies only id, number and name; other row fields keep the defaults of a new
     * ListSelectedRow.
     */
    private static ListSelectedRow toListSelectedRow(Member member) {
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(member.getId());
        row.setNumber(member.getNumber());
        row.setName(member.getName());
        return row;
    }

    /**
     * Builds a cache-model Member holding only id, number and name; level, parent and the other
     * fields stay unset.
     */
    private static kd.epm.eb.common.cache.impl.Member toMember(Member member) {
        kd.epm.eb.common.cache.impl.Member _member = new kd.epm.eb.common.cache.impl.Member();
        _member.setId(member.getId());
        _member.setNumber(member.getNumber());
        _member.setName(member.getName());
        return _member;
    }

    public static DynamicObject getDimension(@NotNull Long modelId, @NotNull SysDimensionEnum dimension) {
        return getDimension(modelId, dimension.getNumber());
    }

    /*
     返回维度信息：id,name,number,membermodel,shortnumber
     */
    public static DynamicObject getDimension(@NotNull Long modelId, @NotNull String dimensionNumber) {
        // Looks up the dimension by model id and dimension number in one cached single-row load.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("number", "=", dimensionNumber);
        return BusinessDataServiceHelper.loadSingleFromCache("epm_dimension",
                "id,name,number,membermodel,shortnumber", builder.toArray());
    }

    /**
     * The returned object carries only the five listed fields, so callers cannot read other
     * dimension properties from it.
     */
    public static DynamicObject getDimension(@NotNull Long dimensionId) {
        return BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "epm_dimension",
                "id,name,number,membermodel,shortnumber");
    }

    /**
     * 将维度标识（忽略大小写）转换为系统维度number，不是系统维度则返回null
     */
    public static String getDimNumber(String dimKey) {
        // Matching ignores case, so a key that differs from a system dimension number only in
        // letter case returns the number in its canonical form.
        SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(dimKey);
        if (dimEnum != null) {
            return dimEnum.getNumber();
        }
        return null;
    }

    /**
     * A null number collection or null cache helper returns null, while an empty collection, an
     * unknown dimension or a null id list returns an empty set, so callers can tell these cases
     * apart.
     */
    public static Set<Long> transMemberNumber(String dimNumber, Collection<String> memberNumbers, IModelCacheHelper modelCacheHelper) {
        if (memberNumbers == null || modelCacheHelper == null) {
            return null;
        }
        Set<Long> _selectRangeIds = Sets.newHashSetWithExpectedSize(memberNumbers.size());
        if (!memberNumbers.isEmpty()) {
            Dimension _dimension = modelCacheHelper.getDimension(dimNumber);
            if (_dimension != null) {
                // Ids go into a set, so duplicate ids collapse.
                List<Long> _memberIds = _dimension.getMemberId(memberNumbers);
                if (_memberIds != null) {
                    _selectRangeIds.addAll(_memberIds);
                }
            }
        }
        return _selectRangeIds;
    }


    /**
     * Each selected value is a string list [id, number, name, range, type, longnumber, level,
     * exclude]; only the map's values are read, never its keys. Without a return class name the
     * result is a list of plain Member objects. Otherwise the class name chooses ListSelectedRow,
     * DynamicObject, DynamicObjectCollection or RowColDimMember output, and any other class
     * returns null.
     */
    public static Object returnData(@NotNull MemberF7Parameter f7Param, Map<String, List<String>> selectDatas, @NotNull Map<String, Object> dataParams) {
        if (selectDatas == null) {
            return null;
        }
        // The model cache and the dimension are fetched once here and passed to every converter
        // for member details.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(f7Param.getModelId());
        Dimension dimension = modelCacheHelper.getDimension(f7Param.getDimensionId());
        Object returnData = null;
        if (StringUtils.isEmpty(f7Param.getReturnClassName())) {
            List<Member> _returnData = new ArrayList<>(selectDatas.size());
            for (List<String> select : selectDatas.values()) {
                // Every row needs at least five entries, because index 4 is read without a size
                // check; the constructor receives index 0, then 2, then 1.
                Member _member = new Member(IDUtils.toLong(select.get(0))
                        , select.get(2)
                        , select.get(1));
                // A missing or non-numeric range at index 3 is swallowed, leaving the Member's
                // default range.
                try {
                    _member.setRange(Integer.parseInt(select.get(3)));
                } catch (Exception ex) {

                }
                if (f7Param.isView()) {
                    _member.setViewId(f7Param.getViewId());
                }
                // Only type C marks a property; type A and type B rows stay ordinary Members here.
                if ("C".equals(select.get(4))) {
                    _member.setIsProperty(true);
                }
                _returnData.add(_member);
            }
            returnData = _returnData;
        } else {
            MemberPropCache propCache = MemberPropCacheService.getOrCreate(f7Param.getModelId());
            try {
                // isAssignableFrom checks whether the named class equals or is a supertype of each
                // candidate in turn, so naming java.lang.Object matches the first branch and
                // yields a ListSelectedRow collection.
                Class<?> _className = Class.forName(f7Param.getReturnClassName());
                if (_className.isAssignableFrom(ListSelectedRow.class)) {
                    ListSelectedRowCollection _returnData = new ListSelectedRowCollection();
                    for (List<String> select : selectDatas.values()) {
                        ListSelectedRow _data = transSelectedRow(select, dimension, propCache, f7Param);
                        if (_data != null) {
                            _returnData.add(_data);
                        }
                    }
                    // Rows become null only when they are empty, so the collection can be empty
                    // even when the map was not; either way an empty collection is returned with
                    // its clear flag set.
                    if (_returnData.isEmpty()) {
                        _returnData.setClearFlag(true);
                    }
                    returnData = _returnData;
                } else if (_className.isAssignableFrom(DynamicObject.class)) {
                    // A new ad hoc type is built on each call; transObject sets only properties
                    // that registerProperty registers under the same dimension and return-all-data
                    // conditions.
                    DynamicObjectType dt = new DynamicObjectType("PlainObject");
                    registerProperty(dt, f7Param);
                    if (f7Param.isMultiSelect()) {
                        DynamicObjectCollection objects = new DynamicObjectCollection();
                        for (List<String> select : selectDatas.values()) {
                            DynamicObject object = transObject(dt, select, dimension, propCache, f7Param);
                            if (object != null) {
                                objects.add(object);
                            }
                        }
                        returnData = objects;
                    } else {
                        // Single select takes the first value in the map's iteration order; if
                        // that row is a member missing from the cache, transObject returns null
                        // and so does the result.
                        if (!selectDatas.isEmpty()) {
                            returnData = transObject(dt
                                    , selectDatas.values().iterator().next()
                                    , dimension, propCache, f7Param);
                        }
                    }
                } else if (_className.isAssignableFrom(DynamicObjectCollection.class)) {
                    // The collection form is returned even for single select, holding at most one
                    // object.
                    DynamicObjectType dt = new DynamicObjectType("PlainObject");
                    registerProperty(dt, f7Param);
                    DynamicObjectCollection objects = new DynamicObjectCollection();
                    for (List<String> select : selectDatas.values()) {
                        DynamicObject object = transObject(dt, select, dimension, propCache, f7Param);
                        if (object == null) {
                            continue;
                        }
                        objects.add(object);
                        // In single-select mode the loop stops after the first row that converts,
                        // so leading rows that return null are skipped rather than ending the
                        // loop.
                        if (!f7Param.isMultiSelect()
                                && objects.size() >= 1) {
                            break;
                        }
                    }
                    returnData = objects;
                } else if (_className.isAssignableFrom(RowColDimMember.class)) {
                    // The float and quick-add flags are set from dataParams only when chkfloat or
                    // chkaddnew holds a Boolean; any other value, or no value, gives false.
                    RowColDimMember members = new RowColDimMember();
                    Object value = dataParams.get("chkfloat");
                    if (value instanceof Boolean) {
                        members.setFloat((Boolean) value);
                    } else {
                        members.setFloat(false);
                    }

                    value = dataParams.get("chkaddnew");
                    if (value instanceof Boolean) {
                        members.setQuickAddNew((Boolean) value);
                    } else {
                        members.setQuickAddNew(false);
                    }

                    // A DynamicObject under parent becomes the default parent, with its id, number
                    // and name copied into a DefaultDimMember.
                    Object _parent = dataParams.get("parent");
                    if (_parent instanceof DynamicObject) {
                        DynamicObject parent = (DynamicObject) _parent;
                        IDimensionMember defaultMember = new DefaultDimMember();
                        defaultMember.setId(parent.getLong("id"));
                        defaultMember.setNumber(parent.getString("number"));
                        defaultMember.setName(parent.getString("name"));
                        members.setDefaultParent(defaultMember);
                    }
                    // Rows that match no member, property or period variable give null and are
                    // left out of the member list.
                    for (List<String> select : selectDatas.values()) {
                        IDimensionMember object = transMember(select, dimension, propCache, f7Param);
                        if (object != null) {
                            members.getMembers().add(object);
                        }
                    }
                    returnData = members;
                }
            } catch (ClassNotFoundException ex) {
                // An unknown class name is only logged, so returnData stays null for the caller.
                log.error(CommonServiceHelper.getStackTraceStr(ex));
            }
        }
        return returnData;
    }


    //选择数据结构：
    //[id,number,name,范围,类型(A成员/B变量/C属性),longnumber,动态层次,排除成员]
    private static ListSelectedRow transSelectedRow(List<String> selectData
            , @NotNull Dimension dimension
            , @NotNull MemberPropCache propCache
            , @NotNull MemberF7Parameter f7Param) {
        // Null or empty rows give null; any other row must have at least five entries, since
        // indexes 1, 2 and 4 are read without a size check.
        if (selectData == null || selectData.isEmpty()) {
            return null;
        }
        ListSelectedRow selectedRow = new ListSelectedRow();
        String _obj = selectData.get(0);
        if (_obj != null) {
            selectedRow.setPrimaryKeyValue(IDUtils.toLong(_obj));
        }
        _obj = selectData.get(1);
        if (_obj != null) {
            selectedRow.setNumber(_obj);
        }
        _obj = selectData.get(2);
        if (_obj != null) {
            selectedRow.setName(_obj);
        }

        // Extra columns for the list row go into the data map; around twenty keys can be written,
        // which stays under the resize threshold of 24 for capacity 32.
        Map<String, Object> dataMap = new HashMap<>(32);
        dataMap.put("id", selectedRow.getPrimaryKeyValue());
        dataMap.put("number", selectedRow.getNumber());
        dataMap.put("name", selectedRow.getName());
        dataMap.put("memberid", selectedRow.getPrimaryKeyValue());
        dataMap.put("viewid", f7Param.getViewId());

        //类型
        _obj = selectData.get(4);
        // A member row looks up the view-specific member first and falls back to the
        // dimension-wide member; if neither exists, the row is still returned with only the base
        // keys and the type.
        if (StringUtils.equals("A", _obj)) {    //成员
            dataMap.put("type", RangeF7PropertyCataEnum.Member.getIndex());
            kd.epm.eb.common.cache.impl.Member _member = dimension.getMember(f7Param.getViewId(), (Long) selectedRow.getPrimaryKeyValue());
            if (_member == null) {
                _member = dimension.getMember((Long) selectedRow.getPrimaryKeyValue());
            }
            if (_member != null) {
                // Cache values fill in number and name only where the selected row left them
                // empty.
                if (StringUtils.isEmpty(selectedRow.getNumber())) {
                    selectedRow.setNumber(_member.getNumber());
                }
                if (StringUtils.isEmpty(selectedRow.getName())) {
                    selectedRow.setName(_member.getName());
                }
                dataMap.put("pid", _member.getParentId());
                dataMap.put("longnumber", _member.getLongNumber());
                dataMap.put("level", _member.getLevel());
                dataMap.put("isleaf", _member.isLeaf());
                dataMap.put("aggoprt", _member.getAggType());
                // isagg is stored as the string "1" or "0", and it and use are added only for the
                // metric dimension.
                if (SysDimensionEnum.Metric.getNumber().equals(f7Param.getDimensionNumber())) {
                    dataMap.put("isagg", _member.hasAgg() ? "1" : "0");
                    dataMap.put("use", _member.getUse());
                }

                // Scope, dimension number, dynamic level and exclusion are added only when the
                // member was found in the cache.
                dataMap.put("scope", getScopeStr(selectData.get(3)));
                dataMap.put("dimNumber", f7Param.getDimensionNumber());
                //动态层次
                dealLevel(selectData, dataMap);
                //排除成员信息
                dealExclude(selectData, dataMap);
            }
        } else if (StringUtils.equals("B", _obj)) {  //变量
            // Variable rows keep their range and exclusion but get no cache lookup, so they have
            // no pid, longnumber or level.
            dataMap.put("type", RangeF7PropertyCataEnum.Var.getIndex());
            dataMap.put("scope", getScopeStr(selectData.get(3)));
            dealExclude(selectData, dataMap);
        } else if (StringUtils.equals("C", _obj)) { //属性
            // Property rows are always scope ONLY whatever index 3 holds, and their long number
            // comes from index 5, so these rows need at least six entries.
            dataMap.put("type", RangeF7PropertyCataEnum.Property.getIndex());
            dataMap.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
            dataMap.put("longnumber", selectData.get(5));

            // The selected id is looked up as a property value, and its property's id, number and
            // name are added when both exist.
            CustomPropertyValue propertyValue = propCache.getPropertyValue(IDUtils.toLong(selectedRow.getPrimaryKeyValue()));
            if (propertyValue != null && propertyValue.getProp() != null) {
                dataMap.put("propid", propertyValue.getProp().getId());
                dataMap.put("propnumber", propertyValue.getProp().getNumber());
                dataMap.put("propname", propertyValue.getProp().getName());
            }
            //排除成员信息
            dealExclude(selectData, dataMap);
        }
        // A type letter other than A, B or C still returns the row, just with no type key in its
        // map.
        selectedRow.setDataMap(dataMap);
        return selectedRow;
    }

    /**
     * Index 6 is optional; when it is absent or not a number, scopelevel is left out of the map.
     */
    private static void dealLevel(List<String> selectData, Map<String, Object> dataMap) {
        if (selectData.size() > 6) { //level
            try {
                dataMap.put("scopelevel", Integer.parseInt(selectData.get(6)));
            } catch (Exception ex) {

            }
        }
    }

    /**
     * When the level is skipped, the object keeps the default of 0 that registerProperty gives
     * scopelevel.
     */
    private static void dealLevel(List<String> selectData, DynamicObject object) {
        if (selectData.size() > 6) { //level
            try {
                object.set("scopelevel", Integer.parseInt(selectData.get(6)));
            } catch (Exception ex) {

            }
        }
    }

    /**
     * 处理排除成员项
     */
    private static void dealExclude(List<String> selectData, Map<String, Object> dataMap) {
        // Index 7 is optional; an empty or non-numeric value adds nothing, while a row of eight
        // entries with "1" at index 7 puts 1 under exclude.
        if (selectData.size() > 7) {
            try {
                String _value = selectData.get(7);
                if (StringUtils.isNotEmpty(_value)) {
                    dataMap.put("exclude", Integer.parseInt(_value));
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * 处理排除成员项
     */
    private static void dealExclude(List<String> selectData, DynamicObject object) {
        // Follows the same rules as the map variant but writes the parsed number to the object's
        // exclude property.
        if (selectData.size() > 7) {
            try {
                String _value = selectData.get(7);
                if (StringUtils.isNotEmpty(_value)) {
                    object.set("exclude", Integer.parseInt(_value));
                }
            } catch (Exception ex) {

            }
        }
    }

    private static void registerProperty(@NotNull DynamicObjectType dt, @NotNull MemberF7Parameter f7Param) {
        // In transObject, id, mid and memberid all receive the same selected id.
        dt.registerSimpleProperty(new DynamicSimpleProperty("id", Long.class, null)); //关系id
        dt.registerSimpleProperty(new DynamicSimpleProperty("memberid", Long.class, null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("mid", Long.class, null)); //成员id
        dt.registerSimpleProperty(new DynamicSimpleProperty("number", String.class, null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("name", String.class, null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("scope", String.class, null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("scopelevel", Integer.class, 0));   //动态层次
        dt.registerSimpleProperty(new DynamicSimpleProperty("pid", Long.class, null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("viewid", Long.class, null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("type", String.class, null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("exclude", String.class, null));//排除成员

        //属性信息
        dt.registerSimpleProperty(new DynamicSimpleProperty("propid", Long.class, null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("propnumber", Long.class, null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("propname", Long.class, null));

        //指标维度返回使用属性
        boolean isMetric = SysDimensionEnum.Metric.getNumber().equals(f7Param.getDimensionNumber());
        // use is registered for every metric dimension, matching transObject, which sets it on
        // every metric member row that it returns.
        if (isMetric) {
            dt.registerSimpleProperty(new DynamicSimpleProperty("use", String.class, null));
        }

        // Property rows carry their long number whatever the return-all-data flag.
        dt.registerSimpleProperty(new DynamicSimpleProperty("longnumber", String.class, null));
        // These columns exist only when all data is requested; transObject writes level, aggoprt
        // and isagg under exactly the same condition.
        if (f7Param.isReturnAllData()) {
            dt.registerSimpleProperty(new DynamicSimpleProperty("level", Integer.class, null));
            dt.registerSimpleProperty(new DynamicSimpleProperty("aggoprt", String.class, null));
            if (isMetric) {
                dt.registerSimpleProperty(new DynamicSimpleProperty("isagg", String.class, null));
            }
        }
    }

    /**
     * Unlike transSelectedRow, a member row not found in the cache returns null and is dropped by
     * the caller, while an unknown type letter keeps the object with an empty type.
     */
    private static DynamicObject transObject(@NotNull DynamicObjectType dt
            , List<String> selectData
            , @NotNull Dimension dimension
            , @NotNull MemberPropCache propCache
            , @NotNull MemberF7Parameter f7Param) {
        if (selectData == null) {
            return null;
        }

        String _obj = selectData.get(0);
        // A null id at index 0 becomes 0, which is then written to id, mid and memberid alike.
        Long _id = 0L;
        if (_obj != null) {
            _id = IDUtils.toLong(_obj);
        }

        DynamicObject _object = new DynamicObject(dt);
        _object.set("id", _id);
        _object.set("mid", _id);
        // The row needs at least five entries, because number, name and type are read without a
        // size check.
        _object.set("number", selectData.get(1));
        _object.set("name", selectData.get(2));
        _object.set("memberid", _id);
        _object.set("viewid", f7Param.getViewId());

        //类型
        _obj = selectData.get(4);
        if (StringUtils.equals("A", _obj)) {    //成员
            _object.set("type", RangeF7PropertyCataEnum.Member.getIndex());
            kd.epm.eb.common.cache.impl.Member _member = dimension.getMember(f7Param.getViewId(), _id);
            if (_member == null) {
                _member = dimension.getMember(_id);
            }
            if (_member == null) {
                return null;
            }
            //scope为int
            _object.set("scope", getScopeStr(selectData.get(3)));
            //动态层次
            dealLevel(selectData, _object);
            //排除成员信息
            dealExclude(selectData, _object);
            // The parent id comes from whichever cached member was found, view-specific or
            // dimension-wide.
            _object.set("pid", _member.getParentId());

            boolean isMetric = SysDimensionEnum.Metric.getNumber().equals(f7Param.getDimensionNumber());
            if (isMetric) {
                _object.set("use", _member.getUse());
            }

            // Member rows get a long number only when all data is requested, while property rows
            // always get one from index 5.
            if (f7Param.isReturnAllData()) {
                _object.set("longnumber", _member.getLongNumber());
                _object.set("level", _member.getLevel());
                _object.set("aggoprt", _member.getAggType());
                if (isMetric) {
                    _object.set("isagg", _member.hasAgg() ? "1" : "0");
                }
            }
        } else if (StringUtils.equals("B", _obj)) {  //变量
            _object.set("type", RangeF7PropertyCataEnum.Var.getIndex());
            _object.set("scope", getScopeStr(selectData.get(3)));
            //排除成员信息
            dealExclude(selectData, _object);
        } else if (StringUtils.equals("C", _obj)) { //属性
            _object.set("type", RangeF7PropertyCataEnum.Property.getIndex());
            _object.set("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
            _object.set("longnumber", selectData.get(5));
            CustomPropertyValue propertyValue = propCache.getPropertyValue(_id);
            if (propertyValue != null && propertyValue.getProp() != null) {
                _object.set("propid", propertyValue.getProp().getId());
                _object.set("propnumber", propertyValue.getProp().getNumber());
                _object.set("propname", propertyValue.getProp().getName());
            }
            //排除成员信息
            dealExclude(selectData, _object);
        } else {
            _object.set("type", "");
        }

        return _object;
    }

    public static String getScopeStr(String scopeVal) {
        return String.valueOf(getScope(scopeVal));
    }

    /**
     * Parses the stored value and maps it through RangeEnum; null, non-numeric or unmatched values
     * fall back to ONLY, so "abc" gives ONLY's index.
     */
    public static int getScope(String scopeVal) {
        RangeEnum range = null;
        try {
            range = RangeEnum.getRangeByVal(Integer.parseInt(scopeVal));
        } catch (Exception ex) {
        }
        return (range != null ? range.getIndex() : RangeEnum.ONLY.getIndex());
    }

    //选择数据结构：
    //[id,number,name,范围,...]
    //依次按成员、属性、变量解析
    private static IDimensionMember transMember(List<String> selectData
            , @NotNull Dimension dimension
            , @NotNull MemberPropCache propCache
            , @NotNull MemberF7Parameter f7Param) {
        // Resolves the id in order: the member in the view (with no dimension-wide fallback here),
        // then a property value, then a period variable loaded from cache; the first match wins,
        // and no match returns null.
        if (selectData == null || selectData.isEmpty()) {
            return null;
        }

        IDimensionMember member = null;
        // Index 0 must hold the id, and rows need at least four entries, since index 3 is read for
        // the scope.
        Long _id = IDUtils.toLong(selectData.get(0));
        kd.epm.eb.common.cache.impl.Member _member = dimension.getMember(f7Param.getViewId(), _id);
        if (_member != null) {
            member = new DefaultDimMember();
            member.setId(_id);
            // Member number and name come from the selected row, not the cache, while leaf flag
            // and long number come from the cache.
            member.setNumber(selectData.get(1));
            member.setName(selectData.get(2));
            //需要转换为int
            member.setScope(getScope(selectData.get(3)));
            member.setLeaf(_member.isLeaf());
            member.setLongNumber(_member.getLongNumber());

            ((DefaultDimMember) member).setType(RangeF7PropertyCataEnum.Member.getIndex());
        } else {
            //属性
            CustomPropertyValue propValue = propCache.getPropertyValue(_id);
            if (propValue != null) {
                member = new DefaultDimMember();
                member.setId(propValue.getId());
                member.setNumber(propValue.getNumber());
                member.setName(propValue.getName());
                //设置动态属性粒度：唯一
                member.setScope(RangeEnum.ONLY.getIndex());
                // The long number joins the property number and the value number with '!', so
                // property P and value V give P!V; the scope is fixed to ONLY.
                member.setLongNumber(propValue.getProp().getNumber() + '!' + propValue.getNumber());

                ((DefaultDimMember) member).setType(RangeF7PropertyCataEnum.Property.getIndex());
            } else {
                //variable
                DynamicObject varObj = BusinessDataServiceHelper.loadSingleFromCache(_id, "eb_periodvariable", "id,number,name");
                if (varObj != null) {
                    member = new DefaultDimMember();
                    member.setId(varObj.getLong("id"));
                    member.setNumber(varObj.getString("number"));
                    member.setName(varObj.getString("name"));
                    member.setScope(getScope(selectData.get(3)));
                    // Variables use the dimension number as the prefix instead, so dimension D and
                    // variable X give D!X.
                    member.setLongNumber(dimension.getNumber() + '!' + member.getNumber());

                    ((DefaultDimMember) member).setType(RangeF7PropertyCataEnum.Var.getIndex());
                }
            }
        }
        return member;
    }

    /**
     * 过滤成员f7查询的一些特殊的属性，避免影响其他下面的查询
     */
    public static List<QFilter> filterF7Param(List<QFilter> filters) {
        // Drops model and dimension filters and stops at the first dataset filter: that filter and
        // all filters after it are left out, so [model, number, dataset, name] gives [number].
        // Null or empty input returns null rather than an empty list.
        if (filters == null || filters.isEmpty()) {
            return null;
        }
        List<QFilter> after = new ArrayList<>(filters.size());
        for (QFilter _filter : filters) {
            if (_filter.getProperty().equalsIgnoreCase("model") || _filter.getProperty().equalsIgnoreCase("dimension")) {
                continue;
            } else if (_filter.getProperty().equalsIgnoreCase("dataset")) {
                if (_filter.getValue() instanceof Collection) {
                    ((Collection) _filter.getValue()).add(0L);
                }
                // When the dataset value is a collection, 0 has already been added to it in place,
                // so the caller's filter object changes as well.
                return after;
            }
            after.add(_filter);
        }
        return after;
    }

    /**
     * Opens the member list dialog; subclasses change only the form id and the show-parameter type
     * through the two protected hooks.
     */
    public static class F7 {

        public void open(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param) {
            open(evt, f7Param, null);
        }

        /**
         * Does nothing unless the event source is a BasedataEdit; then it edits the event's own
         * show parameter, which must be a ListShowParameter, instead of showing a form itself.
         */
        public void open(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param, CloseCallBack closeCallBack) {
            f7Param.check();

            if (evt.getSource() instanceof BasedataEdit) {
                BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
                // Must run before dealListShowParameter, so that the field's current value is in
                // the serialized select ids and in the preselected rows.
                loadFromBaseDataEdit(f7Param, evt.getOriginalValue());
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.setFormId(getShowFormId());
                dealListShowParameter(showParameter, f7Param, closeCallBack);

                // The existing list filters are replaced by the parameter's filter plus the
                // field's search filter, if it has one.
                List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
                filters.clear();
                //设置过滤条件
                filters.addAll(f7Param.listFilter().toList());
                //过滤条件
                if (basedataEdit.getSearchFilter() != null) {
                    filters.add(basedataEdit.getSearchFilter());
                }
                //设置排序条件
                showParameter.getListFilterParameter().setOrderBy(f7Param.orderBy());

                // Extra narrowing applies only to lookup-list, set-by-id and set-by-number events;
                // a dialog opened from the button keeps the filters built above.
                if (F7_LOOKUP_LIST.equals(evt.getSourceMethod())
                        || F7_SET_BY_ID.equals(evt.getSourceMethod())
                        || F7_SET_BY_NUM.equals(evt.getSourceMethod())) {
                    if (f7Param.isView()) {
                        //视图级过滤：必须构造id in 条件
                        if (F7_LOOKUP_LIST.equals(evt.getSourceMethod())) {
                            // For a lookup inside a view, every filter is replaced by an
                            // id-equals-0 filter, and matching is handed to the
                            // NewF7FuzzySearchListener built from this parameter.
                            filters.clear();
                            filters.add(new QFilter("id", "=", 0L));
                            //模糊搜索
                            basedataEdit.addBasedataFuzzySearchListener(NewF7FuzzySearchListener.getInstance(f7Param));
                        } else {
                            // For set-by-id and set-by-number inside a view, up to 100 member ids
                            // are read from the view entity under the current filters and replace
                            // them as an id in-list; when nothing matches, the list holds 0, so
                            // the in-list is never empty.
                            DynamicObjectCollection query = QueryServiceHelper.query(f7Param.entityNumber(), "memberid"
                                    , filters.toArray(new QFilter[0]), f7Param.orderBy(), 100);
                            List<Long> memberIds = query.stream().map(d -> d.getLong("memberid")).collect(Collectors.toList());
                            if (memberIds.isEmpty()) {
                                memberIds.add(0L);
                            }
                            filters.clear();
                            //id in (pk1, pk2, pk3)
                            filters.add(new QFilter("id", "in", memberIds));
                        }
                    } else {
                        // The root is excluded only outside views and only for these three source
                        // methods.
                        cantSelectRoot(filters, f7Param);
                    }

                }
            }
        }

        /**
         * Shows a new form from the view, building a fresh show parameter through getShowParameter
         * on every call.
         */
        public void open(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param, @NotNull CloseCallBack closeCallBack) {
            f7Param.check();
            FormShowParameter showParameter = getShowParameter();
            //每次打开生成唯一的pageId
            String pageId = view.getPageId() + "_" + f7Param.getDimensionId() + "_" + DBServiceHelper.genStringId();
            showParameter.setPageId(pageId);
            dealListShowParameter(showParameter, f7Param, closeCallBack);
            showParameter.setFormId(getShowFormId());
            // Filters and ordering are applied only to list parameters, so F8's plain
            // FormShowParameter skips this step.
            if (showParameter instanceof ListShowParameter) {
                List<QFilter> filters = ((ListShowParameter) showParameter).getListFilterParameter().getQFilters();
                filters.clear();
                //设置过滤条件
                filters.addAll(f7Param.listFilter().toList());
                //设置排序条件
                ((ListShowParameter) showParameter).getListFilterParameter().setOrderBy(f7Param.orderBy());
            }
            view.showForm(showParameter);
        }

        protected FormShowParameter getShowParameter() {
            return new ListShowParameter();
        }

        protected String getShowFormId() {
            return DEFAULT_LEAF_LIST;
        }
    }


    /**
     * Range picker: shows a plain form instead of a list, under the range form id.
     */
    public static class F8 extends F7 {
        @Override
        protected FormShowParameter getShowParameter() {
            return new FormShowParameter();
        }

        @Override
        protected String getShowFormId() {
            return DEFAULT_LEAF_RANGE;
        }
    }

    //区间选择Float
    public static class F8Float extends F8 {
        /**
         * Same as F8 but under the template range form id, and reached through openF8Float.
         */
        @Override
        protected String getShowFormId() {
            return DEFAULT_LEAF_RANGE_TEMPLATE;
        }
    }

    /**
     * Tree picker that differs from F7 only in its form id.
     */
    public static class F9 extends F7 {
        @Override
        protected String getShowFormId() {
            return DEFAULT_LEAF_TREE;
        }
    }
}
