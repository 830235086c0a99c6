/*
 * Fills a report template's viewpoint, page and filter dimension selectors and records the chosen
 * member of each dimension in the spread manager. build drives the work in a fixed order:
 * viewpoint dimensions first, then page dimensions, whose defaults can be narrowed through
 * dimension relations to members already chosen, then filter dimensions, and finally page-cache
 * bookkeeping. Viewpoint and page dimensions share one counter for naming user-defined F7 keys and
 * one map from F7 key to dimension number, which later feeds the cached key mapping and the lock
 * list. With no form view, or through buildWithOutView, needUpdateView is false and F7 values,
 * captions and lookup filters are not written, while spread-manager values still are.
 */
package kd.epm.eb.spread.template.pageviewpanel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateSetBaseVarUtil;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 页面维度、视点维度及筛选维度面板的绘制
 */
public class PageViewPanelDraw {
    private IFormView view;
    private ITemplateModel templateModel;
    private IEbSpreadManager spreadManager;
    /**
     * When true, initDimensinMapping disables every page-dimension F7 as soon as it is shown.
     */
    private boolean needlockpage;
    /**
     * Handed to the spread manager before it resolves the page member scope.
     */
    private boolean needCheckPerm;
    /**
     * Prefix of every dimension F7 key; system dimensions append their lowercased number,
     * user-defined ones append userdefined_F7_Key_prefix and a running index.
     */
    public final static String all_f7_key_prefix = "ebf7_";
    public final static String userdefined_F7_Key_prefix = "customize";
    /**
     * Page-cache key holding the serialized dim_f7Key map; it is set to null when the map is
     * empty.
     */
    public final static String F7_MAPPING_CACHE = "f7_mapping_cache";
    public final static String F7_BASEMAPPING_CACHE = "f7_basemapping_cache";
    /**
     * Page-cache key holding the page id of a floating page-dimension form, which cacheNeedLockDim
     * closes when that form belongs to another report process.
     */
    public static final String CACHE_PAGE_DIM_PAGE_ID = "floatPageDimPageId";
    /**
     * Page-cache key under which cacheNeedLockDim stores the Base64-serialized set of locked F7
     * keys.
     */
    public static final String CACHE_NEED_LOCK_DIM_F7KEYS = "cache_need_lock_dimF7Keys";
    /**
     * Page-cache key whose value "true" makes the locked F7s visible; any other value, or no
     * value, hides them.
     */
    public static final String CACHE_LOCK_DIM_VISIBLE = "cache_lock_dim_visible";

    /**
     * When false, initViewDims neither shows nor disables viewpoint F7s, so they stay as
     * hideAllF7Items left them.
     */
    private boolean showHideDim = true;


    /**
     * 指定的默认维度成员
     */
    private Map<String, Long> defaultDimMember;


    /**
     * setValueIntoSpread skips this dimension, so its member id comes back unvalidated and no
     * fallback member is chosen for it.
     */
    private String drillthrough_key; //该维度不写入spread

    /**
     * ANDed onto the F7 lookup filter of the page dimension with the same number in
     * setValueIntoView.
     */
    private Map<String, QFilter> extraQfilter=new HashMap<>();//附加的过滤条件,部分过滤条件不由数据权限控制，在此额外传递

    /**
     * Filled by both initViewDims and initDimensinMapping, so it covers viewpoint and page
     * dimensions; cacheNeedLockDim walks it to find the keys to lock.
     */
    private Map<String, String> dim_f7Key = new HashMap<>(); //记录动态生成的f7控件key与维度编码的映射,如 ebf7_mydim1->MYDIM1
    /**
     * Grows while page dimensions are processed: a dimension with no permitted member, one whose
     * default the template control replaced, or the entity dimension when opened from a central
     * approval bill; viewpoint, DataType and Version dimensions are only added to the locked keys
     * in cacheNeedLockDim.
     */
    private Set<String> needlockDims=new HashSet<>(); //需要锁定的维度

    /**
     * Cleared by build when there is no view and by buildWithOutView; every F7 write checks it.
     */
    private boolean needUpdateView = true; //是否需要更新view
    private IModelCacheHelper modelCacheHelper;



    /** 记录筛选控件对应的维度 key:筛选控件的key    vaule: 维度的number **/
    private Map<String, String> filterToDimMap = new HashMap<>();
    public  final static String filter_key_prefix = "filter_";
    /**
     * Page-cache key for the serialized filterToDimMap; it is removed when no filter control is
     * shown.
     */
    public final static String filterToDimCache = "filterToDimCache";
    /**
     * Suffix appended to the report process id to form the page-cache key of earlier filter
     * selections, a serialized map from dimension number to member conditions.
     */
    public final static String filterMemberCache = "filterMemberCache";

