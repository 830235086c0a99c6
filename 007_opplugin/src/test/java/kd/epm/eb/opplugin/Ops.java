package kd.epm.eb.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/** Test help: rows of an entity, and an operation's validators run over them as the host runs them. */
public final class Ops {

    private Ops() {
    }

    public static DynamicObject row(String entity, Object... pairs) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    /** The errors the operation's validators give for the rows (empty: the operation may go on). */
    public static List<String> validate(AbstractOperationServicePlugIn op, String operationKey, DynamicObject... rows) {
        AddValidatorsEventArgs args = new AddValidatorsEventArgs(rows);
        op.onAddValidators(args);
        ExtendedDataEntity[] data = new ExtendedDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            data[i] = new ExtendedDataEntity(rows[i], i, 0);
        }
        List<String> errors = new ArrayList<>();
        for (AbstractValidator validator : args.getValidators()) {
            validator.setEntityKey(rows[0].getDataEntityType().getName());
            validator.setOperateKey(operationKey);
            validator.setDataEntities(data);
            validator.validate();
            errors.addAll(validator.getErrors());
        }
        return errors;
    }
}
