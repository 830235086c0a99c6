package kd.epm.eb.formplugin.analyze.command;

import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * Puts another dimension on the columns: the members in the given range of memNumber become the
 * column members. The spread manager is cached with the new column dimension, and the caller
 * rebuilds the spread from it.
 */
public class SwitchColDimensionCommand extends DiffAnalyzeCommand {

    private final String dimNumber;

    private final String memNumber;

    private final int range;

    private final IDiffAnalyzeSpreadManager spreadManager;

    public SwitchColDimensionCommand(String dimNumber, String memNumber, int range, IDiffAnalyzeSpreadManager spreadManager) {
        this.dimNumber = dimNumber;
        this.memNumber = memNumber;
        this.range = range;
        this.spreadManager = spreadManager;
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        if (dimNumber == null || memNumber == null || spreadManager == null) {
            return;
        }
        IModelCacheHelper modelCacheHelper = formPlugin.getModelCacheHelper();
        Dimension dimension = Dimension.loadFormCache(modelCacheHelper.getDimension(dimNumber));
        dimension.setNumber(dimNumber);
        Long viewId = spreadManager.getDimemsionViews() == null ? null : spreadManager.getDimemsionViews().get(dimNumber);
        List<Member> members = DiffAnalyzeHelper.getMember(modelCacheHelper, formPlugin.getMemberPerm(), dimNumber, viewId, memNumber, range);
        if (members != null) {
            members.forEach(m -> dimension.add(kd.epm.eb.common.model.Member.loadFormCache(m)));
        }
        spreadManager.setColDimension(dimension);
        // A drilled column header does not survive a change of the column dimension.
        formPlugin.resetColDrilled();
    }

    @Override
    protected void afterExecute(IDiffAnalyzePlugin formPlugin) {
        super.afterExecute(formPlugin);
        formPlugin.cacheSpreadManager();
    }
}
