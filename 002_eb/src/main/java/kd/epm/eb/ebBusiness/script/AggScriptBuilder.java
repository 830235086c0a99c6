package kd.epm.eb.ebBusiness.script;

import java.util.HashMap;
import java.util.Map;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.ebComputing.datasource.IOutline;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.PairList;

/**
 * Builds an agg script over the configured dims and supplies the matching scope object as a named
 * script parameter.
 */
public class AggScriptBuilder  {


    /**
     * true: agg target cube data must be changed data status
     */
    private boolean needUpdateDataStatus = true;

    /**
     * agg on dims
     */
    private PairList<String, String> aggDims;
    /**
     * the script param name to fact scope info
     */
    private String scopeParamDifName;

    /**
     * the scope
     */
    private ScopeBuilder scopesBuilder;

    /**
     * The scope parameter name must match between getBuildScript and buildScope2ScriptParam, since
     * the script refers to the parameter by that name.
     */
    public AggScriptBuilder(String scopeParamDifName, PairList<String, String> aggDims)
    {
        this.scopeParamDifName = scopeParamDifName;
        this.aggDims = aggDims;
        this.scopesBuilder = new ScopeBuilder();
    }

    public void addDimensionScope(String dimNum, String... scope) {

        this.scopesBuilder.addDimensionScope(dimNum, scope);
    }

    /**
     *   use agg(@param_p_2,"CostObject_1@4147037659911935488","CostObject_1@4147038104004267008",
     *  "CostObject_8@0")
     *   param: @param_p_2
     *
     * @param params script run incoming parameters
     * @return agg on all dims script
     */
    public String getBuildScript(Map<String, Object> params, OlapConnection conn, IOutline ot)
    {
        // Inserts the scope parameter as the first agg argument, e.g. agg("A@1") becomes
        // agg(@param_p_2,"A@1"); params, conn and ot are not used here.
        String script = genAggScript().replaceAll("agg\\(", "agg\\(" + this.scopeParamDifName + ",");

        return script;
    }

    /**
     * Each pair becomes a quoted "p1@p2" argument; empty aggDims gives agg().
     */
    private String genAggScript() {
        StringBuilder s = new StringBuilder();
        s.append("agg(");
        boolean hasMoreOne = false;
        for (Pair<String, String> dim : this.aggDims) {
            if(hasMoreOne) s.append(',');
            s.append(String.format("\"%s%s%s\"",dim.p1,"@",dim.p2));
            hasMoreOne = true;
        }
        s.append(')');

        return s.toString();
    }

    /**
     * build info to script params
     * use in gen script
     *
     * ex param_p_1:
     // [{"name":"DataAuditType",
     // "values":["4147037659911935488@version1"]},{"name":"BusinessModel",
     // "values":["4147037659911935488@model","4147037659911935488@org"]}]
     *
     * @param params script run incoming parameters
     * @param conn the cube connection
     * @param ot the outline
     */
    public void buildScope2ScriptParam(Map<String, Object> params, OlapConnection conn, IOutline ot)
    {
        params.put(this.scopeParamDifName, this.scopesBuilder.genScopeInfo());
    }

    /**
     * A dimension added more than once keeps only its last scope here, although every entry is
     * still sent in the scope info.
     */
    public Map<String, String[]> getScopeAndDimNum() {
        Map<String, String[]> dimNumToscope = new HashMap<>(this.scopesBuilder.getScopes().size());
        for(ScopeBuilder.DimensionScopeInfo scope : this.scopesBuilder.getScopes()) {
            dimNumToscope.put(scope.getDimNum(), scope.getScope());
        }
        return dimNumToscope;
    }

    public boolean isNeedUpdateDataStatus() {
        return needUpdateDataStatus;
    }

    public void setNeedUpdateDataStatus(boolean needUpdateDataStatus) {
        this.needUpdateDataStatus = needUpdateDataStatus;
    }
}
