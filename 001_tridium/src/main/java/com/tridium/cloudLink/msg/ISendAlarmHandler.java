package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

import javax.baja.alarm.BAlarmRecord;

/**
 * ICloudLinkMessageHandler for a single alarm message to cloud.
 */
public interface ISendAlarmHandler extends ICloudLinkMessageHandler<Boolean>, IAddMessageData<BAlarmRecord>
{
  static String getOperationId()
  {
    return "sendAlarm";
  }
}
