// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.client.screen;

/** Switches the screen to cutting a page out. */
public class ShearButton extends BookmarkButton {
    public ShearButton(int x, int y, AtlasOverviewScreen screen) {
        super(x, y, 16, 16, 32, 200, screen);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        parentScreen.startShearing();
        setSelected(true);
    }
}
