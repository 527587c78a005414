package state;

/*
 * The connection states of the helper and the service, by number.
 */
public final class StateMapper {
    public static final int UNKNOWN = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;
    public static final int DISCONNECTING = 3;
    public static final int DISCONNECTED = 4;
    public static final int ERROR = 5;
    public static final int RETRY = 6;

    private StateMapper() {
    }
}
