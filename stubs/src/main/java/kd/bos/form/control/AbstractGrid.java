/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import kd.bos.form.container.Container;
public class AbstractGrid extends Container {

    public static class GridState {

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
