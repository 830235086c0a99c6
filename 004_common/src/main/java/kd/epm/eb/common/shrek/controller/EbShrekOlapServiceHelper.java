/*
 * Exposes static cube, dimension, member, query and save operations keyed by a Model, each
 * delegating to a Shrek service helper. Every method first builds a fresh Dataset from the model's
 * id and number, wrapping it in a singleton list where the delegate takes a list. Create, update
 * and add-member operations also fetch the EB Shrek config, and cube creation, cube update and
 * dimension adds also pass the model's cache helper. No state is kept between calls. Save methods
 * hand back an AutoCloseable IShrekSave that the caller closes, for example with
 * try-with-resources, to finish the save.
 */
package kd.epm.eb.common.shrek.controller;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekCubeServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekDimensionServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekExecuteServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekMemberServiceHelper;
import kd.epm.eb.common.utils.LogStats;

import org.jetbrains.annotations.NotNull;

public class EbShrekOlapServiceHelper {

	/**
	 * Returns a connection from the cube helper without building a Dataset, unlike getConnection
	 * below.
	 */
	public static OlapConnection getEmptyConnection(Model model) {
		return ShrekCubeServiceHelper.getEmptyConnection(model);
	}

	public static OlapConnection getConnection(Model model) {
		Dataset dataset = createDataSet(model);
		return ShrekCubeServiceHelper.getConnection(model, dataset);
	}

	public static boolean existCube(Model model) {
		Dataset dataset = createDataSet(model);
		return ShrekCubeServiceHelper.existCube(model, dataset);
	}

	public static void createCube(Model model) {
		Dataset dataset = createDataSet(model);
		ShrekConfig config = ShrekConfigServiceHelper.getEBConfig();
		IModelCacheHelper cacheHelper = getModelCacheHelper(model);
		ShrekCubeServiceHelper.createCube(model, dataset, cacheHelper, config);
	}

	public static void updateCube(Model model) {
		Dataset dataset = createDataSet(model);
		ShrekConfig config = ShrekConfigServiceHelper.getEBConfig();
		IModelCacheHelper cacheHelper = getModelCacheHelper(model);
		ShrekCubeServiceHelper.updateCube(model, dataset, cacheHelper, config);
	}

	public static void dropCube(Model model) {
		// The Dataset is wrapped in a one-element list because this delegate takes a list of
		// datasets.
		List<Dataset> datasets = Collections.singletonList(createDataSet(model));
		ShrekCubeServiceHelper.dropCube(model, datasets);
	}

	public static void addCubeDimensions(Model model) {
		Dataset dataset = createDataSet(model);
		ShrekConfig config = ShrekConfigServiceHelper.getEBConfig();
		IModelCacheHelper cacheHelper = getModelCacheHelper(model);
		ShrekDimensionServiceHelper.addCubeDimensions(model, dataset, cacheHelper, config);
	}

	public static void updateDimension(Model model, String dimNumber) {
		List<Dataset> datasets = Collections.singletonList(createDataSet(model));
		ShrekConfig config = ShrekConfigServiceHelper.getEBConfig();
	    // Passes null in the argument slot where addCubeDimensions passes the model cache helper;
	    // the config is still fetched first.
	    ShrekDimensionServiceHelper.updateDimension(model, datasets, dimNumber, null, config);
	}

	public static void dropCubeDimension(Model model, String dimensionNumber) {
		Dataset dataset = createDataSet(model);
		ShrekDimensionServiceHelper.dropCubeDimension(model, dataset, dimensionNumber);
	}

	public static boolean existCubeDimension(Model model, String dimensionNumber) {
		Dataset dataset = createDataSet(model);
		return ShrekDimensionServiceHelper.existCubeDimension(model, dataset, dimensionNumber);
	}

	public static void addCubeMembers(Model model, String dimensionNumber, List<Member> memberList) {
		List<Dataset> datasets = Collections.singletonList(createDataSet(model));
		ShrekConfig config = ShrekConfigServiceHelper.getEBConfig();
		ShrekMemberServiceHelper.addMembers(model, datasets, dimensionNumber, memberList, config);
	}

	public static Set<String> getAllMembers(Model model, String dimensionNumber) {
		Dataset dataset = createDataSet(model);
		return ShrekMemberServiceHelper.getAllMembers(model, dataset, dimensionNumber);
	}

