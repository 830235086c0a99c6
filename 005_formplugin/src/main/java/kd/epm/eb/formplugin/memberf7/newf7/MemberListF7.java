/*
 * Runs a member-picker dialog that shows one of three views: a plain member list ("billlistap"),
 * an analysis-member list ("viewmembers") over eb_viewmember, or a variable grid ("entryentity")
 * over eb_periodvariable. The picker parameter is read from the page cache and shared by every
 * handler through getF7Parameter. A tree click stores the node id in the page cache, and
 * setFilter, refreshVars, search and the children checkbox all read it back. Submit returns the
 * selection ids held in the page cache. Enable/disable mode instead rewrites disable flags in the
 * database, invalidates the model cache and closes. The analysis list's page size is saved into
 * user config when the page is released.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.BillList;
import kd.bos.list.ComboListColumn;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.MemberF7Utils;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractListF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.IF7Base;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;
import kd.epm.eb.formplugin.memberf7.newf7.face.ITreeCache;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class MemberListF7 extends AbstractListF7 implements IMemberF7Parameter, ITreeCache, ISelectedF7Cache, IF7Base {

    /**
     * member f7参数
     */
    private MemberF7Parameter f7Parameter = null;

    /**
     * Keeps the parameter in a field across events. If the page cache holds a version that differs
     * from the held parameter's version, the field is dropped and reloaded from the page cache. A
     * missing cache entry falls back to an empty parameter. Example: held version 5 and cached "6"
     * gives a reload, while equal versions or no cached version keep the held object.
     */
    public MemberF7Parameter getF7Parameter() {
        //版本不同需要重新获取参数
        if (f7Parameter != null) {
            String version = getF7ParamVersion(this.getPageCache());
            // Long.valueOf throws NumberFormatException if the cached version text is not a
            // number.
            if (version != null && Long.valueOf(version).compareTo(f7Parameter.getVersion()) != 0) {
                f7Parameter = null;
            }
        }
        if (f7Parameter == null) {
            f7Parameter = getF7FromCache(this.getPageCache());
            if (f7Parameter == null) {
                f7Parameter = new MemberF7Parameter();
            }
            // Every fresh or reloaded parameter, the empty default included, passes check() and
            // loadData() before any caller sees it.
            f7Parameter.check();
            f7Parameter.loadData();
        }
        return f7Parameter;
    }


    /**
     * 模型缓存接口
     */
    private IModelCacheHelper modelCacheHelper = null;

    /**
     * Holds one helper per plugin instance. modelId is used only when no helper is held yet or
     * reBuilder is true, so a later call with another model id still gets the held helper unless
     * reBuilder is set.
     */
    @Override
    public IModelCacheHelper getModelCache(@NotNull Long modelId, boolean reBuilder) {
        if (modelCacheHelper == null || reBuilder) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return this.modelCacheHelper;
    }

    /**
     * Runs before data binding. It points both lists at their entity and sort order, and turns the
     * analysis list into a lookup over eb_viewmember in view mode. It also sets the analysis
     * list's page size and the caption.
     */
    @Override
    public void initialize() {
        super.initialize();
        //读取参数
        f7Parameter = loadF7Parameter(getView(), this.getPageCache());
        BillList _baseList = this.getControl("billlistap");
        if (_baseList != null && f7Parameter != null) {
            _baseList.setEntityId(f7Parameter.baseEntityNumber());
            _baseList.setOrderBy(f7Parameter.orderBy());
        }
        BillList _viewList = this.getControl("viewmembers");
        if (_viewList != null && f7Parameter != null) {
            if (f7Parameter.isView()) {
                _viewList.getContext().setBillFormId("eb_viewmember");
                _viewList.getContext().setLookup(true);
                _viewList.getContext().setBillListId(_viewList.getKey());
                if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
                    _viewList.getContext().setIsolationOrg(((ListShowParameter) this.getView().getFormShowParameter()).isIsolationOrg());
                }
            }
            _viewList.setOrderBy(f7Parameter.orderBy());
            if (f7Parameter.isView()) {
                // Preselects rows only in view mode, because only the analysis list is shown then.
                _viewList.putSelectedRows(f7Parameter.selectedListRows());
            }
            // pageRelease writes this config. Without a stored config the analysis list pages at
            // 1000 rows.
            ListUserConfig listUserConfig = ListUserConfig.retrieve("eb_viewmember");
            if (listUserConfig != null) {
                _viewList.setPageRow(listUserConfig.getPageRows());
            } else {
                _viewList.setPageRow(1000);
            }
        }
        Label caption = this.getControl("caption");
        if (caption != null && f7Parameter != null) {
            caption.setText(ResManager.loadResFormat("%1维度成员", "MemberListF7_3", "epm-eb-formplugin", f7Parameter.getDimensionName()));
        }
    }

    /**
     * Copies the parameter into the controls. The member list gets the parameter filter only
     * outside view mode, and the analysis list only inside it, so only the list that will be shown
     * starts filtered. An existing user filter on either list is kept.
     */
    @Override
    protected void initData() {
        MemberF7Parameter _f7Param = getF7Parameter();
        this.getModel().setValue("cbchildren", _f7Param.isIncludeChildren());
        BillList list = this.getControl("billlistap");
        if (list != null) {
            //是否多选
            list.setMulti(_f7Param.isMultiSelect());
            //设置实体类型
            list.setEntityId(_f7Param.baseEntityNumber());
            //设置条件,如果用户没有设置过滤就使用f7参数过滤
            if (list.getQueryFilterParameter().getQFilters().isEmpty() && !_f7Param.isView()) {
                list.setFilter(_f7Param.listFilter().toFilter());
            }
            list.setOrderBy(_f7Param.orderBy());
        }
        list = this.getControl("viewmembers");
        if (list != null) {
            list.setMulti(_f7Param.isMultiSelect());
            //设置条件,如果用户没有设置过滤就使用f7参数过滤
            if (list.getQueryFilterParameter().getQFilters().isEmpty() && _f7Param.isView()) {
                list.setFilter(_f7Param.listFilter().toFilter());
            }
            list.setOrderBy(_f7Param.orderBy());
        }
        //根据是否多选选择单选、多选
        final Map<String, Object> isMul = new HashMap<>();
        isMul.put("ismul", _f7Param.isMultiSelect());
        this.getView().updateControlMetadata("entryentity", isMul);
    }

    @Override
    protected void initUI(final EventObject e) {

    }

    /**
     * The children checkbox is visible and enabled only when the parameter allows it. Aggregation
     * controls are hidden when the dimension has metrics. Exactly one list is then shown, chosen
     * by view mode.
     */
    @Override
    protected void showUI() {
        final MemberF7Parameter _f7Param = getF7Parameter();
        this.getView().setFormTitle(new LocaleString(ResManager.loadResFormat("%1维度成员列表", "MemberListF7_0", "epm-eb-formplugin", _f7Param.getDimensionName())));
        this.getView().setVisible(_f7Param.isShowChildren(), "cbchildren");
        this.getView().setEnable(_f7Param.isShowChildren(), "cbchildren");
        if (_f7Param.hasMetric()) {
            this.getView().setVisible(false, "aggoprt", "aggoprt1");
        }
        //是否展示分析成员
        if (_f7Param.isView()) {
            this.showViewMember();
        } else {
            showMembers();
        }
    }

    /**
     * Adds optional columns on top of the base ones. In view mode a memberid column is added so
     * beforePackageData can swap each row's id for the member id.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        MemberF7Parameter _f7Param = getF7Parameter();
        if (_f7Param.isView()) {
            //加上这个memberid主要查询到分析成员，分析成员ID = 成员ID
            final IListColumn column = createListColumn("memberid", "memberid");
            // Gets visibility 0, while setCommonColumn gives other columns 11.
            column.setVisible(0);
            args.addListColumn(column);
        }
        //长名称
        if (_f7Param.showLongName()) {
            // The "lna" column is dynamic text: its cell value is filled row by row in
            // packageData, not read from a field.
            final IListColumn column = createDynamicColumn("lna", ResManager.loadKDString("长名称", "MemberListF7_6", "epm-eb-formplugin"), "200px");
            column.setTextAlign("leaf");
            args.addListColumn(column);
        }
        //简称
        if (_f7Param.showSimpleName()) {
            final IListColumn column = createListColumn("simplename", ResManager.loadKDString("简称", "MemberListF7_2", "epm-eb-formplugin"));
            args.addListColumn(column);
        }
        //是否展示借贷方向
        if (_f7Param.showDebitAndCredit()) {
            final IListColumn column = createComboColumn("drcrdirect", ResManager.loadKDString("借贷方向", "MemberListF7_1", "epm-eb-formplugin"));
            args.addListColumn(column);
        }
        //是否展示聚合方式
        if (_f7Param.hasMetric()) {
            final IListColumn column = createComboColumn("isagg", ResManager.loadKDString("是否聚合", "MemberListF7_5", "epm-eb-formplugin"));
            args.addListColumn(column);
        }
    }

    /**
     * Same as the three-argument form with a default width of 120px.
     */
    protected DynamicTextListColumn createDynamicColumn(String fieldKey, String caption) {
        return this.createDynamicColumn(fieldKey, caption, "120px");
    }

    protected DynamicTextListColumn createDynamicColumn(@NotNull String fieldKey, @NotNull String caption, @NotNull String width) {
        DynamicTextListColumn column = new DynamicTextListColumn();
        // The format expression is the field key itself; packageData later matches this column by
        // the key "lna".
        column.setFormatExpression(fieldKey);
        setCommonColumn(column, fieldKey, caption, width);
        return column;
    }


    /**
     * Combo columns use the same common settings with a fixed 120px width.
     */
    protected ComboListColumn createComboColumn(@NotNull String fieldKey, @NotNull String caption) {
        ComboListColumn column = new ComboListColumn();
        setCommonColumn(column, fieldKey, caption, "120px");
        return column;
    }

    protected ListColumn createListColumn(@NotNull String fieldKey, @NotNull String caption) {
        ListColumn column = new ListColumn();
        setCommonColumn(column, fieldKey, caption, "120px");
        return column;
    }

    /**
     * Uses fieldKey as key, field name and list field key alike. It turns off ordering and
     * filtering from the column header and centres the text.
     */
    protected void setCommonColumn(@NotNull AbstractListColumn column, @NotNull String fieldKey, @NotNull String caption, @NotNull String width) {
        column.setKey(fieldKey);
        column.setFieldName(fieldKey);
        column.setListFieldKey(fieldKey);
        column.setColumnOrderAndFilter(false);
        column.setCaption(new LocaleString(caption));
        column.setWidth(new LocaleString(width));
        column.setTextAlign("center");
        column.setVisible(11);
    }

    /**
     * For pages of the eb_viewmember list, overwrites each row's id with its memberid. This makes
     * selection and returned ids refer to members, not analysis-member rows. Example: a row with
     * id 900 and memberid 42 is shown and selected as id 42. The memberid property is checked on
     * the first row only, and the check applies to the whole page.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        if (evt.getSource() instanceof ListModel) {
            ListModel listModel = (ListModel) evt.getSource();
            //如果是分析成员，修改成员的列表显示ID为分析成员ID,用于显示分析成员
            if ("eb_viewmember".equals(listModel.getEntityId())) {
                DynamicObjectCollection data = evt.getPageData();
                if (!data.isEmpty()) {
                    DynamicObject tmpObj = data.get(0);
                    if (tmpObj != null) {
                        if (tmpObj.getDataEntityType().getProperties().containsKey("memberid")) {
                            //修改ID字段为分析成员ID
                            for (DynamicObject _member : data) {
                                _member.set("id", _member.get("memberid"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the long-name column from the model cache. When the parameter has a view id, the row
     * number is first looked up among that view's members, then among the dimension's plain
     * members. If neither lookup finds a member, the cell keeps its incoming value. Cells with a
     * null format value are left untouched.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (e.getFormatValue() == null) {
            return;
        }
        //展示长名称
        if (e.getSource() instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc column = (DynamicTextColumnDesc) e.getSource();
            if ("lna".equals(column.getKey())) {
                MemberF7Parameter f7Param = this.getF7Parameter();
                //如果显示长名称，就从父ID中找到上级递归查找长名称
                if (f7Param.showLongName()) {
                    //从缓存中获取上级
                    IModelCacheHelper modelCacheHelper = getModelCache(f7Param.getModelId());
                    DynamicObject object = e.getRowData();
                    Member member = null;
                    //分析成员
                    if (IDUtils.isNotNull(f7Param.getViewId())) {
                        member = modelCacheHelper.getMember(f7Param.getDimensionNumber(), f7Param.getViewId(), object.getString("number"));
                    }
                    if (member == null) {
                        member = modelCacheHelper.getMember(f7Param.getDimensionNumber(), object.getString("number"));
                    }
                    if (member != null) {
                        // The long name is built from the member's parents, taken in order within
                        // the parameter's view.
                        e.setFormatValue(member.getLongName(modelCacheHelper.getParentsByOrder(f7Param.getViewId(), member, false)));
                    }
                }
            }
        }
    }

    /**
     * Reacts after the include-children checkbox changes. The shown member or analysis list is
     * refreshed only when the cached tree node is not a variable node. The variable grid is not
     * reloaded here.
     */
    @Override
    protected void propertyChanged_children(PropertyChangedArgs evt) {
        super.propertyChanged_children(evt);

        final String nodeId = getCacheNodeId(this.getPageCache());

        if (!this.hasVarType(IDUtils.toLong(nodeId))) {
            MemberF7Parameter _F7Param = getF7Parameter();
            if (_F7Param.isView()) {
                this.refreshViewList();
            } else {
                this.refreshList();
            }
        }
    }

    /**
     * Does anything only when the parameter is in enable or disable mode. It reads the selection
     * from the page cache and validates it. It then writes the disable flag to member rows,
     * analysis-member rows and, for the entity dimension, internal-company rows. Finally it bumps
     * the dimension version, drops the model cache, notifies the parent view and closes.
     */
    @Override
    protected void clickDisableOrEnable(final EventObject evt) {
        IFormView view = this.getView();
        MemberF7Parameter f7Param = this.getF7Parameter();

        Long modelId = f7Param.getModelId();
        String dimensionNumber = f7Param.getDimensionNumber();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimensionNumber);
        if (f7Param.isForEnable() || f7Param.isForDisable()) {
            List<String> numberNumbers = new ArrayList<>(16);
            Map<String, List<String>> selectData = getSelectedIdsFromCache(this.getPageCache());
            // An empty selection shows a tip and returns before anything is saved.
            if (selectData.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("请选择数据。", "OrganizationViewEditPlugin_53", "epm-eb-formplugin"));
                return;
            }
            // Selection keys are id strings; a non-numeric key makes parseLong throw.
            List<Long> ids = selectData.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
            List<Member> members = dimension.getMembers(ids);
            StringBuilder errorMsg = new StringBuilder();
            Set<Member> memberSet = new HashSet<>(members);
            boolean disable;
            // Enabling is refused when any selected member has a disabled parent that is not also
            // selected. Example: selecting only member 7 under disabled parent 3 lists 7's number
            // in the error. Selecting both 3 and 7 passes, and both are enabled.
            if (f7Param.isForEnable()) {
                disable = false;
                for (Member member : members) {
                    Member parent = modelCache.getMember(dimensionNumber, member.getParentId());
                    if (parent != null && parent.isDisable() && !ids.contains(parent.getId())) {
                        // Numbers are joined with commas, and the last one keeps its trailing
                        // comma in the message.
                        errorMsg.append(member.getNumber()).append(",");
                    }
                }
                if (StringUtils.isNotEmpty(errorMsg.toString())) {
                    view.showTipNotification(ResManager.loadResFormat("%1的上级成员为禁用状态，不允许启用。", "MemberListF7_6", "epm-eb-formplugin", errorMsg.toString()));
                    return;
                }
            } else {
                // Disabling spreads down the tree. Each non-leaf member adds the children returned
                // by getChildren(member, false), and ids is rebuilt from the whole set, so those
                // children are disabled with it. Enabling touches only the selected ids.
                disable = true;
                for (Member member : members) {
                    if (!member.isLeaf()) {
                        List<Member> children = modelCache.getChildren(member, false);
                        memberSet.addAll(children);
                    }
                }
                ids = memberSet.stream().map(BaseCache::getId).collect(Collectors.toList());
            }

            //更新字段
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and(new QFilter("id", "in", ids));
            String entityNumber = dimension.getMemberModel();
            DynamicObject[] dys = BusinessDataServiceHelper.load(entityNumber, "id,number,disable,disabledate,disabler", qFilter.toArray());
            for (DynamicObject dy : dys) {
                dy.set("disable", disable);
                // The disable date and disabler are stamped only when disabling; enabling leaves
                // them as they were.
                if (disable) {
                    dy.set("disabledate", TimeServiceHelper.now());
                    dy.set("disabler", UserUtils.getUserId());
                }
                // Collects the saved member numbers for the operation-log text.
                numberNumbers.add(dy.getString("number"));
            }
            SaveServiceHelper.save(dys);

            //分析成员
            QFilter qFilter1 = new QFilter("dimension", "=", dimension.getId());
            qFilter1.and(new QFilter("memberid", "in", ids));
            DynamicObject[] viewMembers = BusinessDataServiceHelper.load("eb_viewmember", "id,disable", qFilter1.toArray());
            for (DynamicObject dy : viewMembers) {
                dy.set("disable", disable);
            }
            SaveServiceHelper.save(viewMembers);

            //实体维度同步更新内部公司
            if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)) {
                List<String> numbers = memberSet.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                QFilter qFilter2 = new QFilter("model", "=", modelId);
                qFilter2.and(new QFilter("number", "in", numbers));

                DynamicObject[] icMembers = BusinessDataServiceHelper.load(SysDimensionEnum.InternalCompany.getMemberTreemodel(), "id,disable", qFilter2.toArray());
                for (DynamicObject dy : icMembers) {
                    dy.set("disable", disable);
                }
                SaveServiceHelper.save(icMembers);
            }

            // The dimension version is raised and the model's cache removed, so later reads
            // rebuild with the new flags.
            CubeUtils.updateDimensionVersion(modelId, dimension.getId());
            ModelCacheContext.removeModel(modelId);
            // The operation log and success notice need a parent view. The dialog closes in either
            // case.
            IFormView parentView = view.getParentView();
            if (parentView != null) {
                FormShowParameter formShowParameter = parentView.getFormShowParameter();
                String formId = formShowParameter.getFormId();
                String appId = formShowParameter.getAppId();

                String successMsg;
                String opName;
                String opDescription;
                if (f7Param.isForEnable()) {
                    successMsg = ResManager.loadKDString("启用成功。", "OrganizationViewEditPlugin_51", "epm-eb-formplugin");
                    opName = ResManager.loadKDString("启用", "MemberListF7_8", "epm-eb-formplugin");
                    opDescription = ResManager.loadResFormat("启用成功，编码：%1", "MemberListF7_10", "epm-eb-formplugin", numberNumbers.toString());
                } else {
                    successMsg = ResManager.loadKDString("禁用成功。", "OrganizationViewEditPlugin_52", "epm-eb-formplugin");
                    opName = ResManager.loadKDString("禁用", "MemberListF7_7", "epm-eb-formplugin");
                    opDescription = ResManager.loadResFormat("禁用成功，编码：%1", "MemberListF7_9", "epm-eb-formplugin", numberNumbers.toString());
                }
                OperationLogUtil.log(appId, formId, opName, opDescription);
                parentView.showSuccessNotification(successMsg);
            }

            view.close();
        }
    }

    /**
     * Returns the ids held in the page cache, not the grid's current selection, together with the
     * extra parameters.
     */
    @Override
    protected void click_submit(final EventObject evt) {
        this.returnSelectedData(this.getView(), this.getF7Parameter(), getSelectedIdsFromCache(this.getPageCache()), getDataParams());
    }

    /**
     * Extension point for subclasses; returns an empty mutable map here.
     */
    protected Map<String, Object> getDataParams() {
        return Maps.newHashMap();
    }

    /**
     * Sends null to the parent so the caller can tell a cancel from a submit.
     */
    @Override
    protected void click_cancel(final EventObject evt) {
        this.getView().returnDataToParent(null);
        //关闭窗体
        this.getView().close();
    }

    /**
     * Caches the node id before switching views, because setFilter, refreshVars and search read it
     * from the page cache. A variable node shows and reloads the variable grid. Any other node
     * shows and refreshes the list that matches view mode.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);
        String nodeId = (String) evt.getNodeId();
        this.cacheNodeId(this.getPageCache(), nodeId);

        if (this.hasVarType(IDUtils.toLong(nodeId))) {
            this.showVars();
            this.refreshVars();
        } else {
            MemberF7Parameter f7Param = getF7Parameter();
            if (f7Param.isView()) {
                this.showViewMember();
                this.refreshViewList();
            } else {
                this.showMembers();
                this.refreshList();
            }
        }
    }

    /**
     * @description：显示成员列表
     */
    protected void showMembers() {
        this.getView().setVisible(true, "billlistap");
        this.getView().setVisible(false, "viewmembers", "entryentity");
    }

    /**
     * @description：显示分析成员列表
     */
    protected void showViewMember() {
        this.getView().setVisible(true, "viewmembers");
        this.getView().setVisible(false, "billlistap", "entryentity");
    }

    /**
     * @description：显示变量成员列表
     */
    protected void showVars() {
        this.getView().setVisible(true, "entryentity");
        this.getView().setVisible(false, "billlistap", "viewmembers");
    }

    /**
     * @Description 刷新变量成员列表
     */
    protected void refreshVars() {
        LogStats stats = new LogStats("member-log:");
        stats.addInfo("begin-refreshVars");
        this.getModel().deleteEntryData("entryentity");
        Map<String, List<String>> selected = this.getSelectedIdsFromCache(this.getPageCache());
        List<Integer> selRows = Lists.newLinkedList();
        int rowIndex = 0;
        MemberF7Parameter _f7Param = this.getF7Parameter();
        final String nodeId = this.getPageCache().get("NODE_MEMBER_CACHE_SELECT");
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", _f7Param.getModelId());
        builder.add("dimension", "=", _f7Param.getDimensionId());
        // The multi-variable node lists group type 2. Without children it keeps only top-level
        // records (parentid 0).
        if (F7Constant.MULTI_VAR_ID.toString().equals(nodeId)) {
            builder.add("grouptype", "=", "2");
            if (!this.isIncludeChildren()) {
                builder.add("parentid", "=", "0");
            }
        } else if (F7Constant.SINGLE_VAR_ID.toString().equals(nodeId)) {
            builder.add("grouptype", "!=", "2");
            if (!this.isIncludeChildren()) {
                builder.add("parentid", "=", "0");
            }
        } else if (StringUtils.isNotEmpty(nodeId)) {
            if (f7Parameter.getVariableType() == 1) {
                builder.add("grouptype", "!=", "2");
            } else if (f7Parameter.getVariableType() == 2) {
                builder.add("grouptype", "=", "2");
            }
            // With children included, the node and all its descendants from the cached variable
            // tree become allowed parent ids. For the variable-type root, "0" and " " are added
            // too, so top-level records match. The node's own record is always matched by id.
            if (this.isIncludeChildren()) {
                Set<String> parentIds = new HashSet<>(16);
                parentIds.add(nodeId);
                TreeNode varRoot = F7TreeUtils.getCacheTreeNodeData(getPageCache(), "CACHE_F7_TREE_VAR_NODE_DATA", stats);
                if (varRoot != null) {
                    TreeNode currNode = varRoot.getTreeNode(nodeId, 10);
                    getChildIds(parentIds, currNode.getChildren());

                    if (F7Constant.VAR_TYPE_ID.toString().equals(nodeId)) {
                        parentIds.add("0");
                        parentIds.add(" ");
                    }
                }
                // Long.valueOf needs a numeric node id here and on the branch below.
                builder.add(new QFilter("parentid", "in", parentIds).or("id", "=", Long.valueOf(nodeId)));
            } else {
                builder.add(new QFilter("parentid", "=", nodeId).or("id", "=", Long.valueOf(nodeId)));
            }
        }
        QFilter _varFilters = _f7Param.varFilters();
        if (_varFilters != null) {
            builder.add(_varFilters);
        }
        Search search = this.getControl("searchlist");
        if (search != null) {
            //搜索名称、编码
            final String _searchText = search.getSearchKey();
            if (StringUtils.isNotEmpty(_searchText)) {
                QFilter searchFilter = F7CommonUtils.getSearchFilter(_searchText);
                builder.add(searchFilter);
            }
        }
        //为实现按照编码排序加载
        final Map<Object, DynamicObject> vars = BusinessDataServiceHelper.loadFromCache("eb_periodvariable", "id,name,number", builder.toArray(), "number asc");
        if (vars != null && !vars.isEmpty()) {
            //创建行
            this.getModel().batchCreateNewEntryRow("entryentity", vars.size());
            for (DynamicObject var : vars.values()) {
                this.getModel().setValue("var_id", var.getLong("id"), rowIndex);
                this.getModel().setValue("var_name", var.getString("name"), rowIndex);
                this.getModel().setValue("var_number", var.getString("number"), rowIndex);
                // The selection cache is keyed by the id as a string, so the id is compared in
                // string form.
                if (selected.containsKey(var.getString("id"))) {
                    selRows.add(rowIndex);
                }
                rowIndex++;
            }
        }

        final EntryGrid grid = this.getControl("entryentity");
        // Jumps back to the first page before reselecting rows.
        grid.setPageIndex(1);
        if (!selRows.isEmpty()) {
            int[] _selRows = new int[selRows.size()];
            int in = selRows.size();
            for (int i = 0; i < in; i++) {
                _selRows[i] = selRows.get(i);
            }
            if (grid != null) {
                grid.selectRows(_selRows, 0);
            }
        }

        stats.addInfo("end-refreshVars");
        log.info(stats.toString());
    }

    /**
     * Adds every descendant id depth-first. Example: children B (with child C) and D give B, C, D.
     * A null or empty child list ends that branch.
     */
    private void getChildIds(Set<String> parentIds, List<TreeNode> children) {
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                parentIds.add(child.getId());
                getChildIds(parentIds, child.getChildren());
            }
        }
    }

    /**
     * Builds the query for whichever list asks. The list not used in the current mode is forced to
     * an id = 0 filter and returns at once. For the active list, the node comes from the page
     * cache or falls back to the parameter's root member. The node, children, search, column and
     * permission filters are then combined.
     */
    @Override
    public void setFilter(final SetFilterEvent evt) {
        super.setFilter(evt);
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-setFilter.");
        final MemberF7Parameter _f7Param = getF7Parameter();
        BillList billList = null;
        if (evt.getSource() instanceof BillList) {
            billList = (BillList) evt.getSource();
        }

        //当是分析成员时，如果是查询成员列表，返回成员ID为0 查不到成员
        if (_f7Param.isView()) {
            if (billList != null && "billlistap".equals(billList.getKey())) {
                evt.getQFilters().clear();
                evt.getQFilters().add(new QFilter("id", "=", Long.valueOf(0)));
                return;
            }
        } else {
            //分析成员，如果是查询分析成员时返回的分析成员ID为0
            if (billList != null && "viewmembers".equals(billList.getKey())) {
                evt.getQFilters().clear();
                evt.getQFilters().add(new QFilter("id", "=", Long.valueOf(0)));
                return;
            }
        }

        final String selectNodeId = getCacheNodeId(this.getPageCache());
        Long _selectNodeId;
        if (StringUtils.isEmpty(selectNodeId)) {
            _selectNodeId = _f7Param.getRootMemberId();
        } else {
            _selectNodeId = IDUtils.toLong(selectNodeId);
        }

        QFBuilder cusBuilder = new QFBuilder();
        // In the account dimension, a node that is a dataset record filters members by dataset
        // instead of by tree position.
        if (this.hasAccount() && this.hasDatasetId(_selectNodeId)) {//科目和科目组
            cusBuilder.add("dataset", "=", _selectNodeId);
        } else {
            DynamicObject currMember;
            //分析成员
            if (_f7Param.isView()) {
                // In view mode the node is resolved to its analysis-member row in this model and
                // dimension. The row must belong to the view or, when analysis members are shown,
                // be one of the ids from queryViewMemberId.
                QFBuilder builder = new QFBuilder();
                builder.add("model", "=", _f7Param.getModelId());
                builder.add("dimension", "=", _f7Param.getDimensionId());
                builder.add("memberid", "=", _selectNodeId);
                QFilter analyseFilter = new QFilter("view", "=", _f7Param.getViewId());
                if (_f7Param.isShowAnalyseMember()) {
                    final Set<Long> analyseMemberIds = MemberF7Utils.queryViewMemberId(_f7Param.getModelId(), _f7Param.getViewId());
                    if (!analyseMemberIds.isEmpty())
                        analyseFilter.or("id", "in", analyseMemberIds);
                }
                builder.add(analyseFilter);
                currMember = BusinessDataServiceHelper.loadSingleFromCache(_f7Param.entityNumber(), "id,longnumber", builder.toArray());
                if (currMember != null) {
                    // Later filters then use the analysis-member row id, so they run against the
                    // analysis list's own ids.
                    _selectNodeId = currMember.getLong("id");
                }
            }
            //普通成员
            else {
                currMember = BusinessDataServiceHelper.loadSingleFromCache(_selectNodeId, _f7Param.entityNumber(), "id,longnumber");
            }

            if (this.isIncludeChildren()) {
                QFilter includeFilter = new QFilter("id", "=", _selectNodeId);
                if (currMember != null) {
                    // Descendants are matched by long-number prefix with "!" as separator.
                    // Example: longnumber "A!B" matches "A!B!C" but not "A!BC". Without a loaded
                    // member, only the node itself is matched.
                    includeFilter.or("longnumber", "like", currMember.getString("longnumber") + "!%");
                }
                cusBuilder.add(includeFilter);
            } else {
                QFilter includeFilter = new QFilter("id", "=", _selectNodeId);
                //不包含下级时只显示直接下级
                includeFilter.or("parent", "=", _selectNodeId);
                cusBuilder.add(includeFilter);
            }
        }
        //搜索条件
        Search search = this.getControl("searchlist");
        if (search != null) {
            //搜索名称、编码
            final String _searchText = search.getSearchKey();
            if (StringUtils.isNotEmpty(_searchText)) {
                QFilter searchFilter = F7CommonUtils.getSearchFilter(_searchText);
                if (searchFilter != null) {
                    cusBuilder.add(searchFilter);
                }
            }
        }
        //自定义过滤
        evt.getQFilters().clear();
        evt.getQFilters().addAll(_f7Param.listFilter().toList());
        evt.getCustomQFilters().addAll(cusBuilder.toList());

        //用户过滤列表默认的过滤
        if (billList != null) {
            AbstractGrid.GridState state = billList.getEntryState();
            if (state.getColumnQFilter() != null) {
                // Column filters the user set on the grid are kept in the grid state as
                // Base64-serialised QFilters and are added back as custom filters.
                evt.getCustomQFilters().addAll((Collection) SerializationUtils.deSerializeFromBase64(state.getColumnQFilter()));
            }
        }

        if (_f7Param.isVerifyPermission()) {
            Set<Long> permissionIds = _f7Param.getPermissionIds();
            if (permissionIds != null) {
                QFilter filter;
                // An empty permission set filters on key 0 instead of leaving out the permission
                // filter. A null set adds no permission filter.
                if (permissionIds.isEmpty()) {
                    filter = new QFilter(_f7Param.pkField(), "=", 0L);
                } else {
                    filter = new QFilter(_f7Param.pkField(), "in", permissionIds);
                }
                //此处自定义过滤值可以生效
                evt.setDataPermQFilters(Collections.singletonList(filter));
            }
        }

        stats.add("begin-setFilter.");
        log.info(stats.toString());
    }

    /**
     * @Description 是否科目维度
     */
    protected boolean hasAccount() {
        return SysDimensionEnum.Account.getNumber().equals(getF7Parameter().getDimensionNumber());
    }

    /**
     * @Description 是否科目组
     */
    protected boolean hasDatasetId(Long selectNodeId) {
        if (selectNodeId == null) {
            return false;
        }
        final DynamicObject rcdSet = BusinessDataServiceHelper.loadSingleFromCache(selectNodeId, "eb_dataset", "id");
        if (rcdSet != null) {
            return true;
        }
        return false;
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Cancels the double-click after the base handling runs.
        super.listRowDoubleClick(evt);
        evt.setCancel(true);
    }

    /**
     * Reapplies the search to whichever view the cached node selects, with the same split as
     * treeNodeClick.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        super.search(evt);
        final String nodeId = getCacheNodeId(this.getPageCache());
        if (hasVarType(IDUtils.toLong(nodeId))) {
            this.refreshVars();
        } else {
            MemberF7Parameter _F7Param = getF7Parameter();
            if (_F7Param.isView()) {
                this.refreshViewList();
            } else {
                this.refreshList();
            }
        }
    }

    /**
     * Persists the analysis list's page size only when a pager click on it set the flag. The size
     * is read before the task starts, so the background task does not need the page cache. It
     * stores into the eb_viewmember user config that initialize reads, creating the config if none
     * exists.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        int storePageRow = getStorePageRow();
        if (isStorePageRow()) {
            //如果允许保存，保存现在的用户配置
            ThreadPools.executeOnceIncludeRequestContext(this.getClass().getSimpleName(), () -> {
                ListUserConfig listUserConfig = ListUserConfig.retrieve("eb_viewmember");
                if (listUserConfig == null) {
                    listUserConfig = new ListUserConfig();
                }
                listUserConfig.setPageRows(storePageRow);
                listUserConfig.store("eb_viewmember");
            });
        }
    }

    /**
     * Records the page size only for lists bound to eb_viewmember; page changes on the other lists
     * are not stored.
     */
    @Override
    protected void pagerClick(PagerClickEvent evt) {
        super.pagerClick(evt);
        if (evt.getSource() instanceof BillList) {
            BillList _billList = (BillList) evt.getSource();
            if (StringUtils.equals("eb_viewmember", _billList.getEntityId())) {
                setStorePageRow(evt.getPageRows());
            }
        }
    }

    /**
     * 是否保存点击过的每页条数，默认不保存
     */
    protected boolean isStorePageRow() {
        // A missing cache entry parses as false.
        return Boolean.parseBoolean(getPageCache().get(PAGE_CACHE_VIEW_SHOW_ROWS));
    }

    /**
     * 设置保存每页条数
     */
    protected void setStorePageRow(int storePageRow) {
        getPageCache().put(PAGE_CACHE_VIEW_SHOW_ROWS, Boolean.TRUE.toString());
        getPageCache().put(PAGE_CACHE_VIEW_SHOW_ROWS_SIZE, String.valueOf(storePageRow));
    }

    /**
     * Falls back to 1000 when nothing is cached. Text that does not parse is logged, and 1000 is
     * kept.
     */
    protected int getStorePageRow() {
        int pageRow = 1000;
        try {
            String value = getPageCache().get(PAGE_CACHE_VIEW_SHOW_ROWS_SIZE);
            if (value != null) {
                pageRow = Integer.parseInt(value);
            }
        } catch (Exception ex) {
            log.error("getStorePageRow", ex);
        }
        return pageRow;
    }


    /**
     * Page-cache keys shared by setStorePageRow, isStorePageRow and getStorePageRow.
     */
    private final static String PAGE_CACHE_VIEW_SHOW_ROWS = "PAGE_CACHE_VIEW_SHOW_ROWS";
    private final static String PAGE_CACHE_VIEW_SHOW_ROWS_SIZE = "PAGE_CACHE_VIEW_SHOW_ROWS_SIZE";


}
