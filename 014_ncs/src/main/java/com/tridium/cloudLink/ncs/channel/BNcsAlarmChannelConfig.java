package com.tridium.cloudLink.ncs.channel;

import com.tridium.cloudLink.channel.BICountingAlarmChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpAlarmChannelConfig;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Alarm channel config for the NCS platform. It adds a count period and the time of the last count
 * to the AMQP alarm config, so it can serve as a counting alarm channel.
 */
@NiagaraType
@NiagaraProperties(
  {
    // The alarmCountPeriod facets limit it to between 5 minutes and 1 day, with a default of 5
    // minutes. lastAlarmCountTimestamp starts as BAbsTime.NULL until a count is stored, and keeps
    // the generated flag value 257.
    @NiagaraProperty(name = "alarmCountPeriod", type = "BRelTime", defaultValue = "BRelTime.makeMinutes(5)",
      facets = { @Facet(name = "BFacets.MIN", value = "BRelTime.makeMinutes(5)"),
        @Facet(name = "BFacets.MAX", value = "BRelTime.makeDays(1)") }),
    @NiagaraProperty(name = "lastAlarmCountTimestamp", type = "BAbsTime", defaultValue = "BAbsTime.NULL", flags = 257)
  }
)
public class BNcsAlarmChannelConfig extends BForgeAmqpAlarmChannelConfig implements BICountingAlarmChannelConfig
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "alarmCountPeriod"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code alarmCountPeriod} property.
   * @see #getAlarmCountPeriod
   * @see #setAlarmCountPeriod
   */
  public static final Property alarmCountPeriod = newProperty(0, BRelTime.makeMinutes(5),BFacets.make(BFacets.make("min",BRelTime.makeMinutes(5)),BFacets.make("max",BRelTime.makeDays(1))));
  
  /**
   * Get the {@code alarmCountPeriod} property.
   * @see #alarmCountPeriod
   */
  public BRelTime getAlarmCountPeriod() { return (BRelTime)get(alarmCountPeriod); }
  
  /**
   * Set the {@code alarmCountPeriod} property.
   * @see #alarmCountPeriod
   */
  public void setAlarmCountPeriod(BRelTime v) { set(alarmCountPeriod,v,null); }

////////////////////////////////////////////////////////////////
// Property "lastAlarmCountTimestamp"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code lastAlarmCountTimestamp} property.
   * @see #getLastAlarmCountTimestamp
   * @see #setLastAlarmCountTimestamp
   */
  public static final Property lastAlarmCountTimestamp = newProperty(257, BAbsTime.NULL,null);
  
  /**
   * Get the {@code lastAlarmCountTimestamp} property.
   * @see #lastAlarmCountTimestamp
   */
  public BAbsTime getLastAlarmCountTimestamp() { return (BAbsTime)get(lastAlarmCountTimestamp); }
  
  /**
   * Set the {@code lastAlarmCountTimestamp} property.
   * @see #lastAlarmCountTimestamp
   */
  public void setLastAlarmCountTimestamp(BAbsTime v) { set(lastAlarmCountTimestamp,v,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** {@inheritDoc} */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNcsAlarmChannelConfig.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
