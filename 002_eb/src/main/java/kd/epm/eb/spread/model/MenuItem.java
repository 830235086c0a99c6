package kd.epm.eb.spread.model;

import java.util.List;

public class MenuItem {

    public MenuItem() {
        // GAP: body to write
    }

    public MenuItem(String number, String name) {
        // GAP: body to write
    }

    public void addSubMenuItem(MenuItem menuItem) {
        // GAP: body to write
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public Object getText() {
        // GAP: body to write
        return null;
    }

    public List<MenuItem> getSubMenuItems() {
        // GAP: body to write
        return null;
    }
}
