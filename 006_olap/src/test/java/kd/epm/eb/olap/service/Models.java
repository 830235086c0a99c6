/*
 * Builds persisted rows for the OLAP tests. row fills a dynamic object from alternating name/value
 * pairs, and save stores such a row through SaveServiceHelper. model chains several rows: a data
 * source, the model itself, a permission row naming the current user, and one dimension per input
 * array with a root member and its children. dataset then attaches every stored dimension of that
 * model to a new dataset under a new business model. Call reset first in each test, so rows, OLAP
 * connections, model caches and database state from earlier tests do not leak in.
 */
package kd.epm.eb.olap.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/** Test data: a model with its data source, dimensions and members, saved in the stand-in's store. */
public final class Models {

    private Models() {
    }

    /** Empties the stores and caches the jobs read. */
    public static void reset() {
        // The order here clears the ORM rows and OLAP connections before the model cache and
        // database, so nothing reloaded in between survives.
        ORM.clearAll();
        OlapConnection.clearAll();
        ModelCacheContext.removeAllModel();
        DB.reset();
    }

    /**
     * Pairs alternate key then value: ("number", "ds", "port", "8080") sets two fields. An
     * odd-length array fails on the last key, and a key that is not a String fails the cast.
     */
    static DynamicObject row(String entity, Object... pairs) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    /**
     * Returns the same object it saved, so callers can use it as a reference field of later rows.
     */
    static DynamicObject save(String entity, Object... pairs) {
        DynamicObject row = row(entity, pairs);
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    /** A model of the given type ("4" expense budget: one cube a model) managed by the current user, with a dimension a number, each with its members. */
    public static DynamicObject model(String number, String reportType, String[][] dimensionsAndMembers) {
        DynamicObject source = save("epm_datasource", "number", "ds", "serveraddress", "localhost", "port", "8080", "username", "u", "password", "p");
        DynamicObject model = save("epm_model", "number", number, "shownumber", number, "name", number, "reportType", reportType,
                "version", 0L, "datasource", source);
        // The permission row is built unsaved because its entry collection has to be filled before
        // it is saved.
        DynamicObject managers = row("epm_modelperm", "model", model);
        // The user id comes from the request context, so the model is managed by whoever runs the
        // code.
        long user = kd.bos.context.RequestContext.get().getCurrUserId();
        managers.getDynamicObjectCollection("modelpermentry").add(row("modelpermentry", "eusers", row("bos_user", "id", user), "eusers_id", user));
        SaveServiceHelper.save(new DynamicObject[] {managers});
        int seq = 0;
        for (String[] dm : dimensionsAndMembers) {
            // The member entity name comes from the dimension number: "Account" gives
            // "epm_accountmembertree".
            String entity = "epm_" + dm[0].toLowerCase() + "membertree";
            // dseq follows input order from 0, so the first array's dimension gets sequence 0.
            DynamicObject dimension = save("epm_dimension", "model", model, "number", dm[0], "name", dm[0], "shortnumber", dm[0],
                    "membermodel", entity, "dseq", seq++, "issysdimension", true);
            // The first element of each array becomes the root at level 1 with sequence 0.
            // Elements 1 onward become its children at level 2, each with its array index as
            // sequence.
            DynamicObject root = member(entity, model, dimension, dm[0], null, 1, 0);
            for (int i = 1; i < dm.length; i++) {
                member(entity, model, dimension, dm[i], root, 2, i);
            }
        }
        return model;
    }

    /** A dataset of the model over all its dimensions, in a business model. */
    public static DynamicObject dataset(DynamicObject model, String number) {
        DynamicObject businessModel = save("eb_businessmodel", "number", number, "name", number, "model", model);
        DynamicObject dataset = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        for (Object[] pair : new Object[][] {{"number", number}, {"name", number}, {"model", model}, {"businessmodel", businessModel}}) {
            dataset.set((String) pair[0], pair[1]);
        }
        // Dimensions are found by the model's primary key, so each dimension model saved for this
        // model becomes one dataset entry.
        for (DynamicObject dimension : BusinessDataServiceHelper.load("epm_dimension", "id", new QFilter("model", "=", model.getPkValue()).toArray())) {
            dataset.getDynamicObjectCollection("entryentity").addNew().set("datasetdim", dimension);
        }
        SaveServiceHelper.save(new DynamicObject[] {dataset});
        return dataset;
    }

    /**
     * The long number is the parent's number, "!" and the own number. A root "Account" with child
     * "A1" gives "Account!A1", and a root keeps its bare number.
     */
    private static DynamicObject member(String entity, DynamicObject model, DynamicObject dimension, String number, DynamicObject parent, int level, int seq) {
        return save(entity, "model", model, "dimension", dimension, "number", number, "name", number, "parent", parent,
                "longnumber", parent == null ? number : parent.getString("number") + "!" + number, "level", level, "dseq", seq,
                "storagetype", "0", "aggoprt", "0", "disable", false, "enable", true, "creator", 1L, "isexchangerate", "0", "datatype", "1", "isagg", false, "storagenodetail", false);
    }
}
