package kd.epm.eb.model.interfaces;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDimensionComponent {

    default DynamicObject initToDyna() {
        // GAP: body to write
        return null;
    }

    default String getDynaEntityname() {
        // GAP: body to write
        return null;
    }

    default void initSpecialTrees() {
        // GAP: body to write
    }

    default void actionSaveTreeMemAndOlap() {
        // GAP: body to write
    }
}
