/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    public void addEnterListener(SearchEnterListener searchEnterListener) {
    }

    private String searchKey;

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String getKey() {
        return super.getKey();
    }

    public String getSearchKey() {
        return searchKey;
    }
}
