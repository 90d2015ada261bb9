package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

import javax.baja.alarm.BAlarmRecord;

/**
 * ICloudLinkMessageHandler for messages carrying a batch of alarms to cloud.
 */
public interface ISendBatchAlarmHandler extends ICloudLinkMessageHandler<Boolean>, IAddMessageData<BAlarmRecord>
{
  /**
   * Does this message have data for cloud consumption.
   */
  boolean hasData();

  static String getOperationId()
  {
    return "sendBatchAlarm";
  }
}
