/*
 * Builds connections to an OLAP web server from a data source record that holds the server
 * address, port and encrypted user name and password. The record is found either by model id
 * through a cached load or by model number through the model's data source reference. Every
 * connection path formats the same HTTP service URL from address and port and goes through the
 * four-argument getConnection, which sets the provider, a 10000 timeout and an optional initial
 * catalog, and decrypts the credentials. Only openConnection, and so getConnection(modelNumber,
 * cubeNumber), opens the connection it returns; the other overloads return it unopened. Two
 * tryOlapConnect overloads probe a server, one by creating a test cube and one by posting to an
 * isReady HTTP endpoint with Basic authentication.
 */
package kd.epm.eb.common.olapdao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapConnectionStringBuilder;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.EncryptUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ConnectionManager {

	private static final Log log = LogFactory.getLog(ConnectionManager.class);

    /**
     * The JVM initializes this holder only when getInstance first touches it, so the single
     * instance is created lazily and exactly once without explicit locking.
     */
    private static class InnerClass {
        private static final ConnectionManager instance = new ConnectionManager();
    }
 
    // Singleton
    public static ConnectionManager getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the shared instance.
     */
    private ConnectionManager() {}

 	/**
     * Create a ShrekDB connection
     * 
     * @param ds
     * @param cubeNumber
     * @return Connection
     */
    public OlapConnection openConnection(ShrekDataSource ds, String cubeNumber){
    	// The returned connection is already open, and closing it is left to the caller.
    	OlapConnection conn = getConnection( MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap",ds.getIp(),ds.getPort()), ds.getUsername(), ds.getPassword(), cubeNumber);
		conn.Open();
		return conn;
    }

	/**
	 * 取EB模型连接
	 * 
	 * @param modelNumber
	 * @param cubeNumber
	 * @return
	 */
	public OlapConnection getConnection(String modelNumber, String cubeNumber) {
		// If no model has this number, getDataSource throws, so openConnection is never reached
		// without a data source.
		ShrekDataSource ds = this.getDataSource(modelNumber);
		return openConnection(ds, cubeNumber);
	}

    /**
     * 取模型或数据集对应Cube的连接
     * @param model
     * @param dataset
     * @return
     */
    public OlapConnection getConnection(Model model, Dataset dataset) {
        final ShrekDataSource ds = this.getDataSource(model);
        // For an EB model the cube number comes from the model and the dataset is not consulted;
        // otherwise it comes from the dataset.
        final String cubeNumber = model.isModelByEB() ? ShrekOlapUtils.getCubeNumber(model) : ShrekOlapUtils.getCubeNumber(dataset);
        // Unlike openConnection, this returns the connection without calling Open.
        return getConnection( MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap",ds.getIp(),ds.getPort()), ds.getUsername(), ds.getPassword(), cubeNumber);
    }

    /**
     * 空的连接
     * @param model
     * @return
     */
    public OlapConnection getEmptyConnection(Model model){
        final ShrekDataSource ds = this.getDataSource(model);
        // A null cube number leaves the initial catalog unset, so the connection addresses the
        // server rather than a particular cube.
        return getConnection( MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap",ds.getIp(),ds.getPort()), ds.getUsername(), ds.getPassword(), null);
    }

    /**
     * Get a OlapConnection
     * 
     * @param dataSource
     * @param userName
     * @param password
     * @param cubeNumber
     * @return OlapConnection
     */
	public OlapConnection getConnection(String dataSource, String userName, String password, String cubeNumber) {
		// dataSource here is the full service URL, and userName and password arrive encrypted;
		// they are decrypted below, not by the caller.
		final OlapConnectionStringBuilder builder = new OlapConnectionStringBuilder();
		builder.setProvider("kingdee.olap.Shrek");          
		builder.setDataSource(dataSource);
		// The same 10000 value is used for the HTTP probe's timeouts in the other tryOlapConnect.
		builder.setTimeout(10000);
		
		// cubeNumber为空时不指定OLAP DB
		if(StringUtils.isNotBlank(cubeNumber)) {
		    // isNotBlank treats whitespace as absent, so a cube number of "  " also leaves the
		    // catalog unset.
		    builder.setInitialCatalog(cubeNumber);
	    }
		
		final OlapConnection conn = new OlapConnection(builder.toString());
		conn.setUserName(EncryptUtils.aesDecrypt(userName));
		conn.setPassword(EncryptUtils.aesDecrypt(password));
		return conn;
	}

	/**
	 * 创建测试Cube（测试连接）
	 * @param dataSource
	 * @param userName
	 * @param password
	 * @return boolean
	 */
	public boolean tryOlapConnect(String dataSource, String userName, String password) {
		// Success means the connection opened and the create-cube command ran without throwing;
		// any exception from building, opening or executing yields false and is not logged.
		final MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setMetadataType(MetadataTypes.Cube);
        cmd.setAction(CommandTypes.create);
        cmd.setName("olapTestCube");
		OlapConnection conn = null;     
        boolean isSuccess = true;
		try {
			conn = this.getConnection(dataSource, userName, password, null);
			conn.Open();
			new OlapCommand(conn, cmd).executeNonQuery();
			
		} catch (Exception e) {
			isSuccess = false;
		} finally {
			// Runs whether the probe succeeded or failed, so the probe connection is released in
			// both cases.
			ShrekOlapUtils.close(conn);
		}
		return isSuccess;
	}
	
	/**
	 * Returns true only when the status is 200 and the trimmed body parses as true,
	 * case-insensitively: " TRUE\n" gives true, while "yes" or an empty body gives false.
	 * Exceptions are logged and give false.
	 */
	public boolean tryOlapConnect(String address, String port, String userName, String password){
		boolean isSuccess = false;
		
		String url = MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/dbmanage/isReady",address,port);
		HttpEntity entity = null;
		try {
			HttpPost post = new HttpPost(url);
			
			// A new default client is created on each call.
			HttpClient httpclient = HttpClients.createDefault();
			// RequestConfig values are in milliseconds, so connect, socket and pool-wait timeouts
			// are each 10 seconds.
			RequestConfig config = RequestConfig.custom()
	                .setSocketTimeout(10000).setConnectTimeout(10000)
	                .setConnectionRequestTimeout(10000).build();
			
			post.setConfig(config);
			String autho = this.getBasicAuthorizationHeaderValue(userName, password);
			post.setHeader(HttpHeaders.AUTHORIZATION, autho);
			HttpResponse response = httpclient.execute(post);
			
			if(response.getStatusLine().getStatusCode()== HttpStatus.SC_OK){
				entity = response.getEntity();
				if(entity!=null){
					String rs = getData(entity);
					isSuccess = Boolean.parseBoolean(rs);
				}
			}
		} catch (Exception ex) {
			log.error("tryOlapConnect-error",ex);
		} finally{
			// When the status was not 200, entity is still null at this point.
			EntityUtils.consumeQuietly(entity);
		}
		
		return isSuccess;
	}
	
	/**
	 * Decrypts both values and returns "Basic " followed by the Base64 of "user:password". For
	 * example, "a" and "b" give "a:b", which encodes to "YTpi" and produces "Basic YTpi".
	 */
	private String getBasicAuthorizationHeaderValue(String username, String password) throws Exception {
        Base64.Encoder encoder = Base64.getEncoder();
        byte[] byes = encoder.encode((EncryptUtils.aesDecrypt(username) + ":" + EncryptUtils.aesDecrypt(password)).getBytes(StandardCharsets.UTF_8));
        try {
            return "Basic " + new String(byes, "UTF-8");
        } finally {
            // The return string is already built before finally runs, so zeroing the encoded bytes
            // does not change the returned header.
            Arrays.fill(byes, (byte) 0);
        }
    }
	
	private String getData(HttpEntity httpEntity) throws Exception {
		ByteArrayOutputStream baos = null;
		String result;
		try {
			baos = new ByteArrayOutputStream();
			// Buffers the whole response body in memory before it is copied out, then decodes it
			// as UTF-8 and trims it.
			BufferedHttpEntity bhe = new BufferedHttpEntity(httpEntity);
			bhe.writeTo(baos);
			byte[] _bytes = baos.toByteArray();
			result = new String(_bytes, "UTF-8");
			result = StringUtils.trim(result);
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					// silent
				}
			}
		}
		return result;
	}
	
	/**
	 * 列出所有Cube个数
	 * @param dataSource
	 * @param userName
	 * @param password
	 * @return Integer
	 */
	public int getOlapConnectCount(String dataSource, String userName, String password) {
		// Unlike tryOlapConnect, failures propagate to the caller here. The connection is opened
		// with no catalog and is closed in finally after the count is read.
		OlapConnection conn = null;
		try {
			conn = this.getConnection(dataSource, userName, password, null);
			conn.Open();
			return FunctionCommandInfo.getCubeCount(conn);
		} finally {
			ShrekOlapUtils.close(conn);
		}
	}
    
    public ShrekDataSource getDataSource(Model model) {
        final String select = "id, number, name, serveraddress, port, username, password";
        final QFilter filter = new QFilter("id", "=", model.getDataSourceId());
        // Uses the cached single-record load, keyed by the model's data source id.
        final DynamicObject dataSource = BusinessDataServiceHelper.loadSingleFromCache("epm_datasource", select, new QFilter[] { filter });
        if (dataSource != null) {
            return new ShrekDataSource(dataSource.getString("serveraddress"),
                    dataSource.getString("port"),
                    dataSource.getString("username"),
                    dataSource.getString("password"));
        }
        // The warning logs the cube number and data source id before the business exception with a
        // localized message is thrown.
        log.warn("error-datasource:" + model.getCubeNumber() + ",datasourceId=" + model.getDataSourceId());
        throw new KDBizException(ResManager.loadKDString("数据源不正确，请检查数据源连接是否正常或者切换过数据源是否有重启服务","ConnectionManager_0", "epm-eb-common", new Object[0]));
    }
    
    public ShrekDataSource getDataSource(String modelNumber) {
        final QFilter filter = new QFilter("number", "=", modelNumber);
        final String select = "datasource.serveraddress, datasource.port, datasource.username, datasource.password";
        // Uses the non-cached load, and reads the data source fields through the model's dotted
        // datasource reference.
        final DynamicObject dataSource = BusinessDataServiceHelper.loadSingle("epm_model", select, new QFilter[] { filter });
        if (dataSource != null) {
            return new ShrekDataSource(dataSource.getString("datasource.serveraddress"),
                    dataSource.getString("datasource.port"),
                    dataSource.getString("datasource.username"),
                    dataSource.getString("datasource.password"));
        }
        log.warn("error-datasource:"+ modelNumber);
        throw new KDBizException(ResManager.loadKDString("数据源不正确，请检查数据源连接是否正常或者切换过数据源是否有重启服务","ConnectionManager_0", "epm-eb-common", new Object[0]));
    }
}
