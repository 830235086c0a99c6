/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

public class MetadataAPI {

    public void addMemberSope(MemberScope memberScope) {
    }

    public void addScopedMemberExpression(String mdxLeft, Object name, String mdxRight, LeafFeature leafFeature) {
    }
}
