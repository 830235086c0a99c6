/*
 * Maps application numbers and report type indexes to application types. getEnumByNumber resolves
 * an app number: it asks NewEbAppUtil about the bgrp and eb cases and falls back to the form
 * view's app id from AppUtil. getEnumByIndex searches a cached copy of values(). isEB treats EB,
 * WF and WF2 as one family.
 */
package kd.epm.eb.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.AppUtil;
import kd.epm.eb.common.utils.NewEbAppUtil;

import org.jetbrains.annotations.NotNull;

public enum ApplicationTypeEnum {
    EB(getEB(), "4","eb"),
    BG(getBG(), "6","eb"),
    BGBD(getBGBD(), "9","bgbd"),
    BGMD(getBGMD(), "7","bgmd"),
    BGM(getBGM(), "10","bgm"),
    BGC(getBGC(), "11","bgc"),
    BGRP(getBGRP(), "12","bgrp"),
    WF(getWF(), "13","wftask"),
    WF2(getWF(), "14","wf");

    private MultiLangEnumBridge name;
    private String index;
    /**
     * Not unique: EB and BG both hold "eb", so the plain loop in getEnumByNumber can only return
     * EB for it.
     */
    private String appnum;

    public static List<String> getAllAppnum(){
        ApplicationTypeEnum[] values = ApplicationTypeEnum.values();
        List<String> appnums = new ArrayList<>(values.length);
        for (ApplicationTypeEnum value : values) {
            appnums.add(value.getAppnum());
        }
        return appnums;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    ApplicationTypeEnum(MultiLangEnumBridge name, String index, String appnum){
        this.name=name;
        this.index=index;
        this.appnum=appnum;
    }

    public String getIndex(){
        return  this.index;
    }
    public String getAppnum() {
        return appnum;
    }

    /**
     * setAppnum and setIndex change a constant for the whole JVM, which alters every later lookup
     * that reads appnum or index.
     */
    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public static ApplicationTypeEnum getEnumByNumber(String appnum) {
		return getEnumByNumber(appnum, null);
	}

    /**
     * An empty or null number yields BGMD. For "bgrp" the form view decides between BGRP and BGMD,
     * and for "eb" BG is chosen when the view is a new eb app. Otherwise the first constant with
     * that number is returned, so "bgc" gives BGC. An unmatched number is replaced by the form
     * view's app id and resolved again without a view.
     */
    public static ApplicationTypeEnum getEnumByNumber(String appnum, IFormView formView) {
		if(StringUtils.isEmpty(appnum)) {
			return BGMD;
		}

        if (ApplicationTypeEnum.BGRP.getAppnum().equals(appnum)) {
			return NewEbAppUtil.isSpecialBGRPApp(formView) ? BGRP : BGMD;
		}

        if (EB.appnum.equals(appnum) && NewEbAppUtil.isNewEbApp(formView)) {
			return BG;
		}


		for(ApplicationTypeEnum type:values()){
			if(appnum.equals(type.appnum)){
				return type;
			}
		}

        String appId = AppUtil.getAppId(formView);

        return ApplicationTypeEnum.getEnumByNumber(appId);
	}
    /**
     * Holds values() once, so getEnumByIndex avoids cloning the array on each call.
     */
    private static final ApplicationTypeEnum[] values;
    static {
        values = values();
    }
    /**
     * The index must be non-null: "12" gives BGRP, and an unknown index throws KDBizException.
     */
    public static ApplicationTypeEnum getEnumByIndex(@NotNull String index) {
        for (ApplicationTypeEnum typeEnum : values) {
            if (index.equals(typeEnum.index)) {
                return typeEnum;
            }
        }
        throw new KDBizException("error ApplicationTypeEnum index : "+index);
    }

    /**
     * Returns a boxed Boolean; null input gives false.
     */
    public static Boolean isEB(ApplicationTypeEnum app) {
        return app != null && (EB == app || WF == app || WF2 == app);
    }

    /**
     * Matches the indexes "4", "13" and "14"; BG's "6" is not part of this check.
     */
    public static boolean isEB(String reportType) {
        return EB.getIndex().equals(reportType)
                || WF.getIndex().equals(reportType)
                || WF2.getIndex().equals(reportType);
    }

    public static boolean isBGMD(String reportType) {
        return BGMD.getIndex().equals(reportType);
    }

    private static MultiLangEnumBridge getEB() {
        return new MultiLangEnumBridge("费用预算", "ApplicationTypeEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBG() {
        return new MultiLangEnumBridge("费用预算", "ApplicationTypeEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBGBD(){
        return new MultiLangEnumBridge("企业绩效云基础资料","ApplicationTypeEnum_6","epm-eb-common");
    }

    private static MultiLangEnumBridge getBGMD(){
        return new MultiLangEnumBridge("企业绩效云预算体系","ApplicationTypeEnum_7","epm-eb-common");
    }

    private static MultiLangEnumBridge getBGM(){
        return new MultiLangEnumBridge("企业绩效云全面预算","ApplicationTypeEnum_8","epm-eb-common");
    }

    private static MultiLangEnumBridge getBGC(){
        return new MultiLangEnumBridge("企业绩效云预算控制","ApplicationTypeEnum_9","epm-eb-common");
    }

    private static MultiLangEnumBridge getBGRP(){
        return new MultiLangEnumBridge("员工服务云预算申报","ApplicationTypeEnum_11","epm-eb-common");
    }

    private static MultiLangEnumBridge getWF(){
        return new MultiLangEnumBridge("工作流","ApplicationTypeEnum_10","epm-eb-common");
    }
}
