package kd.epm.eb.app;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/** Test data: a model with its data source, dimensions and members, saved in the stand-in's store. */
final class Models {

    private Models() {
    }

    /** Empties the stores and caches the jobs read. */
    static void reset() {
        ORM.clearAll();
        OlapConnection.clearAll();
        ModelCacheContext.removeAllModel();
        DB.executeScript("create table if not exists t_eb_model(fid bigint, fversion bigint, fdatasource bigint);"
                + "create table if not exists t_eb_param_setting(fid bigint, fnodeid varchar(100), fmodelid bigint, fparams varchar(4000))");
    }

    static DynamicObject row(String entity, Object... pairs) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    static DynamicObject save(String entity, Object... pairs) {
        DynamicObject row = row(entity, pairs);
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    /** A model of the given type ("4" expense budget: one cube a model) with a dimension a number, each with its members. */
    static DynamicObject model(String number, String reportType, String[][] dimensionsAndMembers) {
        DynamicObject source = save("epm_datasource", "number", "ds", "serveraddress", "localhost", "port", "8080", "username", "u", "password", "p");
        DynamicObject model = save("epm_model", "number", number, "shownumber", number, "name", number, "reportType", reportType,
                "version", 0L, "datasource", source);
        int seq = 0;
        for (String[] dm : dimensionsAndMembers) {
            String entity = "epm_" + dm[0].toLowerCase() + "membertree";
            DynamicObject dimension = save("epm_dimension", "model", model, "number", dm[0], "name", dm[0], "shortnumber", dm[0],
                    "membermodel", entity, "dseq", seq++, "issysdimension", true);
            DynamicObject root = save(entity, "model", model, "dimension", dimension, "number", dm[0], "name", dm[0],
                    "longnumber", dm[0], "level", 1, "storagetype", "0", "aggoprt", "0");
            for (int i = 1; i < dm.length; i++) {
                save(entity, "model", model, "dimension", dimension, "number", dm[i], "name", dm[i], "parent", root,
                        "longnumber", dm[0] + "!" + dm[i], "level", 2, "storagetype", "0", "aggoprt", "0");
            }
        }
        return model;
    }
}
