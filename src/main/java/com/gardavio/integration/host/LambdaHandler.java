/*
 * Returns a fixed not-implemented message for every call.
 */
package com.gardavio.integration.host;

/** Placeholder handler; MCP is not implemented here. */
public final class LambdaHandler {
  private LambdaHandler() {}

  public static String handle() {
    return "mcp not implemented in Java scaffold";
  }
}
