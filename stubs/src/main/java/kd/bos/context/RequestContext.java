// Stand-in of the host platform (not the real one): the signed-in user of the running program.
package kd.bos.context;

public class RequestContext {
    /**
     * One instance shared by all threads, unlike the platform's per-request context.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private String userType = "";

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long id) {
        this.currUserId = id;
    }

    /** "4" is a channel user. */
    public String getUserType() {
        return userType;
    }

    public void setUserType(String type) {
        this.userType = type;
    }
}
