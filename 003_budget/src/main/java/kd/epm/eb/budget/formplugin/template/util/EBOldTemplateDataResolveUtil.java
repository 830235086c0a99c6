/*
 * Makes sure a budget model has a "NoScenario" member in its Scenario dimension in three places:
 * the scene member table, the OLAP cube and the dimension member tree. It can then point a
 * template's viewpoint entry at that member. ebAddNoScenario runs the flow. It checks the
 * application type and the tree, gets or creates the scene member, adds the cube member if it is
 * missing, and then saves the tree row that links the member to the Scenario dimension. The tree
 * row id it returns is the value saveTemplateEntityDynamicObject writes into the template.
 */
package kd.epm.eb.budget.formplugin.template.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.QueryDimensionServiceHelper;

public class EBOldTemplateDataResolveUtil {
    /**
     * Builds the NoScenario scene member for the given model and dimension but does not save it.
     * getDimensionOfScenarioId saves it only when the model has no such member yet. Creator and
     * modifier are both the current user.
     */
    private static DynamicObject createMemOfScene(String modelid, String dimensionid){
        DynamicObject memOfScene = new DynamicObject(EntityMetadataCache.getDataEntityType("epm_scenemember"));
        memOfScene.set("number", "NoScenario");
        memOfScene.set("dimension", dimensionid);
        memOfScene.set("model", modelid);
        memOfScene.set("status","C");
        memOfScene.set("enable","1");
        memOfScene.set("creator", UserUtils.getUserId());
        memOfScene.set("createtime", TimeServiceHelper.now());
        memOfScene.set("modifier",UserUtils.getUserId());
        memOfScene.set("modifytime", TimeServiceHelper.now());
        memOfScene.set("org","10000");
        memOfScene.set("masterid","0");
        return memOfScene;
    }
    /**
     * Builds the NoScenario tree row but does not save it. dimensionid must be the Scenario
     * dimension id and memberid the scene member id; saveSceneMemberTree passes them in that
     * order. Level 2 with isleaf 1 places it as a leaf directly under the dimension root, matching
     * the two-part long number.
     */
    private static DynamicObject createScenarioDimensionMember(String modelid, String dimensionid, String memberid){
        DynamicObject noScenarioDy = new DynamicObject(EntityMetadataCache.getDataEntityType("epm_scenemembertree"));
        //不区分情景
        noScenarioDy.set("longnumber", "Scenario!NoScenario");
        noScenarioDy.set("member",memberid);
        noScenarioDy.set("isleaf","1");
        noScenarioDy.set("level","2");
        noScenarioDy.set("storagetype","4");
        noScenarioDy.set("aggoprt","5");
        noScenarioDy.set("enablehisrec","1");
        noScenarioDy.set("description","");
        noScenarioDy.set("status","C");
        noScenarioDy.set("enable","1");
        noScenarioDy.set("disabler","0");
        noScenarioDy.set("creator",UserUtils.getUserId());
        noScenarioDy.set("createtime",TimeServiceHelper.getTimeStamp());
        noScenarioDy.set("modifier",UserUtils.getUserId());
        noScenarioDy.set("modifytime",TimeServiceHelper.getTimeStamp());
        noScenarioDy.set("org","0");
        noScenarioDy.set("dimension",dimensionid);
        noScenarioDy.set("model",modelid);
        // The display name is loaded through ResManager by resource key rather than set as a plain
        // literal.
        noScenarioDy.set("name", ResManager.loadKDString("不区分情景","EBOldTemplateDataResolveUtil_0","epm-eb-budget",new Object[0]));
        noScenarioDy.set("number","NoScenario");
        noScenarioDy.set("simplename","");
        noScenarioDy.set("dchangetype","0");
        noScenarioDy.set("issysmember","1");
        noScenarioDy.set("masterid","0");
        noScenarioDy.set("datatype","2");
        noScenarioDy.set("dpropertyid1","0");
        noScenarioDy.set("dpropertyid2","0");
        noScenarioDy.set("dpropertyid3","0");
        noScenarioDy.set("dpropertyid4","0");
        noScenarioDy.set("dpropertyid5","0");
        noScenarioDy.set("dpropertyid6","0");
        noScenarioDy.set("dpropertyid7","0");
        noScenarioDy.set("dpropertyid8","0");
        noScenarioDy.set("dpropertyid9","0");
        noScenarioDy.set("dpropertyid10","0");
        noScenarioDy.set("referid","0");
        noScenarioDy.set("value","0");
        return noScenarioDy;
    }
    /**
     * Reads every tree row of the model and reports whether any has number NoScenario. The match
     * is on number only, so such a row under any dimension of the model counts. A model with no
     * rows gives false, which lets ebAddNoScenario go ahead.
     */
    private static Boolean isExistNoScenarioDimensionMember(String modelid){
        boolean isExist = false;
        String selectFields = "id,name,number";
        QFilter fmodelid = new QFilter("model", "=",IDUtils.toLong(modelid));
        QFilter[] filters = {fmodelid};
        DynamicObjectCollection dcs = QueryServiceHelper.query("epm_scenemembertree", "epm_scenemembertree",selectFields, filters, "");
        for(DynamicObject dc:dcs){
            if("NoScenario".equals(dc.getString("number"))){
                isExist = true;
            }
        }
        return isExist;
    }
    /**
     * Despite its name, returns the id of the model's NoScenario scene member, not a dimension id.
     * It returns the first existing match. Otherwise it creates one under the Scenario dimension
     * and returns the saved id, or null if the save does not return exactly one object.
     */
    private static String getDimensionOfScenarioId(String modelid){
        String dimOfScenarioId = null;
        QFilter fmodel = new QFilter("model", "=", IDUtils.toLong(modelid));
        DynamicObjectCollection sceneMemberCol = QueryServiceHelper.query("epm_scenemember", "id,number", new QFilter[] { fmodel }, "");
        for(DynamicObject dynamicObject:sceneMemberCol){
            if("NoScenario".equals(dynamicObject.getString("number"))){
                dimOfScenarioId = dynamicObject.getString("id");
                return dimOfScenarioId;
            }
        }
        String scenario = QueryDimensionServiceHelper.getDimIdByNumber(SysDimensionEnum.Scenario.getNumber(), modelid);
        DynamicObject memOfScene = createMemOfScene(modelid, scenario);
        DynamicObject[] saveResult = SaveServiceHelper.save(memOfScene.getDynamicObjectType(), new DynamicObject[] { memOfScene });
        if(saveResult.length==1){
            dimOfScenarioId = saveResult[0].getString("id");
            return dimOfScenarioId;
        }
        return dimOfScenarioId;
    }
    /**
     * Returns the new tree row id, or null in four cases: the application type does not match, a
     * NoScenario tree row already exists, no scene member id could be obtained, or the tree save
     * does not return exactly one object. The scene member is resolved first because the tree row
     * stores its id in the member field.
     */
    public static String ebAddNoScenario(String modelId, IFormView formView){
        String sceneMemberTreeId = null;
        if(isEBOrBGMDOrBGBDOrBGM(formView) && !isExistNoScenarioDimensionMember(modelId)){
            //1. 获取情景维度的id
            String scenarioId = QueryDimensionServiceHelper.getDimIdByNumber(SysDimensionEnum.Scenario.getNumber(), modelId);

            String dimensionOfScenarioId = getDimensionOfScenarioId(modelId);
            // A null or empty member id stops the flow here, so neither the cube nor the tree is
            // changed.
            if(StringUtils.isNotEmpty(dimensionOfScenarioId)){
                //2. olap中新增不区分情景成员
                checkAndAddOlapNoScenarioMember(getModelCUBENumber(modelId));
                //3. 维度树新增情景维度树成员
                DynamicObject[] dynamicObjects = saveSceneMemberTree(modelId, scenarioId, dimensionOfScenarioId);
                if(dynamicObjects.length==1){
                    sceneMemberTreeId = dynamicObjects[0].getString("id");
                }
            }
        }
        return sceneMemberTreeId;
    }

