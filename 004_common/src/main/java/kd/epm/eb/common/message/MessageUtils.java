/*
 * Builds a workflow message-centre message and sends it through MessageCenterServiceHelper, always
 * on the system public account. sendMessage is a shortcut into sendMessageWithSender with no
 * sender and no tag. The two nested enums supply the notify-type and public-account codes that are
 * written onto the message.
 */
package kd.epm.eb.common.message;

import java.util.List;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 消息发送工具
 */
public class MessageUtils {

    /**
     * Returns a fresh instance on every call; the class holds no state, so instances are
     * interchangeable.
     */
    public static MessageUtils get() {
        return new MessageUtils();
    }

    /**
     * @param entityNumber 审批单据元数据标识
     * @param title        标题
     * @param context      内容
     * @param receivers      接收者id列表
     * @param type         消息类型
     */
    public void sendMessage(@NotNull String entityNumber, String title, String context,
                            @NotNull List<Long> receivers, @NotNull MessageType type) {
        // Passes null for both sender and tag, so no sender id is set and the tag step is skipped.
        sendMessageWithSender(entityNumber, title, context,  receivers, type, null,null);
    }

    /**
     * @param entityNumber 审批单据元数据标识
     * @param title        标题
     * @param context      内容
     * @param receivers      接收者id列表
     * @param type         消息类型
     * @param sender       发送者id
     */
    public void sendMessageWithSender(@NotNull String entityNumber, String title, String context,
                                      @NotNull List<Long> receivers, @NotNull MessageType type, Long sender,String tag) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setTitle(title);
        messageInfo.setContent(context);
        messageInfo.setUserIds(receivers);
        messageInfo.setSenderId(sender);
        // The message type is fixed to "message", and the channel comes from the MessageType code
        // passed in; for example, YUNZHIJIA gives notify type "yunzhijia".
        messageInfo.setType("message");
        messageInfo.setEntityNumber(entityNumber);
        messageInfo.setNotifyType(type.getNumber());
        /*
          系统公共号
         */
        messageInfo.setPubaccNumber(PublicType.SYSTEM_PUB_ACC.getNumber());
        // The tag is set only when it is non-empty, so a null or empty tag is never written by
        // this method.
        if(StringUtils.isNotEmpty(tag)){
            messageInfo.setTag(tag);
        }
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    public enum MessageType {

        /**
         * 短信
         */
        SMS("sms"),

        /**
         * 云之家
         */
        YUNZHIJIA("yunzhijia");

        private String number;

        private MessageType(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }

    public enum PublicType {

        /**
         * 系统公共号
         */
        SYSTEM_PUB_ACC("systempubacc");

        private String number;

        private PublicType(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }

}
