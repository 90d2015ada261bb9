// Stand-in for the cloud side: the HTTPS APIs the station calls (registration, certificates, provisioning, tokens, file upload, blobs, backups, history egress), answered from what they receive.
package cloud;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers every API path the station's request classes build, from what each request carries:
 * the registration codes it hands out wait for a person ({@link #approve}) or run out
 * ({@link #expire}); CSRs are signed by the stand-in's CA; ids it hands out (device uuids, system
 * GUIDs, operation, backup and upload ids) are remembered and answered back; uploaded blobs are
 * checked against their CRC64, assembled and kept under target/cloud/blobs; history records the
 * station sends (over AMQP or in uploaded history files) are kept per point and answered by the
 * history egress API. Every request and every answer is printed. An unknown path answers 404 with
 * a JSON message.
 */
public final class CloudApi
{
  CloudApi(AmqpEndpointTls tls, File dataDir) throws Exception
  {
    this.tls = tls;
    this.dataDir = dataDir;
    jwk = RsaJwkGenerator.generateJwk(2048);
    jwk.setKeyId("cloud-stand-in");
    SecureRandom random = new SecureRandom();
    random.nextBytes(hubKey);
  }

  /** The hosts (host:port) the answers name: this API, and the IoT hub (the AMQP endpoint). */
  void setHosts(String apiHost, String hubHost)
  {
    this.apiHost = apiHost;
    this.hubHost = hubHost;
  }

  /** How long the certificates it signs from now on are valid (365 days at first). */
  void setCertificateHours(long hours)
  {
    this.certificateHours = hours;
    print("the certificates signed from now on are valid for " + hours + " hours");
  }

  /** When true, the Forge CSR answer sends the station through the Azure DPS registration instead of the connections call. */
  void setForgeDps(boolean dps)
  {
    this.forgeDps = dps;
  }

  // region console

  /** Completes the registration a person would complete with this code (user code, registration key or ownership code). */
  public synchronized boolean approve(String code)
  {
    Registration r = find(code);
    if (r == null)
    {
      print("approve: no registration with code " + code + " (known: " + codes() + ")");
      return false;
    }
    if (r.expired)
    {
      print("approve: registration " + r.code + " has expired");
      return false;
    }
    r.approved = true;
    print("approve: " + r.kind + " registration " + r.code + " approved; the station's next poll gets " + r.id);
    return true;
  }

  /** Lets the registration of this code run out: the next poll answers "expired". */
  public synchronized boolean expire(String code)
  {
    Registration r = find(code);
    if (r == null)
    {
      print("expire: no registration with code " + code + " (known: " + codes() + ")");
      return false;
    }
    r.expired = true;
    print("expire: " + r.kind + " registration " + r.code + " has expired");
    return true;
  }

  /** The codes waiting for a person. */
  public synchronized List<String> pendingCodes()
  {
    List<String> list = new ArrayList<>();
    for (Registration r : registrations)
    {
      if (!r.approved && !r.expired) list.add(r.code);
    }
    return list;
  }

  /** The last system GUID or device uuid handed out (the audience of a command token), or null. */
  public synchronized String getLastSystemId()
  {
    return lastSystemId;
  }

  /** A JWT signed with the key the JWKS path serves: issuer this API, the audience and cloud roles given, one hour. */
  public String mintToken(String appId, String audience, List<String> cloudRoles) throws Exception
  {
    JwtClaims claims = new JwtClaims();
    claims.setIssuer("https://" + apiHost);
    claims.setSubject(appId);
    claims.setAudience(audience);
    claims.setClaim("appid", appId);
    claims.setStringListClaim("cloudroles", cloudRoles);
    claims.setIssuedAtToNow();
    claims.setExpirationTimeMinutesInTheFuture(60);
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(jwk.getPrivateKey());
    jws.setKeyIdHeaderValue(jwk.getKeyId());
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    return jws.getCompactSerialization();
  }

  /** Keeps the history records of a JSON message the station sent over AMQP. */
  public synchronized void noteMessage(String deviceId, JSONObject json)
  {
    int n = noteHistory(json);
    if (n > 0) print("kept " + n + " history record(s) from device " + deviceId + " for the history egress API");
  }

  // endregion

  // region requests

  /** Answers one request and prints both. */
  public Response answer(Request request)
  {
    print(request.describe());
    Response response;
    try
    {
      synchronized (this)
      {
        response = route(request);
      }
    }
    catch (Exception e)
    {
      response = Response.error(500, e.toString());
    }
    print(response.describe(request));
    return response;
  }

  private Response route(Request r) throws Exception
  {
    String m = r.method;
    String p = r.path;
    Matcher x;
    // federated identity (NCS)
    if (m.equals("POST") && p.equals("/api/v1/deviceregistration/init")) return fedIdInit(r);
    if (m.equals("POST") && p.equals("/api/v1/deviceregistration/uuid")) return fedIdUuid(r);
    if (m.equals("POST") && p.equals("/api/v1/certificate/bootstrap")) return fedIdCsr(r, "bootstrap");
    if (m.equals("POST") && p.equals("/api/v1/certificate/bootstrap-renew")) return fedIdCsr(r, "bootstrap-renew");
    if (m.equals("POST") && p.equals("/api/v1/certificate/rolling")) return fedIdCsr(r, "rolling");
    if (m.equals("GET") && (x = MANIFEST.matcher(p)).matches()) return manifest(r, x.group(1));
    if (m.equals("POST") && p.equals(OCSP_PATH)) return ocsp(r);
    if (m.equals("GET") && p.equals("/register")) return Response.text(200, "Complete this registration at the cloud stand-in's console: approve " + r.param("code"));
    // forge device code registration, certificates, connections
    if (m.equals("POST") && p.equals("/api/v2/systems/device/code")) return forgeDeviceCode(r);
    if (m.equals("POST") && p.equals("/api/v2/systems/device/token")) return forgeDeviceToken(r);
    if (m.equals("POST") && p.equals("/api/v2/systems/certificate")) return forgeCsr(r);
    if (m.equals("POST") && p.equals("/api/v2/systems/certificate/renew")) return forgeCsrRenewal(r);
    if (m.equals("POST") && p.equals("/api/v2/systems/connections")) return connections(r);
    if (m.equals("PUT") && (x = DPS_REGISTER.matcher(p)).matches()) return dpsRegister(r, x.group(1), x.group(2));
    if (m.equals("GET") && (x = DPS_OPERATION.matcher(p)).matches()) return dpsOperation(r, x.group(1), x.group(2), x.group(3));
    // forge RPK
    if (m.equals("POST") && p.equals("/api/v1/forge-adapter/device/register")) return rpkRegister(r);
    if (m.equals("GET") && p.startsWith(RPK_STATUS)) return rpkStatus(r, decode(p.substring(RPK_STATUS.length())));
    if (m.equals("POST") && p.equals("/api/v1/forge-adapter/device/challenge")) return rpkChallenge(r);
    if (m.equals("POST") && p.equals("/api/v1/forge-adapter/device/response")) return rpkResponse(r);
    // tokens and their keys
    if (m.equals("POST") && r.text().contains("grant_type=client_credentials")) return oauthToken(r);
    if (m.equals("GET") && (p.equals(JWKS_PATH) || p.equals("/.well-known/jwks.json"))) return Response.json(200, new JSONObject(new JsonWebKeySet(jwk).toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY)));
    // IoT hub file upload, blobs
    if (m.equals("POST") && (x = HUB_FILES.matcher(p)).matches()) return hubSasUri(r, x.group(1));
    if (m.equals("POST") && (x = HUB_NOTIFY.matcher(p)).matches()) return hubNotification(r, x.group(1));
    if (m.equals("PUT") && "block".equals(r.param("comp"))) return blobBlock(r);
    if (m.equals("PUT") && "blocklist".equals(r.param("comp"))) return blobBlockList(r);
    // NCS backups and model ingestion, forge history egress
    if (m.equals("POST") && p.equals(BACKUPS)) return startBackup(r);
    if (m.equals("POST") && p.startsWith(BACKUPS + "/")) return endBackup(r, p.substring(BACKUPS.length() + 1));
    if (m.equals("GET") && p.startsWith(INGESTION + "/")) return ingestionStatus(r, p.substring(INGESTION.length() + 1));
    if (m.equals("POST") && p.equals("/api/v1/egress/stationTelemetry")) return histories(r);
    return Response.error(404, "no such path: " + m + " " + p);
  }

  // endregion

  // region federated identity

  private Response fedIdInit(Request r)
  {
    JSONObject body = r.json();
    Registration reg = new Registration("federated identity", userCode());
    reg.deviceCode = UUID.randomUUID().toString();
    reg.id = UUID.randomUUID().toString();
    reg.detail = "host id " + body.optString("niagaraHostId") + ", station " + body.optString("niagaraStationName");
    registrations.add(reg);
    print("federated identity registration " + reg.code + " (" + reg.detail + ") waits for a person: approve " + reg.code);
    return Response.json(200, new JSONObject()
      .put("deviceCode", reg.deviceCode)
      .put("userCode", reg.code)
      .put("directRegistrationUrl", "https://" + apiHost + "/register?code=" + reg.code)
      .put("expirationTimeInSeconds", CODE_SECONDS));
  }

  private Response fedIdUuid(Request r)
  {
    Registration reg = byDeviceCode(r.json().optString("deviceCode"));
    if (reg == null) return Response.error(404, "unknown device code");
    if (reg.isExpired()) return Response.error(400, "expired_token: the user code has expired");
    if (!reg.approved)
    {
      return Response.json(202, new JSONObject().put("deviceUuid", JSONObject.NULL).put("message", "authorization_pending"))
        .header("Retry-After", String.valueOf(POLL_SECONDS));
    }
    lastSystemId = reg.id;
    return Response.json(200, new JSONObject().put("deviceUuid", reg.id));
  }

  private Response fedIdCsr(Request r, String kind) throws Exception
  {
    if (kind.equals("bootstrap"))
    {
      Registration reg = byDeviceCode(r.header("deviceCode"));
      if (reg == null || !reg.approved) return Response.error(401, "the device code is not registered");
    }
    X509Certificate cert = tls.sign(csr(r.json().getString("certificateSigningRequest")), ocspUrl(), certificateHours);
    print("signed " + kind + " certificate " + cert.getSubjectX500Principal().getName() + ", serial "
      + cert.getSerialNumber().toString(16) + ", valid until " + cert.getNotAfter().toInstant());
    return Response.json(200, new JSONObject()
      .put("message", "certificate issued (" + kind + ")")
      .put("response", new JSONArray().put(pem(cert)).put(pem(tls.caCertificate()))));
  }

  private Response manifest(Request r, String version) throws Exception
  {
    String text = manifestText();
    String eTag = '"' + hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))).substring(0, 16) + '"';
    // The If-None-Match value must equal the one strong tag exactly. HTTP also allows "*", a
    // comma-separated list of tags and weak W/ tags, and none of those yield 304 here.
    if (eTag.equals(r.header("If-None-Match")))
    {
      return new Response(304, new byte[0]).header("ETag", eTag).header("Retry-After", String.valueOf(MANIFEST_SECONDS));
    }
    return Response.json(200, new JSONObject(text)).header("ETag", eTag).header("Retry-After", String.valueOf(MANIFEST_SECONDS));
  }

  /** target/cloud/manifest.json when there is one, else a manifest with the tunnel transport on the federated identity authenticator. */
  private String manifestText() throws IOException
  {
    File file = new File(dataDir, "manifest.json");
    if (file.isFile()) return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    JSONObject authenticatorId = new JSONObject().put("name", "authenticatorId").put("module", "baja").put("type", "String")
      .put("value", "FederatedIdentity");
    JSONObject tunnel = new JSONObject().put("name", "NiagaraRemote").put("module", "cloudLink").put("type", "NiagaraRemoteTransport")
      .put("properties", new JSONArray().put(authenticatorId));
    return new JSONObject().put("cloudLink", new JSONObject()
      .put("authenticators", new JSONArray())
      .put("transports", new JSONArray().put(tunnel))
      .put("channels", new JSONArray())).toString();
  }

  private Response ocsp(Request r) throws Exception
  {
    StringBuilder summary = new StringBuilder();
    byte[] answer = tls.ocsp(r.body, summary);
    print("OCSP: " + summary.toString().trim());
    return new Response(200, answer).header("Content-Type", "application/ocsp-response");
  }

  // endregion

  // region forge

  private Response forgeDeviceCode(Request r)
  {
    Registration reg = new Registration("forge device code", userCode());
    reg.deviceCode = UUID.randomUUID().toString();
    reg.id = UUID.randomUUID().toString();
    reg.detail = "system type " + r.json().optString("system_type");
    registrations.add(reg);
    print("forge registration " + reg.code + " (" + reg.detail + ") waits for a person: approve " + reg.code);
    return Response.json(201, new JSONObject()
      .put("device_code", reg.deviceCode)
      .put("registration_key", reg.code)
      .put("expires_in", CODE_SECONDS))
      .header("Retry-After", String.valueOf(POLL_SECONDS));
  }

  private Response forgeDeviceToken(Request r)
  {
    Registration reg = byDeviceCode(r.json().optString("device_code"));
    if (reg == null) return Response.error(404, "unknown device code");
    if (reg.isExpired()) return Response.error(410, "the registration key has expired");
    if (!reg.approved)
    {
      return Response.json(202, new JSONObject().put("message", "authorization_pending"))
        .header("Retry-After", String.valueOf(POLL_SECONDS));
    }
    String token = newToken(reg.id);
    lastSystemId = reg.id;
    return Response.json(200, new JSONObject()
      .put("access_token", token)
      .put("expires_in", 3600)
      .put("device_id", reg.id)
      .put("kong_api_key", UUID.randomUUID().toString()));
  }

  private Response forgeCsr(Request r) throws Exception
  {
    String guid = tokens.get(bearer(r));
    if (guid == null) return Response.error(401, "no valid access token");
    JSONObject body = r.json();
    X509Certificate cert = tls.sign(csr(body.getString("csr")), ocspUrl(), certificateHours, true);
    print("signed forge certificate for system " + body.optString("device_id") + " (" + body.optString("system_id") + "): "
      + cert.getSubjectX500Principal().getName() + ", serial " + cert.getSerialNumber().toString(16));
    JSONObject answer = new JSONObject()
      .put("device_leaf_certificate", der(cert))
      .put("intermediate_ca_certificate", der(tls.intermediateCertificate()))
      .put("root_ca_certificate", der(tls.caCertificate()));
    if (forgeDps)
    {
      answer.put("dps_global_endpoint", "https://" + apiHost).put("dps_id_scope", DPS_SCOPE).put("system_connection_path", "");
    }
    else
    {
      answer.put("dps_global_endpoint", "").put("dps_id_scope", "").put("system_connection_path", "/api/v2/systems/connections");
    }
    return Response.json(200, answer);
  }

  private Response forgeCsrRenewal(Request r) throws Exception
  {
    X509Certificate cert = tls.sign(csr(r.json().getString("csr")), ocspUrl(), certificateHours, true);
    print("signed renewed forge certificate " + cert.getSubjectX500Principal().getName() + ", serial " + cert.getSerialNumber().toString(16));
    return Response.json(200, new JSONObject().put("device_leaf_certificate", der(cert)));
  }

  /** The IoT hub connections of the system (by its bearer token, or else its client certificate). */
  private Response connections(Request r) throws Exception
  {
    String guid = tokens.get(bearer(r));
    if (guid == null && r.header("Authorization") != null) return Response.error(401, "no valid access token");
    if (guid == null) guid = systemOfCertificate(r);
    if (guid == null) return Response.error(401, "no client certificate or access token");
    JSONArray list = new JSONArray();
    for (String type : new String[] { "IoTHub", "IoTHub2" })
    {
      list.put(new JSONObject().put("ServerType", type).put("UserName", guid).put("Password", sasToken(guid)).put("Path", hubHost));
    }
    return new Response(200, list.toString().getBytes(StandardCharsets.UTF_8)).header("Content-Type", "application/json; charset=utf-8");
  }

  private Response dpsRegister(Request r, String scope, String guid)
  {
    String operationId = UUID.randomUUID().toString();
    dpsOperations.put(operationId, guid);
    print("DPS: registration of " + guid + " in scope " + scope + " is operation " + operationId);
    // Any registration id in any scope is accepted, and the request body and client certificate
    // are not looked at. Azure DPS authenticates the device (X.509, TPM or symmetric key) before
    // it starts an assignment.
    return Response.json(202, new JSONObject().put("operationId", operationId).put("status", "assigning"))
      .header("Retry-After", "2");
  }

  private Response dpsOperation(Request r, String scope, String guid, String operationId)
  {
    // The first status poll already reports "assigned" to hubHost, and the only check is that the
    // operation id was handed out for this guid. Azure DPS may keep answering "assigning" for a
    // while and can also report a failed assignment.
    if (!guid.equals(dpsOperations.get(operationId))) return Response.error(404, "unknown operation " + operationId);
    return Response.json(200, new JSONObject().put("operationId", operationId).put("status", "assigned")
      .put("registrationState", new JSONObject().put("registrationId", guid).put("assignedHub", hubHost).put("deviceId", guid)
        .put("status", "assigned")));
  }

  // endregion

  // region forge RPK

  private Response rpkRegister(Request r) throws Exception
  {
    JSONObject body = r.json();
    String systemId = body.optString("systemId");
    String code = body.optString("systemOwnershipCode");
    if (systemId.isEmpty() || code.isEmpty()) return Response.error(400, "systemId and systemOwnershipCode are required");
    Registration reg = bySystemId(systemId);
    if (reg == null || reg.expired)
    {
      reg = new Registration("forge RPK", code);
      reg.systemId = systemId;
      reg.id = UUID.randomUUID().toString();
      registrations.add(reg);
    }
    reg.publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body.getString("systemPublicKey"))));
    reg.detail = "system " + systemId + ", type " + body.optString("systemType");
    print("forge RPK registration of " + systemId + " waits for a person: approve " + code);
    return rpkStatusAnswer(reg);
  }

  private Response rpkStatus(Request r, String systemId)
  {
    Registration reg = bySystemId(systemId);
    if (reg == null) return Response.error(404, "system " + systemId + " is not registered");
    if (reg.expired) return Response.error(404, "the registration of " + systemId + " was refused");
    return rpkStatusAnswer(reg);
  }

  private Response rpkStatusAnswer(Registration reg)
  {
    if (reg.approved) return Response.json(200, new JSONObject().put("status", "registered").put("systemGuid", reg.id));
    return Response.json(202, new JSONObject().put("status", "needsProvisioning")).header("Retry-After", String.valueOf(POLL_SECONDS));
  }

  private Response rpkChallenge(Request r)
  {
    String systemId = r.json().optString("systemId");
    Registration reg = bySystemId(systemId);
    if (reg == null || !reg.approved) return Response.error(401, "system " + systemId + " is not registered");
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    String challenge = Base64.getEncoder().encodeToString(bytes);
    challenges.put(systemId, challenge);
    return Response.json(200, new JSONObject().put("challenge", challenge));
  }

  private Response rpkResponse(Request r) throws Exception
  {
    JSONObject body = r.json();
    String systemId = body.optString("systemId");
    Registration reg = bySystemId(systemId);
    String challenge = challenges.remove(systemId);
    if (reg == null || !reg.approved || challenge == null || !challenge.equals(body.optString("challenge")))
    {
      return Response.error(401, "no open challenge for system " + systemId);
    }
    Signature verifier = Signature.getInstance(body.optString("algorithm", "SHA256withECDSA"));
    verifier.initVerify(reg.publicKey);
    verifier.update(challenge.getBytes(StandardCharsets.UTF_8));
    if (!verifier.verify(Base64.getDecoder().decode(body.getString("signature"))))
    {
      return Response.error(401, "the signature does not match the registered public key of " + systemId);
    }
    print("forge RPK: system " + systemId + " signed its challenge with its registered key");
    lastSystemId = reg.id;
    return Response.json(200, new JSONObject().put("access_token", newToken(reg.id)).put("expires_in", 3600).put("systemGuid", reg.id));
  }

  // endregion

  // region tokens

  private Response oauthToken(Request r)
  {
    String basic = r.header("Authorization");
    if (basic == null || !basic.startsWith("Basic ")) return Response.error(401, "client credentials missing");
    String credentials = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8);
    int colon = credentials.indexOf(':');
    // The secret is checked only for being present. A real OAuth2 authorization server verifies
    // the client secret and answers a bad one with an RFC 6749 error body holding an "error"
    // field, not the {"message"} used here. The scope in the answer is also fixed, whatever scope
    // the request asks for.
    if (colon <= 0 || colon == credentials.length() - 1) return Response.error(401, "client id or secret missing");
    String clientId = credentials.substring(0, colon);
    print("OAuth2 client credentials grant for client " + clientId);
    return Response.json(200, new JSONObject()
      .put("access_token", newToken(clientId))
      .put("token_type", "Bearer")
      .put("expires_in", 3600)
      .put("scope", "forge.access openid"));
  }

  private String newToken(String subject)
  {
    String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
    tokens.put(token, subject);
    return token;
  }

  private static String bearer(Request r)
  {
    String auth = r.header("Authorization");
    return auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
  }

  /** "SharedAccessSignature sr={hub}/devices/{id}&sig=...&se=..." for one hour, signed with the stand-in's hub key. */
  private String sasToken(String deviceId) throws Exception
  {
    String resource = URLEncoder.encode(hubHost + "/devices/" + deviceId, StandardCharsets.UTF_8);
    long expiry = Instant.now().getEpochSecond() + 3600;
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(hubKey, "HmacSHA256"));
    String sig = Base64.getEncoder().encodeToString(mac.doFinal((resource + "\n" + expiry).getBytes(StandardCharsets.UTF_8)));
    return "SharedAccessSignature sr=" + resource + "&sig=" + URLEncoder.encode(sig, StandardCharsets.UTF_8) + "&se=" + expiry;
  }

  // endregion

  // region file upload and blobs

  private Response hubSasUri(Request r, String deviceId)
  {
    String blobName = r.json().optString("blobName", "blob");
    String correlationId = UUID.randomUUID().toString();
    String path = "uploads/" + deviceId + "/" + blobName;
    uploads.put(correlationId, path);
    // hostName names this API rather than a storage account, so the station's Put Block and Put
    // Block List calls come back to blobBlock and blobBlockList here. The Azure IoT Hub file
    // upload answer names the storage account's blob host.
    return Response.json(200, new JSONObject()
      .put("correlationId", correlationId)
      .put("hostName", apiHost)
      .put("containerName", "uploads")
      .put("blobName", deviceId + "/" + blobName)
      .put("sasToken", blobSas()));
  }

  private Response hubNotification(Request r, String deviceId)
  {
    JSONObject body = r.json();
    String path = uploads.get(body.optString("correlationId"));
    print("file upload notification from " + deviceId + ": " + (path == null ? "unknown upload " + body.optString("correlationId") : path)
      + ", success " + body.optBoolean("isSuccess") + ", " + body.optString("statusDescription"));
    return new Response(204, new byte[0]);
  }

  private Response blobBlock(Request r)
  {
    // Neither the SAS query nor the block id is checked: any blockid is staged, and a repeated id
    // replaces the earlier bytes. The Azure Blob service rejects a request without a valid
    // signature with 403, and requires block ids to be Base64 strings of equal length within one
    // blob.
    String expected = r.header("x-ms-content-crc64");
    String actual = Base64.getEncoder().encodeToString(crc64(r.body));
    if (expected != null && !expected.equals(actual))
    {
      return Response.error(400, "Crc64Mismatch: the block's x-ms-content-crc64 " + expected + " does not match its content (" + actual + ")");
    }
    blocks.computeIfAbsent(r.path, k -> new HashMap<>()).put(r.param("blockid"), r.body);
    return new Response(201, new byte[0]).header("x-ms-content-crc64", actual).header("x-ms-request-server-encrypted", "false");
  }

  private Response blobBlockList(Request r) throws IOException
  {
    Map<String, byte[]> staged = blocks.getOrDefault(r.path, Collections.emptyMap());
    Matcher ids = BLOCK_ID.matcher(r.text());
    ByteArrayOutputStream blob = new ByteArrayOutputStream();
    int count = 0;
    while (ids.find())
    {
      byte[] block = staged.get(ids.group(1));
      if (block == null) return Response.error(400, "InvalidBlockList: block " + ids.group(1) + " was not uploaded");
      blob.writeBytes(block);
      count++;
    }
    blocks.remove(r.path);
    byte[] content = blob.toByteArray();
    File file = new File(new File(dataDir, "blobs"), decode(r.path.substring(1)).replace("..", "_"));
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content);
    Map<String, String> metadata = new LinkedHashMap<>();
    r.headers.forEach((k, v) -> { if (k.startsWith("x-ms-meta-")) metadata.put(k.substring(10), v.get(0)); });
    print("blob " + r.path + ": " + count + " block(s), " + content.length + " bytes, metadata " + metadata + ", saved as " + file);
    describeBlob(content);
    // The answer carries no ETag or Last-Modified, both of which the Azure Blob service returns on
    // a successful Put Block List.
    return new Response(201, new byte[0]);
  }

  /** Prints what an uploaded blob holds, and keeps the history records of a history file. */
  private void describeBlob(byte[] content)
  {
    try
    {
      byte[] data = content;
      if (data.length > 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b)
      {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data)))
        {
          data = in.readAllBytes();
        }
      }
      if (data.length > 1 && data[0] == 'P' && data[1] == 'K')
      {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data)))
        {
          ZipEntry e;
          while ((e = zip.getNextEntry()) != null) names.add(e.getName());
        }
        print("  a zip file with " + names);
        return;
      }
      String text = new String(data, StandardCharsets.UTF_8).trim();
      if (text.startsWith("{"))
      {
        JSONObject json = new JSONObject(text);
        JSONObject model = json.optJSONObject("metadata");
        if (model != null && model.has("iteration")) models.add(model.optString("systemGuid") + "/" + model.opt("iteration"));
        int n = noteHistory(json);
        print("  JSON" + (n > 0 ? " with " + n + " history record(s), kept for the history egress API" : "") + ": "
          + (text.length() > 2000 ? text.substring(0, 2000) + " ..." : text));
      }
    }
    catch (Exception e)
    {
      print("  (content not read: " + e + ")");
    }
  }

  private static String blobSas()
  {
    long expiry = Instant.now().getEpochSecond() + 3600;
    // The sig is random hex, not a Base64 HMAC-SHA256 over a string-to-sign, and nothing in this
    // class ever checks it. A real Azure SAS is signed with the storage account key, and the blob
    // service rejects a signature that does not match.
    return "?sv=2021-08-06&sr=b&sp=cw&se=" + expiry + "&sig=" + UUID.randomUUID().toString().replace("-", "");
  }

  /** CRC-64 as the blob service computes it (reflected polynomial 0x9A6C9329AC4BC9B5), little-endian bytes. */
  private static byte[] crc64(byte[] data)
  {
    long crc = ~0L;
    for (byte b : data)
    {
      crc = CRC_TABLE[(int)((crc ^ b) & 0xff)] ^ (crc >>> 8);
    }
    crc = ~crc;
    byte[] out = new byte[8];
    for (int i = 0; i < 8; i++) out[i] = (byte)(crc >>> (8 * i));
    return out;
  }

  // endregion

  // region backups, model ingestion

  private Response startBackup(Request r)
  {
    String backupId = UUID.randomUUID().toString();
    backups.put(backupId, "started");
    return Response.json(200, new JSONObject()
      .put("backupId", backupId)
      .put("backupUrl", "https://" + apiHost + "/backups/" + backupId + ".backup" + blobSas()));
  }

  private Response endBackup(Request r, String backupId)
  {
    if (!backups.containsKey(backupId)) return Response.error(404, "unknown backup " + backupId);
    JSONObject body = r.body.length == 0 ? new JSONObject() : r.json();
    backups.put(backupId, "completed");
    print("backup " + backupId + " ended: initiator " + body.opt("initiator") + ", notes " + body.opt("notes") + ", algorithm " + body.opt("algorithm"));
    return Response.json(200, body.put("backupId", backupId).put("status", "completed"));
  }

  /** Completed for a device and iteration whose model file arrived, not found otherwise. */
  private Response ingestionStatus(Request r, String deviceId)
  {
    String device = decode(deviceId);
    String iteration = r.param("iteration");
    if (!models.contains(device + "/" + iteration)) return Response.error(404, "no model upload of " + device + ", iteration " + iteration);
    return Response.json(200, new JSONObject().put("deviceId", device).put("iteration", iteration)
      .put("status", "Completed").put("statusCode", 200));
  }

  // endregion

  // region histories

  /** Keeps {"historyRecords":[{pointId,time,value,properties}]} and {"HistorySamples":[{ItemName,Time,Value}]} records; the number kept. */
  private int noteHistory(JSONObject json)
  {
    int n = 0;
    JSONArray records = json.optJSONArray("historyRecords");
    for (int i = 0; records != null && i < records.length(); i++)
    {
      JSONObject rec = records.optJSONObject(i);
      if (rec == null || !rec.has("pointId") || !rec.has("time")) continue;
      JSONObject kept = new JSONObject().put("time", rec.get("time")).put("value", rec.opt("value") == null ? JSONObject.NULL : rec.get("value"))
        .put("properties", rec.optJSONObject("properties") == null ? new JSONObject() : rec.getJSONObject("properties"));
      if (keep(rec.get("pointId").toString(), rec.get("time").toString(), kept)) n++;
    }
    JSONArray samples = json.optJSONArray("HistorySamples");
    for (int i = 0; samples != null && i < samples.length(); i++)
    {
      JSONObject s = samples.optJSONObject(i);
      if (s == null || !s.has("ItemName") || !s.has("Time")) continue;
      JSONObject kept = new JSONObject().put("time", s.get("Time")).put("value", s.opt("Value") == null ? JSONObject.NULL : s.get("Value"))
        .put("properties", new JSONObject());
      if (keep(s.get("ItemName").toString(), s.get("Time").toString(), kept)) n++;
    }
    return n;
  }

  private boolean keep(String pointId, String time, JSONObject record)
  {
    Instant at = parseTime(time);
    if (at == null) return false;
    record.put("time", OffsetDateTime.ofInstant(at, ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
    history.computeIfAbsent(pointId, k -> new TreeMap<>()).put(at.toEpochMilli(), record);
    return true;
  }

  private Response histories(Request r)
  {
    JSONObject q = r.json();
    JSONArray ids = q.optJSONArray("cloudId");
    String pointId = ids != null && ids.length() > 0 ? ids.get(0).toString() : q.optString("cloudId");
    Instant start = parseTime(q.optString("startTime"));
    Instant end = parseTime(q.optString("endTime"));
    NavigableMap<Long, JSONObject> all = history.get(pointId);
    JSONArray details = new JSONArray();
    if (all != null)
    {
      long from = start == null ? Long.MIN_VALUE : start.toEpochMilli();
      long to = end == null ? Long.MAX_VALUE : end.toEpochMilli();
      NavigableMap<Long, JSONObject> range = from > to ? new TreeMap<>() : all.subMap(from, true, to, true);
      List<JSONObject> list = new ArrayList<>(q.optBoolean("sortAscending", true) ? range.values() : range.descendingMap().values());
      int limit = q.optInt("recordLimit", 0);
      if (limit > 0 && list.size() > limit) list = list.subList(0, limit);
      JSONObject detail = new JSONObject().put("pointId", pointId).put("historyRecords", new JSONArray(list));
      if (q.optBoolean("includePreRecord") && from != Long.MIN_VALUE && all.lowerEntry(from) != null) detail.put("preRecord", all.lowerEntry(from).getValue());
      if (q.optBoolean("includePostRecord") && to != Long.MAX_VALUE && all.higherEntry(to) != null) detail.put("postRecord", all.higherEntry(to).getValue());
      details.put(detail);
    }
    return Response.json(200, new JSONObject().put("pointDetails", details));
  }

  private static Instant parseTime(String text)
  {
    if (text == null || text.isEmpty()) return null;
    try
    {
      return OffsetDateTime.parse(text).toInstant();
    }
    catch (Exception e)
    {
      try
      {
        return OffsetDateTime.parse(text, COMPACT_TIME).toInstant();
      }
      catch (Exception e2)
      {
        return null;
      }
    }
  }

  // endregion

  // region helpers

  private Registration find(String code)
  {
    for (Registration r : registrations)
    {
      if (code.equalsIgnoreCase(r.code) || code.equals(r.deviceCode) || code.equals(r.systemId)) return r;
    }
    return null;
  }

  private List<String> codes()
  {
    List<String> list = new ArrayList<>();
    for (Registration r : registrations) list.add(r.code + (r.approved ? " (approved)" : r.isExpired() ? " (expired)" : ""));
    return list;
  }

  private Registration byDeviceCode(String deviceCode)
  {
    for (Registration r : registrations)
    {
      if (r.deviceCode != null && r.deviceCode.equals(deviceCode)) return r;
    }
    return null;
  }

  private Registration bySystemId(String systemId)
  {
    Registration found = null;
    for (Registration r : registrations)
    {
      if (systemId.equals(r.systemId)) found = r;
    }
    return found;
  }

  /** The system GUID a client certificate names (its common name, with or without the "Forge_" alias prefix). */
  private String systemOfCertificate(Request r)
  {
    if (r.clientCertificates == null || r.clientCertificates.length == 0) return lastSystemId;
    String subject = r.clientCertificates[0].getSubjectX500Principal().getName();
    for (Registration reg : registrations)
    {
      if (reg.id != null && subject.contains(reg.id)) return reg.id;
    }
    Matcher cn = Pattern.compile("CN=([^,]+)").matcher(subject);
    return cn.find() ? cn.group(1).replaceFirst("^Forge_", "") : lastSystemId;
  }

  private String ocspUrl()
  {
    return "https://" + apiHost + OCSP_PATH;
  }

  private static PKCS10CertificationRequest csr(String text) throws IOException
  {
    String t = text.trim();
    if (t.startsWith("-----"))
    {
      try (PEMParser parser = new PEMParser(new java.io.StringReader(t)))
      {
        return (PKCS10CertificationRequest)parser.readObject();
      }
    }
    return new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(t));
  }

  private static String pem(X509Certificate cert) throws Exception
  {
    return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(cert.getEncoded())
      + "\n-----END CERTIFICATE-----\n";
  }

  /** Base64 of the DER certificate: what the forge answers wrap as PEM themselves. */
  private static String der(X509Certificate cert) throws Exception
  {
    return Base64.getEncoder().encodeToString(cert.getEncoded());
  }

  private static String userCode()
  {
    SecureRandom random = new SecureRandom();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 8; i++)
    {
      if (i == 4) sb.append('-');
      sb.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
    }
    return sb.toString();
  }

  private static String hex(byte[] bytes)
  {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  private static String decode(String s)
  {
    // Turning "+" into "%2B" first keeps a plus sign a plus. URLDecoder by itself would decode "+"
    // to a space, as form encoding does, so "a+b" would come back as "a b".
    return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  private static void print(String text)
  {
    synchronized (System.out)
    {
      System.out.println("[cloud api] " + text);
    }
  }

  /** One registration that waits for a person: its code, what the station polls with, and the id it gets. */
  private static final class Registration
  {
    Registration(String kind, String code)
    {
      this.kind = kind;
      this.code = code;
    }

    boolean isExpired()
    {
      return expired || (!approved && systemId == null && System.currentTimeMillis() > created + CODE_SECONDS * 1000L);
    }

    final String kind;
    final String code;
    final long created = System.currentTimeMillis();
    String deviceCode;
    String systemId;
    String id;
    String detail;
    PublicKey publicKey;
    boolean approved;
    boolean expired;
  }

  // endregion

  // region request and response

  /** An HTTP request as the stand-in takes it: header names in lower case. */
  public static final class Request
  {
    public Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body, String via,
                   X509Certificate[] clientCertificates)
    {
      this.method = method;
      this.path = path;
      this.query = query;
      this.headers = headers;
      this.body = body == null ? new byte[0] : body;
      this.via = via;
      this.clientCertificates = clientCertificates;
    }

    public String header(String name)
    {
      List<String> values = headers.get(name.toLowerCase(Locale.ROOT));
      return values == null || values.isEmpty() ? null : values.get(0);
    }

    public String param(String name)
    {
      if (query == null) return null;
      for (String pair : query.split("&"))
      {
        int eq = pair.indexOf('=');
        String key = eq < 0 ? pair : pair.substring(0, eq);
        if (key.equals(name)) return eq < 0 ? "" : decode(pair.substring(eq + 1));
      }
      return null;
    }

    public String text()
    {
      return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object (an empty one when there is no body). */
    public JSONObject json()
    {
      String t = text().trim();
      return t.isEmpty() ? new JSONObject() : new JSONObject(t);
    }

    String describe()
    {
      StringBuilder sb = new StringBuilder("<- ").append(method).append(' ').append(path).append(query == null ? "" : "?" + query)
        .append("  (").append(via).append(')');
      if (clientCertificates != null && clientCertificates.length > 0)
      {
        sb.append("\n    client certificate: ").append(clientCertificates[0].getSubjectX500Principal().getName());
      }
      Map<String, String> shown = new LinkedHashMap<>();
      headers.forEach((k, v) -> shown.put(k, SECRET_HEADERS.contains(k) ? hide(String.join(",", v)) : String.join(",", v)));
      sb.append("\n    headers: ").append(shown);
      sb.append("\n    body: ").append(printable(body, header("content-type")));
      return sb.toString();
    }

    final String method;
    final String path;
    final String query;
    final Map<String, List<String>> headers;
    final byte[] body;
    final String via;
    final X509Certificate[] clientCertificates;
  }

  /** An HTTP answer: status, headers and body. */
  public static final class Response
  {
    public Response(int status, byte[] body)
    {
      this.status = status;
      this.body = body;
    }

    public static Response json(int status, JSONObject json)
    {
      return new Response(status, json.toString().getBytes(StandardCharsets.UTF_8)).header("Content-Type", "application/json");
    }

    public static Response text(int status, String text)
    {
      return new Response(status, text.getBytes(StandardCharsets.UTF_8)).header("Content-Type", "text/plain");
    }

    /** A non-2xx answer with a JSON {"message": ...}. */
    public static Response error(int status, String message)
    {
      return json(status, new JSONObject().put("message", message));
    }

    public Response header(String name, String value)
    {
      headers.put(name, value);
      return this;
    }

    static String reason(int status)
    {
      switch (status)
      {
        case 200: return "OK";
        case 201: return "Created";
        case 202: return "Accepted";
        case 204: return "No Content";
        case 304: return "Not Modified";
        case 400: return "Bad Request";
        case 401: return "Unauthorized";
        case 404: return "Not Found";
        case 410: return "Gone";
        case 411: return "Length Required";
        // Every status of 500 or more gets "Server Error", and any other unlisted code gets
        // "Status". HTTP gives those codes their own phrases, for example 503 Service Unavailable
        // or 403 Forbidden.
        default: return status >= 500 ? "Server Error" : "Status";
      }
    }

    String describe(Request request)
    {
      return "-> " + status + ' ' + reason(status) + " to " + request.method + ' ' + request.path + "  headers " + headers
        + (body.length == 0 ? "" : "\n    body: " + printable(body, headers.get("Content-Type")));
    }

    final int status;
    final Map<String, String> headers = new LinkedHashMap<>();
    final byte[] body;
  }

  private static String printable(byte[] body, String contentType)
  {
    if (body.length == 0) return "(none)";
    boolean text = contentType == null || contentType.contains("json") || contentType.startsWith("text") || contentType.contains("xml")
      || contentType.contains("form-urlencoded");
    if (!text) return "(" + body.length + " bytes of " + contentType + ")";
    String s = new String(body, StandardCharsets.UTF_8);
    return s.length() > MAX_PRINTED ? s.substring(0, MAX_PRINTED) + " ... (" + (s.length() - MAX_PRINTED) + " more characters)" : s;
  }

  private static String hide(String value)
  {
    int space = value.indexOf(' ');
    return (space > 0 && space < 25 ? value.substring(0, space + 1) : "") + "<hidden, " + value.length() + " characters>";
  }

  // endregion

  private static final Pattern MANIFEST = Pattern.compile("/api/v1/deviceprovisioning/versions/([^/]+)/manifests");
  private static final Pattern DPS_REGISTER = Pattern.compile("/([^/]+)/registrations/([^/]+)/register");
  private static final Pattern DPS_OPERATION = Pattern.compile("/([^/]+)/registrations/([^/]+)/operations/([^/]+)");
  private static final Pattern HUB_FILES = Pattern.compile("/devices/([^/]+)/files");
  private static final Pattern HUB_NOTIFY = Pattern.compile("/devices/([^/]+)/files/notifications");
  private static final Pattern BLOCK_ID = Pattern.compile("<(?:Latest|Committed|Uncommitted)>([^<]+)</");
  private static final String RPK_STATUS = "/api/v1/forge-adapter/device/status/";
  private static final String BACKUPS = "/api/v1/recover/backups";
  private static final String INGESTION = "/api/v1/entitymodel/ingestion/status";
  private static final String OCSP_PATH = "/api/v1/ocsp";
  static final String JWKS_PATH = "/api/v1/jwks";
  private static final String DPS_SCOPE = "0ne00STANDIN";
  private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
  private static final int CODE_SECONDS = 900;
  private static final int POLL_SECONDS = 5;
  private static final int MANIFEST_SECONDS = 120;
  private static final int MAX_PRINTED = 4000;
  private static final List<String> SECRET_HEADERS = List.of("authorization", "forgecommandtoken", "cookie");
  private static final DateTimeFormatter COMPACT_TIME = new DateTimeFormatterBuilder().appendPattern("yyyyMMdd'T'HHmmss")
    .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd().appendOffsetId().toFormatter();
  private static final long[] CRC_TABLE = new long[256];

  static
  {
    for (int n = 0; n < 256; n++)
    {
      long c = n;
      for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0x9A6C9329AC4BC9B5L : c >>> 1;
      CRC_TABLE[n] = c;
    }
  }

  private final AmqpEndpointTls tls;
  private final File dataDir;
  private final RsaJsonWebKey jwk;
  private final byte[] hubKey = new byte[32];
  private final List<Registration> registrations = new ArrayList<>();
  private final Map<String, String> tokens = new HashMap<>();
  private final Map<String, String> challenges = new HashMap<>();
  private final Map<String, String> dpsOperations = new HashMap<>();
  private final Map<String, String> uploads = new HashMap<>();
  private final Map<String, Map<String, byte[]>> blocks = new HashMap<>();
  private final Map<String, String> backups = new HashMap<>();
  private final Set<String> models = new HashSet<>();
  private final Map<String, NavigableMap<Long, JSONObject>> history = new HashMap<>();
  private volatile String apiHost = "127.0.0.1";
  private volatile String hubHost = "127.0.0.1";
  private volatile boolean forgeDps;
  private volatile long certificateHours = 365 * 24;
  private String lastSystemId;
}
