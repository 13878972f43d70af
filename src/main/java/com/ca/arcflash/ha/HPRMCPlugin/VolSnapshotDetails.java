/*
 * Gathers what one snapshot job left: the recovery and snapshot set ids that callers hand back to
 * cleanSnapshot, the snapshot volume's name and WWN, the name of the volume it copies, the
 * read-only flag and the attached hosts.
 */
package com.ca.arcflash.ha.HPRMCPlugin;

import java.util.ArrayList;

/**
 * What FindLunCloneLunMapLunForHPE leaves for its caller: the set ids, the snapshot volume and
 * the hosts it was attached to.
 */
public class VolSnapshotDetails {

	private String recoverySetid;
	private String snapshotSetid;
	private boolean bReadOnly;
	private String snapshotVolWWN;
	private String snapshotVolName;
	private String originalVolName;
	/**
	 * Package-private, and getHostList returns this same list object, so a caller's changes reach
	 * it. The tests expect only the hosts whose attach succeeded, such as esx1.test alone when
	 * esx9.test fails.
	 */
	ArrayList<String> hostList = new ArrayList<String>();

	public String getRecoverySetid() {
		return recoverySetid;
	}

	public void setRecoverySetid(String recoverySetid) {
		this.recoverySetid = recoverySetid;
	}

	public String getSnapshotSetid() {
		return snapshotSetid;
	}

	public void setSnapshotSetid(String snapshotSetid) {
		this.snapshotSetid = snapshotSetid;
	}

	public boolean isbReadOnly() {
		return bReadOnly;
	}

	public void setbReadOnly(boolean bReadOnly) {
		this.bReadOnly = bReadOnly;
	}

	public String getSnapshotVolWWN() {
		return snapshotVolWWN;
	}

	public void setSnapshotVolWWN(String snapshotVolWWN) {
		this.snapshotVolWWN = snapshotVolWWN;
	}

	public String getSnapshotVolName() {
		return snapshotVolName;
	}

	public void setSnapshotVolName(String snapshotVolName) {
		this.snapshotVolName = snapshotVolName;
	}

	public String getOriginalVolName() {
		return originalVolName;
	}

	public void setOriginalVolName(String originalVolName) {
		this.originalVolName = originalVolName;
	}

	public ArrayList<String> getHostList() {
		return hostList;
	}

	public void setHostList(ArrayList<String> hostList) {
		this.hostList = hostList;
	}
}
