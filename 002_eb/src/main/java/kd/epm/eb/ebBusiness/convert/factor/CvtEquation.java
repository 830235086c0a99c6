/*
 * One conversion equation: a single factor on the left and a factor expression on the right, both
 * fixed at construction.
 */
package kd.epm.eb.ebBusiness.convert.factor;

public class CvtEquation {
    private CvtFactor leftEquation;
    private CvtFactorExpress rightEquation;

    public CvtEquation(CvtFactor leftEquation, CvtFactorExpress rightEquation) {
        this.leftEquation = leftEquation;
        this.rightEquation = rightEquation;
    }

    public CvtFactor getLeftEquation() {
        return leftEquation;
    }

    public CvtFactorExpress getRightEquation() {
        return rightEquation;
    }
}
