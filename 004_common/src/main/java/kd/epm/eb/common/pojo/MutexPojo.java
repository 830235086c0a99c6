/*
 * Describes one mutex entry: the key it is held under, an original key kept alongside it, the id
 * and name of the user holding it, and a free-form parameter string.
 */
package kd.epm.eb.common.pojo;

/**
 * 互斥实体类
 */
public class MutexPojo {
    private String keyString;//互斥编号

    /**
     * This is stored separately from keyString so that both keys can be read back. Nothing in this
     * class derives one key from the other.
     */
    private String originKeyString;// 原始互斥编号

    private Long userIdLong;//互斥操作用户Id

    private String userNameString;//互斥操作用户名

    private String paramString;

    public String getKeyString() {
        return keyString;
    }

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }

    public String getOriginKeyString() {
        return originKeyString;
    }

    public void setOriginKeyString(String originKeyString) {
        this.originKeyString = originKeyString;
    }

    public Long getUserIdLong() {
        return userIdLong;
    }

    public void setUserIdLong(Long userIdLong) {
        this.userIdLong = userIdLong;
    }

    public String getUserNameString() {
        return userNameString;
    }

    public void setUserNameString(String userNameString) {
        this.userNameString = userNameString;
    }

    public String getParamString() {
        return paramString;
    }

    public void setParamString(String paramString) {
        this.paramString = paramString;
    }
}
