/*
 * Holds two mutable string sets of dimensions, one referenced by functions and one by parameters;
 * both start empty, and the getters return the live sets, so callers add to them in place.
 */
package kd.epm.eb.common.analysereport.pojo.quote;

import java.util.HashSet;
import java.util.Set;

public class RefDimColInfo {
    private Set<String> refFunctionDims;
    private Set<String> refParamDims = new HashSet<>(16);

    public RefDimColInfo() {
        this.refFunctionDims = new HashSet<>(16);
    }

    public Set<String> getRefFunctionDims() {
        return refFunctionDims;
    }

    public Set<String> getRefParamDims() {
        return refParamDims;
    }
}
