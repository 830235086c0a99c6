/*
 * Holds the server address, port, user name and password used to reach the ShrekDB
 * multidimensional database. The port is kept as text, not a number. The no-argument constructor
 * leaves all four fields null for filling through setters.
 */
package kd.epm.eb.common.olapdao;

/**
 * 多维数据库（ShrekDB）数据源的连接信息。
 */
public class ShrekDataSource {

    /**
     * 服务器地址
     */
    private String ip;
    private String port;
    private String username;
    private String password;

    public ShrekDataSource() {
    }

    public ShrekDataSource(String ip, String port, String username, String password) {
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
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
        // Example: ip "host", port "9000" and username "u" give ShrekDataSource{host:9000,
        // username=u}. Null fields print as "null".
        return "ShrekDataSource{" + ip + ":" + port + ", username=" + username + "}";
    }
}
