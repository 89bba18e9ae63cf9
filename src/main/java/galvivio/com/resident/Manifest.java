/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package galvivio.com.resident;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="galvivio.com.resident.permission.C2D_MESSAGE";
  }
}
