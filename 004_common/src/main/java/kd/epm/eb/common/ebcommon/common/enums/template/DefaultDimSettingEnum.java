/*
 * Holds, for each application and dimension entity, a default member number and an int range taken
 * from RangeEnum or set to 0. getDefaultDimSettingEnumByEntity looks up an entry: it turns the
 * "bg" code into EB's and returns the first constant whose entity and app both match, or null. The
 * applications do not all list the same entities: RPT has no data-sort entry, EB has none for
 * period, and BGMD has none for my-company. A lookup for such a pair finds nothing under that
 * application.
 */
package kd.epm.eb.common.ebcommon.common.enums.template;

import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;

public enum DefaultDimSettingEnum {
    BCM_YEAR(ApplicationTypeEnum.CM.appnum, DimEntityNumEnum.YEAR.getEntityNum(),"AllYear",RangeEnum.VALUE_40.getValue()),
    BCM_PERIOD(ApplicationTypeEnum.CM.appnum, DimEntityNumEnum.PERIOD.getEntityNum(),"M_YearTotal", RangeEnum.VALUE_40.getValue()),
    BCM_SCENARIO(ApplicationTypeEnum.CM.appnum, DimEntityNumEnum.SCENARIO.getEntityNum(),"MRpt",RangeEnum.VALUE_10.getValue()),
    BCM_CURRENCY(ApplicationTypeEnum.CM.appnum, DimEntityNumEnum.CURRENCY.getEntityNum(),"Currency",RangeEnum.VALUE_40.getValue()),
    BCM_AUDITTRIAL(ApplicationTypeEnum.CM.appnum, DimEntityNumEnum.AUDITTRIAL.getEntityNum(),"EntityInput",RangeEnum.VALUE_50.getValue()),
    /**
     * The my-company and inter-company defaults pass the literal 0 as range rather than a
     * RangeEnum value, as do several EB and BGMD entries below.
     */
    BCM_MYCOMPANY(ApplicationTypeEnum.CM.appnum, DimEntityNumEnum.MYCOMPANY.getEntityNum(),"MCNone",0),
    BCM_INTERCOMPANY(ApplicationTypeEnum.CM.appnum, DimEntityNumEnum.INTERCOMPANY.getEntityNum(),"ICNone",0),
    BCM_DATASORT(ApplicationTypeEnum.CM.appnum, DimEntityNumEnum.DATASORT.getEntityNum(),"Actual",RangeEnum.VALUE_10.getValue()),

    RPT_YEAR(ApplicationTypeEnum.RPT.appnum, DimEntityNumEnum.YEAR.getEntityNum(),"AllYear",RangeEnum.VALUE_40.getValue()),
    RPT_PERIOD(ApplicationTypeEnum.RPT.appnum, DimEntityNumEnum.PERIOD.getEntityNum(),"M_YearTotal", RangeEnum.VALUE_40.getValue()),
    RPT_SCENARIO(ApplicationTypeEnum.RPT.appnum, DimEntityNumEnum.SCENARIO.getEntityNum(),"MRpt",RangeEnum.VALUE_10.getValue()),
    RPT_CURRENCY(ApplicationTypeEnum.RPT.appnum, DimEntityNumEnum.CURRENCY.getEntityNum(),"Currency",RangeEnum.VALUE_40.getValue()),
    RPT_AUDITTRIAL(ApplicationTypeEnum.RPT.appnum, DimEntityNumEnum.AUDITTRIAL.getEntityNum(),"EntityInput",RangeEnum.VALUE_50.getValue()),
    RPT_MYCOMPANY(ApplicationTypeEnum.RPT.appnum, DimEntityNumEnum.MYCOMPANY.getEntityNum(),"MCNone",0),
    RPT_INTERCOMPANY(ApplicationTypeEnum.RPT.appnum, DimEntityNumEnum.INTERCOMPANY.getEntityNum(),"ICNone",0),

