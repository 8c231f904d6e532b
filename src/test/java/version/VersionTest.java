/*
 * Checks Version as a value type: it orders by major, then minor, then patch; it is equal and
 * hashed by its components; current reads 1.7.10; and each component must lie in 0 to 255.
 */
package version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

    @Test
    public void ordersByComponents() {
        assertTrue(new Version(1, 7, 10).compareTo(new Version(1, 8, 0)) < 0);
        // A higher major wins whatever the lower components hold, even at their 255 maximum.
        assertTrue(new Version(2, 0, 0).compareTo(new Version(1, 255, 255)) > 0);
        assertEquals(0, new Version(1, 7, 10).compareTo(new Version(1, 7, 10)));
    }

    @Test
    public void equalsAndHashesByValue() {
        assertEquals(new Version(1, 7, 10), new Version(1, 7, 10));
        assertEquals(new Version(1, 7, 10).hashCode(), new Version(1, 7, 10).hashCode());
        assertNotEquals(new Version(1, 7, 10), new Version(1, 7, 11));
        assertNotEquals(new Version(1, 7, 10), "1.7.10");
    }

    @Test
    public void currentIs1_7_10() {
        assertEquals("1.7.10", Version.current.toString());
        assertEquals(new Version(1, 7, 10), Version.current);
    }

    @Test
    public void componentOutside0To255Throws() {
        assertThrows(IllegalArgumentException.class, () -> new Version(256, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new Version(1, -1, 0));
        // Both range ends, 0 and 255, are accepted, and the test fails only if this throws.
        new Version(255, 0, 255);
    }
}
