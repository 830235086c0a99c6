/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.MemberScope;

public class ScopeBuilderImpl {

    public void addExpression(String shortNumber, String memberScope) {
    }

    public void setName(String name) {
    }

    public MemberScope build() {
        return null;
    }
}
