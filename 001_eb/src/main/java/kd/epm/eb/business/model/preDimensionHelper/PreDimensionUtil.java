package kd.epm.eb.business.model.preDimensionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.model.entity.AbstractDimensionMemTree;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.model.interfaces.IDimensionComponent;

/**
 * 新建体系的预置维度：每个系统维度一条维度记录及其根成员；保存后体系有其默认业务模型和默认数据集。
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
        if (dim.isDeprecated() || dim == SysDimensionEnum.Project || dim == SysDimensionEnum.Sandbox) {
            return false;
        }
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
        dims.sort(Comparator.comparingInt(SysDimensionEnum::getDseq));
        int dseq = 1;
        for (SysDimensionEnum dim : dims) {
            if (!isPreset(dim)) {
                continue;
            }
            DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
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
            root.setIsleaf(true);
            // 预置成员：数据类型的预算、实际，版本的实际，度量的金额，审计线索的组织录入，变动类型的本期、数据集成，往来组织的无（EAS升级映射、写入数据用到它们）
            String[][] presets = dim == SysDimensionEnum.DataType ? new String[][]{{"Budget", "预算"}, {"Actual", "实际"}}
                    : dim == SysDimensionEnum.Version ? new String[][]{{"ACTUAL", "实际"}}
                    : dim == SysDimensionEnum.Metric ? new String[][]{{"Money", "金额"}}
                    : dim == SysDimensionEnum.AuditTrail ? new String[][]{{"EntityInput", "组织录入"}}
                    : dim == SysDimensionEnum.ChangeType ? new String[][]{{"CurrentPeriod", "本期"}, {"DataIntegration", "数据集成"}}
                    : dim == SysDimensionEnum.InternalCompany ? new String[][]{{"ICNone", "无"}} : null;
            if (presets != null) {
                root.setIsleaf(false);
                for (String[] preset : presets) {
                    PresetDimensionTree child = new PresetDimensionTree(model, dimension);
                    child.setNumber(preset[0]);
                    child.setName(preset[1]);
                    child.setLongnumber(dim.getNumber() + "!" + preset[0]);
                    child.setParent(root.getId());
                    child.setIsleaf(true);
                    child.setLevel(2);
                    root.getChildren().add(child);
                }
            }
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
            tree.initSpecialTrees();
            tree.actionSaveTreeMemAndOlap();
        }
        saveDefaultDataset();
    }

    /**
     * 体系的默认业务模型（AunnalBudget，BusinessModelServiceHelper.getDefaultBusModel 按此编码读取）及其默认数据集，含预置维度
     */
    private void saveDefaultDataset() {
        if (model == null) {
            return;
        }
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id", new QFilter("model", "=", model.getLong("id")).toArray(), "dseq");
        DynamicObject busModel = BusinessDataServiceHelper.newDynamicObject("eb_businessmodel");
        busModel.set("id", GlobalIdUtil.genGlobalLongId());
        busModel.set("model", model);
        busModel.set("number", "AunnalBudget");
        busModel.set("name", "年度预算");
        DynamicObject dataset = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        dataset.set("id", GlobalIdUtil.genGlobalLongId());
        dataset.set("model", model);
        dataset.set("number", "AunnalBudget");
        dataset.set("name", "年度预算");
        dataset.set("businessmodel", busModel);
        for (DynamicObject dim : dims) {
            busModel.getDynamicObjectCollection("viewentry").addNew().set("dimension_id", dim.getLong("id"));
            dataset.getDynamicObjectCollection("entryentity").addNew().set("datasetdim_id", dim.getLong("id"));
        }
        SaveServiceHelper.save(new DynamicObject[]{busModel});
        SaveServiceHelper.save(new DynamicObject[]{dataset});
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
