package com.tridium.cloudLink.channel;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BInterface;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An alarm channel config that also counts alarms: every count period it has the number of alarms
 * since the time of the last count.
 */
@NiagaraType
public interface BICountingAlarmChannelConfig
  extends BInterface
{
  Type TYPE = Sys.loadType(BICountingAlarmChannelConfig.class);

  BRelTime getAlarmCountPeriod();

  BAbsTime getLastAlarmCountTimestamp();

  void setLastAlarmCountTimestamp(BAbsTime value);
}
