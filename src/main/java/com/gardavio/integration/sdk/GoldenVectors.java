/*
 * Finds the repository's contract directory and reads a stored Mode B authorization vector from
 * it; it can also check that an authorization string starts with the Quill-Envelope_v1 prefix that
 * TenantServiceEnvelope.sign emits.
 */
package com.gardavio.integration.sdk;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Portable proof artifacts for JVM integrators. */
public final class GoldenVectors {
    private GoldenVectors() {}

    public static String loadModeBAuthorization() throws IOException {
        Path root = Paths.get("").toAbsolutePath().normalize();
        // Walks upward from the working directory to the first ancestor that has a contract
        // subdirectory; walking past the filesystem root leaves null.
        while (root != null && !Files.isDirectory(root.resolve("contract"))) {
            root = root.getParent();
        }
        if (root == null) {
            throw new IOException("repo root not found");
        }
        Path file = root.resolve("contract/vectors/mode_b/tenant_service_roundtrip.authorization.txt");
        return Files.readString(file).trim();
    }

    public static void assertQuillEnvelopeHeader(String authorization) {
        if (!authorization.startsWith("Quill-Envelope_v1 ")) {
            throw new IllegalArgumentException("expected Quill-Envelope_v1 header");
        }
    }
}
