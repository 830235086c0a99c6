/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.workflow;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    public static Long sendMessage(MessageInfo messageInfo) {
        return kd.bos.orm.ORM.nextId();
    }
}
