/*
 * Serializable value object carrying a data source's address, username and password, filled
 * through the three-argument constructor or the setters; nothing checks the values, so any of them
 * may be null or blank.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;

/**
 * 模型的多维数据源连接：地址、用户名与密码
 */
public class DatasourceModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String address;

    private String username;

    private String password;

    public DatasourceModel() {
    }

    public DatasourceModel(String address, String username, String password) {
        this.address = address;
        this.username = username;
        this.password = password;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Leaves the password out.
     */
    @Override
    public String toString() {
        return "DatasourceModel{address=" + address + ", username=" + username + "}";
    }
}
