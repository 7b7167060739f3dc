// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.utils;

public enum TriState {
    TRUE, FALSE;

    public static TriState of(boolean value) {
        return value ? TRUE : FALSE;
    }
}
