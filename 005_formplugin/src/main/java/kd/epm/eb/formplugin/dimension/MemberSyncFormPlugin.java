/*
 * Lets the user pick a dimension and a set of its views, then rebuilds each chosen view's members
 * from its parent view, one view at a time. After confirmation, the chosen view ids are stored as
 * a JSON list in the page cache, and the model fields total, sync and msg track the run.
 * syncMember rebuilds one view, then opens eb_organizationview for it in its own container. The
 * close callback of that page, or a failure inside syncMember, adds one to sync and starts the
 * next view. onProgress turns sync/total into the progress bar and reports the collected failure
 * text once every view has been counted.
 */
package kd.epm.eb.formplugin.dimension;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 成员同步（组织视图成员同步）
 */
public class MemberSyncFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ProgresssListener {
    private final static Log log = LogFactory.getLog(MemberSyncFormPlugin.class);

    /**
     * Filled on first use by getIModelCacheHelper and kept for this plugin instance; some methods
     * below call ModelCacheContext directly instead.
     */
    private IModelCacheHelper modelCacheHelper;
    /**
     * Resolved once by getDimensionId; later calls return the first resolved id.
     */
    private Long dimensionId;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The views F7 needs this listener so its list can be filtered by model, dimension and
        // source in beforeF7Select.
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("views");
        basedataEdit.addBeforeF7SelectListener(this);
        this.addClickListeners("btnok");

        // The progress listener makes the bar poll onProgress, which reads the sync and total
        // fields kept by the callbacks below.
        ProgressBar progressBar = (ProgressBar) this.getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    /**
     * Fills the dimension combo from the model cache and applies the dimension and view passed in
     * by the caller. Any failure is logged with its stack trace and rethrown as a KDBizException
     * carrying only the message.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            super.afterCreateNewData(e);
            Long modelId = this.getModelId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
            ComboEdit comboEdit1 = (ComboEdit) this.getControl("dimension");
            List<ComboItem> itemList = new ArrayList<>(10);
            boolean modelByNewEB = modelCacheHelper.getModelobj().isModelByNewEB();
            for (Dimension dimension : dimensionList) {
                String dimensionNumber = dimension.getNumber();
                // The Entity dimension is always offered; any other dimension only when it is not
                // preset and the model is not a new EB model. For example, a preset dimension is
                // skipped, and so is a non-preset one when modelByNewEB is true.
                if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)
                        || !(dimension.isPreset() || modelByNewEB)) {
                    ComboItem item = new ComboItem(new LocaleString(dimension.getName()), dimensionNumber);
                    itemList.add(item);
                }
            }
            comboEdit1.setComboItems(itemList);

            // The caller's dimension is preselected only if it exists in the model and passes the
            // same filter as the combo items, so the field never holds a value the combo does not
            // list.
            String dimensionNumber = (String) this.getView().getFormShowParameter().getCustomParam("dimension");
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
            if (dimension == null) {
                return;
            }
            if (!SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)
                    && (dimension.isPreset() || modelByNewEB)) {
                return;
            }

            this.getModel().setValue("dimension", dimensionNumber);
            // A passed view becomes the single selected entry of the multi-select views field.
            Long view = (Long) this.getView().getFormShowParameter().getCustomParams().get("view");
            if (view != null) {
                this.getModel().setValue("views", new Long[]{view});
            }
        } catch (Exception ex) {
            log.error(CommonServiceHelper.getStackTraceStr(ex));
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Reads the model id from the custom parameter "model"; every model lookup in this plugin
     * depends on it.
     */
    @Override
    public Long getModelId() {
        return (Long) this.getView().getFormShowParameter().getCustomParams().get("model");
    }

    /**
     * Lazily creates the model cache helper for the current model and reuses it on later calls.
     */
    @Override
    public IModelCacheHelper getIModelCacheHelper() {
        if (this.modelCacheHelper == null) {
            this.modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        }
        return this.modelCacheHelper;
    }

