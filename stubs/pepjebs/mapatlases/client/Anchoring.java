// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.client;

public enum Anchoring {
    UPPER_LEFT(true, true),
    UPPER_RIGHT(true, false),
    LOWER_LEFT(false, true),
    LOWER_RIGHT(false, false);

    public final boolean isUp;
    public final boolean isLeft;

    Anchoring(boolean isUp, boolean isLeft) {
        this.isUp = isUp;
        this.isLeft = isLeft;
    }
}
