/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

public class Donothing {

    public OperateOption getOption() {
        return null;
    }
}
