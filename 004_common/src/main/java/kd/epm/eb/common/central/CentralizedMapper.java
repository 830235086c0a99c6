/*
 * Reads and writes centralized-control schemes stored as eb_centralized_entity records, converting
 * between ContralDao objects and DynamicObject records. The save methods treat an id of 0 as a new
 * record and otherwise load the stored one, overwrite its header fields and rebuild its orgrange
 * entry rows from the DAO's cells. The read methods turn records back into DAOs through
 * CentraliTransUtils.doj2dao. The class holds no fields besides the shared instance returned by
 * getInstance.
 */
package kd.epm.eb.common.central;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CentralizedMapper {

    /**
     * Eagerly created shared instance; the mapper keeps no per-call state, so callers can share
     * it.
     */
    private static final CentralizedMapper instance = new CentralizedMapper();
    private static final String ENTITYNAME = "eb_centralized_entity";

    public static CentralizedMapper getInstance() {
        return instance;
    }

    /**
     * 描述: 保存管控管理数据
     */
    public ContralDao saveContral(ContralDao contralDao) {
        Long id = contralDao.getId();
        DynamicObject entity;
        // An id of 0 marks a new scheme, and creator and creation date are set only here, so an
        // update keeps the stored values.
        if (id == 0) {
            entity = BusinessDataServiceHelper
                    .newDynamicObject(ENTITYNAME);
            entity.set("creater", contralDao.getCreater());
            entity.set("createdate", contralDao.getCreatedate());
        } else {
            entity = BusinessDataServiceHelper.loadSingle(id, ENTITYNAME);
        }
        entity.set("status", contralDao.isEnable());
        entity.set("number", contralDao.getNumber());
        entity.set("bussmodel", contralDao.getBussmodelId());
        entity.set("description", contralDao.getDescription());
        entity.set("model", contralDao.getModelId());
        entity.set("dimension", contralDao.getDimensionId());
        entity.set("account", contralDao.getAccounts());
        entity.set("text0", contralDao.getAccountNames());
        DynamicObjectCollection orgrange = entity.getDynamicObjectCollection("orgrange");
        // Entry rows are cleared and rebuilt, so rows absent from the DAO are dropped on save
        // rather than merged.
        orgrange.clear();
        for (ContralCellDao cellDao : contralDao.getCells()) {
            DynamicObject childEntity = orgrange.addNew();
            childEntity.set("entity", cellDao.getTargetEntity());
            // Each range is stored both as display text in "range" and as the raw string in
            // "dimensionrange" that dao2bo later parses.
            childEntity.set("range", cellDao.getDimensionrangeShow());
            childEntity.set("dimensionrange", cellDao.getDimensionrange());
            childEntity.set("rangenumbers", cellDao.getRangenumbers());
            childEntity.set("entityrange", cellDao.getEntityRange());
            childEntity.set("entityrangenumbers", cellDao.getEntityRangeNumbers());
        }
        entity.set("modifier", contralDao.getModifier());
        entity.set("modifydate", contralDao.getModifydate());
        // Saves this single record and writes the returned id back, so a new scheme's DAO gets its
        // generated id.
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{entity});
        contralDao.setId(((DynamicObject)save[0]).getLong("id"));
        return contralDao;
    }

    /**
     * 描述: 保存管控管理数据集合，根据唯一标识判断新增还是更新
     */
    public void saveImportContral(List<ContralDao> contralDaos) {
        // Capacity is the count divided by 0.75 and rounded up; for example, 3 DAOs give 4.
        int initialCapacity = (int) Math.ceil(contralDaos.size() / 0.75);
        List<DynamicObject> template = new ArrayList<>(initialCapacity);
        for(ContralDao contralDao : contralDaos){
            Long id = contralDao.getId();
            DynamicObject entity;
            if (id == 0) {
                entity = BusinessDataServiceHelper
                        .newDynamicObject(ENTITYNAME);
                entity.set("creater", contralDao.getCreater());
                entity.set("createdate", contralDao.getCreatedate());
            } else {
                // Each existing scheme is loaded by its own call, one load per updated DAO.
                entity = BusinessDataServiceHelper.loadSingle(id, ENTITYNAME);
            }
            entity.set("status", contralDao.isEnable());
            entity.set("number", contralDao.getNumber());
            entity.set("description", contralDao.getDescription());
            entity.set("model", contralDao.getModelId());
            entity.set("dimension", contralDao.getDimensionId());
            entity.set("account", contralDao.getAccounts());
            entity.set("text0", contralDao.getAccountNames());
            entity.set("bussmodel", contralDao.getBussmodelId());
            DynamicObjectCollection orgrange = entity.getDynamicObjectCollection("orgrange");
            orgrange.clear();
            for (ContralCellDao cellDao : contralDao.getCells()) {
                DynamicObject childEntity = orgrange.addNew();
                childEntity.set("entity", cellDao.getTargetEntity());
                childEntity.set("range", cellDao.getDimensionrangeShow());
                childEntity.set("dimensionrange", cellDao.getDimensionrange());
                childEntity.set("rangenumbers", cellDao.getRangenumbers());
                childEntity.set("entityrange", cellDao.getEntityRange());
                childEntity.set("entityrangenumbers", cellDao.getEntityRangeNumbers());
            }
            entity.set("modifier", contralDao.getModifier());
            entity.set("modifydate", contralDao.getModifydate());
            // Records are collected and saved in one batch; unlike saveContral, the ids are not
            // written back to the DAOs.
            template.add(entity);
        }
        // An empty input list skips the save call.
        if(template.size()>0){
            SaveServiceHelper.save(template.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 描述: 获取管控数据
     */
    public ContralDao getContral(Long id) {
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(id, ENTITYNAME);
        // doj2dao returns null when given a null record.
        return CentraliTransUtils.doj2dao(entity);
    }

    /**
     * 描述: 根据模型ID获取
     */
    public List<ContralDao> getContralByModelId(Long modelId, Long bussmodelId) {
        // A scheme is returned only if its model, enabled status and business model all match.
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        // 只取启用的
        qFilter.and(new QFilter("status", QCP.equals,true));
        qFilter.and(new QFilter("bussmodel", QCP.equals,bussmodelId));

        // Records come from the cache keyed by id, and the result list follows the map's iteration
        // order.
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache(ENTITYNAME, qFilter.toArray());
        ArrayList<ContralDao> contralDaos = new ArrayList<>();
        for (Map.Entry<Object, DynamicObject> entry : objectMap.entrySet()) {
            ContralDao contralDao = CentraliTransUtils.doj2dao(entry.getValue());
            contralDaos.add(contralDao);
        }
        return contralDaos;
    }
}
