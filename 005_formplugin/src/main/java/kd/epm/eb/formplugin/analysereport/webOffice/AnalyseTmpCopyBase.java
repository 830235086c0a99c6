/*
 * Copies the selected list rows as new records of the entity named by paras["formId"], giving each
 * copy a name and number that are unused within the same model. The public copyData collects every
 * existing name and number of the model, loads the selected objects and passes them to the private
 * copyData. That method clones each one and derives unique labels through getCopyName. It then
 * rejects the batch if any new number already exists, and saves the clones together with data
 * supplied by subclass hooks. Subclasses extend the copy through getCloneObjOtherFields,
 * beforeSave, getOtherSaveData and quoteAfterSave, which run in that order.
 */
package kd.epm.eb.formplugin.analysereport.webOffice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AnalyseTmpCopyBase {

    /**
     * Length threshold for names and numbers: a longer source value is cut to 45 characters before
     * "copy" is appended, giving at most 49 characters.
     */
    private final static int MAX_NUMBER_COUNT = 46;

    private final static String KEY_FORMID = "formId";

    protected final static String KEY_MODEL = "model";

    /**
     * paras must hold a numeric "model" value, otherwise Long.valueOf throws
     * NumberFormatException.
     */
    public void copyData(BillList list, Map<String,String> paras){

        ListSelectedRowCollection rows = list.getSelectedRows();
        if(rows == null || rows.size() == 0){
            return;
        }
        // These sets start with every name and number already in the model, and each new copy is
        // added to them, so two copies in one batch cannot get the same label.
        Set<String> numberset = new HashSet<>(16);
        Set<String> nameset = new HashSet<>(16);

        QFilter modelqfilter = new QFilter("model", "=", Long.valueOf(paras.get(KEY_MODEL)));
        try (DataSet alldata = QueryServiceHelper.queryDataSet(this.getClass().getName(), paras.get(KEY_FORMID),
                "name, number"
                , new QFilter[] { modelqfilter },null))
        {
            while (alldata.hasNext()) {
                Row row = alldata.next();
                numberset.add(row.getString("number"));
                nameset.add(row.getString("name"));
            }
        }

        // The selected keys are loaded as full objects so the clone carries all fields; the
        // HashSet drops duplicate references.
        Map<Object, DynamicObject> dynas = list.getModel().loadReferenceDataBatch(list.getEntityType(), rows.getPrimaryKeyValues());
        Set<DynamicObject> dynamicObjects = new HashSet<>(dynas.values());
        if(dynas != null){
            copyData(dynamicObjects,nameset,numberset, paras);
        }
    }

    private void copyData(Set<DynamicObject> dynamics, Set<String> nameset, Set<String> numberset, Map<String,String> paras) {
        if(dynamics == null || dynamics.size() == 0){
            return;
        }
        List<String> numberlist = new ArrayList<>(dynamics.size());
        Collection<DynamicObject> tosaveebobjs = new ArrayList<>(dynamics.size());
        Map<String,String> valuesMap = new HashMap<>(16);
        for (DynamicObject dynamic : dynamics) {
            // 复制模板
            DynamicObject cloneobj = (DynamicObject) OrmUtils.clone(dynamic,true,true);
            String temp_name = cloneobj.getString("name");
            String name = temp_name.length() > MAX_NUMBER_COUNT ? temp_name.substring(0,MAX_NUMBER_COUNT-1) +"copy" :  temp_name +"copy";
            cloneobj.set("name", getCopyName(name, nameset, 1));
            nameset.add(cloneobj.getString("name"));
            String temp_number = cloneobj.getString("number");
            String number = temp_number.length() > MAX_NUMBER_COUNT ? temp_number.substring(0,MAX_NUMBER_COUNT-1) +"copy" :  temp_number +"copy";
            cloneobj.set("number", getCopyName(number, numberset, 1));
            numberset.add(cloneobj.getString("number"));
            numberlist.add(cloneobj.getString("number"));

            getCloneObjOtherFields(cloneobj);

            // A clone rejected by beforeSave keeps its reserved name and number, and its number
            // stays in numberlist for the duplicate check, but it is neither saved nor mapped.
            if(!beforeSave(dynamic, cloneobj)){
                continue;
            }
            // Maps the source id to the clone's id for the subclass hooks; only clones that passed
            // beforeSave appear here.
            valuesMap.put(dynamic.getString("id"), cloneobj.getString("id"));
            tosaveebobjs.add(cloneobj);
        }
        // 批量编码校验
        queryNumberRepeat(numberlist.toArray(new String[0]), paras);
        // 获取其他待保存的数据
        List<Collection<DynamicObject>> saveDys = getOtherSaveData(dynamics, valuesMap);
        // A null from getOtherSaveData cancels the whole copy without saving anything.
        if(saveDys == null){
            return ;
        }
        // Exposes the saved numbers to the caller through paras as a list string such as "[Acopy,
        // Bcopy]".
        paras.put("cloneObjNumbers", tosaveebobjs.stream().map(obj -> obj.getString("number")).collect(Collectors.toList()).toString());
        // The clones are appended last, so the hook's collections are saved before them.
        saveDys.add(tosaveebobjs);
        // 实行保存操作
        saveData(saveDys, dynamics, valuesMap, paras);
    }

    /**
     * Throws before any save if one of the new numbers already exists in the model, and the
     * message lists every number that clashed, joined by commas.
     */
    private void queryNumberRepeat(String[] numbers, Map<String,String> paras){
        QFilter qmodel = new QFilter("model", "=", Long.valueOf(paras.get(KEY_MODEL)));
        QFilter qfnumber = new QFilter("number", "in", numbers);
        DynamicObjectCollection numberCol = QueryServiceHelper.query(paras.get(KEY_FORMID), "number", new QFilter[]{qmodel, qfnumber});
        if(numberCol != null && numberCol.size()>0){
            List<String> tip = new ArrayList<>(16);
            for(DynamicObject num : numberCol){
                tip.add(num.getString("number"));
            }
            throw new KDBizException(ResManager.loadResFormat("所选数据复制时会产生重复的编码：（%1）请先修改编码",
                    "AnalyseTmpCopyBase_0", "epm-eb-formplugin",tip.stream().collect(Collectors.joining(","))));
        }
    }

    /**
     * Example: "Acopy" present gives "Acopy1" (last char not a digit) and recurses with i=2; if
     * "Acopy1" is also present, its trailing digit is replaced, giving "Acopy2". Over 46
     * characters, the text is cut to 39 and "copy"+i is appended instead.
     */
    private String getCopyName(String name, Set<String> nameset, int i){
        if(nameset.contains(name)){
            if(name.length()  > MAX_NUMBER_COUNT){
                name = name.substring(0,39);
                name = name +"copy" + i;
            }else{
                char ss = name.charAt(name.length()-1);
                try {
                    Integer.parseInt(String.valueOf(ss));
                    name = name.substring(0,name.length()-1) + i ;
                }catch (NumberFormatException e){
                    name = name + i;
                }
            }
            return getCopyName(name, nameset, i+1);
        }else{
            return name;
        }
    }

    /**
     * All collections and quoteAfterSave run in one transaction. Any exception rolls it back and
     * is rethrown as a KDBizException that carries only the message.
     */
    private void saveData(List<Collection<DynamicObject>> saveDys, Set<DynamicObject> dynamics, Map<String,String> valuesMap, Map<String,String> params){
        try (TXHandle tx = TX.required()) {
            try {
                if (saveDys.size() > 0) {
                    for (Collection<DynamicObject> saveDy : saveDys) {
                        SaveServiceHelper.save(saveDy.toArray(new DynamicObject[0]));
                    }
                }
                quoteAfterSave(dynamics, valuesMap, params);
            } catch (Exception ex) {
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    protected void quoteAfterSave(Set<DynamicObject> dynamics, Map<String,String> valuesMap, Map<String,String> params){}

    protected List<Collection<DynamicObject>> getOtherSaveData(Set<DynamicObject> dynamics, Map<String,String> valuesMap){
        return new ArrayList<>(16);
    }

    protected void getCloneObjOtherFields(DynamicObject cloneobj){

    }

    protected boolean beforeSave(DynamicObject sourceObj, DynamicObject cloneobj){
        return true;
    }
}
