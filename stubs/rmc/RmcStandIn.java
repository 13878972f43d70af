/*
 * A stand-in for the RMC server, for the tests and the example: not the real RMC, a host program
 * that commands storage arrays. It is a small HTTPS server on 127.0.0.1 that answers the REST calls
 * HPRMCPlugin makes, from an inventory JSON file (login, storage systems with their pools and
 * volumes, the hosts that are offline), and keeps its tokens, recovery sets, snapshot sets and tasks in
 * memory. Tasks end at once; attaching to or detaching from an offline host ends in Error.
 * Start: RmcStandIn <port> <inventory.json>
 */
package rmc;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class RmcStandIn implements HttpHandler {

	public static final String PREFIX = "/rest/rm-central/v1/";
	public static final String KEY_STORE = "stubs/rmc-stand-in.p12";
	public static final String KEY_STORE_PASSWORD = "changeit";

	private final JSONObject inventory;
	private final HttpsServer server;
	private final Set<String> tokens = new HashSet<String>();
	private final Map<String, JSONObject> recoverySets = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> snapshotSets = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> tasks = new HashMap<String, JSONObject>();
	private int created;

	private RmcStandIn(int port, String inventoryFile) throws Exception {
		inventory = new JSONObject(new String(Files.readAllBytes(Paths.get(inventoryFile)), StandardCharsets.UTF_8));
		char[] password = KEY_STORE_PASSWORD.toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext(PREFIX, this);
	}

	/** Starts the stand-in on the given port (0 for a free one). */
	public static RmcStandIn start(int port, String inventoryFile) throws Exception {
		RmcStandIn standIn = new RmcStandIn(port, inventoryFile);
		standIn.server.start();
		return standIn;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		RmcStandIn standIn = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("RMC stand-in listening on https://127.0.0.1:" + standIn.getPort() + PREFIX);
	}

	@Override
	public void handle(HttpExchange exchange) {
		try {
			String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
			String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
			String id = path.length > 1 ? path[1] : null;
			String call = exchange.getRequestMethod() + " " + path[0] + (id == null ? "" : "/{id}") + (path.length > 2 ? "/" + path[2] : "");
			reply(exchange, answer(call, id, body, exchange.getRequestHeaders().getFirst("X-Auth-Token")));
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, new Object[] { 500, null });
		}
	}

	/** Returns the status and the JSON body (null for none) of one call. */
	private Object[] answer(String call, String id, JSONObject body, String token) {
		if (call.equals("POST login-sessions")) {
			JSONObject credentials = body.getJSONObject("auth").getJSONObject("passwordCredentials");
			if (!inventory.getString("username").equals(credentials.optString("username"))
					|| !inventory.getString("password").equals(credentials.optString("password"))) {
				return status(401);
			}
			String newToken = UUID.randomUUID().toString();
			tokens.add(newToken);
			return new Object[] { 200, new JSONObject().put("loginSession", new JSONObject().put("access",
					new JSONObject().put("token", new JSONObject().put("id", newToken)))) };
		}
		if (call.equals("DELETE login-sessions/{id}")) {
			return status(tokens.remove(id) ? 204 : 404);
		}
		if (!tokens.contains(token)) {
			return status(401);
		}
		JSONObject set;
		switch (call) {
		case "GET storage-systems":
			JSONArray systems = new JSONArray();
			for (Object system : inventory.getJSONArray("storageSystems")) {
				systems.put(new JSONObject((JSONObject) system, "id", "ipHostname", "serialNumber", "deviceType", "firmwareVersion"));
			}
			return ok("storageSystems", systems);
		case "GET storage-pools":
			JSONArray pools = new JSONArray();
			for (Object system : inventory.getJSONArray("storageSystems")) {
				for (Object pool : ((JSONObject) system).getJSONArray("pools")) {
					pools.put(new JSONObject().put("id", pool).put("storageSystemId", ((JSONObject) system).getString("id")));
				}
			}
			return ok("storagePools", pools);
		case "POST recovery-sets":
			return createRecoverySet(body.getJSONObject("recoverySet"));
		case "GET recovery-sets":
			return ok("recoverySets", new JSONArray(recoverySets.values()));
		case "GET recovery-sets/{id}":
			return recoverySets.containsKey(id) ? ok("recoverySet", recoverySets.get(id)) : status(404);
		case "DELETE recovery-sets/{id}":
			return status(recoverySets.remove(id) != null ? 204 : 404);
		case "POST snapshot-sets":
			return createSnapshotSet(body.getJSONObject("snapshotSet"));
		case "GET snapshot-sets":
			return ok("snapshotSets", new JSONArray(snapshotSets.values()));
		case "GET snapshot-sets/{id}":
			return snapshotSets.containsKey(id) ? ok("snapshotSet", snapshotSets.get(id)) : status(404);
		case "DELETE snapshot-sets/{id}":
			return snapshotSets.remove(id) != null ? task("Completed", "snapshot-sets/" + id) : status(404);
		case "POST snapshot-sets/{id}/attach":
		case "POST snapshot-sets/{id}/detach":
			set = snapshotSets.get(id);
			if (set == null) {
				return status(404);
			}
			String hostname = body.getJSONObject("snapshotSet").getString("hostname");
			if (inventory.getJSONArray("offlineHosts").toList().contains(hostname)) {
				return task("Error", "snapshot-sets/" + id);
			}
			JSONArray hosts = set.getJSONArray("hosts");
			for (int i = hosts.length() - 1; i >= 0; i--) {
				if (hosts.getString(i).equals(hostname)) {
					hosts.remove(i);
				}
			}
			if (call.endsWith("/attach")) {
				hosts.put(hostname);
			}
			return task("Completed", "snapshot-sets/" + id);
		case "GET tasks/{id}":
			return tasks.containsKey(id) ? ok("task", tasks.get(id)) : status(404);
		default:
			return status(404);
		}
	}

	/** The set is created either way; its task fails unless every WWN is a volume of the pool's system. */
	private Object[] createRecoverySet(JSONObject request) {
		JSONObject system = null;
		for (Object candidate : inventory.getJSONArray("storageSystems")) {
			if (((JSONObject) candidate).getJSONArray("pools").toList().contains(request.getString("poolId"))) {
				system = (JSONObject) candidate;
			}
		}
		JSONArray volumes = new JSONArray();
		JSONArray wwnList = request.getJSONArray("wwnlist");
		for (Object wwn : wwnList) {
			for (Object volume : system == null ? new JSONArray() : system.getJSONArray("volumes")) {
				JSONObject source = (JSONObject) volume;
				if (source.getString("wwn").equalsIgnoreCase((String) wwn)) {
					JSONArray hosts = new JSONArray();
					for (Object host : source.getJSONArray("hosts")) {
						hosts.put(new JSONObject().put("hostname", host));
					}
					volumes.put(new JSONObject().put("name", source.getString("name")).put("wwn", source.getString("wwn"))
							.put("snapshotSpace", source.optBoolean("snapshotSpace", true))
							.put("attach", new JSONObject().put("hosts", hosts)));
				}
			}
		}
		String id = UUID.randomUUID().toString();
		recoverySets.put(id, new JSONObject().put("id", id).put("name", request.optString("name"))
				.put("poolId", request.getString("poolId")).put("volumes", volumes));
		return task(volumes.length() == wwnList.length() ? "Completed" : "Error", "recovery-sets/" + id);
	}

	/**
	 * One snapshot volume, with a new name and WWN, for each volume of the recovery set. The set is
	 * created either way; its task fails when a volume has no snapshot space.
	 */
	private Object[] createSnapshotSet(JSONObject request) {
		JSONObject recoverySet = recoverySets.get(request.getString("recoverySetId"));
		if (recoverySet == null) {
			return status(404);
		}
		JSONArray volumes = new JSONArray();
		boolean space = true;
		for (Object volume : recoverySet.getJSONArray("volumes")) {
			space &= ((JSONObject) volume).getBoolean("snapshotSpace");
			String source = ((JSONObject) volume).getString("name");
			created++;
			volumes.put(new JSONObject().put("name", source + "-snap-" + created)
					.put("wwn", String.format("60002AC0%024X", created)).put("copyOfVolumeName", source));
		}
		String id = UUID.randomUUID().toString();
		snapshotSets.put(id, new JSONObject().put("id", id).put("name", request.optString("name"))
				.put("recoverySetId", recoverySet.getString("id")).put("readOnly", request.getBoolean("readOnly"))
				.put("volumes", volumes).put("hosts", new JSONArray()));
		return task(space ? "Completed" : "Error", "snapshot-sets/" + id);
	}

	private Object[] task(String state, String resource) {
		String id = UUID.randomUUID().toString();
		tasks.put(id, new JSONObject().put("id", id).put("taskState", state)
				.put("associatedResource", new JSONObject().put("resourceUri", PREFIX + resource)));
		return new Object[] { 202, new JSONObject().put("taskUri", PREFIX + "tasks/" + id) };
	}

	private static Object[] ok(String key, Object value) {
		return new Object[] { 200, new JSONObject().put(key, value) };
	}

	private static Object[] status(int code) {
		return new Object[] { code, null };
	}

	private static void reply(HttpExchange exchange, Object[] answer) {
		try {
			byte[] bytes = answer[1] == null ? null : answer[1].toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders((Integer) answer[0], bytes == null ? -1 : bytes.length);
			if (bytes != null) {
				exchange.getResponseBody().write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}
}
