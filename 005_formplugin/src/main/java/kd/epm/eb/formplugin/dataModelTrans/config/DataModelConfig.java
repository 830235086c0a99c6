package kd.epm.eb.formplugin.dataModelTrans.config;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

/**
 * 模型传输的配置
 */
public class DataModelConfig {

    /**
     * 记录修改日期的字段，子模型同步时取同步日期
     */
    public static final Set<String> changeDateFields = Collections.unmodifiableSet(Sets.newHashSet("FMODIFYTIME", "FMODIFYDATE"));
}
