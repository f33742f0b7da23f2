/*
 * Turns a command-line word list into one of a closed set of command records, then runs that
 * record against the environment map, a transport and two output sinks. parse drops every
 * "--http", picks a sub-parser by the first remaining word, and reports problems as Unknown or
 * Missing values rather than exceptions. run checks those outcomes first, then checks the
 * environment, and only then starts the HTTP host or makes one signed call whose JSON text goes to
 * out. main wires the real process: environment, a java.net.http transport, stdout and stderr.
 */
package com.gardavio.integration.host;

import com.gardavio.integration.sdk.Retrieval;

/** The host CLI. Parsing happens here; {@link #run} wires the environment, the signing seed,
 *  and the transport. */
public final class Cli {
  private Cli() {}

  /** A parsed command. */
  public sealed interface Command
      permits Help, Unknown, Stdio, Serve, Library, Search, Fetch, Presign, Complete, Submit,
          Missing {}

  public record Help() implements Command {}
  public record Unknown() implements Command {}
  public record Stdio() implements Command {}
  public record Serve(boolean inherited) implements Command {}
  public record Library() implements Command {}
  public record Search(String q, boolean allResults, Integer maxChain) implements Command {}
  public record Fetch(String isa) implements Command {}
  public record Presign(String bookId, String objectKey, Long size) implements Command {}
  public record Complete(String bookId, String objectKey) implements Command {}
  public record Submit(java.util.List<String> bookIds) implements Command {}
  public record Missing(String flag) implements Command {}

  /** The named pipe of this host. */
  public static final String PIPE_NAME = "\\\\.\\pipe\\rhetor8-integrator";

  /** Usage text. */
  public static final String HELP =
      """
      integrator host

        serve              HTTP host (default). --http is the same command
        stdio              MCP on stdin and stdout
        library            catalog JSON on stdout
        search --q TEXT    search JSON on stdout (--all-results, --max-chain N)
        fetch --isa ISA    one block JSON on stdout
        presign --book-id ID --object-key KEY [--size N]
        complete --book-id ID --object-key KEY
        submit --book-id ID
        """;

  /** Parses a command line. {@code listenFds} is the platform listener-socket count. */
  public static Command parse(java.util.List<String> args, String listenFds) {
    // A listener-socket count above zero marks the socket as inherited; a null or blank value
    // means not inherited, and a non-numeric value throws NumberFormatException.
    boolean inherited = listenFds != null && !listenFds.isBlank() && Integer.parseInt(listenFds) > 0;
    java.util.List<String> rest = new java.util.ArrayList<>();
    // Removing "--http" wherever it appears makes "--http" alone equal to an empty command line,
    // and "--http serve" equal to "serve".
    for (String a : args) {
      if (!"--http".equals(a)) {
        rest.add(a);
      }
    }
    // With no words left, serve is the default.
    if (rest.isEmpty()) {
      return new Serve(inherited);
    }
    return switch (rest.get(0)) {
      case "--help", "-h" -> new Help();
      case "serve" -> new Serve(inherited);
      case "stdio" -> new Stdio();
      case "library" -> new Library();
      // Each sub-parser gets only the words after the command name.
      case "search" -> parseSearch(rest.subList(1, rest.size()));
      case "fetch" -> parseFetch(rest.subList(1, rest.size()));
      case "presign" -> parsePresign(rest.subList(1, rest.size()));
      case "complete" -> parseComplete(rest.subList(1, rest.size()));
      case "submit" -> parseSubmit(rest.subList(1, rest.size()));
      default -> new Unknown();
    };
  }

  private static Command parseSearch(java.util.List<String> args) {
    String q = null;
    boolean all = false;
    Integer max = null;
    // Flags may come in any order and a repeated flag keeps its last value; any word that is not a
    // known flag ends parsing with Unknown.
    for (int i = 0; i < args.size(); i++) {
      switch (args.get(i)) {
        case "--q" -> {
          // A value flag in last position has no value to take, so it reports Missing for that
          // flag.
          if (i + 1 >= args.size()) {
            return new Missing("--q");
          }
          // The pre-increment consumes the value so the loop resumes at the next flag.
          q = args.get(++i);
        }
        case "--all-results" -> all = true;
        case "--max-chain" -> {
          if (i + 1 >= args.size()) {
            return new Missing("--max-chain");
          }
          // A non-numeric value throws NumberFormatException instead of returning Missing.
          max = Integer.valueOf(args.get(++i));
        }
        default -> {
          return new Unknown();
        }
      }
    }
    // "search --all-results" with no --q still gives Missing("--q").
    return q == null ? new Missing("--q") : new Search(q, all, max);
  }

