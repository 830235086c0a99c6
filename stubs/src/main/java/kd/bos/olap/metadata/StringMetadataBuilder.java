/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.metadata;

/** Reads members back as their number strings. */
public class StringMetadataBuilder {

    public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();
}
