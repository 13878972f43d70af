package com.ca.arcflash.ha.HPRMCPlugin;

/**
 * Puts this process's id into the system property HPRMCPid, which the layout of
 * log4j2-HPRMCPlugin.xml prints on each line.
 */
public class LogUtils {

	public static void updatePid() {
		System.setProperty("HPRMCPid", String.valueOf(ProcessHandle.current().pid()));
	}
}
