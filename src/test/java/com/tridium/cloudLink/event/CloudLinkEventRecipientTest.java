/*
 * Starts the station from CloudTryStation, finds the BCloudLinkEventRecipient under the station's
 * BEventService and posts events for the SupplyTemp point through that service. Every message the
 * cloud receives lands in the list that CloudTryStation.received returns, which await polls. With
 * batching off, a single event must arrive in a message carrying an Events array and naming its
 * component's slot path. With batching on and a batch size of 2, two posted events must arrive
 * together in one message whose Events array has exactly two entries.
 */
package com.tridium.cloudLink.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.baja.event.BEvent;
import javax.baja.event.BEventService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import example.CloudTryStation;
import example.CloudTryStationTestBase;

/** Events of the start's components, posted to its event service, reach the cloud stand-in. */
class CloudLinkEventRecipientTest
  extends CloudTryStationTestBase
{
  @Test
  void aComponentEventReachesTheCloudAloneAndInABatch() throws Exception
  {
    CloudTryStation.start(cloud, home);
    List<JSONObject> received = CloudTryStation.received(cloud);
    BEventService events = (BEventService)Sys.getService(BEventService.TYPE);
    // Uses the first BCloudLinkEventRecipient child of the event service.
    BCloudLinkEventRecipient recipient = events.getChildren(BCloudLinkEventRecipient.class)[0];
    BComponent point = (BComponent)Sys.getStation().get("Points").asComplex().get("SupplyTemp");

    recipient.setEnableBatchEvents(false);
    events.postEvent(new BEvent(point.getNavOrd(), BString.make("alone")));
    CloudTryStation.await(() -> received.stream().anyMatch(m -> m.has("Events") && m.toString().contains("alone")), "the event reaches the cloud");
    assertTrue(received.stream().anyMatch(m -> m.toString().contains("slot:/Points/SupplyTemp")), "the event names its component");

    recipient.setEnableBatchEvents(true);
    recipient.setEventBatchSize(2);
    // Both events are posted before any wait, so together they can fill the batch of two set
    // above.
    events.postEvent(new BEvent(point.getNavOrd(), BString.make("first")));
    events.postEvent(new BEvent(point.getNavOrd(), BString.make("second")));
    CloudTryStation.await(() -> received.stream().anyMatch(m -> m.has("Events") && m.getJSONArray("Events").length() == 2), "the full batch reaches the cloud");
  }
}
