package com.tridium.cloudLink.forge.auth;

import javax.baja.security.BPassword;

/**
 * One entry of the Forge system connections: the user name, the token (kept as a BPassword) and
 * the end point host of a Forge server.
 */
public class ConnectionInfo
{
   public ConnectionInfo(String userName, BPassword password, String path)
   {
      this.userName = userName;
      this.password = password;
      this.path = path;
   }

   public String getUserName()
   {
      return userName;
   }

   public BPassword getPassword()
   {
      return password;
   }

   public String getPath()
   {
      return path;
   }

   private final String userName;
   private final BPassword password;
   private final String path;
}
