/*
 * Holds a single resource identifier as a compile-time int constant.
 */
package app.messaging;

public final class ResourceIds {
    public static final int resourceId = 2131623997;
}