	/**
	 * A single member is wrapped as a singleton list and goes through the same path as
	 * updateCubeMembers.
	 */
	public static void updateCubeMember(Model model, String dimensionNumber, Member member) {
		updateCubeMembers(model, dimensionNumber, Collections.singletonList(member));
	}

	public static void updateCubeMembers(Model model, String dimensionNumber, List<Member> members) {
		List<Dataset> datasets = Collections.singletonList(createDataSet(model));
		ShrekConfig config = ShrekConfigServiceHelper.getEBConfig();
		ShrekMemberServiceHelper.updateCubeMembers(model, datasets, dimensionNumber, members, config);
	}

	public static void dropCubeMembers(Model model, String dimensionNumber, List<String> members) {
		List<Dataset> datasets = Collections.singletonList(createDataSet(model));
		ShrekMemberServiceHelper.dropCubeMembers(model, datasets, dimensionNumber, members);
	}

	public static boolean existCubeData(Model model, String dimensionNumber, Set<String> targetMembers) {
		List<Dataset> datasets = Collections.singletonList(createDataSet(model));
		return ShrekMemberServiceHelper.existCubeDatas(model, datasets, dimensionNumber, targetMembers);
	}

	public static Set<String> getExistDataMember(Model model, String dimensionNumber, Set<String> targetMembers) {
		// A null or empty target set returns an immutable empty set without building a Dataset or
		// calling the member helper.
		if (targetMembers != null && !targetMembers.isEmpty()) {
			List<Dataset> datasets = Collections.singletonList(createDataSet(model));
			return ShrekMemberServiceHelper.getExistDataMember(model, datasets, dimensionNumber, targetMembers);
		}
		return Collections.emptySet();
	}

	/**
	 * Calls the same delegate name as queryReader but adds this model's Dataset; queryReader
	 * passes only the model.
	 */
	public static ShrekOlapReader queryReaderByExcludeDynamicCalc(Model model, SelectCommandInfo query, LogStats logStats) {
		Dataset dataset = createDataSet(model);
		return ShrekOlapServiceHelper.queryReader(model, dataset, query, logStats);
	}
	public static ShrekOlapReader queryReader(Model model, SelectCommandInfo query, LogStats logStats) {
		return ShrekOlapServiceHelper.queryReader(model, query, logStats);
	}
	
	public static List<MembersKey> queryData(Model model, SelectCommandInfo query) {
		Dataset dataset = createDataSet(model);
		return ShrekOlapServiceHelper.queryData(model, dataset, query);
	}

	public static Map<String, Object> queryDataToMap(Model model, SelectCommandInfo query) {
		Dataset dataset = createDataSet(model);
		return ShrekOlapServiceHelper.queryDataToMap(model, dataset, query);
	}

	/**
	 * Returns ShrekEmptySave when model is null or dimensions is null or empty, so the failure
	 * surfaces as a KDBizException on the first add or addValues rather than here. The dataset
	 * argument is passed as null and shrekProperties is passed on unchecked.
	 */
	public static IShrekSave saveData(@NotNull Model model, @NotNull String[] dimensions, @NotNull Map<String, String> shrekProperties) {
		if (model == null || dimensions == null || dimensions.length == 0) {
			return new ShrekEmptySave();
		}
		return ShrekExecuteServiceHelper.saveData(model, null, dimensions, shrekProperties);
	}

	/**
	 * Same guard as saveData, then delegates to the increment variant.
	 */
	public static IShrekSave saveDataByIncrement(@NotNull Model model, @NotNull String[] dimensions, @NotNull Map<String, String> shrekProperties) {
		if (model == null || dimensions == null || dimensions.length == 0) {
			return new ShrekEmptySave();
		}
		return ShrekExecuteServiceHelper.saveDataByIncrement(model, null, dimensions, shrekProperties);
	}

	/**
	 * Obtains the cache helper through getOrCreate, keyed by the model id.
	 */
	private static IModelCacheHelper getModelCacheHelper(Model model) {
		return ModelCacheContext.getOrCreate(model.getId());
	}

	/**
	 * Builds a new Dataset on every call from the model's id and number; nothing is cached in this
	 * class.
	 */
	private static Dataset createDataSet(Model model) { // 目前1:1
		return new Dataset(model.getId(), model.getNumber());
	}
}
