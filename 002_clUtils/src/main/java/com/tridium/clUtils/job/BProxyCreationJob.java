package com.tridium.clUtils.job;

import com.tridium.clUtils.BModelDiscoverer;
import com.tridium.clUtils.BModelDiscoveryService;
import com.tridium.driver.file.util.CsvParser;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.job.BSimpleJob;
import javax.baja.job.JobCancelException;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Job used to import points and create proxy points based on the information provided in a Model Discovery model.
 */

@NiagaraType
public class BProxyCreationJob extends BSimpleJob {
  public Type getType() {
    return TYPE;
  }
  
  public static final Type TYPE = Sys.loadType(BProxyCreationJob.class);

  /**
   * With no service in the station the field stays null, and run then fails at its null check.
   */
  public BProxyCreationJob() {
    try {
      this.service = (BModelDiscoveryService)Sys.getService(BModelDiscoveryService.TYPE);
    } catch (ServiceNotFoundException e) {
      this.service = null;
    }
  }

  public BProxyCreationJob(BModelDiscoveryService service) {
    this.service = service;
  }

  @Override
  public void run(Context cx) throws Exception {
    Objects.requireNonNull(this.service, "Model Discovery Service not configured");

    // Get the creation file
    BOrd fileOrd = this.service.getCreationFile();
    BIFile creationFile = BFileSystem.INSTANCE.findFile((FilePath)fileOrd.parse()[0]);

    // If file is null, throw exception to fail job and store exception
    if (creationFile == null) {
      String message = lex.getText("modelDiscovery.creation.fileNotFound");
      log().failed(message);
      throw new Exception(message);
    }

    // Use a scoped reader to "auto" close the reader when the code leaves this block
    try (BufferedReader reader = new BufferedReader(
      new InputStreamReader(creationFile.getInputStream(),
        StandardCharsets.UTF_8))) {
      CsvParser parser = new CsvParser(reader);
      String[][] csvData = parser.parseAll();

      // Checks for a valid csv value and that the entry is a CreationInfo string entry
      if (csvData.length < 1 || csvData[0].length <= CREATION_INFO_INDEX
        || !CREATION_INFO_HEADER.equals(csvData[0][CREATION_INFO_INDEX].trim())) {
        String message = lex.getText("modelDiscovery.creation.badFileFormat");
        log().failed(message);
        throw new Exception(message);
      }

      fileOrd = this.service.getModelFile();
      BIFile modelFile = BFileSystem.INSTANCE.makeFile((FilePath)fileOrd.parse()[0]);

      // The model file must be on a local file store, or this cast fails the job.
      try(ZipFile zipFile = new ZipFile(((BLocalFileStore)modelFile.getStore()).getLocalFile())) {
        // Row 0 is the header, so data rows start at 1.
        for (int lcv = 1; lcv < csvData.length; ++lcv) {
          // With 5 rows, row 1 gives 0% and row 4 gives 75%. A file with only a header skips the
          // loop, so progress(count, size) never divides by zero.
          progress(lcv, csvData.length);

          // Skip rows that have no creation info column
          if (csvData[lcv].length <= CREATION_INFO_INDEX) {
            log().message(lex.getText("modelDiscovery.creation.missingInfo", new Object[] { lcv }));
            continue;
          }

          try {
            // Decode the information from base64 to json
            byte[] creationBytes = Base64.getDecoder().decode(csvData[lcv][CREATION_INFO_INDEX]);
            JSONObject creationInfo = new JSONObject(new String(creationBytes, StandardCharsets.UTF_8));

            // Get the name (path) of the creation info json
            String entryName = creationInfo.getString("name");
            // Paths are resolved against the entry's first two names, the network and the device.
            // For "net1/dev1/points.json", as for "net1/dev1/station/hist.json", the network entry
            // is "net1/networkInfo.json" and the device entry is "net1/dev1/deviceInfo.json".
            URI path = new URI(entryName.substring(0, entryName.indexOf('/', entryName.indexOf('/') + 1) + 1));

            // Get the network Agent
            String networkEntryName = path.resolve("../networkInfo.json").getPath();
            // Null when the network type has no discoverer agent; the row then fails and is logged
            // by the catch below.
            BModelDiscoverer networkDiscoverer = getNetworkAgent(zipFile, networkEntryName);

            // Get the device information
            String deviceEntryName = path.resolve("deviceInfo.json").getPath();
            JSONObject deviceInfo = getDeviceInfo(zipFile, deviceEntryName);

            // Get the discovery information
            JSONObject discoveryInfo = extractJsonData(zipFile, entryName);

            // Perform the import
            networkDiscoverer.createImport(discoveryInfo, deviceInfo, this);
          }catch(Exception ex) {
            // Errors are logged per row, and the remaining rows still run.
            log().message(lex.getText("modelDiscovery.creation.error", new Object[] { lcv, ex.getLocalizedMessage() }));
          }
        }
      }
    }
  }
  
