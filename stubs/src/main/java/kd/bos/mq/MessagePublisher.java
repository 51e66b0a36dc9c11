// Stand-in for the platform's message publisher: publish appends the message to its in-memory queue.
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void close();
}
