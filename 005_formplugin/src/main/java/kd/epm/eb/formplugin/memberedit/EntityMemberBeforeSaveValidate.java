/*
 * Runs the entity member checks that must pass before a save, chaining them so each check runs
 * only if the one before it passed. The order is: unique inner or outer unit, inner/outer/merger
 * node consistency, merger node against offset rules, inner-unit role against offset rules, and
 * references to non-leaf inner or outer units. Each step reads form values, asks
 * EntityMemberSaveValidator for a result pair and, on the first false, shows the pair's message
 * and cancels the operation. Values are read with String.valueOf, so a null field reaches the
 * validator as the text "null".
 */
package kd.epm.eb.formplugin.memberedit;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 保存前提验证
 */
public class EntityMemberBeforeSaveValidate {


    private  final IDataModel dataModel;
    private  final IFormView formView;

    private  final Long modelId;
    private static final String LONG_NUMBER_FIELD="longnumber";

    private final EntityMemberSaveValidator validator;

    /**
     * The validator gets the record id as it is at construction, so the object should be built
     * after the form holds the member being saved.
     */
    public EntityMemberBeforeSaveValidate(IDataModel dataModel,IFormView formView, Long modelId){
        this.dataModel = dataModel;
        this.formView = formView;
        this.modelId = modelId;
        validator = new EntityMemberSaveValidator(IDUtils.toLong(dataModel.getValue("id")));
    }
    /**
     * 实体专用的进行保存之前试图的再次验证
     * @param e
     */
    public void validate(BeforeDoOperationEventArgs e){

        nodeIsOnlyInnerOrgValidate(e);
    }

    /**
     * @description 验证当前的修改成员是否是唯一内部单位或者唯一外部单位
     * @param e
     */
    private void nodeIsOnlyInnerOrgValidate(BeforeDoOperationEventArgs e) {

        String innerOrg = String.valueOf(dataModel.getValue("isinnerorg"));
        String longNumber = String.valueOf(dataModel.getValue(LONG_NUMBER_FIELD));
        String isLeaf = String.valueOf(dataModel.getValue("isleaf"));

        // 校验是否是唯一内部单位或唯一外部单位（调用验证实现类）
        Pair<Boolean, String> result = validator.nodeIsOnlyInnerOrgValidate(modelId, innerOrg, longNumber, isLeaf);

        // The pair's right side is the message to show when its left side is false.
        if (!result.getLeft()) {
            formView.showErrorNotification(result.getRight());
            e.setCancel(true);
            return;
        }

        // 内部/合并节点验证
        innerOrgAndMergerNodeValidate(e);
    }


    /**
     * 内部/合并节点验证
     * @param e
     */
    private void innerOrgAndMergerNodeValidate(BeforeDoOperationEventArgs e) {


        String innerOrg = String.valueOf(dataModel.getValue("isinnerorg"));
        String outerOrg = String.valueOf(dataModel.getValue("isouterorg"));
        String mergerNode = String.valueOf(dataModel.getValue("mergernode"));

        // 内部实体/外部实体/合并节点验证（调用验证实现类）
        Pair<Boolean, String> result = validator.innerOrgAndMergerNodeValidate(innerOrg, outerOrg, mergerNode);

        // Failing here ends the chain, so the offset-rule checks below never run for an
        // inconsistent node.
        if (!result.getLeft()) {
            formView.showErrorNotification(result.getRight());
            e.setCancel(true);
            return;
        }
        // 抵消规则，关于合并节点验证
        mergerNodeAboutOffsetRuleValidate(e);
    }

    /**
     * 抵消规则，合并节点的验证
     * @param e
     */
    private void mergerNodeAboutOffsetRuleValidate(BeforeDoOperationEventArgs e) {
        Object idObj = dataModel.getValue("id");
        String newMergerNodeFromView = String.valueOf(dataModel.getValue("mergernode"));

        Pair<Boolean, String> result = validator.mergerNodeAboutOffsetRuleValidate(idObj, newMergerNodeFromView);

        // Only a passing merger-node result leads on to the role check.
        if (!result.getLeft()) {
            formView.showErrorNotification(result.getRight());
            e.setCancel(true);
            return;
        }

        // 角色-内部实体/外部实体/合并节点验证
        innerOrgOffsetRuleValidate(e);
    }

    /**
     * 角色-内部实体/合并节点验证
     * @param e
     */
    private void innerOrgOffsetRuleValidate(BeforeDoOperationEventArgs e) {
        Object idObj = dataModel.getValue("id");
        String newIsInnerOrgFromView = String.valueOf(dataModel.getValue("isinnerorg"));
        String longNumber = String.valueOf(dataModel.getValue(LONG_NUMBER_FIELD));

        // 验证角色：内部实体/合并单位
        Pair<Boolean, String> result = validator.innerOrgOffsetRuleValidate(idObj, newIsInnerOrgFromView, longNumber, modelId);

        // Only a passing role result leads on to the reference check, the last in the chain.
        if (!result.getLeft()) {
            formView.showErrorNotification(result.getRight());
            e.setCancel(true);
            return;
        }

        // 判断非明细内部外部是否被单据引用
        offsetEntityValidate(e);
    }

    /**
     * 判断非明细内部外部是否被单据引用
     */
    private void offsetEntityValidate(BeforeDoOperationEventArgs e) {
        Object idObj = dataModel.getValue("id");
        String newInnerOrg = String.valueOf(dataModel.getValue("isinnerorg"));
        String newOuterOrg = String.valueOf(dataModel.getValue("isouterorg"));
        Pair<Boolean, String> result = validator.offsetEntityValidate(idObj, newInnerOrg, newOuterOrg);

        // As the last check, a pass leaves the operation uncancelled and nothing else happens.
        if (!result.getLeft()) {
            formView.showErrorNotification(result.getRight());
            e.setCancel(true);
        }
    }

}
