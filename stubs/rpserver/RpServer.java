package rpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the relying party's FIDO UAF server, for tests and local runs: it is not that
 * server. It serves, on the loopback address and in memory, the endpoints RpServerManager calls:
 * GET api/v2/uaf/policy, and POST api/v2/device/binding, api/v2/uaf/reg/get, reg/respond,
 * auth/get, auth/respond and dereg/get.
 * <p>
 * The bearer token names the user: "authorization: Bearer alice" acts for user "alice". A POST
 * without a bearer token is refused with HTTP 401. Every POST answers HTTP 200 with
 * {"operationId": ..., "uafMessage": "<JSON of {statusCode, uafRequest}>"}: statusCode 1200 on
 * success, otherwise a UAF server status (1400 bad request, 1481 unknown key ID, 1491 challenge not
 * issued, 1492 authenticator not accepted, 1498 hash, signature or counter refused). The policy
 * answers {"aaid": [...]}.
 * <p>
 * Start: java -cp CLASSES:GSON_JAR rpserver.RpServer PORT [--aaid=AAID,...] [--transaction=TEXT]
 * <br>--aaid: the aaids it accepts, for the policy and reg/get; by default both of the program's
 * authenticators, 0076#0001 (biometric) and 0076#0002 (local).
 * <br>--transaction: auth/get carries a text/plain transaction showing TEXT.
 * <br>Tests start it in-process with start(0, aaids, transactionText) and end it with stop().
 */
public class RpServer {

    public static final List<String> PROGRAM_AAIDS = Arrays.asList("0076#0001", "0076#0002");

    /**
     * One key the user registered.
     */
    public static class Registration {
        public String aaid;
        public String keyID;
        public PublicKey publicKey;
        public long counter;
    }

    /**
     * The challenge last issued to a user for an operation, and the aaid it was issued for.
     */
    static class Pending {
        String challenge;
        String aaid;
    }

    static class UafStatus extends Exception {
        final int statusCode;

        UafStatus(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    interface Operation {
        /**
         * Returns the UAF requests to issue, or null when there are none.
         */
        JsonArray run(String user, JsonObject body, String operationId) throws Exception;
    }

    public final HttpServer server;
    public final List<String> acceptedAaids;
    public final String transactionText;
    /**
     * Device info per user, as device binding sent it.
     */
    public final Map<String, JsonElement> devices = new HashMap<>();
    public final Map<String, List<Registration>> registrations = new HashMap<>();
    final Map<String, Pending> pending = new HashMap<>();
    /**
     * The last status answered per user and endpoint, as "alice api/v2/uaf/reg/respond".
     */
    public final Map<String, Integer> answered = new ConcurrentHashMap<>();

    RpServer(HttpServer server, List<String> acceptedAaids, String transactionText) {
        this.server = server;
        this.acceptedAaids = acceptedAaids;
        this.transactionText = transactionText;
    }

    public static void main(String[] args) throws IOException {
        List<String> aaids = PROGRAM_AAIDS;
        String transactionText = null;
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--aaid=")) {
                aaids = Arrays.asList(args[i].substring("--aaid=".length()).split(","));
            } else if (args[i].startsWith("--transaction=")) {
                transactionText = args[i].substring("--transaction=".length());
            } else {
                throw new IllegalArgumentException("unknown option: " + args[i]);
            }
        }
        RpServer rpServer = start(Integer.parseInt(args[0]), aaids, transactionText);
        System.out.println("rp server stand-in at http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + rpServer.port() + "/");
    }