    /**
     * Loads the template by dyna's id, sets viewmembid on the first viewpoint member entry row and
     * saves the whole template. That entry collection must have at least one row, or get(0)
     * throws. Returns the saved template, or null when the save does not return exactly one
     * object.
     */
    public static DynamicObject saveTemplateEntityDynamicObject(DynamicObject dyna, String noScenarioMemberTreeId){
        DynamicObject templateEntity = BusinessDataServiceHelper.loadSingle(dyna.getString("id"), "eb_templateentity_bg");
        DynamicObjectCollection viewpointmembentry = (DynamicObjectCollection) templateEntity.get("viewpointmembentry");
        DynamicObject dynamicObject = viewpointmembentry.get(0);
        dynamicObject.set("viewmembid",noScenarioMemberTreeId);
        DynamicObject[] save = SaveServiceHelper.save(new DynamicObject[]{templateEntity});
        if(save.length==1){
            return save[0];
        }
        return null;
    }
    private static DynamicObject[] saveSceneMemberTree(String modelId, String scenarioId, String dimensionOfScenarioId){
        DynamicObject scenarioDimensionMember = createScenarioDimensionMember(modelId, scenarioId, dimensionOfScenarioId);
        DynamicObject[] save = SaveServiceHelper.save(scenarioDimensionMember.getDynamicObjectType(), new DynamicObject[]{scenarioDimensionMember});
        return save;
    }
    /**
     * True for the EB, BGMD, BGBD and BGM application types, or any type whose appnum is "bg". For
     * other applications ebAddNoScenario leaves the model unchanged.
     */
    private static Boolean isEBOrBGMDOrBGBDOrBGM(IFormView formView){
        ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(formView);
        if(ApplicationTypeEnum.EB == applicationTypeEnum || ApplicationTypeEnum.BGMD == applicationTypeEnum
            ||ApplicationTypeEnum.BGBD == applicationTypeEnum ||ApplicationTypeEnum.BGM == applicationTypeEnum
            ||"bg".equals(applicationTypeEnum.appnum)){
            return true;
        }
        return false;
    }
    /**
     * Lists the Scenario dimension's member numbers in the cube and creates NoScenario only when
     * it is absent, so repeated calls do not add it twice.
     */
    private static void checkAndAddOlapNoScenarioMember(String modelCUBENumber){
        boolean isExist = false;
        List<String> membersOfDimFromOlap = OlapServiceHelper.getMembersOfDimFromOlap(SysDimensionEnum.Scenario.getNumber(), modelCUBENumber);
        for(String memb:membersOfDimFromOlap){
            if("NoScenario".equals(memb)){
                isExist = true;
            }
        }
        if(!isExist){
            OlapServiceHelper.createMember(modelCUBENumber, SysDimensionEnum.Scenario.getNumber(), "NoScenario");
        }
    }
    /**
     * Reads the model's number, which ebAddNoScenario passes as the OLAP cube number. For example,
     * a model numbered M01 is addressed in OLAP as cube M01.
     */
    public static String getModelCUBENumber(String modelId){
        QFilter modelQF=new QFilter("id","=", IDUtils.toLong(modelId));
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id, number", new QFilter[]{modelQF});
        return model.getString("number");
    }

}
