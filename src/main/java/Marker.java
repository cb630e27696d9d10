/**
 * Empty type; the extra constructors accept it and ignore it.
 */
final class Marker {
}
