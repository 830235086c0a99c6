package kd.epm.eb.formplugin.rulebatch;

/**
 * Context of the rule batch list page: the model whose batches are listed. It is passed to the
 * page as JSON under this class name and kept in the page cache.
 */
public class RuleBatchListPageContextPojo {

    private Long modelIdLong;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public RuleBatchListPageContextPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }
}