    /**
     * Serves on the loopback address at port, or at a free port when port is 0. transactionText
     * null means authentication without a transaction.
     */
    public static RpServer start(int port, List<String> acceptedAaids, String transactionText) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        RpServer rpServer = new RpServer(server, acceptedAaids, transactionText);
        server.createContext("/api/v2/uaf/policy", exchange -> {
            JsonObject policy = new JsonObject();
            JsonArray aaids = new JsonArray();
            acceptedAaids.forEach(aaids::add);
            policy.add("aaid", aaids);
            reply(exchange, 200, policy.toString());
        });
        rpServer.serve("api/v2/device/binding", rpServer::deviceBinding);
        rpServer.serve("api/v2/uaf/reg/get", rpServer::registerRequest);
        rpServer.serve("api/v2/uaf/reg/respond", rpServer::registerResponse);
        rpServer.serve("api/v2/uaf/auth/get", rpServer::authenticateRequest);
        rpServer.serve("api/v2/uaf/auth/respond", rpServer::authenticateResponse);
        rpServer.serve("api/v2/uaf/dereg/get", rpServer::deregisterRequest);
        server.start();
        return rpServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(String path, Operation operation) {
        server.createContext("/" + path, exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("authorization");
            if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == "Bearer ".length()) {
                reply(exchange, 401, "no bearer token");
                return;
            }
            String user = authorization.substring("Bearer ".length());
            String operationId = UUID.randomUUID().toString();
            JsonObject uafMessage = new JsonObject();
            int statusCode = 1200;
            try {
                JsonObject body = JsonParser.parseString(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonArray uafRequest = operation.run(user, body, operationId);
                if (uafRequest != null) {
                    uafMessage.addProperty("uafRequest", uafRequest.toString());
                }
            } catch (UafStatus e) {
                statusCode = e.statusCode;
                System.err.println(path + " " + statusCode + ": " + e.getMessage());
            } catch (Exception e) {
                statusCode = 1400;
                System.err.println(path + " " + statusCode + ": " + e);
            }
            uafMessage.addProperty("statusCode", statusCode);
            answered.put(user + " " + path, statusCode);
            JsonObject result = new JsonObject();
            result.addProperty("operationId", operationId);
            result.addProperty("uafMessage", uafMessage.toString());
            reply(exchange, 200, result.toString());
        });
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    JsonArray deviceBinding(String user, JsonObject body, String operationId) {
        devices.put(user, body.get("deviceInfo"));
        return null;
    }

    JsonArray registerRequest(String user, JsonObject body, String operationId) throws UafStatus {
        String aaid = body.getAsJsonObject("authenticatorInfo").get("aaid").getAsString();
        if (!acceptedAaids.contains(aaid)) {
            throw new UafStatus(1492, "aaid not accepted: " + aaid);
        }
        JsonObject request = new JsonObject();
        request.add("header", header("Reg", operationId));
        request.addProperty("challenge", issueChallenge(user, "Reg", aaid));
        request.addProperty("username", user);
        request.add("policy", policy(aaid, null));
        JsonArray requests = new JsonArray();
        requests.add(request);
        return requests;
    }

    JsonArray registerResponse(String user, JsonObject body, String operationId) throws Exception {
        Pending issued = pending.remove(user + " Reg");
        JsonObject response = uafResponse(body);
        String fcParams = response.get("fcParams").getAsString();
        checkChallenge(issued, fcParams);

        // TAG_UAFV1_REG_ASSERTION { TAG_UAFV1_KRD, TAG_ATTESTATION_BASIC_SURROGATE { TAG_SIGNATURE } }
        Map<Integer, byte[]> assertion = tlv(tlv(assertion(response)).get(0x3E01));
        byte[] krdValue = assertion.get(0x3E03);
        Map<Integer, byte[]> krd = tlv(krdValue);
        String aaid = new String(krd.get(0x2E0B), StandardCharsets.UTF_8);
        if (!aaid.equals(issued.aaid)) {
            throw new UafStatus(1492, "assertion of " + aaid + ", request for " + issued.aaid);
        }
        checkFinalChallenge(krd.get(0x2E0A), fcParams);
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(krd.get(0x2E0C)));
        // Only the basic surrogate attestation block is read. A registration with full attestation
        // has no such block, fails here and is answered 1400, whereas a UAF server also accepts
        // full attestation checked against authenticator metadata.
        verify(publicKey, 0x3E03, krdValue, tlv(assertion.get(0x3E08)).get(0x2E06));

        Registration registration = new Registration();
        registration.aaid = aaid;
        registration.keyID = Base64.getUrlEncoder().withoutPadding().encodeToString(krd.get(0x2E09));
        registration.publicKey = publicKey;
        registration.counter = signCounter(krd.get(0x2E0D));
        registrations.computeIfAbsent(user, name -> new ArrayList<>()).add(registration);
        return null;
    }

