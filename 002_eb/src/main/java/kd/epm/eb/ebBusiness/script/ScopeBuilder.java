/*
 * Collects member scopes per dimension in call order and turns them into a ScopeInfo made of
 * DimensionFilterItem entries, one per added scope. The script builders put this ScopeInfo into
 * their script parameters.
 */
package kd.epm.eb.ebBusiness.script;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.epm.eb.common.ebComputing.ScopeInfo;
import kd.epm.eb.common.utils.ToStringHelper;

public class ScopeBuilder {
    private List<DimensionScopeInfo> scopes;

    public ScopeBuilder()
    {
        this.scopes = new ArrayList<>();
    }

    /**
     * Each call appends a new entry, so adding the same dimension number twice gives two entries
     * and nothing is merged; the varargs array is stored as passed.
     */
    public void addDimensionScope(String dimNum, String... scope) {

        this.scopes.add(new DimensionScopeInfo(dimNum, scope));
    }

    public ScopeInfo genScopeInfo() {

        List<DimensionFilterItem> filterItems = new ArrayList<>();
        // Filter items follow the order of the addDimensionScope calls.
        this.scopes.forEach(e-> {
            DimensionFilterItem filterItem = new DimensionFilterItem();
            filterItem.setName(e.dimNum);
            // Arrays.asList gives a list view backed by the scope array, not a copy of it.
            filterItem.setValues(Arrays.asList(e.scope));
            filterItems.add(filterItem);
        });
        return new ScopeInfo(filterItems);
    }

    /**
     * Returns the live list, so a caller that changes it also changes what genScopeInfo produces.
     */
    public List<DimensionScopeInfo> getScopes() {
        return scopes;
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(this);
    }

    /**
     * Pairs one dimension number with its member values.
     */
    public static class DimensionScopeInfo {
        private String dimNum;
        private String[] scope;

        public String getDimNum() {
            return dimNum;
        }

        public String[] getScope() {
            return scope;
        }

        public void setScope(String[] scope) {
            this.scope = scope;
        }

        DimensionScopeInfo(String dimNum, String[] scope) {
            this.dimNum = dimNum;
            this.scope = scope;
        }

        @Override
        public String toString() {
            return ToStringHelper.reflectionToString(this);
        }
    }

}
