/*
 * Represents a three-part version whose components are packed into one int. That packed int alone
 * drives ordering, equality and hashing. The constructor checks and packs the components, and
 * current is built once in the static initializer through VersionHolder.
 */
package version;

import kotlin.ranges.IntRange;

public final class Version implements Comparable<Version> {
   public static final Companion marker;
   public static final Version current;
   private final int major;
   private final int minor;
   private final int patch;
   private final int packed;

   public Version(int major, int minor, int patch) {
      this.major = major;
      this.minor = minor;
      this.patch = patch;
      this.packed = this.pack(major, minor, patch);
   }

   // Each component has to fit in one byte, so the packed value orders versions numerically.
   private final int pack(int major, int minor, int patch) {
      boolean inRange = new IntRange(0, 255).contains(major) && new IntRange(0, 255).contains(minor) && new IntRange(0, 255).contains(patch);
      if (!inRange) {
         String message = "Version components are out of range: " + major + '.' + minor + '.' + patch;
         throw new IllegalArgumentException(message);
      } else {
         // For example, 1.7.10 packs to 65536 + 1792 + 10 = 67338.
         return (major << 16) + (minor << 8) + patch;
      }
   }

   @Override
   public int compareTo(Version other) {
      // Packed values lie between 0 and 16777215, so the subtraction cannot overflow and its sign
      // gives the order.
      return this.packed - other.packed;
   }

   @Override
   public boolean equals(Object other) {
      boolean result;
      if (this == other) {
         result = true;
      } else {
         Version version = other instanceof Version ? (Version)other : null;
         if (version == null) {
            result = false;
         } else {
            result = true;
            if (this.packed != version.packed) {
               result = false;
            }
         }
      }

      return result;
   }

   @Override
   public int hashCode() {
      return this.packed;
   }

   @Override
   public String toString() {
      return this.major + "." + this.minor + "." + this.patch;
   }

   static {
      marker = new Companion();
      current = VersionHolder.createCurrent();
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
