package com.tridium.clUtils.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.control.BNumericPoint;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.history.BHistoryId;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.PastLicenceCheck;
import javax.baja.sys.Sys;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.clUtils.BModelDiscoveryService;
import com.tridium.clUtilsBacnet.BBacnetModelDiscoverer;
import com.tridium.clUtilsNiagara.BNiagaraModelDiscoverer;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraProxyExt;

import example.StationBuilder;

/** The createProxies action reads the CSV's CreationInfo rows and creates what each names through its network's discoverer. */
class ProxyCreationJobTest
{
  @TempDir
  File home;

  @BeforeEach
  void start()
  {
    PastLicenceCheck.startStation(StationBuilder.build(), home);
  }

  @AfterEach
  void stop()
  {
    Sys.stopStation();
  }

  private static BModelDiscoveryService service()
  {
    return (BModelDiscoveryService)Sys.getService(BModelDiscoveryService.TYPE);
  }

  private static BJob ended(BOrd jobOrd) throws InterruptedException
  {
    BJob job = (BJob)jobOrd.get();
    for (long end = System.currentTimeMillis() + 20000; !job.getJobState().isComplete() && System.currentTimeMillis() < end; )
    {
      Thread.sleep(20);
    }
    return job;
  }

  /** A CSV row as a user writes it: five columns of their own, then the entry's CreationInfo. */
  private static String row(String entryName)
  {
    String info = "{\"name\":\"" + entryName + "\"}";
    return "net,dev,point,kind,units," + Base64.getEncoder().encodeToString(info.getBytes(StandardCharsets.UTF_8));
  }

  private static void discoverModel() throws Exception
  {
    assertEquals(BJobState.success, ended(service().discoverModel()).getJobState());
  }

  /** Runs createProxies on a CSV in the station home. */
  private BJob createProxies(String... lines) throws Exception
  {
    Files.write(new File(home, "proxies.csv").toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    service().setCreationFile(BOrd.make("file:^proxies.csv"));
    return ended(service().createProxies());
  }

  private static long logged(BJob job, String key)
  {
    String text = Lexicon.make("clUtils").getText(key);
    return Arrays.stream(job.log().getItems()).filter(item -> item.contains(text)).count();
  }

  private static final String HEADER = "Network,Device,Point,Type,Units,CreationInfo";
  private static final String EXISTS = "modelDiscoverer.createImport.exists";

  @Test
  void createProxiesCreatesWhatEachRowNamesUnlessItsNameIsPresent() throws Exception
  {
    discoverModel();
    BComponent bacnetPoints = (BComponent)BOrd.make("station:|slot:/Drivers/BacnetNetwork/AhuController/points").get();
    BNiagaraStation remote = (BNiagaraStation)BOrd.make("station:|slot:/Drivers/NiagaraNetwork/RemoteStation").get();
    bacnetPoints.remove("ZoneTemp");
    remote.getPoints().remove("OutsideAir");
    String[] csv = { HEADER,
      row("BacnetNetwork/AhuController/ZoneTemp.json"),
      row("NiagaraNetwork/RemoteStation/remote/OutsideAir.json"),
      row("NiagaraNetwork/RemoteStation/station/SupplyTemp.json") };

    assertEquals(BJobState.success, createProxies(csv).getJobState());
    BNumericPoint zoneTemp = (BNumericPoint)bacnetPoints.get("ZoneTemp");
    assertEquals("analogValue:1", ((BBacnetProxyExt)zoneTemp.getProxyExt()).getObjectId().encodeToString());
    assertEquals(BUnit.getUnit("celsius"), zoneTemp.getFacets().get(BFacets.UNITS), "the units of the discovered point");
    BNumericPoint outsideAir = (BNumericPoint)remote.getPoints().get("OutsideAir");
    assertEquals("slot:/remote/OutsideAir", ((BNiagaraProxyExt)outsideAir.getProxyExt()).getPointId());
    assertEquals(BHistoryId.make("^SupplyTemp"), ((BHistoryImport)remote.getHistories().get("SupplyTemp")).getHistoryId(),
      "imported into the device's own history");

    BJob again = createProxies(csv);
    assertEquals(3, logged(again, EXISTS));
    assertEquals(1, bacnetPoints.getChildren(BComponent.class).length);
    assertEquals(1, remote.getPoints().getChildren(BComponent.class).length);
    assertEquals(1, remote.getHistories().getChildren(BComponent.class).length);
  }

  @Test
  void aRowWithoutUsableCreationInfoFailsAloneAndTheOtherRowsRun() throws Exception
  {
    discoverModel();
    BJob job = createProxies(" Name , Device,Point,Type,Units, CreationInfo ",
      "BacnetNetwork,AhuController,ZoneTemp",
      "net,dev,point,kind,units,not base64!",
      row("BacnetNetwork/AhuController/NoSuchPoint.json"),
      row("BacnetNetwork/AhuController/ZoneTemp.json"));

    assertEquals(BJobState.success, job.getJobState());
    assertEquals(1, logged(job, "modelDiscovery.creation.missingInfo"));
    assertEquals(2, logged(job, "modelDiscovery.creation.error"));
    assertEquals(1, logged(job, EXISTS));
  }

  @Test
  void aMissingCreationFileOrOneWithoutACreationInfoColumnFailsTheJob() throws Exception
  {
    BJob noColumn = createProxies("Network,Device,Point,Type,Units,Info", row("BacnetNetwork/AhuController/ZoneTemp.json"));
    assertEquals(BJobState.failed, noColumn.getJobState());
    assertTrue(logged(noColumn, "modelDiscovery.creation.badFileFormat") > 0);
    assertEquals(0, logged(noColumn, EXISTS));

    service().setCreationFile(BOrd.make("file:^missing.csv"));
    BJob missing = ended(service().createProxies());
    assertEquals(BJobState.failed, missing.getJobState());
    assertTrue(logged(missing, "modelDiscovery.creation.fileNotFound") > 0);
  }

  @Test
  void theNetworkDiscovererIsFoundByTheNetworkTypeInTheModel() throws Exception
  {
    File model = new File(home, "types.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(model)))
    {
      for (String[] net : new String[][] { { "a", "bacnet:BacnetNetwork" }, { "b", "niagaraDriver:NiagaraNetwork" }, { "c", "baja:Folder" } })
      {
        out.putNextEntry(new ZipEntry(net[0] + "/networkInfo.json"));
        out.write(("{\"n:type\":\"" + net[1] + "\"}").getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
      }
    }
    BProxyCreationJob job = new BProxyCreationJob(service());

    try (ZipFile zip = new ZipFile(model))
    {
      assertInstanceOf(BBacnetModelDiscoverer.class, job.getNetworkAgent(zip, "a/networkInfo.json"));
      assertInstanceOf(BNiagaraModelDiscoverer.class, job.getNetworkAgent(zip, "b/networkInfo.json"));
      assertNull(job.getNetworkAgent(zip, "c/networkInfo.json"), "a type with no discoverer agent");
    }
  }
}
