package beldetia.marvin.util;

/**
 * Call back interface of a caller, such as an export format, that is asked
 * by name.
 *
 */
public interface CallbackIface {

    /**
     * @param name The name of the call.
     * @param arg The argument of the call.
     * @return The result of the call.
     */
    Object callback(String name, Object arg);

}
