package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.dimension.action.BaseOperationAction;

public class VerificationBuild {

    public static IVerification of(Object dimInfo, BaseOperationAction baseOperationAction, IFormPlugin plugin, IFormView view, IPageCache pageCache) {
        // GAP: body to write
        return null;
    }
}
