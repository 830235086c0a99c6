package kd.epm.eb.business.expr.calc;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * Looks up the calculation of an operator or function among the built-in overloads, by name and
 * by the types of the arguments.
 */
public class FunCalcFactory {

    private static final FunCalcFactory INSTANCE = new FunCalcFactory();

    protected FunCalcFactory() {
    }

    public static FunCalcFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The first overload whose argument types fit; when none fits exactly, the first overload of
     * that name. An unknown name is a business error.
     */
    public FunCalc getFunCalc(String funName, IExpress[] args) {
        Map<String, List<FunCalc>> funTable = DefaultFunCalcFactory.getDefaultFunTable();
        List<FunCalc> funCalcs = funTable.get(funName);
        if (funCalcs == null && funName != null) {
            for (Map.Entry<String, List<FunCalc>> entry : funTable.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(funName)) {
                    funCalcs = entry.getValue();
                    break;
                }
            }
        }
        if (funCalcs == null || funCalcs.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("不支持的函数或运算符：%1", "FunCalcFactory_07", "epm-eb-business", funName));
        }
        for (FunCalc funCalc : funCalcs) {
            if (funCalc.match(args)) {
                return funCalc;
            }
        }
        return funCalcs.get(0);
    }
}
