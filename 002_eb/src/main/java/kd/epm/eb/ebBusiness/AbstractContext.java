/*
 * Holds the model, scenario, fiscal year and period that a budget operation works on, as ids plus
 * numbers that are filled in lazily. The id-only constructor leaves every number empty. Each
 * number getter then looks the number up on first call, using
 * MemberServiceHelper.queryMemberFromCache with the matching member tree entity and the stored id,
 * and keeps the result in its field. The SimpleItem constructor sets ids and numbers at once, so
 * no lookup happens unless an item arrived with an empty number.
 */
package kd.epm.eb.ebBusiness;

import kd.bos.util.StringUtils;
import kd.epm.eb.ebBusiness.model.SimpleItem;
import kd.epm.eb.ebBusiness.serviceHelper.MemberServiceHelper;

public abstract class AbstractContext {

    private long modelId;

    private long scenarioId;

    private long fyId;

    private long periodId;

    private String modelNum;

    private String scenariodNum;

    private String fyNum;

    private String periodNum;

    public AbstractContext(long modelId, long scenarioId, long fyId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
    }

    /**
     * Each id goes through toString and Long.parseLong, so a Long 42 or a String "42" both become
     * 42L, while a non-numeric id throws NumberFormatException.
     */
    public AbstractContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period){
        this.modelId = Long.parseLong(model.id.toString());
        this.modelNum = model.number;
        this.scenarioId = Long.parseLong(scenario.id.toString());
        this.scenariodNum = scenario.number;
        this.fyId = Long.parseLong(fy.id.toString());
        this.fyNum = fy.number;
        this.periodId = Long.parseLong(period.id.toString());
        this.periodNum = period.number;
    }

    public long getModelId() {
        return modelId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public long getFyId() {
        return fyId;
    }

    public String getScenariodNum() {
        // An empty lookup result is not cached in any useful way: if the member's number comes
        // back empty, every later call queries again.
        if(StringUtils.isEmpty(scenariodNum)){
            scenariodNum = MemberServiceHelper.queryMemberFromCache("epm_scenemembertree","number",this.scenarioId).getString("number");
        }
        return scenariodNum;
    }

    public String getFyNum() {
        if(StringUtils.isEmpty(fyNum)){
            fyNum = MemberServiceHelper.queryMemberFromCache("epm_yearmembertree","number",this.fyId).getString("number");
        }
        return fyNum;
    }

    public String getPeriodNum() {
        if(StringUtils.isEmpty(periodNum)){
            periodNum = MemberServiceHelper.queryMemberFromCache("epm_periodmembertree","number",this.periodId).getString("number");
        }
        return periodNum;
    }

    public String getModelNum() {
        if(StringUtils.isEmpty(modelNum)){
            modelNum = MemberServiceHelper.queryMemberFromCache("epm_model","number",this.modelId).getString("number");
        }
        return modelNum;
    }
}
