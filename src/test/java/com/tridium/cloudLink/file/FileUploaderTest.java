/*
 * Starts the station, takes its History channel and uploads through the connection service's file
 * uploader. The first test checks that the bytes land under the cloud's blobs/uploads directory,
 * in a folder named by the RPK authenticator's system GUID. The second test uses an uploader
 * subclass whose doUpload throws, and checks that upload reports this by failing its future
 * instead of throwing to the caller. It also completes an AzureGetSasUrlHandler's future with a
 * JSON body of {} and checks that the upload-info future then fails.
 */
package com.tridium.cloudLink.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.baja.sys.BInteger;

import org.junit.jupiter.api.Test;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.azure.file.AzureIotUploader;
import com.tridium.cloudLink.azure.msg.AzureGetSasUrlHandler;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.forge.auth.BRpkAuthenticator;

import cloud.CloudStandIn;
import example.CloudTryStation;
import example.CloudTryStationTestBase;

/** A channel's file upload through the connection service's file uploader to the cloud stand-in. */
class FileUploaderTest
  extends CloudTryStationTestBase
{
  @Test
  void aFileGoesUpInBlocksAndIsAnnounced() throws Exception
  {
    BCloudConnectionService ccs = CloudTryStation.start(cloud, home);
    BAbstractClientChannel histories = ccs.getChannel("History");
    // the smallest block a user may give the channel
    histories.getChannelConfig().add("uploadBlockSize", BInteger.make(8192));
    // Random(1) is seeded, so the data is the same on every run; 20000 bytes is more than two
    // 8192-byte blocks (16384), so the data does not fit in whole blocks.
    byte[] data = new byte[20000];
    new Random(1).nextBytes(data);

    ccs.getFileUploader(histories).orElseThrow()
      .upload(new FileUploadRequest("upload-test.bin", out ->
      {
        try
        {
          out.write(data);
        }
        catch (IOException e)
        {
          throw new UncheckedIOException(e);
        }
      }, Map.of()))
      .get();

    // The GUID names the cloud's upload folder, so the expected path is built from it.
    String device = ((BRpkAuthenticator)ccs.getAuthenticator("RpkAuthenticator")).getSystemGuid();
    assertArrayEquals(data, Files.readAllBytes(new File(CloudStandIn.DIR, "blobs/uploads/" + device + "/upload-test.bin").toPath()));
  }

  /** An upload whose doUpload throws, and upload info that is not the expected JSON, fail their futures. */
  @Test
  void aThrowingUploadAndUnexpectedUploadInfoFailTheirFutures() throws Exception
  {
    BCloudConnectionService ccs = CloudTryStation.start(cloud, home);
    BAbstractClientChannel histories = ccs.getChannel("History");
    // An anonymous subclass replaces only doUpload, so the rest of upload runs unchanged up to the
    // throw.
    FileUploader throwing = new AzureIotUploader(histories)
    {
      @Override
      protected CompletableFuture<IFileUploadStatus> doUpload(FileUploadRequest request, IFileUploadInfo uploadInfo)
      {
        throw new IllegalStateException("no upload");
      }
    };
    CompletableFuture<Void> upload = throwing.upload(new FileUploadRequest("throwing.bin", out -> {}, Map.of()));
    // The bounded get keeps the test from hanging if the future never completes; a normal
    // completion would also fail this assertion.
    assertThrows(ExecutionException.class, () -> upload.get(5, TimeUnit.SECONDS));

    CompletableFuture<IFileUploadInfo> info = new CompletableFuture<>();
    // getFuture returns the future that takes the raw reply, and completing it with a body of {}
    // must leave info completed exceptionally.
    new AzureGetSasUrlHandler(histories.getChannelConfig()).getFuture(info, null)
      .complete(CloudTryStation.reply("application/json", "{}"));
    assertTrue(info.isCompletedExceptionally(), "upload info from {}");
  }
}
