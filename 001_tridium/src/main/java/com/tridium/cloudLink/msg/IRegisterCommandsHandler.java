package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

/**
 * ICloudLinkMessageHandler for the message that registers the station's commands with the cloud;
 * each command is added by name.
 */
public interface IRegisterCommandsHandler extends ICloudLinkMessageHandler<Boolean>, IAddMessageData<String>
{
  static String getOperationId()
  {
    return "registerCommands";
  }
}
