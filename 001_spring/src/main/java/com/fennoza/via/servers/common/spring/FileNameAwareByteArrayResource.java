package com.fennoza.via.servers.common.spring;

import org.springframework.core.io.ByteArrayResource;

/**
 * Implementation of {@link ByteArrayResource} that allows to set a custom file name.
 *
 * <p>
 * It extends {@link ByteArrayResource} to include a file name property.
 * </p>
 */
public class FileNameAwareByteArrayResource extends ByteArrayResource {

    private final String fileName;

    /**
     * Constructs a new instance of {@link FileNameAwareByteArrayResource} with a specific
     * file name and byte array content.
     *
     * @param fileName the name of the file
     * @param byteArray the byte array content of the resource
     */
    public FileNameAwareByteArrayResource(String fileName, byte[] byteArray) {
        super(byteArray, "");
        // Kept as given, so a null name is returned unchanged.
        this.fileName = fileName;
    }

    /**
     * Returns the file name of the resource.
     *
     * @return the file name of the resource
     */
    @Override
    public String getFilename() {
        // The base class reports no file name; Spring's multipart writing uses this value as the
        // part's filename.
        return fileName;
    }
}
