/*
 * Starts the tenant API stand-in once per test JVM, at the URL and with the seed that Surefire puts
 * in the process environment, and gives the environment map a CLI run reads.
 */
package com.gardavio.integration.host;

import java.net.URI;
import java.util.Map;
import stubs.TenantApiStub;

/** The tests' tenant API stub. */
final class TestStub {
  static final String URL = System.getenv("QUILL_API_URL");
  static final String SEED = System.getenv("QUILL_TENANT_SERVICE_SIGNING_KEY");
  private static boolean started;

  private TestStub() {}

  static synchronized Map<String, String> env() throws Exception {
    if (!started) {
      TenantApiStub.start(URI.create(URL).getPort(), SEED);
      started = true;
    }
    return Map.of("QUILL_API_URL", URL, "FOUNDRY_API_URL", URL, "TENANT_ID", System.getenv("TENANT_ID"),
        "QUILL_TENANT_SERVICE_SIGNING_KEY", SEED);
  }
}
