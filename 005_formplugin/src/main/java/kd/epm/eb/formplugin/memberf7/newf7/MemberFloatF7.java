/*
 * Drives the settings of a member selector dialog: whether the selection floats (chkfloat), which
 * scope fields show, and whether new members may be added under a default parent member.
 * getF7Parameter keeps a selector parameter held in a field and reloads it from the page cache
 * when the cached version differs. Checkbox changes reset and show or hide the related fields. The
 * confirm button checks the add-new parent and, when the parent form is eb_floatsetting, the count
 * and scope of the selected members. The parent picker offers only the currently selected members,
 * and destroying the form drops the model cache context.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;

import org.jetbrains.annotations.NotNull;

/**
 * 成员浮动选择器
 */
public class MemberFloatF7 extends AbstractFormPlugin implements BeforeF7SelectListener, IMemberF7Parameter, ISelectedF7Cache {

    /**
     * 成员选择器参数
     */
    private MemberF7Parameter f7Parameter = null;

    /**
     * Returns the held parameter unless the page cache reports a different version. Example: held
     * version 3 and cached "4" means the held copy is dropped and reloaded from the page cache, or
     * created empty, and then check() and loadData() run on it. A null cached version keeps the
     * held copy, and a non-numeric one makes Long.valueOf throw.
     */
    public MemberF7Parameter getF7Parameter() {
        if( f7Parameter != null ){
            String version = getF7ParamVersion(getPageCache());
            if (version != null && Long.valueOf(version).compareTo(f7Parameter.getVersion()) != 0 ) {
                f7Parameter = null;
            }
        }

        if( f7Parameter == null ){
            f7Parameter = getF7FromCache( getPageCache() );
            if( f7Parameter == null ){
                f7Parameter = new MemberF7Parameter();
            }
            f7Parameter.check();
            f7Parameter.loadData();
        }
        return f7Parameter;
    }

    private IModelCacheHelper modelCacheHelper = null;

