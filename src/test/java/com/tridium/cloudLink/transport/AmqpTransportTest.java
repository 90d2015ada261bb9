package com.tridium.cloudLink.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import javax.baja.security.BPassword;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;

import org.apache.qpid.proton.amqp.messaging.Properties;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.auth.BPasswordAuthenticator;
import com.tridium.cloudLink.channel.BMessagingChannel;

import cloud.CloudStandIn;
import example.CloudTryStation;
import example.TryStation;

/** The AMQP transport of the start against the cloud stand-in, and the rules it routes received messages by. */
class AmqpTransportTest
{
  @TempDir
  File home;

  private CloudStandIn cloud;

  @AfterEach
  void stop()
  {
    CloudTryStation.stop();
    if (cloud != null) cloud.stop();
  }

  private static BCloudConnectionService ccs()
  {
    return (BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE);
  }

  private static void await(BooleanSupplier condition) throws InterruptedException
  {
    CloudTryStation.await(10_000, condition, "the condition");
  }

  @Test
  void connectsSendsWhatChannelsQueueRoutesRepliesAndReconnects() throws Exception
  {
    cloud = CloudStandIn.start(0, 0);
    List<JSONObject> received = new CopyOnWriteArrayList<>();
    cloud.getAmqpEndpoint().setMessageListener((device, json) -> received.add(json));
    CloudTryStation.startPointedAt(cloud, home);
    BPasswordAuthenticator password = (BPasswordAuthenticator)ccs().getAuthenticator("Password");
    password.getUsernameAndPassword().setUsername("station-1");
    password.getUsernameAndPassword().setPassword(BPassword.make("secret"));
    BAmqpTransport amqp = (BAmqpTransport)ccs().getTransport("AMQP");
    amqp.setConnectRetryInterval(BRelTime.makeSeconds(1));
    amqp.setAuthenticatorId("Password");

    amqp.reconnect().getFuture().orElseThrow().get(10, TimeUnit.SECONDS);
    assertTrue(amqp.isConnected());
    assertEquals("station-1", cloud.getAmqpEndpoint().getLastDevice());

    // a request the messaging channel queues, and the stand-in's reply by its correlation id
    String correlationId = UUID.randomUUID().toString();
    CompletableFuture<IMessage> reply = new CompletableFuture<>();
    amqp.setMessageResponseCallback(correlationId, reply::complete);
    Map<String, Object> metadata = new HashMap<>();
    metadata.put("CorrelationId", correlationId);
    metadata.put("ObjectType", "Ping");
    BMessagingChannel messaging = (BMessagingChannel)ccs().getChannel("Messaging");
    IMessageResponse sent = messaging.sendAsync("AMQP", new AmqpMessage("{\"ping\":1}".getBytes(StandardCharsets.UTF_8), metadata))
      .get(10, TimeUnit.SECONDS);
    assertInstanceOf(AmqpResponse.class, sent);
    assertTrue(new JSONObject(new String(reply.get(10, TimeUnit.SECONDS).getPayload(), StandardCharsets.UTF_8)).getBoolean("Acknowledged"));
    await(() -> received.stream().anyMatch(j -> j.optInt("ping") == 1));

    // a cloud command, routed by its key
    CompletableFuture<IMessage> command = new CompletableFuture<>();
    amqp.addMessageCallback("SystemCommand.1", command::complete);
    String commandId = cloud.command(new JSONObject().put("Command", "CloudPointReadCommand").put("CallingIdentity", "app1"));
    assertEquals(commandId, new JSONObject(new String(command.get(10, TimeUnit.SECONDS).getPayload(), StandardCharsets.UTF_8)).getString("CommandId"));

    // the stand-in restarts on the same ports: the transport connects again by itself
    int amqpPort = cloud.getAmqpPort();
    int apiPort = cloud.getApiPort();
    cloud.stop();
    await(() -> !amqp.isConnected());
    cloud = CloudStandIn.start(amqpPort, apiPort);
    await(amqp::isConnected);
    assertEquals("station-1", cloud.getAmqpEndpoint().getLastDevice());
  }

  @Test
  void repliesGoByCorrelationIdOtherMessagesByKeyAndGzipByContentType() throws Exception
  {
    TryStation.start(home);
    BAmqpTransport amqp = (BAmqpTransport)ccs().getTransport("AMQP");
    List<String> byKey = new CopyOnWriteArrayList<>();
    List<String> replies = new CopyOnWriteArrayList<>();
    amqp.addMessageCallback("PointWriteCommand.1", m -> byKey.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
    amqp.setMessageResponseCallback("c1", m -> replies.add(new String(m.getPayload(), StandardCharsets.UTF_8)));

    amqp.onMessageReceived(received("c1", "PointWriteCommand", "application/json", "reply".getBytes(StandardCharsets.UTF_8)), null);
    amqp.onMessageReceived(received("c1", "PointWriteCommand", "application/json", "again".getBytes(StandardCharsets.UTF_8)), null);
    amqp.onMessageReceived(received("c2", "PointWriteCommand", "application/json", "unknown".getBytes(StandardCharsets.UTF_8)), null);
    amqp.onMessageReceived(received(null, "PointWriteCommand", "application/json", "command".getBytes(StandardCharsets.UTF_8)), null);
    amqp.onMessageReceived(received(null, "PointWriteCommand", "application/json+gzip", gzip("zipped")), null);
    amqp.onMessageReceived(received(null, "Other", "application/json", "nobody".getBytes(StandardCharsets.UTF_8)), null);

    assertEquals(List.of("reply"), replies, "a reply reaches its callback once; one with another correlation id is dropped");
    assertEquals(List.of("command", "zipped"), byKey, "messages without a correlation id go by key, gzip unzipped by its content type");
    assertFalse(amqp.isConnected());
  }

  private static AmqpMessage received(String correlationId, String objectType, String contentType, byte[] body)
  {
    Map<String, Object> metadata = new HashMap<>();
    metadata.put("ObjectType", objectType);
    metadata.put("ObjectVersion", "1");
    metadata.put("MessageContentType", contentType);
    AmqpMessage message = new AmqpMessage(body, metadata);
    Properties properties = new Properties();
    properties.setMessageId(UUID.randomUUID().toString());
    properties.setCorrelationId(correlationId);
    message.getMessage().setProperties(properties);
    return message;
  }

  private static byte[] gzip(String text) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (GZIPOutputStream zip = new GZIPOutputStream(out))
    {
      zip.write(text.getBytes(StandardCharsets.UTF_8));
    }
    return out.toByteArray();
  }
}
