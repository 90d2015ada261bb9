/*
 * Declares the accessors that a history channel configuration must provide: a system id, an update
 * mode, whether a cloud id is required, backfill limits and status, an onboarding flag and a last
 * timestamp id limit.
 */
package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.history.BHistoryUpdateMode;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public interface BIHistoryChannelConfig
    extends BInterface {

  /////////////////////////////////////////////////////////////////////
  // BIChannelConfig
  /////////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIHistoryChannelConfig.class);

  /////////////////////////////////////////////////////////////////////
  // API
  /////////////////////////////////////////////////////////////////////

  public String getSystemId();

  public BHistoryUpdateMode getUpdateMode();

  public boolean getCloudIdRequired();

  public int getBackfillRecordThreshold();

  public BRelTime getBackfillReconnectMinTime();

  public String getBackfillStatus();

  /**
   * Backfill status and onboarding are the only values here with setters, so implementers must
   * accept writes to these two.
   */
  public void setBackfillStatus(String value);

  public boolean getOnboarding();

  public void setOnboarding(boolean value);

  public int getLastTimestampIdLimit();
}