    public PageViewPanelDraw(IFormView view, ITemplateModel templateModel, IEbSpreadManager spreadManager) {
        this.view = view;
        this.templateModel = templateModel;
        this.spreadManager = spreadManager;
        // Bound once to the template's model; member lookups in this class go through it, except
        // initFilterDims, which fetches its own helper for the same model id.
        this.modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
    }

    /**
     * Without a view, build switches needUpdateView off, so this constructor fills only the spread
     * manager and the in-memory F7 key map.
     */
    public PageViewPanelDraw(ITemplateModel templateModel, IEbSpreadManager spreadManager){
        this.templateModel = templateModel;
        this.spreadManager = spreadManager;
        this.modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
    }

    public boolean isShowHideDim() {
        return showHideDim;
    }

    public void setShowHideDim(boolean showHideDim) {
        this.showHideDim = showHideDim;
    }

    public IFormView getView() {
        return view;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    public boolean isNeedlockpage() {
        return needlockpage;
    }

    public void setNeedlockpage(boolean needlockpage) {
        this.needlockpage = needlockpage;
    }

    public boolean isNeedCheckPerm() {
        return needCheckPerm;
    }

    public void setNeedCheckPerm(boolean needCheckPerm) {
        this.needCheckPerm = needCheckPerm;
    }


    /**
     * Viewpoint members must reach the spread manager before page dimensions run, because
     * mergeRelation reads the already chosen members from getPageViewDims.
     */
    public void build() {
        if(view==null) {
            needUpdateView=false;
        }else{
            hideAllF7Items(); //先全部隐藏，后面再按维度显示
        }

        // Shared by both passes and starting at 1, so the first user-defined dimension gets
        // ebf7_customize1 and numbering continues from viewpoint into page dimensions.
        AtomicInteger userdefined_index = new AtomicInteger(1);

        //设置视图维度定义值
        initViewDims(userdefined_index);

        //设置界面维度定义值
        initPageDims(userdefined_index);

        //筛选维度赋值处理
        if (view != null) {
            initFilterDims();
        }

        if(view!=null) {
            //缓存一个映射关系
            cacheF7MappingKey();

            //cacheNeedLockDim需要在动态生成的界面显隐性控制之后执行
            cacheNeedLockDim();
        }
    }


    /**
     * 不更新界面时使用
     */
    public void buildWithOutView(){
        // The view is kept, so filter dimensions and lock caching still run, because build checks
        // the view rather than this flag.
        needUpdateView = false;
        build();
    }

    //不更新界面时不需要
    private void cacheF7MappingKey() {
        if(needUpdateView){
            IPageCache pageCache =getView().getService(IPageCache.class);
            // Storing null when nothing was mapped clears any mapping left by an earlier build.
            pageCache.put(F7_MAPPING_CACHE, dim_f7Key != null && dim_f7Key.size() != 0 ? ObjectSerialUtil.toByteSerialized(dim_f7Key) : null);
        }
    }

    private void initPageDims(AtomicInteger userdefinedIndex) {
        //是否校验单据权限
        spreadManager.setNeedCheckPerm(isNeedCheckPerm());
        // Members each page dimension may take; a dimension absent here or with an empty set is
        // disabled and locked below.
        Map<String, Set<Member>> pageDimBoundary = spreadManager.resolvePageMemberScope(templateModel);
        IFormView view = getView();
        Long reportProcessId = spreadManager.getReportProcessId();
        Map<String, List<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, reportProcessId);
        Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap = null;
        // Feeds the relation query: for each related dimension it holds the ids that can be
        // chosen, the template member for a viewpoint dimension or the whole permitted scope for a
        // page dimension; it stays empty when no relation exists.
        Map<String, Set<Long>> allDimMemberScope = new HashMap<>(16);
        if (!dimRelationMap.isEmpty()) {
            List<IViewPointDimensionEntry> viewpointmemberentry = templateModel.getViewpointmembentry();
            for (IViewPointDimensionEntry entry : viewpointmemberentry) {
                String dim = entry.getDimension().getNumber();
                if (dimRelationMap.containsKey(dim)) {
                    Set<Long> set = new HashSet<>(16);
                    Member member = modelCacheHelper.getMember(dim, entry.getMember().getNumber());
                    if (member != null) {
                        set.add(member.getId());
                        allDimMemberScope.put(entry.getDimension().getNumber(), set);
                    }
                }
            }
            for (Map.Entry<String, Set<Member>> entry : pageDimBoundary.entrySet()) {
                String dim = entry.getKey();
                if (dimRelationMap.containsKey(dim)) {
                    allDimMemberScope.put(entry.getKey(), entry.getValue().stream().map(BaseCache::getId).collect(Collectors.toSet()));
                }
            }
        }
        //点击维度
        String clickDimKey = "";
        if (view != null) {
            // The clicked-dimension key is read once and removed, so a later build without a click
            // treats every dimension as coming after the click.
            IPageCache pageCache = view.getPageCache();
            if (pageCache != null) {
                clickDimKey = pageCache.get("clickdimkey");
                pageCache.remove("clickdimkey");
                //清理审批调整点
                pageCache.remove("approveAdjust");
            }
        }
        //已有关联维度选中非明细成员
        boolean allDimsMatchDefaultMember = false;
        // Relation-based defaults apply only to dimensions after the clicked one in template
        // order; for page dims A, B, C with B clicked, only C uses relations. With no click it
        // turns true on the first pass.
        boolean clickDimAfter = false;
        boolean bFromCentralBill= ApproveBillHelper.checkFromCentralBill(view);//集中审批单据打开 实体维度锁定
        for (IPageDimensionEntry pagemem : templateModel.getPagemembentry()) {
            String dimnumber = pagemem.getDimension().getNumber();
            Long viewId = spreadManager.getDimemsionViews().get(dimnumber); //处理多视图的情况
            // The F7 is shown and its key registered even when the dimension has no permitted
            // member.
            String f7key = initDimensinMapping(pagemem, userdefinedIndex);

            if (StringUtils.isEmpty(clickDimKey)) {
                clickDimAfter = true;
            }
            Set<Member> members = pageDimBoundary.get(dimnumber); //得到每个维度的权限范围,成员list
            if (members != null && members.size() > 0) {
                List<Long> filterids = new ArrayList<>(10);
                List<String> filterNumbers = new ArrayList<>(10);
                for (Member mem : members) {
                    filterids.add(mem.getId());
                    filterNumbers.add(mem.getNumber());
                }
                //设置默认选中的值
                Long finalmemberId = 0L;
                boolean defaultedNoLeafMember = false;
                // A supplied default counts only if it lies in the permitted scope; a non-leaf
                // default is kept as is and bypasses relation filtering.
                if (defaultDimMember != null && defaultDimMember.containsKey(dimnumber) && filterids.contains(defaultDimMember.get(dimnumber))) {
                    //判断默认成员是否明细
                    finalmemberId = defaultDimMember.get(dimnumber);
                    Member defaultMember = modelCacheHelper.getMember(dimnumber, viewId, finalmemberId);
                    if (defaultMember != null && !defaultMember.isLeaf()) {
                        defaultedNoLeafMember = true;
                    }
                }
                Set<Member> mergeRelationMembers = null;
                List<Long> mergeRelationMemberIds = null;
                if (!defaultedNoLeafMember) {
                    //有维度关联时按关联关系确定默认成员
                    if (members.size() > 1 && clickDimAfter && dimRelationMap.containsKey(dimnumber)) {
                        if (!allDimsMatchDefaultMember) {
                            // Loaded lazily, at most once per build and only when some dimension
                            // needs it; a null result becomes an empty map so it is not queried
                            // again.
                            if (relationMemberMap == null) {
                                relationMemberMap = ReportHelper.getDimMemRelationMap(view, reportProcessId, allDimMemberScope);
                                if (relationMemberMap == null) {
                                    relationMemberMap = new HashMap<>(16);
                                }
                            }
                            mergeRelationMembers = mergeRelation(dimnumber, members, dimRelationMap, relationMemberMap);
                            mergeRelationMemberIds = mergeRelationMembers.stream().map(Member::getId).collect(Collectors.toList());
                            // A leaf default inside the related set is kept; otherwise the first
                            // leaf after sorting by disableToInt and then seq is taken, and an
                            // empty leaf list leaves the id unchanged.
                            if (!mergeRelationMemberIds.contains(finalmemberId)) {
                                List<Member> members1 = mergeRelationMembers.stream().filter(Member::isLeaf)
                                        .sorted(Comparator.comparing(Member::disableToInt).thenComparing(Member::getSeq))
                                        .collect(Collectors.toList());
                                if (!members1.isEmpty()) {
                                    finalmemberId = members1.get(0).getId();
                                }
                            }
                        }
                        if (finalmemberId == 0) {
                            // When the lookup for the current id returns no member or a leaf, the
                            // first non-leaf permitted member under the same ordering is chosen.
                            Member defaultMember = modelCacheHelper.getMember(dimnumber, viewId, finalmemberId);
                            //默认维度成员为空或为明细成员
                            if (defaultMember == null || defaultMember.isLeaf()) {
                                List<Member> members1 = members.stream().filter(e -> !e.isLeaf())
                                        .sorted(Comparator.comparing(Member::disableToInt).thenComparing(Member::getSeq))
                                        .collect(Collectors.toList());
                                if (!members1.isEmpty()) {
                                    finalmemberId = members1.get(0).getId();
                                }
                            }
                        }
                    }
                }
                //默认维度还未选出，取权限范围的第一个
                if (finalmemberId == 0) {
                    // filterids follows iteration order of the members set, so this last resort
                    // depends on that set's order.
                    finalmemberId = filterids.get(0);
                }
                // The template's page-dimension control may substitute another member; any
                // substitution locks the dimension.
                Long newMemberID = TemplateSetBaseVarUtil.doPageDimControlInValid(templateModel, dimnumber, finalmemberId, filterids);
                boolean bolIsValiad = finalmemberId.equals(newMemberID);
                if (!bolIsValiad) {
                    getNeedlockDims().add(dimnumber);
                }
                finalmemberId = bolIsValiad ? finalmemberId : newMemberID;
                //设置到spread当中区
                finalmemberId = setValueIntoSpread(finalmemberId, dimnumber);

                //设置到view 中去
                setValueIntoView(finalmemberId, dimnumber, f7key, filterNumbers);

                // Ending on a non-leaf member of a related dimension switches off relation
                // defaults for the remaining related dimensions.
                if (dimRelationMap.containsKey(dimnumber)) {
                    Member member = modelCacheHelper.getMember(dimnumber, viewId, finalmemberId);
                    if (!member.isLeaf()) {
                        allDimsMatchDefaultMember = true;
                    }
                }

                if (StringUtils.equals(f7key, clickDimKey)) {
                    clickDimAfter = true;
                }
            } else {
                //没有权限的维度展示要关闭
                if (needUpdateView) {
                    getView().setEnable(false, new String[]{f7key});
                    getNeedlockDims().add(dimnumber);
                }
            }

            //集中审批打开 实体维度不允选
            if (bFromCentralBill && SysDimensionEnum.Entity.getNumber().equals(dimnumber)) {
                getNeedlockDims().add(dimnumber);
            }
        }
    }

