/*
 * Uses the sdk classes as a JVM caller would: takes the tenant seed from
 * QUILL_TENANT_SERVICE_SIGNING_KEY with TenantSigningKeys, asks the tenant API at QUILL_API_URL
 * for its largest books with Retrieval.cobLargest over Cli.httpTransport() and prints the answer,
 * then loads the stored Mode B vector and checks its header with GoldenVectors. Run it from the
 * repository root: java -cp target/integration-host.jar examples/SdkExample.java
 */
import com.gardavio.integration.host.Cli;
import com.gardavio.integration.sdk.GoldenVectors;
import com.gardavio.integration.sdk.Retrieval;
import com.gardavio.integration.sdk.TenantSigningKeys;

/** A short example of the SDK. */
public final class SdkExample {
    public static void main(String[] args) throws Exception {
        String seed = TenantSigningKeys.parseSigningKeysFromSecretString(
                System.getenv("QUILL_TENANT_SERVICE_SIGNING_KEY")).get(0);
        System.out.println(Retrieval.cobLargest(Cli.httpTransport(), System.getenv("QUILL_API_URL"),
                System.getenv("TENANT_ID"), seed, 2, "e2e:main"));
        String vector = GoldenVectors.loadModeBAuthorization();
        GoldenVectors.assertQuillEnvelopeHeader(vector);
        System.out.println("stored Mode B vector checked: " + vector.substring(0, 40) + "...");
    }
}
