/*
 * Builds a read-only view of how an available budget balance was calculated, from a parameter map
 * passed in when the form opens. On new data, initCalcBalanceObj deserializes that map into a
 * CalcBalanceObj. buildPanel then replaces two containers, "gridflex" and "disciptionflex", with
 * freshly built metadata. The first holds a remark banner, a header row and a per-period grid
 * ending in a statistics row; the second holds the balance caption and one or more formula lines.
 * The control type read from CalcBalanceObj picks the remark text, which periods the grid shows
 * and which periods get a formula, while getAmountStr and getPeriodName format every amount and
 * period label.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.formplugin.control.bgavailablebalance.obj.CalcBalanceObj;
import kd.epm.eb.formplugin.control.bgavailablebalance.obj.FlexPanelBuilder;
import kd.epm.eb.formplugin.control.bgavailablebalance.obj.PanelUtils;

/**
 * 可用预算余额计算过程
 */
public class BalanceCalDetailPlugin extends AbstractBasePlugIn {


    /**
     * Border style shared by the header, grid cells, caption strip and the formula container, so
     * all parts of the view line up visually.
     */
    private static final String BORDER = "1px solid #B0C4D6";

    /**
     * Row height in pixels; grid heights are multiples of it, e.g. three periods plus the
     * statistics row give 30.0 * 4 = "120.0px", the decimal coming from the double.
     */
    private static final double HEIGH = 30.0;

    private static final String ALIGN = "center";

    private static final String SPACE = " ";

    private static final String STAR = "*";

    /**
     * Cache of period number to display name, filled on the first getPeriodName call; an empty map
     * means it has not been loaded yet, and it then lives as long as this plugin instance.
     */
    private Map<String, String> periodMapping = new HashMap<>(64);

    private static final Log log = LogFactory.getLog(BalanceCalDetailPlugin.class);

    /**
     * 数字格式化
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("###,###.00");

    /**
     * Holds all data the view reads; it is null until initCalcBalanceObj runs, so every draw
     * method depends on that call coming first.
     */
    private CalcBalanceObj calcBalanceObj;

