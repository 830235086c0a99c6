package kd.epm.eb.formplugin.dataModelTrans.part;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

/**
 * 部分导出(内部往来)的配置
 */
public class DataModelConfig {

    /**
     * 内部公司维度的预置成员，随组织一起查找
     */
    public static final Set<String> icDefaults = Collections.unmodifiableSet(Sets.newHashSet("ICTotal", "ICEntity", "ICOEntity", "ICNone"));
}
