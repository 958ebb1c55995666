package ru.mitabex.mytreecommon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyNoteTest {

    @Test
    public void buildsATree() {
        MyNote root = new MyNote(null);
        assertEquals("ROOT", root.getId());
    }
}
