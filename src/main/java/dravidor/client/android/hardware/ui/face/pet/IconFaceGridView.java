/*
 * Not instantiable; it holds only the listener type that face grids call back.
 */
package dravidor.client.android.hardware.ui.face.pet;

/**
 * Holds the click callback of a grid of faces.
 */
public final class IconFaceGridView {
    private IconFaceGridView() {
    }

    public interface OnIconFaceItemClickedListener {
        void onIconFaceItemClicked(IconFaceItem item);
    }
}
