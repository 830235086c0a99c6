package kd.epm.eb.business.expr.utils;

import java.util.List;
import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.impl.Member;

public class ExprUtils {

    public static void appendStringPanel(PanelEnvironment env, List panels, Object value) {
        // GAP: body to write
    }

    public static void appendPartPanel(PanelEnvironment env, List panels, boolean value, IExpress express) {
        // GAP: body to write
    }

    public static Type analyzeReturnType(Member member) {
        // GAP: body to write
        return null;
    }
}