    /**
     * 如果此维度与已选中的维度有关联,则通过关联关系过滤此维度成员
     */
    public Set<Member> mergeRelation(String dimNumber, Set<Member> members, Map<String, List<String>> dimRelationMap, Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap) {
        Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
        if (!dimRelationMap.isEmpty() && dimRelationMap.containsKey(dimNumber)) {
            List<String> relationDimList = DimensionRelationUtils.getRelationDimListByDimInDimNumberList(dimNumber, pageViewDims.keySet(), dimRelationMap);
            if (!relationDimList.isEmpty()) {
                for (String dim : relationDimList) {
                    String tarMember = pageViewDims.get(dim).getNumber();
                    Set<RelationMember> memberSetByRelationDim = DimensionRelationUtils.getMemberSetByRelationDim(templateModel.getModelId(), dimNumber, dim, tarMember, relationMemberMap);
                    Set<String> memberNumberSet = memberSetByRelationDim.stream().map(RelationMember::getMemberNumber).collect(Collectors.toSet());
                    members = members.stream().filter(e -> memberNumberSet.contains(e.getNumber())).collect(Collectors.toSet());
                }
            } else {
                Map<RelationMember, Set<RelationMember>> relationMemberSetMap = relationMemberMap.get(dimNumber);
                if (relationMemberSetMap != null) {
                    Set<String> memberNumberSet = relationMemberSetMap.keySet().stream().map(RelationMember::getMemberNumber).collect(Collectors.toSet());
                    members = members.stream().filter(e -> memberNumberSet.contains(e.getNumber()) || !e.isLeaf()).collect(Collectors.toSet());
                } else {
                    members = members.stream().filter(e -> !e.isLeaf()).collect(Collectors.toSet());
                }
            }
        }
        return members;
    }