    /**
     * One helper is held per plugin instance, so a later call with another modelId returns the
     * first helper unless reBuilder is true.
     */
    @Override
    public IModelCacheHelper getModelCache(@NotNull Long modelId, boolean reBuilder) {
        if( modelCacheHelper == null || reBuilder ){
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    private MemberPropCache propCache = null;

    /**
     * The first modelId passed decides the cache; later calls return it whatever id they pass.
     */
    protected MemberPropCache getPropCache( @NotNull Long modelId ){
        if( propCache == null ){
            propCache = MemberPropCacheService.getOrCreate(modelId);
        }
        return propCache;
    }

    @Override
    public void initialize() {
        super.initialize();
        // The parameter is loaded before the listeners are registered, so every handler below can
        // read it through getF7Parameter.
        this.f7Parameter = loadF7Parameter(getView(), getPageCache());
        this.addClickListeners(new String[]{"btn_sure"});
        this.addClickListeners(new String[]{"btn_remove","btn_clearselected"});
        // The form may lack a parent field, so the listener that routes its F7 opening to
        // beforeF7Select_parent is added only when the control exists.
        BasedataEdit parent = (BasedataEdit) getControl("parent");
        if( parent != null ){
            parent.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Example: float on, add-new on, a custom dimension and an edit view give both checkboxes
        // checked, the parent preset to the float parent id, both field groups shown and the
        // parent field enabled.
        MemberF7Parameter f7Param = getF7Parameter();
        if( f7Param != null ){
            // Only dimensions whose base entity is epm_userdefinedmembertree can offer add-new.
            boolean isCusDim = "epm_userdefinedmembertree".equals(f7Param.baseEntityNumber());
            boolean isEditView = View.checkHasEditView(f7Param.getView());

            getModel().getDataEntity().set("chkfloat",f7Param.isFloat());
            // Add-new is shown as checked only when the parameter's view has an edit view.
            getModel().getDataEntity().set("chkaddnew",f7Param.isFloatAddNew() && isEditView );

            if( f7Param.isFloatAddNew() && isCusDim ){
                getModel().setValue("parent", f7Param.getFloatParentId());
            }

            visibleScope( f7Param.isFloat() );
            visibleAddNew( f7Param.isFloat() && isCusDim && isEditView,
                            f7Param.isFloatAddNew() && isEditView);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the two checkboxes react here; other fields fall through unhandled.
        switch (e.getProperty().getName()){
            case "chkfloat":
                propertyChanged_chk_float(e);
                break;
            case "chkaddnew":
                propertyChanged_chk_addNew(e);
                break;
        }
    }

    /**
     * 监听启用浮动选择触发
     * @param e
     */
    protected void propertyChanged_chk_float(PropertyChangedArgs e) {
        // Toggling float invalidates the range picked so far: the range is cleared and the empty
        // selection is written back to the page cache, so later reads of the parameter see no
        // selected ids.
        F7CommonUtils.get().clearMemberRange(getView(),getModel(),getPageCache());

        MemberF7Parameter f7Param = getF7Parameter();
        f7Param.setSelectIds( new ArrayList<>() );
        cacheF7Parameter(getPageCache(),f7Param);
        // The first change-set entry holds the new checkbox state.
        boolean selected = (Boolean)e.getChangeSet()[0].getNewValue();
        if( selected ){
            enableFloat();
        }else{
            //没有选中的时候，默认值
            disabledFloat();
        }
    }

    /**
     * 启用浮动选择
     */
    protected void enableFloat() {
        MemberF7Parameter f7Param = getF7Parameter();
        boolean isCusDim = "epm_userdefinedmembertree".equals(f7Param.baseEntityNumber());
        boolean isEditView = View.checkHasEditView(f7Param.getView());

        // The add-new checkbox is shown only for a custom dimension with an edit view, and the
        // parent field stays disabled until add-new is checked.
        visibleScope( true );
        //控制启用
        visibleAddNew( isCusDim && isEditView,false);
    }

    /**
     * 禁用浮动选择
     */
    protected void disabledFloat() {
        // Resets the dependent fields to their defaults: add-new off, scope set to the ONLY index
        // as text, no parent.
        getModel().setValue("chkaddnew",false);
        getModel().setValue("showscope",String.valueOf(RangeEnum.ONLY.getIndex()));
        getModel().setValue("parent", null);

        visibleScope( false );
        visibleAddNew( false,false);
    }

    protected void propertyChanged_chk_addNew(PropertyChangedArgs e) {
        // Unchecking add-new disables the parent field and clears it, so no parent is kept and the
        // confirm check for a missing parent does not apply.
        boolean selected = (Boolean)e.getChangeSet()[0].getNewValue();
        enabledAddNew( selected );
        if( !selected ){
            getModel().setValue("parent", null);
        }

    }

    /**
     * 启用或禁用新增项
     * @param isEnable
     */
    protected void enabledAddNew( boolean isEnable ){
        getView().setEnable(isEnable,"parent");
    }

    /**
     * 动态控制显示
     * @param isShow
     * @param isFloatAddNew
     */
    protected void visibleAddNew( boolean isShow, boolean isFloatAddNew ){
        // Visibility of both fields and the checkbox's enable state follow isShow, while the
        // parent's enable state follows isFloatAddNew, so the parent can be visible yet read-only.
        getView().setVisible(isShow,"chkaddnew","parent");
        getView().setEnable(isShow,"chkaddnew");
        getView().setEnable(isFloatAddNew,"parent");
    }

    /**
     *  动态控制显示
     * @param isShow
     */
    protected void visibleScope( boolean isShow ){
        getView().setVisible(isShow, "showscope", "scope");
        getView().setEnable(isShow, "showscope", "scope");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        switch (evt.getProperty().getName()){
            case "parent":
                beforeF7Select_parent(evt);
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String clickKey = ((Control)evt.getSource()).getKey();
        if( "btn_sure".equals(clickKey)) {
            //启用新增时必须选择默认上级成员
            Boolean isFloatAddNew = (Boolean) getModel().getValue("chkaddnew");
            DynamicObject parent = (DynamicObject) getModel().getValue("parent");
            if( isFloatAddNew && parent == null ){
                this.getView().showTipNotification(ResManager.loadKDString("请选择新增成员的默认上级成员。", "MemberFloatF7_0", "epm-eb-formplugin",new Object[0]), 1500);
                evt.setCancel(true);
                return;
            }


            // Each value list holds the member number at index 1, a scope value at index 3 and a
            // flag at index 4; only entries flagged "A" are checked below.
            Map<String, List<String>> selected = getSelectedIdsFromCache(getPageCache());

            IDataModel dataModel = getModel();
            boolean isFloat = (Boolean) dataModel.getValue("chkfloat");

            //特殊验证处理
            if( isFloatSetting() ){
                if( !isFloat && selected != null && selected.size() > 1 ){
                    this.getView().showTipNotification(ResManager.loadKDString("当前分区已设置浮动成员，不可再选择多个固定成员","MultiMemberRangeF7Plugin_15", "epm-eb-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                if( selected == null || selected.isEmpty() ){
                    return;//没有
                }
            }else{
                if( selected == null || selected.isEmpty() ){
                    return;//没有
                }
            }

            MemberF7Parameter f7Param = getF7Parameter();
            IModelCacheHelper modelCacheHelper = getModelCache(f7Param.getModelId());
            Dimension dimension = modelCacheHelper.getDimension(f7Param.getDimensionId());
            Member member = null;

            // Each "A" entry is looked up by number in the parameter's view; a null scope counts
            // as ONLY, and a non-numeric one makes parseInt throw.
            for (Map.Entry<String, List<String>> entry : selected.entrySet()){
                List<String> memberVal = entry.getValue();
                if("A".equals(memberVal.get(4))) {
                    member = dimension.getMember(f7Param.getViewId(), memberVal.get(1));
                    String scopeVal = memberVal.get(3);
                    RangeEnum scope = scopeVal != null ? RangeEnum.getRangeByVal(Integer.parseInt(scopeVal)) : RangeEnum.ONLY;

                    if (isFloatSetting()) {
                        List<String> cusRange = getF7Parameter().getCusRange();
                        // When a custom range is set, a non-leaf member must use the ALL_DETAIL
                        // scope. Example: a parent member with scope ONLY cancels the confirm,
                        // while a leaf passes with any scope.
                        if(CollectionUtils.isNotEmpty(cusRange) && member != null && !member.isLeaf() && RangeEnum.ALL_DETAIL != scope ){
                            this.getView().showTipNotification(ResManager.loadKDString("选择了非明细成员，成员范围仅支持选择所有下级_仅明细", "MultiMemberRangeF7Plugin_21", "epm-eb-formplugin", new Object[0]));
                            evt.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }if("btn_remove".equals(clickKey)){
            beforeClick_remove( evt );
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String clickKey = ((Control)evt.getSource()).getKey();
        switch (clickKey){
            case "btn_clearselected":
                click_clearSelected(evt);
                break;
        }
    }

    /**
     * 删除处理，删除选中
     * @param evt
     */
    protected void beforeClick_remove(BeforeClickEvent evt) {
        // If the default parent is one of the grid rows being removed, the parent is cleared so it
        // does not point at a removed member; the first match ends the scan.
        DynamicObject parent = (DynamicObject) getModel().getValue("parent");
        if( parent != null){
            EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            if (rows != null && rows.length > 0) {
                for (int rowIndex : rows) {
                    DynamicObject member = getModel().getEntryRowEntity("entryentity", rowIndex);
                    if( member!= null
                            && parent.getLong("id") == member.getLong("memberid") ){
                        getModel().setValue("parent", null);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 清除上级成员
     * @param evt
     */
    protected void click_clearSelected(EventObject evt) {
        // Clearing the selection also clears the default parent, which must be one of the selected
        // members.
        getModel().setValue("parent", null);
    }

    /**
     * The extra confirm rules apply only when the parent form's entity is eb_floatsetting.
     */
    private boolean isFloatSetting(){
        IFormView view = getView().getParentView();
        return "eb_floatsetting".equals(view.getEntityId());
    }

    /**
     * 加载前验证
     * @param evt
     */
    protected void beforeF7Select_parent(BeforeF7SelectEvent evt) {

        // Candidates are the numbers of selected "A" entries minus the dimension's None member,
        // for example "ENTNone" for short number "ENT". An empty set cancels the picker with a
        // tip. Otherwise a single-select F7 opens on the same model and dimension, with the
        // business model, any dataset ids and a filter that limits it to those numbers.
        MemberF7Parameter f7Param = getF7Parameter();
        DynamicObject dimension = NewF7Utils.getDimension(f7Param.getDimensionId());
        String noneMember = dimension.getString("shortnumber") + "None";

        Map<String, List<String>> selected = getSelectedIdsFromCache(getPageCache());

        Set<String> memberNums = new HashSet<>(selected.size());
        for (List<String> select : selected.values()){
            if("A".equals(select.get(4))) {
                memberNums.add(select.get(1));
            }
        }

        memberNums.remove( noneMember );
        if( memberNums.isEmpty() ){
            evt.setCancel(true);
            this.getView()
                    .showTipNotification(ResManager
                    .loadKDString("请选择一个维度成员（不包含不区分成员）。","MemberFloatF7_1",
                            "epm-eb-formplugin", new Object[0]));
            return;
        }

        MemberF7Parameter newF7 = NewF7Utils.singleF7( f7Param.getModelId(),
                                        dimension, ListSelectedRow.class.getName() );
        newF7.setBusModelId( f7Param.getBusModelId() );
        if( CollectionUtils.isNotEmpty( f7Param.getDatasetIds() ) ){
            newF7.setDatasetIds( f7Param.getDatasetIds() );
        }

        QFBuilder builder = new QFBuilder();
        builder.add("number","in",memberNums);
        // The None member is also excluded in the query filter itself.
        builder.add("number","!=",noneMember);
        newF7.addCustomCommFilter(builder.toFilter());
        NewF7Utils.openF7(evt,newF7);
    }
    @Override
    public void destory() {
        super.destory();
        // Drops the model cache context held for this form once it is destroyed.
        ModelCacheContext.remove();
    }
}
