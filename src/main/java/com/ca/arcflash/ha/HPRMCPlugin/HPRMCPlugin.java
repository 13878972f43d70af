/*
 * Drives a storage management server through its rm-central REST API to take and clean up volume
 * snapshots for one job. Requests are built from the address and port in rmcVMDetails, and most
 * also use its protocol. After login, every other request sends accessToken as X-Auth-Token, so
 * setRmcVMDetails and a login come first. FindLunCloneLunMapLunForHPE creates a recovery set and a
 * snapshot set, then attaches the snapshot set to the volume's hosts, leaving the ids in
 * volsnapshotDetails; detachAndDeleteSnapshot undoes this. Requests that start server work return
 * a task URI that getTaskDetails polls through monitorTask. Construction points logging at a
 * per-job file by rewriting the HPRMCLogFile system property.
 */
package com.ca.arcflash.ha.HPRMCPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HPRMCPlugin {

	/**
	 * Token from the last successful login, sent on every request except the login itself. The
	 * five-argument connectAndGetTokenID stores "" here when the login fails.
	 */
	private String accessToken;
	/**
	 * Connection settings and credentials for the server. Nothing here creates this object, so it
	 * must be set before any request, including the login overload that fills it in.
	 */
	private RMCVMDetails rmcVMDetails;
	/**
	 * JSON array text of the snapshot volume names, set by FindLunCloneLunMapLunForHPE once the
	 * snapshot set has been read.
	 */
	private String volSnapshotList;
	/**
	 * Task result of the last snapshot-set creation. Its set id is the snapshot set id used for
	 * the attach calls.
	 */
	private TaskDetails createSnapshotSetTaskDetails;
	private Logger log;
	/**
	 * Collects the results of one capture: recovery set id, snapshot set id, snapshot volume
	 * details and the hosts that were attached. FindLunCloneLunMapLunForHPE replaces it with a new
	 * object at its start.
	 */
	private VolSnapshotDetails volsnapshotDetails;
	/**
	 * Job number, used in the per-job log file name and in the names given to created recovery and
	 * snapshot sets.
	 */
	private int m_Jobid;
	// the HPRMCLogFile value the caller set, and the per-job value initLog last put in its place
	private static String callerLogFile;
	/**
	 * Static, like the process-wide system property it mirrors, so a later instance can tell a
	 * path an earlier instance wrote from one the caller set.
	 */
	private static String jobLogFile;
	
	public TaskDetails getCreateSnapshotSetTaskDetails() {
		return createSnapshotSetTaskDetails;
	}

	public void setCreateSnapshotSetTaskDetails(
			TaskDetails createSnapshotSetTaskDetails) {
		this.createSnapshotSetTaskDetails = createSnapshotSetTaskDetails;
	}

	public VolSnapshotDetails getVolsnapshotDetails() {
		return volsnapshotDetails;
	}

	public void setVolsnapshotDetails(VolSnapshotDetails volsnapshotDetails) {
		this.volsnapshotDetails = volsnapshotDetails;
	}

	public RMCVMDetails getRmcVMDetails() {
		return rmcVMDetails;
	}

	public void setRmcVMDetails(RMCVMDetails rmcVMDetails) {
		this.rmcVMDetails = rmcVMDetails;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getVolSnapshotList() {
		return volSnapshotList;
	}

	public void setVolSnapshotList(String volSnapshotList) {
		this.volSnapshotList = volSnapshotList;
	}

	/**
	 * The job id is stored before initLog runs, so both the log path and later set names use it.
	 * The connection settings are not set here: setRmcVMDetails must be called before any REST
	 * method.
	 */
	public HPRMCPlugin (int jobId)
	{
		m_Jobid = jobId;
		initLog(jobId);
		log.info("In HPRMCPlugin constructor... log4j init success");
	}
	
	/**
	 * Loads the log4j2 configuration from the class-path resource beside this class, after
	 * pointing HPRMCLogFile at a per-job file next to the jar folder. If the resource is not
	 * found, no reconfiguration happens and log keeps its previous value.
	 */
	private void initLog(int jobId)
	{
		URL logPropertyFile;
        String log4jpropertiesFile;
        
        log4jpropertiesFile = "log4j2-HPRMCPlugin.xml";            
		logPropertyFile = getClass().getResource(log4jpropertiesFile);
    	if (null != logPropertyFile) 
		{
			LogUtils.updatePid();
            // The HPRMCLogFile property must be set. Its value is rewritten per job: "hprmc.log"
            // with job 7 becomes "hprmc_JobId_7.log". replace changes every ".log" in the path,
            // not just the suffix. A value that initLog wrote itself is replaced by the caller's.
            String logFilePath = System.getProperty("HPRMCLogFile");
            // Worked case: the caller sets "hprmc.log" and job 7 writes "<dir>/hprmc_JobId_7.log".
            // When initLog then runs for job 8, the property equals jobLogFile, so "hprmc.log" is
            // restored and the result is "<dir>/hprmc_JobId_8.log", not a path that also carries
            // the job 7 name and a second folder prefix.
            if (jobLogFile != null && jobLogFile.equals(logFilePath))
            	logFilePath = callerLogFile;
            else
            	callerLogFile = logFilePath;
            String workingDir = null;
            try {
	            // If locating the folder throws, workingDir stays null, the property keeps its
	            // current value and only the reconfiguration below runs.
	            workingDir = getJarContainingFolder(HPRMCPlugin.class);
	            workingDir = workingDir + File.separator;
            } catch (Exception e)
            {
            	e.printStackTrace();
            }
            // one log file per job; under Tomcat the path is relative to two levels up
            String newFile = "";
            // workingDir ends with the separator, so under Tomcat the result is
            // "<folder>/../../hprmc_JobId_7.log".
            if (workingDir != null && workingDir.contains("TOMCAT"))
           {
        	    // contains is case-sensitive, so a folder path that has "tomcat" only in lower
        	    // case takes the plain branch.
        	    newFile = "../../" + logFilePath.replace(".log", "_JobId_" + jobId + ".log");
           }
            else
            {
        	   newFile = logFilePath.replace(".log", "_JobId_" + jobId + ".log");
            }
            // jobLogFile and the property change only here and always together, which is what lets
            // the next initLog recognize its own value.
            if (workingDir != null)
            {
            	jobLogFile = workingDir + newFile;
    	        System.setProperty("HPRMCLogFile", jobLogFile);
            }
            // The context is reconfigured only after the property has been written, so the
            // reloaded configuration sees the per-job value.
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            // the class-path resource checked above
            context.setConfigLocation(URI.create(logPropertyFile.toString()));
            // The logger is fetched again after every reconfiguration. detachAndDeleteSnapshot
            // calls initLog again and so passes through this line each time.
            log = Logger.getLogger(HPRMCPlugin.class);
		}

	}
	
	/**
	 * Looks up the storage system whose ipHostname equals storageArrayIP exactly (case-sensitive)
	 * and copies its id, device type and firmware version. Returns null on an HTTP or IO failure.
	 * When no system matches, it returns an empty details object, not null. A missing JSON key
	 * throws JSONException to the caller.
	 */
	public HPStorageSystemDetails getStorageSystemDetails(
			String storageArrayIP) throws JSONException {
		String output = "";
		String jsonText = "";
		
		String storageSystemid = null;

		try {

			URL url = new URL(rmcVMDetails.getProtocol() + "://" + rmcVMDetails.getRmcVMIpAddress() + ":" + rmcVMDetails.getPort() + "/rest/rm-central/v1/storage-systems");
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("X-Auth-Token", this.getAccessToken());

			conn.setDoOutput(true);
			// rest call success
			if (conn.getResponseCode() != 200) {
				log.error("getStorageSystemDetails Failed. HTTP error code : "
						+ conn.getResponseCode()
						+ "   HTTP error message : "
						+ conn.getResponseMessage());
				return null;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())));

	
			// Lines are joined without separators, which the JSON parse below does not need; every
			// request method in this class reads its reply this way.
			while ((output = br.readLine()) != null) {

				jsonText = jsonText + output;

			}

			conn.disconnect();

		} catch (MalformedURLException e) {

			e.printStackTrace();
			return null;
		} catch (IOException e) {

			e.printStackTrace();
			return null;
		}

		
		// Expects {"storageSystems":[...]}. Every entry up to the match must have ipHostname, and
		// the matched entry must also have id, deviceType and firmwareVersion.
		JSONObject  responseObject = new JSONObject(jsonText);
		JSONArray storageSystemList = responseObject.getJSONArray("storageSystems");
		
		//loop through storageSystemList and verify if the given arrayIP is part of 
		//RMC server and return storage system details if found
		HPStorageSystemDetails objHPStorageSystemDetails = new HPStorageSystemDetails();
		for (int i = 0; i < storageSystemList.length(); i++) {
			JSONObject storageSystem = storageSystemList.getJSONObject(i);
			String storageSystemIP = storageSystem.getString("ipHostname");

			if (storageSystemIP.equals(storageArrayIP)) {
				storageSystemid = storageSystem.getString("id");
				objHPStorageSystemDetails.setId(storageSystemid);
				objHPStorageSystemDetails.setDeviceType(storageSystem.getString("deviceType"));
				// Only deviceType STORESERV, in any case, gets a non-empty OS name. Every other
				// type gets "".
				if (objHPStorageSystemDetails.getDeviceType().equalsIgnoreCase("STORESERV"))
				{
					objHPStorageSystemDetails.setNameOfOS("3PAR");
				}
				else
				{
					objHPStorageSystemDetails.setNameOfOS("");
				}
				objHPStorageSystemDetails.setFirmwareVersion(storageSystem.getString("firmwareVersion"));
				// The first match wins, and later entries with the same address are ignored.
				break;
			}
		}
		log.info("getStorageSystemDetails  storageSystemid is : "
				+ storageSystemid);
		
		return objHPStorageSystemDetails;
	}

	
	/**
	 * Copies the five connection values into rmcVMDetails, logs in and returns the token. A failed
	 * login comes back as "" rather than null, and accessToken is set to that "" as well.
	 */
	public String connectAndGetTokenID(String ipAddress, String username,
			String password, String protocol, String port)
			throws JSONException {
		log.info("calling connectAndGetTokenID - Begin");
		
		rmcVMDetails.setRmcVMIpAddress(ipAddress);
		rmcVMDetails.setRmcVMUsername(username);
		rmcVMDetails.setRmcVMPassword(password);
		rmcVMDetails.setPort(port);
		rmcVMDetails.setProtocol(protocol);
		
		this.accessToken = connectAndGetTokenID();
		log.info("calling connectAndGetTokenID - End");
		if (this.accessToken != null)
		{
			return this.accessToken; 
		}
		else
		{
			this.accessToken = "";
			return this.accessToken;
		}			
	}
		
	/**
	 * Posts the stored credentials to login-sessions and reads loginSession.access.token.id from a
	 * 200 reply. On success the token is stored in accessToken and returned. On an HTTP, IO or
	 * body-building failure it returns null and leaves accessToken as it was.
	 */
	public String connectAndGetTokenID() throws JSONException {
		
		log.debug("calling connectAndGetTokenID for RMC: " + rmcVMDetails.getRmcVMIpAddress());
		String output = "";
		String jsonText = "";
		try {
			URL url = new URL(rmcVMDetails.getProtocol() + "://" + rmcVMDetails.getRmcVMIpAddress() + ":" + rmcVMDetails.getPort() + "/rest/rm-central/v1/login-sessions");
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");

			// Request body shape:
			// {"auth":{"passwordCredentials":{"username":...,"password":...}}}.
			JSONObject requestJSONObject = new JSONObject();
			try {
				JSONObject credentialsJSONObject = new JSONObject();
				JSONObject authJSONObject = new JSONObject();
				credentialsJSONObject.put("username",
						rmcVMDetails.getRmcVMUsername());
				credentialsJSONObject.put("password",
						rmcVMDetails.getRmcVMPassword());
				authJSONObject.put("passwordCredentials",
						credentialsJSONObject);
				requestJSONObject.put("auth", authJSONObject);

			} catch (JSONException e) {
				e.printStackTrace();
				log.error("JSONException exception: " + e.getMessage());
				return null;
			}

			String input = requestJSONObject.toString();
			OutputStream os = conn.getOutputStream();
			os.write(input.getBytes());
			os.flush();

			// Only 200 counts as success for the login. Any other code, including another 2xx,
			// returns null.
			if (conn.getResponseCode() != 200) {
				log.error("connectAndGetTokenID Failed. HTTP error code : "
						+ conn.getResponseCode()
						+ "   HTTP error message : "
						+ conn.getResponseMessage());
				return null;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())));
			
			while ((output = br.readLine()) != null) {
				jsonText = jsonText + output;

			}

			conn.disconnect();

		} catch (MalformedURLException e) {

			e.printStackTrace();
			log.error("MalformedURLException exception: " + e.getMessage());
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			log.error("IOException exception: " + e.getMessage());
			return null;
		}

		// A reply missing any level of loginSession.access.token.id throws JSONException to the
		// caller instead of returning null.
		JSONObject responseObject = new JSONObject(jsonText);
		JSONObject loginSessionObject = responseObject.getJSONObject("loginSession");
		JSONObject accessObject = loginSessionObject.getJSONObject("access");
		JSONObject tokenObject = accessObject.getJSONObject("token");
		
		setAccessToken(tokenObject.getString("id"));
		log.info("connectAndGetTokenID Token id received");
		return this.getAccessToken();
	}

	/**
	 * Checks each storage system whose serialNumber matches arraySerialNum, ignoring case. For
	 * each one it finds a pool, creates a recovery set holding only volName and polls that task.
	 * It returns the recovery set id from the first Completed task and also stores it in
	 * volsnapshotDetails. It returns null on an HTTP failure, a missing pool, a failed create
	 * request, or when no system matches.
	 */
	public String FindStorageSystemIdAndCreateRecoverySet(
			String arraySerialNum, String volName) throws JSONException {
		String output = "";
		String jsonText = "";
		
		String storageSystemid = null;
		boolean bStorageSystemFound = false;
		try {

			URL url = new URL(rmcVMDetails.getProtocol() + "://" + rmcVMDetails.getRmcVMIpAddress() + ":" + rmcVMDetails.getPort() + "/rest/rm-central/v1/storage-systems");
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("X-Auth-Token", this.getAccessToken());

			conn.setDoOutput(true);
			// rest call success
			if (conn.getResponseCode() != 200) {
				log.error("getStorageSystemIdFromStorageArrayIP Failed. HTTP error code : "
						+ conn.getResponseCode()
						+ "   HTTP error message : "
						+ conn.getResponseMessage());
				return null;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())));

			while ((output = br.readLine()) != null) {
				jsonText = jsonText + output;

			}

			conn.disconnect();

		} catch (MalformedURLException e) {

			e.printStackTrace();
			return null;
		} catch (IOException e) {

			e.printStackTrace();
			return null;
		}

		
		JSONObject  responseObject = new JSONObject(jsonText);
		JSONArray storageSystemList = responseObject.getJSONArray("storageSystems");
		
		//loop through storageSystemList, find the storage system with the given serial number
		//and create a recovery set for the volume on it
			JSONArray volList = new JSONArray();
			// The list holds volName alone and is sent as "wwnlist", so the recovery set always
			// covers exactly one volume.
			volList.put(volName);
			// Stays null if no serial number matches. bStorageSystemFound then stays false and the
			// method returns null.
			TaskDetails createRecoverySetTaskDetails = null;
			
			for (int i = 0; i < storageSystemList.length(); i++) {
				JSONObject storageSystem = storageSystemList.getJSONObject(i);
				String storageSystemSerialNum = storageSystem
						.getString("serialNumber");
				
				log.debug("arraySerialNum::" + arraySerialNum);
				log.debug("iterating for storageSystemSerialNum::" + storageSystemSerialNum);
				// Serial numbers compare ignoring case, unlike the exact ipHostname match in
				// getStorageSystemDetails.
				if (storageSystemSerialNum.equalsIgnoreCase(arraySerialNum)) {
					String storageSystemIP = storageSystem.getString("ipHostname");
					// get storage system id
					storageSystemid = storageSystem.getString("id");
					
					if (storageSystemid == null)
					{
						log.info("Fail to retrieve storage system id for storage system ip: " + storageSystemIP);
						return null;
					}
					log.info("Getting storage pool id from storage system id: " + storageSystemid);
					
					//retrieve storage pool id from storage system id
					String storagePoolid = getStoragePoolIdFromStorageSystemID(storageSystemid);
					
					if (storagePoolid == null)
					{
						log.info("Fail to retrieve storagePool id using storage system id: " + storageSystemid);
						log.info("Try with other storage systems managed by RMC...");
						
						return null;
					}
					
					log.info("Create recovery set from storage pool id");
					createRecoverySetTaskDetails = createRecoverySet(storagePoolid, volList);
					
					if (createRecoverySetTaskDetails == null)
					{
						log.info("Fail to create recovery set with storage system Ip: " + storageSystemIP);
						log.info("Try with other storage systems managed by RMC..");
						
						return null;
					}
					// getTaskDetails returns Error and Warning tasks as non-null objects, so the
					// state must be checked here.
					if (createRecoverySetTaskDetails.getTaskState().equalsIgnoreCase("Completed"))
					{
						bStorageSystemFound = true;
						log.info("Successfully retrieved storage system id for storage system ip: " + storageSystemIP);
						if (volsnapshotDetails == null)
						{
							volsnapshotDetails = new VolSnapshotDetails();
						}
							
						volsnapshotDetails.setRecoverySetid(createRecoverySetTaskDetails.getRecoveryORSnapshotSetId());
						break;
					}
					else
					{
						// the recovery set was created but its task failed; remove it
						if (createRecoverySetTaskDetails.getRecoveryORSnapshotSetId() != null)
						{
							log.info("Created recovery set with failed status with storage system Ip: " + storageSystemIP + ", It could be https is disabled on this Storage system or Volume does not belong to Storage system ip: " + storageSystemIP);
							log.info("Cleaning the created recovery set");
							
							// After the set is deleted, the loop goes on, so a later system with
							// the same serial number can still succeed.
							deleteRecoverySet(createRecoverySetTaskDetails.getRecoveryORSnapshotSetId());
							log.info("Try with other storage systems managed by RMC.. if any left..");
						}
					}
				}
			}
		
		// bStorageSystemFound is set only together with the break, so createRecoverySetTaskDetails
		// here is the Completed task.
		if (bStorageSystemFound)
		{
		return createRecoverySetTaskDetails.getRecoveryORSnapshotSetId();
		}
		else
		{
			log.info("Volume " + volName + " is not managed by storage system registed with RMC");
		}
		return null;
	}

	//getStoragePoolIdFromStorageSystemID
	public String getStoragePoolIdFromStorageSystemID(String storageSystemid)
			throws JSONException {
		// Returns the id of the first storage pool whose storageSystemId equals storageSystemid
		// exactly. Returns null when the request fails or no pool matches;
		// FindStorageSystemIdAndCreateRecoverySet treats both cases the same.
		String output = "";
		String jsonText = "";

		String storageSystemPoolid = null;
		try {

			URL url = new URL(rmcVMDetails.getProtocol() + "://" + rmcVMDetails.getRmcVMIpAddress() + ":" + rmcVMDetails.getPort() + "/rest/rm-central/v1/storage-pools");
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("X-Auth-Token", this.getAccessToken());

			conn.setDoOutput(true);
			// rest call success
			if (conn.getResponseCode() != 200) {
				log.error("getStoragePoolIdFromStorageSystemID Failed. HTTP error code : "
						+ conn.getResponseCode()
						+ "   HTTP error message : "
						+ conn.getResponseMessage());
				return null;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())));

			while ((output = br.readLine()) != null) {
				jsonText = jsonText + output;

			}

			conn.disconnect();

		} catch (MalformedURLException e) {

			e.printStackTrace();
			return null;
		} catch (IOException e) {

			e.printStackTrace();
			return null;
		}

		
		JSONObject  responseObject = new JSONObject(jsonText);
		JSONArray storagePoolList = responseObject.getJSONArray("storagePools");
		
		//loop through stroage pool list and verify if the given storage system id matches 
		//with strogaePool.id then strogaPoolist.id will be storage system pool id
		for (int i = 0; i < storagePoolList.length(); i++) {
			JSONObject storagePool = storagePoolList.getJSONObject(i);
			String storageSystemID = storagePool
					.getString("storageSystemId");

			if (storageSystemID.equals(storageSystemid)) {
				storageSystemPoolid = storagePool.getString("id");
				break;
			}
		}

		log.info("getStoragePoolIdFromStorageSystemID  storageSystemPoolid is : " + storageSystemPoolid);
		return storageSystemPoolid;

	}

	//createRecoverySet
	public TaskDetails createRecoverySet(String storagePoolid,
			JSONArray volList) throws JSONException {

		// Posts a new recovery set for the given pool and volume list, then blocks in
		// getTaskDetails until the server task ends. The set is named "Arc-JobId-", then the job
		// id, a dash and the local time as yyyyMMdd_HHmmss, so job 7 gets "Arc-JobId-7-" followed
		// by the time. A reply without taskUri throws JSONException.
		String output = "";
		String jsonText = "";
		try {

			URL url = new URL(rmcVMDetails.getProtocol() + "://" + rmcVMDetails.getRmcVMIpAddress() + ":" + rmcVMDetails.getPort() + "/rest/rm-central/v1/recovery-sets");
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("X-Auth-Token", this.getAccessToken());
			conn.setRequestProperty("Content-Type", "application/json");

			JSONObject requestJSONObject = new JSONObject();
			try {
				JSONObject recoverySetObject = new JSONObject();
				
				  String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
				
				recoverySetObject.put("name", "Arc-JobId-"+ m_Jobid + "-" + timeStamp);
				recoverySetObject.put("description",
						"UDP recovery set for hardware snapshot");
				recoverySetObject.put("poolId", storagePoolid);
				recoverySetObject.put("wwnlist", volList);

				requestJSONObject.put("recoverySet", recoverySetObject);

			} catch (JSONException e) {

				e.printStackTrace();
			}

			String input = requestJSONObject.toString();
			
			// 202 is the only success code: the reply carries only a task URI, and the set's id is
			// read later from the finished task.
			OutputStream os = conn.getOutputStream();
			os.write(input.getBytes());
			os.flush();

			// rest call success
			if (conn.getResponseCode() != 202) {
				log.error("createRecoverySet Failed. HTTP error code : "
						+ conn.getResponseCode()
						+ "   HTTP error message : "
						+ conn.getResponseMessage());
				return null;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())));

			while ((output = br.readLine()) != null) {
				jsonText = jsonText + output;

			}

			conn.disconnect();

		} catch (MalformedURLException e) {

			e.printStackTrace();
			return null;
		} catch (IOException e) {

			e.printStackTrace();
			return null;
		}
		
		//{"taskUri":"/rest/rm-central/v1/tasks/e6380607-005f-4cbe-8eb0-27dacd93ac01"}

		String taskUri = getTaskUri(jsonText);
		// getTaskDetails fills the set id from the task's associatedResource once the task has
		// been polled.
		log.info("createRecoverySet  taskUri is : " + taskUri);
		return getTaskDetails(taskUri);
		
	}

	//getHostListFromRecoverySetId
	public ArrayList<String> getHostListFromRecoverySetId(
			String recoveryORSnapshotSetId) throws JSONException {
		// Reads the recovery set and returns the hostname of every host that each of its volumes
		// is attached to, in volume order. A host attached to several volumes appears once per
		// volume. A volume lacking attach.hosts throws JSONException. Returns null on HTTP or IO
		// failure, and an empty list when nothing is attached.
		String output = "";
		String jsonText = "";
		try {

			URL url = new URL(rmcVMDetails.getProtocol() + "://" + rmcVMDetails.getRmcVMIpAddress() + ":" + rmcVMDetails.getPort() + "/rest/rm-central/v1/recovery-sets/"
					+ recoveryORSnapshotSetId);
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("X-Auth-Token", this.getAccessToken());

			conn.setDoOutput(true);
			// rest call success
			if (conn.getResponseCode() != 200) {
				log.error("getHostListFromRecoverySetDetails Failed. HTTP error code : "
						+ conn.getResponseCode()
						+ "   HTTP error message : "
						+ conn.getResponseMessage());
				return null;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())));

			while ((output = br.readLine()) != null) {
				jsonText = jsonText + output;

			}

			conn.disconnect();

		} catch (MalformedURLException e) {

			e.printStackTrace();
			return null;
		} catch (IOException e) {

			e.printStackTrace();
			return null;
		}
	
		JSONObject  responseObject = new JSONObject(jsonText);
		JSONObject recoverySetValueObject = responseObject.getJSONObject("recoverySet");
		JSONArray volumesValueArray = recoverySetValueObject.getJSONArray("volumes");
		
		
	  ArrayList<String> hostList = new ArrayList<String>();
		
		// collect the hostnames of all hosts the volumes are attached to
		for (int i = 0; i< volumesValueArray.length(); i++)
		{
			// Example: volumes with hosts [h1] and [h1, h2] give the list [h1, h1, h2].
			JSONObject attachValueObject = volumesValueArray.getJSONObject(i).getJSONObject("attach");
			JSONArray hostsValueArray = attachValueObject.getJSONArray("hosts");
			for (int j= 0; j< hostsValueArray.length(); j++)
			{
				  hostList.add(hostsValueArray.getJSONObject(j).getString("hostname")); 
			}
		}

		log.info("getHostListFromRecoverySetDetails  hostList is : " + hostList.toString());
		
		
		return hostList;
	}

	//createSnapshotSet
	public TaskDetails createSnapshotSet(String recoverySetId)
			throws JSONException {

		// Posts a writable snapshot set (readOnly false) of the given recovery set, named as in
		// createRecoverySet, and polls its task. The snapshot set id is in the returned
		// TaskDetails once the state is Completed. Callers must check the state, because Error and
		// Warning also come back non-null.
		String output = "";
		String jsonText = "";
		try {
			URL url = new URL(rmcVMDetails.getProtocol() + "://" + rmcVMDetails.getRmcVMIpAddress() + ":" + rmcVMDetails.getPort() + "/rest/rm-central/v1/snapshot-sets");
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("X-Auth-Token", this.getAccessToken());

			conn.setRequestProperty("Content-Type", "application/json");

			 JSONObject requestJSONObject = new JSONObject();
			try {
				JSONObject snapshotSetObject = new JSONObject();
				
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
				
				snapshotSetObject.put("name", "Arc-JobId-"+ m_Jobid + "-" + timeStamp);
				snapshotSetObject.put("recoverySetId", recoverySetId);
				snapshotSetObject.put("readOnly", false);
				
				

				requestJSONObject.put("snapshotSet", snapshotSetObject);
						

			} catch (JSONException e) {

				e.printStackTrace();
				return null;
			}
			
			String input = requestJSONObject.toString();
			
			OutputStream os = conn.getOutputStream();
			os.write(input.getBytes());
			os.flush();

			// rest call success
			if (conn.getResponseCode() != 202) {
				log.error("createSnapshotSet Failed. HTTP error code : "
						+ conn.getResponseCode()
						+ "   HTTP error message : "
						+ conn.getResponseMessage());
				return null;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())));

			while ((output = br.readLine()) != null) {
				jsonText = jsonText + output;

			}

			conn.disconnect();

		} catch (MalformedURLException e) {

			e.printStackTrace();
			return null;
		} catch (IOException e) {

			e.printStackTrace();
			return null;
		}
		
		//{"taskUri":"/rest/rm-central/v1/tasks/e6380607-005f-4cbe-8eb0-27dacd93ac01"}

		String taskUri = getTaskUri(jsonText);
		log.info("createSnapshotSet  taskUri : " + taskUri);
		return getTaskDetails(taskUri);
	}

	//getSnapshotVolNames
	public JSONArray getSnapshotVolNames(String recoveryORSnapshotSetId) throws JSONException {
		// Reads the snapshot set and returns the name of each snapshot volume. For every volume it
		// also writes readOnly, wwn, copyOfVolumeName and name into volsnapshotDetails, so with
		// several volumes those fields hold only the last volume's values. volsnapshotDetails must
		// be non-null; FindLunCloneLunMapLunForHPE creates it first.
		String output = "";
		String jsonText = "";
		try {

			URL url = new URL(rmcVMDetails.getProtocol() + "://" + rmcVMDetails.getRmcVMIpAddress() + ":" + rmcVMDetails.getPort() + "/rest/rm-central/v1/snapshot-sets/"
					+ recoveryORSnapshotSetId);
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("X-Auth-Token", this.getAccessToken());

			conn.setDoOutput(true);
			// rest call success
			if (conn.getResponseCode() != 200) {
				log.error("getSnapshotVolNames Failed. HTTP error code : "
						+ conn.getResponseCode()
						+ "   HTTP error message : "
						+ conn.getResponseMessage());
				return null;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())));

			while ((output = br.readLine()) != null) {
				jsonText = jsonText + output;

			}

			conn.disconnect();

		} catch (MalformedURLException e) {

			e.printStackTrace();
			return null;
		} catch (IOException e) {

			e.printStackTrace();
			return null;
		}
		
		JSONArray snapshotNameList = new JSONArray();
		
		JSONObject  responseObject = new JSONObject(jsonText);
		JSONObject snapshotSetValueObject = responseObject.getJSONObject("snapshotSet");
		JSONArray volumesValueList = snapshotSetValueObject.getJSONArray("volumes");
		
		// With no volumes the array stays empty and volsnapshotDetails is not touched.
		for (int i = 0; i < volumesValueList.length(); i++) {
			
			volsnapshotDetails.setbReadOnly( snapshotSetValueObject.getBoolean("readOnly"));
			volsnapshotDetails.setSnapshotVolWWN(volumesValueList.getJSONObject(i).getString("wwn"));
			volsnapshotDetails.setOriginalVolName(volumesValueList.getJSONObject(i).getString("copyOfVolumeName"));
			volsnapshotDetails.setSnapshotVolName(volumesValueList.getJSONObject(i).getString("name"));
			
			snapshotNameList.put(volumesValueList.getJSONObject(i).getString("name"));
		}

		log.info("getSnapshotVolNames  snapshotNameList id : " + snapshotNameList.toString());
		return snapshotNameList;
	}

	//attachSnapshotSet
	public TaskDetails attachSnapshotSet(String recoveryORSnapshotSetId,
			String hostName, JSONArray snapshotVolList) throws JSONException {

		// Asks the server to present the snapshot set to one host, posting only the hostname, and
		// then polls the task. Success needs a 202 reply and then a Completed state, and
		// FindLunCloneLunMapLunForHPE checks both for each host.
		String output = "";
		String jsonText = "";
		try {

			URL url = new URL(rmcVMDetails.getProtocol() + "://" + rmcVMDetails.getRmcVMIpAddress() + ":" + rmcVMDetails.getPort() + "/rest/rm-central/v1/snapshot-sets/" + recoveryORSnapshotSetId + "/attach");
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("X-Auth-Token", this.getAccessToken());
			conn.setRequestProperty("Content-Type", "application/json");

			JSONObject requestJSONObject = new JSONObject();
			try {
				JSONObject snapshotSetObject = new JSONObject();
				snapshotSetObject.put("hostname", hostName);

				requestJSONObject.put("snapshotSet", snapshotSetObject);

			} catch (JSONException e) {

				e.printStackTrace();
				return null;
			}

			String input = requestJSONObject.toString();

			OutputStream os = conn.getOutputStream();
			os.write(input.getBytes());
			os.flush();

			// rest call success
			if (conn.getResponseCode() != 202) {
				log.error("attachSnapshotSet Failed. HTTP error code : "
						+ conn.getResponseCode()
						+ "   HTTP error message : "
						+ conn.getResponseMessage());
				return null;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())));

			while ((output = br.readLine()) != null) {
				jsonText = jsonText + output;

			}

			conn.disconnect();

		} catch (MalformedURLException e) {

			e.printStackTrace();
			return null;
		} catch (IOException e) {

			e.printStackTrace();
			return null;
		}
		
		//{"taskUri":"/rest/rm-central/v1/tasks/e6380607-005f-4cbe-8eb0-27dacd93ac01"}

		String taskUri = getTaskUri(jsonText);
		log.info("attachSnapshotSet  taskUri : " + taskUri);
		return getTaskDetails(taskUri);
	}

	//detachSnapshotSet
	public TaskDetails detachSnapshotSet(String recoveryORSnapshotSetId,
			String hostname) throws JSONException {

		// Counterpart of attachSnapshotSet on the detach endpoint: posts
		// {"snapshotSet":{"hostname":...}} and polls the task. Returns null on any non-202 reply
		// or IO failure.
		log.debug("In detachSnapshotSet ...");
		String output = "";
		String jsonText = "";
		try {

			URL url = new URL(rmcVMDetails.getProtocol() + "://" + rmcVMDetails.getRmcVMIpAddress() + ":" + rmcVMDetails.getPort() + "/rest/rm-central/v1/snapshot-sets/" + recoveryORSnapshotSetId + "/detach");
			log.debug("url: " + url);
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("X-Auth-Token", this.getAccessToken());
			conn.setRequestProperty("Content-Type", "application/json");

			JSONObject requestJSONObject = new JSONObject();
			try {
				JSONObject snapshotSetObject = new JSONObject();
				log.info("hostname: " + hostname);
				snapshotSetObject.put("hostname", hostname);
				log.info("snapshotSetObject: " + snapshotSetObject.toString());

				requestJSONObject.put("snapshotSet", snapshotSetObject);

			} catch (JSONException e) {

				e.printStackTrace();
				return null;
			}

			String input = requestJSONObject.toString();

			log.info("input : " + input);
			OutputStream os = conn.getOutputStream();
			os.write(input.getBytes());
			os.flush();

			// rest call success
			if (conn.getResponseCode() != 202) {
				log.error("detachSnapshotSet Failed. HTTP error code : "
						+ conn.getResponseCode()
						+ "   HTTP error message : "
						+ conn.getResponseMessage());
				return null;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())));

			while ((output = br.readLine()) != null) {
				jsonText = jsonText + output;

			}

			conn.disconnect();

		} catch (MalformedURLException e) {

			e.printStackTrace();
			return null;
		} catch (IOException e) {

			e.printStackTrace();
			return null;
		}
		
		//{"taskUri":"/rest/rm-central/v1/tasks/e6380607-005f-4cbe-8eb0-27dacd93ac01"}

		String taskUri = getTaskUri(jsonText);
		log.info("detachSnapshotSet  taskUri : " + taskUri);
		return getTaskDetails(taskUri);
	}

	//deleteSnapshotSet
	public TaskDetails deleteSnapshotSet(
			String snapshotSetId) throws JSONException {

		// Deletes the snapshot set. The server answers 202 with a task URI, so completion is known
		// only once getTaskDetails returns a Completed state.
		String output = "";
		String jsonText = "";
		try {

			URL url = new URL(rmcVMDetails.getProtocol() + "://" + rmcVMDetails.getRmcVMIpAddress() + ":" + rmcVMDetails.getPort() + "/rest/rm-central/v1/snapshot-sets/"
					+ snapshotSetId);
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("DELETE");

			conn.setRequestProperty("X-Auth-Token", this.getAccessToken());
			conn.setRequestProperty("Content-Type", "application/json");

			// rest call success
			if (conn.getResponseCode() != 202) {
				log.error("deleteSnapshotSet Failed. HTTP error code : "
						+ conn.getResponseCode()
						+ "   HTTP error message : "
						+ conn.getResponseMessage());
				return null;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())));

			while ((output = br.readLine()) != null) {
				jsonText = jsonText + output;

			}

			log.info("deleteSnapshotSet  successful");
			conn.disconnect();

		} catch (MalformedURLException e) {

			e.printStackTrace();
			return null;
		} catch (IOException e) {

			e.printStackTrace();
			return null;
		}
		
		//{"taskUri":"/rest/rm-central/v1/tasks/e6380607-005f-4cbe-8eb0-27dacd93ac01"}

		String taskUri = getTaskUri(jsonText);
		log.info("deleteSnapshotSet  taskUri : " + taskUri);
		return getTaskDetails(taskUri);
	}

	//deleteRecoverySet
	public boolean deleteRecoverySet(
			String recoverySetId) throws JSONException {

		// Deletes the recovery set. Unlike the snapshot-set delete, success is a direct 204 reply
		// with no task to poll, so true means this request alone was accepted. A failure gives
		// false rather than null.
		String output = "";
		String jsonText = "";
		try {

			URL url = new URL(rmcVMDetails.getProtocol() + "://" + rmcVMDetails.getRmcVMIpAddress() + ":" + rmcVMDetails.getPort() + "/rest/rm-central/v1/recovery-sets/"
					+ recoverySetId);
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("DELETE");

			conn.setRequestProperty("X-Auth-Token", this.getAccessToken());
			conn.setRequestProperty("Content-Type", "application/json");

			// rest call success
			if (conn.getResponseCode() != 204) {
				log.error("deleteRecoverySet Failed. HTTP error code : "
						+ conn.getResponseCode()
						+ "   HTTP error message : "
						+ conn.getResponseMessage());
				return false;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())));

			while ((output = br.readLine()) != null) {
				jsonText = jsonText + output;

			}

			log.info("deleteRecoverySet  successful");
			conn.disconnect();

		} catch (MalformedURLException e) {

			e.printStackTrace();
			return false;
		} catch (IOException e) {

			e.printStackTrace();
			return false;
		}
		
		return true;
		
	}

	//deleteSessionToken
	public void deleteSessionToken(String sessionToken) throws JSONException {

		// Ends the login session named by sessionToken, with 204 as success. Failures are only
		// logged and the method returns normally, so callers cannot tell them apart from success.
		String output = "";
		String jsonText = "";
		try {

			URL url = new URL("https://" + rmcVMDetails.getRmcVMIpAddress()
					+ ":" + rmcVMDetails.getPort()
					+ "/rest/rm-central/v1/login-sessions/" + sessionToken);
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("DELETE");

			conn.setRequestProperty("X-Auth-Token", this.getAccessToken());
			conn.setRequestProperty("Content-Type", "application/json");

			// rest call success
			if (conn.getResponseCode() != 204) {
				log.error("deleteSessionToken Failed. HTTP error code : "
						+ conn.getResponseCode()
						+ "   HTTP error message : "
						+ conn.getResponseMessage());
				return;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())));

			while ((output = br.readLine()) != null) {
				jsonText = jsonText + output;

			}

			log.info("deleteSessionToken  successful");
			conn.disconnect();

		} catch (MalformedURLException e) {

			log.error("deleteSessionToken  failed");
			e.printStackTrace();

		} catch (IOException e) {
			log.error("deleteSessionToken  failed");
			e.printStackTrace();
		}
		
	}

	//getTaskUri
	private String getTaskUri(String jsonText) throws JSONException {
		// Expects a body like {"taskUri":"/rest/rm-central/v1/tasks/..."}. A body without taskUri
		// throws JSONException, which propagates out of the create, attach, detach and delete
		// methods.
		JSONObject  responseObject = new JSONObject(jsonText);
		return responseObject.getString("taskUri");
	}

	//getTaskDetails
	private TaskDetails getTaskDetails(String taskUri) {
		// Polls with a single TaskDetails that monitorTask fills in place and returns, so the task
		// state and set id build up on one object. The counter i only numbers the log lines.
		TaskDetails taskDetails = new TaskDetails();
		log.info("Monitor Task with taskUri: " + taskUri);
		
		// poll the task until it completes or fails
		int i= 0;
		// Only Completed, Error or Warning end the loop. Any other state waits 2 seconds and polls
		// again. A null from monitorTask (HTTP or IO failure) ends it with null. For Error and
		// Warning a non-null TaskDetails comes back, so callers check its state as well.
		while (!taskDetails.getTaskState().equalsIgnoreCase("Completed")) 
		{
			
			try {
				// Passing the current object in means that a Completed reply leaves its set id in
				// the same instance the loop returns.
				taskDetails = monitorTask(taskUri, taskDetails);
				
				if (taskDetails == null)
				{
					log.error("taskDetails is null");
					return null;
				}
				else if (taskDetails != null && !taskDetails.getTaskState().equalsIgnoreCase("Completed"))
				{
					if (taskDetails.getTaskState().equalsIgnoreCase("Error") || taskDetails.getTaskState().equalsIgnoreCase("Warning"))
					{
						log.error("Task status is: Failed");
						return taskDetails;
					}
					log.info("Task not yet completed hence wait for 2 secs before moitoring again, iteration : " + (i+1));
					Thread.sleep(2000);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				log.error("JSONException occured in getTaskDetails: " + e1.getMessage());
				return null;
			} catch (InterruptedException e) {
				// An interrupt during the two-second wait ends polling with null, the same result
				// as a failed request.
				e.printStackTrace();
				log.error("InterruptedException occured in getTaskDetails: " + e.getMessage());
				return null;
			}		
			i++;
		}
		log.info("Task is completed successfully");
		return taskDetails;

	}

	//monitorTask
	public TaskDetails monitorTask(String taskUri, TaskDetails taskDetails) throws JSONException {
		// Fetches one task from https, the address and port, followed by taskUri. It writes
		// taskState into the passed TaskDetails and, from associatedResource.resourceUri, the id
		// of the set the task works on. It returns that same object, or null on an HTTP or IO
		// failure. A reply missing task, taskState, associatedResource or resourceUri throws
		// JSONException.
		String output = "";
		String jsonText = "";
	
		try {

			URL url = new URL("https://" + rmcVMDetails.getRmcVMIpAddress()
					+ ":" + rmcVMDetails.getPort() + taskUri);
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("X-Auth-Token", this.getAccessToken());

			conn.setDoOutput(true);
			// rest call success
			if (conn.getResponseCode() != 200) {
				log.error("monitorTask Failed. HTTP error code : "
						+ conn.getResponseCode()
						+ "   HTTP error message : "
						+ conn.getResponseMessage());
				return null;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())));

			while ((output = br.readLine()) != null) {
				jsonText = jsonText + output;

			}

			conn.disconnect();

		} catch (MalformedURLException e) {
			
			log.error("MalformedURLException occured in monitorTask: " + e.getMessage());
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			
			log.error("IOException occured in monitorTask: " + e.getMessage());
			e.printStackTrace();
			return null;
		}
		
		JSONObject  responseObject = new JSONObject(jsonText);
		JSONObject taskObject = responseObject.getJSONObject("task");
		
		String taskState = taskObject.getString("taskState");
		taskDetails.setTaskState(taskState);		
			
			// the id of the created set is the last segment of the resource URI
			JSONObject associatedResourceObject = taskObject.getJSONObject("associatedResource");
			String resourceUri = associatedResourceObject.getString("resourceUri");
			if (resourceUri != null)
			{
			// Example: "/rest/rm-central/v1/snapshot-sets/abc" splits on "/" and its last piece,
			// "abc", becomes the id.
			String[] splitResponse = resourceUri.split("/");
			String recoveryORSnapshotSetId = splitResponse[splitResponse.length - 1];
			
			taskDetails.setRecoveryORSnapshotSetId(recoveryORSnapshotSetId);
			}
				
		return taskDetails;
	}

	/**
	 * Returns true if at least one host attach completed. Results are left in getVolsnapshotDetails
	 * and, as JSON text, in getVolSnapshotList.
	 */
	public boolean FindLunCloneLunMapLunForHPE(String arraySerialNum,
			String volWWNNumber) throws JSONException {
		
		
		// The steps run in order and each needs the result of the one before: recovery set id,
		// then hosts, then snapshot set, then volume names, then one attach per host. Any failure
		// before the attach loop returns false at once, without attaching anything.
		log.debug(" FindLunCloneLunMapLunForHPE - for volume's WWN number is : " + volWWNNumber);
		// substring(4) drops the first four characters, so "abcd1234" becomes "1234". Input
		// shorter than four characters throws StringIndexOutOfBoundsException.
		String vol = volWWNNumber.substring(4);
		// A new object is made for each call, so values from an earlier capture do not carry over.
		// FindStorageSystemIdAndCreateRecoverySet and getSnapshotVolNames fill it.
		volsnapshotDetails = new VolSnapshotDetails();
		
		log.debug("Getting storage system id from storage array ip");
		
		// Only the shortened volume value is sent; the serial number selects which storage system
		// is tried.
		String recoverySetId = FindStorageSystemIdAndCreateRecoverySet(arraySerialNum,  vol);
		if (recoverySetId == null)
		{
			log.error("Failed to create recovery set.");
			return false; 
		}
		log.debug("Get hostlist from recovery set");
		ArrayList<String> hostList = getHostListFromRecoverySetId(recoverySetId);
		
		if (hostList == null)
		{
			log.error("Fail to get host list from recovery set");
			return false;
		}

		log.debug("Create snapshot set from reovery set id");
		
		createSnapshotSetTaskDetails = createSnapshotSet(recoverySetId);
		
		// A task state other than Completed also fails here, because getTaskDetails returns Error
		// and Warning tasks as non-null objects.
		if (createSnapshotSetTaskDetails == null || !createSnapshotSetTaskDetails.getTaskState().equalsIgnoreCase("Completed"))
		{
			log.error("Fail to create snapshot set");
			return false;
		}
		log.info("volsnapshotDetails's recoverySet : " + volsnapshotDetails.getRecoverySetid() );	
		volsnapshotDetails.setSnapshotSetid(createSnapshotSetTaskDetails.getRecoveryORSnapshotSetId() );	
		log.info("volsnapshotDetails's snapshotSet : " + volsnapshotDetails.getSnapshotSetid() );	
		
		log.debug("Get snapshot volume names");
		// The id passed is the snapshot set id from the create task, the same value that was just
		// stored in volsnapshotDetails.
		JSONArray snapshotVolList = getSnapshotVolNames(createSnapshotSetTaskDetails.getRecoveryORSnapshotSetId());
		
		if (snapshotVolList == null)
		{
			return false;
		}
		// Stored as JSON text, for example ["snap1","snap2"].
		setVolSnapshotList(snapshotVolList.toString());
		
		log.debug("attach snapshot set");
		boolean bAtleastOneAttach = false;
		
		ArrayList<String> attachedHostList = new ArrayList<String>();
		// Each host is tried on its own. The result is true if at least one attach task completed,
		// and only those hosts go into the stored host list.
		for (int i = 0; i < hostList.size(); i++)
		{
			log.debug("Attach snapshot set for host: " + hostList.get(i));
			// The hosts come from the recovery set, so these are the hosts the source volume is
			// attached to.
			TaskDetails attachSnapshotSetTaskDetails = attachSnapshotSet (createSnapshotSetTaskDetails.getRecoveryORSnapshotSetId(), hostList.get(i), snapshotVolList);
			if (attachSnapshotSetTaskDetails == null || !attachSnapshotSetTaskDetails.getTaskState().equalsIgnoreCase("Completed"))
			{
				log.info("Fail to attach snapshot to host: " + hostList.get(i));
			}
			else
			{
				bAtleastOneAttach = true;
				attachedHostList.add(hostList.get(i));
			}
		}
		if (bAtleastOneAttach)
		{
			// The host list is set only when at least one attach succeeded. On false it keeps
			// whatever the new VolSnapshotDetails starts with.
			volsnapshotDetails.setHostList(attachedHostList);
		}
		
		return bAtleastOneAttach;
	}

	/**
	 * Re-runs initLog for the stored job id, then logs in again with the stored credentials, so
	 * rmcVMDetails must still hold them. It reads the hosts from the recovery set and detaches the
	 * snapshot set from each one. It then deletes the snapshot set and, after that, the recovery
	 * set. A failed login, host lookup or delete returns false at once.
	 */
	public boolean detachAndDeleteSnapshot (String recoverySetId, String snapshotSetId) throws JSONException {
		
		// Logging config is process-wide, so calling initLog here sends this method's output to
		// this job's file even if another instance has reconfigured logging since construction.
		initLog(m_Jobid);
		log.debug("DetachAndDeleteSnapshot - starts");
		log.debug("recoverySetId: " + recoverySetId);
		log.debug("SnapshotSetId: " + snapshotSetId);

		boolean bAtleastOneDetach = false;
		// On success this overwrites accessToken. A null or empty token stops the method before
		// any other request is sent.
		String newAccessToken = connectAndGetTokenID();
		if (newAccessToken == null || newAccessToken.equalsIgnoreCase(""))
		{
			log.error("access token is empty");
			return false;
		}
		// The hosts are read again from the server rather than from volsnapshotDetails, so the
		// list covers every host of the volume, including hosts whose attach failed.
		ArrayList<String> hostList = getHostListFromRecoverySetId(recoverySetId);
		if (hostList == null)
		{
			log.error("host List is null");
			return false;
		}
		
		// A failed detach is logged and the loop moves on. A JSONException returns false
		// before either set is deleted.
		for (int i = 0; i < hostList.size(); i++)
		{
			log.info("Detach snapshot set for host: " + hostList.get(i));
		    try {
			log.info("Detach snapshot set");
			// detachSnapshotSet takes the snapshot set id here, not the recovery set id.
			TaskDetails detachSnapshotSetTaskDetails = detachSnapshotSet (snapshotSetId, hostList.get(i));
			if (detachSnapshotSetTaskDetails == null || !detachSnapshotSetTaskDetails.getTaskState().equalsIgnoreCase("Completed"))
			{
				log.error("Detaching snapshot set failed with host: " + hostList.get(i));
			}
			else
			{
				log.info("successfully detached snapshot set from host " + hostList.get(i));
				bAtleastOneDetach = true;
			}
		    } catch (JSONException e) {
			    e.printStackTrace();
			    log.error("Detaching snapshot set failed with exception: " + e.getMessage() + " for host: " + hostList.get(i));
			    return false;
		     }
		}
		try {
		   log.debug("Delete snapshot set");
		   TaskDetails deleteSnapshotSetTaskDetails = deleteSnapshotSet(snapshotSetId);
		   // A Warning or Error state returns false before the recovery set delete is attempted.
		   if (deleteSnapshotSetTaskDetails == null || !deleteSnapshotSetTaskDetails.getTaskState().equalsIgnoreCase("Completed"))
		   {
			   log.error("Deleting snapshot set failed ");
			   return false;
		   }
		

		//Delete recovery set
		log.debug("Delete recovery set - start");
		
		if (!deleteRecoverySet(recoverySetId))
		{
			log.error("Delete recovery set failed");
			return false;
		}
		log.info("Succesfully deleted recovery set");
		
	} catch (JSONException e1) {
		e1.printStackTrace();
		log.error("Either Delete snapshot or recovery set failed with exception: " + e1.getMessage());
		return false;
	}
		
		log.debug("DetachAndDeleteSnapshot - Ends");
		// True only when both deletes succeeded and at least one detach completed. With an empty
		// host list this is false even though both sets were deleted.
		return bAtleastOneDetach;
	}
	
	/**
	 * Variant driven by a VolSnapshotDetails. It detaches the snapshot set from the hosts in that
	 * object's hostList, which FindLunCloneLunMapLunForHPE fills with the hosts that attached, and
	 * deletes only the snapshot set. The recovery set is left in place and no new login is made.
	 * The parameter hides the field of the same name.
	 */
	public boolean detachAndDeleteSnapshotTest (VolSnapshotDetails volsnapshotDetails)
	{
		
		log.debug("DetachAndDeleteSnapshot - starts");

		boolean bAtleastOneDetach = false;
		
		for (int i = 0; i < volsnapshotDetails.hostList.size(); i++)
		{
			System.out.println("Detach snapshot set for host: " + volsnapshotDetails.hostList.get(i));
			try {
				log.info("Detach snapshot set");
				TaskDetails detachSnapshotSetTaskDetails = detachSnapshotSet (volsnapshotDetails.getSnapshotSetid(), volsnapshotDetails.hostList.get(i));
				if (detachSnapshotSetTaskDetails == null || !detachSnapshotSetTaskDetails.getTaskState().equalsIgnoreCase("Completed"))
				{
					log.error("Detaching snapshot set failed with host: " + volsnapshotDetails.hostList.get(i));
				}
				else
				{
					log.info("successfully detached snapshot set from host " + volsnapshotDetails.hostList.get(i));
					bAtleastOneDetach = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				log.error("Detaching snapshot set failed with exception: " + e.getMessage() + " for host: " + volsnapshotDetails.hostList.get(i));
				return false;
			}
		}
		
		try {
			log.info("Delete snapshot set");
			// The snapshot set id comes from the passed object; this instance's field is not read.
			TaskDetails deleteSnapshotSetTaskDetails = deleteSnapshotSet(volsnapshotDetails.getSnapshotSetid());
			if (deleteSnapshotSetTaskDetails == null || !deleteSnapshotSetTaskDetails.getTaskState().equalsIgnoreCase("Completed"))
			{
				log.error("Deleting snapshot set failed: " + volsnapshotDetails.getSnapshotVolName());
				return false;
			}
		
		} catch (JSONException e1) {
			e1.printStackTrace();
			log.error("Either Delete snapshot or recovery set failed with exception: " + e1.getMessage());
			return false;
		}
		log.info("DetachAndDeleteSnapshot - Ends");
		return bAtleastOneDetach;
	}


//getAllSnapshotSets
public ArrayList<String> getAllSnapshotSets() throws JSONException {
	// Returns the id of every snapshot set on the server, an empty list when there are none, or
	// null when the request fails. An entry without id throws JSONException.
	String output = "";
	String jsonText = "";
	

	try {

		URL url = new URL("https://" + rmcVMDetails.getRmcVMIpAddress()
				+ ":" + rmcVMDetails.getPort()
				+ "/rest/rm-central/v1/snapshot-sets");
		HttpsURLConnection conn = (HttpsURLConnection) url
				.openConnection();
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("X-Auth-Token", this.getAccessToken());

		conn.setDoOutput(true);
		// rest call success
		if (conn.getResponseCode() != 200) {
			log.error("getStorageSystemIdFromStorageArrayIP Failed. HTTP error code : "
					+ conn.getResponseCode()
					+ "   HTTP error message : "
					+ conn.getResponseMessage());
			return null;
		}

		BufferedReader br = new BufferedReader(new InputStreamReader(
				(conn.getInputStream())));

		while ((output = br.readLine()) != null) {
			jsonText = jsonText + output;

		}

		conn.disconnect();

	} catch (MalformedURLException e) {

		e.printStackTrace();
		return null;
	} catch (IOException e) {

		e.printStackTrace();
		return null;
	}


	
	JSONObject  responseObject = new JSONObject(jsonText);
	JSONArray snapshotSetList = responseObject.getJSONArray("snapshotSets");
	
	ArrayList<String> snapshotSetidList = new ArrayList<String>();
	for (int i = 0; i < snapshotSetList.length(); i++) {
		JSONObject snapshotSet = snapshotSetList.getJSONObject(i);
		snapshotSetidList.add(snapshotSet.getString("id"));
	}

	return snapshotSetidList;
}

//getAllRecoverySets
public ArrayList<String> getAllRecoverySets() throws JSONException {
	// Same as getAllSnapshotSets, but for recovery sets, read from the "recoverySets" array.
	String output = "";
	String jsonText = "";

	try {

		URL url = new URL("https://" + rmcVMDetails.getRmcVMIpAddress()
				+ ":" + rmcVMDetails.getPort()
				+ "/rest/rm-central/v1/recovery-sets");
		HttpsURLConnection conn = (HttpsURLConnection) url
				.openConnection();
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("X-Auth-Token", this.getAccessToken());

		conn.setDoOutput(true);
		// rest call success
		if (conn.getResponseCode() != 200) {
			log.error("getStorageSystemIdFromStorageArrayIP Failed. HTTP error code : "
					+ conn.getResponseCode()
					+ "   HTTP error message : "
					+ conn.getResponseMessage());
			return null;
		}

		BufferedReader br = new BufferedReader(new InputStreamReader(
				(conn.getInputStream())));

		while ((output = br.readLine()) != null) {
			jsonText = jsonText + output;

		}

		conn.disconnect();

	} catch (MalformedURLException e) {

		e.printStackTrace();
		return null;
	} catch (IOException e) {

		e.printStackTrace();
		return null;
	}


	
	JSONObject  responseObject = new JSONObject(jsonText);
	JSONArray recoverySetList = responseObject.getJSONArray("recoverySets");
	
	ArrayList<String> recoverySetidList = new ArrayList<String>();
	for (int i = 0; i < recoverySetList.length(); i++) {
		JSONObject recoverySet = recoverySetList.getJSONObject(i);
		recoverySetidList.add(recoverySet.getString("id"));
	}

	return recoverySetidList;
}

	/**
	 * Gives the same result as detachAndDeleteSnapshot, including its initLog call and fresh
	 * login.
	 */
	public boolean cleanSnapshot(String recoverySetId, String snapshotsetId) throws JSONException {
		log.debug("cleanSnapshot - Starts");
		
		boolean bRet = detachAndDeleteSnapshot(recoverySetId, snapshotsetId);
		log.debug("cleanSnapshot - Ends");
		return bRet;
	}
	
	/**
	 * Returns the absolute path of the folder that holds the jar or class directory aclass was
	 * loaded from. initLog places the per-job log file relative to this folder.
	 */
	public String getJarContainingFolder(Class aclass) throws Exception {
		

	      CodeSource codeSource = aclass.getProtectionDomain().getCodeSource();

	      File jarFile;

	      if (codeSource.getLocation() != null) {

	        // Examples: a jar at "/opt/app/lib/x.jar" gives "/opt/app/lib", and a class directory
	        // "/app/WEB-INF/classes" gives "/app/WEB-INF".
	        jarFile = new File(codeSource.getLocation().toURI());

	      }

	      else {

	        String path = aclass.getResource(aclass.getSimpleName() + ".class").getPath();

	        // For a class inside a jar, the resource path holds the jar path between the first ":"
	        // and the "!", so "file:/opt/app/lib/x.jar!/pkg/C.class" gives "/opt/app/lib/x.jar". A
	        // path without "!" makes substring throw, and initLog catches that.
	        String jarFilePath = path.substring(path.indexOf(":") + 1, path.indexOf("!"));

	        // Decoding turns escapes such as "%20" back into spaces, so that File gets the real
	        // path.
	        jarFilePath = URLDecoder.decode(jarFilePath, "UTF-8");

	        jarFile = new File(jarFilePath);

	      }

	      return jarFile.getParentFile().getAbsolutePath();

	    }
	
	
	/**
	 * Checks whether a storage system with this serial number manages the volume by creating a
	 * recovery set for it and removing it again. The volume value is shortened with substring(4),
	 * as in FindLunCloneLunMapLunForHPE. It returns true whenever the create succeeds, even if the
	 * delete then fails; in that case only a warning is logged and the set remains.
	 */
	public boolean CheckIfLunExistsForHP (String arraySerialNum, String volNumber) throws JSONException
	{
		log.debug("CheckIfLunExistsForHP for DataStore with WWN number : "+volNumber);
		String vol = volNumber.substring(4);
		// Refreshes the token. A failed request keeps the earlier token for the requests that follow.
		connectAndGetTokenID();
		
		String recoverySetId = FindStorageSystemIdAndCreateRecoverySet(arraySerialNum,  vol);
		if (recoverySetId != null)
		{
			log.debug("CheckIfLunExistsForHP success");
			if (!deleteRecoverySet(recoverySetId))
			{
				log.warn("Delete recovery set failed.. Please delete it manually");
			}
			else
			{
				log.debug("Succesfully deleted recovery set");
			}
			return true;
		}
		else
		{
			return false;
		}
	}
	
}
