/*
 * Checks that the shared confirm, choice and link dialogs call back into the activity that hosts
 * them. Host implements all three listener interfaces and writes each callback into one list as a
 * short string, so a single equality check covers which callbacks ran, their order and their
 * arguments. Each dialog is shown, then pumped by idling the main looper and driven through its
 * buttons or rows. The last part recreates the activity while a confirmation is open and checks
 * that the rebuilt dialog reports to the new instance.
 */
package ru.mitabex.mytreecommon.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import ru.mitabex.mytreenoteslite.R;

/** The shared dialogs report to the hosting activity under one listener method each. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * The listeners are found through the hosting activity, so the host must implement every
     * interface the shown dialogs call.
     */
    public static class Host extends AppCompatActivity implements ConfirmDialog.ActionResultListener,
            ActionDialog.ActionDialogListener, ContactDialogFragment.ContactActionListener {
        /**
         * Read only after the looper is idled, because the dialog callbacks arrive through posted
         * work.
         */
        final List<String> results = new ArrayList<>();

        @Override
        public void onConfirmed(int requestCode, int resultCode) {
            results.add("confirm " + requestCode + " " + resultCode);
        }

        @Override
        public void onChoiceMade(int requestCode, int resultCode, int positionChecked) {
            results.add("choice " + requestCode + " " + resultCode + " " + positionChecked);
        }

        @Override
        public void onItemSelected(String item) {
            results.add("link " + item);
        }
    }

    /**
     * Idles first so the pending fragment transaction commits and its dialog exists before the
     * latest dialog is read.
     */
    private static AlertDialog latest() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void confirmAndChoiceResults() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The confirmation dialogs go through the framework fragment manager, while the link
        // dialog below uses the support manager.
        new ConfirmDialog(7, R.string.word_delete, R.string.word_save).show(host.getFragmentManager(), "c");
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        new ConfirmDialog(8, R.string.word_delete).show(host.getFragmentManager(), "c2");
        // A cancel rather than a button press reports result code 0, while the positive button
        // reports -1, as the expected list shows.
        latest().cancel();
        // Lets the cancel callback land before the next dialog is shown.
        ShadowLooper.idleMainLooper();

        ActionDialog.newInstance(9, 0, R.string.word_action, new CharSequence[]{"a", "b", "c"}, 1,
                R.string.word_yes, R.string.word_no, 0).show(host.getFragmentManager(), "a");
        AlertDialog dialog = latest();
        // Checking row 2 before OK is what makes the reported position 2 in "choice 9 -1 2".
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("confirm 7 -1", "confirm 8 0", "choice 9 -1 2"), host.results);

        // A turn of the screen rebuilds the confirmation with its buttons and request code.
        ActivityController<Host> turned = Robolectric.buildActivity(Host.class).setup();
        new ConfirmDialog(10, R.string.word_delete, R.string.word_save).show(turned.get().getFragmentManager(), "c3");
        ShadowLooper.idleMainLooper();
        // recreate() destroys the activity and builds a new one, so the result must be read from
        // the new instance and not from the first.
        Host again = turned.recreate().get();
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("confirm 10 -1"), again.results);
    }

    @Test
    public void contactDialogReturnsNoteLinksAndOpensWebLinks() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        String link = "mtn:5f0c6a3e-1b7d-4c2a-9e41-0a8d3b6f7c01";
        // Each entry is "label\nvalue"; the dialog shows the label and acts on the value.
        ContactDialogFragment.newInstance("Links", new String[]{"Note\n" + link, "Site\nexample.org"})
                .show(host.getSupportFragmentManager(), "links");
        ListView list = latest().getListView();
        // A note link shows only its label.
        assertEquals("Note", list.getAdapter().getItem(0));
        // A note link is not opened by the dialog; its whole value goes back to the host through
        // onItemSelected.
        list.performItemClick(null, 0, 0);
        assertEquals(List.of("link " + link), host.results);

        ContactDialogFragment.newInstance("Links", new String[]{"Note\n" + link, "Site\nexample.org"})
                .show(host.getSupportFragmentManager(), "links2");
        latest().getListView().performItemClick(null, 1, 1);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.org", started.getDataString());
    }
}
