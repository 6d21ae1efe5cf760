package com.dallatec.ecgpatch.standins;

import com.dallatec.ecgpatch.utility.JR;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's web service (App.asmx), which cannot be had here: a small HTTP server on
 * a loopback port that takes the form-encoded POSTs of ServerRequest and answers {Ok, Mess, Data}.
 * Sign-in is not rebuilt: a phone number is accepted and a code is said to be sent, but every code
 * is refused (VCInvalid), so the app's activation check stays in force. Profiles it is sent are
 * kept per phone number.
 */
public class WebServiceStandIn {

    public static final String INVALID_CODE = "The verification code is not valid";

    private final HttpServer server;
    public final Map<String, Map<String, String>> profiles = new ConcurrentHashMap<>();
    public final Map<String, String> lastRequest = new ConcurrentHashMap<>();

    public WebServiceStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/webservices/App.asmx/", this::handle);
        server.start();
    }

    /** The base URL to put in Config.WEB_SERVICE_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/webservices/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String function = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
        Map<String, String> params = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        lastRequest.clear();
        lastRequest.putAll(params);
        lastRequest.put("function", function);
        String reply;
        switch (function) {
            case "AppSignInWithPID":
                reply = answer(true, "A verification code was sent to " + params.get("phone"), JR.SIGN_IN_STEP.VerifyCode);
                break;
            case "AppCheckVerifyCode":
                reply = answer(false, INVALID_CODE, JR.SIGN_IN_STEP.VCInvalid);
                break;
            case "AppUpdateMoreProfileInfo":
                profiles.put(params.get("phone"), params);
                reply = answer(true, "", JR.SIGN_IN_STEP.Success);
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static String answer(boolean ok, String message, JR.SIGN_IN_STEP step) {
        return "{\"Ok\":" + ok + ",\"Mess\":\"" + message + "\",\"Data\":" + step.Val() + "}";
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
