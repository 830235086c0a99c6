/*
 * Wraps cube-level OLAP metadata commands: the existence check, creation, database change, measure
 * creation, drop, data clear and partition setup. Each command builds a MetadataCommandInfo with
 * an action and a metadata type, fills in the name, owner and properties, and runs it on the given
 * connection as a non-query. Create, measure creation, drop and clear validate their inputs and
 * attach trace info first; alterCubeDatabase and createPartition do neither. The boolean results
 * are true once execution returns, and exceptions from execution reach the caller.
 */
package kd.epm.eb.common.shrek.service.impl;

import java.util.Map;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.OlapDataTypes;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.shrek.service.interfaces.IShrekCube;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

public class ShrekCube implements IShrekCube {

    @Override
    public boolean existCube(OlapConnection conn, String cubeName) {
        Map<String, String> meta = ShrekServiceFactory.SHREK_METADATA.exitCube(conn, cubeName, false);
        // Existence comes back as the string stored under "exist". A missing entry parses as
        // false.
        return Boolean.parseBoolean(meta.get("exist"));
    }

    @Override
    public String createCube(OlapConnection conn, Model model, Dataset dataset) {
        verify(conn);
        verifyModel(model);
        verifyDataset(dataset);
        // The cube name comes from the dataset and is returned so that callers can address the new
        // cube in later commands.
        String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.create);
        meta.setMetadataType(MetadataTypes.Cube);
        meta.setName(cubeNumber);
        // The caption is built from both the model and the dataset, while the name depends only on
        // the dataset.
        meta.getProperties().set("caption", ShrekOlapUtils.getCubeCaption(model, dataset));
        ShrekIdCodeUtils.setTraceInfo(meta, null);
        OlapCommand command = new OlapCommand(conn, meta);
        command.executeNonQuery();
        return cubeNumber;
    }

    @Override
    public void alterCubeDatabase(OlapConnection olapConn, String cubeNumber, String database){
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.Cube);
        commandInfo.setName(cubeNumber);
        // For this alter, the cube number serves as both the name and the owner.
        commandInfo.setOwnerUniqueName(cubeNumber);
        commandInfo.setAction(CommandTypes.alter);
        // Only the "database" property is sent, so other cube properties are not part of this
        // command.
        commandInfo.getProperties().set("database",database);
        OlapCommand command = new OlapCommand(olapConn,commandInfo);
        command.executeNonQuery();
    }

    @Override
    public boolean createMeasure(OlapConnection conn, String cubeNumber) {
        // The measure name defaults to "FMONEY".
        return createMeasure(conn,cubeNumber,"FMONEY");
    }

    @Override
    public boolean createMeasure(OlapConnection conn, String cubeNumber,String measure) {
        verify(conn);
        verifyCube(cubeNumber);
        verifyMeasure(measure);
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.create);
        meta.setMetadataType(MetadataTypes.Measure);
        // The measure name is trimmed but the owning cube number is not. Measures are created with
        // the object data type.
        meta.setName(measure.trim());
        meta.setOwnerUniqueName(cubeNumber);
        meta.setDataType(OlapDataTypes.object);
        ShrekIdCodeUtils.setTraceInfo(meta, null);
        OlapCommand command = new OlapCommand(conn, meta);
        command.executeNonQuery();
        return true;
    }

    @Override
    public boolean dropCube(OlapConnection conn, String cubeNumber) {
        verify(conn);
        verifyCube(cubeNumber);
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.drop);
        meta.setMetadataType(MetadataTypes.Cube);
        // The name is trimmed before the drop, so surrounding spaces in cubeNumber do not change
        // which cube is targeted.
        meta.setName(cubeNumber.trim());
        ShrekIdCodeUtils.setTraceInfo(meta, null);
        OlapCommand command = new OlapCommand(conn, meta);
        command.executeNonQuery();
        return true;
    }

    @Override
    public boolean clearCubeData(OlapConnection conn, String cubeNumber) {
        verify(conn);
        verifyCube(cubeNumber);
        MetadataCommandInfo meta = new MetadataCommandInfo();
        // Clearing is a repair action on the cube that carries ClearAll=true, not a drop.
        meta.setAction(CommandTypes.repair);
        meta.setMetadataType(MetadataTypes.Cube);
        meta.setName(cubeNumber.trim());
        meta.getProperties().set("ClearAll", "true");
        ShrekIdCodeUtils.setTraceInfo(meta, null);
        OlapCommand command = new OlapCommand(conn, meta);
        command.executeNonQuery();
        return true;
    }

    @Override
    public boolean createPartition(OlapConnection conn, String cubeNumber,
                                   String... dimNumbers){
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setMetadataType(MetadataTypes.Partition);
        meta.setAction(CommandTypes.repair);
        meta.setOwnerUniqueName(cubeNumber);
        // The partition is defined by the given dimension numbers. An empty array is passed
        // through unchanged.
        meta.addPartitions(dimNumbers);
        OlapCommand olapCommand = new OlapCommand(conn, meta);
        olapCommand.executeNonQuery();
        return true;
    }
}
