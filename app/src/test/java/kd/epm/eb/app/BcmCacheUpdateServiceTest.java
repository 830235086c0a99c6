/*
 * Checks that publishing a clear-all by model id empties the shared model cache for one report
 * type and leaves it alone for another. Each test saves a model, plants a Model under a fixed key
 * in ModelCacheContext.models, publishes, and then checks whether that key survived.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.BcmCacheUpdateHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;

/** BcmCacheUpdateHelper broadcasts a clear-all through "BcmCacheUpdateService" for an expense budget model only. */
class BcmCacheUpdateServiceTest {

    @BeforeEach
    void setUp() {
        // Resetting before each test keeps each model's number and type independent of the other
        // test.
        Models.reset();
    }

    @Test
    void anExpenseBudgetModelClearsTheModelCache() {
        DynamicObject model = Models.save("epm_model", "number", "M1", "reporttype", "4");
        // The key 4711 is not the saved model's id, so its removal shows the whole cache was
        // cleared rather than one model's entry.
        ModelCacheContext.models.put(4711L, new Model());

        BcmCacheUpdateHelper.publishClearAllCacheByType(model.getLong("id"));

        assertFalse(ModelCacheContext.models.asMap().containsKey(4711L));
    }

    @Test
    void anotherModelTypeLeavesTheCache() {
        DynamicObject model = Models.save("epm_model", "number", "M2", "reporttype", "6");
        ModelCacheContext.models.put(4712L, new Model());

        BcmCacheUpdateHelper.publishClearAllCacheByType(model.getLong("id"));

        // With report type "6" nothing is cleared, so the planted entry is still present.
        assertTrue(ModelCacheContext.models.asMap().containsKey(4712L));
    }
}
