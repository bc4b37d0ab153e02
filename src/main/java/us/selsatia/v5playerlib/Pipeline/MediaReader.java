/*
 * A source that runs as a thread's task and is stopped through terminate.
 */
package us.selsatia.v5playerlib.Pipeline;

public interface MediaReader extends MediaSource, Runnable {
    void terminate();
}
