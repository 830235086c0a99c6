package kd.epm.eb.business.examinev2.cache;

/**
 * Gives the checks of a model, indexed for lookup.
 */
public class ExamineCacheContext {

    /**
     * Built from the model's enabled checks held in the shared cache, so it always reflects the
     * latest cached state.
     */
    public static ExamineCache getOrCreate(Long modelId) {
        return new ExamineCache(modelId);
    }
}
