package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.forge.ForgeConstants;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Logger;

import javax.baja.license.Feature;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Developer test service that can be placed under a client authenticator and creates dummy system ids.
 */
@NiagaraType
@NiagaraAction(
  name = "resetConnector"
)
public class BDevTestComponent
  extends BAbstractService
{
  /*------------------------------------------------------------------------
   *
   * Actions
   *
   *------------------------------------------------------------------------*/

  /**
   * This action is obsolete and only logs a message.
   */
  public static final Action resetConnector = newAction( 0, null );
  /**
   * The action does nothing but log in doResetConnector.
   */
  public void resetConnector() { invoke( resetConnector, null, null ); }

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType( BDevTestComponent.class );

  //endregion Type

  /**
   * Return this type only
   */
  @Override
  public Type[] getServiceTypes() {
    // The service is registered only under its own type.
    return new Type[] { TYPE };
  }

  @Override
  public Feature getLicenseFeature() {
    // The service needs the developer license feature.
    return Sys.getLicenseManager().getFeature( "tridium", "developer" );
  }

  @Override
  public void started() throws Exception {
    super.started();
    // Host ids containing "TITAN" mark a JACE 8000. Until start runs, the flag is false and ids
    // lack "-TITAN".
    setJace8000( Sys.getHostId().contains( "TITAN" ) );
  }

  @Override
  public boolean isParentLegal( BComponent parent ) {
    // This keeps the component under a client authenticator only.
    return parent instanceof BAbstractClientAuthenticator;
  }

  /**
   * Logs that the connector info cannot be reset, since this component is obsolete.
   *
   * @param cx the context
   */
  public void doResetConnector( Context cx )
    throws Exception
  {
    log.info( "Could not reset connector info, this component is obsolete" );
  }

  /**
   * For example, "Stn" yields "N4:Stn:Tst-TITAN-1A2B-3C4D-5E6F-7081". The station name is a format
   * argument, so any '%' in it is copied literally.
   */
  public String makeSystemId( String stationName )
  {
    String sysIdTemplate = makeSystemIdTemplate();
    return String.format( sysIdTemplate, stationName );
  }

  /**
   * Creates a fake systemId that resembles the format of a systemId for generating
   * a system id.  This function leaves one slot for the station name to
   * enable the construct of the system id.
   *
   * @return A System Id that make look like the real thing.
   */
  public String makeSystemIdTemplate()
  {
    // The template holds exactly one "%s". The host id part is made only of letters, digits and
    // '-', so it adds no format specifiers.
    StringBuilder sb = new StringBuilder();
    sb.append( ForgeConstants.NIAGARA_SYSTEM_ID_PREFIX )
      .append( ":" )
      .append( "%s" )
      .append( ":" )
      .append( makeHostId() );
    log.finest( "Created dummy systemId " + sb );
    return sb.toString();
  }

  public String makeHostId()
  {
    StringBuilder sb = new StringBuilder();
    sb.append( NIAGARA_SYSTEM_ID_TEST );
    if( isJace8000 )
    {
      sb.append( '-' ).append( "TITAN" );
    }
    // Four groups of two random bytes are each written as four uppercase hex digits. Formatter
    // prints a negative byte as its unsigned value, so every group is exactly four digits.
    for( int i = 0; i < 4; ++i )
    {
      byte[] b = new byte[2];
      sRand.nextBytes( b );
      String s = String.format( "-%02X%02X", b[0], b[1] );
      sb.append( s );
    }
    return sb.toString();
  }

  public void setJace8000( boolean isJace8000 )
  {
    this.isJace8000 = isJace8000;
  }

  private static final Logger log = Logger.getLogger( "cloudLink.auth.forge" );

  private static final String NIAGARA_SYSTEM_ID_TEST = "Tst";
  /**
   * Set by started(). It is not a persisted property.
   */
  private boolean isJace8000;

  private static SecureRandom sRand;

  static
  {
    try
    {
      // getInstanceStrong throws when no strong algorithm is configured. The default SecureRandom
      // is then used so the class still loads.
      sRand = SecureRandom.getInstanceStrong();
    }
    catch( NoSuchAlgorithmException e )
    {
      sRand = new SecureRandom();
    }
  }
}
