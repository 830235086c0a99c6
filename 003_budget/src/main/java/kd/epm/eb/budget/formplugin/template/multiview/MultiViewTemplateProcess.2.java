package kd.epm.eb.budget.formplugin.template.multiview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.spread.SpreadEasyInvoker;
import kd.epm.eb.budget.formplugin.template.AbstractTemplateBasePlugin;
import kd.epm.eb.budget.formplugin.template.ICommunicateBtwForm;
import kd.epm.eb.budget.formplugin.template.multiview.handle.ViewSwitchers;
import kd.epm.eb.budget.formplugin.template.util.TemplateFloatUtil;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.common.ebcommon.common.PairList;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.event.IAfterEventHandle;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin  implements IAfterEventHandle, ICommunicateBtwForm, MainPage{

    private void setViewSpreadJs(){
        //隐藏右键菜单
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "template_spread", MapInitHelper.ofMap("isHide", false));
        List<Map<String, Object>> MenuItems = new ArrayList<>();
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormula, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertComment, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.filter, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        // The first call un-hides items on template_spread; this one hides the paste variants,
        // comment, filter, sort and row/column hide items on the spread key.
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);
        //重置右击菜单
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "template_spread");
        // The custom insert and delete items apply only to the "viewport" area, so header clicks
        // do not show them.
        spreadEasyInvoker.addContextMenuItem(SpreadProperties.InsertMethod.INSERTROW.k(), ResManager.loadKDString("插入行", "MultiViewTemplateProcess_2", "epm-eb-budget", new Object[0]), new String[]{"viewport"});
        spreadEasyInvoker.addContextMenuItem(SpreadProperties.InsertMethod.INSERTCOL.k(), ResManager.loadKDString("插入列", "MultiViewTemplateProcess_3", "epm-eb-budget", new Object[0]), new String[]{"viewport"});
        spreadEasyInvoker.addContextMenuItem(SpreadProperties.DelMethod.DELROW.k(), ResManager.loadKDString("删除行", "MultiViewTemplateProcess_4", "epm-eb-budget", new Object[0]), new String[]{"viewport"});
        spreadEasyInvoker.addContextMenuItem(SpreadProperties.DelMethod.DELCOL.k(), ResManager.loadKDString("删除列", "MultiViewTemplateProcess_5", "epm-eb-budget", new Object[0]), new String[]{"viewport"});
    }

    private void setButtonVisible(){
        ApplicationTypeEnum sign = ModelUtil.queryApp(this.getView());
        // The stylefill button is hidden only for the CM application type. Other types keep the
        // form's default visibility.
        if (ApplicationTypeEnum.CM == sign) {
            this.getView().setVisible(false, new String[]{"btn_stylefill"});
        }
    }

    private void  contructReportTab(){
        // 使用TAP方式实现
        TabAp tabap = new TabAp();
        tabap.setKey( "tab_view" );
        tabap.setName( new LocaleString( "tab_view" ) );
        tabap.setGrow( 0 );
        // The tab page order here is the display order, and the keys must match the tab keys
        // handled in itemClick.
        PairList< String, String > tabs = new PairList<>();
        tabs.addPair( "tab_style", ResManager.loadKDString( "报表表样", "MultiViewTemplateProcess_6", "epm-eb-budget", new Object[ 0 ] ) );
        tabs.addPair( "tab_memb", ResManager.loadKDString( "维度及成员","MultiViewTemplateProcess_7", "epm-eb-budget", new Object[ 0 ] ) );
        tabs.addPair( "tab_cross",ResManager.loadKDString("成员组合","MultiViewTemplateProcess_8", "epm-eb-budget", new Object[ 0 ] ) );
        tabs.forEach( p -> {
            TabPageAp page = new TabPageAp();
            page.setKey( p.p1 );
            page.setName( new LocaleString( p.p2 ) );
            tabap.getItems().add( page );
        } );
        Map< String, Object > features = tabap.createControl();

        //翻译内容
        Map< String, Object> busyTips = new HashMap<>( 1 );
        // Only a zh_CN entry is given. The loaded string is already localized, yet it is filed
        // under that one locale.
        busyTips.put( "zh_CN", ResManager.loadKDString( "数据加载中，请稍后...",  "MultiViewTemplateProcess_10", "epm-eb-budget", new Object[0] ) );
        features.put( "busyTip", busyTips );
        this.getView().updateControlMetadata( "tab_view", features );

    }



    private void  initUnitInfo( ){
        // The unit is set only once. An existing unit is kept, and later sheet changes are not
        // read again.
        if (getTemplateModel().getDataUnit() != null) {/* 已设置单位时，不用重复设置 */
            return;
        } else { /* 初始化单位信息 */
            // The unit comes from the first sheet's "dataunit" user object, and "0" is used when
            // it is absent. It is stored as a string either way.
            Object dataUnit = getSpreadModel().getBook().getSheet( 0 ).getUserObject("dataunit");
            if( dataUnit == null )
                dataUnit = "0";
            getTemplateModel().setDataUnit( String.valueOf( dataUnit ) );
            cacheTemplateModel();
        }
    }


    private void intBtnSaveState(){
    }



    //页维度控件样式构建
    private void rebuildPageViewPanel(){
        // Control mapping is bound before the panel is built and values are filled, since building
        // and filling depend on that mapping.
        bindCtrlMapping();
        buildPageViewPanel();
        initPageviewPanelValues();
    }


    private String getCurrentViewTab(){
        return getPageCache().get( "tab_current_key" );
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        final String itemKey = evt.getItemKey();
        final String currentViewKey = getCurrentViewTab();

        switch( itemKey ) {
            case "btn_save": {

                // This flag is set only on the btn_save path, which tells the save logic that a
                // real save was requested.
                getPageCache().put("isSaveEntry", Boolean.TRUE.toString());   // 标记当前为真正的保存动作

                handleSaveEvent();
                return;
            }
            default: {
                // Every other button is dispatched by the cached current tab key. An unknown or
                // missing key throws, so tab_current_key must always be one of the three tab keys.
                switch( currentViewKey ) {
                    case "tab_style": {
                        this.handleStyleViewItemClickEvent( itemKey );
                        break;
                    }
                    case "tab_memb": {
                        this.handleMemberViewItemClickEvent( itemKey );
                        break;
                    }
                    case "tab_cross": {
                        this.handleCrossViewItemClickEvent( itemKey );
                        break;
                    }
                    default:
                        throw new KDBizException( ResManager.loadResFormat( "未支持的模板视图%s!",  "MultiViewTemplateProcess_12", "epm-eb-budget", new Object[]{ currentViewKey } ) );
                }
            }
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        // Save from any tab other than the style tab is cancelled here. The style tab is activated
        // and "dosave" is cached instead, so saving runs from the style view.
        if( itemKey.equals( "btn_save")){

            // 保存动作时若当前不是报表表样页面，则先切换至报表表样页面。
            if (!"tab_style".equals(getPageCache().get("tab_current_key"))){
                Tab reporttab = (Tab)this.getControl("tab_view");
                reporttab.activeTab("tab_style");
                evt.setCancel( true );

                // 设定 dosave
                cacheTrueOrFalseFlag( "dosave", true );
            }
        }

    }

    /**
     * 报表表样视图命令按钮事件
     */
    private void handleStyleViewItemClickEvent(String itemKey){
        switch (itemKey){
            case "btn_baseinfo":{ /* 基础信息设置 */
                openFormPage( "eb_templateentity_bg", "callBack4BaseSetting" );
                break;
            }
            case "btn_weaveexplain": {  // 编制说明
                openFormPage("eb_templateentity_bg", "callBack4BaseweaveSetting");
                break;
            }
            case "btn_weaveinfo": {    /* 编制信息 */
                if (!this.checkDataPositionSettingCondition2()) {
                    return;
                }
                this.openFormPage( "eb_weaveinfoentity", "callBackweaveinfo" );
                break;
            }
            default:
                break;
        }
    }

    /**
     * 数据及维度设置命令按钮事件
     */
    private void handleMemberViewItemClickEvent(String itemKey){
        switch ( itemKey ) {
            case "btn_areasetting": {    /* 数据区域设置 */
                this.confirmSettingArea();
                break;
            }
            case "btn_dimsetting": {    /* 维度信息设置 */
                this.openFormPage( "eb_template_dimsetting", "callBack4DimSetting" );
                break;
            }
            case "btn_membsetting": {    /* 成员设置 */
                if (!this.checkMembSettingConditional()) {
                    return;
                }
                openFormPage( "eb_template_ranksetting", "callBack4MembSetting" );
                break;
            }
            case "btn_floatsetting": {    /* 浮动设置 */
                this.openFloatSetting();
                break;
            }
            case "btn_deletearea": {    //删除区域
                this.handleDeleteAreaEvent();
                break;
            }
        }
    }

    private void confirmSettingArea(){
        // An existing area overlapping the selection needs confirmation, because replacing it
        // clears its data. With no overlap the area form opens directly.
        PositionInfo pos = this.getOverlapPosition(getSelectorRect());
        // Cached dimension info is dropped before choosing a new area, so the next setting form
        // starts without stale dimensions.
        getPageCache().remove( "diminfo" );
        if( pos == null ) {
            this.openFloat( "area" );
        } else {
            getView().showConfirm( ResManager.loadResFormat( "已存在数据区域(%1),是否修改为新数据区域(%2),且将清空已有数据？" , "MultiViewTemplateProcess_13", "epm-eb-budget", new Object[]{pos.getAreaRange(),getSelectorRect()}),
                    ResManager.loadResFormat( "已存在数据区域(%1),是否修改为新数据区域(%2),且将清空已有数据？" ,"MultiViewTemplateProcess_13", "epm-eb-budget", new Object[]{pos.getAreaRange(),getSelectorRect()}),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("resetarea_comfirm", this));
        }
    }

    /**
     * 成员组合设置命令按钮事件
     */
    private void handleCrossViewItemClickEvent(String itemKey){
        switch ( itemKey ) {
            case "btn_clearcross": {  // 清除组合
                this.checkIsInDynaScopeModify();
                handleDimCrossSetting( true );
                break;
            }
            case "btn_restorecross": { // 恢复组合
                this.checkIsInDynaScopeModify();
                handleDimCrossSetting( false );
                break;
            }
            case "btn_modifycross": {  // 修改组合
                /* 修改组合前，校验是否在浮动范围内 */
                boolean can = TemplateFloatUtil.checkIfCanChangeMember( TemplateFloatUtil.getPositionInfobyCell( getSpreadModel(), getSpreadSelector().getStartPosition() ),  getSpreadSelector().getStartPosition() );
                if( !can ) {
                    getView().showTipNotification( ResManager.loadKDString( "当前范围设置了浮动，不允许修改组合。",  "MultiViewTemplateProcess_14", "epm-eb-budget", new Object[0] ) );
                    return;
                }
                this.handleModifyCrossSetting();
                break;
            }
            case "btn_yearvar": {    //年份设置
                this.openFormPage( "eb_setbaseyear", "callBacksetBaseYear" );
                break;
            }
            default:
                break;
        }
    }

    /**
     * Rule for clear and restore cross: the selection must overlap a data area, and no selected
     * cell inside that area may fall in a floating range. Both failures surface as KDBizException.
     */
    private void checkIsInDynaScopeModify( ) {
        this.checkSelectedPositionOnArea();
        //校验当前选择的范围是否包含浮动单元格
        String[] area = getSelectorRect().split(":");

        int[] startXY = ExcelUtils.pos2XY(area[0]);
        int[] endXY = ExcelUtils.pos2XY(area[1]);

        List<PositionInfo> poss = this.getOverlapPositions(getSelectorRect());

        for (PositionInfo pos : poss) {
            if (pos.getBasePoints().isEmpty())
                continue;
            pos.getBasePoints().forEach((bp) -> {
                String[] dynaRange = bp.getDynaRange().split(":");
                int[] fromXY = ExcelUtils.pos2XY(dynaRange[0]);
                int[] toXY = ExcelUtils.pos2XY(dynaRange[1]);

                // The selection is walked row range first (y of start to y of end), then column
                // range (x), because pos2XY returns {col,row}. Swapping the pairs would scan the
                // wrong cells.
                this.getEffectiveSheet().iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], true, (cell) -> {
                    String position = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
                    //判断是否包含在当前数据范围
                    if (ExcelUtils.isOverlap(pos.getAreaRange(), String.join(":", position, position))) {
                        boolean isInnerRange = Boolean.FALSE;
                        if (bp.isDirectHoriz()) {
                            if (cell.getCol() >= fromXY[0] && cell.getCol() <= toXY[0]) {
                                isInnerRange = Boolean.TRUE;
                            }
                        } else {
                            if (cell.getRow() >= fromXY[1] && cell.getRow() <= toXY[1]) {
                                isInnerRange = Boolean.TRUE;
                            }
                        }
                        if (isInnerRange) {
                            // Throwing from inside the lambda aborts the whole iteration and the
                            // calling button action, so no cross setting is changed once one
                            // floating cell is hit.
                            throw new KDBizException(ResManager.loadKDString("选中范围包含浮动单元格，不可执行该操作。", "MultiViewTemplateProcess_17", "epm-eb-budget", new Object[0]));
                        }
                    }
                });

            });
        }

    }

    /**
     * 删除区域
     */
    private void handleDeleteAreaEvent(){
        this.checkSelectedPositionOnArea();
        PositionInfo pos = this.getOverlapPosition( getSelectorRect());
        // pos is never null here, because checkSelectedPositionOnArea throws first when nothing
        // overlaps.
        getView().showConfirm(ResManager.loadResFormat( "是否确定删除数据区域%s？如确认将删除该区域内所有维度成员相关设置信息。" ,  "MultiViewTemplateProcess_19", "epm-eb-budget", new Object[]{pos.getAreaRange()} ), MessageBoxOptions.OKCancel, new ConfirmCallBackListener( "deletearea_comfirm", this ) );
    }
    private void deleteAreaRelaSetting(){
        // The area is looked up again from the current selection. The selection must still overlap
        // the same area as when the confirm box was shown.
        PositionInfo pos = this.getOverlapPosition(getSelectorRect());
        //删除区域
        getSpreadModel().getAreaManager().removeArea(pos);
        //删除维度设置
        getTemplateModel().getAreaRangeEntries().remove( getTemplateModel().findAreaByArea(pos.getAreaRange()) );
        cleanCrossCellInfo( pos.getAreaRange() );//清除区域内的单元格上绑定的成员组合信息
        //保存节点
        cacheSpreadModel();
        cacheTemplateModel();

        //刷新界面
        Tab reporttab = (Tab)this.getControl("tab_view");
        // The current tab is redrawn rather than a fixed one, so the user stays on the tab where
        // delete was invoked.
        new ViewSwitchers().switchView(reporttab.getCurrentTab(),this, "template_spread",true);
        getView().showSuccessNotification( ResManager.loadResFormat("成功删除区域%s", "MultiViewTemplateProcess_20", "epm-eb-budget", new Object[]{pos.getAreaRange()}));


        getPageCache().remove("diminfo");
    }


    private void checkSelectedPositionOnArea(){
        PositionInfo pos = this.getOverlapPosition( getSelectorRect());
        if (pos == null) {
            throw new KDBizException( ResManager.loadKDString( "请选择数据区域内的单元格进行该操作。",  "MultiViewTemplateProcess_21", "epm-eb-budget", new Object[0] ) );
        }
    }
    /**
     * 修改成员组合
     */
    private void handleModifyCrossSetting(){
        // A null result means the start cell lies in no data area. An empty array still passes.
        String[] entityNums = this.findEntityNumBySpecifiedArea( getSpreadSelector().getStartPosition() );
        if (entityNums == null) {
            throw new KDBizException( ResManager.loadResFormat( "所选单元格%s未在任何数据区域内!",  "MultiViewTemplateProcess_22" , "epm-eb-budget", new Object[]{getSpreadSelector().getStartPosition()} )  );
        }
        
        this.openFormPage( "eb_template_membsetlist", "modifyCrossCellF7" );
    }


    /**
     * 处理成员组合设置
     *
     * @param isClear 是否清除成员组合设置
     */
    private void handleDimCrossSetting( boolean isClear ) {
        this.checkSelectedPositionOnArea();

        PositionInfo pos = this.getOverlapPosition( getSelectorRect() );
        //判断选择区域在数据区域内
        if( !ExcelUtils.isWithInScope( pos.getAreaRange(), getSpreadSelector().getStartPosition() ) ) {
            throw new KDBizException( ResManager.loadResFormat( "选择区域%1部分单元格在数据区域%2之外！",  "MultiViewTemplateProcess_23", "epm-eb-budget", new Object[]{getSelectorRect(),pos.getAreaRange()}) );
        }
        //过滤非数据区域
        String[] splitArr = getSelectorRect().split( ":" );
        int[] startXY = ExcelUtils.pos2XY( splitArr[ 0 ] );
        int[] endXY = ExcelUtils.pos2XY( splitArr[ 1 ] );

        // Every selected cell is marked, including cells outside the data area; the flags below
        // are written unconditionally.
        this.getEffectiveSheet().iteratorRangeCells( startXY[ 1 ], endXY[ 1 ], startXY[ 0 ], endXY[ 0 ], true, cell -> {
            // 设置“不进行成员组合”、清除“编辑成员组合”信息
            cell.setUserObject( "not_cross", isClear );
            cell.removeUserObject( "edit_cross" );

            if( isClear ) {
                // 成员组合、绑定信息清除
                cell.removeUserObject( "cross_nums" );
                cell.removeUserObject( "cross_name" );
                // Clearing also drops the data-domain mark and the cell value, so a cleared cell
                // shows empty after the view refresh.
                cell.setMdDataDomain( false );
                cell.setValue( null );
            }

        } );

        // The cross view is redrawn before the spread model is cached, so the view reflects the
        // in-memory model even if caching happens afterwards.
        new ViewSwitchers().switchView( "tab_cross", MultiViewTemplateProcess.this, "template_spread", true );
        this.cacheSpreadModel();
    }


    
}
