/*
 * The host parity checks: bearer admission, Lambda readiness, the debit per tool call, the
 * neighbor-chain cap per tier, and the token table key.
 */
package com.gardavio.integration.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** HostParity rules. */
class HostParityTest {
  static final String NOW = "2026-12-16T10:00:00Z";

  @Test
  void admitToken() {
    assertTrue(HostParity.admitToken("bearer abc extra", "active", null, NOW));
    assertTrue(HostParity.admitToken("Bearer abc", "active", "2026-12-16T10:00:01Z", NOW));
    assertFalse(HostParity.admitToken(" ", "active", null, NOW));
    assertFalse(HostParity.admitToken("Bearer", "active", null, NOW));
    assertFalse(HostParity.admitToken("Basic abc", "active", null, NOW));
    assertFalse(HostParity.admitToken("Bearer abc", "revoked", null, NOW));
    assertFalse(HostParity.admitToken("Bearer abc", "active", NOW, NOW));
  }

  @Test
  void lambdaReady() {
    assertTrue(HostParity.lambdaReady(null, false));
    assertFalse(HostParity.lambdaReady(" ", true));
    assertTrue(HostParity.lambdaReady("tokens", true));
  }

  @Test
  void debitDelta() {
    assertEquals(1, HostParity.debitDelta("search", "free", false));
    assertEquals(0, HostParity.debitDelta("search", "PATRON", false));
    assertEquals(1, HostParity.debitDelta("fetch", null, true));
    assertEquals(0, HostParity.debitDelta("fetch", null, false));
    assertEquals(0, HostParity.debitDelta("Search", null, true));
  }

  @Test
  void neighborAllow() {
    assertTrue(HostParity.neighborAllow("free", 3));
    assertFalse(HostParity.neighborAllow("FREE", 4));
    assertTrue(HostParity.neighborAllow(null, 5));
    assertFalse(HostParity.neighborAllow("pro", 6));
  }

  @Test
  void tokenSk() throws Exception {
    assertEquals("sha256:ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", HostParity.tokenSk("abc"));
    assertNotEquals(HostParity.tokenSk("ABC"), HostParity.tokenSk("abc"));
  }
}
