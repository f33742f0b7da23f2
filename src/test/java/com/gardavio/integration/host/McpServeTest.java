/*
 * Starts serve through Cli.run with a bearer token in its environment and talks JSON-RPC to /mcp
 * over HTTP: initialize, tools/list and each tool against the tenant API stub; then the rules of
 * admission, methods, errors, notifications and search preprocessing.
 */
package com.gardavio.integration.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The MCP endpoint of serve. */
class McpServeTest {
  static final String TOKEN = "test-bearer-token";
  static final String EVENT = "event: message\ndata: ";
  static final ObjectMapper MAPPER = new ObjectMapper();
  static final HttpClient HTTP = HttpClient.newHttpClient();
  static URI mcp;

  @BeforeAll
  static void serve() throws Exception {
    TestStub.env();
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    Map<String, String> env = Map.of("QUILL_TENANT_SERVICE_SIGNING_KEY", TestStub.SEED,
        "MCP_BEARER_TOKEN", TOKEN, "QUILL_MCP_HTTP_BIND_PORT", String.valueOf(port));
    assertEquals(0, Cli.run(List.of("serve"), env, null, new StringBuilder(), new StringBuilder()));
    mcp = URI.create("http://localhost:" + port + "/mcp");
  }

  static HttpResponse<String> post(String authorization, String body) throws Exception {
    HttpRequest.Builder b = HttpRequest.newBuilder(mcp).POST(HttpRequest.BodyPublishers.ofString(body));
    if (authorization != null) {
      b.header("Authorization", authorization);
    }
    return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
  }

  /** One request with the bearer; its one SSE event. */
  static JsonNode rpc(String method, String params) throws Exception {
    HttpResponse<String> r = post("Bearer " + TOKEN,
        "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"" + method + "\",\"params\":" + params + "}");
    assertEquals(200, r.statusCode());
    assertTrue(r.body().startsWith(EVENT), r.body());
    JsonNode msg = MAPPER.readTree(r.body().substring(EVENT.length()));
    assertEquals(7, msg.path("id").asInt());
    return msg;
  }

  /** A tool's text answer, read as the JSON the stub sent. */
  static JsonNode tool(String name, String arguments) throws Exception {
    JsonNode msg = rpc("tools/call", "{\"name\":\"" + name + "\",\"arguments\":" + arguments + "}");
    return MAPPER.readTree(msg.path("result").path("content").path(0).path("text").asText("null"));
  }

  @Test
  void initialize() throws Exception {
    JsonNode result = rpc("initialize", "{}").path("result");
    assertEquals("2024-11-05", result.path("protocolVersion").asText());
    assertEquals("gardavio-integration-host-java", result.path("serverInfo").path("name").asText());
  }

  @Test
  void toolsList() throws Exception {
    assertEquals(List.of("library", "search", "fetch", "survey_veins"),
        rpc("tools/list", "{}").path("result").path("tools").findValuesAsText("name"));
  }

  @Test
  void library() throws Exception {
    assertEquals(3, tool("library", "{}").path("books").size());
  }

  @Test
  void search() throws Exception {
    JsonNode r = tool("search", "{\"q\":\"TIDE\"}");
    assertEquals("direct", r.path("preprocessing").asText());
    assertEquals(List.of("bk-harbor:1", "bk-harbor:2"), r.path("results").findValuesAsText("isa"));
  }

  @Test
  void fetchAndItsAlias() throws Exception {
    String text = "Apple blossom in spring, apples in autumn.";
    assertEquals(text, tool("fetch", "{\"isa\":\"bk-orchard:1\"}").path("text").asText());
    assertEquals(text, tool("quill_get", "{\"isa\":\"bk-orchard:1\"}").path("text").asText());
  }

  @Test
  void surveyVeinsSendsItsQueryString() throws Exception {
    JsonNode r = tool("survey_veins", "{\"rows\":1,\"min_size_bytes\":50,\"cursor\":\"bk-a z\"}");
    assertEquals("e2e:main", r.path("scope").asText());
    assertEquals("bk-a z", r.path("cursor").asText());
    assertEquals(List.of("bk-cafe"), r.path("books").findValuesAsText("book_id"));
    assertEquals("bk-cafe", r.path("next_cursor").asText());
  }

  @Test
  void onlyAPostWithTheRegisteredBearerIsAdmitted() throws Exception {
    String init = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\"}";
    assertEquals(401, post(null, init).statusCode());
    assertEquals(401, post("Bearer wrong-token", init).statusCode());
    assertEquals(401, post(TOKEN, init).statusCode());
    assertEquals(200, post("bearer  " + TOKEN + " ", init).statusCode());
    HttpRequest get = HttpRequest.newBuilder(mcp).header("Authorization", "Bearer " + TOKEN).GET().build();
    assertEquals(405, HTTP.send(get, HttpResponse.BodyHandlers.ofString()).statusCode());
  }

  @Test
  void errorsComeBackAsJsonRpcErrors() throws Exception {
    assertEquals("{\"code\":-32601,\"message\":\"method not found: tools/nope\"}",
        rpc("tools/nope", "{}").path("error").toString());
    assertEquals("{\"code\":-32000,\"message\":\"unknown tool nope\"}",
        rpc("tools/call", "{\"name\":\"nope\"}").path("error").toString());
    assertEquals("{\"code\":-32000,\"message\":\"preprocessing must be direct or hyde\"}",
        rpc("tools/call", "{\"name\":\"search\",\"arguments\":{\"q\":\"x\",\"preprocessing\":\"other\"}}")
            .path("error").toString());
    assertEquals("{\"code\":-32000,\"message\":\"quill 404 {\\\"error\\\":\\\"no block zz\\\"}\"}",
        rpc("tools/call", "{\"name\":\"fetch\",\"arguments\":{\"isa\":\"zz\"}}").path("error").toString());
  }

  @Test
  void aNotificationGetsAnEmptyBody() throws Exception {
    HttpResponse<String> r = post("Bearer " + TOKEN, "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");
    assertEquals(200, r.statusCode());
    assertEquals("", r.body());
  }

  @Test
  void hydeReachesTheApi() throws Exception {
    assertEquals("hyde", tool("quill_search", "{\"q\":\"tide\",\"preprocessing\":\"hyde\"}").path("preprocessing").asText());
  }
}
