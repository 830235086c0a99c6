/*
 * Holds entry template configs in two maps: ordinary entries keyed by entry name, and rows to
 * split keyed by split group key. It also offers one merged view of both.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.HashMap;
import java.util.Map;

public class BgApplyENtryInfo {
    /**
     * entryname,EntryTemplateConfig
     */
    private Map<String, EntryTemplateConfig> entryTemplateConfig = new HashMap<>();

    /**
     * 存放需要拆分的行的字段
     * splitgroupKey,EntryTemplateConfig
     */
    private Map<String, EntryTemplateConfig> splitEntryConfig =new HashMap<>(16);

    /**
     * Built lazily by mergeAllEntryConfig and left out of Java serialization, so after
     * deserialization it is null and is rebuilt on the next call.
     */
    private transient  Map<String, EntryTemplateConfig> allEntryConfig;

    /**
     * Builds the merged map on the first call only and reuses it afterwards, so later changes to
     * either source map, or calls to either setter, do not show in it. When a key is in both maps,
     * the split entry wins because it is put last.
     */
    public Map<String, EntryTemplateConfig> mergeAllEntryConfig() {
        if (allEntryConfig == null) {
            allEntryConfig = new HashMap<>(16);
            allEntryConfig.putAll(entryTemplateConfig);
            allEntryConfig.putAll(splitEntryConfig);
        }
        return allEntryConfig;
    }

    public Map<String, EntryTemplateConfig> getEntryTemplateConfig() {
        return entryTemplateConfig;
    }

    public void setEntryTemplateConfig(Map<String, EntryTemplateConfig> entryTemplateConfig) {
        this.entryTemplateConfig = entryTemplateConfig;
    }

    public Map<String, EntryTemplateConfig> getSplitEntryConfig() {
        return splitEntryConfig;
    }

    public void setSplitEntryConfig(Map<String, EntryTemplateConfig> splitEntryConfig) {
        this.splitEntryConfig = splitEntryConfig;
    }
}
