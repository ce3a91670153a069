/*
 * Lists the manual steps for replacing SSL certificates and updating trust between services, and
 * each step's toString returns its instruction text. StepsPlanner sorts the collected steps with
 * Collections.sort, which orders enum constants by declaration. So the order of the constants here
 * is the order in which the plan prints them, whatever order the services were chosen in.
 */
package com.vmware.sso.planner;

public enum Step {
	/**
	 * Because output follows declaration order, selecting SSO and VC prints SSO, IS_SSO, VC_SSO,
	 * VC, VC_IS, IS_VC, VCO_SSO, VCO_VC, NGC_SSO, NGC_VC, LOG_BROWSER_SSO, VUM_VC.
	 */
	SSO ("Go to the machine with Single Sign-On installed and - Update the Single Sign-On SSL certificate."),
	IS_SSO ("Go to the machine with Inventory Service installed and - Update Inventory Service trust to Single Sign-On."),
	IS ("Go to the machine with Inventory Service installed and - Update the Inventory Service SSL certificate."),
	VC_SSO ("Go to the machine with vCenter Server installed and - Update vCenter Server trust to Single Sign-On."),
	VC ("Go to the machine with vCenter Server installed and - Update the vCenter Server SSL certificate."),
	VC_IS ("Go to the machine with vCenter Server installed and - Update vCenter Server trust to Inventory Service."),
	IS_VC ("Go to the machine with Inventory Service installed and - Update the Inventory Service trust to vCenter Server."),
	
	VCO_SSO ("Go to the machine with vCenter Orchestrator installed and - Update vCenter Orchestrator trust to Single Sign-On."),
	VCO_VC ("Go to the machine with vCenter Orchestrator installed and - Update vCenter Orchestrator trust to vCenter Server."),
	VCO ("Go to the machine with vCenter Orchestrator installed and - Update the vCenter Orchestrator SSL certificate."),
	NGC_SSO ("Go to the machine with vSphere Web Client installed and - Update vSphere Web Client trust to Single Sign-On."),
	NGC_IS ("Go to the machine with vSphere Web Client installed and - Update vSphere Web Client trust to Inventory Service."),
	NGC_VC ("Go to the machine with vSphere Web Client installed and - Update vSphere Web Client trust to vCenter Server."),
	NGC ("Go to the machine with vSphere Web Client installed and - Update the vSphere Web Client SSL certificate."),
	LOG_BROWSER_SSO("Go to the machine with Log Browser installed and - Update the Log Browser trust to Single Sign-On."),
	LOG_BROWSER ("Go to the machine with Log Browser installed and - Update the Log Browser SSL certificate."),
	VUM ("Go to the machine with vSphere Update Manager installed and - Update the vSphere Update Manager SSL certificate."),
	/**
	 * As the last constant, VUM_VC is printed after every other step selected with it.
	 */
	VUM_VC ("Go to the machine with vSphere Update Manager installed and - Update vSphere Update Manager trust to vCenter Server.");
	
	private final String description;
	
	private Step (String description) {
		// The assert runs only when assertions are enabled with -ea; otherwise a null description
		// is stored and toString returns null.
		assert description != null;
		this.description = description;
	}
	
	@Override
	public String toString() {
		return description;
	}
}
