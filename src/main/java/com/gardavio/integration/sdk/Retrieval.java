/*
 * Builds tenant API requests, signs each with a Mode B envelope and hands them to a transport the
 * caller supplies. Every public method builds a path under /v1/tenants/{tenantId} and a JSON body,
 * which is empty for GET. Each then goes through call, which strips the query string and signs the
 * method, path and body bytes with a fresh nonce and the current epoch second. It then passes the
 * method, full URL, body and header to Transport.exchange. The methods share no state; each
 * request builds its own ObjectMapper and nonce.
 */
package com.gardavio.integration.sdk;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

/** Signed retrieval calls against the tenant API. */
public final class Retrieval {
    private Retrieval() {}

    /**
     * Performs the HTTP exchange: it receives the full URL (baseUrl plus path and query) and the
     * Authorization header value, and returns the response body as a string.
     */
    public interface Transport {
        String exchange(String method, String url, String body, String authorization) throws Exception;
    }

    public static String library(
            Transport transport, String baseUrl, String tenantId, String tenantServiceSigningKeyHexSeed)
            throws Exception {
        // A GET carries an empty body, so the envelope signs the SHA-256 of zero bytes.
        return call(transport, baseUrl, tenantId, tenantServiceSigningKeyHexSeed, "GET",
                "/v1/tenants/" + tenantId + "/library", "");
    }

    public static String search(
            Transport transport,
            String baseUrl,
            String tenantId,
            String tenantServiceSigningKeyHexSeed,
            String query,
            boolean allResults,
            Integer maxChain)
            throws Exception {
        // The body is {"q":query,"skip_family_contour":true}; the flag is always sent as true.
        // all_results is added only when true and max_chain only when given.
        ObjectNode node = mapper().createObjectNode().put("q", query).put("skip_family_contour", true);
        if (allResults) {
            node.put("all_results", true);
        }
        if (maxChain != null) {
            node.put("max_chain", maxChain);
        }
        return call(transport, baseUrl, tenantId, tenantServiceSigningKeyHexSeed, "POST",
                "/v1/tenants/" + tenantId + "/queries", node.toString());
    }

    /** Presign an upload for deposit. */
    public static String depositPresign(
            Transport transport,
            String baseUrl,
            String tenantId,
            String tenantServiceSigningKeyHexSeed,
            String bookId,
            String objectKey,
            Long declaredSizeBytes)
            throws Exception {
        ObjectNode node = mapper().createObjectNode();
        node.put("book_id", bookId);
        node.put("object_key", objectKey);
        node.put("rights_attested", true);
        // When declaredSizeBytes is null, declared_size_bytes is left out entirely rather than
        // sent as JSON null.
        if (declaredSizeBytes != null) {
            node.put("declared_size_bytes", declaredSizeBytes);
        }
        return call(transport, baseUrl, tenantId, tenantServiceSigningKeyHexSeed, "POST",
                "/v1/tenants/" + tenantId + "/deposit/presign", node.toString());
    }

    /** Register a completed deposit upload. */
    public static String depositComplete(
            Transport transport,
            String baseUrl,
            String tenantId,
            String tenantServiceSigningKeyHexSeed,
            String bookId,
            String objectKey)
            throws Exception {
        String body =
                mapper().createObjectNode().put("book_id", bookId).put("object_key", objectKey).put("rights_attested", true)
                        .toString();
        return call(transport, baseUrl, tenantId, tenantServiceSigningKeyHexSeed, "POST",
                "/v1/tenants/" + tenantId + "/deposit/complete", body);
    }

    /** Submit deposited books for ingest. */
    public static String depositSubmit(
            Transport transport,
            String baseUrl,
            String tenantId,
            String tenantServiceSigningKeyHexSeed,
            String... bookIds)
            throws Exception {
        ArrayNode arr = mapper().createArrayNode();
        // With no book IDs the body is {"book_ids":[]}; the IDs keep their argument order.
        for (String id : bookIds) {
            arr.add(id);
        }
        ObjectNode node = mapper().createObjectNode();
        node.set("book_ids", arr);
        String body = node.toString();
        return call(transport, baseUrl, tenantId, tenantServiceSigningKeyHexSeed, "POST",
                "/v1/tenants/" + tenantId + "/deposit/submit", body);
    }

