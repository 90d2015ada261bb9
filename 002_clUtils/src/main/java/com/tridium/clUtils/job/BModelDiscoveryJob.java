/*
 * Station job that walks every device network and writes what each one's model discoverer reports
 * into the model zip file named by the discovery service. A network's default BModelDiscoverer
 * agent gets the first try; if it is absent, returns false or throws, each device under that
 * network is tried with its own discoverer instead. Progress is split evenly across networks, with
 * each network's share subdivided across its devices, and cancellation is checked before every
 * network and device. The service is told discovery is complete when run ends, whatever the
 * outcome.
 */
package com.tridium.clUtils.job;

import com.tridium.clUtils.BModelDiscoverer;
import com.tridium.clUtils.BModelDiscoveryService;
import com.tridium.util.CompUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;
import java.util.zip.ZipOutputStream;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.job.BSimpleJob;
import javax.baja.job.JobCancelException;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

@NiagaraType
public class BModelDiscoveryJob extends BSimpleJob {
  public Type getType() {
    return TYPE;
  }
  
  public static final Type TYPE = Sys.loadType(BModelDiscoveryJob.class);
  
  /**
   * If no discovery service is installed the field stays null and run fails at once with a
   * NullPointerException.
   */
  public BModelDiscoveryJob() {
    try {
      this.service = (BModelDiscoveryService)Sys.getService(BModelDiscoveryService.TYPE);
    } catch (ServiceNotFoundException e) {
      this.service = null;
    } 
  }
  
  public BModelDiscoveryJob(BModelDiscoveryService service) {
    this.service = service;
  }
  
  public void checkCancel() {
    if (!isAlive()) {
      log().message(lex.getText("modelDiscovery.canceled"));
      throw new JobCancelException(lex.getText("modelDiscovery.canceled"));
    } 
  }
  
  /**
   * Progress only moves forward: a value not above the current one just sends a heartbeat.
   */
  @Override
  public void progress(int progres) {
    int progress = getProgress();
    if (progres > progress) {
      super.progress(progres);
    } else {
      heartbeat();
    } 
  }
  
  /**
   * Maps count out of size onto the range start to end; for count 1, size 4, start 0, end 100 the
   * result is 25.
   */
  public void progress(int count, int size, int start, int end) {
    int prog = start + (int)((float) count / size * (end - start));
    progress(prog);
  }
  
  public void run(Context cx) throws Exception {
    Objects.requireNonNull(this.service, "Model Discovery Service not configured");
    
    try {
      discoverModelInfo(cx);
    } finally {
      // Runs after a failed or cancelled discovery as well.
      this.service.fireModelDiscoveryComplete(BBoolean.TRUE);
    }
  }
  
  /**
   * Uses the first element of the parsed model file ord as the file path; the caller owns the
   * returned stream and must close it.
   */
  public ZipOutputStream createModelFile() throws IOException {
    Objects.requireNonNull(this.service, "Model Discovery Service not configured");
    
    BOrd fileOrd = this.service.getModelFile();
    BIFile modelFile = BFileSystem.INSTANCE.makeFile((FilePath)fileOrd.parse()[0]);
    OutputStream fOut = modelFile.getOutputStream();
    ZipOutputStream zOut = new ZipOutputStream(new BufferedOutputStream(fOut));
    return zOut;
  }
  
