package com.tridium.cloudLink.forge.msg;

import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.MODEL_FOLDER_NAME;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;
import com.tridium.cloudLink.forge.model.ModelEncoderPlugin;
import com.tridium.cloudLink.msg.ISendModelEntitiesHandler;
import com.tridium.cloudLink.msg.ISendModelResult;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.history.BHistoryConfig;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;

/**
 * Writes model entities into model files in the station's cloudLinkModel folder and hands each
 * finished file to the file uploader. A file is one JSON document:
 * {"metadata":{...},"entities":{cloudId:{...},...}}; components and history configs are written by
 * the Forge model serializers, and the JSON objects of a model discovery export under their
 * "cloudId". add reports the bytes written to the current file; toMessage closes the file and
 * returns its upload request, or null when uploadModelFiles is off (the file is then kept).
 */
public class ForgeFileSendModelEntitiesHandler implements ISendModelEntitiesHandler
{
  public ForgeFileSendModelEntitiesHandler(BChannelConfig channelConfig)
  {
    // Throws ClassCastException unless the config is a BForgeModelChannelConfig.
    config = (BForgeModelChannelConfig)channelConfig;
  }

  @Override
  public void setProperties(Map<String, Object> p)
  {
    // Must hold the export policy under "policy", which the serializers read.
    resources = p;
  }

  @Override
  public int add(Object entity)
  {
    try
    {
      // The first add after construction or after toMessage opens a new model file.
      if (writer == null)
      {
        openModelFile();
      }

      // A history config in the station (a history extension's) is a component the policy's
      // query found; the configs of the history database are the histories.
      if (entity instanceof BHistoryConfig && !((BHistoryConfig)entity).isMounted())
      {
        if (historySerializer == null)
        {
          historySerializer = new ForgeFileHistoryConfigSerializer(config, resources, plugin);
        }
        historySerializer.serialize((BHistoryConfig)entity);
      }
      else if (entity instanceof BComponent)
      {
        componentSerializer.serialize((BComponent)entity);
      }
      else if (entity instanceof JSONObject)
      {
        JSONObject object = (JSONObject)entity;
        String cloudId = object.optString(CLOUD_ID, "");
        // An object without a cloud id is kept under a name unique in its file.
        jw.key(cloudId.isEmpty() ? ENTITY + entityCount : cloudId).value(object);
      }
      else
      {
        log.fine(() -> "Model entity of unsupported type skipped: " + entity);
      }

      ++entityCount;
      _hasData = true;

      return countingStream.size();
    }
    catch (IOException ex)
    {
      throw new UncheckedIOException("Unable to write model file " + file, ex);
    }
  }

  @Override
  public boolean hasData()
  {
    return _hasData;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    if (writer == null)
    {
      return null;
    }

    final File done = file;
    try
    {
      closeModelFile();
    }
    catch (IOException ex)
    {
      throw new UncheckedIOException("Unable to close model file " + done, ex);
    }

    log.fine(() -> String.format("Model file written: file=[%s], entities=[%d]", done, entityCount));
    entityCount = 0;

    if (!config.getUploadModelFiles())
    {
      return null;
    }

    pendingUpload = done;
    return new FileUploadRequest(done.getName(), out ->
    {
      try
      {
        Files.copy(done.toPath(), out);
      }
      catch (IOException ex)
      {
        throw new UncheckedIOException("Unable to read model file " + done, ex);
      }
    }, METADATA);
  }

