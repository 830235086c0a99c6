package kd.epm.eb.formplugin.dataModelTrans.part;

import java.util.Collection;

public class DataModelConfig {
    public static Collection<? extends String> icDefaults;
}
