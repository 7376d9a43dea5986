package app.format;

/**
 * This class currently contains no behavior.
 */
public class FormatPlaceholder {
}
