/*
 * Year member exposed to scripts that can step back to the preceding year. lastYear asks
 * PeriodUtils for the previous year number under the outline's model, looks up "dimension@number"
 * in the outline and wraps that node as a new year member in the same dimension. It returns null
 * when no previous year exists or the outline lacks it.
 */
package kd.epm.eb.common.ebComputing.member;

import java.util.Optional;

import kd.bos.script.annotations.KSMethod;
import kd.epm.eb.common.ebComputing.ScriptDimension;
import kd.epm.eb.common.ebComputing.ScriptMember;
import kd.epm.eb.common.ebComputing.datasource.IOutline;
import kd.epm.eb.common.ebComputing.datasource.OutlineNode;
import kd.epm.eb.common.ebcommon.common.util.PeriodUtils;

public class ScriptMemberYearNode extends ScriptMember {
    public ScriptMemberYearNode(String name, ScriptDimension dimension, long id) {
        super(name, dimension, id);
    }

    @KSMethod
    public ScriptMember lastYear(){
        IOutline outline = getOutline();
        String modelNum = outline.getModelNum();
        Optional<String> lastYearNumber = PeriodUtils.getLastYear(modelNum, number);

        if(!lastYearNumber.isPresent()){//不存在
            return null;
        }
        OutlineNode memberNode = outline.tryGetNode(getDimension().getNumber() + "@" + lastYearNumber.get());
        if(memberNode == null){
            return null;
        }
        return new ScriptMemberYearNode(memberNode.getNumber(), getDimension(), memberNode.getId());
    }
}
