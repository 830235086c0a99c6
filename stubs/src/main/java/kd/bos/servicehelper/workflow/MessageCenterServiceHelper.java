/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    /** Sends the message: the message center keeps it (msg_message: its title, content, type, tag, sender and receivers), its id
     * the answer. */
    public static Long sendMessage(MessageInfo messageInfo) {
        DynamicObject message = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("msg_message"));
        message.set("title", messageInfo.getTitle());
        message.set("content", messageInfo.getContent());
        message.set("type", messageInfo.getType());
        message.set("tag", messageInfo.getTag());
        message.set("sender_id", messageInfo.getSenderId());
        DynamicObjectCollection receivers = message.getDynamicObjectCollection("receivers");
        if (messageInfo.getUserIds() != null) {
            for (Object user : messageInfo.getUserIds()) {
                receivers.addNew().set("fbasedataid_id", Long.valueOf(String.valueOf(user)));
            }
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {message});
        return (Long) message.getPkValue();
    }
}
