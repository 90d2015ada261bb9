package com.tridium.cloudLink.file;

/**
 * Contains information needed to upload a file to the cloud.
 */
public interface IFileUploadInfo
{
    /**
     * Get the URL that the file should be uploaded to.
     * @return the URL.
     */
    String getUrl();


    /**
     * Get the correlation id associated to the file upload.
     * @return the correlation id.
     */
    String getCorrelationId();
}