    /**
     * Limits the views F7 to views of the current model and selected dimension with source "0".
     * The F7 is refused while no dimension is chosen.
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        try {

            IDataEntityProperty property = beforeF7SelectEvent.getProperty();
            if (property == null) {
                return;
            }
            String propertyKey = property.getName();
            if (!"views".equals(propertyKey)) {
                return;
            }
            // Filters added to this list narrow the records the F7 list shows.
            ListShowParameter showP = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qs = showP.getListFilterParameter().getQFilters();
            Long modelId = this.getModelId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            String dimensionNumber = (String) this.getModel().getValue("dimension");
            if (StringUtils.isEmpty(dimensionNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择同步维度", "MemberSyncFormPlugin_1", "epm-eb-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
            // If the dimension number is not found in the cache, no filter is added and the list
            // opens unfiltered.
            if (dimension != null) {
                qs.add(new QFilter("model", "=", modelId));
                qs.add(new QFilter("dimension", "=", dimension.getId()));
                qs.add(new QFilter("source", "=", "0"));
            }
        } catch (Exception ex) {
            log.error(CommonServiceHelper.getStackTraceStr(ex));
            throw new KDBizException(ex.getMessage());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("dimension".equals(name)) {
            // The views selection is cleared because the views were filtered by the previous
            // dimension.
            this.getModel().setValue("views", null);
        }
    }

    /**
     * Only btnok is handled here. It checks that a dimension and at least one view are chosen,
     * then asks for confirmation; the sync itself starts in confirmCallBack.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        try {
            Control control = ((Control) evt.getSource());
            String key = control.getKey();
            if (!"btnok".equals(key)) {
                return;
            }
            String dimension = (String) this.getModel().getValue("dimension");
            if (StringUtils.isEmpty(dimension)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择同步维度", "MemberSyncFormPlugin_1", "epm-eb-formplugin"));
                return;
            }
            DynamicObjectCollection views = (DynamicObjectCollection) this.getModel().getValue("views");
            if (!views.isEmpty()) {
                // The callback id "btnok" is what confirmCallBack matches to start the sync.
                ConfirmCallBackListener callBack = new ConfirmCallBackListener("btnok", this);
                this.getView().showConfirm(ResManager.loadKDString("继续操作将导致所选视图按其上级视图同步，此操作不可撤销，是否继续操作？",
                        "MemberSyncFormPlugin_3", "epm-eb-formplugin"), MessageBoxOptions.YesNo, callBack);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择同步视图范围", "MemberSyncFormPlugin_2", "epm-eb-formplugin"));
            }
        } catch (Exception ex) {
            log.error(CommonServiceHelper.getStackTraceStr(ex));
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * On Yes, starts the chained sync. It resets the counters, orders the view ids, caches them
     * and rebuilds the first view.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        try {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            if ("btnok".equals(callBackId)) {
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    writeLog(ResManager.loadKDString("执行", "MemberSyncFormPlugin_6", "epm-eb-formplugin"),
                            ResManager.loadKDString("开始执行成员同步", "MemberSyncFormPlugin_7", "epm-eb-formplugin"));

                    DynamicObjectCollection views = (DynamicObjectCollection) this.getModel().getValue("views");
                    // total counts every selected view, while viewIds below keeps only views whose
                    // usage is "0" or "1"; onProgress divides sync by this total.
                    int total = views.size();
                    this.getModel().setValue("total", total);
                    this.getModel().setValue("sync", 0);
                    this.getModel().setValue("msg", "");

                    // Views with usage "0" are queued before views with usage "1". For example, a
                    // selection of usages [1, 0, 1] runs as [0, 1, 1], in their original order
                    // within each group.
                    List<Long> viewIds = new ArrayList<>(views.size());
                    for (final DynamicObject view : views) {
                        if(StringUtils.equals("0", view.getString("fbasedataid.usage"))) {
                            viewIds.add(view.getLong("fbasedataid_id"));
                        }
                    }
                    for (final DynamicObject view : views) {
                        if(StringUtils.equals("1", view.getString("fbasedataid.usage"))) {
                            viewIds.add(view.getLong("fbasedataid_id"));
                        }
                    }
                    // The queue is kept in the page cache as JSON so that closedCallBack and the
                    // error path of syncMember can read it on later requests.
                    getView().getPageCache().put("viewIds", JSON.toJSONString(viewIds));
                    ProgressBar progressBar = (ProgressBar) this.getControl("progressbarap");
                    progressBar.start();
                    progressBar.setPercent(0, "0%");
                    // Only the first view is started here; each later view is started by
                    // closedCallBack or by syncMember's error path.
                    syncMember(viewIds.get(0));
                    // Both buttons stay disabled during the run; onProgress enables only btncancel
                    // again when the run reaches 100%.
                    this.getView().setEnable(false, "btnok", "btncancel");
                }
            }
        } catch (Exception ex) {
            log.error(CommonServiceHelper.getStackTraceStr(ex));
            throw new KDBizException(ex.getMessage());
        }
    }


    /**
     * Looks up the id of the selected dimension through the cached model helper. It stays null
     * while no dimension is chosen or the number is unknown.
     */
    public Long getDimensionId() {
        if (dimensionId == null) {
            String dimensionNumber = (String) getModel().getValue("dimension");
            Dimension dimension = this.getIModelCacheHelper().getDimension(dimensionNumber);
            if (dimension != null) {
                dimensionId = dimension.getId();
            }
        }
        return dimensionId;
    }

