/*
 * Serves a small JSON-RPC endpoint over HTTP that answers each POST with at most one server-sent
 * event, and forwards tool calls to a tenant-scoped backend API. handle turns an HttpExchange into
 * a call to handleRequest. handleRequest runs two admission checks through HostParity, parses the
 * message and picks a builder by its method; each builder returns a result or error object. Tool
 * calls go through toolsCallResult to the quill* helpers, which build a request path and pass it
 * to quillFetch for a signed request. Secrets added by registerSecret live in one static
 * concurrent map shared by every request, so a secret must be registered before requests carrying
 * it arrive.
 */
package com.gardavio.integration.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.gardavio.integration.sdk.TenantServiceEnvelope;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;

/** Minimal MCP Streamable HTTP JSON-RPC. */
public final class McpStreamable {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Maps a bearer secret to a canonical id. handleRequest only tests whether a key is present,
	 * so any registered secret is reported as active.
	 */
	private static final ConcurrentHashMap<String, String> MEMORY_TOKENS = new ConcurrentHashMap<>();

	private McpStreamable() {
	}

	public static void registerSecret(String secret, String canonicalId) {
		// Registering the same secret again replaces its id.
		MEMORY_TOKENS.put(secret, canonicalId);
	}

	public record McpHttpResult(int statusCode, String contentType, String body) {
	}

	/**
	 * Returns 401 when either admission check fails; otherwise returns 200 with an SSE body, even
	 * when that body holds a JSON-RPC error.
	 */
	public static McpHttpResult handleRequest(String authorization, String rawBody) throws IOException {
		String table = System.getenv().getOrDefault("MCP_TOKENS_TABLE", "");
		boolean lambda = System.getenv("AWS_LAMBDA_FUNCTION_NAME") != null;
		if (!HostParity.lambdaReady(table, lambda)) {
			return new McpHttpResult(401, "text/plain", "unauthorized");
		}
		String secret = null;
		// The scheme match ignores case, and the token is everything after the first space,
		// trimmed: "bearer  abc " yields "abc".
		if (authorization != null && authorization.toLowerCase().startsWith("bearer ")) {
			secret = authorization.substring(authorization.indexOf(' ') + 1).trim();
		}
		boolean known = secret != null && MEMORY_TOKENS.containsKey(secret);
		// Strips fractional seconds so the timestamp has whole-second precision: "...:05.123456Z"
		// becomes "...:05Z".
		String now = Instant.now().toString().replaceAll("\\.\\d+Z", "Z");
		// A token found in MEMORY_TOKENS is passed with status "active"; an unknown one is passed
		// with a null status.
		if (!HostParity.admitToken(
				authorization,
				known ? "active" : null,
				null,
				now
		)) {
			return new McpHttpResult(401, "text/plain", "unauthorized");
		}
		// A malformed body makes readTree throw IOException out of this method, so no JSON-RPC
		// error reply is built.
		JsonNode msg = MAPPER.readTree(rawBody);
		String method = msg.path("method").asText("");
		JsonNode id = msg.get("id");

		StringBuilder sse = new StringBuilder();
		if ("initialize".equals(method)) {
			appendSse(sse, initializeResult(id));
		} else if ("notifications/initialized".equals(method)) {
			// no SSE body
		} else if ("tools/list".equals(method)) {
			appendSse(sse, toolsListResult(id));
		} else if ("tools/call".equals(method)) {
			appendSse(sse, toolsCallResult(id, msg.path("params")));
		} else {
			// JSON-RPC code -32601 is the standard "method not found"; the unknown method name is
			// echoed in the message.
			appendSse(sse, errorResult(id, -32601, "method not found: " + method));
		}

		return new McpHttpResult(200, "text/event-stream", sse.toString());
	}

