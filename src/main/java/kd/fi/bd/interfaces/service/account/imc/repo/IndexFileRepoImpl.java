/*
 * Maps a local index file, one per account table and version, into memory read-only. If the file
 * is not on disk, create downloads and decompresses it first. The file is read as a flat array of
 * 16-byte records, each a long id followed by a long mid. getNthId and getNthMId turn a position
 * into a byte offset in the mapping. close releases the channel, the file handle and the mapping.
 */
package kd.fi.bd.interfaces.service.account.imc.repo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.interfaces.service.account.imc.ByteBufferSupport;
import kd.fi.bd.interfaces.service.account.imc.IMCFileService;

public class IndexFileRepoImpl implements IndexFileRepo {

    private final static Log log = LogFactory.getLog(IndexFileRepoImpl.class);

    /**
     * Eight bytes per long, so one id plus mid record takes sixteen bytes.
     */
    private static final int ID_SIZE = Long.SIZE / Byte.SIZE;
    private final long accTableId;
    private final long initVersion;
    private MappedByteBuffer buffer;
    private FileChannel channel;
    private RandomAccessFile raf;
    /**
     * Number of whole records. For example, a 40-byte file gives 40 / 16 = 2, and any trailing
     * partial record is ignored.
     */
    private int totalIdSze;

    private IndexFileRepoImpl(long accTableId, long initVersion) {
        this.accTableId = accTableId;
        this.initVersion = initVersion;
    }

    /**
     * Returns empty when the file is still absent after the download attempt, or when downloading
     * or mapping throws IOException.
     */
    public static Optional<IndexFileRepoImpl> create(long accTableId, long initVersion) {
        IndexFileRepoImpl repo = new IndexFileRepoImpl(accTableId, initVersion);
        try {
            File localFile = new File(IMCFileService.getFullIdxLocalFilePath(accTableId, initVersion));
            if (!localFile.exists()) {
                log.info("IMC-LOG:Found none local file, try to download from remote.");
                IMCFileService.downLoadAndDecompressFromRemote(accTableId, initVersion);
            }
            if (localFile.exists()) {
                log.info("IMC-LOG:Found local file.");
                repo.setLocalFileMMap(localFile);
                return Optional.of(repo);
            }
        } catch (IOException e) {
            log.error("IMC-LOG:fail to load index file.", e);
        }
        return Optional.empty();
    }

    void setLocalFileMMap(File localFile) throws IOException {
        raf = new RandomAccessFile(localFile, "r");
        channel = raf.getChannel();
        long fileSize = channel.size();
        // The mapping covers the whole file as it is at this moment, and it stays valid after the
        // channel and file are closed until it is unmapped.
        buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, fileSize);
        totalIdSze = (int) (fileSize / (ID_SIZE * 2)); // id + mid
    }

    @Override
    public Long getNthId(int index) {
        if (index < 0 || index >= totalIdSze) {
            throw new IllegalArgumentException(
                    String.format("Index [%s] out of size [%s].", index, totalIdSze));
        }
        // For example, index 3 gives offset 3 * 8 * 2 = 48, so the id is read at byte 48 and its
        // mid at byte 56.
        int offset = index * ID_SIZE * 2;
        return buffer.getLong(offset);
    }

    @Override
    public Long getNthMId(int index) {
        if (index < 0 || index >= totalIdSze) {
            throw new IllegalArgumentException(
                    String.format("Index [%s] out of size [%s].", index, totalIdSze));
        }
        int offset = index * ID_SIZE * 2;
        return buffer.getLong(offset + ID_SIZE);
    }

    @Override
    public synchronized void close() throws Exception {
        if (channel != null) {
            channel.close();
        }
        if (raf != null) {
            raf.close();
        }
        // Unmapped separately, because closing the channel and file does not release the mapping.
        ByteBufferSupport.unmap(buffer);
    }

    public String getAccountId() {
        // Read from the current request context on each call, not stored with the repository.
        return RequestContext.getOrCreate().getAccountId();
    }

    public long getAccTableId() {
        return accTableId;
    }

    public long getInitVersion() {
        return initVersion;
    }

    @Override
    public String toString() {
        return "AccIndexRepo{" +
                "accTableId=" + accTableId +
                ", initVersion=" + initVersion +
                '}';
    }
}
