/*
 * Builds a formula string out of factors and indexes each factor by its output name, so tokens in
 * the formula can be mapped back to factor objects. The operator methods append an operator and
 * the factor output, then return this for chaining.
 */
package kd.epm.eb.ebBusiness.convert.factor;

import java.util.HashMap;
import java.util.Map;

public class CvtFactorExpress {
    /**
     * Keyed by output(). A later factor with the same output replaces the earlier one here, while
     * the formula text keeps both occurrences.
     */
    private Map<String, CvtFactor> factors = new HashMap<>();

    private String formula;

    public CvtFactorExpress(CvtFactor first) {
        factors.put(first.output(), first);
        formula = first.output();
    }

    /**
     * Starts from ready-made formula text with an empty factor map. Factors can then be registered
     * through appendOnlyFactor.
     */
    public CvtFactorExpress(String formula) {
        this.formula = formula;
    }

    public CvtFactorExpress add(CvtFactor f) {
        factors.put(f.output(), f);
        append2Formula(f, "+");
        return this;
    }

    public CvtFactorExpress append(CvtFactor f) {
        factors.put(f.output(), f);
        append2Formula(f);
        return this;
    }

    /**
     * Registers the factor in the map and leaves the formula unchanged.
     */
    public void appendOnlyFactor(CvtFactor f) {
        factors.put(f.output(), f);
    }

    public CvtFactorExpress subtract(CvtFactor f) {
        factors.put(f.output(), f);
        append2Formula(f, "-");
        return this;
    }

    public CvtFactorExpress multiply(CvtFactor f) {
        factors.put(f.output(), f);
        append2Formula(f, "*");
        return this;
    }

    public CvtFactorExpress divide(CvtFactor f) {
        factors.put(f.output(), f);
        append2Formula(f, "/");
        return this;
    }

    /**
     * Appends raw text. For example, starting from factor A, then add(B) and addSign("*2") give
     * "A+B*2".
     */
    public CvtFactorExpress addSign(String sign) {
        formula += sign;
        return this;
    }
    public Map<String, CvtFactor> getFactors() {
        return factors;
    }

    private void append2Formula(CvtFactor f, String oprt) {
        formula += oprt;
        formula += f.output();
    }

    private void append2Formula(CvtFactor f) {
        formula += f.output();
    }

    public String getFormula() {
        return formula;
    }
}
