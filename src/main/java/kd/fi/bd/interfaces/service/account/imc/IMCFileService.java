/*
 * Manages the on-disk files for one account table version: a local directory holding idx.bin and
 * data.bin, zipped into a single archive and kept in the attachment file service. Writers open the
 * index with createNewFileStream and later call compressAndUploadToRemote. Readers call
 * ensureLocalFileExists, which uses the local idx file or downloads and extracts the archive whose
 * location is stored on the IMCVersion record. cleanDirByVersion removes both the local directory
 * and the remote archive. All paths are resolved through IMCConfig using the current
 * RequestContext, so they depend on the calling thread's context.
 */
package kd.fi.bd.interfaces.service.account.imc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.configuration.IMCConfig;
import kd.fi.bd.interfaces.service.account.imc.ver.IMCVersion;
import kd.fi.bd.interfaces.service.account.imc.ver.IMCVersionDAO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class IMCFileService {
    public static final Log LOG = LogFactory.getLog(IMCFileService.class);

    public static final int ID_SIZE = 8;


    public static String getIdxFileName() {
        return "idx.bin";
    }

    public static String getDataFileName() {
        return "data.bin";
    }

    /**
     * 8 * 1024 = 8192 bytes, the buffer size of the idx stream that createNewFileStream returns.
     */
    private static final int CREATE_INDEX_File_BUFFER_SIZE = 8 * 1024;


    /**
     * 创建新的idx文件输出流，由调用方关闭
     * @throws IOException
     * */
    public static BufferedOutputStream createNewFileStream(long accTableId,long initVersion) throws IOException {
        String filePath = getFullIdxLocalFilePath(accTableId,initVersion);
        File idxFile = new File(filePath);
        // Removes any idx file left from an earlier build; the boolean result is ignored, and
        // FileOutputStream would truncate the file anyway.
        idxFile.delete();
        // Creates any missing parent directories so the FileOutputStream below does not fail on a
        // fresh version directory.
        FileUtils.forceMkdirParent(idxFile);
        return new BufferedOutputStream(new FileOutputStream(filePath), CREATE_INDEX_File_BUFFER_SIZE);
    }

    /**
     * 从远程拉取内存计算文件
     * */
    public static boolean downLoadAndDecompressFromRemote(long accTableId, long initVersion) throws IOException {
        // The archive is stored inside the same local directory that it is extracted into, next to
        // idx.bin and data.bin.
        String zipFileName = getRemoteZipFileName(accTableId, initVersion);
        File localStorageFile = getLocalStorageFile(accTableId, initVersion);
        File localZipFile = new File(localStorageFile, zipFileName);
        try {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            IMCVersionDAO VERSION_DAO = BDGLServiceFactory.getService(IMCVersionDAO.class);
            IMCVersion version = VERSION_DAO.queryByID(initVersion);
            // not found remote file ,return false
            if (version == null || StringUtils.isBlank(version.getDataUrl()) || !fileService.exists(version.getDataUrl())) {
                LOG.info("IMC-LOG:Not found remote IMCFile.");
                // This path leaves the local directory untouched, and ensureLocalFileExists passes
                // the false on to its caller.
                return false;
            }
            // if local directory don't have zip file ,copy from remote
            if (!localZipFile.exists()) {
                LOG.info("IMC-LOG:Get stream of remote IMCFile.");
                InputStream zipIS = fileService.getInputStream(version.getDataUrl());
                // If no stream comes back nothing is copied, so the extraction below opens a
                // missing zip and throws, which sends control to the catch block.
                if (zipIS != null) {
                    FileUtils.copyInputStreamToFile(zipIS, localZipFile);
                }
            }
            // extract and overwrite local files
            extractToOriginalDirs(localStorageFile, localZipFile);
            // True is returned only after both copying and extraction finished without an
            // exception.
            return true;
        } catch (Exception e) {
            // if throw exception, clean local storage file
            if (localStorageFile.exists()) {
                // The directory's contents, including a partial zip, are removed but the directory
                // itself is kept; with idx.bin gone, the next ensureLocalFileExists tries the
                // download again.
                FileUtils.cleanDirectory(localStorageFile);
            }
            throw e;
        }
    }

    /**
     * extract the zip entries into the local storage folder
     * */
    public static void extractToOriginalDirs(File localStorageFile, File zipFile) throws IOException {
        if (!localStorageFile.exists()) {
            localStorageFile.mkdirs();
        }
        // read zip
        // 使用try-with-resources确保流的关闭
        try (FileInputStream fileIn = new FileInputStream(zipFile);
             BufferedInputStream bufferedIn = new BufferedInputStream(fileIn);
             ZipInputStream zipIn = new ZipInputStream(bufferedIn)) {

            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                String entryName = entry.getName();
                String idxFileName = IMCFileService.getIdxFileName();
                String dataFileName = IMCFileService.getDataFileName();
                String fileName;
                // Only entries named exactly idx.bin or data.bin are accepted, and the output name
                // is taken from these constants, never from the archive, so files are written only
                // directly under localStorageFile.
                if (idxFileName.equals(entryName)) {
                    fileName = idxFileName;
                } else if (dataFileName.equals(entryName)) {
                    fileName = dataFileName;
                } else {
                    // Any other entry, including one with a folder in its name, aborts the
                    // extraction, and files already written by earlier entries stay in place.
                    throw new IllegalStateException("Unexpected file " + entryName);
                }
                // 根据fileName字段的值确定目标文件
                File destFile = new File(localStorageFile, fileName);
                if (!entry.isDirectory()) {
                    // FileOutputStream overwrites an existing file of the same name, so extraction
                    // replaces stale local data.
                    try (OutputStream out = new FileOutputStream(destFile)) {
                        // IOUtils.copy reads zipIn only to the end of the current entry, and
                        // closeEntry then moves the stream to the next one.
                        IOUtils.copy(zipIn, out);
                    }
                }
                zipIn.closeEntry();
            }
        }
    }

    /**
     * 压缩并上传到远程服务器的文件
     * */
    public static String compressAndUploadToRemote(long accTableId, long initVersion) throws IOException {
        String remoteFilePath = getRemoteFilePath(accTableId, initVersion);
        String zipFileName = getRemoteZipFileName(accTableId, initVersion);
        String idxFileName = getIdxFileName();
        String dataFileName = getDataFileName();
        File localFileStorage = getLocalStorageFile(accTableId, initVersion);
        // 检查是否存在原文件
        File idxFile = new File(localFileStorage, idxFileName);
        File bitMapFile = new File(localFileStorage, dataFileName);
        // 找到其中任意一份生成文件，重新压缩为zip压缩包
        if (idxFile.exists() || bitMapFile.exists()) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(new File(localFileStorage, zipFileName));
                 BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                 ZipOutputStream zipOut = new ZipOutputStream(bufferedOutputStream)) {
                // addFileToZip skips a missing file, so the archive may hold only one of the two
                // entries.
                addFileToZip(new File(localFileStorage, idxFileName), zipOut);
                addFileToZip(new File(localFileStorage, dataFileName), zipOut);
                zipOut.flush();
            }
        }
        // upload zip
        try (FileInputStream localFileStream = new FileInputStream(new File(localFileStorage, zipFileName))) {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // The remote path joins remoteFilePath and the zip name with File; the returned String
            // is whatever FileService.upload reports.
            return fileService.upload(new FileItem(zipFileName, new File(remoteFilePath, zipFileName).getPath(), localFileStream));
        }
    }

    /**
     * 添加文件到压缩输出流
     * */
    private static void addFileToZip(File file, ZipOutputStream zipOut) throws IOException {
        // A missing file is skipped without error, so callers need not check which of idx.bin and
        // data.bin were produced.
        if (!file.exists()) {
            return;
        }
        // Only the simple file name is stored, which matches the exact names extractToOriginalDirs
        // accepts.
        ZipEntry zipEntry = new ZipEntry(file.getName());
        zipOut.putNextEntry(zipEntry);
        try (InputStream in = new FileInputStream(file)) {
            IOUtils.copy(in, zipOut);
        }
        zipOut.closeEntry();
    }

    /**
     * 获取remote默认压缩文件名
     * */
    private static String getRemoteZipFileName(long accTableId, long initVersion) {
        // For example, account id 1001, table 200 and version 3 give "1001-200-3imc.zip";
        // including the account id gives different tenants different names.
        return RequestContext.getOrCreate().getAccountId() + "-" + accTableId + "-" + initVersion + "imc.zip";
    }

    /**
     * 确保本地有IMC文件
     * */
    public static boolean ensureLocalFileExists(long accTableId, long initVersion) throws IOException {
        String localFilePath = getFullIdxLocalFilePath(accTableId, initVersion);
        // Only idx.bin is checked, so a directory holding idx.bin without data.bin still counts as
        // present.
        if (new File(localFilePath).exists()) {
            LOG.info("IMC-LOG:Got local IMCFile.");
            return true;
        } else {
            LOG.info("IMC-LOG:Not found local IMCFile.");
            // Returns false only when no remote archive is recorded or found; IO failures during
            // download propagate as exceptions.
            return IMCFileService.downLoadAndDecompressFromRemote(accTableId,initVersion);
        }
    }


    /**
     * 获取本地文件存储目录
     */
    public static File getLocalStorageFile(long accTableId, long initVersion) {
        return IMCConfig.getLocalFileDirPath(RequestContext.getOrCreate(),accTableId,initVersion);
    }

    /**
     * 获取远程文件目录路径
     * */
    public static String getRemoteFilePath(long accTableId, long initVersion) {
        return IMCConfig.getRemoteFileDirPath(RequestContext.getOrCreate(), accTableId, initVersion);
    }

    /**
     * 获取idx文件全路径
     * */
    public static String getFullIdxLocalFilePath(long accTableId, long initVersion) {
        return new File(getLocalStorageFile(accTableId, initVersion), IMCFileService.getIdxFileName()).getPath();
    }

    /**
     * 获取data文件全路径
     * */
    public static String getFullDataLocalFilePath(long accTableId, long initVersion) {
        return new File(getLocalStorageFile(accTableId, initVersion), IMCFileService.getDataFileName()).getPath();
    }

    /**
     * 清理指定版本的本地和远程文件
     * */
    public static void cleanDirByVersion(long accTableId, long version) throws IOException {
        File localStorageFile = IMCFileService.getLocalStorageFile(accTableId, version);
        String remoteFilePath = IMCFileService.getRemoteFilePath(accTableId, version);
        String zipFileName = IMCFileService.getRemoteZipFileName(accTableId, version);
        String zipRemoteFilePath = remoteFilePath + zipFileName;

        // The directory is emptied first because File.delete removes only empty directories; the
        // delete result is only logged.
        if (localStorageFile.exists()) {
            // clean local dir
            FileUtils.cleanDirectory(localStorageFile);
            // delete empty dir
            boolean delete = localStorageFile.delete();
            LOG.warn("IMC-LOG:cleanDirByVersion delete " + localStorageFile.getPath() + " success ? " + delete);
        }

        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The remote delete runs even when no local directory exists.
        fileService.delete(zipRemoteFilePath);
        LOG.warn("IMC-LOG:kd.fi.bd.interfaces.service.account.imc.IMCFileService.cleanDirByVersion delete remote file: " + zipRemoteFilePath);
    }
}
