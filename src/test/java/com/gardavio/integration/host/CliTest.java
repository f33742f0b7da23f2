/*
 * Runs each CLI job through Cli.run with the real transport against the tenant API stub and reads
 * what comes back; then the rules the jobs rest on: parse outcomes and exit codes, the environment
 * checks before any call, and the key check of serve and stdio.
 */
package com.gardavio.integration.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gardavio.integration.sdk.Retrieval;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** CLI jobs and rules. */
class CliTest {
  record Run(int code, String out, String err) {}

  /** A transport for runs that must end before any call. */
  static final Retrieval.Transport NEVER = (m, u, b, a) -> {
    throw new AssertionError("called");
  };

  static Run run(Retrieval.Transport transport, Map<String, String> env, String... args) throws Exception {
    StringBuilder out = new StringBuilder();
    StringBuilder err = new StringBuilder();
    int code = Cli.run(List.of(args), env, transport, out, err);
    return new Run(code, out.toString(), err.toString());
  }

  static JsonNode job(String... args) throws Exception {
    Run r = run(Cli.httpTransport(), TestStub.env(), args);
    assertEquals(new Run(0, r.out(), ""), r);
    return new ObjectMapper().readTree(r.out());
  }

  @Test
  void help() throws Exception {
    assertEquals(new Run(0, Cli.HELP, ""), run(Cli.httpTransport(), Map.of(), "--help"));
  }

  @Test
  void library() throws Exception {
    JsonNode books = job("library").path("books");
    assertEquals(3, books.size());
    assertEquals("bk-cafe", books.get(1).path("book_id").asText());
    assertEquals(134, books.get(1).path("size_bytes").asInt());
  }

  @Test
  void searchSendsItsFlagsAndSignsTheUtf8Bytes() throws Exception {
    JsonNode results = job("search", "--q", "CAFÉ bread").path("results");
    assertEquals(1, results.size());
    assertEquals("bk-cafe:2", results.get(0).path("isa").asText());
    JsonNode flags = job("search", "--q", "tide", "--all-results", "--max-chain", "2");
    assertEquals("[true,2]", "[" + flags.path("all_results") + "," + flags.path("max_chain") + "]");
  }

  @Test
  void fetch() throws Exception {
    assertEquals("Fishing boats wait for the tide to turn.", job("fetch", "--isa", "bk-harbor:2").path("text").asText());
  }

  @Test
  void presign() throws Exception {
    JsonNode r = job("presign", "--book-id", "bk-p", "--object-key", "up/p.epub", "--size", "12");
    assertEquals("pending", r.path("status").asText());
    assertEquals(TestStub.URL + "/uploads/up/p.epub", r.path("upload_url").asText());
  }

  @Test
  void complete() throws Exception {
    job("presign", "--book-id", "bk-c", "--object-key", "up/c.epub");
    assertEquals("complete", job("complete", "--book-id", "bk-c", "--object-key", "up/c.epub").path("status").asText());
  }

  @Test
  void submit() throws Exception {
    job("presign", "--book-id", "bk-s", "--object-key", "up/s.epub");
    job("complete", "--book-id", "bk-s", "--object-key", "up/s.epub");
    JsonNode r = job("submit", "--book-id", "bk-s", "--book-id", "bk-none");
    assertEquals("[\"bk-s\"]", r.path("queued").toString());
    assertEquals("[\"bk-none\"]", r.path("rejected").toString());
  }

  @Test
  void unknownGivesTwoAndMissingOneBeforeTheEnvironment() throws Exception {
    assertEquals(new Run(2, "", "unknown command\n"), run(NEVER, Map.of(), "bogus"));
    assertEquals(new Run(2, "", "unknown command\n"), run(NEVER, Map.of(), "search", "--q", "x", "--bogus"));
    assertEquals(new Run(1, "", "missing --q\n"), run(NEVER, Map.of(), "search", "--all-results"));
    assertEquals(new Run(1, "", "missing --isa\n"), run(NEVER, Map.of(), "fetch", "--isa"));
    assertEquals(new Run(1, "", "missing --book-id\n"), run(NEVER, Map.of(), "presign"));
    assertEquals(new Run(1, "", "missing --object-key\n"), run(NEVER, Map.of(), "complete", "--book-id", "b"));
    assertEquals(new Cli.Serve(false), Cli.parse(List.of("--http"), null));
    assertEquals(new Cli.Serve(true), Cli.parse(List.of("--http", "serve"), "2"));
    assertEquals(new Cli.Fetch("B"), Cli.parse(List.of("fetch", "--isa", "A", "--isa", "B"), null));
    assertEquals(new Cli.Submit(List.of("A", "B")), Cli.parse(List.of("submit", "--book-id", "A", "--book-id", "B"), ""));
  }

  @Test
  void serviceCommandsCheckTheEnvironmentBeforeAnyCall() throws Exception {
    Map<String, String> env = new HashMap<>(TestStub.env());
    env.remove("TENANT_ID");
    assertEquals(new Run(1, "", "TENANT_ID is required\n"), run(NEVER, env, "library"));
    env = new HashMap<>(TestStub.env());
    env.remove("FOUNDRY_API_URL");
    assertEquals(new Run(1, "", "FOUNDRY_API_URL is required\n"), run(NEVER, env, "submit", "--book-id", "b"));
    assertEquals(new Run(0, "{}", ""), run((m, u, b, a) -> "{}", env, "fetch", "--isa", "x"));
  }

  @Test
  void serveAndStdioNeedA64HexKeyFirst() throws Exception {
    String key = "QUILL_TENANT_SERVICE_SIGNING_KEY";
    Run noKey = new Run(1, "", key + " is required\n");
    assertEquals(noKey, run(null, Map.of(), "stdio"));
    assertEquals(noKey, run(null, Map.of(key, TestStub.SEED.substring(1)), "stdio"));
    assertEquals(noKey, run(null, Map.of("LISTEN_FDS", "1"), "serve"));
    assertEquals(new Run(2, "", "stdio is not supported\n"), run(null, Map.of(key, TestStub.SEED), "stdio"));
    assertEquals(new Run(1, "", "inherited socket is not supported\n"),
        run(null, Map.of(key, TestStub.SEED, "LISTEN_FDS", "1"), "serve"));
  }
}
