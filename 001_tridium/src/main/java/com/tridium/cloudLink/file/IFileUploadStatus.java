package com.tridium.cloudLink.file;

/**
 * Contains details related to the result of a file transfer.
 */
public interface IFileUploadStatus
{
    /**
     * Get the reference information for the upload.
     * @return information about the upload.
     */
    IFileUploadInfo getInfo();


    /**
     * Get a handle to any exception that occurred during the upload.
     * @return the exception. null indicates that an exception did not occur.
     */
    Throwable getError();
}