  /**
   * For an uploaded file, the returned future is completed with the upload's outcome (within
   * modelFileUploadTimeout); channelFuture follows it, and the file is deleted after a successful
   * upload when deleteModelFiles is on. When nothing is uploaded, both are completed at once.
   * Nothing reads the result, so it is null.
   */
  @Override
  public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<ISendModelResult> channelFuture, IMessage message)
  {
    final File uploaded = pendingUpload;
    pendingUpload = null;

    CompletableFuture<IMessageResponse> future = new CompletableFuture<>();
    if (uploaded == null)
    {
      future.complete(null);
      channelFuture.complete(null);
      return future;
    }

    future.orTimeout(config.getModelFileUploadTimeout().getMillis(), TimeUnit.MILLISECONDS)
      .whenComplete((resp, err) ->
        {
          if (err != null)
          {
            log.log(Level.WARNING, "Model file upload failed: " + uploaded.getName(), log.isLoggable(Level.FINE) ? err : null);
            channelFuture.completeExceptionally(err);
            return;
          }

          log.finer(() -> "Model file uploaded: " + uploaded.getName());
          if (config.getDeleteModelFiles() && !uploaded.delete())
          {
            log.info("Unable to delete uploaded model file " + uploaded);
          }
          channelFuture.complete(null);
        }
      );

    return future;
  }

  /**
   * Closes and deletes a model file left open by a failed export.
   */
  @Override
  public void close()
    throws IOException
  {
    if (writer != null)
    {
      final File partial = file;
      try
      {
        closeModelFile();
      }
      finally
      {
        if (!partial.delete())
        {
          log.info("Unable to delete partial model file " + partial);
        }
      }
    }
  }

  private void openModelFile()
    throws IOException
  {
    File folder = new File(Sys.getStationHome(), MODEL_FOLDER_NAME);
    if (!folder.isDirectory() && !folder.mkdirs())
    {
      throw new IOException("Unable to create model folder " + folder);
    }

    // The counter rises once per file, so system guid "G" gives "G_model_0.json", then
    // "G_model_1.json"; a later export writes over the files of an earlier one.
    file = new File(folder, String.format(FILE_NAME_TEMPLATE, config.getSystemGuid(), fileCounter++));

    // Bytes are counted as they leave the writer, before the file buffer.
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    OutputStreamWriter fileWriter = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    try
    {
      jw = QuickJSONWriter.make(fileWriter);
      // The plugin writes into this handler's writer and leaves closing it to the handler.
      plugin = new ModelEncoderPlugin(jw);
      componentSerializer = new ForgeFileComponentSerializer(config, resources, plugin);
      historySerializer = null;

      JSONObject metadata = config.makeModelMetadata();
      metadata.put(CUSTOMER_ID, config.getCustomerId());

      jw.object();
      jw.key(METADATA_KEY).value(metadata);
      jw.key(ENTITIES).object();
    }
    catch (IOException | RuntimeException ex)
    {
      // A file that could not be started is dropped.
      fileWriter.close();
      if (!file.delete())
      {
        log.info("Unable to delete model file " + file);
      }
      throw ex;
    }

    countingStream = out;
    writer = fileWriter;
    _hasData = false;
  }

  private void closeModelFile()
    throws IOException
  {
    try
    {
      jw.endObject();
      jw.endObject();
      componentSerializer.close();
      if (historySerializer != null)
      {
        historySerializer.close();
      }
      writer.flush();
    }
    finally
    {
      // Always cleared, even on failure, so the next add opens a fresh file.
      writer.close();
      writer = null;
      jw = null;
      plugin = null;
      componentSerializer = null;
      historySerializer = null;
      _hasData = false;
    }
  }

  public static final String FILE_NAME_TEMPLATE = "%s_model_%d.json";
  private static final String METADATA_KEY = "metadata";
  private static final String ENTITIES = "entities";
  private static final String CUSTOMER_ID = "customerId";
  private static final String CLOUD_ID = "cloudId";
  private static final String ENTITY = "entity";

  private final static Map<String, String> METADATA;
  static
  {
    METADATA = new HashMap<>();
    METADATA.put("filetype", "model+json");
    METADATA.put("mimetype", "application/json");
    METADATA.put("version", BForgeModelChannelConfig.MODEL_VERSION);
  }

  private final static Logger log = Logger.getLogger("cloudLink.channel.model");

  private final BForgeModelChannelConfig config;
  private Map<String, Object> resources;

  private File file;
  private DataOutputStream countingStream;
  private OutputStreamWriter writer;
  private JSONWriter jw;
  private ModelEncoderPlugin plugin;
  private ForgeFileComponentSerializer componentSerializer;
  private ForgeFileHistoryConfigSerializer historySerializer;
  private int fileCounter;
  private int entityCount;
  private boolean _hasData;

  private File pendingUpload;
}
