/*
 * Four action names as slash-prefixed string constants: three request metadata, playlists or
 * state, and one launches a phone service.
 */
package biz.valnonix.utils.models;

public class SharedActions {
    public static final String REQUEST_METADATA = "/request_metadata";
    public static final String REQUEST_PLAYLISTS = "/request_playlists";
    public static final String REQUEST_STATE = "/request_state";
    public static final String LAUNCH_PHONE_SERVICE = "/launch_phone_service";
}
