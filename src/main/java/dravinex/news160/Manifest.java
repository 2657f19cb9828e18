/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package dravinex.news160;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="dravinex.news160.permission.C2D_MESSAGE";
    }
}
