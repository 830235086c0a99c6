/*
 * Holds one shared set of formula catalogs and formula definitions, read once when the instance is
 * built. The built-in JSON resources are read first, then each external config from
 * ExternalFormulaLoader, and all entries are appended to the same lists. Each formula map keeps
 * its number, catalog, name and description. The numbers of built-in formulas are also stored in
 * upper case, so that isInternalFormula can match them without regard to case. The getters return
 * the stored lists themselves.
 */
package kd.epm.eb.budget.formplugin.intergration.formula;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.budget.formplugin.util.ResourcesLoaderUtil;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;
import kd.epm.eb.ebBusiness.formula.register.ExternalFormulaLoader;

public class FormulaConfig {

    private static final String formula_catalog_path = "formula/rpt_formulas_catalog_list.json";

    private static final String formula_list_path = "formula/rpt_formulas_list.json";

    /**
     * Created eagerly, so the constructor's readConfig runs during class initialization and every
     * caller sees lists that are already filled.
     */
    private static FormulaConfig instance = new FormulaConfig();

    public static FormulaConfig getInstance() {
        return instance;
    }

    private FormulaConfig() {
        readConfig();
    }

    private List<Map<String, String>> catalogList = new ArrayList<>();
    private List<Map<String, String>> formulaList = new ArrayList<>();
    private Set<String> internalFormulaSet = new HashSet<>();

    public List<Map<String, String>> getCatalogList() {
        return catalogList;
    }

    public List<Map<String, String>> getFormulaList() {
        return formulaList;
    }

    /**
     * Returns a fresh set of lower-cased numbers, so "SUM" and "sum" collapse to a single "sum".
     */
    public Set<String> getFormulaNumberSet() {
        Set<String> numbers = new HashSet<>(16);
        for (Map<String, String> map : formulaList) {
            numbers.add(map.get("number").toLowerCase());
        }
        return numbers;
    }

    private void readConfig() {
        // Inner config is read before external config, so built-in entries come first in both
        // lists.
        readInnerConfig();
        readExternalConfig();
    }

    private void readInnerConfig() {

        List<Map> formulaCatalogs = ResourcesLoaderUtil.getMapListFromResources(formula_catalog_path);
        for (Map formulaCatalog : formulaCatalogs) {
            String number = (String) formulaCatalog.get("number");
            String name = (String) formulaCatalog.get("name");
            catalogList.add(MapInitHelper.ofMap(
                    "number", number,
                    "name", name));
        }
        List<Map> formulas = ResourcesLoaderUtil.getMapListFromResources(formula_list_path);
        readFormula(formulas, true);
    }

    private void readExternalConfig() {
        ExternalFormulaLoader.getInstance().loadExternalFormulaConfig().forEach(cfg -> {
            cfg.getCatlogs().forEach(c -> {
                catalogList.add(MapInitHelper.ofMap(
                        "number", c.getNumber(),
                        "name", c.getName()));
            });
            readFormula(cfg.getFormulas(), false);
        });
    }

    private void readFormula(List<Map> formulas, boolean isInternalFormula) {
        for (Map formula : formulas) {
            String number = (String) formula.get("number");
            String catalog = (String) formula.get("catalog");
            String name = (String) formula.get("name");
            String description = (String) formula.get("description");
            formulaList.add(MapInitHelper.ofMap(
                    "number", number,
                    "catalog", catalog,
                    "name", name,
                    "description", description));
            // Only built-in numbers are recorded, upper-cased; an external formula sharing a
            // built-in number still tests as internal.
            if(isInternalFormula){
                internalFormulaSet.add(number.toUpperCase());
            }
        }
    }

    /**
     * Upper-cases the argument before the lookup, so built-in "Sum", stored as "SUM", matches
     * "sum".
     */
    public boolean isInternalFormula(String formulaName) {
        return internalFormulaSet.contains(formulaName.toUpperCase());
    }
}
