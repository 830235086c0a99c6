/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

public class OlapConnectionStringBuilder {

    public OlapConnectionStringBuilder(Object connectionString) {
    }

    public OlapConnectionStringBuilder() {
    }

    public String getInitialCatalog() {
        return null;
    }

    public void setProvider(String provider) {
    }

    public void setDataSource(String dataSource) {
    }

    public void setTimeout(int timeout) {
    }

    public void setInitialCatalog(String cubeNumber) {
    }
}
