// Stand-in for the host framework (com.tridium.nre.security): a named permission the security
// manager checks (e.g. "CLOUD_GET_CONNECTION_INFORMATION").
package com.tridium.nre.security;

import java.security.BasicPermission;

public final class NiagaraBasicPermission
  extends BasicPermission
{
  public NiagaraBasicPermission(String name) { super(name); }

  public NiagaraBasicPermission(String name, String actions) { super(name, actions); }
}
