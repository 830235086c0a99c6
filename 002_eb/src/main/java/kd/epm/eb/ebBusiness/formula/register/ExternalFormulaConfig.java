/*
 * Holds one external formula service: its service settings, its catalog list and its formula
 * definitions. setFormulas also indexes each definition by its upper-cased "number", so name
 * lookups ignore case.
 */
package kd.epm.eb.ebBusiness.formula.register;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExternalFormulaConfig {
    // 外部服务
    private ExternalFormulaServiceConfig serviceConfig;
    // 公式定义
    private List<Map> formulas;
    // 公式目录配置
    private List<ExternalFormulaCatlog> catlogs;

    /**
     * The key is the upper-cased formula number. A later definition with the same number replaces
     * an earlier one.
     */
    private Map<String,Map> formulaMap = new HashMap<>();

    public ExternalFormulaServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    public void setServiceConfig(ExternalFormulaServiceConfig serviceConfig) {
        this.serviceConfig = serviceConfig;
    }

    public List<Map> getFormulas() {
        return formulas;
    }

    public void setFormulas(List<Map> formulas) {
        this.formulas = formulas;
        formulaMap.clear();
        // Each definition map needs a non-null "number", and the list must not be null, or this
        // line throws.
        this.formulas.forEach(f -> formulaMap.put(f.get("number").toString().toUpperCase(),f));
    }

    public Map getFormulaByName(String formulaName){
        return formulaMap.get(formulaName.toUpperCase());
    }

    public boolean containsFormula(String formulaName){
        return formulaMap.containsKey(formulaName.toUpperCase());
    }

    /**
     * The names come from the index keys, so they are all upper case.
     */
    public Set<String> getAllFormulaNames() {
        return formulaMap.keySet();
    }

    public List<ExternalFormulaCatlog> getCatlogs() {
        return catlogs;
    }

    public void setCatlogs(List<ExternalFormulaCatlog> catlogs) {
        this.catlogs = catlogs;
    }
}
