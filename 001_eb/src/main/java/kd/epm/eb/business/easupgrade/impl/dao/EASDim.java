/*
 * Describes one dimension of the source schema: its ids, localized texts, the mapped field and its
 * members. It is created either from a query row by of or as a placeholder by defaultEAS.
 * EASSchema.addEASDim drops any dim whose id, number or srcNumber is null, so the srcNumber each
 * factory sets decides whether the dim can be registered.
 */
package kd.epm.eb.business.easupgrade.impl.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.business.easupgrade.utils.EASUpgradeUtils;

import org.jetbrains.annotations.NotNull;

public class EASDim implements Serializable {

    public String id = null;
    public String number = null;
    public String srcNumber = null;
    public ILocaleString name = null;
    public ILocaleString description = null;
    public String fieldMapped = null;
    /**
     * Starts as an empty mutable list. Neither factory fills it, so members are added later
     * through getMembers or replaced with setMembers.
     */
    public List<EASMember> members = new ArrayList<>();

    /**
     * srcNumber is set to an empty string rather than left null, so EASSchema.addEASDim accepts
     * the placeholder. Name and description stay null.
     */
    public static EASDim defaultEAS(@NotNull String dimId, @NotNull String dimNumber) {
        EASDim easDim = new EASDim();
        easDim.id = dimId;
        easDim.number = dimNumber;
        easDim.srcNumber = "";
        return easDim;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }


    public String getSrcNumber() {
        return srcNumber;
    }

    public void setSrcNumber(String srcNumber) {
        this.srcNumber = srcNumber;
    }


    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }


    public ILocaleString getDescription() {
        return description;
    }

    public void setDescription(ILocaleString description) {
        this.description = description;
    }


    public String getFieldMapped() {
        return fieldMapped;
    }

    public void setFieldMapped(String fieldMapped) {
        this.fieldMapped = fieldMapped;
    }


    public List<EASMember> getMembers() {
        return members;
    }

    public void setMembers(List<EASMember> members) {
        this.members = members;
    }


    /**
     * Plain columns map directly: fid to id, fnumber to number, fsrcnumber to srcNumber and
     * freffield to fieldMapped. The localized columns go through EASUpgradeUtils.getLocaleStr. If
     * fsrcnumber is null, EASSchema.addEASDim will skip the resulting dim.
     */
    public static EASDim of(Row row) {
        EASDim easDim = new EASDim();
        easDim.id = row.getString("fid");
        easDim.number = row.getString("fnumber");
        easDim.srcNumber = row.getString("fsrcnumber");
        easDim.name = EASUpgradeUtils.getLocaleStr(row, "fname");
        easDim.description = EASUpgradeUtils.getLocaleStr(row, "fdescription");
        easDim.fieldMapped = row.getString("freffield");
        return easDim;
    }
}