    public static String fetch(
            Transport transport, String baseUrl, String tenantId, String tenantServiceSigningKeyHexSeed, String isa)
            throws Exception {
        String body = mapper().createObjectNode().put("isa", isa).toString();
        return call(transport, baseUrl, tenantId, tenantServiceSigningKeyHexSeed, "POST",
                "/v1/tenants/" + tenantId + "/blocks/lookup", body);
    }

    /** `GET /cob/largest`. Requires at least one scope of the form `prefix:value`. */
    public static String cobLargest(
            Transport transport,
            String baseUrl,
            String tenantId,
            String tenantServiceSigningKeyHexSeed,
            int n,
            String... corpusScopes)
            throws Exception {
        return call(transport, baseUrl, tenantId, tenantServiceSigningKeyHexSeed, "GET",
                cobLargestPath(tenantId, n, corpusScopes), "");
    }

    static String cobLargestPath(String tenantId, int n, String... corpusScopes) {
        // The range check runs before any path is built, so n=0 or n=1025 throws before the
        // transport is used.
        if (n < 1 || n > 1024) {
            throw new IllegalArgumentException("n must be an integer from 1 to 1024");
        }
        if (corpusScopes == null || corpusScopes.length == 0) {
            throw new IllegalArgumentException("corpus_scopes required");
        }
        StringBuilder path = new StringBuilder("/v1/tenants/").append(tenantId).append("/cob/largest?n=").append(n);
        for (String scope : corpusScopes) {
            // Only the first colon separates prefix from value, so any later colons belong to the
            // value.
            int colon = scope.indexOf(':');
            if (colon < 0) {
                throw new IllegalArgumentException("corpus_scopes invalid");
            }
            // Prefix and value are form-encoded separately and the colon between them stays
            // literal. For tenant t, n=10 and scopes "book:a b" and "ns:x:y" this gives
            // /v1/tenants/t/cob/largest?n=10&scope=book:a+b&scope=ns:x%3Ay.
            path.append("&scope=").append(enc(scope.substring(0, colon))).append(':').append(enc(scope.substring(colon + 1)));
        }
        return path.toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String call(
            Transport transport,
            String baseUrl,
            String tenantId,
            String tenantServiceSigningKeyHexSeed,
            String method,
            String path,
            String body)
            throws Exception {
        // The query string is not part of the signed path
        int q = path.indexOf('?');
        // For /v1/tenants/t/cob/largest?n=10&scope=... the signed path is
        // /v1/tenants/t/cob/largest, while the transport still receives the full path with its
        // query.
        String signPath = q < 0 ? path : path.substring(0, q);
        // Each call draws a new 16-byte nonce and the current epoch second, so two identical
        // requests produce different headers.
        String authorization =
                TenantServiceEnvelope.sign(
                        tenantId,
                        method,
                        signPath,
                        body.getBytes(StandardCharsets.UTF_8),
                        tenantServiceSigningKeyHexSeed,
                        TenantServiceEnvelope.randomNonce(),
                        Instant.now().getEpochSecond());
        // Refuses to send a header whose text contains the seed hex string verbatim.
        if (authorization.contains(tenantServiceSigningKeyHexSeed)) {
            throw new IllegalStateException("authorization echoed the seed");
        }
        // baseUrl is joined directly to the path, so a trailing slash on baseUrl yields a double
        // slash before /v1.
        return transport.exchange(method, baseUrl + path, body, authorization);
    }

    private static ObjectMapper mapper() {
        // A fresh mapper is made per request; nothing is cached across calls.
        return new ObjectMapper();
    }
}
