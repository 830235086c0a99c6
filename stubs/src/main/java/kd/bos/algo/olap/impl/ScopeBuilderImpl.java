/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap.impl;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.olap.MemberScope;

public class ScopeBuilderImpl {

    private static final Pattern MEMBER = Pattern.compile("`([^`]*)`\\s*->\\s*`([^`]*)`");

    private final Map<String, Set<String>> members = new LinkedHashMap<>();

    private String name;

    /** The members of a dimension the scope holds, written as a set {`dim`->`member`,...}. */
    public void addExpression(String shortNumber, String memberScope) {
        Set<String> set = members.computeIfAbsent(shortNumber, k -> new LinkedHashSet<>());
        Matcher matcher = MEMBER.matcher(memberScope);
        while (matcher.find()) {
            set.add(matcher.group(2));
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public MemberScope build() {
        return new MemberScope(name, members);
    }
}
