package kd.epm.eb.spread.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A context menu item of the spread: its name (the action key), its display text and optional sub
 * items. The sub item list stays null until the first sub item is added.
 */
public class MenuItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String text;

    private List<MenuItem> subMenuItems;

    public MenuItem(String name) {
        this.name = name;
    }

    public MenuItem(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public void addSubMenuItem(MenuItem menuItem) {
        if (subMenuItems == null) {
            subMenuItems = new ArrayList<>(4);
        }
        subMenuItems.add(menuItem);
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public List<MenuItem> getSubMenuItems() {
        return subMenuItems;
    }
}
