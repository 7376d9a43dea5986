package com.telvero.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telvero.register.device.model.Device;
import com.telvero.register.device.model.Request;
import com.telvero.register.device.model.Response;
import com.telvero.shadows.ShadowRdsHashInterface;
import com.telvero.shadows.ShadowSecHashInterface;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the RD management server (iDMS), which cannot be had: a small HTTP JSON server on
 * 127.0.0.1. It keeps the devices that registered, checks each signed request (the RD_DRT header
 * and the HMAC of "serial@ts" under the request's session key), signs the device public key sent
 * at key rotation into the device certificate (sPKey), tells a device whose certificate it never
 * signed to rotate its key (at registration and at certificate verification), hands out the UIDAI
 * certificates and the software update from its file folder with their checksums, and puts its
 * own RD_DRT on replies.
 */
public class RdManagementServer {

    public static final String CONTEXT = "/iDMS/";

    final HttpServer http;
    final File files;
    final KeyPair caKeys;
    final X500Name caName = new X500Name("CN=Stand-in RD management CA");
    final Map<String, X509Certificate> deviceCertificates = new ConcurrentHashMap<>();
    public final Set<String> blockedSerials = new HashSet<>();
    public volatile boolean tamperReplies;
    volatile String updateVersion;
    volatile File updateFile;

    /**
     * Serves the files of the folder (the UIDAI certificates, an update APK) on the given port,
     * 0 for any free one.
     */
    public RdManagementServer(int port, File files) throws Exception {
        this.files = files;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKeys = generator.generateKeyPair();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(CONTEXT, this::handle);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + CONTEXT;
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Devices older than the version are told to update to this APK.
     */
    public void offerUpdate(String version, File fileName) {
        updateVersion = version;
        updateFile = fileName;
    }

    public boolean isRegistered(String serial) {
        return deviceCertificates.containsKey(serial);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (path.startsWith("files/")) {
                String name = path.substring("files/".length());
                File file = updateFile != null && name.equals(updateFile.getName()) ? updateFile : new File(files, name);
                if (!file.isFile()) {
                    send(exchange, 404, new byte[0]);
                } else {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                }
                return;
            }
            Response response = new Response();
            if (path.startsWith("cert/details/")) {
                response = certificateDetails(path.endsWith("/pp") ? "uidai_auth_preprod.cer" : "uidai_auth_prod.cer");
            } else {
                Request request = new Gson().fromJson(new String(body, StandardCharsets.UTF_8), Request.class);
                String problem = checkRequest(exchange.getRequestHeaders().getFirst("RD_DRT"), body, request);
                if (problem != null) {
                    response.respStatus = "N";
                    response.respDesc = problem;
                } else if (path.equals("device/register")) {
                    response = register(request);
                } else if (path.equals("device/rotatekey")) {
                    response = rotateKey(request);
                } else if (path.equals("cert/verify")) {
                    response = reply(deviceCertificates.containsKey(request.device.slNo) ? "NO_ACTION_NECESSARY" : "KEY_ROTATION");
                } else if (path.equals("cert/update")) {
                    response = certificateDetails("uidai_auth_prod.cer");
                    response.nextAction = new String[]{"UPDATE_STATUS"};
                } else if (path.equals("software/update")) {
                    response = softwareUpdate(request);
                } else {
                    send(exchange, 404, new byte[0]);
                    return;
                }
            }
            byte[] reply = new Gson().toJson(response).getBytes(StandardCharsets.UTF_8);
            String drt = ShadowRdsHashInterface.drtHash(tamperReplies ? Arrays.copyOf(reply, reply.length + 1) : reply);
            exchange.getResponseHeaders().add("RD_DRT", drt);
            send(exchange, 200, reply);
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Null when the request carries its body's DRT hash and a valid HMAC, else the reason.
     */
    String checkRequest(String drt, byte[] body, Request request) throws Exception {
        if (drt == null || !drt.equals(ShadowRdsHashInterface.drtHash(body))) {
            return "Request hash mismatch";
        }
        if (request == null || request.device == null || request.sKey == null || request.hmac == null) {
            return "Incomplete request";
        }
        byte[] sessionKey = ShadowRdsHashInterface.aes(Cipher.DECRYPT_MODE, ShadowSecHashInterface.LIBRARY_KEY,
                Base64.getDecoder().decode(request.sKey));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sessionKey, "HmacSHA256"));
        byte[] expected = mac.doFinal((request.device.slNo + "@" + request.ts).getBytes(StandardCharsets.UTF_8));
        return Arrays.equals(expected, Base64.getDecoder().decode(request.hmac)) ? null : "Request HMAC mismatch";
    }

    Response register(Request request) {
        String serial = request.device.slNo;
        if (blockedSerials.contains(serial)) {
            Response response = new Response();
            response.respStatus = "N";
            response.respDesc = "Device " + serial + " is blocked";
            return response;
        }
        if (updateVersion != null && updateVersion.compareTo(String.valueOf(request.device.rdVer)) > 0) {
            return reply("SOFTWARE_UPDATE");
        }
        return reply(deviceCertificates.containsKey(serial) ? "NO_ACTION_NECESSARY" : "KEY_ROTATION");
    }

    Response rotateKey(Request request) throws Exception {
        if (request.pKey == null) {
            Response response = new Response();
            response.respStatus = "N";
            response.respDesc = "No public key";
            return response;
        }
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(request.pKey)));
        Date now = new Date();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                caName, BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 365L * 24 * 3600 * 1000),
                new X500Name("CN=" + request.device.slNo), publicKey)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
        deviceCertificates.put(request.device.slNo, certificate);
        Response response = reply("NO_ACTION_NECESSARY");
        response.sPKey = Base64.getEncoder().encodeToString(certificate.getEncoded());
        response.device = new Device();
        response.device.dc = UUID.nameUUIDFromBytes(("dc:" + request.device.slNo + ":" + request.device.model).getBytes(StandardCharsets.UTF_8)).toString();
        return response;
    }

    Response certificateDetails(String name) throws Exception {
        byte[] content = Files.readAllBytes(new File(files, name).toPath());
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(content));
        Response response = reply("NO_ACTION_NECESSARY");
        response.path = baseUrl() + "files/" + name;
        response.chkSum = sha256Hex(content);
        response.ci = new SimpleDateFormat("yyyyMMdd").format(certificate.getNotAfter());
        return response;
    }

    Response softwareUpdate(Request request) throws Exception {
        if (updateVersion == null || updateVersion.compareTo(String.valueOf(request.device.rdVer)) <= 0) {
            return reply("NO_ACTION_NECESSARY");
        }
        byte[] content = Files.readAllBytes(updateFile.toPath());
        Response response = reply("SOFTWARE_UPDATE");
        response.path = baseUrl() + "files/" + updateFile.getName();
        response.checksum = updateVersion;
        response.chkSum = sha256Hex(content);
        return response;
    }

    static Response reply(String nextAction) {
        Response response = new Response();
        response.respStatus = "Y";
        response.nextAction = new String[]{nextAction};
        response.ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        return response;
    }

    public static String sha256Hex(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
