/** Stand-in for the host platform's class of this name: a common filter column of a base data field (its choices and
 * the values it starts with, as its base class keeps them). */
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {

    public CommonBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }
}
