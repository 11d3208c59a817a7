// Stands in for a provider's chat-completions server, on 127.0.0.1, computing every answer from the request.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LoopbackModelServer implements AutoCloseable {
    private static final Pattern LINE = Pattern.compile("(?m)^#(\\d+) (.*)$");
    private final HttpServer server;

    private LoopbackModelServer(HttpServer server) {
        this.server = server;
    }

    public static LoopbackModelServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", LoopbackModelServer::answer);
        server.start();
        return new LoopbackModelServer(server);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // Only POSTs to a .../chat/completions path with a bearer key are answered, so a wrong path reads as a failure.
    private static void answer(HttpExchange exchange) throws IOException {
        // Any bearer key is accepted without being checked, unlike a real provider, which rejects
        // unknown keys; a missing key gets 404 here, not an authentication error.
        String key = exchange.getRequestHeaders().getFirst("Authorization");
        if (!exchange.getRequestURI().getPath().endsWith("/chat/completions")
                || key == null || !key.startsWith("Bearer ")) {
            send(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String last = "";
        int promptTokens = 0;
        for (JsonElement element : request.getAsJsonArray("messages")) {
            String content = element.getAsJsonObject().get("content").getAsString();
            promptTokens += tokens(content);
            if (element.getAsJsonObject().get("role").getAsString().equals("user")) {
                last = content;
            }
        }
        // The reply is computed from the last user message, not a model: a prompt containing
        // "claims" gets one claim per "#n text" line, and anything else is echoed back.
        String reply = last.contains("\"claims\"") ? claims(last) : "heard: " + last;
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", reply);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject usage = new JsonObject();
        usage.addProperty("prompt_tokens", promptTokens);
        usage.addProperty("completion_tokens", tokens(reply));
        usage.addProperty("total_tokens", promptTokens + tokens(reply));
        JsonObject body = new JsonObject();
        body.addProperty("object", "chat.completion");
        body.add("model", request.get("model"));
        body.add("choices", choices);
        body.add("usage", usage);
        send(exchange, 200, body.toString());
    }

    // One claim per numbered line: its text (at most 160 chars) citing that line.
    private static String claims(String prompt) {
        JsonArray claims = new JsonArray();
        Matcher line = LINE.matcher(prompt);
        while (line.find()) {
            String text = line.group(2).trim();
            JsonObject claim = new JsonObject();
            claim.addProperty("text", text.length() > 160 ? text.substring(0, 160) : text);
            JsonArray sources = new JsonArray();
            sources.add(Integer.parseInt(line.group(1)));
            claim.add("sources", sources);
            claims.add(claim);
        }
        JsonObject result = new JsonObject();
        result.add("claims", claims);
        return result.toString();
    }

    /**
     * Rounds up one token per four characters, so a 10-character text counts as 3, rather than
     * using a real tokenizer.
     */
    private static int tokens(String text) {
        return (text.length() + 3) / 4;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
