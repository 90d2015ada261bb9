/*
 * Streams a file upload request's content to Azure blob storage through an AzureBlobOutputStream,
 * run inside a privileged action, and reports the outcome as a future. doUpload builds the stream
 * from the upload info's URL, the request metadata and the channel's block size setting. It then
 * lets the request write into the stream and closes it, which sends the last block and commits the
 * block list. When doUpload returns normally, the future is already complete, either with an
 * AzureFileUploadStatus or exceptionally with the upload error.
 */
package com.tridium.cloudLink.azure.file;

import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.file.FileUploader;
import com.tridium.cloudLink.file.IFileUploadInfo;
import com.tridium.cloudLink.file.IFileUploadStatus;

import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.baja.sys.BNumber;
import javax.baja.sys.BValue;

/**
 * A specific {@link FileUploader} implementation for uploading files to Azure blob storage.
 */
public abstract class AzureBlobFileUploader
  extends FileUploader
{
  /**
   * Channel config property holding the block size in bytes; DEFAULT_BLOCK_SIZE of 4 MiB
   * (4,194,304 bytes) applies when it is absent or not a BNumber.
   */
  private static final String BLOCK_SIZE_PROPERTY = "uploadBlockSize";
  private static final int DEFAULT_BLOCK_SIZE = 4 * 1024 * 1024;

  /**
   * Constructor.
   *
   * @param channel The channel associated with the upload operations
   */
  protected AzureBlobFileUploader(BAbstractClientChannel channel)
  {
    super(channel);
  }

  /**
   * Runs the whole upload synchronously on the calling thread, so the returned future is a result
   * holder rather than a handle to pending work.
   */
  @Override
  protected CompletableFuture<IFileUploadStatus> doUpload(FileUploadRequest request, IFileUploadInfo uploadInfo)
  {
    CompletableFuture<IFileUploadStatus> statusFuture = new CompletableFuture<>();
    AzureFileUploadStatus status = new AzureFileUploadStatus(request, uploadInfo);

    try
    {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() ->
      {
        // Leaving this try closes the stream, and close is what sends the final block, waits for
        // every block request and commits the list, so its failures land in the catch below.
        try (OutputStream outStream = createUploadStream(uploadInfo, request.getMetadata(), channel))
        {
          request.upload(outStream);
          outStream.flush();
        }
        catch (RuntimeException re)
        {
          // AzureBlobOutputStream.close wraps ExecutionException, InterruptedException or
          // TimeoutException in a RuntimeException, so the cause names the real failure; the stack
          // trace is logged only at FINE.
          Throwable cause = re.getCause();
          log.log(Level.WARNING, "Error uploading file to Azure: " + (cause != null ? cause.getMessage() : ""), log.isLoggable(Level.FINE) ? cause : null);
          statusFuture.completeExceptionally(re);
          // An interruption is rethrown, and since doPrivileged passes unchecked exceptions
          // through unwrapped, it escapes doUpload itself instead of being reported only through
          // the future.
          if (cause instanceof InterruptedException)
          {
            throw re;
          }
        }
        return null;
      });
    }
    catch (PrivilegedActionException pae)
    {
      // Reached for checked exceptions from the action, such as an IOException thrown by
      // request.upload or flush; the unwrapped cause is what the future carries.
      log.log(Level.WARNING, String.format("Error uploading file %s.", request.getFileName()), log.isLoggable(Level.FINE) ? pae.getCause() : null);
      statusFuture.completeExceptionally(pae.getCause());
    }

    // Skipped when either catch has already failed the future, so a failed upload is never also
    // reported as a success.
    if (!statusFuture.isCompletedExceptionally())
    {
      statusFuture.complete(status);
    }

    return statusFuture;
  }

  private AzureBlobOutputStream createUploadStream(IFileUploadInfo uploadInfo, Map<String, Object> metadata, BAbstractClientChannel channel)
  {
    int blockSize = DEFAULT_BLOCK_SIZE;

    BValue blockSizeValue = channel.getChannelConfig().get(BLOCK_SIZE_PROPERTY);
    if (blockSizeValue instanceof BNumber)
    {
      // The stream clamps this to the range 8 KiB to 256 MiB, so a configured 1000 becomes 8192.
      blockSize = ((BNumber)blockSizeValue).getInt();
    }

    return new AzureBlobOutputStream(uploadInfo.getUrl(),
                                     blockSize,
                                     "application/octet-stream",
                                     metadata, channel);
  }

}