  private static Command parseFetch(java.util.List<String> args) {
    String isa = null;
    // Only --isa is accepted; "fetch --isa A --isa B" yields Fetch("B").
    for (int i = 0; i < args.size(); i++) {
      if (!"--isa".equals(args.get(i))) {
        return new Unknown();
      }
      if (i + 1 >= args.size()) {
        return new Missing("--isa");
      }
      isa = args.get(++i);
    }
    return isa == null ? new Missing("--isa") : new Fetch(isa);
  }

  private static Command parsePresign(java.util.List<String> args) {
    String book = null;
    String key = null;
    Long size = null;
    for (int i = 0; i < args.size(); i++) {
      switch (args.get(i)) {
        case "--book-id" -> {
          if (i + 1 >= args.size()) {
            return new Missing("--book-id");
          }
          book = args.get(++i);
        }
        case "--object-key" -> {
          if (i + 1 >= args.size()) {
            return new Missing("--object-key");
          }
          key = args.get(++i);
        }
        case "--size" -> {
          if (i + 1 >= args.size()) {
            return new Missing("--size");
          }
          // A non-numeric size throws NumberFormatException; when --size is absent, size stays
          // null.
          size = Long.valueOf(args.get(++i));
        }
        default -> {
          return new Unknown();
        }
      }
    }
    // The required flags are checked in order, so if both are absent the result names --book-id.
    if (book == null) {
      return new Missing("--book-id");
    }
    if (key == null) {
      return new Missing("--object-key");
    }
    return new Presign(book, key, size);
  }

  private static Command parseComplete(java.util.List<String> args) {
    // Reuses the presign grammar, so --size is accepted here and then dropped; Unknown and Missing
    // pass through unchanged.
    Command c = parsePresign(args);
    if (c instanceof Presign p) {
      return new Complete(p.bookId(), p.objectKey());
    }
    return c;
  }

  private static Command parseSubmit(java.util.List<String> args) {
    java.util.List<String> ids = new java.util.ArrayList<>();
    // Unlike the other parsers, repeats add up: "--book-id A --book-id B" gives [A, B].
    for (int i = 0; i < args.size(); i++) {
      if (!"--book-id".equals(args.get(i))) {
        return new Unknown();
      }
      if (i + 1 >= args.size()) {
        return new Missing("--book-id");
      }
      ids.add(args.get(++i));
    }
    return ids.isEmpty() ? new Missing("--book-id") : new Submit(ids);
  }

