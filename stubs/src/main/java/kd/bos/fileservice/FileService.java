// Stand-in for the platform's file service: files stored by path in a local folder.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    String upload(FileItem item);

    boolean exists(String path);

    InputStream getInputStream(String path);

    void delete(String path);
}
