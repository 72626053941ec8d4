/*
 * Holds permission name strings as public constants in a nested permission class, so other code
 * can refer to them by field name.
 */
package dravidor.client.android.hardware;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="dravidor.client.android.hardware.permission.C2D_MESSAGE";
        public static final String MESSAGE="dravidor.client.android.hardware.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE="dravidor.client.android.hardware.permission.MIPUSH_RECEIVE";
    }
}
