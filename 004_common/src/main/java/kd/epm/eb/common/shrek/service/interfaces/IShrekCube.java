/*
 * Declares the cube-level operations of the multidimensional store: checking, creating, dropping
 * and clearing a cube, adding measures and partitions, and altering a cube's database for a
 * measure. Every call runs on a caller-supplied OlapConnection.
 */
package kd.epm.eb.common.shrek.service.interfaces;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 多维存储元数据立方体service
 */
public interface IShrekCube extends IShrekVerify {

	boolean existCube(OlapConnection conn, String cubeNumber);

	String createCube(OlapConnection conn, Model model, Dataset dataset);

	boolean createMeasure(OlapConnection conn, String cubeNumber);

	boolean createMeasure(OlapConnection conn, String cubeNumber, String measure);

	boolean dropCube(OlapConnection conn, String cubeNumber);

	boolean clearCubeData(OlapConnection conn, String cubeNumber);

	boolean createPartition(OlapConnection conn, String cubeNumber, String... measures);

	void alterCubeDatabase(OlapConnection conn, String cubeNumber, String measure);

}
