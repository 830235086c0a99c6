/*
 * Deletes members of the entity or internal-company dimension and carries the deletion into
 * related data. deleteMember loads the model and dimension and dispatches on the dimension number.
 * For the entity dimension, this class deletes the members with the same numbers from the model's
 * InternalCompany dimension, in the view named "IC_" plus the entity view's number. deleteIC
 * removes the rows from either the system member tree or the view-member table and refreshes the
 * parents' leaf flags. It then drops the members from the affected cubes and removes them from the
 * member cache.
 */
package kd.epm.eb.business.member.opertion;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * 描述：删除成员公共方法
 */
public class MemberDeleteUtils {

    public static final Log log = LogFactory.getLog(MemberDeleteUtils.class);

    /**
     * Each call returns a fresh instance; the class holds no instance state.
     */
    public static MemberDeleteUtils get(){
        return new MemberDeleteUtils();
    }

    public void deleteMember(Long modelId , Long dimensionId , Long viewId , Set<String> memberNumbers, IModelCacheHelper modelCache){

        // An empty set passes this check, but both callees return early when the set is empty.
        if(IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || memberNumbers == null){
            return;
        }
        //获取模型
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(
                modelId,
                "epm_model");
        //获取维度
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(
                dimensionId,
                "epm_dimension",
                "id,number,membermodel");

        if(model != null && dimension != null ){
            // Dimensions other than Entity and InternalCompany are left untouched.
            switch (dimension.getString("number")){
                case "Entity" :{
                    deleteEntity(model,dimension,viewId,memberNumbers,modelCache);
                }break;
                case "InternalCompany" :{
                    deleteIC(model,dimension,viewId,memberNumbers,modelCache);
                }break;
                default:{
                    break;
                }
            }
            return;
        }
        return;
    }

    /**
     * 删除单位视图维度成员时，删除内部ic公司视图维度成员
     * @param model
     * @param dimension
     * @param viewId
     * @param memberNumbers
     */
    private void deleteEntity(DynamicObject model, DynamicObject dimension, Long viewId, Set<String> memberNumbers, IModelCacheHelper modelCache){

        if(model == null || dimension == null || memberNumbers == null || memberNumbers.isEmpty() || modelCache == null){
            return;
        }
        //获取模型信息
        Long modelId = model.getLong("id");
        //获取视图信息
        DynamicObject view = null;
        // Without a view id no view is loaded, so icViewId stays null and deleteIC works on the
        // system member tree.
        if(IDUtils.isNotNull(viewId)){
            view = BusinessDataServiceHelper.loadSingleFromCache(viewId,"eb_dimensionview" ,
                    "id,number,name,source,usage,version,baseview.id");
        }


        QFBuilder builder = new QFBuilder();
        //获取内部ic公司维度信息
        builder.add("model", "=", modelId);
        builder.add("number", "=", "InternalCompany");
        DynamicObject icDim = QueryServiceHelper.queryOne("epm_dimension" , "id,number,membermodel",
                builder.toArray());
        //获取内部ic公司视图维度信息
        if(icDim != null){
            Long icViewId = null;
            if(view != null){
                builder.clear();
                builder.add("model", "=", modelId);
                builder.add("dimension", "=", icDim.getLong("id"));
                // The IC view is found by naming, e.g. entity view "V1" maps to the
                // InternalCompany view "IC_V1".
                builder.add("number", "=", "IC_" + view.getString("number"));
                DynamicObject icView = QueryServiceHelper.queryOne("eb_dimensionview" , "id", builder.toArray());

                if(icView != null){
                    icViewId = icView.getLong("id");
                }
            }
            // If no matching IC view exists, a null view id sends deleteIC to the system tree.
            this.deleteIC(model, icDim, icViewId, memberNumbers, modelCache);
        }

    }

    private void deleteIC(DynamicObject model, DynamicObject dimension, Long viewId, Set<String> memberNumbers, IModelCacheHelper modelCache){

        if(model == null || dimension == null || memberNumbers == null || memberNumbers.isEmpty() || modelCache == null){
            return;
        }
        Model modelObj = Model.of(model);

        //获取模型信息
        Long modelId = model.getLong("id");
        //获取维度信息
        Long dimensionId = dimension.getLong("id");
        //获取视图信息
        DynamicObject view = null;

        if(IDUtils.isNotNull(viewId)){
            view = BusinessDataServiceHelper.loadSingleFromCache(viewId,"eb_dimensionview" ,
                    "id,number,name,source,usage,version,baseview.id");
        }

        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        builder.add("number", "in", memberNumbers);
        //判断处理系统视图还是扩展视图
        boolean hasBaseView = view == null || View.checkHasSysView(view);
        String entityNumber;
        if(hasBaseView){
            entityNumber = "epm_icmembertree";
        } else{
            //使用视图id作为判断条件
            builder.add("view", "=", viewId);
            entityNumber = "eb_viewmember";
        }
        //查询需要删除的成员id
        DynamicObjectCollection members = QueryServiceHelper.query(entityNumber ,
                "id,parent.id",
                builder.toArray());

        // Ids are collected for the row deletion and the cache purge, and parent ids are collected
        // for the leaf refresh.
        Set<Long> memberIds = members.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
        Set<Long> parentIds = members.stream().map(m -> m.getLong("parent.id")).collect(Collectors.toSet());
        // Dropping null keeps only real parent ids for the leaf-flag update.
        parentIds.remove(null);

        // Rows are deleted by id before the parents' leaf flags are recomputed.
        BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType(entityNumber), memberIds.toArray());

        //更新父级的叶子
        DimensionServiceHelper.updateIsLeafByParentId(parentIds.toArray(new Long[0]),
                modelId, dimensionId ,entityNumber);

        //删除成员之后需要逻辑删除立方
        //获取视图有关的所有数据集，IC的数据集的相应属性也需要逻辑删除
        List<Dataset> deleteDataSets;
        // For an extension view only the datasets bound to that view are affected; otherwise the
        // model's datasets for the InternalCompany dimension are used.
        if(!hasBaseView){
            deleteDataSets = DatasetServiceHelper.getDatasetsByViewId(modelId ,viewId );
        }else{
            deleteDataSets = DatasetServiceHelper.getDatasetsForDelete(model, SysDimensionEnum.InternalCompany.getNumber());
        }
        if(!deleteDataSets.isEmpty()){
            // Cube members are dropped by member number, while the cache purge below works by
            // member id.
            ShrekOlapServiceHelper.dropCubeMembers(modelObj, deleteDataSets , SysDimensionEnum.InternalCompany.getNumber(), new ArrayList<>(memberNumbers));
        }

        //删除缓存中的维度成员
        CubeUtils.get().deleteMember(modelId, dimensionId, viewId, memberIds.toArray(new Long[0]));
    }
}
