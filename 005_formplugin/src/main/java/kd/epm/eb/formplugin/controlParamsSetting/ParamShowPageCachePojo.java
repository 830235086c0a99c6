package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.Set;

/**
 * Page cache state of the parameter settings page: the keys of the parameters changed since the
 * last save that need work after saving. Setters return this so calls can be chained.
 */
public class ParamShowPageCachePojo {

    private Set<String> propertyChangedKeyStringSet;

    public ParamShowPageCachePojo setPropertyChangedKeyStringSet(Set<String> propertyChangedKeyStringSet) {
        this.propertyChangedKeyStringSet = propertyChangedKeyStringSet;
        return this;
    }

    public Set<String> getPropertyChangedKeyStringSet() {
        return propertyChangedKeyStringSet;
    }
}
