/*
 * Period member exposed to scripts that can step back to the preceding period. lastPeriod asks
 * PeriodUtils for the previous period number under the outline's model, looks up
 * "dimension@number" in the outline and returns a new period member in the same dimension, or null
 * when either step finds nothing.
 */
package kd.epm.eb.common.ebComputing.member;

import java.util.Optional;

import kd.bos.script.annotations.KSMethod;
import kd.epm.eb.common.ebComputing.ScriptDimension;
import kd.epm.eb.common.ebComputing.ScriptMember;
import kd.epm.eb.common.ebComputing.datasource.IOutline;
import kd.epm.eb.common.ebComputing.datasource.OutlineNode;
import kd.epm.eb.common.ebcommon.common.util.PeriodUtils;

public class ScriptMemberPeriodNode extends ScriptMember {
    public ScriptMemberPeriodNode(String name, ScriptDimension dimension, long id) {
        super(name, dimension, id);
    }

    @KSMethod
    public ScriptMember lastPeriod(boolean isIncludeAdjPeriod){
        IOutline outline = getOutline();
        String modelNum = outline.getModelNum();
        Optional<String> lastPeriodNumber = PeriodUtils.getLastPeriod(modelNum, number, isIncludeAdjPeriod);
        if(!lastPeriodNumber.isPresent()){//不存在
            return null;
        }
        OutlineNode memberNode = outline.tryGetNode(getDimension().getNumber() + "@" + lastPeriodNumber.get());
        if(memberNode == null){
            return null;
        }
        return new ScriptMemberPeriodNode(memberNode.getNumber(), getDimension(), memberNode.getId());
    }

    /**
     * Same as lastPeriod(true), so adjusting periods count as a previous period.
     */
    @KSMethod
    public ScriptMember lastPeriod(){
        return lastPeriod(true);
    }
}
