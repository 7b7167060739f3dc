// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.client.screen;

/** Moves the selected slice one stored height up or down. */
public class SliceArrowButton extends BookmarkButton {
    private final boolean down;

    public SliceArrowButton(boolean down, SliceBookmarkButton button, AtlasOverviewScreen screen) {
        super(button.m_252754_(), button.m_252907_() + (down ? 18 : -10), 24, 10, down ? 24 : 0, 230, screen);
        this.down = down;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        parentScreen.moveSlice(down);
    }
}
