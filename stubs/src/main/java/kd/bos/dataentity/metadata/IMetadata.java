// Stand-in for the platform's metadata item: something with a name.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
