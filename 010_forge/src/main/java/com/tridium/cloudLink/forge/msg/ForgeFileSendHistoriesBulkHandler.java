/*
 * Streams history records for a backfill into a gzip-compressed JSON file that is uploaded through
 * the channel's FileUploader. Three futures coordinate the upload. The uploader hands its output
 * stream to the fileData callback, which completes uploadStreamInitialized and then blocks until
 * dataUploaded settles. add writes records into that stream through a UTF-8 writer, gzip and a
 * ForgeHistorySerializer. toMessage ends the JSON, closes the stream and completes dataUploaded,
 * which releases the callback. getFuture relays uploadCompleted to the channel's result future.
 * The first add after a toMessage or a failed start opens a new file with the next counter value.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.file.FileUploader;
import com.tridium.cloudLink.forge.channel.BForgeHistoryChannelConfig;
import com.tridium.cloudLink.history.HistoryItemWrapper;
import com.tridium.cloudLink.msg.ISendBulkHistoriesHandler;
import com.tridium.cloudLink.msg.SendHistoriesResult;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

public class ForgeFileSendHistoriesBulkHandler implements ISendBulkHistoriesHandler
{
  public ForgeFileSendHistoriesBulkHandler(BChannelConfig channelConfig)
  {
    // The cast assumes the channel config is a BForgeHistoryChannelConfig.
    config = (BForgeHistoryChannelConfig)channelConfig;
    defaultMessageTimeoutMillis = config.getTransport(
      ISendBulkHistoriesHandler.getOperationId())
      .getDefaultMessageTimeout()
      .getMillis();
  }
  
  @Override
  public int add(HistoryItemWrapper value)
  {
    // A null uploadStreamInitialized means no file is open, so the first add starts a new upload.
    if (uploadStreamInitialized == null) {
      initializeUploadStream();
    }
    
    // Calling join on a future that completed exceptionally rethrows its failure as a
    // CompletionException. add therefore aborts before writing anything.
    if (uploadCompleted.isCompletedExceptionally()) {
      uploadCompleted.join();
    }
    
    if (dataUploaded.isCompletedExceptionally()) {
      dataUploaded.join();
    }
    
    serializer.serializeRecord(value);
    
    _hasData = true;
    // DataOutputStream.size() counts the compressed bytes already pushed to the upload stream. The
    // writer and gzip buffer data, so this count lags behind the records added.
    return countingStream.size();
  }
  
  public IMessage toMessage(boolean isFinal)
  {
    if (uploadStreamInitialized == null) {
      String msg = "Error uploading history backfill file: upload stream close requested before stream was initialized";
      
      log.warning(msg);
      
      throw new RuntimeException(msg);
    }
    
    // The state is reset before join throws, so the next add begins a fresh upload instead of
    // reusing a failed one.
    if (uploadCompleted.isCompletedExceptionally()) {
      uploadStreamInitialized = null;
      _hasData = false;
      
      uploadCompleted.join();
    }
    
    if (dataUploaded.isCompletedExceptionally()) {
      uploadStreamInitialized = null;
      _hasData = false;
      
      dataUploaded.join();
    }
    
    // The JSON is ended before the stream is closed, so the uploaded file is complete.
    serializer.serializeEnd();
    
    try {
      // Closing the writer also closes the gzip stream, which writes its trailer, and the upload
      // stream beneath it.
      close();
    }
    catch (IOException ex) {
      String msg = "Unable to close upload stream for history backfill";
      
      log.log(Level.WARNING, msg, log.isLoggable(Level.FINE) ? ex : null);
      
      // Failing dataUploaded makes the blocked fileData callback throw, so the upload fails as
      // well.
      dataUploaded.completeExceptionally(ex);
      
      throw new RuntimeException(msg, ex);
    }
    catch (RuntimeException ex) {
      String msg = "Unable to close upload stream for history backfill";
      
      log.log(Level.WARNING, msg, log.isLoggable(Level.FINE) ? ex : null);
      
      dataUploaded.completeExceptionally(ex);
      
      throw ex;
    }
    finally {
      uploadStreamInitialized = null;
      _hasData = false;
    }
    
    // This releases the callback waiting in fileData, which lets the uploader finish the file.
    dataUploaded.complete(null);
    
    // No response message; the upload outcome is reported through getFuture.
    return null;
  }
  
  public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<SendHistoriesResult> channelFuture, IMessage message)
  {
    CompletableFuture<IMessageResponse> future = new CompletableFuture<>();
    
    // uploadCompleted is null only until the first upload has started. In that case both futures
    // fail at once.
    if (uploadCompleted == null) {
      String msg = "Cannot get future for histories backfill file";
      
      log.warning(msg);
      
      future.completeExceptionally(new RuntimeException(msg));
      channelFuture.completeExceptionally(new RuntimeException(msg));
      
      return future;
    }
    
    // Any response value from the upload is dropped; only its success or failure is passed on.
    uploadCompleted.whenComplete((resp, err) -> {
      if (err != null) {
        future.completeExceptionally(err);
      }
      else {
        future.complete(null);
      }
    });
    
    future.whenComplete((resp, err) -> {
      if (err != null) {
        channelFuture.completeExceptionally(err);
        return;
      }
      
      // On success, the channel future gets a result built with the fixed value 1.
      channelFuture.complete(new ForgeAmqpSendHistoriesResult(1));
    });
    
    return future;
  }
  
  public boolean hasData()
  {
    return _hasData;
  }
  
  protected void initializeUploadStream()
  {
    // The config's parent must be a BAbstractClientChannel, or this cast fails.
    BAbstractClientChannel channel = (BAbstractClientChannel)config.getParent();
    Optional<FileUploader> optUploader = channel.getConnectionService().flatMap(ccs -> ccs.getFileUploader(channel));
    
    if (!optUploader.isPresent()) {
      String msg = "Cannot upload history backfill file as no file uploader is registered for the Histories Channel";
      
      log.warning(msg);
      
      throw new RuntimeException(msg);
    }
    
    // This timeout limits how long the callback holds the stream open for the whole file.
    // defaultMessageTimeoutMillis only limits the wait for the stream to be handed over.
    final long dataUploadTimeoutMillis = config.getBackfillFileUploadTimeout().getMillis();
    
    // The lambda captures these locals, so the callback completes the futures of its own upload
    // even after a later start replaces the fields.
    final CompletableFuture<DataOutputStream> localStreamInitialized = new CompletableFuture<>();
    uploadStreamInitialized = localStreamInitialized;
    final CompletableFuture<Void> localDataUploaded = new CompletableFuture<>();
    dataUploaded = localDataUploaded;
    
    Consumer<OutputStream> fileData = out -> {
      localStreamInitialized.complete(new DataOutputStream(out));
      
      // Wait until we are finished uploading data
      try {
        // The callback does not return until toMessage completes dataUploaded, it fails, or the
        // timeout expires.
        localDataUploaded.get(dataUploadTimeoutMillis, TimeUnit.MILLISECONDS);
      }
      catch (TimeoutException ex) {
        String msg = String.format(
          "Upload for history backfill file timed out after %d ms",
          dataUploadTimeoutMillis
        );
        
        log.log(Level.WARNING, msg, log.isLoggable(Level.FINE) ? ex : null);
        
        // A timeout or failure is thrown out of the callback as a RuntimeException that wraps an
        // IOException.
        throw new RuntimeException(msg, new IOException(ex));
      }
      catch (InterruptedException | ExecutionException ex) {
        String msg = "Error while waiting on history backfill file to upload";
        
        log.log(Level.WARNING, msg, log.isLoggable(Level.FINE) ? ex : null);
        
        throw new RuntimeException(msg, new IOException(ex));
      }
    };
    
    FileUploader uploader = optUploader.get();
    // Example: a system GUID of "abc" and a counter of 0 give "abc_history_0.gz". The counter
    // advances on every attempt, including attempts that fail.
    String filename = String.format(FILE_NAME_TEMPLATE, config.getSystemGuid(), fileCounter++);
    FileUploadRequest request = new FileUploadRequest(filename, fileData, METADATA);
    
    uploadCompleted = uploader.upload(request);
    
    try {
      // Waits for the uploader to call fileData and hand over its stream.
      countingStream = uploadStreamInitialized.get(defaultMessageTimeoutMillis, TimeUnit.MILLISECONDS);
    }
    catch (TimeoutException ex) {
      log.log(Level.WARNING, String.format("Attempt to initialize upload for history backfill file %s timed out after %d ms", filename, defaultMessageTimeoutMillis), log.isLoggable(Level.FINE) ? ex : null);
      
      // On any start failure, the method returns normally after clearing the stream future and
      // failing dataUploaded. The caller's dataUploaded check then throws, and a later add tries
      // again.
      uploadStreamInitialized = null;
      dataUploaded.completeExceptionally(ex);
      
      return;
    }
    catch (InterruptedException | ExecutionException ex) {
      log.log(Level.WARNING, "There was an error while initializing the upload for history backfill file " + filename, log.isLoggable(Level.FINE) ? ex : null);
      
      uploadStreamInitialized = null;
      dataUploaded.completeExceptionally(ex);
      
      return;
    }
    
    GZIPOutputStream compressedStream;
    try {
      // The GZIPOutputStream constructor writes the gzip header, so it can throw an IOException.
      compressedStream = new GZIPOutputStream(countingStream);
    }
    catch (IOException ex) {
      log.log(Level.WARNING, "Unable to create compressed upload stream for history backfill file " + filename, log.isLoggable(Level.FINE) ? ex : null);
      
      uploadStreamInitialized = null;
      dataUploaded.completeExceptionally(ex);
      
      return;
    }
    
    writer = new OutputStreamWriter(compressedStream, StandardCharsets.UTF_8);
    JSONWriter jsonSerializer = QuickJSONWriter.make(writer);
    serializer = new ForgeHistorySerializer(jsonSerializer);
    
    serializer.serializeStart();
    // A fresh file reports no data until a record is added.
    _hasData = false;
    
    log.finer(() -> "Initialized upload for history backfill file " + filename);
  }
  
  public void close() throws IOException
  {
    // Setting writer to null makes a second close call a no-op.
    if (writer != null) {
      writer.flush();
      writer.close();
      writer = null;
    }
  }
  
  // <editor-fold desc="Constants" defaultstate="collapsed">
  ///////////////////////////////////////////////////////////////
  // Constants
  ///////////////////////////////////////////////////////////////
  
  public static final String FILE_NAME_TEMPLATE = "%s_history_%s.gz";
  private static final String FILE_TYPE = "filetype";
  private static final String FILE_TYPE_VALUE = "history+gzip";
  private static final String MIME_TYPE = "mimetype";
  private static final String VERSION = "version";
  private static final String VERSION_VALUE = "2";
  private static final String MODE = "mode";
  private static final String MODE_VALUE = "BackfillAfterReconnect";
  
  // </editor-fold>
  
  // <editor-fold desc="Private Fields" defaultstate="collapsed">
  ///////////////////////////////////////////////////////////////
  // Private Fields
  ///////////////////////////////////////////////////////////////
  
  private final static Logger log = Logger.getLogger("cloudLink.channel.history");
  /**
   * The same static metadata map is attached to every upload request.
   */
  private final static Map<String, String> METADATA;
  static {
    METADATA = new HashMap<>();
    METADATA.put(FILE_TYPE, FILE_TYPE_VALUE);
    METADATA.put(MIME_TYPE, "application/json+gzip");
    METADATA.put(VERSION, VERSION_VALUE);
    METADATA.put(MODE, MODE_VALUE);
  }
  
  private boolean _hasData;
  
  private final BForgeHistoryChannelConfig config;
  
  private DataOutputStream countingStream;
  private OutputStreamWriter writer;
  private ForgeHistorySerializer serializer;
  private int fileCounter;
  
  /**
   * While a file is open, this holds the upload's stream future. It is null when no file is open.
   */
  private CompletableFuture<DataOutputStream> uploadStreamInitialized;
  private CompletableFuture<Void> dataUploaded;
  private CompletableFuture<Void> uploadCompleted;
  
  private final long defaultMessageTimeoutMillis;
  
  // </editor-fold>
}
