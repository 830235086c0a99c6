package kd.epm.eb.business.examinev2.cache;

public class ExamineCacheContext {

    public static ExamineCache getOrCreate(Long modelId) {
        // GAP: body to write
        return null;
    }
}
