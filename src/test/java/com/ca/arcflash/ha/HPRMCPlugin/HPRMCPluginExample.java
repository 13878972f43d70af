package com.ca.arcflash.ha.HPRMCPlugin;

/**
 * A caller of the library, as a backup job would be: log in, check the volume, snapshot it and
 * attach the snapshot, then clean up and log out, printing each result.
 * Arguments: RMC address, port, user, password, array serial number, array address (ipHostname),
 * volume WWN with its 4-character prefix (naa.60002ac0...), job id.
 */
public class HPRMCPluginExample {

	public static void main(String[] args) throws Exception {
		HPRMCPlugin plugin = new HPRMCPlugin(Integer.parseInt(args[7]));
		plugin.setRmcVMDetails(new RMCVMDetails());

		String token = plugin.connectAndGetTokenID(args[0], args[2], args[3], "https", args[1]);
		if (token == null || token.isEmpty()) {
			System.out.println("No token: the RMC login failed");
			return;
		}
		System.out.println("token: " + token);

		HPStorageSystemDetails system = plugin.getStorageSystemDetails(args[5]);
		if (system != null) {
			System.out.println("storage system: id " + system.getId() + ", device type " + system.getDeviceType()
					+ ", OS name " + system.getNameOfOS() + ", firmware " + system.getFirmwareVersion());
		}
		System.out.println("CheckIfLunExistsForHP: " + plugin.CheckIfLunExistsForHP(args[4], args[6]));

		boolean snapshot = plugin.FindLunCloneLunMapLunForHPE(args[4], args[6]);
		System.out.println("FindLunCloneLunMapLunForHPE: " + snapshot);
		if (!snapshot) {
			System.out.println("No snapshot was taken");
			return;
		}
		VolSnapshotDetails details = plugin.getVolsnapshotDetails();
		System.out.println("recovery set: " + details.getRecoverySetid() + ", snapshot set: " + details.getSnapshotSetid());
		System.out.println("snapshot volume: " + details.getSnapshotVolName() + ", WWN " + details.getSnapshotVolWWN()
				+ ", copy of " + details.getOriginalVolName() + ", read-only " + details.isbReadOnly());
		System.out.println("attached to hosts: " + details.getHostList());
		System.out.println("snapshot volumes: " + plugin.getVolSnapshotList());
		System.out.println("recovery sets: " + plugin.getAllRecoverySets() + ", snapshot sets: " + plugin.getAllSnapshotSets());

		System.out.println("cleanSnapshot: " + plugin.cleanSnapshot(details.getRecoverySetid(), details.getSnapshotSetid()));
		System.out.println("recovery sets: " + plugin.getAllRecoverySets() + ", snapshot sets: " + plugin.getAllSnapshotSets());
		plugin.deleteSessionToken(plugin.getAccessToken());
		System.out.println("logged out");
	}
}
