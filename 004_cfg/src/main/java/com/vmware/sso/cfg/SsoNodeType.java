package com.vmware.sso.cfg;

/** <p>The role of this node in the SSO deployment.</p> */
public enum SsoNodeType {
  /** A single SSO server serving all endpoints. */
  Single,
  /** The primary node of an SSO HA deployment behind a load balancer. */
  HA_Primary,
  /** A failover node of an SSO HA deployment; serves no endpoint directly. */
  HA_Failover
}
