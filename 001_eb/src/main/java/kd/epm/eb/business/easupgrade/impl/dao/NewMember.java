/*
 * Maps a newly created member (Long id, number, name) to the old id and number it came from, and
 * can hold child members keyed by their number. EASMember.of(NewMember) copies the old id, old
 * number and name from it.
 */
package kd.epm.eb.business.easupgrade.impl.dao;

import java.util.HashMap;
import java.util.Map;

public class NewMember {
    private Long id;
    private String number;
    private String name;
    private String oldId;
    private String oldNumber;
    private Map<String, NewMember> children = null;

    public NewMember(Long id, String number, String name, String oldId, String oldNumber) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.oldId = oldId;
        this.oldNumber = oldNumber;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getOldId() {
        return oldId;
    }

    public String getOldNumber() {
        return oldNumber;
    }

    public Map<String, NewMember> getChildren() {
        return children;
    }

    /**
     * A null argument is ignored. The children map is created on the first merge, so getChildren
     * returns null until then. A child with the same number replaces the earlier one.
     */
    public void merge(NewMember newMember) {
        if (newMember == null) {
            return;
        }
        if (children == null) {
            children = new HashMap<>();
        }
        children.put(newMember.getNumber(), newMember);
    }
}
