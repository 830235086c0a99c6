package kd.epm.eb.business.expr.parse;

import java.util.List;
import kd.epm.eb.business.expr.face.IExpress;

public class ScriptParseUtils {

    public List<IExpress> prase(String formualStr) {
        // GAP: body to write
        return null;
    }
}
