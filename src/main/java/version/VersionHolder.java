/*
 * Supplies version 1.7.10, which Version's static initializer stores as current.
 */
package version;

final class VersionHolder {
   public static final VersionHolder INSTANCE = new VersionHolder();

   private VersionHolder() {
   }

   public static final Version createCurrent() {
      return new Version(1, 7, 10);
   }
}
