/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The calculated members of a connection: each an MDX tuple (left) computed as an expression (right) in a scope. */
public class MetadataAPI {

    /** A scoped member expression as it was added. */
    public static class ScopedExpression {
        public final String left;
        public final MemberScope scope;
        public final String right;
        public final LeafFeature leafFeature;

        ScopedExpression(String left, MemberScope scope, String right, LeafFeature leafFeature) {
            this.left = left;
            this.scope = scope;
            this.right = right;
            this.leafFeature = leafFeature;
        }
    }

    final Map<Object, MemberScope> scopes = new HashMap<>();

    final List<ScopedExpression> expressions = new ArrayList<>();

    public void addMemberSope(MemberScope memberScope) {
        scopes.put(memberScope.getName(), memberScope);
    }

    public void addScopedMemberExpression(String mdxLeft, Object name, String mdxRight, LeafFeature leafFeature) {
        expressions.add(new ScopedExpression(mdxLeft, scopes.get(name), mdxRight, leafFeature));
    }

    public List<ScopedExpression> getExpressions() {
        return expressions;
    }
}
