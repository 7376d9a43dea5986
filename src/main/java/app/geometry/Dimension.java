/*
 * Immutable width and height pair with value equality.
 */
package app.geometry;

public class Dimension {

    public final int width, height;

    public Dimension(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null) return false;

        // Compares exact classes, so a subclass instance never equals a Dimension.
        if (Dimension.class != o.getClass()) return false;

        final Dimension dimension = (Dimension) o;
        if (this.width != dimension.width) return false;
        if (this.height != dimension.height) return false;
        return true;
    }

    @Override
    public int hashCode() {

        // Example for 2x3: 61*7+2 = 429, then 61*429+3 = 26172.
        int hashCode = 7;
        hashCode = 61 * hashCode + this.width;
        hashCode = 61 * hashCode + this.height;

        return hashCode;
    }

    @Override
    public String toString() {
        return "Dimension{" + width + "x" + height + '}';
    }
}