    /**
     * 填充spread
     */
    private Long setValueIntoSpread(Long finalMemberId, String dimNumber) {
        //填充完毕到每个维度
        if (spreadManager != null && !dimNumber.equals(getDrillthrough_key())) {
            //检查维度是否合法：当维度被删除了，或者过程受控维度成员被修改
            Long viewId = spreadManager.getDimemsionViews().get(dimNumber);
            // Lookup order is the model cache in the dimension's view, then the database by id,
            // then the first member of the view; an exception is thrown only when all of them
            // fail.
            Dimension dimension = modelCacheHelper.getModelobj().getDimension(dimNumber);
            Member finalmember = modelCacheHelper.getMember(dimNumber, viewId, finalMemberId);
            if (finalmember == null) {
                //再从db捞一次
                finalmember = getMemberFromDb(dimension,finalMemberId);
            }
            // True for Version and DataType opened under a process; those dimensions never fall
            // back to the first member and throw when the chosen one cannot be found.
            boolean b = (SysDimensionEnum.Version.getNumber().equals(dimNumber) || SysDimensionEnum.DataType.getNumber().equals(dimNumber)) && IDUtils.isNotNull(getSpreadManager().getProcessId());
            if (finalmember == null && !b) {
                //仍取不到时取第一个成员兜底（从过程打开时的版本、数据类型除外）
                List<Member> members = modelCacheHelper.getMembers(viewId, dimNumber);
                if (members != null && members.size() > 0) {
                    finalmember = members.get(0);
                    finalMemberId = finalmember.getId();
                }
            }
            if (finalmember == null) {
                throw new KDBizException(ResManager.loadResFormat("编码为：%1的维度无有效成员，请联系管理员处理。", "OlapQuerySync_6", "epm-eb-spread", dimNumber));
            }

            // Each dimension holds exactly one member number in the spread manager, replacing any
            // earlier selection.
            spreadManager.getAlldimensionWithMembers().put(dimNumber, Sets.newHashSet(finalmember.getNumber()));
            PageViewDimMember pageViewDimMember = new PageViewDimMember(finalmember.getNumber(), finalmember.isLeaf());
            //处理度量参数的取值
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber) && StringUtils.isNotEmpty(finalmember.getUse())) {
                pageViewDimMember.setUse(finalmember.getUse());
            }
            spreadManager.getPageViewDims().put(dimNumber, pageViewDimMember);
        }
        // The input id comes back unchanged when there is no spread manager or the dimension is
        // the drill-through one.
        return finalMemberId;
    }

    /**
     * Builds a detached member holding only id, name and number, plus a dummy child whose id and
     * parent id both equal the member id when the row is not a leaf. Returns null when no row
     * matches; if several rows match, the last one wins.
     */
    private Member getMemberFromDb(Dimension dimension, Long finalmemberId) {
        String dimnumber = dimension.getNumber();
        String membermodel = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);
        Member member = null;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), membermodel, "name, number, isleaf", new QFilter[]{new QFilter("id", "=", finalmemberId)}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                member = new Member();
                member.setId(finalmemberId);
                member.setName(row.getString("name"));
                member.setNumber(row.getString("number"));
                if (!row.getBoolean("isleaf")) {
                    // 加一个子成员，使其为非明细成员
                    Member mem = new Member();
                    mem.setId(finalmemberId);
                    mem.setParentId(finalmemberId);
                    member.addChild(mem);
                }
            }
        }
        return member;
    }

    /**
     * 设置维度成员值及可选范围到界面
     */
    private void setValueIntoView(Long finalmemberId, String dimnumber, String f7key, List<String> filterNumbers) {
        if (needUpdateView) {
            // The lock is checked before the value is set, so a lock added later in the same loop
            // pass, such as the central-approval entity lock, takes effect only through
            // cacheNeedLockDim.
            if (needlockDims.contains(dimnumber)) {
                getView().setEnable(false, new String[]{f7key});
            }
            // Written without firing property-change events, so the view is refreshed explicitly
            // afterwards.
            EntityUtils.setDataWithOutPropertychanged(getView().getModel(), f7key, finalmemberId);
            getView().updateView(f7key);
            // The F7 lookup is limited to the permitted member numbers, so a user can only pick
            // within the resolved scope.
            QFilter qFilter = new QFilter("number", "in", filterNumbers);
            if ("Entity".equals(dimnumber)) { //实体过滤掉折算类的实体
                qFilter.and("number", "not in", getEntityExchangeRateNumbers(templateModel.getModelId()));
            }
            if (getExtraQfilter()!=null && getExtraQfilter().containsKey(dimnumber)) { //附加的过滤条件
                qFilter.and(getExtraQfilter().get(dimnumber));
            }
            BasedataEdit basedataEdit = getView().getControl(f7key);
            if (basedataEdit != null) {
                basedataEdit.setQFilters(Lists.newArrayList(qFilter));
            }
        }
    }

    /**
     * Example: dimension Entity gives ebf7_entity; a user-defined dimension gets ebf7_customize
     * plus the current counter, e.g. ebf7_customize3 if two user-defined viewpoint dimensions came
     * first, and the counter then moves on to 4.
     */
    private String initDimensinMapping(IPageDimensionEntry pagemem, AtomicInteger userdefinedIndex) {

        String dimnumber = pagemem.getDimension().getNumber();
        String membertreemodel = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);

        String f7key;
        boolean isuserdefined = false;
        //自定义
        if ("epm_userdefinedmembertree".equals(membertreemodel) || "bcm_mycompanymembertree".equals(membertreemodel))
            isuserdefined = true;
        f7key = all_f7_key_prefix + dimnumber.toLowerCase();
        if (isuserdefined) {
            f7key = all_f7_key_prefix + userdefined_F7_Key_prefix + userdefinedIndex.get();
            userdefinedIndex.incrementAndGet();
        }
        dim_f7Key.put(f7key, dimnumber);
        if (needUpdateView) {
            //先全部显示出来，后面再根据情况过滤
            getView().setVisible(true, new String[]{f7key});
            // Page F7s are enabled unless the whole page is locked; per-dimension locks are
            // applied later.
            if (isNeedlockpage()) {
                getView().setEnable(false, new String[]{f7key});
            } else {
                getView().setEnable(true, new String[]{f7key});
            }
            BasedataEdit basedataEdit = getView().getControl(f7key);
            if (basedataEdit != null && isuserdefined) {
                String dimName = pagemem.getDimension().getName();
                if (dimName == null) {
                    //如果模板中没有维度名称，就从缓存中取一下
                    dimName = modelCacheHelper.getDimension(pagemem.getDimension().getNumber()).getName();
                }
                basedataEdit.setCaption(new LocaleString(dimName));
            }
        }
        return f7key;
    }

    /**
     * Viewpoint dimensions are fixed by the template, so their F7s are shown read-only, and their
     * member comes from the template after report variables are resolved.
     */
    private void initViewDims(AtomicInteger userdefinedIndex) {
        //取报表变量值
        Map<String, Map<String, String>> varValus = null;
        // Variable values are read only for reports opened under a process; otherwise varValus
        // stays null and is passed on as null.
        if (TemplateVarUtil.isReport(templateModel) && spreadManager.getProcessId() != null) {
            varValus = ReportVarUtil.getVarValues(spreadManager.getProcessType(), templateModel.getModelId(),
                    IDUtils.toLong(spreadManager.getProcessId()), templateModel.getTemplateBaseInfo().getVarBase());
        }
        //按模板中的顺序进行显示
        for (IViewPointDimensionEntry viewmem : templateModel.getViewpointmembentry()) {
            String dimnumber = viewmem.getDimension().getNumber();
            Long viewId = spreadManager.getDimemsionViews().get(dimnumber); //处理多视图的情况
            String membertreemodel = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);
            String f7key;
            boolean isuserdefined = false;
            //自定义
            if ("epm_userdefinedmembertree".equals(membertreemodel) || "bcm_mycompanymembertree".equals(membertreemodel))
                isuserdefined = true;
            f7key = all_f7_key_prefix + dimnumber.toLowerCase();
            if (isuserdefined) {
                f7key = all_f7_key_prefix + userdefined_F7_Key_prefix + userdefinedIndex.get();
                userdefinedIndex.incrementAndGet();
            }
            dim_f7Key.put(f7key, dimnumber);
            //从模板中取此维度成员的ID
            Long finalid = viewmem.getMember().getId();
            // A member number that is a variable makes the stored id meaningless, so the id is
            // dropped and looked up again by the resolved number.
            if (TemplateVarCommonUtil.checkIsVar(viewmem.getMember().getNumber(), dimnumber)) {
                finalid = null;
            }
            // The resolved number is written back into the template entry, so later readers of the
            // template see the real member instead of the variable.
            viewmem.getMember().setNumber(ReportVarUtil.getRealDimByVar(templateModel.getModelId(),
                    viewmem.getMember().getNumber(), dimnumber, varValus));
            //模板中没有成员ID时按编码从缓存中查找
            if (finalid == null || finalid == 0) {
                Member member = modelCacheHelper.getMember(dimnumber, viewId, viewmem.getMember().getNumber());
                if (member != null)
                    finalid = member.getId();
            }
            // If neither the id nor the number resolves, setValueIntoSpread falls back to the
            // view's first member or throws.
            Long finalmemberid = setValueIntoSpread(finalid, dimnumber);

            if (needUpdateView) {
                if (showHideDim) {
                    getView().setVisible(true, new String[]{f7key});
                    getView().setEnable(false, new String[]{f7key});
                }

                if (isuserdefined) {
                    BasedataEdit basedataEdit = getView().getControl(f7key);
                    // A missing user-defined control skips only the caption and the F7 value; the
                    // spread manager already holds the member.
                    if (basedataEdit == null) {
                        continue;
                    }
                    String dimName = viewmem.getDimension().getName();
                    if (dimName == null) {
                        //如果模板中没有维度名称，就从缓存中取一下
                        dimName = modelCacheHelper.getDimension(viewmem.getDimension().getNumber()).getName();
                    }
                    basedataEdit.setCaption(new LocaleString(dimName));
                }
                EntityUtils.setDataWithOutPropertychanged(getView().getModel(), f7key, finalmemberid);
                getView().updateView(f7key);
            }
        }
    }
    private void hideAllF7Items(){
        // F7 keys are hidden only when the view is to be updated, while filter keys are hidden
        // every time this runs.
        if(needUpdateView) {
            //先全部隐藏
            getView().setVisible(false, BgTaskConstant.getInstance().getF7Keys());
        }
        //先全部隐藏
        getView().setVisible(false, BgTaskConstant.getInstance().getFilterKeys());
    }




    /**
     * Returns the numbers of the model's exchange-rate entities, or an empty set, which keep those
     * entities out of the Entity F7.
     */
    private Set<String> getEntityExchangeRateNumbers(Long modelid){
        QFilter model_qfilter = new QFilter("model", "=", modelid);
        QFilter exchange_qFilter=new QFilter("isexchangerate", "=", true);
        DynamicObjectCollection collection = QueryServiceHelper.query("epm_entitymembertree","id,number",new QFilter[] { model_qfilter ,exchange_qFilter});
        Set<String> numbers = new HashSet<>();
        if (collection != null && collection.size() > 0) {
            collection.forEach(obj -> {
                numbers.add(obj.getString("number"));
            });
        }
        return numbers;
    }


    /**
     * Keys are dimension numbers and values member ids; a default outside the permitted scope is
     * ignored.
     */
    public Map<String, Long> getDefaultDimMember() {
        return defaultDimMember;
    }

    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
        this.defaultDimMember = defaultDimMember;
    }

    public String getDrillthrough_key() {
        return drillthrough_key;
    }

    public void setDrillthrough_key(String drillthrough_key) {
        this.drillthrough_key = drillthrough_key;
    }

    public Map<String, QFilter> getExtraQfilter() {
        return extraQfilter;
    }

    /**
     * A null map is accepted, since setValueIntoView checks for null before use.
     */
    public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
        this.extraQfilter = extraQfilter;
    }

    public IEbSpreadManager getSpreadManager(){
        return spreadManager;
    }

    /**
     * Returns the live set, so additions by callers affect later lock decisions.
     */
    public Set<String> getNeedlockDims() {
        return needlockDims;
    }

    /**
     * 维护需要锁定的维度
     * 维度锁定判断：1、视点维度；2、需要锁定的维度，如集中审批从单据打开时的实体维度；3、版本、数据类型。
     *
     * */
    private void cacheNeedLockDim() {
        // Keys are locked for viewpoint dimensions, collected locks, DataType and Version; they
        // share one visibility toggle read from the page cache and are always disabled.
        List<IViewPointDimensionEntry> pagemembentry = templateModel.getViewpointmembentry();
        Set<String> hideDims = pagemembentry.stream().map(e -> e.getDimension().getNumber()).collect(Collectors.toSet());
        Set<String> initHideDimF7Keys = new HashSet<>(dim_f7Key.size());
        Iterator<Entry<String, String>> it = dim_f7Key.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, String> entry = it.next();
            String f7Key = entry.getKey();
            String dimNum = entry.getValue();
            if (hideDims.contains(dimNum) || needlockDims.contains(dimNum) || "DataType".equals(dimNum) || "Version".equals(dimNum)) {
                initHideDimF7Keys.add(f7Key);
            }
        }
        // When nothing needs locking, the cached key set and visibility are left as they were.
        if (initHideDimF7Keys.size() > 0) {
            getView().getPageCache().put(CACHE_NEED_LOCK_DIM_F7KEYS, SerializationUtils.serializeToBase64(initHideDimF7Keys));
            boolean visible = "true".equals(getView().getPageCache().get(CACHE_LOCK_DIM_VISIBLE));
            getView().setVisible(visible, initHideDimF7Keys.toArray(new String[0]));
            getView().setEnable(Boolean.FALSE, initHideDimF7Keys.toArray(new String[0]));
            Label label = getView().getControl("showhidedetail");
            if (label != null) {
                label.setText(visible ?
                        ResManager.loadKDString("隐藏详情", "PageViewPanelDraw_1", "epm-eb-spread") :
                        ResManager.loadKDString("显示详情", "PageViewPanelDraw_0", "epm-eb-spread"));
            }
        }
        // A floating page-dimension form of the same report process is kept and the panel
        // visibility left untouched; one from another process is closed before the panel is shown.
        String cachePageDimPageId = getView().getPageCache().get(CACHE_PAGE_DIM_PAGE_ID);
        if (cachePageDimPageId != null) {
            IFormView pageDimFormView = getView().getView(cachePageDimPageId);
            if (pageDimFormView != null) {
                String processId = pageDimFormView.getPageCache().get("processId");
                if (IDUtils.equals(processId, spreadManager.getReportProcessId())) {
                    return;
                } else {
                    pageDimFormView.close();
                    getView().sendFormAction(pageDimFormView);
                }
            }
        }
        getView().setVisible(Boolean.TRUE, new String[]{"pagedimspanel"});
    }

    // 初始化筛选维度
    private void initFilterDims() {
        // Filter dimensions bind to controls by position: the i-th dimension uses the i-th key of
        // getFilterKeys, and dimensions beyond the available keys are dropped.
        List<String> filterDims = templateModel.getFilterDims();
        IPageCache pageCache = getView().getService(IPageCache.class);
        // Removing the old mapping first means an early return leaves no stale mapping behind.
        pageCache.remove(filterToDimCache);

        Long modelId = getTemplateModel().getModelId();
        if(IDUtils.isNull(modelId) || CollectionUtils.isEmpty(filterDims)){
            return ;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        String[] filterKeys = BgTaskConstant.getInstance().getFilterKeys();
        List<String> visalbeFilter = new ArrayList<>(16);
        // initFilterChange is present in the page cache only while the filter values below are
        // being written; an early return above never sets it.
        pageCache.put("initFilterChange", "1");

        Map<String, List<MemberCondition>> historySelectMap = new HashMap<>(16);
        if(spreadManager != null && IDUtils.isNotNull(spreadManager.getReportProcessId())){
            // Earlier selections are restored per report process, keyed by the process id followed
            // by filterMemberCache.
            String filterMemberCacheStr = pageCache.get(spreadManager.getReportProcessId() + filterMemberCache);
            if(StringUtils.isNotEmpty(filterMemberCacheStr)){
                historySelectMap = (Map<String, List<MemberCondition>>)ObjectSerialUtil.deSerializedBytes(filterMemberCacheStr);
            }
        }

        for (int i = 0; i < filterDims.size(); i++) {
            String dimKey = filterDims.get(i);
            Dimension dimension = modelCacheHelper.getDimension(dimKey);
            if(i >= filterKeys.length){
                break;
            }
            String filterKey = filterKeys[i];
            TextEdit textEdit = view.getControl(filterKey);
            if(textEdit == null){
                continue;
            }
            List<MemberCondition> conditionList = historySelectMap.get(dimKey);
            if(CollectionUtils.isNotEmpty(conditionList)){
                // A restored selection is shown as display text; without one the control is
                // cleared.
                view.getModel().setValue(filterKey, buildFilterMemShowname(conditionList));
            }else{
                view.getModel().setValue(filterKey,"");
            }
            textEdit.setCaption(new LocaleString(dimension.getName()));//筛选控件的多语言
            filterToDimMap.put(filterKey, dimension.getNumber());
            visalbeFilter.add(filterKey);
            view.updateView(dimKey);
        }
        if(CollectionUtils.isNotEmpty(visalbeFilter)){
            view.setVisible(true, visalbeFilter.toArray(new String[0]));
            pageCache.put(filterToDimCache, ObjectSerialUtil.toByteSerialized(filterToDimMap));
        }else{
            pageCache.remove(filterToDimCache);
        }
        pageCache.remove("initFilterChange");
    }

    /**
     * Joins the conditions with semicolons, each shown as its name followed by its range name
     * unless the range is VALUE_10, e.g. A at VALUE_10 and B at another range R give "A;B"
     * followed by R's name. A range that is not an integer string makes parseInt throw
     * NumberFormatException.
     */
    private String buildFilterMemShowname(List<MemberCondition> returnData){
        List<String> list = new ArrayList<>(returnData.size());
        for(MemberCondition memberCondition : returnData){
            String name = memberCondition.getName();
            int scope = Integer.parseInt(memberCondition.getRange());
            String showtext;
            if(RangeEnum.getRangeByVal(scope) == RangeEnum.VALUE_10){
                showtext = name;
            }else{
                showtext = name + RangeEnum.getRangeByVal(scope).getName();
            }
            list.add(showtext);
        }
        return String.join(";", list);
    }



}
