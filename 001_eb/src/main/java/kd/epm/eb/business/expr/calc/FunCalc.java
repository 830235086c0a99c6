package kd.epm.eb.business.expr.calc;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * One overload of an operator or function: its name, description, return type and argument types.
 * The optional flags tell, per argument, whether the argument is calculated before the call (true)
 * or left to the implementation (false).
 */
public abstract class FunCalc {

    private String name;

    private String desc;

    private Type returnType;

    private Type[] paramTypes;

    private boolean[] paramCalcFlags;

    protected FunCalc() {
    }

    public FunCalc(String name, String desc, Type returnType, Type[] paramTypes) {
        this(name, desc, returnType, paramTypes, null);
    }

    public FunCalc(String name, String desc, Type returnType, Type[] paramTypes, boolean[] paramCalcFlags) {
        this.name = name;
        this.desc = desc;
        this.returnType = returnType;
        this.paramTypes = paramTypes == null ? new Type[0] : paramTypes;
        this.paramCalcFlags = paramCalcFlags;
    }

    public abstract Object calc(Evaluator evaluator, IExpress[] args);

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public Type getReturnType() {
        return returnType;
    }

    public Type[] getParamTypes() {
        return paramTypes;
    }

    public boolean[] getParamCalcFlags() {
        return paramCalcFlags;
    }

    /**
     * True when the arguments fit this overload: the same count (missing trailing arguments are
     * allowed where they may be null) and, for each given argument, the same type or All on
     * either side.
     */
    public boolean match(IExpress[] args) {
        int argSize = args == null ? 0 : args.length;
        if (argSize > paramTypes.length) {
            return false;
        }
        for (int i = 0; i < paramTypes.length; i++) {
            IExpress arg = i < argSize ? args[i] : null;
            if (arg == null) {
                continue;
            }
            Type argType = arg.getReturnType();
            if (argType == null || argType == Type.All || paramTypes[i] == Type.All) {
                continue;
            }
            if (argType != paramTypes[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return name;
    }
}
