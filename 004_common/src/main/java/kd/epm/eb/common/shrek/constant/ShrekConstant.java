/*
 * Holds string and timeout constants for reaching an OLAP web service: a connection tag, two URL
 * templates with positional placeholders {0} and {1}, a 10-second test timeout, a test cube name,
 * cube and analysis-cube name fragments, a measure name and a separator.
 */
package kd.epm.eb.common.shrek.constant;

public class ShrekConstant {

	/**
	 * this is just tag for type shrekType = Shrek.
	 */
	public static final String SHREK_CONN_NAME = "kingdee.olap.Shrek";      // shrek  cubeType = Shrek

	/**
	 * Shrek 数据库连接地址
	 */
	public static final String SHREK_CONN_DATASOURCE = "http://{0}:{1}/bos-olap-webserver/services/httpolap";

	/**
	 * Shrek连通性测试
	 */
	public static final String SHREK_CONN_DATASOURCE_TEST = "http://{0}:{1}/bos-olap-webserver/services/dbmanage/isReady";
	/**
	 * 测试连接超时时间毫秒数
	 */
	public static final int SHREK_CONN_TIMEOUT = 10000;

	public static final String SHREK_CONN_TEST_NAME = "olapTestCube";

	public static final String SHREK_CUBE_TAG = "CUBE";

	public static final String SHREK_ANALYSIS_CUBE_TAG = "_ANA";

	public static final String SHREK_CUBE_MEASURE = "FMONEY";


	/**
	 * 多维数据库视图聚合属性分隔符
	 */
	public static final String OLAPDATASEPARATION = "!!";


}
