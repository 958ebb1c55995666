package ru.mitabex.mytreecommon.notes;

/**
 * A new note to be added under the note parentId ("ROOT" is the top of the tree).
 */
public class NoteRecord {
    private final String parentId;
    private final String id;
    private final String title;
    private final String value;

    public NoteRecord(String parentId, String id, String title, String value) {
        this.parentId = parentId;
        this.id = id;
        this.title = title;
        this.value = value;
    }

    public String getParentId() {
        return parentId;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }
}
