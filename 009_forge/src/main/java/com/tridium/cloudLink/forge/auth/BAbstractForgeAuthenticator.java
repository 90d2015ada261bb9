package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The AbstractForgeAuthenticator is the abstract base class for Forge Bootstrapping authenticators.
 * It's job is to hold common configuration and basic auth state information for the different types
 * of authenticators.
 *
 */
@NiagaraType
@NiagaraProperties( {
  // The annotation values must stay in step with the newProperty calls below.
  @NiagaraProperty( name = "systemGuid", type = "BString", defaultValue = "", flags = 257 ),
  @NiagaraProperty( name = "systemType", type = "BString", defaultValue = "", flags = 257 )
} )
public abstract class BAbstractForgeAuthenticator
  extends BAbstractClientAuthenticator
{
  // The accessors read and write the property slot. The empty default means no guid has been
  // assigned.
  public String getSystemGuid() { return getString( systemGuid ); }
  public void setSystemGuid( String v ) { setString( systemGuid, v, null ); }
  // Flags and default repeat those in the annotation. If they are changed in one place only, they
  // disagree.
  public static final Property systemGuid
    = newProperty( 257, "", null );

  // The system type starts empty, like the guid.
  public String getSystemType() { return getString( systemType ); }
  public void setSystemType( String v ) { setString( systemType, v, null ); }
  public static final Property systemType
    = newProperty( 257, "", null );

  //region Type

  @Override
  public Type getType() { return TYPE; }
  // The type is loaded once per class, and getType returns this shared instance.
  public static final Type TYPE = Sys.loadType( BAbstractForgeAuthenticator.class );

  //endregion Type

}
