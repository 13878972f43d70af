package com.ca.arcflash.ha.HPRMCPlugin;

/**
 * State of an RMC task and the id of the recovery set or snapshot set it works on.
 * A new one has an empty state, so getTaskDetails can compare it before the first poll.
 */
public class TaskDetails {

	private String taskState = "";
	private String recoveryORSnapshotSetId;

	public String getTaskState() {
		return taskState;
	}

	public void setTaskState(String taskState) {
		this.taskState = taskState;
	}

	public String getRecoveryORSnapshotSetId() {
		return recoveryORSnapshotSetId;
	}

	public void setRecoveryORSnapshotSetId(String recoveryORSnapshotSetId) {
		this.recoveryORSnapshotSetId = recoveryORSnapshotSetId;
	}
}
