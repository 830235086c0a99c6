/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.script;

import kd.epm.eb.common.ebComputing.member.ScriptCell;

public class ScriptFunction {

    public void call(ScriptCell cell, int value) {
    }
}
