/*
 * Collects Ed25519 seeds as 64-character lowercase hex strings, either from one secret string
 * (bare hex or a JSON object of key fields) or from environment variables and key files. The
 * secret parser throws on any bad value. Environment resolution instead drops invalid entries
 * quietly in dedupe and keeps first-seen order, which decides the key signingKeyFromEnv picks.
 */
package com.gardavio.integration.sdk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Resolve tenant Ed25519 seed hex from env or files. */
public final class TenantSigningKeys {
    private static final Pattern HEX64 = Pattern.compile("^[0-9a-fA-F]{64}$");
    /**
     * Checked in this order within each directory; a file counts only if its trimmed content is
     * exactly 64 hex characters, so a PEM-formatted file contributes nothing.
     */
    private static final String[] FILE_NAMES = {
        "quill-tenant-service-signing-key",
        "tenant-service-signing-key",
        "id_ed25519.pem",
        "id_ed25519"
    };

    private TenantSigningKeys() {}

    public static List<String> parseSigningKeysFromSecretString(String secretString) throws IOException {
        String trimmed = secretString.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("CHANGEME") || trimmed.startsWith("REPLACE")) {
            throw new IOException("invalid secret");
        }
        if (HEX64.matcher(trimmed).matches()) {
            List<String> out = new ArrayList<>();
            pushHex(out, trimmed);
            return out;
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Malformed JSON makes readTree throw a Jackson parse exception, which is an
            // IOException, so the first catch rethrows it instead of falling back.
            JsonNode root = mapper.readTree(trimmed);
            if (!root.isObject()) {
                throw new Exception();
            }
            List<String> out = new ArrayList<>();
            // Collection order is the array entries, then the current key, then the previous key,
            // then the other tenant-service-signing-key-* fields sorted by name; duplicates are
            // kept here.
            JsonNode arr = root.get("tenant-service-signing-keys");
            if (arr != null && arr.isArray()) {
                for (JsonNode n : arr) {
                    if (n.isTextual()) {
                        // Non-text array entries are skipped, but a text entry that is not 64 hex
                        // throws and ends the whole parse.
                        pushHex(out, n.asText());
                    }
                }
            }
            pushMapKey(out, root, "tenant-service-signing-key");
            pushMapKey(out, root, "tenant-service-signing-key-previous");
            List<String> suffix = new ArrayList<>();
            root.fieldNames().forEachRemaining(suffix::add);
            suffix.sort(String::compareTo);
            for (String k : suffix) {
                // tenant-service-signing-keys continues with s rather than a dash, so it does not
                // match this prefix and the array is not read twice.
                if (k.startsWith("tenant-service-signing-key-")
                        && !k.equals("tenant-service-signing-key-previous")) {
                    pushMapKey(out, root, k);
                }
            }
            if (out.isEmpty()) {
                throw new IOException("no keys");
            }
            return out;
        } catch (IOException e) {
            throw e;
        } catch (Exception ignored) {
            // Not a JSON object: treat the whole secret as a single hex seed
            List<String> out = new ArrayList<>();
            // Reached only for valid JSON that is not an object; the whole secret already failed
            // HEX64 above, so pushHex rejects it as invalid hex.
            pushHex(out, trimmed);
            return out;
        }
    }

    public static List<String> resolveTenantSigningKeyHexSeeds(Map<String, String> env) throws IOException {
        List<String> seeds = new ArrayList<>();
        String single = env.get("QUILL_TENANT_SERVICE_SIGNING_KEY");
        if (single != null && !single.trim().isEmpty()) {
            // Environment values are only trimmed and lowercased here; dedupe later drops
            // malformed ones instead of throwing.
            seeds.add(single.trim().toLowerCase());
        }
        String list = env.get("QUILL_TENANT_SERVICE_SIGNING_KEYS");
        if (list != null) {
            // Example: a list "AB…, ,zz" adds the lowercased first seed, skips the blank part and
            // adds zz, which dedupe then drops.
            for (String part : list.split(",")) {
                String t = part.trim();
                if (!t.isEmpty()) {
                    seeds.add(t.toLowerCase());
                }
            }
        }
        String cred = env.get("CREDENTIALS_DIRECTORY");
        if (cred != null) {
            seeds.addAll(readDir(cred));
        }
        String dir = env.get("QUILL_SIGNING_KEY_DIR");
        if (dir != null) {
            seeds.addAll(readDir(dir));
        }
        // The .ssh directory under HOME is searched only when the flag is exactly the string 1 and
        // HOME is set.
        if ("1".equals(env.get("QUILL_SIGNING_KEY_USE_SSH_DIR"))) {
            String home = env.get("HOME");
            if (home != null) {
                seeds.addAll(readDir(home + "/.ssh"));
            }
        }
        return dedupe(seeds);
    }

    private static List<String> readDir(String dir) throws IOException {
        List<String> out = new ArrayList<>();
        Path root = Path.of(dir);
        if (!Files.isDirectory(root)) {
            return out;
        }
        for (String name : FILE_NAMES) {
            Path file = root.resolve(name);
            if (Files.isRegularFile(file)) {
                String raw = Files.readString(file).trim();
                if (HEX64.matcher(raw).matches()) {
                    out.add(raw.toLowerCase());
                }
            }
        }
        return out;
    }

    private static List<String> dedupe(List<String> seeds) {
        // LinkedHashSet keeps first-occurrence order, so a seed found in both the environment and
        // a file appears once, at its earliest position.
        Set<String> seen = new LinkedHashSet<>();
        for (String s : seeds) {
            if (HEX64.matcher(s).matches()) {
                seen.add(s.toLowerCase());
            }
        }
        return new ArrayList<>(seen);
    }

    private static void pushMapKey(List<String> out, JsonNode map, String key) throws IOException {
        JsonNode n = map.get(key);
        if (n != null && n.isTextual()) {
            pushHex(out, n.asText());
        }
    }

    private static void pushHex(List<String> out, String s) throws IOException {
        String t = s.trim();
        if (t.isEmpty() || t.startsWith("CHANGEME") || t.startsWith("REPLACE")) {
            throw new IOException("invalid hex");
        }
        if (!HEX64.matcher(t).matches()) {
            throw new IOException("invalid hex");
        }
        out.add(t.toLowerCase());
    }
}
