/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.engine.msg.info;

import java.util.List;
import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Every setter here has an empty body and keeps nothing, unlike the platform's message object,
 * whose setters store the values.
 */
public class MessageInfo {

    public void setTitle(String title) {
    }

    public void setContent(String context) {
    }

    public void setUserIds(List receivers) {
    }

    public void setSenderId(Long sender) {
    }

    public void setType(String type) {
    }

    public void setEntityNumber(String entityNumber) {
    }

    public void setNotifyType(String number) {
    }

    public void setPubaccNumber(String number) {
    }

    public void setTag(String tag) {
    }

    public void setMessageTitle(ILocaleString title) {
    }

    public void setMessageContent(ILocaleString messageContent) {
    }

    public void setSendTime(Date sendTime) {
    }

    public void setMessageTag(ILocaleString tag) {
    }

    public void setContentUrl(String contentUrl) {
    }

    public void setMessageContent(Object messageContent) {
    }
}
