/*
 * Holds a chat text string and a long time value as public mutable fields, with no checks.
 */
package dravidor.client.android.hardware.library.entity;

public class ChatDraft {
    public String content;
    public long time;
}
