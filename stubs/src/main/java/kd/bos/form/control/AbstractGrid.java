/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import kd.bos.form.container.Container;
public class AbstractGrid extends Container {

    /** The client state of a grid: its selection and paging, also readable by key (e.g. "selRows"). */
    public static class GridState extends java.util.HashMap<String, Object> {

        public int[] getSelectedRows() {
            return new int[0];
        }

        public void setCurrentPageIndex(int currentPageIndex) {
        }

        public int getPageRows() {
            return 0;
        }

        public Integer getCurrentPageIndex() {
            return null;
        }

        public Object getColumnQFilter() {
            return null;
        }
    }

}
