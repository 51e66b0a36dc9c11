/*
 * Releases the memory mapping of a MappedByteBuffer at once instead of waiting for garbage
 * collection, so the mapped index file can be deleted right after its repository is closed. Uses
 * Unsafe.invokeCleaner on Java 9 and later, and the buffer's own cleaner on Java 8.
 */
package kd.fi.bd.interfaces.service.account.imc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ByteBufferSupport {

    private static final Log LOG = LogFactory.getLog(ByteBufferSupport.class);

    private ByteBufferSupport() {
    }

    /**
     * A null or non-direct buffer is ignored. The buffer must not be read after this call.
     */
    public static void unmap(MappedByteBuffer buffer) {
        if (buffer == null || !buffer.isDirect()) {
            return;
        }
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Method invokeCleaner;
            try {
                invokeCleaner = unsafeClass.getMethod("invokeCleaner", ByteBuffer.class);
            } catch (NoSuchMethodException e) {
                invokeCleaner = null;
            }
            if (invokeCleaner != null) {
                Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
                theUnsafe.setAccessible(true);
                invokeCleaner.invoke(theUnsafe.get(null), buffer);
                return;
            }
            // Java 8: DirectByteBuffer.cleaner().clean()
            Method cleanerMethod = buffer.getClass().getMethod("cleaner");
            cleanerMethod.setAccessible(true);
            Object cleaner = cleanerMethod.invoke(buffer);
            if (cleaner != null) {
                Method clean = cleaner.getClass().getMethod("clean");
                clean.setAccessible(true);
                clean.invoke(cleaner);
            }
        } catch (Exception e) {
            // The mapping is then released by garbage collection.
            LOG.warn("IMC-LOG:fail to unmap buffer: " + e.getMessage());
        }
    }
}
