// Stand-in of the platform: tracing, which the stand-in does not record.
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return () -> { };
    }
}