    EB_YEAR(ApplicationTypeEnum.EB.appnum, DimEntityNumEnum.YEAR.getEntityNum(),"AllYear",RangeEnum.VALUE_40.getValue()),
    /**
     * EB and BGMD default the scenario to "NoScenario" with range 0, while BCM and RPT use "MRpt"
     * with VALUE_10.
     */
    EB_SCENARIO(ApplicationTypeEnum.EB.appnum, DimEntityNumEnum.SCENARIO.getEntityNum(),"NoScenario",0),
    EB_CURRENCY(ApplicationTypeEnum.EB.appnum, DimEntityNumEnum.CURRENCY.getEntityNum(),"Currency",RangeEnum.VALUE_40.getValue()),
    EB_AUDITTRIAL(ApplicationTypeEnum.EB.appnum, DimEntityNumEnum.AUDITTRIAL.getEntityNum(),"EntityInput",RangeEnum.VALUE_50.getValue()),
    EB_DATETYPE(ApplicationTypeEnum.EB.appnum, DimEntityNumEnum.DATETYPE.getEntityNum(),"Budget",0),
    EB_CHANGETYPE(ApplicationTypeEnum.EB.appnum, DimEntityNumEnum.CHANGETYPE.getEntityNum(),"CurrentPeriod",0),
    EB_INTERCOMPANY(ApplicationTypeEnum.EB.appnum, DimEntityNumEnum.INTERCOMPANY.getEntityNum(),"ICNone",0),
    EB_PROCESS(ApplicationTypeEnum.EB.appnum, DimEntityNumEnum.PROCESS.getEntityNum(),"IRpt",0),
    EB_VERSION(ApplicationTypeEnum.EB.appnum, DimEntityNumEnum.VERSION.getEntityNum(),"VNone",0),

    BGMD_YEAR(ApplicationTypeEnum.BGMD.appnum, DimEntityNumEnum.YEAR.getEntityNum(),"AllYear",RangeEnum.VALUE_40.getValue()),
    BGMD_PERIOD(ApplicationTypeEnum.BGMD.appnum, DimEntityNumEnum.PERIOD.getEntityNum(),"M_YearTotal",RangeEnum.VALUE_40.getValue()),
    BGMD_SCENARIO(ApplicationTypeEnum.BGMD.appnum, DimEntityNumEnum.SCENARIO.getEntityNum(),"NoScenario",0),
    BGMD_CURRENCY(ApplicationTypeEnum.BGMD.appnum, DimEntityNumEnum.CURRENCY.getEntityNum(),"Currency",RangeEnum.VALUE_40.getValue()),
    /**
     * Range 0 here differs from the VALUE_50 used by the audit-trail entries of the other three
     * applications.
     */
    BGMD_AUDITTRIAL(ApplicationTypeEnum.BGMD.appnum, DimEntityNumEnum.AUDITTRIAL.getEntityNum(),"EntityInput",0),
    BGMD_INTERCOMPANY(ApplicationTypeEnum.BGMD.appnum, DimEntityNumEnum.INTERCOMPANY.getEntityNum(),"ICNone",0),
    /**
     * BGMD's date-type default is "Actual" with VALUE_10, whereas EB_DATETYPE uses "Budget" with
     * range 0.
     */
    BGMD_DATETYPE(ApplicationTypeEnum.BGMD.appnum, DimEntityNumEnum.DATETYPE.getEntityNum(),"Actual",RangeEnum.VALUE_10.getValue()),
    BGMD_PROCESS(ApplicationTypeEnum.BGMD.appnum, DimEntityNumEnum.PROCESS.getEntityNum(),"IRpt",0),
    BGMD_CHANGETYPE(ApplicationTypeEnum.BGMD.appnum, DimEntityNumEnum.CHANGETYPE.getEntityNum(),"CurrentPeriod",0);

    /**
     * Public final and also exposed through getters. The values are fixed when the enum
     * initialises.
     */
    public final String app;
    public final String entity;
    public final String number;
    public final int range;


    DefaultDimSettingEnum(String app, String entity,  String number,int range){
        this.app = app;
        this.entity = entity;
        this.number = number;
        this.range = range;
    }

    public int getRange() {
        return range;
    }

    public String getApp() {
        return app;
    }

    public String getEntity() {
        return entity;
    }

    public String getNumber() {
        return number;
    }

    /**
     * A null app throws NullPointerException at app.equals("bg"), and a null entity matches
     * nothing, so the result is null. For example, the YEAR entity number with app "bg" is
     * searched under EB's code and yields EB_YEAR, carrying "AllYear" and RangeEnum.VALUE_40's
     * value.
     */
    public static DefaultDimSettingEnum getDefaultDimSettingEnumByEntity(String entity, String app) {
        if (app.equals("bg")) {
            app = ApplicationTypeEnum.EB.appnum;
        }
        // Declaration order decides which constant wins if two ever share an app and an entity.
        for (DefaultDimSettingEnum d : DefaultDimSettingEnum.values()) {
            if (d.getEntity().equals(entity) && d.getApp().equals(app)) {
                return d;
            }
        }
        return null;
    }

}
