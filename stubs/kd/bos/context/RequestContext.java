// Stand-in of the platform: who makes the current request. The host sets the user from its data.
package kd.bos.context;

public class RequestContext {
    /**
     * One instance serves every caller and thread here, where the platform keeps a context for
     * each request's thread.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
