/*
 * Runs HPRMCPlugin over HTTPS against a local server that each test starts on a free port from
 * stubs/inventory.json and stops afterwards, so no token, recovery set or snapshot set carries
 * over between tests. Each test builds its plugin with its own job id and logs in first. It then
 * checks both the returned values and the server's sets as the plugin lists them.
 */
package com.ca.arcflash.ha.HPRMCPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import rmc.RmcStandIn;

/**
 * Each job of HPRMCPlugin, called as a backup job calls it, against a fresh RMC stand-in with the
 * inventory in stubs/. The surefire configuration sets HPRMCLogFile and the trust store.
 */
public class HPRMCPluginTest {

	/**
	 * The array serial number the volume calls use to pick the storage system; the tests expect an
	 * unknown serial to give false.
	 */
	private static final String SERIAL = "CZ3549ABCD";
	private static final String VOLUME_WWN = "naa.60002ac0000000000000001a00021f6b";
	/**
	 * With SERIAL, the tests expect CheckIfLunExistsForHP to return false for this WWN.
	 */
	private static final String OTHER_ARRAY_WWN = "naa.6e8f5b2100000000000000000000a001";

	private RmcStandIn rmc;

	@Before
	public void startRmc() throws Exception {
		// Port 0 lets the system pick a free port, which logIn reads back through getPort.
		rmc = RmcStandIn.start(0, "stubs/inventory.json");
	}

	@After
	public void stopRmc() {
		// Stopping after each test drops the server's in-memory tokens and sets, so the next test
		// starts empty.
		rmc.stop();
	}

	private HPRMCPlugin plugin(int jobId) {
		HPRMCPlugin plugin = new HPRMCPlugin(jobId);
		// Empty RMC details are set before any call, as the example also does.
		plugin.setRmcVMDetails(new RMCVMDetails());
		return plugin;
	}

	private String logIn(HPRMCPlugin plugin, String password) throws Exception {
		// Arguments go address, user, password, protocol, port; a wrong password is expected to
		// give an empty token, not null or an exception.
		return plugin.connectAndGetTokenID("127.0.0.1", "rmcadmin", password, "https", String.valueOf(rmc.getPort()));
	}

	private HPRMCPlugin loggedIn(int jobId) throws Exception {
		HPRMCPlugin plugin = plugin(jobId);
		// The token is not checked here; a test that needs a failed login calls logIn itself.
		logIn(plugin, "rmc-pass");
		return plugin;
	}

	@Test
	public void logInGivesATokenThatLaterCallsUse() throws Exception {
		HPRMCPlugin plugin = plugin(1);
		String token = logIn(plugin, "rmc-pass");
		assertFalse(token.isEmpty());
		// An empty list, not null, shows the token was accepted; after logout the same call is
		// expected to give null.
		assertEquals(Collections.emptyList(), plugin.getAllRecoverySets());

		// A fresh plugin, so the first plugin's token cannot mask the failed login.
		assertEquals("", logIn(plugin(1), "wrong"));
	}

	@Test
	public void storageSystemDetailsByAddress() throws Exception {
		HPRMCPlugin plugin = loggedIn(2);
		HPStorageSystemDetails storeServ = plugin.getStorageSystemDetails("array1.test");
		assertEquals("3f6c2a10-0001", storeServ.getId());
		assertEquals("3.3.1", storeServ.getFirmwareVersion());
		assertEquals("3PAR", storeServ.getNameOfOS());

		// array2.test is found but has no OS name, which comes back empty; an unknown address
		// still gives an object, only with a null id.
		assertEquals("", plugin.getStorageSystemDetails("array2.test").getNameOfOS());
		assertNull(plugin.getStorageSystemDetails("array9.test").getId());
	}

	@Test
	public void checkVolumeLeavesNoRecoverySet() throws Exception {
		HPRMCPlugin plugin = loggedIn(3);
		assertTrue(plugin.CheckIfLunExistsForHP(SERIAL, VOLUME_WWN));
		// Checking a volume is expected to leave no recovery set behind, unlike taking a snapshot.
		assertEquals(Collections.emptyList(), plugin.getAllRecoverySets());

		// the recovery-set task ends in Error and the library deletes the set
		assertFalse(plugin.CheckIfLunExistsForHP(SERIAL, OTHER_ARRAY_WWN));
		assertEquals(Collections.emptyList(), plugin.getAllRecoverySets());
		// An unknown serial is expected to give false rather than throw.
		assertFalse(plugin.CheckIfLunExistsForHP("NO-SUCH-SERIAL", VOLUME_WWN));
	}

