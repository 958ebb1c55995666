/*
 * Exercises MyNote under Robolectric: building and reordering the tree, where addNote stores each
 * field, copies that keep or renew ids, flag bits, the icon, colour, image and secret values held
 * in the map, link extraction, and the four mergeTree modes. Two helpers keep the setup short.
 * child attaches a note with a given id and title to a parent, and titles reads the children's
 * titles in order for list comparisons. Each test starts from a fresh root made with a null
 * parent. mergeTreeModes rebuilds its local tree on every pass, so no mode sees another mode's
 * changes.
 */
package ru.mitabex.mytreecommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyNoteTest {

    /**
     * Relies on the MyNote(parent) constructor appending the new note to the parent's children, as
     * the count check after the snapshot step shows.
     */
    private static MyNote child(MyNote parent, String id, String title) {
        MyNote note = new MyNote(parent);
        note.setId(id);
        note.setTitle(title);
        return note;
    }

    /**
     * getChildren gives a snapshot, so this captures the order at the moment of the call.
     */
    private static List<String> titles(MyNote parent) {
        List<String> result = new ArrayList<>();
        for (MyNote n : parent.getChildren()) result.add(n.getTile());
        return result;
    }

    @Test
    public void buildsAndReordersATree() {
        // Trace: B is added first through the constructor, then A at the top, D at the bottom, C
        // after B and AB before B, giving A, AB, B, C, D.
        MyNote root = new MyNote(null);
        assertEquals("ROOT", root.getId());
        MyNote b = child(root, "b", "B");
        MyNote a = new MyNote();
        a.setTitle("A");
        root.addChildTop(a);
        MyNote d = new MyNote();
        d.setTitle("D");
        root.addChildBottom(d);
        MyNote c = new MyNote();
        c.setTitle("C");
        root.addChildAfter(c, b);
        MyNote ab = new MyNote();
        ab.setTitle("AB");
        root.addChildBefore(ab, b);
        assertEquals(Arrays.asList("A", "AB", "B", "C", "D"), titles(root));

        // moving a note to another parent takes it out of the old one
        b.addChildBottom(d);
        assertEquals(Arrays.asList("A", "AB", "B", "C"), titles(root));
        assertEquals(b, d.getParent());
        // Levels count steps from the root: root 0, B 1, and D under B 2; getRoot walks back up to
        // the root from any depth.
        assertEquals(2, d.getLevel());
        assertEquals(1, b.getLevel());
        assertEquals(0, root.getLevel());
        assertEquals(root, d.getRoot());
        assertNull(root.getParent());

        // a note can't become its own descendant
        d.addChildBottom(b);
        assertEquals(root, b.getParent());
        assertEquals(0, d.getChildCount());

        // the child list is a snapshot
        ArrayList<MyNote> before = root.getChildren();
        new MyNote(root);
        // The list taken earlier still holds the four children A, AB, B and C; the fifth, added by
        // the constructor, shows only in getChildCount.
        assertEquals(4, before.size());
        assertEquals(5, root.getChildCount());

        d.setId("d");
        assertEquals(d, MyNote.findById(root, "d"));
        // The search goes only downward from the note it is given, so starting at D, which sits
        // inside B, it does not find B.
        assertNull(MyNote.findById(b.getChildren().get(0), "b"));
        // The expected path holds the titles of B and D, each followed by a space, a backslash and
        // a space, with no part for the root.
        assertEquals("B \\ D \\ ", new MyNote(d).getPathString());
    }

    @Test
    public void addNoteStoresEachFieldWhereLoadingPutsIt() {
        MyNote root = new MyNote(null);
        // Argument order: id, title, value, keyword, sort, date, reminder date, an unasserted 4,
        // reminder period, flags, reminder done and the map; the flags read back as folder-classic
        // and read-only, and the map's color array reads back as the colour list.
        MyNote n = root.addNote("id-1", "title", "value", "kw", 3, 100L, 200L, 4, 2, 0x100 | 0x2, -5L, "{\"color\":[\"#000000\",\"#ffffff\"]}");
        assertEquals("id-1", n.getId());
        assertEquals("title", n.getTile());
        assertEquals("value", n.getValue());
        assertEquals("kw", n.getKeyword());
        assertEquals(3, n.getSort());
        assertEquals(100L, n.getDate());
        assertEquals(200L, n.getReminderDate());
        assertEquals(2, n.getReminderPeriod());
        assertEquals(-5L, n.getReminderDone());
        assertTrue(n.isFolderClassic());
        assertTrue(n.isReadOnly());
        assertEquals(Arrays.asList("#000000", "#ffffff"), n.getColors());
        assertEquals(root, n.getParent());
    }

    @Test
    public void copiesKeepOrRenewIds() {
        MyNote root = new MyNote(null);
        MyNote folder = child(root, "f", "Folder");
        child(folder, "n1", "One");
        child(folder, "n2", "Two");

        // copyTree keeps the ids and places the copy under root, so root now has two children with
        // id f.
        MyNote copy = MyNote.copyTree(folder, root);
        assertEquals("f", copy.getId());
        assertEquals(Arrays.asList("One", "Two"), titles(copy));
        assertEquals(2, root.getChildCount());

        MyNote dup = folder.duplicate();
        assertNull(dup.getParent());
        assertNotEquals("f", dup.getId());
        // The duplicate gets a fresh 36-character id, and its children get new ids too.
        assertEquals(36, dup.getId().length());
        assertNotEquals("n1", dup.getChildren().get(0).getId());

        // a body copy restores a changed note, keeping its place and children
        MyNote body = MyNote.copyNote(folder);
        folder.setTitle("Changed");
        folder.setKeyword("k");
        MyNote.restoreCopy(folder, body);
        body.delete();
        assertEquals("Folder", folder.getTile());
        // The keyword returns to the empty string that child left it with, and both children stay,
        // so restoreCopy brings back the body fields without touching the children.
        assertEquals("", folder.getKeyword());
        assertEquals(2, folder.getChildCount());

        MyNote.deleteNoteAndChildren(folder);
        assertEquals(1, root.getChildCount());
        // n1 is now found under the copyTree copy from above, which kept the id f.
        assertEquals("f", MyNote.findById(root, "n1").getParent().getId());
        assertNull(MyNote.findById(folder, "f"));
    }

    @Test
    public void flagsKeepTheirOwnBits() {
        MyNote note = new MyNote(new MyNote(null));
        // The second argument picks one of two open flags; setting the one chosen by false leaves
        // the one chosen by true clear.
        note.setFlagFolderOpen(true, false);
        assertTrue(note.isFlagFolderOpen(false));
        assertFalse(note.isFlagFolderOpen(true));
        note.setFlagFolderOpen(true, true);
        assertTrue(note.isFlagFolderOpen(true));
        note.setFlagFolderOpen(false, false);
        // Clearing with false as the second argument leaves both reading closed, including the one
        // set with true.
        assertFalse(note.isFlagFolderOpen(true));
        assertFalse(note.isFlagFolderOpen(false));

        note.setFolderClassic(true);
        note.setTextAsList(true);
        note.setReadOnly(true);
        // Each setter owns its own bit: together they give 0x100 | 0x8 | 0x2, and clearing
        // text-as-list leaves the folder-classic bit set.
        assertEquals(0x100 | 0x8 | 0x2, note.getFlags());
        note.setTextAsList(false);
        assertTrue(note.isFolderClassic());
        assertFalse(note.isTextAsList());

        // a reminder with no date is switched off when asked
        note.setReminderEnabled(true);
        assertFalse(note.isReminderActive());
        note.setReminderEnabled(true);
        note.setReminderDate(1000L);
        assertTrue(note.isReminderActive());
        note.setReminderDate(0L);
        // The result is ignored; the call is made for its effect, which the false read shows once
        // the date is back at 1000.
        note.isReminderActive();
        note.setReminderDate(1000L);
        assertFalse(note.isReminderActive());
    }

    @Test
    public void mapHoldsIconsColoursImageAndSecret() {
        MyNote note = new MyNote();
        note.setIcons(new ArrayList<>(Arrays.asList("home", "#ff0000")));
        note.setColors(new ArrayList<>(Arrays.asList("#000000", "#ffffff")));
        note.setImage("img.png");
        note.setSecured(true);
        // getFirstIcon returns the first entry of the icon list, here home.
        assertEquals("home", note.getFirstIcon());
        assertEquals(Arrays.asList("#000000", "#ffffff"), note.getColors());
        assertTrue(note.hasImage());
        assertTrue(note.isSecured());
        note.setIcons(null);
        note.setSecured(false);
        assertFalse(note.hasIcons());
        assertFalse(note.isSecured());
        note.setColors(null);
        note.setImage(null);
        // With every map-held value cleared or set to null, getMap returns the empty string.
        assertEquals("", note.getMap());
    }

    @Test
    public void linksFoundInTitleAndValue() {
        MyNote root = new MyNote(null);
        MyNote target = child(root, "0123456789abcdef0123456789abcdef0123", "Target");
        MyNote note = child(root, "n", "Call +7 (900) 123-45-67");
        // The target's id is written into the value after mtn:, and the target's title comes back
        // in that link's entry.
        note.setValue("Site: https://example.org\nMail: me@example.org\nSee mtn:" + target.getId());
        note.updateUrlFlags();
        assertTrue(note.isUrl());
        String[] links = note.getLinks();
        // There are four entries, ordered by kind and not by position: phone from the title, then
        // mail, web and the note link, even though the site line comes before the mail line.
        assertEquals(4, links.length);
        // Each entry holds the text before the link on its line, a newline, then the link; the
        // phone entry is checked only by its ending.
        assertTrue(links[0].endsWith("+7 (900) 123-45-67"));
        // a mail address is one mail entry, matched before the web address inside it
        assertEquals("Mail: \nme@example.org", links[1]);
        assertEquals("Site: \nhttps://example.org", links[2]);
        // For a note link, the label is the target note's title rather than the text that precedes
        // the link.
        assertEquals("Target\nmtn:" + target.getId(), links[3]);

        note.setTitle("plain");
        note.setValue("no link here");
        note.updateUrlFlags();
        assertFalse(note.isUrl());
        // With no link, getLinks gives an empty array, not null.
        assertArrayEquals(new String[0], note.getLinks());
    }

    /**
     * Incoming branch: folder f and note a dated 200, plus a note with id new that the local tree
     * lacks.
     */
    private static MyNote incoming() {
        MyNote source = new MyNote(null);
        MyNote branch = child(source, "f", "Folder v2");
        branch.setDate(200L);
        MyNote a = child(branch, "a", "A v2");
        a.setDate(200L);
        child(branch, "new", "New").setDate(200L);
        return source;
    }

    @Test
    public void mergeTreeModes() {
        // Each pass builds a local tree where folder f is older than the incoming one (100 against
        // 200), note a is newer (300 against 200), and b exists only locally.
        for (int mode = 0; mode < 4; mode++) {
            MyNote root = new MyNote(null);
            MyNote folder = child(root, "f", "Folder");
            folder.setDate(100L);
            MyNote a = child(folder, "a", "A");
            a.setDate(300L);
            child(folder, "b", "B").setDate(100L);

            List<MyNote> changed = new ArrayList<>();
            // changed is passed in but not read here; the test reads the returned note and the
            // static created and updated counters.
            MyNote result = MyNote.mergeTree(incoming(), root, mode, changed);
            assertNotNull(result);
            switch (mode) {
                case 0: // a fresh copy with new ids beside the old folder
                    assertEquals(2, root.getChildCount());
                    assertEquals("Folder v2", result.getTile());
                    assertNotEquals("f", result.getId());
                    assertEquals(Arrays.asList("A v2", "New"), titles(result));
                    break;
                case 1: // newer bodies win, older keep theirs, missing ones are added at the bottom
                    assertEquals(1, root.getChildCount());
                    assertEquals("Folder v2", folder.getTile());
                    // Trace: f's date 100 is older than 200, so its title becomes Folder v2; a's
                    // 300 beats 200, so A stays; new is absent locally and is appended after B.
                    assertEquals(Arrays.asList("A", "B", "New"), titles(folder));
                    assertEquals(1, MyNote.getCreatedCount());
                    break;
                case 2: // the structure follows the incoming branch
                    assertEquals("Folder v2", folder.getTile());
                    // B, which is absent from the incoming branch, falls after the notes the
                    // branch orders: A, then New.
                    assertEquals(Arrays.asList("A", "New", "B"), titles(folder));
                    break;
                default: // only missing notes are added, under the target while their parent exists
                    assertEquals("Folder", folder.getTile());
                    assertEquals(Arrays.asList("A", "B"), titles(folder));
                    assertEquals(Arrays.asList("Folder", "New"), titles(root));
                    assertEquals(0, MyNote.getUpdatedCount());
            }
        }
    }
}
