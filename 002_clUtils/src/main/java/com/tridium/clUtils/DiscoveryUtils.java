package com.tridium.clUtils;

import com.tridium.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.baja.driver.BDevice;
import javax.baja.job.BJob;
import javax.baja.job.JobLog;
import javax.baja.naming.SlotPath;
import javax.baja.util.Lexicon;

/**
 * DiscoveryUtils provides utility methods used by model discovery that are not specific to
 * particular models.
 *
 */
public final class DiscoveryUtils
{
  /**
   * This is an internal utility class. Private Constructor that can't be invoked.
   */
  private DiscoveryUtils()
  {
    // do not allow instances
  }

  /**
   * The pattern that matches slashes literally.
   */
  private static final Pattern FWD_SLASH_MATCHER = Pattern.compile("/", Pattern.LITERAL);

  /**
   * Returns the slot path of the device starting at its network, with slashes replaced by the zip path separator.
   *
   * @param dev BDevice
   * @return zip path for the device
   */
  public static String getDevicePathFromNetwork(BDevice dev)
  {
    SlotPath spdev = dev.getSlotPath();
    // The device's slot path must start with its network's slot path for the copy below.
    SlotPath spnet = dev.getNetwork().getSlotPath();
    String[] devnames = spdev.getNames();
    // Keeps the network's own name plus everything below it, e.g. network "/Drivers/Net" (depth 2)
    // and device "/Drivers/Net/Dev" (depth 3) give 2 names.
    String[] newnames = new String[spdev.depth() - spnet.depth() + 1];
    // Copying from index depth-1 starts at the network name, giving ["Net","Dev"].
    System.arraycopy(devnames, spnet.depth() - 1, newnames, 0, newnames.length);
    // substring(1) drops the leading slash, so "/Net/Dev" becomes "Net", separator, "Dev".
    return FWD_SLASH_MATCHER.matcher(new SlotPath("slot",newnames).getBody().substring(1)).replaceAll(ModelDiscoveryConstants.ZIP_PATH_SEPARATOR.toString());
  }

  private static final Lexicon lex = Lexicon.make("clUtils");

  public static JSONObject readJSONObject(InputStream is) throws IOException
  {
    StringBuilder sb = new StringBuilder();
    // The reader closes the given stream when done. The whole stream must be one JSON object.
    try (BufferedReader r = new BufferedReader(new InputStreamReader(is,StandardCharsets.UTF_8)))
    {
      int c = 0;
      while((c = r.read()) != -1) sb.append((char)c);
      return new JSONObject(sb.toString());
    }
  }
  public static void waitForJob(BJob job, JobLog log, String jobName)
  {
    int count = 0;
    // Polls every 2 seconds until the job dies or completes.
    while (job.isAlive() && !job.getJobState().isComplete())
    {
      // A wait message is logged every fifth poll, about every 10 seconds.
      if (++count % 5 == 0)
      {
        log.message(lex.getText("modelDiscovery.discovery.wait", jobName));
      }
      try
      {
        Thread.sleep(2000);
      }
      catch (InterruptedException e)
      {
        // An interrupt is reported by ending the log as failed.
        log.endFailed(lex.getText("modelDiscovery.discovery.exception", jobName), e);
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  public static String makeCloudId()
  {
    return UUID.randomUUID().toString();
  }
  public static void writeZipEntry(String basePath, String name, JSONObject hist, ZipOutputStream out)
    throws IOException
  {
    // No separator is inserted, so basePath must already end with one. "Net/Dev/" plus "pt" gives
    // "Net/Dev/pt.json".
    out.putNextEntry(new ZipEntry(basePath +name+ ".json"));
    // Flushed but not closed, so the ZipOutputStream stays open for later entries.
    OutputStreamWriter osw = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    osw.write(hist.toString());
    osw.flush();
    out.closeEntry();
  }
}
