package com.tridium.cloudLink.file;

/**
 * Exposes the name of the connection info block that an upload channel uses.
 */
public interface IUploadChannelConfig
{

    /**
     * Retrieve the string name of the connection info block.
     * @return connection info block.
     */
    String getConnectionInfoName();

}
