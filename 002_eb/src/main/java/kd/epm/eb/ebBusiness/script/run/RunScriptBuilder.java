/*
 * Assembles cube scripts of run expressions and executes them against one cube catalog. Arithmetic
 * on v(...) cell references builds up in runScript. endRunExpress wraps that text as
 * run(run_scope,"...") and moves it into runScriptFact. runScript() sends all finished expressions
 * to OlapServiceHelper, with the collected dimension scope as parameter run_scope. endRunExpress
 * must be called before runScript, because text still in runScript is not sent.
 */
package kd.epm.eb.ebBusiness.script.run;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.ebcommon.common.PairList;
import kd.epm.eb.common.utils.ToStringHelper;
import kd.epm.eb.ebBusiness.script.ScopeBuilder;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

public class RunScriptBuilder {
    private String cubecatalog;
    private ScopeBuilder scopeBuilder;


    private StringBuilder runScript = new StringBuilder();
    private StringBuilder runScriptFact = new StringBuilder();


    /**
     * Parameter name used both inside the script text and as the key in the parameter map; both
     * uses must stay the same.
     */
    private final static String key_scope = "run_scope";


    public RunScriptBuilder(String cubecatalog) {
        this.cubecatalog = cubecatalog;
        scopeBuilder = new ScopeBuilder();
    }

    public void addDimensionScope(String dimNum, String... scope) {

        this.scopeBuilder.addDimensionScope(dimNum, scope);
    }

    public void runScript() {
        Map<String, Object> params = new HashMap <>();
        // The ScopeInfo is built at run time, so scopes added at any point before running are
        // included.
        params.put(key_scope, scopeBuilder.genScopeInfo());

        OlapServiceHelper.excuteScript(cubecatalog, runScriptFact.toString(), params);
    }

    private String buildRunScript() {
        // For example, runScript holding v('Account@A1')+v('Account@A2') gives
        // run(run_scope,"v('Account@A1')+v('Account@A2')");
        return "run(" + key_scope + ",\"" + runScript.toString() + "\");";
    }

    public void appendV(PairList<String, String> pairs) {
        runScript.append(parseV(pairs));
    }

    public void appendEqualSign() {
        runScript.append('=');
    }

    public void appendStr(String data) {
        runScript.append(data);
    }

    public void appendLeftBracket() {
        runScript.append('(');
    }

    public void endRunExpress() {
        runScriptFact.append(buildRunScript());
        // Clears the buffer so the next expression starts empty.
        runScript.setLength(0);
    }

    public void appendRightBracket() {
        runScript.append(')');
    }

    /**
     * Operators are appended with no spaces and no precedence handling, so grouping must come from
     * appendLeftBracket and appendRightBracket.
     */
    public void addV(PairList<String, String> pairs) {
        runScript.append('+').append(parseV(pairs));
    }

    public void subtractV(PairList<String, String> pairs) {
        runScript.append('-').append(parseV(pairs));
    }

    public void multiplyV(PairList<String, String> pairs) {
        runScript.append('*').append(parseV(pairs));
    }

    public void divideV(PairList<String, String> pairs) {
        runScript.append('/').append(parseV(pairs));
    }

    /**
     * Joins each pair as p1@p2 with commas inside v('...'), so pairs (Account,A1),(Period,M1) give
     * v('Account@A1,Period@M1').
     */
    public String parseV(PairList<String, String> pairs) {
        StringBuilder sb = new StringBuilder();
        sb.append("v('");
        pairs.forEach((p)-> sb.append(String.format("%s%s%s,",p.p1, "@", p.p2)));
        // Drops the trailing comma; with an empty list it drops the opening quote instead, which
        // yields v(').
        sb.deleteCharAt(sb.length()-1);
        sb.append("')");

        return sb.toString();
    }

    @Override
    public String toString() {
        return ToStringHelper.deepToString(this);
    }
}
