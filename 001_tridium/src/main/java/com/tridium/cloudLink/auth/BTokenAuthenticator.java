package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.transport.BAbstractTransport;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Authenticator component for token based authentication.
 *
 */
@NiagaraType
@NiagaraProperties({
    // The generated authenticatorId property below hard-codes its default rather than reading this
    // annotation, so it must be regenerated whenever this annotation changes.
    @NiagaraProperty(
        name = "authenticatorId",
        type = "BString",
        defaultValue = "BString.make(AUTH_PLATFORM_TYPE_TOKEN)",
        flags = Flags.READONLY,
        override = true),
    @NiagaraProperty(
        name = "systemId",
        type = "BString",
        defaultValue = "BString.DEFAULT",
        flags = 261,
        override = true),
    @NiagaraProperty(
        name = "tokenProvider",
        type = "BAbstractTokenProvider",
        defaultValue = "new BNullTokenProvider()")
})
public class BTokenAuthenticator extends BAbstractClientAuthenticator
{
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Authenticator ID Property

   public static final Property authenticatorId = newProperty(Flags.READONLY, BString.make("Token"), null);
   //endregion Authenticator ID Property

   //region System ID Property

   public static final Property systemId = newProperty(261, BString.DEFAULT, null);
   //endregion System ID Property

   //region Token Provider Property

   /**
    * The Token Provider component implementation which supplies the token.
    * @see BAbstractTokenProvider
    */
   public static final Property tokenProvider = newProperty(0, new BNullTokenProvider(), null);

   /**
    * Get the <code>tokenProvider</code> property.
    * The Token Provider component implementation which supplies the token.
    * @see BAbstractTokenProvider
    */
   public BAbstractTokenProvider getTokenProvider() { return (BAbstractTokenProvider)get(tokenProvider); }

   /**
    * Set the <code>tokenProvider</code> property.
    * The Token Provider component implementation which supplies the token.
    * @see BAbstractTokenProvider
    */
   public void setTokenProvider(BAbstractTokenProvider v) { set(tokenProvider, v, null); }
   //endregion Token Provider Property

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BTokenAuthenticator.class);
   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   public Type[] getServiceTypes()
   {
      // The component is registered under its own TYPE only, so lookups by this type find it.
      return new Type[]{ TYPE };
   }

   ///////////////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////////////
   // SERVICE METHODS
   ///////////////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////////////
   // REGION Service Methods

   @Override
   public void serviceStarted() throws Exception
   {
      // The superclass start runs first. The channel is looked up only when a connection service
      // exists and is not fatally faulted; otherwise messagingChannel stays null.
      super.serviceStarted();
      Optional<BCloudConnectionService> optCCS = getConnectionService();
      if (optCCS.isPresent() && !optCCS.get().isFatalFault())
      {
         // The cast assumes the channel named "Messaging" is a BMessagingChannel. Any other type
         // throws ClassCastException out of serviceStarted.
         messagingChannel = (BMessagingChannel) optCCS.get().getChannel("Messaging");
      }
      else
      {
         log.info("Token authenticator unable to locate cloud connection service.");
      }
   }

   ///////////////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////////////
   // AUTHENTICATION METHODS
   ///////////////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////////////
   // REGION Authentication Methods

   /**
    * Add auth properties to the message encoder properties.
    *
    * @param transport transport calling this method
    * @param audience host the auth properties should be set for
    * @param encoderProps encoder properties to set the auth properties in
    */
   @Override
   public void addMessageHandlerProperties(
      BAbstractTransport transport, String audience, Map<String, Object> encoderProps)
   {
      // messagingChannel is null when serviceStarted found no usable connection service, or has
      // not run yet. It is passed to the provider as is.
      Optional<String> tokenOpt = getTokenProvider().getToken(messagingChannel);

      if (tokenOpt.isPresent())
      {
         // For example, token "abc" gives the value "Bearer abc". Any Authorization entry already
         // in the map is replaced.
         encoderProps.put("Authorization", "Bearer " + tokenOpt.get());
      }
      else
      {
         // Without a token, only a warning is logged: encoderProps is left unchanged and no
         // exception reaches the caller.
         log.warning("A bearer token was not available for the message properties.");
      }
   }

   /**
    * If there are no params for an authenticator then an empty hashmap should be returned.
    *
    * @return map of authenticator parameters
    */
   @Override
   public Map<String, Object> getPlatformProperties()
   {
      // A new mutable map is returned on each call, so entries a caller adds never leak into other
      // calls.
      return new HashMap<>();
   }

   /** True when the token provider is able to authenticate. */
   @Override
   public boolean canAuthenticate() {
      return getTokenProvider().canAuthenticate();
   }

   /** Considered registered whenever the token provider is able to authenticate. */
   @Override
   public boolean isRegistered() {
      // Registration is not tracked separately. It always equals canAuthenticate(), so both change
      // together when the token provider is swapped.
      return getTokenProvider().canAuthenticate();
   }

   private static final Logger log = Logger.getLogger("cloudLink.auth");
   private BMessagingChannel messagingChannel;
}
