/*
 * Pure checks for token-based hosting: a token's table key, whether a request's bearer token is
 * admitted, readiness under Lambda, the credit debit per tool call, and the neighbor-chain cap per
 * tier. None of them keep state; callers pass in the stored row values and the current time.
 */
package com.gardavio.integration.host;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/** Host parity checks; token identity is a SHA-256 fingerprint. */
public final class HostParity {
  private HostParity() {}

  /** Token table key: SHA-256 fingerprint of the raw secret. */
  public static String tokenSk(String rawHexToken) throws Exception {
    MessageDigest d = MessageDigest.getInstance("SHA-256");
    // The secret is hashed as its UTF-8 text, not as decoded hex, so the same token in upper and
    // lower case gives two keys.
    byte[] h = d.digest(rawHexToken.getBytes(StandardCharsets.UTF_8));
    // The result is "sha256:" followed by 64 lowercase hex digits.
    return "sha256:" + HexFormat.of().formatHex(h);
  }

  /** HTTP admit: Bearer + token row active + not expired. */
  public static boolean admitToken(
      String authorizationHeader, String tokenStatus, String expiresAtIso, String nowIso) {
    if (authorizationHeader == null || authorizationHeader.isBlank()) {
      return false;
    }
    // Scheme matching ignores case and extra words after the token are ignored; "Bearer" alone
    // fails.
    String[] parts = authorizationHeader.trim().split("\\s+");
    if (parts.length < 2 || !parts[0].equalsIgnoreCase("bearer") || parts[1].isEmpty()) {
      return false;
    }
    if (!"active".equals(tokenStatus)) {
      return false;
    }
    // Timestamps are compared as strings, so both must share one ISO format and zone; equal values
    // count as expired, and a null or empty expiry never expires.
    if (expiresAtIso != null && !expiresAtIso.isEmpty() && nowIso.compareTo(expiresAtIso) >= 0) {
      return false;
    }
    return true;
  }

  /** Lambda readiness: outside Lambda always ready; in Lambda the token table setting must be present. */
  public static boolean lambdaReady(String tokenTableEnv, boolean isLambda) {
    if (!isLambda) {
      return true;
    }
    return tokenTableEnv != null && !tokenTableEnv.isBlank();
  }

  /** Debit: 1 for search or a quotable fetch; patron tier 0. */
  public static int debitDelta(String toolName, String tier, boolean quotable) {
    // Patron matching ignores case, but tool names must match exactly.
    if (tier != null && tier.equalsIgnoreCase("patron")) {
      return 0;
    }
    if ("search".equals(toolName)) {
      return 1;
    }
    if ("fetch".equals(toolName) && quotable) {
      return 1;
    }
    return 0;
  }

  /** Neighbors cap: free 3, otherwise 5. */
  public static boolean neighborAllow(String tier, int chainLen) {
    // A null or unknown tier gets 5; for free, a chain of 3 passes and 4 fails.
    int cap = (tier != null && tier.equalsIgnoreCase("free")) ? 3 : 5;
    return chainLen <= cap;
  }
}
