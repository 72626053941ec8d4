/*
 * A face whose name is the exact text inserted into the message.
 */
package dravidor.client.android.hardware.ui.face.pet;

/**
 * One face of the face panel; its name is the text put into the message.
 */
public class IconFaceItem {
    public String name;

    public IconFaceItem(String name) {
        this.name = name;
    }
}
