/*
 * Starts the process through Cli.main with unchanged arguments.
 */
package com.gardavio.integration.host;

/** Local entry point; delegates to the CLI. */
public final class LocalMain {
  public static void main(String[] args) throws Exception {
    Cli.main(args);
  }
}