    /**
     * Runs once when the form's data is created; the object must be initialized before buildPanel,
     * because each draw method reads calcBalanceObj.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initCalcBalanceObj();
        buildPanel();
    }

    /**
     * 初始化
     */
    private void initCalcBalanceObj() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The "budgetBalance" custom parameter is a base64 string of a serialized map; the cast to
        // Map<String, Object> is unchecked, so a different payload type only fails when its
        // entries are used.
        Map<String, Object> balanceParams = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) formShowParameter.getCustomParam("budgetBalance"));
        calcBalanceObj = new CalcBalanceObj(balanceParams);
    }


    /**
     * 加载数据
     */
    private void buildPanel() {
        // The container is a column, so the order of addItems is the vertical order on screen:
        // remark banner first, then the header row, then the scrollable grid.
        FlexPanelAp gridflex = FlexPanelBuilder.buildMainAp("gridflex", "column", "default", "stretch")
                .addItems(drawContent())
                .addItems(drawTitle())
                .addItems(drawGrid())
                .setName(PanelUtils.getCaptionCalData())
                .get();

        // Pushes the newly built control to the client under the same key, replacing whatever the
        // "gridflex" container showed before.
        this.getView().updateControlMetadata(gridflex.getKey(), gridflex.createControl());

        // The caption shows the value stored under "balance" in the calculation map, passed
        // through getAmountStr, so a missing value is shown as "0.00"; drawCalcDetail returns null
        // when it produced no formula lines.
        FlexPanelAp disciptionflex = FlexPanelBuilder.buildMainAp("disciptionflex", "column", "default", "stretch")
                .addItems(drawCaption(ResManager.loadResFormat("可用预算余额：%1", "PanelUtils_26", "epm-eb-formplugin", getAmountStr((BigDecimal) calcBalanceObj.getCalObj().get("balance")))))
                .addItems(drawCalcDetail())
                .setName(PanelUtils.getCaptionCalProcess())
                .get();
        this.getView().updateControlMetadata(disciptionflex.getKey(), disciptionflex.createControl());
    }

    /**
     * 第二部分标题
     */
    private FlexPanelAp drawCaption(String str) {
        // One 40px bordered strip with 10px side padding holding a single 16pt black label.
        FlexPanelAp content = FlexPanelBuilder.build("flex-start", false, "100%", "40px")
                .addBorder(BORDER)
                .addPadding("", "10px", "", "10px")
                .get();

        LabelAp labelAp = buildLabelAp("label", str, "16", "#000000");

        content.getItems().add(labelAp);
        return content;
    }


    /**
     * 表头
     *
     */
    private FlexPanelAp drawTitle() {
        // The first title goes into a fixed 15% cell on the left; the remaining titles share an
        // 83% strip, where the second title's cell is widened to span one slot per user-defined
        // dimension, matching the widths getGridPanel uses for the data rows.
        List<String> title = calcBalanceObj.getTitle();
        //取第一个
        FlexPanelAp leftFlex = FlexPanelBuilder.addCell(title.get(0), "15%", HEIGH + "px").get();

        //其余项
        FlexPanelBuilder rightFlexBuilder = FlexPanelBuilder.build(ALIGN, false, "83%", HEIGH + "px")
                .setOverflow("hide");

        // Counts user-defined dimensions by "!" separators, e.g. "A!B!C" gives 3; an empty string
        // or one without "!" counts as 1.
        int countUserDefineds = StringUtils.isNotEmpty(calcBalanceObj.getUserDefinedDimStr()) && calcBalanceObj.getUserDefinedDimStr().contains("!") ? calcBalanceObj.getUserDefinedDimStr().split("!").length : 1;

        //应该平均分担 除了第一个
        int devide = title.size() - 2 + countUserDefineds;
        // The slot count is every title except the first two, plus one slot per user-defined
        // dimension; 90 is spread over those slots and rounded up. Example: 7 titles and 2
        // dimensions give 7 - 2 + 2 = 7 slots, ceil(90 / 7) = 13, so the second column is 26% and
        // the others 13%.
        double allWidth = 90;
        //取整
        double width = Math.ceil(allWidth / devide);

        //第二项非常规  其实是按照格式添加
        for (int i = 0; i < title.size(); i++) {
            // Index 0 is already placed in leftFlex, so it is skipped here.
            if (i != 0) {
                if (i == 1) {
                    rightFlexBuilder.addItems(FlexPanelBuilder.addCell(title.get(i), width * countUserDefineds + "%", HEIGH + "px").get());
                } else {
                    rightFlexBuilder.addItems(FlexPanelBuilder.addCell(title.get(i), width + "%", HEIGH + "px").get());
                }
            }
        }
        // The header row joins the left cell and the right strip under one border with a grey
        // background.
        FlexPanelAp headAp = FlexPanelBuilder.build(ALIGN, false, "", "100%")
                .addBorder(BORDER)
                .setBackColor("#F2F2F2")
                .addItems(leftFlex)
                .addItems(rightFlexBuilder.get())
                .get();
        return headAp;
    }


    /**
     * 页面左边部分
     */
    private void drawAccountgrid(FlexPanelBuilder builder) {
        // Single-account case: draws one block from the base maps of CalcBalanceObj, and
        // getGridPanel reports which periods it actually showed.
        List<String> periods = getGridPanel(builder, calcBalanceObj.getAccount(),
                calcBalanceObj.getUserDefinedDimStr(), calcBalanceObj.getPeriod(),
                calcBalanceObj.getBudgetMap(), calcBalanceObj.getOccupationMap(),
                calcBalanceObj.getExecuteMap(), calcBalanceObj.getBudgetOccupation(),
                calcBalanceObj.getActualChanges()
        );
        // When no period qualified, only the statistics row was drawn, so the grid is shrunk to a
        // single row height.
        if (periods.size() == 0) {
            builder.setHeight(HEIGH + "px");
        }
    }

    /**
     * 页面左边部分
     */
    private FlexPanelAp drawGrid() {

        // Default height is one row per period plus the statistics row.
        String height = HEIGH * (calcBalanceObj.getPeriod().size() + 1) + "px";
        //按月累加 max 限制高度
        if (BgControlSettingTypeEnum.MONTH_ADDUP.getNumber().equals(calcBalanceObj.getControlType())
                || BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())
                || BgControlSettingTypeEnum.YEAR.getNumber().equals(calcBalanceObj.getControlType())
                || calcBalanceObj.hasGrpData()
        ) {
            // For these control types and for grouped data the row count can be large, so the
            // height is capped at 250px and the "auto" overflow below lets the grid scroll.
            height = "250px";
        }

        FlexPanelBuilder builder = FlexPanelBuilder.build("flex-start", true, null, height)
                .setOverflow("auto");

        // Grouped data draws one block per group key; otherwise a single block for the main
        // account.
        if (calcBalanceObj.hasGrpData()) {
            drawGroupGrid(builder);
        } else {
            drawAccountgrid(builder);
        }
        return builder.get();
    }


    /**
     * 绘制多行
     * @param builder
     */
    private void drawGroupGrid(FlexPanelBuilder builder) {

        // Each ext map is keyed first by a group key and then by period, giving one amount per key
        // and period.
        Map<String, Map<String, BigDecimal>> extBgMap = calcBalanceObj.getExtBgMap();
        Map<String, Map<String, BigDecimal>> extOccupationMap = calcBalanceObj.getExtOccupationMap();
        Map<String, Map<String, BigDecimal>> extExecuteMap = calcBalanceObj.getExtExecuteMap();
        Map<String, Map<String, BigDecimal>> extBudgetOccupationMap = calcBalanceObj.getExtBudgetOccupation();
        Map<String, Map<String, BigDecimal>> extActualChangesMap = calcBalanceObj.getExtActualChanges();

        // Nothing is drawn unless CalcBalanceObj reports group data.
        if (!calcBalanceObj.hasGrpData()) {
            return;
        }

        // Takes the union of keys from all five maps, so a key with amounts in only one map still
        // gets its own block; a HashSet does not keep insertion order, so block order is not
        // fixed.
        Set<String> groupAcounts = new HashSet<>(extBgMap.keySet());
        groupAcounts.addAll(extOccupationMap.keySet());
        groupAcounts.addAll(extExecuteMap.keySet());
        groupAcounts.addAll(extBudgetOccupationMap.keySet());
        groupAcounts.addAll(extActualChangesMap.keySet());
        // For each key, collects the periods that have an amount in any of the five maps for that
        // key.
        for (String pcdKey : groupAcounts) {
            List<String> periodList = new ArrayList<>(16);
            // Iterating getPeriod() keeps the periods in its order; each continue stops checking
            // once one map matches, so a period is added at most once.
            for (String p : calcBalanceObj.getPeriod()) {

                if (extBgMap.containsKey(pcdKey) && extBgMap.get(pcdKey).containsKey(p)) {
                    periodList.add(p);
                    continue;
                }
                if (extOccupationMap.containsKey(pcdKey) && extOccupationMap.get(pcdKey).containsKey(p)) {
                    periodList.add(p);
                    continue;
                }
                if (extExecuteMap.containsKey(pcdKey) && extExecuteMap.get(pcdKey).containsKey(p)) {
                    periodList.add(p);
                    continue;
                }
                if (extBudgetOccupationMap.containsKey(pcdKey) && extBudgetOccupationMap.get(pcdKey).containsKey(p)) {
                    periodList.add(p);
                    continue;
                }
                if (extActualChangesMap.containsKey(pcdKey) && extActualChangesMap.get(pcdKey).containsKey(p)) {
                    periodList.add(p);
                }
            }
            // Keys absent from a map get an empty map, so getGridPanel shows "0.00" for that
            // column instead of failing on a missing map.
            Map<String, BigDecimal> bMap = extBgMap.containsKey(pcdKey) ? extBgMap.get(pcdKey) : new HashMap<>(16);
            Map<String, BigDecimal> oMap = extOccupationMap.containsKey(pcdKey) ? extOccupationMap.get(pcdKey) : new HashMap<>(16);
            Map<String, BigDecimal> eMap = extExecuteMap.containsKey(pcdKey) ? extExecuteMap.get(pcdKey) : new HashMap<>(16);
            Map<String, BigDecimal> boMap = extBudgetOccupationMap.containsKey(pcdKey) ? extBudgetOccupationMap.get(pcdKey) : new HashMap<>(16);
            Map<String, BigDecimal> acMap = extActualChangesMap.containsKey(pcdKey) ? extActualChangesMap.get(pcdKey) : new HashMap<>(16);
            // The account member number is taken out of the group key, and its display name is
            // looked up through the model cache.
            String accountNumber = calcBalanceObj.getMemberByDimNumber(pcdKey, "Account");
            String acountName = calcBalanceObj.getModelCacheHelper().getMember("Account", accountNumber).getName();

            // Logs the inputs of each block so the figures shown can be compared with the raw
            // maps.
            log.info("account:" + acountName);
            log.info("grpPeriodList:" + JSONUtils.toString(periodList));
            log.info("bMap" + JSONUtils.toString(bMap));
            log.info("oMap" + JSONUtils.toString(oMap));
            log.info("eMap" + JSONUtils.toString(eMap));
            log.info("boMap" + JSONUtils.toString(boMap));
            log.info("acMap" + JSONUtils.toString(acMap));

            // Text for the user-defined dimension column of this key; its "!" count also sets that
            // column's width inside getGridPanel.
            String userdefs = calcBalanceObj.userDefinedDim(pcdKey);

            // Every key appends its own account cell, period rows and statistics row to the same
            // builder, so blocks stack one below another.
            getGridPanel(builder, calcBalanceObj.showAccount(acountName, accountNumber),
                    userdefs, periodList,
                    bMap, oMap, eMap, boMap, acMap);
        }
    }

    /**
     * 页面顶部
     */
    private FlexPanelAp drawContent() {
        // Banner 60px high with a light-blue background, rounded corners and a bottom margin,
        // holding an icon followed by the remark text.
        FlexPanelAp content = FlexPanelBuilder.build("flex-start", false, "100%", "60px")
                .setBackColor("#F2F9FF")
                .setRadius("4px")
                .addBorder("1px solid #E0EFFF")
                .addMargin(null, null, "10px", null)
                .addPadding(null, "15px", "", "15px")
                .get();
        // Stays empty for any control type not matched below, which leaves the label blank.
        String remark = "";

        // Periods that have actual amounts; may be null, which each branch below checks before
        // streaming.
        List<String> hasActualPeriods = calcBalanceObj.getHasActualPeriods();

        if (BgControlSettingTypeEnum.MONTH_ADDUP.getNumber().equals(calcBalanceObj.getControlType())
                || BgControlSettingTypeEnum.HALFYEAR_ADDUP.getNumber().equals(calcBalanceObj.getControlType())
        ) {

			// The "More" remark is chosen when any period with actuals lies after the current
			// period; otherwise, including a null list, the "Less" remark is used.
			if (hasActualPeriods != null
					&& hasActualPeriods.stream().anyMatch(k -> BgPeriodHelper.compareTo(k, calcBalanceObj.getCurrPeriod()) > 0)) {
                remark = PanelUtils.getRemarkAddmonthMore();
            } else {
                remark = PanelUtils.getRemarkAddmonthLess();
            }
        } else if (BgControlSettingTypeEnum.MONTH_HALFYEAR_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
			if (hasActualPeriods != null
					&& hasActualPeriods.stream().anyMatch(k -> BgPeriodHelper.compareTo(k, calcBalanceObj.getCurrPeriod()) > 0)) {
                remark = PanelUtils.getRemarkAddMonthByHalfYearMore();
            } else {
                remark = PanelUtils.getRemarkAddMonthByHalfYearLess();
            }

        } else if (BgControlSettingTypeEnum.MONTH_QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
			if (hasActualPeriods != null
					&& hasActualPeriods.stream().anyMatch(k -> BgPeriodHelper.compareTo(k, calcBalanceObj.getCurrPeriod()) > 0)) {
                remark = PanelUtils.getRemarkAddMonthByQuarterMore();
            } else {
                remark = PanelUtils.getRemarkAddMonthByQuarterLess();
            }
        } else if (BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
			// Compares the entry at index 2 of each period's quarter list instead of the periods
			// themselves, so actuals count as later only when they fall in a later quarter than
			// the current period.
			if (hasActualPeriods != null
					&& hasActualPeriods.stream()
							.anyMatch(k -> BgPeriodHelper
									.compareTo(calcBalanceObj.getPeriodListByCurPeriod(k, "quarter").get(2),
											calcBalanceObj.getPeriodListByCurPeriod(calcBalanceObj.getCurrPeriod(), "quarter").get(2)) > 0)

			) {
                remark = PanelUtils.getRemarkAddQuarterMore();
            } else {
                remark = PanelUtils.getRemarkAddQuarterLess();
            }
        }

        //末级
        else if (BgControlSettingTypeEnum.MONTH.getNumber().equals(calcBalanceObj.getControlType())) {
            // The non-cumulative control types each have one fixed remark, with no check of actual
            // periods.
            remark = PanelUtils.getRemarkMonth();
        } else if (BgControlSettingTypeEnum.YEAR.getNumber().equals(calcBalanceObj.getControlType())) {
            remark = PanelUtils.getRemarkYear();
        } else if (BgControlSettingTypeEnum.QUARTER.getNumber().equals(calcBalanceObj.getControlType())) {
            remark = PanelUtils.getRemarkQuarter();
        } else if (BgControlSettingTypeEnum.HALFYEAR.getNumber().equals(calcBalanceObj.getControlType())) {
            remark = PanelUtils.getRemarkHalfyear();
        }

        // Icon shown before the remark, colored blue with a 5px right margin to separate it from
        // the text.
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey("vectorAp");
        vectorAp.setfontClass("kdfont kdfont-jingshi2");
        vectorAp.setForeColor("#1E90FF");
        Margin mg = new Margin();
        mg.setRight("5px");
        Style st = new Style();
        st.setMargin(mg);
        vectorAp.setStyle(st);

        LabelAp labelAp = buildLabelAp("label", remark, "14", "#696969");

        content.getItems().add(vectorAp);
        content.getItems().add(labelAp);
        return content;
    }

    /**
     * 计算过程明细
     */
    private FlexPanelAp drawCalcDetail() {

        // Start time for the cost log written at the end of this method.
        Long s = System.currentTimeMillis();
        log.info("start" + s);

        // The formula container is a column with no top border passed, plus a 10px left padding.
        FlexPanelBuilder panelAp = FlexPanelBuilder.buildMainAp("mainDetail", "column", "default", "stretch")
                .addBorder(null, BORDER, BORDER, BORDER)
                .addPadding(null, null, null, "10px");

        String controlType = calcBalanceObj.getControlType();

        // Non-cumulative types draw a single formula for the current period over the whole period
        // list.
        if (BgControlSettingTypeEnum.MONTH.getNumber().equals(controlType) ||
                BgControlSettingTypeEnum.QUARTER.getNumber().equals(controlType) ||
                BgControlSettingTypeEnum.HALFYEAR.getNumber().equals(controlType) ||
                BgControlSettingTypeEnum.YEAR.getNumber().equals(controlType)) {

            drawCalDetail(panelAp, calcBalanceObj.getPeriod(), calcBalanceObj.getCurrPeriod());
        }
        //按月限制
        else if (BgControlSettingTypeEnum.isMonthAddUp(calcBalanceObj.getControlType())) {

            //按月过滤
            for (String period : calcBalanceObj.getPeriod()) {
                // For cumulative monthly types a formula is drawn for the current period and for
                // each later period that has actuals; earlier periods and later ones without
                // actuals are skipped. Example: current period 03 with actuals only in 05 gives
                // formulas for 03 and 05.
                if (!period.equals(calcBalanceObj.getCurrPeriod())
                        && (BgPeriodHelper.compareTo(period, calcBalanceObj.getCurrPeriod()) <= 0
                        || !calcBalanceObj.hasActual(period))
                ) {
                    continue;
                }

                // The full list is passed, and drawCalDetail itself drops periods after the
                // target, so each formula sums from the start up to that period.
                drawCalDetail(panelAp, calcBalanceObj.getPeriod(), period);
            }

            //按季度
        } else if (BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
            // Accumulates every period seen so far, so each quarter's formula covers all periods
            // up to that quarter's end.
            List<String> pl = new ArrayList<>(3);

            // The quarter-end entry of the current period; quarters ending at or before it are
            // compared against it below.
            String maxMonth = calcBalanceObj.getPeriodListByCurPeriod(calcBalanceObj.getCurrPeriod(), "quarter").get(2);

            for (String period : calcBalanceObj.getPeriod()) {
                pl.add(period);
                String q = calcBalanceObj.getPeriodListByCurPeriod(period, "quarter").get(2);
                // Only the period equal to its own quarter end triggers a formula, giving at most
                // one formula per quarter.
                if (!period.equals(q)) {
                    continue;
                }

                List<String> months = calcBalanceObj.getPeriodListByCurPeriod(period, "quarter");
				// Draws the current quarter, and any later quarter whose months have actuals;
				// quarters ending before the current one are not drawn.
				if (maxMonth.equals(q) || (BgPeriodHelper.compareTo(maxMonth, q) < 0 && calcBalanceObj.hasActual(months))) {

                    drawCalDetail(panelAp, pl, q);
                }
            }
        }

        log.info("end" + System.currentTimeMillis() + "cost:" + (System.currentTimeMillis() - s) + "ms");

        // Returns null rather than an empty container when no formula line was added.
        return panelAp.get().getItems().isEmpty() ? null : panelAp.get();
    }

    /**
     * 绘制计算公式详情
     *
     * @param builder
     * @param periodList
     * @param period
     */
    private void drawCalDetail(FlexPanelBuilder builder, List<String> periodList, String period) {

        // Builds two text lines for one target period: the account names with a period label, then
        // the formula (budgets) * coefficient - (other amounts) = balance.
        List<String> hisBudgets = new ArrayList<>();
        List<String> hisActuals = new ArrayList<>();
        // Balance = sum of budget * coefficient - occupation - execute + budget occupation -
        // actual changes. Example: budget 1000, coefficient 1, occupation 200, budget occupation
        // -50 give 1000 - 200 - 50 = 750.
        BigDecimal balance = BigDecimal.ZERO;

        //外部维度

        List<String> accountNames = Lists.newArrayList(calcBalanceObj.getAccount());
        // Every period and every group key is folded into one balance, so the result combines the
        // main account with all group keys.
        for (String hisperiod : periodList) {
            //按月累计 只反馈当前期间之前的
            if (BgControlSettingTypeEnum.isMonthAddUp(calcBalanceObj.getControlType())
                    || BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
				// Cumulative types only count periods up to and including the target period.
				if (BgPeriodHelper.compareTo(hisperiod, period) > 0) {
                    continue;
                }
            }
            // Negative budgets are wrapped in the bracket texts so the " + " joins below stay
            // readable.
            if (calcBalanceObj.getBudgetMap().containsKey(hisperiod)) {
                BigDecimal budget = calcBalanceObj.getBudgetMap().get(hisperiod);
                if (budget.compareTo(BigDecimal.ZERO) < 0) {
                    hisBudgets.add(StringUtils.join(new String[]{PanelUtils.getTxtLeftBracket(), getAmountStr(budget), PanelUtils.getTxtRightBracket()}, ""));
                } else {
                    hisBudgets.add(getAmountStr(budget));
                }

                // Only budgets are multiplied by the coefficient; the other amounts are subtracted
                // as they are.
                balance = balance.add(budget.multiply(calcBalanceObj.getCoefficient()));
            }
            // Budgets of every group key for this period count toward the same balance, and each
            // key's account name joins the prefix.
            for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : calcBalanceObj.getExtBgMap().entrySet()) {
                if (mapEntry.getValue().containsKey(hisperiod)) {
                    BigDecimal budget = mapEntry.getValue().get(hisperiod);
                    if (budget.compareTo(BigDecimal.ZERO) < 0) {
                        hisBudgets.add(StringUtils.join(new String[]{PanelUtils.getTxtLeftBracket(), getAmountStr(budget), PanelUtils.getTxtRightBracket()}, ""));
                    } else {
                        hisBudgets.add(getAmountStr(budget));
                    }

                    balance = balance.add(budget.multiply(calcBalanceObj.getCoefficient()));

                    String accountNumber = calcBalanceObj.getMemberByDimNumber(mapEntry.getKey(), "Account");
                    String grpAccountName = calcBalanceObj.showAccount(calcBalanceObj.getModelCacheHelper().getMember("Account", accountNumber).getName(), accountNumber);
                    // The name is added only once, however many periods or maps contain the key.
                    if (!accountNames.contains(grpAccountName)) {
                        accountNames.add(grpAccountName);
                    }
                }
            }

            //OCCUPATION 占用值与实际值
            if (calcBalanceObj.getOccupationMap().containsKey(hisperiod)) {
                BigDecimal occupation = calcBalanceObj.getOccupationMap().get(hisperiod);

                String amt = getAmountStr(occupation);
                // Negative amounts show inside the bracket texts because they sit inside a
                // subtraction.
                if (amt.startsWith("-")) {
                    amt = PanelUtils.getTxtLeftBracket() + amt + PanelUtils.getTxtRightBracket();
                }

                hisActuals.add(amt);
                // Occupation reduces the balance.
                balance = balance.subtract(occupation);
            }

            //分组
            for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : calcBalanceObj.getExtOccupationMap().entrySet()) {
                if (mapEntry.getValue().containsKey(hisperiod)) {
                    BigDecimal occupation = mapEntry.getValue().get(hisperiod);
                    String amt = getAmountStr(occupation);
                    if (amt.startsWith("-")) {
                        amt = PanelUtils.getTxtLeftBracket() + amt + PanelUtils.getTxtRightBracket();
                    }
                    hisActuals.add(amt);
                    // Group occupation reduces the balance the same way as the main one.
                    balance = balance.subtract(occupation);

                    String accountNumber = calcBalanceObj.getMemberByDimNumber(mapEntry.getKey(), "Account");
                    String grpAccountName = calcBalanceObj.showAccount(calcBalanceObj.getModelCacheHelper().getMember("Account", accountNumber).getName(), accountNumber);
                    if (!accountNames.contains(grpAccountName)) {
                        accountNames.add(grpAccountName);
                    }
                }
            }

            //EXECUTE 实际值
            if (calcBalanceObj.getExecuteMap().containsKey(hisperiod)) {
                BigDecimal execute = calcBalanceObj.getExecuteMap().get(hisperiod);
                String amt = getAmountStr(execute);
                if (amt.startsWith("-")) {
                    amt = PanelUtils.getTxtLeftBracket() + amt + PanelUtils.getTxtRightBracket();
                }
                hisActuals.add(amt);
                // Execute amounts reduce the balance.
                balance = balance.subtract(execute);
            }

            for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : calcBalanceObj.getExtExecuteMap().entrySet()) {
                if (mapEntry.getValue().containsKey(hisperiod)) {
                    BigDecimal occupation = mapEntry.getValue().get(hisperiod);
                    String amt = getAmountStr(occupation);
                    if (amt.startsWith("-")) {
                        amt = PanelUtils.getTxtLeftBracket() + amt + PanelUtils.getTxtRightBracket();
                    }

                    hisActuals.add(amt);
                    // Group execute amounts reduce the balance too.
                    balance = balance.subtract(occupation);

                    String accountNumber = calcBalanceObj.getMemberByDimNumber(mapEntry.getKey(), "Account");
                    String grpAccountName = calcBalanceObj.showAccount(calcBalanceObj.getModelCacheHelper().getMember("Account", accountNumber).getName(), accountNumber);
                    if (!accountNames.contains(grpAccountName)) {
                        accountNames.add(grpAccountName);
                    }
                }
            }

            //预算占用
            if (calcBalanceObj.getBudgetOccupation().containsKey(hisperiod)) {
                BigDecimal budgetOccupation = calcBalanceObj.getBudgetOccupation().get(hisperiod);
                // Budget occupation is shown with its sign flipped, and subtracting the flipped
                // value adds the original, so display and balance agree.
                String amt = getAmountStr(budgetOccupation.negate()); //预算占用取反值
                if (amt.startsWith("-")) {
                    amt = PanelUtils.getTxtLeftBracket() + amt + PanelUtils.getTxtRightBracket();
                }

                hisActuals.add(amt);
                balance = balance.subtract(budgetOccupation.negate());  //预算占用取反值
            }
            for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : calcBalanceObj.getExtBudgetOccupation().entrySet()) {
                if (mapEntry.getValue().containsKey(hisperiod)) {
                    BigDecimal occupation = mapEntry.getValue().get(hisperiod);
                    String amt = getAmountStr(occupation.negate());
                    if (amt.startsWith("-")) {
                        amt = PanelUtils.getTxtLeftBracket() + amt + PanelUtils.getTxtRightBracket();
                    }

                    hisActuals.add(amt);
                    // Group budget occupation follows the same sign flip as the main map.
                    balance = balance.subtract(occupation.negate());

                    String accountNumber = calcBalanceObj.getMemberByDimNumber(mapEntry.getKey(), "Account");
                    String grpAccountName = calcBalanceObj.showAccount(calcBalanceObj.getModelCacheHelper().getMember("Account", accountNumber).getName(), accountNumber);
                    if (!accountNames.contains(grpAccountName)) {
                        accountNames.add(grpAccountName);
                    }
                }
            }

            //实际结转
            if (calcBalanceObj.getActualChanges().containsKey(hisperiod)) {
                // Actual changes are subtracted like execute amounts.
                BigDecimal actualChanges = calcBalanceObj.getActualChanges().get(hisperiod);
                String amt = getAmountStr(actualChanges);
                if (amt.startsWith("-")) {
                    amt = PanelUtils.getTxtLeftBracket() + amt + PanelUtils.getTxtRightBracket();
                }
                hisActuals.add(amt);
                balance = balance.subtract(actualChanges);
            }

            for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : calcBalanceObj.getExtActualChanges().entrySet()) {
                if (mapEntry.getValue().containsKey(hisperiod)) {
                    BigDecimal occupation = mapEntry.getValue().get(hisperiod);
                    String amt = getAmountStr(occupation);
                    if (amt.startsWith("-")) {
                        amt = PanelUtils.getTxtLeftBracket() + amt + PanelUtils.getTxtRightBracket();
                    }

                    hisActuals.add(amt);
                    // Group actual changes are subtracted the same way.
                    balance = balance.subtract(occupation);


                    String accountNumber = calcBalanceObj.getMemberByDimNumber(mapEntry.getKey(), "Account");
                    String grpAccountName = calcBalanceObj.showAccount(calcBalanceObj.getModelCacheHelper().getMember("Account", accountNumber).getName(), accountNumber);
                    if (!accountNames.contains(grpAccountName)) {
                        accountNames.add(grpAccountName);
                    }
                }
            }
        }

        StringBuilder contentPrefix = new StringBuilder();
        StringBuilder contentSuffix = new StringBuilder();

        // accountNames starts from the main account list, so the first entry is read when there is
        // just one name; more names are joined with " + ".
        if (accountNames.size() <= 1) {
            contentPrefix.append(accountNames.get(0));
        } else {
            contentPrefix.append(StringUtils.join(accountNames, " + "));
        }

        // Cumulative monthly types name the target period through getPeriodName, quarterly
        // cumulative through CalcBalanceObj's own getPeriodName, and the other types use the
        // current-budget text instead.
        if (BgControlSettingTypeEnum.isMonthAddUp(calcBalanceObj.getControlType())) {
            contentPrefix.append(getPeriodName(period));
            contentPrefix.append(PanelUtils.getTxtBudget());
        } else if (BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {
            contentPrefix.append(calcBalanceObj.getPeriodName(period));
            contentPrefix.append(PanelUtils.getTxtBudget());
        } else {

            contentPrefix.append(SPACE);
            contentPrefix.append(PanelUtils.getTxtCurrentBudget()); //整个期间合计预算
        }
        // Appends the colon text loaded from the resource, ending the prefix line.
        contentPrefix.append(ResManager.loadKDString("：", "PanelUtils_25", "epm-eb-formplugin"));
        // Brackets are added only around two or more budget terms, e.g. "(1,000.00 + 500.00) * 1"
        // but "1,000.00 * 1".
        if (hisBudgets.size() > 0) {
            contentSuffix.append(SPACE);
            if (hisBudgets.size() > 1) {
                contentSuffix.append(PanelUtils.getTxtLeftBracket());
            }
            contentSuffix.append(StringUtils.join(hisBudgets, " + "));
            if (hisBudgets.size() > 1) {
                contentSuffix.append(PanelUtils.getTxtRightBracket());
            }
            contentSuffix.append(SPACE);
            contentSuffix.append(STAR);
            contentSuffix.append(SPACE);
            // The coefficient is appended through BigDecimal's own string form, not through
            // getAmountStr.
            contentSuffix.append(calcBalanceObj.getCoefficient());
        } else {
            // With no budget term the formula starts from "0.00".
            contentSuffix.append("0.00");
        }
        if (hisActuals.size() > 0) {
            contentSuffix.append(" - ");
            contentSuffix.append(PanelUtils.getTxtLeftBracket());
            contentSuffix.append(StringUtils.join(hisActuals, " + "));
            contentSuffix.append(PanelUtils.getTxtRightBracket());
        }
        // The "= balance" part appears only when at least one term was added.
        if (hisBudgets.size() > 0 || hisActuals.size() > 0) {
            contentSuffix.append(" = ");
            contentSuffix.append(getAmountStr(balance));
        }

        // Prefix and suffix go in separate wrapping labels, the prefix in black and the formula in
        // grey.
        FlexPanelAp contentPanel1 = FlexPanelBuilder.build("flex-start", false, "100%", "")
                .addMargin("5px", null, "5px", null)
                .addItems(buildLabelAp("calcDetail", contentPrefix.toString(), "14", "#000000", null, "true"))
                .get();

        FlexPanelAp contentPanel2 = FlexPanelBuilder.build("flex-start", false, "100%", "")
                .addMargin("5px", null, "5px", null)
                .addItems(buildLabelAp("calcDetail", contentSuffix.toString(), "14", "#696969", null, "true"))
                .get();
        builder.addItems(contentPanel1)
                .addItems(contentPanel2);
    }

    /**
     * 绘制表格
     * @param builder
     * @param acctName
     * @param userDef
     * @param periods
     * @param budgetMap
     * @param occupationMap
     * @param executeMap
     * @param budgetOccupationMap
     * @param actualChangesMap
     * @return
     */
    private List<String> getGridPanel(FlexPanelBuilder builder,
                                      String acctName, String userDef, List<String> periods,
                                      Map<String, BigDecimal> budgetMap,
                                      Map<String, BigDecimal> occupationMap,
                                      Map<String, BigDecimal> executeMap,
                                      Map<String, BigDecimal> budgetOccupationMap,
                                      Map<String, BigDecimal> actualChangesMap
    ) {

        // Filters the periods to show, appends the account cell with one row per shown period,
        // then always appends a statistics row, and returns the shown periods.
        Set<String> allPeriod = calcBalanceObj.getAllPeriod();
        List<String> showPeriod;
        //按月限制
        if (BgControlSettingTypeEnum.isMonthAddUp(calcBalanceObj.getControlType())) {

            // Cumulative monthly types show a period when it has actuals, or when it is not after
            // the current period and is in getAllPeriod().
            showPeriod = periods.stream()
                    .filter(k -> calcBalanceObj.hasActual(k) || (BgPeriodHelper.compareTo(k, calcBalanceObj.getCurrPeriod()) <= 0 && allPeriod.contains(k)))
                    .collect(Collectors.toList());
        } else if (BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) {

            // Quarterly cumulative types use the current period's quarter end as the limit, so
            // every month of the current quarter can be shown.
            List<String> months = calcBalanceObj.getPeriodListByCurPeriod(calcBalanceObj.getCurrPeriod(), "quarter");
            String maxMonth = months.get(2);

            showPeriod = periods.stream()
                    .filter(k -> calcBalanceObj.hasActual(k) || (BgPeriodHelper.compareTo(k, maxMonth) <= 0 && allPeriod.contains(k)))
                    .collect(Collectors.toList());
        }

        //其他
        else {
            // Other types show each given period that is in getAllPeriod().
            showPeriod = periods.stream().filter(k -> allPeriod.contains(k)).collect(Collectors.toList());
        }

        int size = showPeriod.size();

        // Same width rule as drawTitle but counted from this block's userDef, so columns line up
        // with the header only when the dimension counts match.
        int countUserDefineds = StringUtils.isNotEmpty(userDef) && userDef.contains("!") ? userDef.split("!").length : 1;

        //应该平均分担 除了第一个
        int devide = calcBalanceObj.getTitle().size() - 2 + countUserDefineds;
        double allWidth = 90;
        //取整
        double width = Math.ceil(allWidth / devide);

        // With no shown period, no account cell or data rows are added; the statistics row below
        // is still drawn.
        if (size > 0) {

            // The account cell is as tall as all shown rows together, e.g. 4 periods give
            // "120.0px".
            FlexPanelBuilder accountFlex = FlexPanelBuilder.addCell(acctName, "15%", HEIGH * size + "px", null, BORDER, BORDER, BORDER);

            // The right side wraps, so each period's cells fill one 30px line before the next
            // period starts.
            FlexPanelBuilder rightPanelBuilder = FlexPanelBuilder.build(ALIGN, true, "83%", HEIGH * size + "px")
                    .setOverflow("hide");


            // Each period adds six cells, plus budget occupation and actual changes only when the
            // title list contains those headers, so the cell count matches the header.
            for (String period : showPeriod) {

                // getAmountStr turns a missing map entry into "0.00".
                String budget = getAmountStr(budgetMap.get(period));
                String bottomBorder = BORDER;
                String occupation = getAmountStr(occupationMap.get(period));
                String execute = getAmountStr(executeMap.get(period));

                rightPanelBuilder.addItems(FlexPanelBuilder.addCell(userDef, width * countUserDefineds + "%", HEIGH + "px", null, BORDER, bottomBorder, null).get())
                        .addItems(FlexPanelBuilder.addCell(getPeriodName(period), width + "%", HEIGH + "px", null, BORDER, bottomBorder, null).get())
                        .addItems(FlexPanelBuilder.addCell(budget, width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end")
                                .addPadding(null, "3px", null, null)
                                .get()
                        )
                        .addItems(FlexPanelBuilder.addCell(calcBalanceObj.getCoefficient().toString(), width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end")
                                .addPadding(null, "3px", null, null)
                                .get()
                        )
                        .addItems(FlexPanelBuilder.addCell(occupation, width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end")
                                .addPadding(null, "3px", null, null)
                                .get()
                        )
                        .addItems(FlexPanelBuilder.addCell(execute, width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end")
                                .addPadding(null, "3px", null, null)
                                .get()
                        )
                        .addItems(FlexPanelBuilder.addCell(budgetOccupationMap.containsKey(period) ? getAmountStr(budgetOccupationMap.get(period).negate()) : "0.00", width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end")
                                .addPadding(null, "3px", null, null)
                                .get(),
                                x -> calcBalanceObj.getTitle().contains(PanelUtils.getTitleBo())
                        )
                        .addItems(FlexPanelBuilder.addCell(getAmountStr(actualChangesMap.get(period)), width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                        .setJustifyContent("flex-end")
                                        .addPadding(null, "3px", null, null)
                                        .get(),
                                x -> calcBalanceObj.getTitle().contains(PanelUtils.getTitleAc())
                        );
            }
            builder.addItems(accountFlex.get()).addItems(rightPanelBuilder.get());
        }

        // Totals cover only the shown periods and keep the stored signs; budget occupation is
        // negated only when displayed.
        BigDecimal sumBudget = BigDecimal.ZERO;
        BigDecimal sumOccupation = BigDecimal.ZERO;
        BigDecimal sumexecute = BigDecimal.ZERO;
        BigDecimal sumBudgetOccupation = BigDecimal.ZERO;
        BigDecimal sumActualChanges = BigDecimal.ZERO;

        for (String p : showPeriod) {
            if (budgetMap.containsKey(p)) {
                sumBudget = sumBudget.add(budgetMap.get(p));
            }
            if (occupationMap.containsKey(p)) {
                sumOccupation = sumOccupation.add(occupationMap.get(p));
            }
            if (executeMap.containsKey(p)) {
                sumexecute = sumexecute.add(executeMap.get(p));
            }

            if (budgetOccupationMap.containsKey(p)) {
                sumBudgetOccupation = sumBudgetOccupation.add(budgetOccupationMap.get(p));
            }

            if (actualChangesMap.containsKey(p)) {
                sumActualChanges = sumActualChanges.add(actualChangesMap.get(p));
            }
        }

        /*
         * 统计行
         */
        FlexPanelBuilder accountSumFlexPanel = FlexPanelBuilder.addCell(PanelUtils.getTxtStatistics(), "15%", HEIGH + "px", null, BORDER, BORDER, BORDER)
                .setBackColor("#FFF1D4");
        // The statistics row leaves the user-defined, period and coefficient cells blank and shows
        // totals in orange under the amount columns.
        FlexPanelBuilder sumrightFlexBuilder = FlexPanelBuilder.build(ALIGN, true, "83%", "30.0px")
                .setOverflow("hide")
                .addItems(FlexPanelBuilder.addCell("", width * countUserDefineds + "%", HEIGH + "px", null, BORDER, BORDER, null).get())
                .addItems(FlexPanelBuilder.addCell("", width + "%", HEIGH + "px", null, BORDER, BORDER, null).get())
                .addItems(FlexPanelBuilder.addCell(getAmountStr(sumBudget), width + "%", HEIGH + "px", null, BORDER, BORDER, null, "#FF5F1F")
                        .setJustifyContent("flex-end")
                        .addPadding(null, "3px", null, null)
                        .get())
                .addItems(FlexPanelBuilder.addCell("", width + "%", HEIGH + "px", "", BORDER, BORDER, "")
                        .get())
                .addItems(FlexPanelBuilder.addCell(getAmountStr(sumOccupation), width + "%", HEIGH + "px", null, BORDER, BORDER, null, "#FF5F1F")
                        .setJustifyContent("flex-end")
                        .addPadding(null, "3px", null, null)
                        .get())
                .addItems(FlexPanelBuilder.addCell(getAmountStr(sumexecute), width + "%", HEIGH + "px", null, BORDER, BORDER, null, "#FF5F1F")
                        .setJustifyContent("flex-end")
                        .addPadding(null, "3px", null, null)
                        .get())
                .addItems(FlexPanelBuilder.addCell(getAmountStr(sumBudgetOccupation.negate()), width + "%", HEIGH + "px", null, BORDER, BORDER, null, "#FF5F1F")
                        .setJustifyContent("flex-end")
                        .addPadding(null, "3px", null, null)
                        .get(),
                        x -> calcBalanceObj.getTitle().contains(PanelUtils.getTitleBo())
                )
                .addItems(FlexPanelBuilder.addCell(getAmountStr(sumActualChanges), width + "%", HEIGH + "px", null, BORDER, BORDER, null, "#FF5F1F")
                                .setJustifyContent("flex-end")
                                .addPadding(null, "3px", null, null)
                                .get(),
                        x -> calcBalanceObj.getTitle().contains(PanelUtils.getTitleAc())
                )

                ;

        // Same background as the statistics label on the left, so the row reads as one band.
        sumrightFlexBuilder.setBackColor("#FFF1D4");
        builder.addItems(accountSumFlexPanel.get()).addItems(sumrightFlexBuilder.get());

        return showPeriod;
    }


    /**
     * 绘制label
     * @param pro
     * @return
     */
    private LabelAp buildLabelAp(String... pro) {
        // Positional arguments: key, text, font size, fore color, then an optional back color and
        // an optional wrap flag; fewer than four raise an index error, and a non-numeric size
        // raises NumberFormatException.
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(pro[0]);
        labelAp.setName(new LocaleString(pro[1]));
        labelAp.setFontSize(Integer.parseInt(pro[2]));
        labelAp.setForeColor(pro[3]);
        if (pro.length > 4) {
            labelAp.setBackColor(pro[4]);
        }
        if (pro.length > 5) {
            labelAp.setAutoTextWrap(Boolean.parseBoolean(pro[5]));
        } else {
            // Text wrapping stays off unless a sixth argument parses as true.
            labelAp.setAutoTextWrap(false);
        }
        return labelAp;
    }


    /**
     * 获取期间名称
     */
    private String getPeriodName(String periodNumber) {
        // Loads the whole mapping on the first call and serves later calls from the cache.
        if (periodMapping.isEmpty()) {

            Long modelId = calcBalanceObj.getModelCacheHelper().getModelobj().getId();
            if (ApplicationTypeEnum.EB.getIndex().equals(calcBalanceObj.getModelType())) {

                // In this branch a key is "yearNumber_periodNumber" with the year and period names
                // joined, e.g. year "Y1" and period "M01" give key "Y1_M01".
                DynamicObjectCollection year = QueryServiceHelper.query(SysDimensionEnum.Year.getMemberTreemodel(), "name,number,isleaf", new QFilter[]{new QFilter("model", "=", modelId)});
                DynamicObjectCollection period = QueryServiceHelper.query(SysDimensionEnum.Period.getMemberTreemodel(), "name,number,isleaf", new QFilter[]{new QFilter("model", "=", modelId)});
                for (DynamicObject dy1 : year) {
                    // Only leaf years are combined; periods are paired with each leaf year without
                    // an isleaf check.
                    if (!dy1.getBoolean("isleaf")) {
                        continue; //只取最末一级
                    }
                    for (DynamicObject dy2 : period) {
                        periodMapping.put(dy1.getString("number") + "_" + dy2.getString("number"), dy1.getString("name") + dy2.getString("name"));
                    }
                }
            } else {

                // Otherwise budget period members map number to name directly; Collectors.toMap
                // throws IllegalStateException on a duplicate number.
                DynamicObjectCollection query = QueryServiceHelper.query(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "name,number,isleaf", new QFilter[]{new QFilter("model", "=", modelId)});
                Map<String, String> periodmap = query.stream()
                        .collect(Collectors.toMap(k -> k.getString("number"), v -> v.getString("name")));
                periodMapping.putAll(periodmap);
            }
        }
        // An unknown period number gives null.
        return periodMapping.get(periodNumber);
    }


    /**
     * 返回金额
     */
    private String getAmountStr(BigDecimal amount) {

        // Null and any zero, including one with a different scale such as 0.000, become "0.00".
        if (amount == null || amount.equals(BigDecimal.ZERO) || BigDecimal.ZERO.compareTo(amount) == 0) {
            return "0.00";
        }
        // Rounds half up to two decimals, e.g. 1234.565 becomes 1234.57 and is then formatted as
        // "1,234.57".
        amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
        // 绝对值小于1时格式化会丢掉整数位的0
        if (amount.abs().compareTo(BigDecimal.ONE) < 0) {
            // Plain form keeps the leading zero, e.g. 0.5 gives "0.50" and -0.25 gives "-0.25".
            return amount.toPlainString();
        }

        // Groups thousands with commas and keeps two decimals, e.g. -1234567.8 gives
        // "-1,234,567.80".
        return decimalFormat.format(amount);
    }
}
