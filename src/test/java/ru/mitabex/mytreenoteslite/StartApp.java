/*
 * Starts the app the way a launcher does and reports what the main screen shows. The launcher
 * activity is resolved from the package manager, built and set up, and the main looper is drained.
 * The decor view is then measured and laid out at its window size, so every row has its bounds.
 * After that it prints the visible toolbar buttons and the attached note rows, indented by level
 * with folder markers. Finally it draws the same view tree into a PNG. find() and texts() walk the
 * view tree depth-first for the first two steps.
 */
package ru.mitabex.mytreenoteslite;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.components.ScrollableToolbar;
import ru.mitabex.mytreenoteslite.ui.NoteAdapter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher would: the manifest's LAUNCHER activity, created through
 * MainApplication. Prints the toolbar and the visible rows of the note list and writes a
 * screenshot to target/main-screen.png (or <buildDir>/main-screen.png).
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The cast holds only while the manifest names MainApplication as the application class.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolves the intent's LAUNCHER activity; the manifest must declare one, or info is null.
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(app, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        // Drains posted work, such as filling the list, before the views are measured.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // EXACTLY at the current size lays the tree out at the window's bounds, so the rows have
        // positions to read and to draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());

        System.out.println("Started " + activity.getClass().getName() + " (" + app.getClass().getSimpleName() + ")");
        StringBuilder bar = new StringBuilder("Toolbar:");
        ScrollableToolbar toolbar = find(root, ScrollableToolbar.class);
        // The toolbar's first child is taken as the row holding its buttons; with no toolbar the
        // loop prints nothing.
        ViewGroup row = toolbar == null ? null : (ViewGroup) toolbar.getChildAt(0);
        for (int i = 0; row != null && i < row.getChildCount(); i++) {
            View v = row.getChildAt(i);
            if (v.getVisibility() != View.VISIBLE) continue;
            if (v instanceof TextView) bar.append(" [").append(((TextView) v).getText()).append(']');
            else if (v instanceof ImageButton) bar.append(" [").append(v.getContentDescription() == null
                    ? "\u22ee" : v.getContentDescription()).append(']');
        }
        System.out.println(bar);

        RecyclerView list = find(root, RecyclerView.class);
        // the notes the adapter shows, for each row's depth and folder state
        Field shownField = NoteAdapter.class.getDeclaredField("notes");
        shownField.setAccessible(true);
        List<?> shown = (List<?>) shownField.get(list.getAdapter());
        System.out.println("Notes (" + shown.size() + " rows; [+] closed folder, [-] open folder):");
        // Only the attached children are walked, so rows scrolled out of view are not printed,
        // while the header counts every shown note.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            MyNote note = (MyNote) shown.get(list.getChildAdapterPosition(item));
            StringBuilder line = new StringBuilder("  ");
            // Four spaces per level beyond the first: a level-3 note gets 8 spaces, followed by a
            // four-character marker.
            for (int k = 1; k < note.getLevel(); k++) line.append("    ");
            // A note with no children gets blanks; otherwise "[-] " when isFlagFolderOpen(false)
            // is true, else "[+] ".
            line.append(note.getChildCount() == 0 ? "    " : note.isFlagFolderOpen(false) ? "[-] " : "[+] ");
            texts(item, line);
            System.out.println(line);
        }

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Writes to the buildDir system property if set, otherwise to "target".
        File png = new File(System.getProperty("buildDir", "target"), "main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    private static void texts(View v, StringBuilder line) {
        // A hidden or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Newlines become spaces so each row stays on one printed line; two spaces separate texts.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            line.append(((TextView) v).getText().toString().replace('\n', ' ')).append("  ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), line);
    }

    private static <T> T find(View v, Class<T> type) {
        // Returns the first match in depth-first pre-order, which can be v itself, or null if
        // none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