  public void checkCancel() {
    if (!isAlive()) {
      log().message(lex.getText("modelDiscovery.creation.canceled"));
      throw new JobCancelException(lex.getText("modelDiscovery.creation.canceled"));
    }
  }
  
  @Override
  public void progress(int progres) {
    int progress = getProgress();
    
    if (progres > progress) {
      super.progress(progres);
    } else {
      heartbeat();
    }
  }
  
  public void progress(int count, int size) {
    // Maps rows 1..size-1 onto 0..100. It is only called with size of at least 2, so the divisor
    // is never 0.
    int prog = (int)((float) (count - 1) / (size - 1) * 100);
    progress(prog);
  }
  
  /**
   * Extracts the data from a zip entry and converts to a JSON Object
   * 
   * @param zipFile - ZipFile for the entry
   * @param entryName - Path of the entry within the zip file
   * @return - JSON object that is represented by the entry data
   * @throws IOException
   */
  protected static JSONObject extractJsonData(ZipFile zipFile, String entryName) throws IOException {
    // Get the stream for the specific entry
    ZipEntry entry = zipFile.getEntry(entryName);

    // A missing entry makes getEntry return null and this call throw, which fails the current row.
    InputStream inputStream = zipFile.getInputStream(entry);

    // Closing the reader also closes the entry stream.
    try(BufferedReader bufferedReader = new BufferedReader(
      new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {

      return new JSONObject(new JSONTokener(bufferedReader));
    }
  }

  /**
   * Retrieve a BModelDiscoverer from the zip file.  If not found it will be created and stored for reuse.
   *
   * @param zipFile - ZipFile that contains the network entry information
   * @param entryName - Path of the network entry within the zip file
   * @return - BModelDiscoverer
   * @throws IOException
   */
  protected BModelDiscoverer getNetworkAgent(ZipFile zipFile, String entryName) throws IOException {
    // Cached by entry path for the life of this job. A network type without a discoverer is not
    // cached, so its entry is read again for every row that uses it.
    if(!networkMap.containsKey(entryName)) {
      JSONObject networkInfo = extractJsonData(zipFile, entryName);

      String networkTypeName = networkInfo.getString(NIAGARA_TYPE);
      // An instance of the network type is made only to list its agents; the type name must be
      // loadable, or the row fails.
      AgentList netAgents = Sys.getType(networkTypeName).getInstance().getAgents().filter(AgentFilter.is(BModelDiscoverer.TYPE));

      // Only map the item if it supports being discovered
      if (netAgents.size() > 0) {
        AgentInfo netInfo = netAgents.getDefault();
        networkMap.put(entryName, (BModelDiscoverer) netInfo.getInstance().as(BModelDiscoverer.class));
      }
    }

    return networkMap.get(entryName);
  }

  /**
   * Retrieve a JSON Object that contains the device information from the zip file.  If not found it will be created
   * and stored for reuse.
   *
   * @param zipFile - ZipFile that contains the device entry information
   * @param entryName - Path of the device information entry within the zip file
   * @return - JSON object that is represented by the entry data
   * @throws IOException
   */
  protected JSONObject getDeviceInfo(ZipFile zipFile, String entryName) throws IOException {
    // Each device entry is read once per job and then shared by every row under that device.
    if(!deviceMap.containsKey(entryName)) {
      deviceMap.put(entryName, extractJsonData(zipFile, entryName));
    }

    return deviceMap.get(entryName);
  }

  protected static final Lexicon lex = Lexicon.make("clUtils");

  /**
   * Zero-based, so the creation info is the sixth CSV column.
   */
  private static final int CREATION_INFO_INDEX = 5;
  /**
   * Same text as ModelDiscoveryConstants.CREATION_INFO.
   */
  private static final String CREATION_INFO_HEADER = "CreationInfo";
  /**
   * Key in networkInfo.json that holds the Niagara type name of the network.
   */
  private static final String NIAGARA_TYPE = "n:type";

  private BModelDiscoveryService service;

  private final Map<String, BModelDiscoverer> networkMap = new HashMap<String, BModelDiscoverer>();
  private final Map<String, JSONObject> deviceMap = new HashMap<String, JSONObject>();
}
