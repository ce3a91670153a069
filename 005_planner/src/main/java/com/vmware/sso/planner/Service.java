package com.vmware.sso.planner;

public enum Service {
	SSO ("Single Sign-On"),
	IS ("Inventory Service"),
	VC ("vCenter Server"),
	VCO ("vCenter Orchestrator"),
	NGC ("Web Client"),
	LOG_BROWSER("Log Browser"),
	VUM("vSphere Update Manager");
	
	/**
	 *  Friendly name of the service (different from the "variable" name like SSO, IS)
	 */
	private final String friendlyName;
	
	private Service (String friendlyName) {
		this.friendlyName = friendlyName;
	}
	
	@Override
	public String toString() {
		return friendlyName;
	}
}