  public void discoverModelInfo(Context cx) throws Exception {
    // Every BDeviceNetwork below the station, found once up front; networks added later are not
    // visited.
    BDeviceNetwork[] networks = (BDeviceNetwork[])CompUtil.getDescendants(Sys.getStation(), BDeviceNetwork.class);
    
    int netslen = networks.length;
    int netsdone = 0;
    try {
      ZipOutputStream out = createModelFile();
      // Records the failure thrown in the loop so a later close failure is attached to it as
      // suppressed instead of replacing it.
      Throwable exception = null;
      try {
        for (BDeviceNetwork network : networks) {
          checkCancel();
          progress(netsdone, netslen, 0, 100);
          
          BDevice[] devices = (BDevice[])CompUtil.getDescendants(network, BDevice.class);
          boolean discoveredByNetwork = false;
          
          AgentList netAgents = network.getAgents().filter(AgentFilter.is(BModelDiscoverer.TYPE));
          if (netAgents.size() > 0) {
            AgentInfo netInfo = netAgents.getDefault();
            BModelDiscoverer netDiscoverer = (BModelDiscoverer)netInfo.getInstance().as(BModelDiscoverer.class);
            
            // The network entry is written before discovery runs, so it is in the zip even when
            // discovery fails.
            netDiscoverer.addNetworkEntry(out, network, devices);
            try {
              discoveredByNetwork = netDiscoverer.discoverModelInfo(out, network, this);
            } catch (Exception modelDiscoveryException) {
              // Cancellation is rethrown to end the job; any other exception is only logged,
              // leaving discoveredByNetwork false so the per-device fallback runs.
              if (modelDiscoveryException instanceof JobCancelException) {
                log().message(lex.getText("modelDiscovery.canceled"));
                throw modelDiscoveryException;
              } 
              log().message(lex.getText("modelDiscovery.network.exception", new Object[] { network.getName(), network.getType(), modelDiscoveryException }));
            } 
          } else {
            log().message(lex.getText("modelDiscovery.network.noDiscoverer", new Object[] { network.getName(), network.getTypeDisplayName(cx) }));
          } 
          
          if (discoveredByNetwork) {
            log().success(lex.getText("modelDiscovery.network.success", new Object[] { network.getName() }));
          } else {
            log().message(lex.getText("modelDiscovery.network.failure", new Object[] { network.getName() }));
            int devslen = devices.length;
            int devsdone = 0;
            for (BDevice device : devices) {
              checkCancel();
              // Devices share this network's slice of the range; with 4 networks, the second
              // network spans 25 to 50, and its third of 4 devices reports 25 + 2/4 * 25 = 37.
              progress(devsdone, devslen, (int)(netsdone * 100.0D / netslen), (int)((netsdone + 1) * 100.0D / netslen));
              
              AgentList devAgents = device.getAgents().filter(AgentFilter.is(BModelDiscoverer.TYPE));
              if (devAgents.size() > 0) {
                AgentInfo devInfo = devAgents.getDefault();
                BModelDiscoverer devDiscoverer = (BModelDiscoverer)devInfo.getInstance().as(BModelDiscoverer.class);
                
                devDiscoverer.addDeviceEntry(out, device);
                try {
                  boolean discoveredByDevice = devDiscoverer.discoverModelInfo(out, device, this);
                  if (discoveredByDevice) {
                    log().success(lex.getText("modelDiscovery.device.success", new Object[] { device.getName() }));
                  } else {
                    log().message(lex.getText("modelDiscovery.device.failure", new Object[] { device.getName() }));
                  } 
                } catch (Exception modelDiscoveryException) {
                  // A device failure, including a JobCancelException from the discoverer, is
                  // logged and the loop moves on to the next device.
                  log().failed(lex.getText("modelDiscovery.device.exception", new Object[] { device.getName(), device.getType(), modelDiscoveryException }), modelDiscoveryException);
                } 
              } else {
                log().failed(lex.getText("modelDiscovery.device.noDiscoverer", new Object[] { device.getName(), device.getTypeDisplayName(cx) }));
              } 
              devsdone++;
            } 
          } 
          netsdone++;
        } 
      } catch (Throwable throwable) {
        exception = throwable;
        throw throwable;
      } finally {
        // Closing here finishes the zip archive; the close runs whether the loop ends normally or
        // by exception.
        if (out != null)
          if (exception != null) {
            try {
              out.close();
            } catch (Throwable throwable) {
              exception.addSuppressed(throwable);
            } 
          } else {
            out.close();
          }  
      } 
    } catch (Exception e) {
      // Any failure, including one from creating or closing the zip, ends up here and is
      // rethrown.
      if (!(e instanceof JobCancelException))
        log().failed(lex.getText("modelDiscovery.exception"), e);
      throw e;
    } 
  }
  
  protected static final Lexicon lex = Lexicon.make("clUtils");
  
  /**
   * Package-private and set only by the constructors.
   */
  BModelDiscoveryService service;
}
