package kd.epm.eb.formplugin.rulemanage.utils;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import org.apache.commons.collections4.CollectionUtils;

public class RuleUtils {

    /**
     * 用于保存集合公式
     */
    public static List<DynamicObject> getFormulaMemberDynamicObjectList(RuleAuditPojo ruleAuditPojo) {

        List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();

        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return new ArrayList<>();
        }

        List<DynamicObject> formulaMemberDynamicObjectList = new ArrayList<>(16);

        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {

            // Read-only rows are skipped, so no set-formula records are produced for them.
            if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                continue;
            }

            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            // A row with no formulas contributes nothing, and its model cache is never fetched.
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                continue;
            }

            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());

            Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
            // The cache is fetched once per row from the row's own model id, so rows of different
            // models each use their own cache.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

            for (int i = 0; i < formulaPojoList.size(); i++) {

                FormulaPojo formulaPojo = formulaPojoList.get(i);
                // Only formulas typed "member" become records; other types are skipped, yet their
                // position still counts for the index check.
                if("member".equals(formulaPojo.getTypeString())){

                    //保存集合公式
                    DynamicObject bizruleformulaaccDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizrulesetacc");
                    // The object is added to the result before its fields are set, so it is in the
                    // list even if a later step throws.
                    formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);

                    // Each record gets a fresh global id, so saving the same rule twice yields
                    // distinct rows.
                    bizruleformulaaccDynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
                    bizruleformulaaccDynamicObject.set("memberkey", formulaPojo.getKeyString());
                    bizruleformulaaccDynamicObject.set("ruleid",ruleIdLong);
                    bizruleformulaaccDynamicObject.set("memberid",ObjUtils.getLong(formulaPojo.getMainMemberIdString()));

                    //公式成员聚合方式
                    bizruleformulaaccDynamicObject.set("aggtype", formulaPojo.getAggType());

                    //0:依赖项;1:主体;2:普通已选公式
                    if (i == 0) {
                        // The first formula in the row is always written as the subject ('1'),
                        // whatever its depend flag; only later formulas are split into dependency
                        // ('0') and ordinary ('2').
                        bizruleformulaaccDynamicObject.set("isleft", '1');
                    } else {
                        if (Boolean.TRUE.equals(formulaPojo.getNeedDependBoolean())) {
                            bizruleformulaaccDynamicObject.set("isleft", '0');
                        } else {
                            bizruleformulaaccDynamicObject.set("isleft", '2');
                        }
                    }

                    //--------------------------------------选择成员
                    Map<String, Long> viewMap = modelCacheHelper
                        .getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));

                    // The main member is looked up in the rule row's dimension under the view that
                    // the business model maps to that dimension; the other-dimension members below
                    // are then appended to this same list.
                    List<FormulaMemberDto> formulaMemberDtoList = LambdaUtils.get(() -> {
                        Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(),
                            viewMap.get(ruleManageRowPojo.getDimensionNumberString()), formulaPojo.getNumberString());
                        return getFormulaMemberDtoList(Lists.newArrayList(member).toArray(new Member[0]));
                    });

                    //其它维度
                    List<FormulaMembPojo> notMainMemberIdStringList = formulaPojo.getNotMainMemberList();
                    if(CollectionUtils.isNotEmpty(notMainMemberIdStringList)){
                        for (FormulaMembPojo formulaMembPojo : notMainMemberIdStringList) {
                            // Variables are not resolved against the model cache; their id, number
                            // and name are copied from the pojo as given.
                            if (formulaMembPojo.isVariable()) {
                                //变量
                                FormulaMemberDto formulaMemberDto = new FormulaMemberDto();
                                formulaMemberDto.setVariable(true);
                                formulaMemberDto.setDimNumber(formulaMembPojo.getDimNumber());
                                formulaMemberDto.setId(ObjUtils.getLong(formulaMembPojo.getMemberIdString()));
                                formulaMemberDto.setNumber(formulaMembPojo.getNumberString());
                                formulaMemberDto.setName(formulaMembPojo.getNameString());
                                formulaMemberDtoList.add(formulaMemberDto);
                            } else {
                                Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(),
                                    viewMap.get(formulaMembPojo.getDimNumber()), formulaMembPojo.getNumberString());
                                formulaMemberDtoList.add(memberToFormulaMemberDto(member));
                            }
                        }
                    }
                    //原始JSON
                    bizruleformulaaccDynamicObject.set("dimenstionjsonfix",SerializationUtils.toJsonString(formulaMemberDtoList));

                }
            }
        }

        // The caller receives unsaved objects; persisting them is left to it.
        return formulaMemberDynamicObjectList;

    }

}
