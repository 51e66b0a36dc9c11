// Stand-in for the platform's message-queue factory: publishers append to in-memory queues by queue name, read back with published(queue).
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private static final Map<String, List<Object>> QUEUES = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            private boolean closed;

            public void publish(Object message) {
                if (closed) {
                    throw new IllegalStateException("publisher closed: " + queue);
                }
                List<Object> q = QUEUES.computeIfAbsent(queue, k -> new ArrayList<>());
                synchronized (q) {
                    q.add(message);
                }
            }

            public void close() {
                closed = true;
            }
        };
    }

    /** Stand-in internal: a copy of the messages published to the queue so far, oldest first. */
    public static List<Object> published(String queue) {
        List<Object> q = QUEUES.get(queue);
        if (q == null) {
            return new ArrayList<>();
        }
        synchronized (q) {
            return new ArrayList<>(q);
        }
    }

    /** Stand-in internal: empties every queue. */
    public static void clear() {
        QUEUES.clear();
    }
}
