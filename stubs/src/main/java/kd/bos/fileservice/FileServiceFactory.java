// Stand-in for the platform's file-service factory: the attachment service keeps files in java.io.tmpdir/kd-fileservice/attachment.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class FileServiceFactory {
    private static final FileService ATTACHMENT = new LocalFileService(
            new File(System.getProperty("java.io.tmpdir"), "kd-fileservice/attachment").toPath());

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    private static final class LocalFileService implements FileService {
        private final Path root;

        LocalFileService(Path root) {
            this.root = root.toAbsolutePath().normalize();
        }

        private Path resolve(String path) {
            String rel = path.replace('\\', '/');
            while (rel.startsWith("/")) {
                rel = rel.substring(1);
            }
            Path p = root.resolve(rel).normalize();
            if (!p.startsWith(root)) {
                throw new IllegalArgumentException("path outside the file service: " + path);
            }
            return p;
        }

        public String upload(FileItem item) {
            Path target = resolve(item.getPath());
            try {
                Files.createDirectories(target.getParent());
                Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return item.getPath();
        }

        public boolean exists(String path) {
            return Files.isRegularFile(resolve(path));
        }

        public InputStream getInputStream(String path) {
            try {
                return new FileInputStream(resolve(path).toFile());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public void delete(String path) {
            try {
                Files.deleteIfExists(resolve(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
