/*
 * Holds a message type and a string-keyed payload map, turned into JSON text by
 * genSendMQFormatMessage and rebuilt from JSON by cast. Readers fetch payload entries through
 * getSendMessageValue with a fallback. Both JSON conversions rethrow IOException as
 * RuntimeException.
 */
package kd.epm.eb.ebBusiness.mq;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import kd.bos.util.JSONUtils;

public class MQMessage implements Serializable {

    private static final long serialVersionUID = 1L;
    private MQMessageTypeEnum messageType;
    private Map<String, Object> sendMessage;


    /**
     * The JsonProperty annotation binds the JSON messageType field to this argument when cast
     * rebuilds the object.
     */
    public MQMessage(@JsonProperty("messageType") MQMessageTypeEnum messageType) {
        this.messageType = messageType;
    }


    public String genSendMQFormatMessage() {
        Objects.nonNull(this.messageType);
        try {
            return JSONUtils.toString(this);
        } catch (IOException e) {
            throw  new RuntimeException(e);
        }
    }

    public MQMessageTypeEnum getMessageType() {
        return messageType;
    }

    public void setMessageType(MQMessageTypeEnum messageType) {
        this.messageType = messageType;
    }

    public Map<String, Object> getSendMessage() {
        return sendMessage;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> T getSendMessageValue(String key, T defaultVal) {
        if (getSendMessage() == null) {
            return defaultVal;
        }

        Object value = getSendMessage().get(key);
        if (null != value) {
            // Parsed JSON leaves enums as names, so a String is turned into a constant of the
            // default's enum class: value "X" becomes that enum's X, and an unknown name throws
            // IllegalArgumentException.
            if (defaultVal instanceof Enum && value instanceof String) {
                return (T) Enum.valueOf((Class) defaultVal.getClass(), (String) value);
            }
            // This cast is unchecked, so a wrongly typed value fails only where the caller uses
            // it.
            return (T) value;
        }

        // A missing key and a stored null both give the default.
        return defaultVal;
    }

    public void setSendMessage(Map<String, Object> sendMessage) {
        this.sendMessage = sendMessage;
    }

    public static MQMessage cast(String json) {
        try {
            return JSONUtils.cast(json, MQMessage.class);
        } catch (IOException e) {
            throw  new RuntimeException(e);
        }
    }
}
