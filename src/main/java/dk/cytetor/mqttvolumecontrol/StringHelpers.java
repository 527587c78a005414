package dk.cytetor.mqttvolumecontrol;

import state.StateMapper;

/*
 * String helpers of the screen and the service: state and action names as the screen compares them.
 */
public final class StringHelpers {
    private StringHelpers() {
    }

    public static String stateName(int state) {
        switch (state) {
            case StateMapper.CONNECTING:
                return "CONNECTING";
            case StateMapper.CONNECTED:
                return "CONNECTED";
            case StateMapper.DISCONNECTING:
                return "DISCONNECTING";
            case StateMapper.DISCONNECTED:
                return "DISCONNECTED";
            case StateMapper.ERROR:
                return "ERROR";
            case StateMapper.RETRY:
                return "RETRY";
            default:
                return "UNKNOWN";
        }
    }

    /*
     * Action 1 starts the service, action 2 stops it
     */
    public static String actionName(int action) {
        switch (action) {
            case 1:
                return "START";
            case 2:
                return "STOP";
            default:
                return "UNKNOWN";
        }
    }
}
