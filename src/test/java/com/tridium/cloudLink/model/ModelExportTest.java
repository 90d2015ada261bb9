/*
 * Runs a component export policy of the model channel once and checks the model file it uploads:
 * its metadata, the SupplyTemp point under its cloud id, and SupplyTemp's history under the
 * history's cloud id. Cloud ids are given first, because the model's entities are keyed by them.
 */
package com.tridium.cloudLink.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.baja.history.BHistoryId;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BModelChannel;
import com.tridium.cloudLink.forge.auth.BRpkAuthenticator;
import com.tridium.cloudLink.objectIdentity.BCloudIdManager;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;

import cloud.CloudStandIn;
import example.CloudTryStation;
import example.CloudTryStationTestBase;

/** A model export policy of the start's model channel uploads the model to the cloud stand-in. */
class ModelExportTest
  extends CloudTryStationTestBase
{
  @Test
  void aComponentExportUploadsTheComponentsWithCloudIdsAndTheHistories() throws Exception
  {
    BCloudConnectionService ccs = CloudTryStation.start(cloud, home);
    BCloudIdManager ids = ccs.getCloudIdManager();
    ids.execute();
    // The policy is added only after the id manager succeeds, so the point and its history already
    // have ids.
    CloudTryStation.await(() -> !ids.getLastSuccess().isNull(), "cloud ids are given");
    BComponentExportPolicy policy = new BComponentExportPolicy();
    ((BModelChannel)ccs.getChannel("Model")).getPolicies().add("Components", policy);

    policy.execute();

    // Waiting for either outcome ends the wait on a failure instead of timing out; the next line
    // then reports the fault cause.
    CloudTryStation.await(() -> !policy.getLastSuccess().isNull() || !policy.getLastFailure().isNull(), "the export ends");
    assertTrue(policy.getLastFailure().isNull(), policy.getFaultCause());
    String device = ((BRpkAuthenticator)ccs.getAuthenticator("RpkAuthenticator")).getSystemGuid();
    // The uploaded model is read from the fixture's blobs/uploads/<guid>/<guid>_model_0.json,
    // where guid is the RPK authenticator's system guid.
    JSONObject model = new JSONObject(Files.readString(new File(CloudStandIn.DIR, "blobs/uploads/" + device + "/" + device + "_model_0.json").toPath()));
    assertEquals(device, model.getJSONObject("metadata").getString("systemGuid"));
    JSONObject entities = model.getJSONObject("entities");
    BComponent supplyTemp = (BComponent)Sys.getStation().get("Points").asComplex().get("SupplyTemp");
    JSONObject point = entities.getJSONObject(CloudLinkTagUtil.getCloudIdString(supplyTemp).get());
    assertEquals("SupplyTemp", point.getString("n"));
    assertTrue(point.has("tags") && point.has("relations"));
    String historyCloudId = ids.getHistoryCloudId(BHistoryId.make("/station/SupplyTemp")).get();
    // The history entity's first entry in p holds the history id as its v.
    assertEquals("/station/SupplyTemp", entities.getJSONObject(historyCloudId).getJSONArray("p").getJSONObject(0).getString("v"));
    // The first job of the job service is taken as the export's job; one line of its log must end
    // with the ingestion status Completed.
    BJob job = BJobService.getService().getChildren(BJob.class)[0];
    assertTrue(Arrays.stream(job.log().getItems()).anyMatch(i -> i.endsWith("Model ingestion status: Completed")), "NCS asks for the ingestion status");
  }
}