    JsonArray authenticateRequest(String user, JsonObject body, String operationId) throws UafStatus {
        String aaid = body.getAsJsonObject("authenticatorInfo").get("aaid").getAsString();
        List<String> keyIDs = new ArrayList<>();
        for (Registration registration : registrations.getOrDefault(user, new ArrayList<>())) {
            if (registration.aaid.equals(aaid)) {
                keyIDs.add(registration.keyID);
            }
        }
        if (keyIDs.isEmpty()) {
            throw new UafStatus(1481, user + " has no key for " + aaid);
        }
        JsonObject request = new JsonObject();
        request.add("header", header("Auth", operationId));
        request.addProperty("challenge", issueChallenge(user, "Auth", aaid));
        request.add("policy", policy(aaid, keyIDs));
        if (transactionText != null) {
            JsonObject transaction = new JsonObject();
            transaction.addProperty("contentType", "text/plain");
            transaction.addProperty("content", Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(transactionText.getBytes(StandardCharsets.UTF_8)));
            JsonArray transactions = new JsonArray();
            transactions.add(transaction);
            request.add("transaction", transactions);
        }
        JsonArray requests = new JsonArray();
        requests.add(request);
        return requests;
    }

    JsonArray authenticateResponse(String user, JsonObject body, String operationId) throws Exception {
        Pending issued = pending.remove(user + " Auth");
        JsonObject response = uafResponse(body);
        String fcParams = response.get("fcParams").getAsString();
        checkChallenge(issued, fcParams);

        // TAG_UAFV1_AUTH_ASSERTION { TAG_UAFV1_SIGNED_DATA, TAG_SIGNATURE }
        Map<Integer, byte[]> assertion = tlv(tlv(assertion(response)).get(0x3E02));
        byte[] signedDataValue = assertion.get(0x3E04);
        Map<Integer, byte[]> signedData = tlv(signedDataValue);
        checkFinalChallenge(signedData.get(0x2E0A), fcParams);
        String aaid = new String(signedData.get(0x2E0B), StandardCharsets.UTF_8);
        if (!aaid.equals(issued.aaid)) {
            throw new UafStatus(1492, "assertion of " + aaid + ", request for " + issued.aaid);
        }
        String keyID = Base64.getUrlEncoder().withoutPadding().encodeToString(signedData.get(0x2E09));
        Registration registration = null;
        for (Registration candidate : registrations.getOrDefault(user, new ArrayList<>())) {
            if (candidate.aaid.equals(aaid) && candidate.keyID.equals(keyID)) {
                registration = candidate;
            }
        }
        if (registration == null) {
            throw new UafStatus(1481, "unknown key " + keyID);
        }
        // The transaction content hash in the signed data is never compared with the transaction
        // that auth/get sent, which a UAF server checks whenever it issued a transaction.
        verify(registration.publicKey, 0x3E04, signedDataValue, assertion.get(0x2E06));
        long counter = signCounter(signedData.get(0x2E0D));
        if (counter <= registration.counter) {
            throw new UafStatus(1498, "counter did not go up from " + registration.counter + " to " + counter);
        }
        registration.counter = counter;
        return null;
    }

    JsonArray deregisterRequest(String user, JsonObject body, String operationId) throws UafStatus {
        String aaid = body.getAsJsonObject("authenticatorInfo").get("aaid").getAsString();
        JsonArray authenticators = new JsonArray();
        Iterator<Registration> iterator = registrations.getOrDefault(user, new ArrayList<>()).iterator();
        while (iterator.hasNext()) {
            Registration registration = iterator.next();
            if (registration.aaid.equals(aaid)) {
                JsonObject authenticator = new JsonObject();
                authenticator.addProperty("aaid", registration.aaid);
                authenticator.addProperty("keyID", registration.keyID);
                authenticators.add(authenticator);
                iterator.remove();
            }
        }
        if (authenticators.isEmpty()) {
            throw new UafStatus(1481, user + " has no key for " + aaid);
        }
        JsonObject request = new JsonObject();
        request.add("header", header("Dereg", operationId));
        request.add("authenticators", authenticators);
        JsonArray requests = new JsonArray();
        requests.add(request);
        return requests;
    }

