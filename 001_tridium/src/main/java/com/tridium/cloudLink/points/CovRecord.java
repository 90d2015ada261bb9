package com.tridium.cloudLink.points;

import java.time.OffsetDateTime;
import java.util.Objects;

import javax.baja.status.BStatusValue;

/**
 * Immutable change-of-value sample: a point id, a time and a status value, none of them null.
 */
public class CovRecord
{
  public CovRecord(String id, OffsetDateTime timeStamp, BStatusValue statusValue)
  {
    // Rejecting nulls here lets equals and hashCode use the fields without null checks.
    Objects.requireNonNull(id);
    Objects.requireNonNull(timeStamp);
    Objects.requireNonNull(statusValue);

    this.id = id;
    this.timeStamp = timeStamp;
    this.statusValue = statusValue;
  }


  /**
   * Compares the status value with equivalent(), as the compound StatusValue will not
   * compare successfully with equals() if one of the embedded facets objects is not a singleton 
   */
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof CovRecord) || obj == null)
    {
      return false;
    }
    
    CovRecord rec = (CovRecord) obj;
    
    // isEqual compares instants, so the same moment written with different offsets matches: for
    // example, 10:00Z equals 11:00+01:00.
    return id.equals(rec.id) &&
        timeStamp.isEqual(rec.timeStamp) &&
        statusValue.equivalent(rec.statusValue);
  }
  
  @Override
  public int hashCode()
  {
    // Hashes the instant, and leaves out the status value, which equals compares with equivalent().
    return Objects.hash(
        id,
        timeStamp.toInstant());
  }


  private final String id;
  private final OffsetDateTime timeStamp;
  private final BStatusValue statusValue;
  
  
  public String getId()
  {
    return id;
  }

  public OffsetDateTime getTimeStamp()
  {
    return timeStamp;
  }

  public BStatusValue getStatusValue()
  {
    return statusValue;
  }
  
}
