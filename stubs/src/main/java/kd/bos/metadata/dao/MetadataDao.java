// Stand-in for the platform's metadata store: keeps what was deployed and which runtime metas were rebuilt (stand-in-internal accessors).
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.deploy.DeployMetadata;

public class MetadataDao {
    private static final List<DeployMetadata> DEPLOYED = new ArrayList<>();
    private static final List<String> REBUILT = new ArrayList<>();

    public static synchronized void deployMetadata(DeployMetadata metadata, String bizunitId, String bizappId) {
        DEPLOYED.add(metadata);
    }

    public static void clearSubRuntimeMeta(List<String> formIds) {
    }

    public static synchronized void rebuildRuntimeMetaById(String formId) {
        REBUILT.add(formId);
    }

    // Stand-in-internal: the deployed packages, in order.
    public static synchronized List<DeployMetadata> getDeployed() {
        return new ArrayList<>(DEPLOYED);
    }

    // Stand-in-internal: the form ids whose runtime metadata was rebuilt, in order.
    public static synchronized List<String> getRebuilt() {
        return new ArrayList<>(REBUILT);
    }

    // Stand-in-internal: forgets everything.
    public static synchronized void clear() {
        DEPLOYED.clear();
        REBUILT.clear();
    }
}
