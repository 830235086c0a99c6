/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

public class OlapConnection extends OlapDataReader {

    public OlapConnection() {
    }

    public OlapConnection(Object value) {
    }

    public Object getConnectionString() {
        return null;
    }

    public void Open() {
    }

    public void Close() {
    }

    public void setUserName(String userName) {
    }

    public void setPassword(String password) {
    }

    public boolean isClosed() {
        return false;
    }
}