    private String issueChallenge(String user, String op, String aaid) {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        Pending issued = new Pending();
        issued.challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        issued.aaid = aaid;
        pending.put(user + " " + op, issued);
        return issued.challenge;
    }

    private static JsonObject header(String op, String serverData) {
        JsonObject upv = new JsonObject();
        upv.addProperty("major", 1);
        upv.addProperty("minor", 0);
        JsonObject header = new JsonObject();
        header.add("upv", upv);
        header.addProperty("op", op);
        header.addProperty("appID", "");
        header.addProperty("serverData", serverData);
        return header;
    }

    /**
     * {"accepted": [[{"aaid": [aaid], "keyIDs": keyIDs}]]}, without keyIDs when they are null.
     */
    private static JsonObject policy(String aaid, List<String> keyIDs) {
        JsonObject criteria = new JsonObject();
        JsonArray aaids = new JsonArray();
        aaids.add(aaid);
        criteria.add("aaid", aaids);
        if (keyIDs != null) {
            JsonArray keys = new JsonArray();
            keyIDs.forEach(keys::add);
            criteria.add("keyIDs", keys);
        }
        JsonArray criteriaList = new JsonArray();
        criteriaList.add(criteria);
        JsonArray accepted = new JsonArray();
        accepted.add(criteriaList);
        JsonObject policy = new JsonObject();
        policy.add("accepted", accepted);
        return policy;
    }

    /**
     * The body's uafProtocolMessage is the JSON string {"context": ..., "uafResponse": ...}, whose
     * uafResponse is the UAF response array as a string; this returns its first response.
     */
    private static JsonObject uafResponse(JsonObject body) {
        JsonObject message = JsonParser.parseString(body.get("uafProtocolMessage").getAsString()).getAsJsonObject();
        return JsonParser.parseString(message.get("uafResponse").getAsString())
                .getAsJsonArray().get(0).getAsJsonObject();
    }

    private static byte[] assertion(JsonObject response) {
        return Base64.getUrlDecoder().decode(response.getAsJsonArray("assertions").get(0).getAsJsonObject()
                .get("assertion").getAsString());
    }

    private static void checkChallenge(Pending issued, String fcParams) throws UafStatus {
        JsonObject finalChallengeParams = JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(fcParams), StandardCharsets.UTF_8)).getAsJsonObject();
        // Only the challenge inside fcParams is compared; a UAF server following the protocol also
        // checks the appID and facetID carried there.
        if (issued == null || !issued.challenge.equals(finalChallengeParams.get("challenge").getAsString())) {
            throw new UafStatus(1491, "challenge not issued");
        }
    }

    private static void checkFinalChallenge(byte[] hash, String fcParams) throws Exception {
        byte[] expected = MessageDigest.getInstance("SHA-256").digest(fcParams.getBytes(StandardCharsets.UTF_8));
        if (!MessageDigest.isEqual(expected, hash)) {
            throw new UafStatus(1498, "final challenge hash is not SHA-256 of fcParams");
        }
    }

    /**
     * Verifies signature over the whole block: tag, length and value.
     */
    private static void verify(PublicKey publicKey, int tag, byte[] value, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        verifier.update(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) tag).putShort((short) value.length).array());
        verifier.update(value);
        if (!verifier.verify(signature)) {
            throw new UafStatus(1498, "signature does not verify");
        }
    }

    /**
     * The first 4 bytes of TAG_COUNTERS, unsigned little-endian.
     */
    private static long signCounter(byte[] counters) {
        return ByteBuffer.wrap(counters).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
    }

    /**
     * Reads one level of UAF TLV, tag and length 2 bytes little-endian each, into value per tag.
     */
    static Map<Integer, byte[]> tlv(byte[] data) {
        Map<Integer, byte[]> values = new HashMap<>();
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            int tag = buffer.getShort() & 0xFFFF;
            byte[] value = new byte[buffer.getShort() & 0xFFFF];
            buffer.get(value);
            values.put(tag, value);
        }
        return values;
    }
}
