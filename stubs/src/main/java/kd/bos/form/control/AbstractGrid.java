/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import kd.bos.form.container.Container;
public class AbstractGrid extends Container {

    /** The client state of a grid: its selection and paging, also readable by key (e.g. "selRows"). */
    public static class GridState extends java.util.HashMap<String, Object> {

        /** The rows selected, kept under "selRows"; none when not set. */
        public int[] getSelectedRows() {
            Object rows = get("selRows");
            return rows instanceof int[] ? (int[]) rows : new int[0];
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            put("currentPageIndex", currentPageIndex);
        }

        /** Rows per page, kept under "pageRows"; 0 when not paged. */
        public int getPageRows() {
            Object rows = get("pageRows");
            return rows instanceof Integer ? (Integer) rows : 0;
        }

        /** The page shown, kept under "currentPageIndex"; the first page when not set. */
        public Integer getCurrentPageIndex() {
            Object index = get("currentPageIndex");
            return index instanceof Integer ? (Integer) index : 1;
        }

        public Object getColumnQFilter() {
            return null;
        }
    }

}
