package com.tridium.cloudLink.security;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import javax.baja.security.AuthenticationException;
import javax.baja.sys.PastLicenceCheck;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.authn.BAuthenticationService;
import com.tridium.cloudLink.command.CommandRequest;

import example.StationBuilder;

/** Who a cloud command runs as, by the cloud authentication scheme's user and trust mappings. */
class CloudAuthenticationSchemeTest
{
  @TempDir
  File home;

  @AfterEach
  void stop()
  {
    Sys.stopStation();
  }

  private static BCloudCallbackHandler caller(String appId, String token)
  {
    BCloudCallbackHandler handler = new BCloudCallbackHandler();
    handler.init(new CommandRequest()
    {
      @Override public String getCaller() { return appId; }
      @Override public Object getAuth() { return token; }
      @Override public String getMessageId() { return "m"; }
      @Override public String getCommandId() { return "c"; }
      @Override public String getCommandName() { return "CloudPointReadCommand"; }
      @Override public Map<String, Object> getMetadata() { return Collections.emptyMap(); }
      @Override public int getPriority() { return 255; }
      @Override public boolean getSuppressStatusResponse() { return false; }
      @Override public void execute() {}
    }, "system-guid");
    return handler;
  }

  @Test
  void aCallerRunsAsItsMappedUserOnlyWhileMappingsAreOnAndWithATokenWhenTheAppIsTrusted()
  {
    PastLicenceCheck.startStation(StationBuilder.build(), home);
    BCloudAuthenticationScheme scheme = new BCloudAuthenticationScheme();
    ((BAuthenticationService)Sys.getService(BAuthenticationService.TYPE)).getAuthenticationSchemes().add("cloud", scheme);
    BUser user = new BUser();
    user.setAuthenticationSchemeName("cloud");
    BUserService.getService().add("app1User", user);
    BUserMapping mapping = new BUserMapping();
    mapping.setAppId("app1");
    mapping.setUserName("app1User");
    scheme.getUserMappings().add("app1", mapping);

    assertThrows(AuthenticationException.class, () -> scheme.authenticate(new CloudSession(), null, caller("app1", null)), "mappings off");
    scheme.getUserMappings().setEnabled(true);
    CloudSession session = new CloudSession();
    assertSame(user, scheme.authenticate(session, null, caller("app1", null)));
    assertSame(user, session.getUser());
    assertThrows(AuthenticationException.class, () -> scheme.authenticate(new CloudSession(), null, caller("app2", null)), "no mapping");
    assertThrows(AuthenticationException.class, () -> scheme.authenticate(new CloudSession(), null, caller("app1", "Bearer opaque")), "not a JWT");
    session.invalidate();
    assertThrows(AuthenticationException.class, () -> scheme.authenticate(session, null, caller("app1", null)), "an ended session");

    BJwksTrustMapping trust = new BJwksTrustMapping();
    trust.setAppId("app1");
    scheme.getTrustManager().add("app1", trust);
    assertThrows(AuthenticationException.class, () -> scheme.authenticate(new CloudSession(), null, caller("app1", null)), "a trusted app must send a token");
    assertThrows(AuthenticationException.class, () -> scheme.authenticate(new CloudSession(), null, caller("app1", "a.b.c")), "no key set to check it");
  }
}
