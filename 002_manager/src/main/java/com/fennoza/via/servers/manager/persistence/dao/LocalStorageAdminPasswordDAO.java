/*
 * Stores the admin password as plain text in a file in the user's home directory, named by the
 * app.admin.passwordFilename property. Reading a missing file writes the given default and returns
 * it. On POSIX file systems, the file is created with, or reset to, owner read/write only before
 * each write.
 */
package com.fennoza.via.servers.manager.persistence.dao;

import com.fennoza.via.servers.manager.exceptions.InternalErrorException;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

@Repository
public class LocalStorageAdminPasswordDAO implements AdminPasswordDAO {

    @Value("${app.admin.passwordFilename}")
    private String passwordFilename;

    private Path getPath() {
        // Resolved on every call from the user.home system property and the configured file name.
        return Path.of(System.getProperty("user.home") + "/" + passwordFilename);
    }

    private static void restrictToOwner(Path path) throws IOException {
        // File systems without POSIX attributes skip the permission step, so the file keeps its
        // default permissions.
        if (!path.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            return;
        }
        Set<PosixFilePermission> ownerOnly = PosixFilePermissions.fromString("rw-------");
        try {
            // Creating the file with the attribute applies rw------- from the start. An existing
            // file gets its permissions reset instead.
            Files.createFile(path, PosixFilePermissions.asFileAttribute(ownerOnly));
        } catch (FileAlreadyExistsException e) {
            Files.setPosixFilePermissions(path, ownerOnly);
        }
    }

    @Override
    public String readAdminPassword(String defaultPassword) {
        try {
            return Files.readString(getPath());
        } catch (NoSuchFileException e) {
            return saveAdminPassword(defaultPassword);
        } catch (IOException e) {
            throw new InternalErrorException(e.getMessage());
        }
    }

    @Override
    public String saveAdminPassword(String password) {
        try {
            Path path = getPath();
            restrictToOwner(path);
            Files.writeString(path, password, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            return password;
        } catch (IOException e) {
            throw new InternalErrorException(e.getMessage());
        }
    }
}
