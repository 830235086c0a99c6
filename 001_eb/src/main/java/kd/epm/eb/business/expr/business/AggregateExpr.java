package kd.epm.eb.business.expr.business;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.expr.AbstractExpr;

/**
 * An aggregation request: the members per dimension whose parents are to be summed up again in
 * the cube. It is run by ScriptCommand, not calculated in memory.
 */
public class AggregateExpr extends AbstractExpr {

    private Map<String, Set<String>> members = new LinkedHashMap<>(16);

    public void addMembers(String dimNumber, Set<String> memberNumbers) {
        if (dimNumber == null || memberNumbers == null) {
            return;
        }
        members.computeIfAbsent(dimNumber, v -> new HashSet<>(16)).addAll(memberNumbers);
    }

    public Map<String, Set<String>> getMembers() {
        return members;
    }

    @Override
    public Object doCalc(Evaluator evaluator) {
        return null;
    }

    @Override
    public Type getReturnType() {
        return Type.Number;
    }

    @Override
    public String toString() {
        return "Agg(" + members + ")";
    }
}
