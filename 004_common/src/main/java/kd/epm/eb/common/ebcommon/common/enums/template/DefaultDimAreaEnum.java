/*
 * Lists, for each application and template area ("page" or "rank"), the dimension numbers placed
 * there by default. getDefaultDimAreaEnumByArea picks the entry for an area and application code.
 * It maps "bg" onto the EB code and uses the work-paper flag to choose between the two
 * consolidation page layouts.
 */
package kd.epm.eb.common.ebcommon.common.enums.template;

import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;

public enum DefaultDimAreaEnum {

	BCM_PAGE(ApplicationTypeEnum.CM.appnum, "page",new String[]{DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.DATASORT.getNumber(), DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(),DimTypesEnum.CURRENCY.getNumber(),
    		DimTypesEnum.PROCESS.getNumber(),DimTypesEnum.AUDITTRIAL.getNumber(),DimTypesEnum.MULTIGAAP.getNumber()}),
    BCM_RANK(ApplicationTypeEnum.CM.appnum, "rank",new String[]{DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.CHANGETYPE.getNumber()}),

    /**
     * Has the same app and area as BCM_PAGE, so a plain area/app search cannot tell them apart.
     * Unlike BCM_PAGE, it leaves out currency, process and audit-trail.
     */
    BCM_WP_PAGE(ApplicationTypeEnum.CM.appnum, "page",new String[]{DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.DATASORT.getNumber(), DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(),
            DimTypesEnum.MULTIGAAP.getNumber()}),

    /**
     * Unlike the other lists, this one ends with a literal dimension number, "Project11", rather
     * than a DimTypesEnum value.
     */
    EB_PAGE(ApplicationTypeEnum.EB.appnum, "page",new String[]{DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.YEAR.getNumber(),DimTypesEnum.CURRENCY.getNumber(),
            DimTypesEnum.AUDITTRIAL.getNumber(),"Project11"}),
    EB_RANK(ApplicationTypeEnum.EB.appnum, "rank", new String[]{DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.PERIOD.getNumber()}),

    RPT_PAGE(ApplicationTypeEnum.RPT.appnum, "page",new String[]{DimTypesEnum.SCENARIO.getNumber(),DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(),DimTypesEnum.CURRENCY.getNumber(),
    		DimTypesEnum.PROCESS.getNumber(),DimTypesEnum.AUDITTRIAL.getNumber(),DimTypesEnum.MULTIGAAP.getNumber()}),
    RPT_RANK(ApplicationTypeEnum.RPT.appnum, "rank", new String[]{DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.CHANGETYPE.getNumber()}),


    BGMD_PAGE(ApplicationTypeEnum.BGMD.appnum, "page",new String[]{DimTypesEnum.ENTITY.getNumber(),DimTypesEnum.YEAR.getNumber(),DimTypesEnum.CURRENCY.getNumber()}),
    BGMD_RANK(ApplicationTypeEnum.BGMD.appnum, "rank",new String[]{DimTypesEnum.ACCOUNT.getNumber(),DimTypesEnum.PERIOD.getNumber()});


    private String app;
    private String[] numbers;
    private String area;

    public String getApp() {
        return app;
    }

    /**
     * Returns the array held by the constant itself, so writing into it changes the default for
     * every later caller.
     */
    public String[] getNumbers() {
        return numbers;
    }

    public String getArea() {
        return area;
    }

    DefaultDimAreaEnum(String app, String area, String[] numers){
        this.app = app;
        this.area = area;
        this.numbers = numers;
    }

    /**
     * A null app throws NullPointerException at app.equals("bg"). A null area matches nothing and
     * gives null, as does any area/app pair that is not listed. For example, ("page", "bg", false)
     * is searched under EB's code and returns EB_PAGE.
     */
    public static DefaultDimAreaEnum getDefaultDimAreaEnumByArea(String area, String app, boolean isWorkPaper) {
		if (app.equals("bg")) {
			app = ApplicationTypeEnum.EB.appnum;
		}
		for (DefaultDimAreaEnum d : DefaultDimAreaEnum.values()) {
			if (d.getArea().equals(area) && d.getApp().equals(app)) {
				// the consolidation page area differs between work papers and regular reports
				if ("page".equals(d.getArea()) && ApplicationTypeEnum.CM.appnum.equals(d.getApp())) {
					// BCM_PAGE is declared before BCM_WP_PAGE, so the loop reaches BCM_PAGE first;
					// only this redirect makes the work-paper entry reachable.
					return isWorkPaper ? BCM_WP_PAGE : BCM_PAGE;
				}
				return d;
			}
		}
		return null;
	}

}
