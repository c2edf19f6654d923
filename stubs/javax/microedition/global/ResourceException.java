/*
 * Stand-in for the string resources (JSR-238 global API): the unchecked error of
 * ResourceManager. There is no system property; resources are classpath files
 * /global/<locale>/<baseName>.properties (see ResourceManager).
 */
package javax.microedition.global;

public class ResourceException extends RuntimeException {

    /** getString was asked for an id that none of the loaded files holds. */
    public static final int RESOURCE_NOT_FOUND = 1;
    /** A resource file exists but could not be read. */
    public static final int DATA_ERROR = 2;
    /** No resource file exists for the base name in the locale or its parents. */
    public static final int NO_RESOURCES_FOR_BASE_NAME = 3;
    /** The locale was null. */
    public static final int UNSUPPORTED_LOCALE = 4;

    private final int errorCode;

    public ResourceException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
