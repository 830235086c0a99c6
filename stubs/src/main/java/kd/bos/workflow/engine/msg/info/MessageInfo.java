/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.engine.msg.info;

import java.util.List;
import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;

/** A message to send: its title, content, type, tag, sender and receivers. */
public class MessageInfo {

    private String title;
    private String content;
    private List receivers;
    private Long sender;
    private String type;
    private String tag;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setContent(String context) {
        this.content = context;
    }

    public String getContent() {
        return content;
    }

    public void setUserIds(List receivers) {
        this.receivers = receivers;
    }

    public List getUserIds() {
        return receivers;
    }

    public void setSenderId(Long sender) {
        this.sender = sender;
    }

    public Long getSenderId() {
        return sender;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * This setter keeps nothing in this stub, like the other setters here with empty bodies, so no
     * getter returns the value; the platform's MessageInfo stores it on the message.
     */
    public void setEntityNumber(String entityNumber) {
    }

    public void setNotifyType(String number) {
    }

    public void setPubaccNumber(String number) {
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setMessageTitle(ILocaleString title) {
        this.title = title == null ? null : title.getLocaleValue();
    }

    public void setMessageContent(ILocaleString messageContent) {
        this.content = messageContent == null ? null : messageContent.getLocaleValue();
    }

    public void setSendTime(Date sendTime) {
    }

    public void setMessageTag(ILocaleString tag) {
        this.tag = tag == null ? null : tag.getLocaleValue();
    }

    public void setContentUrl(String contentUrl) {
    }

    public void setMessageContent(Object messageContent) {
        this.content = messageContent instanceof ILocaleString ? ((ILocaleString) messageContent).getLocaleValue()
                : messageContent == null ? null : String.valueOf(messageContent);
    }
}
