/*
 * Marks a member as a scenario node; it only passes its name, dimension and id to the base member.
 */
package kd.epm.eb.common.ebComputing.member;

import kd.epm.eb.common.ebComputing.ScriptDimension;
import kd.epm.eb.common.ebComputing.ScriptMember;

public class ScriptMemberScenarioNode extends ScriptMember {
    public ScriptMemberScenarioNode(String name, ScriptDimension dimension, long id) {
        super(name, dimension, id);
    }
}
