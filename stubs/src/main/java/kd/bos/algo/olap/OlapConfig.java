/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

public class OlapConfig {
    public Object BUILD_AUTOJOINFACTSQL;
    public Object useSelfData;
    public Object FOREAS;
}
