// Stand-in of the platform: a log.
package kd.bos.logging;

public interface Log {
    void info(String message);
}
