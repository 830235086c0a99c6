/*
 * Template for diff-analysis commands: execute binds the plugin's view and page cache into shared
 * fields, runs the subclass's doExecute, then the afterExecute hook. Failures are logged and
 * surfaced as KDBizException.
 */
package kd.epm.eb.formplugin.analyze.command;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.formplugin.analyze.DiffAnalyzePluginConstant;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;

public abstract class DiffAnalyzeCommand implements DiffAnalyzePluginConstant {

    protected IDiffAnalyzePlugin formPlugin = null;

    protected IFormView formView = null;

    protected IPageCache pageCache = null;

    /**
     * Uses the runtime subclass, so entries appear under the concrete command's logger.
     */
    protected Log log = LogFactory.getLog(this.getClass());

    /**
     * Must run before doExecute, since subclasses read formView and pageCache from these fields.
     */
    protected void beforeExecute(IDiffAnalyzePlugin formPlugin0) {
        this.formPlugin = formPlugin0;
        this.formView = this.formPlugin.getView();
        this.pageCache = this.formView.getService(IPageCache.class);
    }

    protected abstract void doExecute(IDiffAnalyzePlugin formPlugin0);

    protected void afterExecute(IDiffAnalyzePlugin formPlugin0) {

    }

    public final void execute(IDiffAnalyzePlugin formPlugin0) {
        this.beforeExecute(formPlugin0);
        try {
            this.doExecute(formPlugin0);
        } catch (Exception e) {
            log.error("DiffAnalyzeCommand:execute " + ThrowableHelper.toString(e));
            // Business exceptions pass through unchanged; any other exception is wrapped with just
            // its message.
            if (e instanceof KDBizException) {
                throw e;
            }
            throw new KDBizException(ThrowableHelper.getMessage(e));
        }
        // Skipped when doExecute throws, because both catch branches rethrow.
        this.afterExecute(formPlugin0);
    }

}
