/*
 * Sets up the preset system dimensions of a new model. resolveDimemTrees builds one unsaved
 * epm_dimension record and one root member tree for each dimension that isPreset keeps, in the
 * order of each dimension's dseq. afterModelSaveBGMD later takes those trees and saves them. Both
 * depend on the model and application type given to the two-argument constructor; with the
 * no-argument constructor, resolveDimemTrees returns an empty list.
 */
package kd.epm.eb.business.model.preDimensionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.model.entity.AbstractDimensionMemTree;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.model.interfaces.IDimensionComponent;

/**
 * 新建体系的预置维度：每个系统维度一条维度记录及其根成员。
 * <p>
 * A budget system (BGMD) gets every system dimension that is not deprecated, except the
 * user-defined project dimension and the sandbox; other applications get the EB dimensions that
 * are not deprecated.
 */
public class PreDimensionUtil {

    private DynamicObject model;

    private ApplicationTypeEnum applicationType;

    public PreDimensionUtil() {
    }

    public PreDimensionUtil(DynamicObject model, ApplicationTypeEnum applicationTypeEnum) {
        this.model = model;
        this.applicationType = applicationTypeEnum;
    }

    private boolean isPreset(SysDimensionEnum dim) {
        // Deprecated dimensions, Project and Sandbox are dropped for every application type,
        // before the application type is looked at.
        if (dim.isDeprecated() || dim == SysDimensionEnum.Project || dim == SysDimensionEnum.Sandbox) {
            return false;
        }
        // BGMD keeps every remaining dimension; other application types keep only those for which
        // isEbDimension holds.
        if (applicationType == ApplicationTypeEnum.BGMD) {
            return true;
        }
        return dim.isEbDimension();
    }

    /**
     * 预置维度树：每个维度的根成员（编码同维度编码）
     */
    public List<IDimensionComponent> resolveDimemTrees() {
        List<IDimensionComponent> trees = new ArrayList<>(16);
        if (model == null) {
            return trees;
        }
        List<SysDimensionEnum> dims = new ArrayList<>(Arrays.asList(SysDimensionEnum.values()));
        // Sorting by each dimension's dseq fixes the order of the records and of the returned
        // trees.
        dims.sort(Comparator.comparingInt(SysDimensionEnum::getDseq));
        // Renumbered from 1 over kept dimensions only, so skipped ones leave no gap: if the third
        // dimension in order is skipped, the fourth gets 3.
        int dseq = 1;
        for (SysDimensionEnum dim : dims) {
            if (!isPreset(dim)) {
                continue;
            }
            DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
            // A fresh global id is made on every call, so resolving twice gives records with
            // different ids.
            dimension.set("id", GlobalIdUtil.genGlobalLongId());
            dimension.set("number", dim.getNumber());
            dimension.set("name", dim.getChineseName());
            dimension.set("shortnumber", dim.getShortNumber());
            dimension.set("membermodel", dim.getMemberTreemodel());
            dimension.set("issysdimension", true);
            dimension.set("dseq", dseq++);
            dimension.set("model", model);
            PresetDimensionTree root = new PresetDimensionTree(model, dimension);
            root.setNumber(dim.getNumber());
            root.setName(dim.getChineseName());
            root.setLongnumber(dim.getNumber());
            // The root starts as a leaf, since no members are added under it here.
            root.setIsleaf(true);
            trees.add(root);
        }
        return trees;
    }

    /**
     * 保存体系的预置维度树
     */
    public void afterModelSaveBGMD(List<IDimensionComponent> dimTrees) {
        if (dimTrees == null) {
            return;
        }
        for (IDimensionComponent tree : dimTrees) {
            // For each tree, initSpecialTrees runs before actionSaveTreeMemAndOlap. A null list
            // saves nothing, as does an empty one.
            tree.initSpecialTrees();
            tree.actionSaveTreeMemAndOlap();
        }
    }

    /**
     * 预置维度的成员树
     */
    private static class PresetDimensionTree extends AbstractDimensionMemTree {

        private static final long serialVersionUID = 1L;

        PresetDimensionTree(DynamicObject model, Object dimension) {
            super(model, dimension);
        }
    }
}