	public static void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			// A length of -1 sends the headers with no response body.
			exchange.sendResponseHeaders(405, -1);
			return;
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		McpHttpResult result = handleRequest(auth, raw);
		byte[] body = result.body().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", result.contentType());
		// The notification case produces an empty body, and HttpExchange treats a length of 0 as
		// chunked encoding; closing the stream below ends it.
		exchange.sendResponseHeaders(result.statusCode(), body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	/**
	 * Writes one SSE event per payload. The default mapper emits single-line JSON, so the whole
	 * payload fits on the one data line.
	 */
	private static void appendSse(StringBuilder sb, ObjectNode payload) throws IOException {
		sb.append("event: message\ndata: ")
				.append(MAPPER.writeValueAsString(payload))
				.append("\n\n");
	}

	private static ObjectNode initializeResult(JsonNode id) {
		ObjectNode root = MAPPER.createObjectNode();
		root.put("jsonrpc", "2.0");
		root.set("id", id);
		ObjectNode result = root.putObject("result");
		result.put("protocolVersion", "2024-11-05");
		// An empty "tools" object under capabilities advertises tool support.
		result.putObject("capabilities").putObject("tools");
		ObjectNode info = result.putObject("serverInfo");
		info.put("name", "gardavio-integration-host-java");
		info.put("version", "0.1.0");
		result.put("instructions",
				"GARDAVIO governed retrieval. Tools: library, search, fetch, survey_veins.");
		return root;
	}

	private static ObjectNode toolsListResult(JsonNode id) {
		ObjectNode root = MAPPER.createObjectNode();
		root.put("jsonrpc", "2.0");
		root.set("id", id);
		ObjectNode result = root.putObject("result");
		ArrayNode tools = result.putArray("tools");
		tools.add(tool("library", "List governed catalog", emptySchema()));
		tools.add(tool("search", "Search governed excerpts", searchSchema()));
		tools.add(tool("fetch", "Fetch block by isa", getSchema()));
		tools.add(tool("survey_veins", "Inventory the vein library", surveySchema()));
		return root;
	}

	private static ObjectNode surveySchema() {
		ObjectNode s = MAPPER.createObjectNode();
		s.put("type", "object");
		ObjectNode props = s.putObject("properties");
		props.putObject("min_size_bytes").put("type", "integer");
		props.putObject("rows").put("type", "integer");
		props.putObject("cursor").put("type", "string");
		// Rejects any argument other than the three listed.
		s.put("additionalProperties", false);
		return s;
	}

	private static ObjectNode emptySchema() {
		ObjectNode s = MAPPER.createObjectNode();
		s.put("type", "object");
		s.putObject("properties");
		s.put("additionalProperties", false);
		return s;
	}

	private static ObjectNode searchSchema() {
		ObjectNode s = MAPPER.createObjectNode();
		s.put("type", "object");
		ObjectNode props = s.putObject("properties");
		props.putObject("q").put("type", "string");
		ArrayNode values = props.putObject("preprocessing")
				.put("type", "string")
				.putArray("enum");
		values.add("direct");
		values.add("hyde");
		// Only q is required; preprocessing is limited to the two enum values.
		ArrayNode req = s.putArray("required");
		req.add("q");
		return s;
	}

	private static ObjectNode getSchema() {
		ObjectNode s = MAPPER.createObjectNode();
		s.put("type", "object");
		s.putObject("properties").putObject("isa").put("type", "string");
		ArrayNode req = s.putArray("required");
		req.add("isa");
		return s;
	}

	private static ObjectNode tool(String name, String description, ObjectNode inputSchema) {
		ObjectNode t = MAPPER.createObjectNode();
		t.put("name", name);
		t.put("description", description);
		t.set("inputSchema", inputSchema);
		return t;
	}

	/**
	 * Exceptions from the backend call or from argument checks become a -32000 error carrying the
	 * exception message, so one failed tool call never fails the whole HTTP reply.
	 */
	private static ObjectNode toolsCallResult(JsonNode id, JsonNode params) {
		try {
			String name = canonicalTool(params.path("name").asText(""));
			JsonNode args = params.path("arguments");
			String text;
			if ("library".equals(name)) {
				text = McpStreamable.quillLibrary();
			} else if ("search".equals(name)) {
				text = McpStreamable.quillSearch(
						args.path("q").asText(""),
						args.path("preprocessing").asText("direct")
				);
			} else if ("fetch".equals(name)) {
				text = McpStreamable.quillGet(args.path("isa").asText(""));
			} else if ("survey_veins".equals(name)) {
				text = McpStreamable.quillSurvey(args);
			} else {
				return errorResult(id, -32000, "unknown tool " + name);
			}
			ObjectNode root = MAPPER.createObjectNode();
			root.put("jsonrpc", "2.0");
			root.set("id", id);
			ObjectNode result = root.putObject("result");
			ArrayNode content = result.putArray("content");
			ObjectNode item = content.addObject();
			item.put("type", "text");
			item.put("text", text);
			return root;
		} catch (Exception e) {
			return errorResult(id, -32000, e.getMessage());
		}
	}

	/**
	 * Maps the prefixed aliases to plain tool names; any other name passes through unchanged.
	 */
	private static String canonicalTool(String name) {
		return switch (name) {
			case "quill_library" -> "library";
			case "quill_search" -> "search";
			case "quill_get" -> "fetch";
			default -> name;
		};
	}

	/**
	 * Builds the JSON-RPC error shape with the request id echoed, so the client can match the
	 * error to its request.
	 */
	private static ObjectNode errorResult(JsonNode id, int code, String message) {
		ObjectNode root = MAPPER.createObjectNode();
		root.put("jsonrpc", "2.0");
		root.set("id", id);
		ObjectNode err = root.putObject("error");
		err.put("code", code);
		err.put("message", message);
		return root;
	}

	/**
	 * One client is shared by all requests.
	 */
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	private static String tenantId() {
		// Used both in the request path and as the tenant named in the signature, so the two
		// always agree.
		return System.getenv().getOrDefault("TENANT_ID", "integrator-e2e");
	}

	private static String quillLibrary() throws Exception {
		String path = "/v1/tenants/" + tenantId() + "/library";
		return McpStreamable.quillFetch("GET", path, "");
	}

	private static String quillSearch(String q, String preprocessing) throws Exception {
		String path = "/v1/tenants/" + tenantId() + "/queries";
		return McpStreamable.quillFetch("POST", path, quillSearchBody(q, preprocessing));
	}

	private static String quillGet(String isa) throws Exception {
		String path = "/v1/tenants/" + tenantId() + "/blocks/lookup";
		return McpStreamable.quillFetch("POST", path, MAPPER.createObjectNode().put("isa", isa).toString());
	}

	/**
	 * Builds the query in a fixed order. For rows 5 and cursor "x y" it yields
	 * "?rows=5&cursor=x%20y&scope=e2e:main"; with no arguments it yields "?scope=e2e:main".
	 */
	private static String quillSurvey(JsonNode args) throws Exception {
		StringBuilder path = new StringBuilder("/v1/tenants/")
				.append(tenantId()).append("/cob/survey?");
		boolean first = true;
		if (args.hasNonNull("rows")) {
			path.append("rows=").append(args.path("rows").asInt());
			first = false;
		}
		if (args.hasNonNull("min_size_bytes")) {
			if (!first) {
				path.append("&");
			}
			path.append("min_size_bytes=").append(args.path("min_size_bytes").asLong());
			first = false;
		}
		if (args.hasNonNull("cursor")) {
			if (!first) {
				path.append("&");
			}
			path.append("cursor=").append(urlEncode(args.path("cursor").asText()));
			first = false;
		}
		if (!first) {
			path.append("&");
		}
		// The scope is always appended last, so the query never ends in "?" or "&".
		path.append("scope=e2e:main");
		return McpStreamable.quillFetch("GET", path.toString(), "");
	}

	/**
	 * Percent-encodes every UTF-8 byte outside A-Z, a-z, 0-9 and "-_.~". For example, "a/b c"
	 * becomes "a%2Fb%20c".
	 */
	private static String urlEncode(String raw) {
		StringBuilder out = new StringBuilder();
		for (byte b : raw.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			boolean unreserved = (c >= 'A' && c <= 'Z')
					|| (c >= 'a' && c <= 'z')
					|| (c >= '0' && c <= '9')
					|| c == '-'
					|| c == '_'
					|| c == '.'
					|| c == '~';
			if (unreserved) {
				out.append((char) c);
			} else {
				out.append(String.format("%%%02X", c));
			}
		}
		return out.toString();
	}

	/**
	 * Same as passing "direct", which leaves the preprocessing field out.
	 */
	static String quillSearchBody(String q) throws Exception {
		return quillSearchBody(q, "direct");
	}

	static String quillSearchBody(String q, String preprocessing) throws Exception {
		ObjectNode root = MAPPER.createObjectNode();
		root.put("q", q);
		root.put("skip_family_contour", true);
		ArrayNode scopes = root.putArray("corpus_scopes");
		scopes.add(corpusScopeNode("e2e", "main"));
		root.putArray("corpus_roles");
		// "hyde" adds the field; "direct", null or empty leave it out; any other value throws,
		// which toolsCallResult turns into an error reply.
		if ("hyde".equals(preprocessing)) {
			root.put("preprocessing", "hyde");
		} else if (preprocessing != null && !preprocessing.isEmpty() && !"direct".equals(preprocessing)) {
			throw new IllegalArgumentException("preprocessing must be direct or hyde");
		}
		return MAPPER.writeValueAsString(root);
	}

	static ObjectNode corpusScopeNode(String role, String department) {
		ObjectNode scope = MAPPER.createObjectNode();
		scope.put("role", role);
		scope.put("department", department);
		return scope;
	}

	/**
	 * Parses whole seconds: "30" gives 30 seconds, while blank, unparsable, zero or negative input
	 * all fall back to 180 seconds.
	 */
	static Duration httpTimeout(String raw) {
		if (raw == null || raw.isBlank()) {
			return Duration.ofSeconds(180);
		}
		try {
			long secs = Long.parseLong(raw.trim());
			if (secs <= 0) {
				return Duration.ofSeconds(180);
			}
			return Duration.ofSeconds(secs);
		} catch (NumberFormatException ignored) {
			return Duration.ofSeconds(180);
		}
	}

	/**
	 * For GET the body is the empty string, so the signature covers zero body bytes.
	 */
	private static String quillFetch(String method, String path, String body) throws Exception {
		String base = System.getenv().getOrDefault("QUILL_API_URL", "http://127.0.0.1:7317");
		String key = TenantServiceEnvelope.signingKeyFromEnv(System.getenv());
		// The signature covers this exact path, query string included, with a fresh nonce and the
		// current epoch second. The URI below must therefore use the same path string.
		String auth = TenantServiceEnvelope.sign(
				tenantId(),
				method,
				path,
				body.getBytes(StandardCharsets.UTF_8),
				key,
				TenantServiceEnvelope.randomNonce(),
				Instant.now().getEpochSecond()
		);
		HttpRequest.Builder builder = HttpRequest.newBuilder()
				.uri(URI.create(base.replaceAll("/$", "") + path))
				.timeout(httpTimeout(System.getenv("QUILL_HTTP_TIMEOUT_SECS")))
				.header("Authorization", auth)
				.header("Accept", "application/json");
		if ("POST".equals(method)) {
			builder.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(body));
		} else {
			builder.GET();
		}
		HttpResponse<String> res = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
		// Any 4xx or 5xx response throws with its status and body; toolsCallResult reports this as
		// the error message, for example "quill 404 ...".
		if (res.statusCode() >= 400) {
			throw new IOException("quill " + res.statusCode() + " " + res.body());
		}
		return res.body();
	}
}