    /**
     * Rebuilds the members of one view from its parent view. It keeps selected rows, deletes the
     * rest, and recreates the parent view's children under the kept rows. It then writes the new
     * and moved rows and removes virtual members left without children.
     */
    private void analyzeSyncParentMember(Long viewId) {
        DynamicObject dimensionView = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
        // Views with usage "0" are left unchanged; only usage "1" views are rebuilt from their
        // parent view.
        if ("0".equals(dimensionView.getString("usage"))) {
            return;
        }
        Long modelId = dimensionView.getLong("model_id");
        Long dimensionId = dimensionView.getLong("dimension_id");
        // The dimension used to look up parent-view members comes from the form field, while
        // dimensionId for new rows comes from the view record.
        String dimensionNumber = (String) getModel().getValue("dimension");
        Long userId = UserUtils.getUserId();
        Date dateTime = TimeServiceHelper.now();
        long parentViewId = dimensionView.getLong("parent_id");
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);

        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("view", "=", viewId);
        // Rows come back ordered by dseq, so the map below and existMemberMap keep that order.
        DynamicObjectCollection members = QueryServiceHelper.query("eb_viewmember",
                "id,number,longnumber,level,isleaf,membersource,parent,parent.membersource, dseq",
                qFilter.toArray(), "dseq");
        Set<Long> deleteIds = new LinkedHashSet<>();
        Set<Long> virtualIds = new LinkedHashSet<>();
        Set<Long> virParentIds = new LinkedHashSet<>();
        Map<String, DynamicObject> existMemberMap = new LinkedHashMap<>();
        Map<Long, DynamicObject> memberMap = new LinkedHashMap<>();
        // memberMap indexes every row by id so getAllParentIds can walk parent links without
        // further queries; membersource "1" marks the virtual members.
        for (DynamicObject member : members) {
            memberMap.put(member.getLong("id"), member);
            if (StringUtils.equals("1", member.getString("membersource"))) {
                virtualIds.add(member.getLong("id"));
            }
        }
        // virParentIds collects every ancestor of a virtual member, so that the classification
        // below never deletes a path leading to a virtual member.
        if(!virtualIds.isEmpty()) {
            for (Long virtualId : virtualIds) {
                virParentIds.addAll(getAllParentIds(virtualId, memberMap ));
            }
        }
        // Each row is skipped, kept (put in existMemberMap by number) or deleted. Skipped rows are
        // neither in the map nor deleted, so level 1 rows and virtual rows stay as they are.
        for (DynamicObject member : members) {
            int level = member.getInt("level");
            Long memberId = member.getLong("id");
            String memberNumber = member.getString("number");
            if (level == 1 || StringUtils.equals("1", member.getString("membersource"))) {
                continue;
            } else if (level == 2 || "1".equals(member.getString("parent.membersource"))) {
                Member parentViewMember = dimension.getMember(parentViewId, memberNumber);
                if (parentViewMember != null) {
                    existMemberMap.put(memberNumber, member);
                } else if(virParentIds.contains(memberId)){
                    existMemberMap.put(memberNumber, member);
                } else {
                    deleteIds.add(memberId);
                }
            } else if (virParentIds.contains(memberId)){
                existMemberMap.put(memberNumber, member);
            } else {
                deleteIds.add(memberId);
            }
        }
        // Snapshot of the numbers kept from the old view. The save below writes only entries added
        // after this point; rows that were kept but re-parented by buildViewMember are written to
        // their stored view members after it.
        Set<String> existMemberSet = new HashSet<>(existMemberMap.keySet());
        // Only kept numbers that also exist in the parent view have their subtrees rebuilt from
        // it. Kept rows held only for a virtual descendant get no new children here.
        for (String _memberNumber : existMemberSet) {
            DynamicObject memberDy = existMemberMap.get(_memberNumber);
            Member parentViewMember = dimension.getMember(parentViewId, _memberNumber);
            if(parentViewMember != null) {
                // Children are taken in their sorted order at this level, while buildViewMember
                // walks deeper levels with getChildren.
                List<Member> children = parentViewMember.getChildrenBySort();
                int level = memberDy.getInt("level");
                int dseq = memberDy.getInt("dseq");
                // dseq++ passes the current value and then increments, and buildViewMember
                // pre-increments its own copy. With dseq 5 and three children, the children get 6,
                // 7 and 8; grandchildren count on from their parent's value, so their numbers are
                // distinct among siblings but can repeat across branches.
                for (Member child : children) {
                    buildViewMember(child, modelId, dimensionId, viewId, level + 1, memberDy,
                            existMemberMap, dseq++, userId, dateTime);
                }
            }
        }
        // Deleted ids never appear in existMemberMap, so a deleted number reached again by
        // buildViewMember gets a new row with a new id.
        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete("eb_viewmember", new QFilter[]{new QFilter("id", "in", deleteIds)});
        }
        // The entries that are not in the snapshot are the rows created by buildViewMember, saved
        // as new view members.
        SaveServiceHelper.save(existMemberMap.entrySet().stream()
                .filter(e -> !existMemberSet.contains(e.getKey()))
                .map(Map.Entry::getValue).toArray(DynamicObject[]::new));
        // The kept members are query rows: the parent, long number, level and leaf flag that
        // buildViewMember gave them are written to their stored view members.
        DynamicObject[] keptMembers = BusinessDataServiceHelper.load("eb_viewmember", "parent,longnumber,level,isleaf",
                new QFilter[]{new QFilter("view", "=", viewId), new QFilter("number", "in", existMemberSet)});
        for (DynamicObject keptMember : keptMembers) {
            // memberMap holds the same objects that existMemberMap holds for kept rows, so it
            // carries the values buildViewMember gave them.
            DynamicObject memberDy = memberMap.get(keptMember.getLong("id"));
            keptMember.set("parent", memberDy.get("parent"));
            keptMember.set("longnumber", memberDy.getString("longnumber"));
            keptMember.set("level", memberDy.getInt("level"));
            keptMember.set("isleaf", memberDy.get("isleaf"));
        }
        SaveServiceHelper.save(keptMembers);
        // The two sets are reused for the second pass, which removes virtual members that no
        // longer have children.
        virtualIds.clear();
        virParentIds.clear();
        //判断虚拟成员是否还有子级
        SqlBuilder sql = new SqlBuilder();
        // Selects virtual members of this view whose id is not the parent id of any row in the
        // same view, that is, virtual members left without children after the rebuild.
        sql.append("select fid, fparentid from t_eb_viewmember where fmodelid = ? and fviewid = ? and fmembersource = ?",
                new Object[]{modelId, viewId, '1'});
        sql.append(" and fid not in (select fparentid from t_eb_viewmember where fmodelid = ? and fviewid = ?)",
                new Object[]{modelId, viewId});
        try (DataSet ds = DB.queryDataSet("queryParent", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    virtualIds.add(row.getLong("fid"));
                    virParentIds.add(row.getLong("fparentid"));
                }
            }
        }
        // The childless virtual members are deleted; their parents' leaf flags are then
        // recalculated from the remaining rows.
        if (!virtualIds.isEmpty()) {
            DeleteServiceHelper.delete("eb_viewmember", new QFilter[]{new QFilter("id", "in", virtualIds)});
        }
        DimensionServiceHelper.updateIsLeafByParentId(virParentIds.toArray(new Long[0]), modelId, dimensionId,
                "eb_viewmember");
    }

    /**
     * Returns the ancestor ids of a member, nearest first, by following parent links in memberMap;
     * the member itself is not included. For a virtual V under B under level 1 A, the walk adds B,
     * A and A's parent 0, and 0 is removed, giving {B, A}.
     */
    private Set<Long> getAllParentIds(Long memberId, Map<Long, DynamicObject> memberMap) {
        if (IDUtils.isNull(memberId)) {
            return Collections.emptySet();
        }
        Set<Long> allParentIds = new LinkedHashSet<>();
        getAllParentIds(memberId, allParentIds, memberMap);
        // Level 1 rows carry parent 0, which the walk adds before stopping, so it is removed here.
        allParentIds.remove(0L);
        return allParentIds;
    }

    /**
     * Adds the parent of memberId and recurses on it. It stops at a null id or at an id with no
     * row in memberMap.
     */
    private void getAllParentIds(Long memberId, Set<Long> allParentIds, Map<Long, DynamicObject> memberMap) {
        if (IDUtils.isNull(memberId)) {
            return;
        }
        DynamicObject parent = memberMap.get(memberId);
        if(parent != null) {
            Long parentId = parent.getLong("parent");
            allParentIds.add(parentId);
            getAllParentIds(parentId, allParentIds, memberMap);
        }
    }


    /**
     * Places one parent-view member under the given parent row, creating a view member if its
     * number is not in existMemberMap, then recurses into its children. existMemberMap is updated
     * as it goes, so a number met twice reuses one object and ends up under the last parent
     * visited.
     */
    public void buildViewMember(Member child, Long modelId, Long dimensionId, Long viewId, int level, DynamicObject parent, Map<String, DynamicObject> existMemberMap, Integer dseq, Long userId, Date dateTime) {
        // Members whose number ends with "._inv" are not copied, and neither are their subtrees.
        if (child.getNumber().endsWith("._inv")) {
            return;
        }
        // Whatever parent receives a child is marked non-leaf; for kept query rows this flag is
        // later copied to the stored row.
        parent.set("isleaf", '0');

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        // Lookup is by number only, so a kept row of this view is moved under the new parent
        // instead of being duplicated.
        DynamicObject memberDy = existMemberMap.get(child.getNumber());
        if (memberDy == null) {
            DynamicObject viewMember = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
            viewMember.set("id", GlobalIdUtil.genGlobalLongId());
            viewMember.set("membersource", "0");
            viewMember.set("number", child.getNumber());
            // The long number is the parent's long number, then '!', then the child number; with
            // parent "A!B" and child "C" it is "A!B!C".
            viewMember.set("longnumber", parent.getString("longnumber") + '!' + child.getNumber());
            viewMember.set("name", child.getName());
            viewMember.set("level", level);
            viewMember.set("parent", parent.getLong("id"));
            viewMember.set("view", viewId);
            viewMember.set("model", modelId);
            viewMember.set("dimension", dimensionId);
            viewMember.set("enable", child.isEnable() ? "1" : "0");
            viewMember.set("disable", child.isDisable());
            viewMember.set("status", "C");
            viewMember.set("modifier", userId);
            viewMember.set("modifydate", dateTime);
            viewMember.set("status", "C");
            viewMember.set("simplename", child.getSimpleName());
            // The pre-increment gives this row dseq + 1; the caller passed its own value before
            // increasing it.
            viewMember.set("dseq", ++dseq);
            // A new row starts as a leaf, and it becomes non-leaf when one of its children is
            // placed under it.
            viewMember.set("isleaf", '1');
            // memberid and aggoprt are copied from the model-level member with the same dimension
            // and number; they stay unset if the cache has no such member.
            Member member = modelCacheHelper.getMember(child.getDimension().getNumber(), child.getNumber());
            if(member != null) {
                viewMember.set("memberid", member.getId());
                viewMember.set("aggoprt", member.getAggType());
            }
            // Registering the new row lets the save in analyzeSyncParentMember pick it up as a new
            // entry and lets its children find it as parent.
            existMemberMap.put(child.getNumber(), viewMember);

            memberDy = viewMember;
        } else {
            // A kept row keeps its id, name and dseq; only its position in the tree is changed.
            memberDy.set("longnumber", parent.getString("longnumber") + '!' + child.getNumber());
            memberDy.set("parent", parent.getLong("id"));
            memberDy.set("level", level);
        }

        if (!child.isLeaf()) {
            // Recursion continues under memberDy, so the children hang under the new or moved row,
            // one level deeper.
            List<Member> children = child.getChildren();
            for (Member child1 : children) {
                buildViewMember(child1, modelId, dimensionId, viewId, level + 1, memberDy, existMemberMap, dseq++, userId, dateTime);
            }
        }

    }

    /**
     * Rebuilds one view's members, then opens eb_organizationview inside a fresh container keyed
     * by the view id, so each view gets its own page and slot. Errors are logged and recorded,
     * and the chain moves on to the next view.
     */
    private void syncMember(Long viewId) {
        try {
            // The rebuild runs before the page is opened, so a failure here skips opening the page
            // and goes to the error path.
            analyzeSyncParentMember(viewId);

            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            String dimensionNumber = (String) this.getModel().getValue("dimension");
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
            // A flex panel keyed by "incontainer" plus the view id is added to the incontainer
            // container and then used as the target of the page opened below.
            FlexPanelAp flex = new FlexPanelAp();
            flex.setKey("incontainer" + viewId);
            Container container = (Container) getView().getControl("incontainer");
            container.addControls(Collections.singletonList(flex.createControl()));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_organizationview");
            // The page id combines the form id, this page's id and the view id, so the pages of
            // different views do not collide.
            showParameter.setPageId(showParameter.getFormId() + "_" + getView().getPageId() + viewId);
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("model", getModelId());
            showParameter.setCustomParam("dimensionId", dimension.getId());
            showParameter.setCustomParam("viewId", viewId);
            showParameter.setCustomParam("memberSync", "1");

            // Closing the opened page calls closedCallBack with action "memberSync", which
            // advances the chain.
            CloseCallBack callBack = new CloseCallBack(this, "memberSync");
            showParameter.setCloseCallBack(callBack);
            showParameter.setCustomParam("analyzeByViewId", viewId);
            showParameter.getOpenStyle().setTargetKey("incontainer" + viewId);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.setSendToClient(true);
            getView().showForm(showParameter);
        } catch (Exception ex) {
            log.error(CommonServiceHelper.getStackTraceStr(ex));
            // The failure text is appended to msg only if the result stays under 2000 characters;
            // otherwise this message is dropped and the earlier text is kept.
            String msg = (String) getModel().getValue("msg") + ex.getMessage() + "\n";
            if (msg.length() < 2000) {
                getModel().setValue("msg", msg);
            }
            // A failed view still counts as processed: sync grows by one and the next queued view
            // is started directly. Repeated failures therefore recurse through this method.
            String viewIdsStr = getView().getPageCache().get("viewIds");
            if (viewIdsStr != null) {
                List<Long> viewIds = JSONArray.parseArray(viewIdsStr, Long.class);
                int sync = (Integer) this.getModel().getValue("sync") + 1;
                this.getModel().setValue("sync", sync);
                if (sync < viewIds.size()) {
                    syncMember(viewIds.get(sync));
                }
            }
        }
    }

    /**
     * Handles the close of a view page. It records its failure message, counts the view as done
     * and starts the next one.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        try {
            if ("memberSync".equals(actionId)) {
                Object returnData = closedCallBackEvent.getReturnData();
                // The returned map carries a Boolean "state" and a "msg"; the text is added only
                // when state is false, under the same 2000-character limit as syncMember.
                if (returnData instanceof Map) {
                    Map<String, Object> returnMap = (Map<String, Object>) returnData;
                    Boolean state = (Boolean) returnMap.get("state");
                    if (!state) {
                        String msg = (String) getModel().getValue("msg");
                        msg += returnMap.get("msg") + "\n";
                        if (msg.length() < 2000) {
                            getModel().setValue("msg", msg);
                        }
                    }
                }
                
                // The chain advances whether or not data was returned; once sync reaches the queue
                // size, no further view is started and onProgress reports completion.
                String viewIdsStr = getView().getPageCache().get("viewIds");
                if(viewIdsStr != null) {
                    List<Long> viewIds = JSONArray.parseArray(viewIdsStr, Long.class);
                    int sync = (Integer) this.getModel().getValue("sync");
                    sync++;
                    this.getModel().setValue("sync", sync);
                    if (sync < viewIds.size()) {
                        syncMember(viewIds.get(sync));
                    }
                }
            }
        } catch (Exception ex) {
            log.error(CommonServiceHelper.getStackTraceStr(ex));
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Called by the progress bar while it runs; it derives the percentage from the sync and total
     * fields and finishes the run at 100.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        int total = (Integer) this.getModel().getValue("total");
        int sync = (Integer) this.getModel().getValue("sync");
        // Integer division truncates: with total 3, sync 1 gives 33, sync 2 gives 66 and sync 3
        // gives 100. Only an exact 100 takes the completion branch.
        int progress = sync * 100 / total;
        progressEvent.setProgress(progress);
        ProgressBar progressBar = (ProgressBar) this.getControl("progressbarap");
        if(progress == 100) {
            progressBar.setPercent(progress, ResManager.loadKDString("同步完成", "MemberSyncFormPlugin_4", "epm-eb-formplugin"));
            progressBar.stop();
            // Only btncancel is enabled again; btnok stays disabled after the run.
            this.getView().setEnable(true, "btncancel");
            String msg = (String) this.getModel().getValue("msg");
            // msg holds one line per failed view, so any text means at least one view failed and
            // the summary is shown with those lines.
            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showMessage(
                        ResManager.loadKDString("同步完成，存在以下视图同步失败，可进入相应视图编辑页面查看详情",
                                "MemberSyncFormPlugin_5", "epm-eb-formplugin"),
                        msg,
                        MessageTypes.Default);
            }
        } else {
            progressBar.setPercent(progress, progress + "%");
        }
    }
}
