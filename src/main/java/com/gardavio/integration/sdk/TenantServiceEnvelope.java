/*
 * Produces the Quill-Envelope_v1 authorization header. sign hashes the body and builds a canonical
 * JSON claim, then signs it with Ed25519 inside a hand-encoded COSE_Sign1 structure. It wraps the
 * claim fields and the base64url proof in a wire JSON, which is itself base64url-encoded behind
 * the scheme prefix. randomNonce and signingKeyFromEnv supply the nonce and seed that callers pass
 * to sign.
 */
package com.gardavio.integration.sdk;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.NamedParameterSpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/** Tenant-signed Quill-Envelope_v1 (Mode B) authorization headers. */
public final class TenantServiceEnvelope {
    private TenantServiceEnvelope() {}

    public static String sign(
            String tenantId,
            String method,
            String path,
            byte[] body,
            String signingKeyHex,
            String nonce,
            long issuedAt)
            throws Exception {
        String bodyHash = sha256Hex(body);
        // The canonical claim lists keys alphabetically with no whitespace. These exact bytes are
        // what Ed25519 signs, so any change in key order, spacing or number format changes every
        // signature.
        String canonical =
                String.format(
                        "{\"body_sha256\":\"%s\",\"issued_at\":%d,\"method\":\"%s\",\"nonce\":\"%s\",\"path\":\"%s\",\"tenant_id\":\"%s\",\"v\":1}",
                        escape(bodyHash),
                        issuedAt,
                        escape(method),
                        escape(nonce),
                        escape(path),
                        escape(tenantId));
        byte[] payload = canonical.getBytes(StandardCharsets.UTF_8);
        byte[] sign1 = signCose(payload, signingKeyHex);
        // The wire JSON repeats the same values in a different key order and is not signed itself;
        // the proof field carries the COSE_Sign1 over the canonical bytes.
        String wireJson =
                String.format(
                        "{\"envelope\":{\"v\":1,\"tenant_id\":\"%s\",\"method\":\"%s\",\"path\":\"%s\",\"body_sha256\":\"%s\","
                                + "\"issued_at\":%d,\"nonce\":\"%s\"},\"proof\":{\"tenant_service_cose\":\"%s\"}}",
                        escape(tenantId),
                        escape(method),
                        escape(path),
                        escape(bodyHash),
                        issuedAt,
                        escape(nonce),
                        b64url(sign1));
        return "Quill-Envelope_v1 " + b64url(wireJson.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the first seed in resolution order, so QUILL_TENANT_SERVICE_SIGNING_KEY wins when it
     * holds a valid 64-hex seed.
     */
    public static String signingKeyFromEnv(Map<String, String> env) throws Exception {
        List<String> keys = TenantSigningKeys.resolveTenantSigningKeyHexSeeds(env);
        if (keys.isEmpty()) {
            throw new IllegalStateException("missing signing key");
        }
        return keys.get(0);
    }

    private static String escape(String s) {
        // Backslashes are doubled before quotes are escaped, so a"b becomes a\"b. In the reverse
        // order the backslash added for the quote would itself be doubled, giving a\\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String sha256Hex(byte[] body) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return HexFormat.of().formatHex(md.digest(body));
    }

    private static byte[] signCose(byte[] payload, String seedHex) throws Exception {
        // A 64-hex-character seed parses to the 32-byte Ed25519 seed; odd-length or non-hex input
        // makes parseHex throw.
        byte[] seed = HexFormat.of().parseHex(seedHex);
        EdECPrivateKeySpec spec = new EdECPrivateKeySpec(NamedParameterSpec.ED25519, seed);
        KeyFactory kf = KeyFactory.getInstance("Ed25519");
        PrivateKey key = kf.generatePrivate(spec);
        byte[] protectedHdr = new byte[] {(byte) 0xa1, 0x01, 0x27};
        byte[] sigInput = sigStructure(protectedHdr, payload);
        Signature sig = Signature.getInstance("Ed25519");
        sig.initSign(key);
        sig.update(sigInput);
        byte[] signature = sig.sign();
        return encodeCoseSign1(protectedHdr, payload, signature);
    }

    private static byte[] sigStructure(byte[] protectedHdr, byte[] payload) {
        // The bytes that get signed are the CBOR array of four items: the context string
        // Signature1, the protected header, an empty external-data byte string and the payload.
        return concat(
                new byte[] {(byte) 0x84},
                encodeText("Signature1"),
                encodeBstr(protectedHdr),
                encodeBstr(new byte[0]),
                encodeBstr(payload));
    }

    private static byte[] encodeCoseSign1(byte[] protectedHdr, byte[] payload, byte[] signature) {
        // Emits the COSE_Sign1 fields in order: protected header bytes, unprotected header,
        // payload, signature.
        return concat(
                new byte[] {(byte) 0x84},
                encodeBstr(protectedHdr),
                new byte[] {(byte) 0xa0},
                encodeBstr(payload),
                encodeBstr(signature));
    }

    private static byte[] encodeText(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[1 + bytes.length];
        // The length lives in the initial byte, which holds lengths only up to 23; Signature1 is
        // 10 bytes, giving 0x6a.
        out[0] = (byte) (0x60 + bytes.length);
        System.arraycopy(bytes, 0, out, 1, bytes.length);
        return out;
    }

    private static byte[] encodeBstr(byte[] data) {
        // CBOR byte string in its shortest form: 0x40 plus the length up to 23 bytes, 0x58 with a
        // one-byte length, 0x59 with a two-byte length above 255 bytes
        int header = data.length > 0xff ? 3 : data.length > 23 ? 2 : 1;
        byte[] out = new byte[header + data.length];
        if (header == 3) {
            out[0] = 0x59;
            // Example: a 300-byte payload gets the header bytes 0x59 0x01 0x2c.
            out[1] = (byte) (data.length >> 8);
            out[2] = (byte) data.length;
        } else if (header == 2) {
            out[0] = 0x58;
            out[1] = (byte) data.length;
        } else {
            out[0] = (byte) (0x40 + data.length);
        }
        System.arraycopy(data, 0, out, header, data.length);
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        // Sums the part lengths first so the output is allocated once, then copies each part in
        // argument order.
        int len = 0;
        for (byte[] p : parts) {
            len += p.length;
        }
        byte[] out = new byte[len];
        int pos = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, pos, p.length);
            pos += p.length;
        }
        return out;
    }

    private static String b64url(byte[] data) {
        // Uses the URL-safe alphabet without padding, so the encoded text contains no '+', '/' or
        // '='.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    public static String randomNonce() {
        byte[] n = new byte[16];
        new SecureRandom().nextBytes(n);
        return HexFormat.of().formatHex(n);
    }
}