  /** Runs a command: pure commands write to {@code out}; service commands build the signed
   *  call over {@code transport}; HTTP serves; stdio is unsupported. */
  public static int run(
      java.util.List<String> args,
      java.util.Map<String, String> env,
      Retrieval.Transport transport,
      Appendable out,
      Appendable err)
      throws Exception {
    // The socket count comes from the LISTEN_FDS entry of the given map, not from the process.
    Command cmd = parse(args, env.get("LISTEN_FDS"));
    // Parse failures are handled before any environment check, so help and usage errors work with
    // an empty environment. Exit codes: 0 success, 2 unknown or unsupported command, 1 missing
    // input or configuration.
    if (cmd instanceof Help) {
      out.append(HELP);
      return 0;
    }
    if (cmd instanceof Unknown) {
      err.append("unknown command\n");
      return 2;
    }
    if (cmd instanceof Missing m) {
      err.append("missing ").append(m.flag()).append("\n");
      return 1;
    }
    // Serve and stdio need a tenant signing key of 64 hex digits before either runs.
    if (cmd instanceof Stdio || cmd instanceof Serve) {
      String k = env.get("QUILL_TENANT_SERVICE_SIGNING_KEY");
      // The whole value must be exactly 64 hex digits in either case; 63 digits or a 0x prefix
      // fail.
      if (k == null || !k.matches("[0-9a-fA-F]{64}")) {
        err.append("QUILL_TENANT_SERVICE_SIGNING_KEY is required\n");
        return 1;
      }
    }
    if (cmd instanceof Stdio) {
      err.append("stdio is not supported\n");
      return 2;
    }
    // This check comes after the key check, so an inherited-socket serve still reports a missing
    // key first.
    if (cmd instanceof Serve s && s.inherited()) {
      err.append("inherited socket is not supported\n");
      return 1;
    }
    if (cmd instanceof Serve) {
      // The port defaults to 8098; a non-numeric value throws NumberFormatException.
      int port = Integer.parseInt(env.getOrDefault("QUILL_MCP_HTTP_BIND_PORT", "8098"));
      // The bearer token, when set, is registered under its table key before any request arrives.
      String token = env.get("MCP_BEARER_TOKEN");
      if (token != null) {
        McpStreamable.registerSecret(token, HostParity.tokenSk(token));
      }
      HttpRoutes.create(port).start();
      return 0;
    }
    // Deposit commands go to the Foundry API; search, fetch and library go to the Quill API.
    boolean deposit = cmd instanceof Presign || cmd instanceof Complete || cmd instanceof Submit;
    // The base URL is chosen by command kind: presign, complete and submit read FOUNDRY_API_URL;
    // library, search and fetch read QUILL_API_URL.
    String base = deposit ? env.get("FOUNDRY_API_URL") : env.get("QUILL_API_URL");
    String tenant = env.get("TENANT_ID");
    String seed = env.get("QUILL_TENANT_SERVICE_SIGNING_KEY");
    // The message names the first missing value: the base-URL variable, TENANT_ID, then the key.
    if (base == null || tenant == null || seed == null) {
      err.append((base == null ? (deposit ? "FOUNDRY_API_URL" : "QUILL_API_URL")
          : tenant == null ? "TENANT_ID" : "QUILL_TENANT_SERVICE_SIGNING_KEY") + " is required\n");
      return 1;
    }
    // Each branch makes one call and writes the returned text to out exactly as received.
    if (cmd instanceof Library) {
      out.append(Retrieval.library(transport, base, tenant, seed));
    } else if (cmd instanceof Search s) {
      out.append(Retrieval.search(transport, base, tenant, seed, s.q(), s.allResults(), s.maxChain()));
    } else if (cmd instanceof Presign p) {
      out.append(
          Retrieval.depositPresign(transport, base, tenant, seed, p.bookId(), p.objectKey(), p.size()));
    } else if (cmd instanceof Complete c) {
      out.append(Retrieval.depositComplete(transport, base, tenant, seed, c.bookId(), c.objectKey()));
    } else if (cmd instanceof Submit s) {
      out.append(
          Retrieval.depositSubmit(transport, base, tenant, seed, s.bookIds().toArray(String[]::new)));
    } else {
      // Every other command type has already returned, so only Fetch can reach this cast.
      Fetch f = (Fetch) cmd;
      out.append(Retrieval.fetch(transport, base, tenant, seed, f.isa()));
    }
    return 0;
  }

  /** The real transport: one signed HTTP call. */
  public static Retrieval.Transport httpTransport() {
    java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();
    // Each call is a new request on one shared client; path is used as the whole URI, so callers
    // must pass an absolute URL.
    return (method, path, body, authorization) -> {
      java.net.http.HttpRequest request =
          java.net.http.HttpRequest.newBuilder(java.net.URI.create(path))
              .timeout(
                  McpStreamable.httpTimeout(
                      System.getenv("QUILL_HTTP_TIMEOUT_SECS")))
              .header("Authorization", authorization)
              .method(method, java.net.http.HttpRequest.BodyPublishers.ofString(body))
              .build();
      // Only the body text is returned; the status code is not checked.
      return client.send(request, java.net.http.HttpResponse.BodyHandlers.ofString()).body();
    };
  }

  public static void main(String[] args) throws Exception {
    int code = run(java.util.List.of(args), System.getenv(), httpTransport(), System.out,
        new Appendable() {
          public Appendable append(CharSequence csq) {
            System.err.print(csq);
            return this;
          }
          public Appendable append(CharSequence csq, int s, int e) {
            System.err.print(csq.subSequence(s, e));
            return this;
          }
          public Appendable append(char c) {
            System.err.print(c);
            return this;
          }
        });
    // On success main returns instead of calling System.exit, so any threads still running keep
    // the JVM alive.
    if (code != 0) {
      System.exit(code);
    }
  }
}
