package kd.epm.eb.budget.formplugin.template.multiview;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.template.AbstractTemplateBasePlugin;
import kd.epm.eb.budget.formplugin.template.ICommunicateBtwForm;
import kd.epm.eb.budget.formplugin.template.TemplateSetBaseVarForEB;
import kd.epm.eb.budget.formplugin.template.model.AskExcuteInfo;
import kd.epm.eb.budget.formplugin.template.multiview.handle.ViewSwitchers;
import kd.epm.eb.budget.formplugin.template.util.TemplateFloatUtil;
import kd.epm.eb.budget.formplugin.util.MarkSpecialCell;
import kd.epm.eb.budget.formplugin.util.ObjectConvertUtils;
import kd.epm.eb.budget.formplugin.util.RegexUtils;
import kd.epm.eb.common.ebcommon.common.enums.PositionTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.RowColExcuteEnum;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.epm.eb.ebSpread.domain.view.event.EventConstant;
import kd.epm.eb.ebSpread.domain.view.event.IAfterEventHandle;
import kd.epm.eb.ebSpread.domain.view.event.NotifyEvent;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;
import kd.epm.eb.ebSpread.model.StatusBarModel;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

    private boolean isMockCreateNewData = false;

    private static final String PAGEID = "pageId";

    /**
     * 多维报表子页面
     */
    protected static final String TAB_VIEW = "tab_view";

    /**
     * 表尺定义映射系统位置
     */
    protected static final String MAPPOS = "mapposforeb";

    protected static String getCON_YEARC() {
        return ResManager.loadKDString("年", "MultiViewTemplateProcess_0", "epm-eb-budget", new Object[0]);
    }
    /**
     * 缓存维度信息的标示
     */

    private static final String DIM_CACHE_KEY = "diminfo";

    //保存字段

    private static String[] savefields = new String[]{"id", "model", "templatecatalog", "templatetype",
            "number", "name"};

    //互斥控制缓存键
    private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";

    private static final String PAGECACHE_LOCKED = "pageCache_locked";



    @Override
    public void initialize() {
        super.initialize();
        //初始化菜单、页签
        addItemClickListeners("toolbarap");
        Tab reporttab = this.getControl(TAB_VIEW);
        reporttab.addTabSelectListener(this::reportTabSelected);//页签切换监听
        initSpreadListener();
        if(ThreadCache.get("unbind")==null){//未设置取消绑定标记时绑定控件映射
            bindCtrlMapping();
        }
        this.getView().setVisible(false,"btn_stylefill");
    }

    /**
     * 多维报表子页签切换
     *
     * @param evt
     */
    protected void reportTabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        //当前为样式页签时，先将样式同步到模型
        if ("tab_style".equals(this.getCurrentViewTab())) {
            //表尺的变量需要先缓存
            MarkSpecialCell.cacheOldFloat(this.getPageCache(), this.getSpreadModel());
            Map<String, String> params = new HashMap<>();
            params.put("callback", "invokeAction");// 设置回调事件
            params.put("invokemethod", "syncroStyle2Model");//设置高级样式格式化回调监听
            SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "template_spread", params);
        }else {//子页签跳转
            new ViewSwitchers().switchView(tabKey, this, "template_spread", false);
            // A save requested while switching, flagged by "dosave", runs only after the new view
            // is built. The flag is then removed so the save does not repeat.
            if (isTrueFlagInCache("dosave")) {
                this.invokeSaveEvent();
                this.getPageCache().remove("dosave");
            }
            doBaseVarReplace();
        }
        if(isIncludeViewsOnCurrView("tab_memb")){
            StatusBarModel statusBarModel = new StatusBarModel();
            SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "template_spread", statusBarModel);
        }
          if(isIncludeViewsOnCurrView("tab_style")){
                 setViewSpreadJs();
          }
            mutexControl();
    }

    private void doBaseVarReplace() {
        if (TemplateSetBaseVarForEB.isBudgetApp(this)) {//系统预算追加基础变量、年切换按钮
            setYearButtonVisible();
            if(this.isIncludeViewsOnCurrView("tab_cross") &&  TemplateSetBaseVarForEB.getVarBaseYear(this.getTemplateModel().getVarBase()) > 0){//交叉才进行
                setYearButtonVisible(false, "btn_modifycross");
                // No recorded variable positions means there are no header cells to rewrite.
                if(getPageCache().get(MAPPOS) == null || getPageCache().get(MAPPOS).length() == 0){
                    return;
                }
                Map<String, String[]> mapPos = (Map<String, String[]>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(MAPPOS));
                int iBaseYear = TemplateSetBaseVarForEB.getVarBaseYear(this.getTemplateModel().getVarBase());//基础值必须为@年
                for(Map.Entry<String, String[]> map:mapPos.entrySet()) {
                    // Header cells holding the "@Y" year variable are re-rendered relative to the
                    // template's base year. Only results with more than one element carry a
                    // replacement text at index 1.
                    String[] sDisplayValue = TemplateSetBaseVarForEB.getHeadVar(map, iBaseYear, "@Y", getCON_YEARC(),true);
                    if(sDisplayValue.length > 1) {
                        String[] cell = map.getValue();
                        // Stored positions are string pairs of row then column, zero-based as used
                        // by the spread update.
                        int irow = Integer.parseInt(cell[0]);
                        int icol = Integer.parseInt(cell[1]);
                        String sNewCellValue = sDisplayValue[1];
                        invokeSpreadUpdateValueMethod(Lists.newArrayList(packedUpdateCellMap(irow, icol, sNewCellValue)));
                    }
                }

            }
        }
    }

    private void doRefreshCrossView() {
        Tab reporttab = this.getControl(TAB_VIEW);
        new ViewSwitchers().switchView(reporttab.getCurrentTab(), this, "template_spread", true);
        doBaseVarReplace();
    }

    private void setYearButtonVisible(){
        if(this.isIncludeViewsOnCurrView("tab_cross")){
            setYearButtonVisible(true, "btn_yearvar");
        }else{
            setYearButtonVisible(false, "btn_yearvar");
        }
    }

    private void setYearButtonVisible(boolean bolShow, String btnName) {
        this.getView().setVisible(bolShow, btnName);
    }

    /**
     * 高级样式同步回调
     * @param spreadJson
     */
    public void syncroStyle2Model(String spreadJson){
        this.getTemplateModel().setSpreadJson(spreadJson);
        this.cacheTemplateModel();
        Tab reporttab = this.getControl(TAB_VIEW);
        new ViewSwitchers().switchView(reporttab.getCurrentTab(), this, "template_spread", false);
        doBaseVarReplace();
        mutexControl();
    }


    /**
     * 初始化spread事件监听
     */
    protected void initSpreadListener() {
        // 更新前事件，不做处理
        registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE,e -> {});
        // 设置一个更新后事件，在更新了单元格数据之后，将用户输入进行解析并绑定维度成员
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            Cell cell = (Cell) e.getSource();
            //成员视图下解析并绑定维度成员
            if (this.isIncludeViewsOnCurrView("tab_memb")) {
                this.handleUpdateValueEvent(cell);
            }
            //风格切换时不同步到模板
            if (this.isIncludeViewsOnCurrView("tab_style")) {//内容不进行同步,仅仅收集变量信息
                if (TemplateSetBaseVarForEB.isBudgetApp(this)) {
                    Map<String, String[]> mapPos = new HashMap<String, String[]>();
                    // In the style view cell content is not written into the template; only
                    // variable header positions are recorded and re-serialized into the page cache
                    // under MAPPOS.
                    if (getPageCache().get(MAPPOS) != null && getPageCache().get(MAPPOS).length() > 0) {
                        mapPos = (Map<String, String[]>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(MAPPOS));
                    }
                    TemplateSetBaseVarForEB.cellChangeRecordHeadPos(this, mapPos, cell);//记录所有变量头
                    getPageCache().put(MAPPOS, ObjectSerialUtil.toByteSerialized(mapPos));
                }
                //数据为空时，清理单元格的公式信息
                if (cell.getValue() == null || StringUtils.isEmpty(cell.getValue().toString())) {
                    cell.setFormula(null);
                }
            }
        });
        // 交叉维度选择监听：用于交叉信息的展示
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            sendMsg();//同步ribbon
            if((isIncludeViewsOnCurrView("tab_style","tab_cross"))){//内容、交叉维度切换
                displaySelectCellDimCrossInfoUsedByTemplate();
            }
        });
        // 公式输入验证
        registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, e -> {
            //校验合法性
            Cell cell = (Cell) e.getSource();
            String value = cell.getFormula();
            if (StringUtils.isEmpty(value)) {
                // When the cell holds no formula yet, the incoming formula is taken from the event
                // parameter.
                value = String.valueOf((Object) e.getParam());
            }
            if(StringUtils.isNotEmpty(value)) {
                // Only formulas that mention "acct", matched case-insensitively, are checked
                // against the position rules. A rejection clears the formula on the client and
                // cancels the update.
                boolean b = value.toLowerCase().contains("acct");
                if (b) {
                    String msg = this.checkCanAddFormula(cell.getRow(), cell.getCol());
                    if (StringUtils.isNotEmpty(msg)) {
                        //展示提示
                        this.getView().showTipNotification(msg);
                        //执行取消
                        Map<String, Object> formula = new HashMap<>();
                        formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                        formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                        formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                        SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(formula));
                        e.setCancel(true);
                        return;
                    }
                }
            }
        });
        // 调整行列回调事件,需要重新调整引用信息到模型，并刷新标注。
        registerAfterEvent(EventConstant.ActionName.ADD_ROW, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.ADD_COL, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_COL, this::invokeAddOrRemove);
    }


    /**
     * 判断tabCode是否在当前页签中
     * @param targetTab
     * @return
     */
    public boolean isIncludeViewsOnCurrView(String... targetTab) {
        Tab reporttab = this.getControl(TAB_VIEW);
        String currView = reporttab.getCurrentTab();
        for (String view : targetTab) {
            // Assumes the tab control always has a current tab; a null current tab would throw
            // here.
            if (currView.equals(view)) {
                return true;
            }
        }
        return false;
    }


    private void invokeAddOrRemove(NotifyEvent notifyEvent) {
        //调整标注前缓存变量
        MarkSpecialCell.cacheOldFloat(this.getPageCache(), this.getSpreadModel());
        // 调整表尺范围，并进行相应的方法调用。
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("status", true);
        map.put("data", info.getOperationdata());
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // 调动方法
        clientViewProxy.invokeControlMethod("template_spread", info.getMethod().getMethod(), new Object[]{map});
        // 调整模型数据
        this.adjustPosition(info);
        //同步模型的表尺信息，用于后续的标注处理
        TemplateFloatUtil.setRightFloatModel(this.getSpreadModel(), this.getTemplateModel());
        this.cacheTemplateModel();
        //进行错位的标注处理
        MarkSpecialCell.clearAreaMarkPoint(this.getSpreadModel(), this.getView(), "template_spread");
        MarkSpecialCell.drawMarkPoint(this.getPageCache(), this.getView(), this.getSpreadModel(), "template_spread");
        // After structural changes, formulas are re-read from the client through the
        // formulaSelfAdaption callback.
        this.selfAdaptionEvent();
    }

    private void selfAdaptionEvent() {
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");// 设置回调事件
        params.put("invokemethod", "formulaSelfAdaption");//设置公式自适应回调监听
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "template_spread", params);
    }

    /**
     * 公式自适应回调，从spread数据同步单元格公式
     * @param spreadjson
     */
    public void formulaSelfAdaption(String spreadjson) {

        List<JSONObject> dataTables = getDataTableFromSpreadjson(spreadjson);
        if(dataTables.size()>0){
            // Only the first sheet's data table is used, matching sheet 0 of the model.
            JSONObject dataTable = dataTables.get(0);//仅取一个表尺
            this.getSpreadModel().getBook().getSheet(0).iteratorCells( c -> {
                if(c != null && c.hasFormula()) {
                    String formula = c.getFormula().toLowerCase();
                    // Formulas referring to acct, currency, unit or date are kept as the server
                    // holds them and are not overwritten from the client copy.
                    if (formula.contains("acct") || formula.contains("currency") || formula.contains("unit")
                            || formula.contains("date")) {
                        return;
                    }
                    // Assumes every formula row exists in the client data table; a missing row key
                    // throws here, while a missing column is skipped.
                    JSONObject jsonObject = dataTable.getJSONObject(String.valueOf(c.getRow())).getJSONObject(String.valueOf(c.getCol()));
                    if (jsonObject != null) {
                        c.setFormula(jsonObject.getString("formula"));
                    }
                }
            });
        }
        this.cacheSpreadModel();
    }

    private List<JSONObject> getDataTableFromSpreadjson(String spreadjson) {
        JSONObject object = this.toJsonObject(spreadjson);
        List<JSONObject> dataTables = new ArrayList<>(10);
        //json格式：{"activeSheetTabIndex":0,"tabStripVisible":false,"sheets":{"sheet1":{}}}
        if (object != null) {
            // Assumes the JSON has "sheets" and each sheet has "data"; a missing key causes a
            // NullPointerException. Unparsable input yields an empty list.
            JSONObject sheets = (JSONObject) object.get("sheets");
            //遍历各sheet
            for(Map.Entry<String, Object> entry : sheets.entrySet()) {
                JSONObject sheet = (JSONObject) entry.getValue();
                JSONObject data = (JSONObject) sheet.get("data");
                dataTables.add((JSONObject)data.get("dataTable"));
            }
        }
        return dataTables;

    }

    /**
     * 根据行列增删调整表尺位置
     * @param info
     */
    private void adjustPosition(AskExcuteInfo info) {
        // 这里假设是判断为删除行列的调整，如果为删除行列，则影响范围可以确认是否删除的那一行列，如果为新增，则为这一行列右边或下边的行列（因为左边或上面是不会移动的）
        boolean deleteOrAdd = info.getMethod() == RowColExcuteEnum.DELETECOL || info.getMethod() == RowColExcuteEnum.DELETEROW;
        // 点位信息的调整
        info.getOperationdata().forEach(dealdata -> {
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, info.getOperation(), deleteOrAdd ? -1 : 1);
            this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(pos -> {
                String adjustBeforePos = pos.getAreaRange();
                // The model area is looked up by its range before the adjustment, because the
                // range changes during adjustRange.
                AreaRangeEntry result = this.getTemplateModel().findAreaByArea(adjustBeforePos,pos.getOriginalStartPosition());
                if(result != null) {
                    pos.adjustRange(adjust);
                    result.setAreaRange(pos.getAreaRange());
                    //同步坐标位置同步到模型
                    result.setStartPosition(pos.getStartPosition());
                }
            });
        });

    }

    /**
     * 处理表尺更新事件
     *
     * @param cell 更新的单元格
     */
    private void handleUpdateValueEvent(Cell cell) {
        // 这里所有值，需要先清理
        cell.clearMembersOfUserObject();
        String input = cell.getValue() == null ? "" : cell.getValue().toString();
        // 首要判断是否属于模板配置区域
        boolean isOnRowOrColSetting = isOnRowOrColSetting(cell.getRow(), cell.getCol());
        // 是否验证成功（即是否成功绑定了维度成员）
        boolean isValidate = true;
        // 在行列配置区域
        if (isOnRowOrColSetting) {
            String[] membArrs = RegexUtils.resolveInput(input);
            String[] entitys = findEntityNumFromTemplateModel(cell.getRow(), cell.getCol());
            String[] dimNums = getDimensionNumberOnRowOrColDim(cell.getRow(), cell.getCol());
            // Tabular input is bound only when the count of entity numbers equals the count of
            // parsed segments, so the i-th segment pairs with the i-th entity. Any mismatch falls
            // through to the single-dimension branch or fails validation.
            if (entitys.length > 0 && membArrs.length > 0 && entitys.length == membArrs.length && StringUtils.isNotEmpty(input) && RegexUtils.isMatches(input) ) {
                int idx = 0;
                //一一对应
                for (String entity : entitys) {
                    String combine = membArrs[idx++];
                    // Each entry in membArrs is expected as "dimension!member" or
                    // "dimension!name|number"; the part before "!" selects the dimension by name
                    // and the part after it selects the member. A string without "!" makes the [1]
                    // index throw.
                    String[] membArr = combine.split("!")[1].split("\\|");
                    // With two pipe-separated parts the member is matched by number using the
                    // second part, otherwise by name using the whole part after "!". For example
                    // "Account!Sales|6001" filters number = 6001, while "Account!Sales" filters
                    // name = Sales.
                    boolean isFilterNum = membArr.length == 2;
                    isValidate = buildDimMemberGroup(() -> new QFilter("name", "=", combine.split("!")[0]).and(this.getQFilterByModelID()), () -> new QFilter(isFilterNum?"number" :"name", "=", combine.split("!")[1].split("\\|")[isFilterNum ? 1 : 0]).and(this.getQFilterByModelID()), entity, cell);
                    // Binding stops at the first segment that fails, leaving isValidate false so
                    // the cell is cleared below. Members bound for earlier segments were already
                    // cleared inside buildDimMemberGroup.
                    if(!isValidate) break;
                }
                // 说明已经在用户使用表格规则进行填写
            } else if (entitys.length == 1 && StringUtils.isNotEmpty(input) && !RegexUtils.isMatches(input) ) {//单个维度的非表格规则填写
                // 需要进行转换为表单填写形式，即用于解析成对应编码的单元格数据值
                isValidate = buildDimMemberGroup(() -> new QFilter("number", "=", dimNums[0]).and(this.getQFilterByModelID()), () -> new QFilter("name", "=", input).or(new QFilter("number", "=", input)).and(this.getQFilterByModelID()), entitys[0], cell);
                // The cell text is rewritten to the bound member's display form, so later edits
                // see the normalized value rather than what the user typed.
                this.mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.displayDimMsg())));
            } else {
                isValidate = false;
            }
        }
        // 绑定不成功，将相应单元格数据清空
        if (!isValidate) {
            // A failed binding also blanks the cell on the client, so the grid never shows text
            // that has no bound member behind it.
            this.mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
        }
        //异常数据清理
        if (cell.getValue() == null && (cell.getFormula() != null && !cell.getFormula().startsWith("acct"))) {
            cell.setFormula(null);
        }
    }

    private boolean buildDimMemberGroup(Supplier<QFilter> dimFilter, Supplier<QFilter> membFilter, String entityNum, Cell cell) {
        boolean isValidate = true;
        //查询维度信息。
        DynamicObject[] dimDyna = BusinessDataServiceHelper.load("epm_dimension", "id,number,name", new QFilter[]{dimFilter.get()});
        // 只有说明维度能查询到的情况下才进行尝试。这里也需要判断是否有重复，如果有重复，则不进行自动动配置
        if (dimDyna != null && dimDyna.length == 1) {
            //匹配维度成员信息
            DynamicObject[] membDyna = BusinessDataServiceHelper.load(entityNum, "id,number,name", new QFilter[]{membFilter.get().and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex())),
                    new QFilter("dimension.id", "=", dimDyna[0].get("id"))});
            // 只有说明维度成员能查询到的情况下才进行尝试进行绑定，这里也需要判断是否有重复，如果有重复，则不进行自动动配置
            if (membDyna != null && membDyna.length == 1) {
                IDimension dim = ObjectConvertUtils.toIDimension(dimDyna[0]);
                IDimMember memb = ObjectConvertUtils.toDimMember(membDyna[0], dim);
                cell.addDim2UserObject(memb);
            } else {
                isValidate = false;
                cell.clearMembersOfUserObject();
            }
        } else {
            isValidate = false;
            cell.clearMembersOfUserObject();
        }
        return isValidate;
    }

    /**
     * 获取单元格所在行列区域的维度编码
     *
     * @param r 行
     * @param c 列
     * @return 维度编码
     */
    private String[] getDimensionNumberOnRowOrColDim(int r, int c) {
        // A single-cell range such as "B3:B3" built from column c and row r is used to find the
        // overlapping template area.
        String tarArea = ExcelUtils.xy2Pos(c, r) + ":" + ExcelUtils.xy2Pos(c, r);
        List<String> dimNums = new ArrayList<>();
        PositionTypeEnum positionType = this.judgeDimOnSelectCellPositionType(r, c);
        AreaRangeEntry areaRange = getOverlapAreaRange(tarArea);
        // 需要判断举证对应的行列维度是有了值的
        if (areaRange != null) {
            // A cell on the cross section takes row dimensions followed by column dimensions; a
            // position type outside these three cases yields an empty result.
            switch (positionType) {
                case ONCROSS:
                    areaRange.getRowDimEntries().forEach(e -> dimNums.add(e.getDimension().getNumber()));
                    areaRange.getColDimEntries().forEach(e -> dimNums.add(e.getDimension().getNumber()));
                    break;
                case ONROW:
                    areaRange.getRowDimEntries().forEach(e -> dimNums.add(e.getDimension().getNumber()));
                    break;
                case ONCOL:
                    areaRange.getColDimEntries().forEach(e -> dimNums.add(e.getDimension().getNumber()));
                    break;
            }
        }
        return dimNums.toArray(new String[0]);
    }

    /**
     * 注册F6快捷键，用于修复无维度模板
     */
    @Override
    protected void registSpreadShortcutKey() {
        super.registSpreadShortcutKey();
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "template_spread", "repairNoneDimTemplateConfirm", "F6", true, true, true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // With the mock flag set, the base class runs but this plugin's initialization is skipped.
        // The flag is never set in this class.
        if (isMockCreateNewData) { // 控制插件逻辑不生效
            return;
        }
        //获取等级信息
        String sRank = (String)this.getFormCustomParam("rank");
        this.getPageCache().put("rank", sRank);
        contructReportTab();//这里构造子界面
        rebuildPageViewPanel();//重构pageViewPanel
        this.hideEbAppCtrl(getModelId());
        Boolean isListEntry = (Boolean) this.getFormCustomParam("List_entry");
        // A missing "List_entry" parameter is treated as false.
        if (isListEntry == null) {
            isListEntry = false;
        }
        if (isListEntry) {//从列表入口打开
            // When opened from the list, the template model passed by the caller replaces the
            // cached one before the style view renders it.
            this.getPageCache().put(KEY_TEMPLATE_MODEL, (String) this.getFormCustomParam(KEY_TEMPLATE_MODEL));
        }
        // 初始化后默认显示的是样式，因此需要进行样式的渲染
        new ViewSwitchers().switchView("tab_style", this, "template_spread", false);
        // 初始化的单位值
        this.initUnitInfo();
        this.intBtnSaveState();
        //系统预算保存基础变量
        this.getPageCache().put(MAPPOS, this.getTemplateModel().getVarJson());
        this.setYearButtonVisible(false, "btn_yearvar");
        setButtonVisible();//按钮
        if (isEPM() && !isEb()) {
            lockReport();
        }
        // Templates not saved by dimension hide the sub-view tabs, leaving only the style view.
        if(!getTemplateModel().isSaveByDim()){//不按维度保存时，页签不显示
            this.getView().setVisible(false,TAB_VIEW);
        }
        registSpreadShortcutKey();
        setViewSpreadJs();
        mutexControl();
    }
}