	@Test
	public void snapshotIsTakenAndAttachedToTheVolumesHosts() throws Exception {
		HPRMCPlugin plugin = loggedIn(4);
		assertTrue(plugin.FindLunCloneLunMapLunForHPE(SERIAL, VOLUME_WWN));

		VolSnapshotDetails details = plugin.getVolsnapshotDetails();
		// One snapshot leaves exactly one recovery set and one snapshot set, and their ids are the
		// ones in the details.
		assertEquals(Arrays.asList(details.getRecoverySetid()), plugin.getAllRecoverySets());
		assertEquals(Arrays.asList(details.getSnapshotSetid()), plugin.getAllSnapshotSets());
		assertNotNull(details.getSnapshotVolWWN());
		assertEquals("vol-sql", details.getOriginalVolName());
		assertFalse(details.isbReadOnly());
		assertEquals(Arrays.asList("esx1.test", "esx2.test"), details.getHostList());
		// The list comes back as JSON array text, so building it with JSONArray matches its
		// formatting exactly; the first snapshot on a fresh server is named vol-sql-snap-1.
		assertEquals(new JSONArray().put(details.getSnapshotVolName()).toString(), plugin.getVolSnapshotList());

		// the attach task to the offline esx9.test ends in Error
		assertTrue(plugin.FindLunCloneLunMapLunForHPE(SERIAL, "naa.60002ac0000000000000001d00021f6b"));
		// A failed attach still counts as a snapshot taken; only the hosts that did attach are
		// kept.
		assertEquals(Arrays.asList("esx1.test"), plugin.getVolsnapshotDetails().getHostList());
		// the snapshot-set task ends in Error: the volume has no snapshot space
		assertFalse(plugin.FindLunCloneLunMapLunForHPE(SERIAL, "naa.60002ac0000000000000001e00021f6b"));
	}

	@Test
	public void cleanSnapshotDeletesBothSets() throws Exception {
		HPRMCPlugin plugin = loggedIn(5);
		assertTrue(plugin.FindLunCloneLunMapLunForHPE(SERIAL, VOLUME_WWN));
		VolSnapshotDetails details = plugin.getVolsnapshotDetails();

		// The recovery set id comes first, then the snapshot set id; both sets are expected to be
		// gone afterwards.
		assertTrue(plugin.cleanSnapshot(details.getRecoverySetid(), details.getSnapshotSetid()));
		assertEquals(Collections.emptyList(), plugin.getAllRecoverySets());
		assertEquals(Collections.emptyList(), plugin.getAllSnapshotSets());
	}

	@Test
	public void detachAndDeleteFromDetailsKeepsTheRecoverySet() throws Exception {
		HPRMCPlugin plugin = loggedIn(6);
		assertTrue(plugin.FindLunCloneLunMapLunForHPE(SERIAL, VOLUME_WWN));
		VolSnapshotDetails details = plugin.getVolsnapshotDetails();

		// Only the snapshot set is expected to go, so the recovery set must still be listed.
		assertTrue(plugin.detachAndDeleteSnapshotTest(details));
		assertEquals(Collections.emptyList(), plugin.getAllSnapshotSets());
		assertEquals(Arrays.asList(details.getRecoverySetid()), plugin.getAllRecoverySets());
	}

	@Test
	public void loggedOutTokenNoLongerWorks() throws Exception {
		HPRMCPlugin plugin = loggedIn(7);
		plugin.deleteSessionToken(plugin.getAccessToken());
		// Once the token is deleted, a listing call is expected to return null rather than throw.
		assertNull(plugin.getAllRecoverySets());
	}

	@Test
	public void eachJobLogsToItsOwnFile() throws Exception {
		HPRMCPlugin first = plugin(81);
		// Job logs are expected in the folder that getJarContainingFolder gives for HPRMCPlugin,
		// named hprmc_JobId_ followed by the job id and .log.
		File folder = new File(first.getJarContainingFolder(HPRMCPlugin.class));
		File firstLog = new File(folder, "hprmc_JobId_81.log");
		File secondLog = new File(folder, "hprmc_JobId_82.log");
		// Job 82's log is deleted first, so its contents can only come from this run; job 81's log
		// may hold older runs, which is why a random set id marks this run's lines.
		secondLog.delete();
		logIn(first, "rmc-pass");
		// cleanSnapshot sets up the job's log again; the set id marks this run's lines
		String noSuchSet = UUID.randomUUID().toString();
		assertFalse(first.cleanSnapshot(noSuchSet, noSuchSet));
		// A second job in the same process is expected to write to its own file, which is checked
		// below for its login line.
		loggedIn(82);

		String firstLines = new String(Files.readAllBytes(firstLog.toPath()));
		assertTrue(firstLines.contains("recoverySetId: " + noSuchSet));
		// The log layout is expected to print this process's id in square brackets.
		assertTrue(firstLines.contains("[" + ProcessHandle.current().pid() + "]"));
		assertTrue(new String(Files.readAllBytes(secondLog.toPath())).contains("connectAndGetTokenID Token id received"));
	}
}
