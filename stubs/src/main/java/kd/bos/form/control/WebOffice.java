/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import java.util.List;

public class WebOffice {

    public void modifyMarks(List marks) {
    }

    public void addTable(String tableKey, String[][] tableData) {
    }
}
