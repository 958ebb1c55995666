package ru.mitabex.mytreenoteslite;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ru.mitabex.mytreecommon.MyNote;

/**
 * The note icons: one placeholder icon per category 1..12, named after its category. Category 0
 * lists them all and 13 the ones used by notes of the current tree. Names are stored in notes
 * ("icon": [name, colour]), so they stay as they are.
 */
public class IconHelper {

    private static final List<String> NAMES = Arrays.asList("building", "business", "creature", "food", "it",
            "nature", "people", "sport", "symbol", "technic", "tools", "transport");
    private static final int[] ICONS = {R.drawable.note_icon_building, R.drawable.note_icon_business,
            R.drawable.note_icon_creature, R.drawable.note_icon_food, R.drawable.note_icon_it,
            R.drawable.note_icon_nature, R.drawable.note_icon_people, R.drawable.note_icon_sport,
            R.drawable.note_icon_symbol, R.drawable.note_icon_technic, R.drawable.note_icon_tools,
            R.drawable.note_icon_transport};

    public static ArrayList<String> getIconNames(int category) {
        ArrayList<String> names = new ArrayList<>();
        if (category == 0) {
            names.addAll(NAMES);
        } else if (category >= 1 && category <= NAMES.size()) {
            names.add(NAMES.get(category - 1));
        } else if (category == 13) {
            HashSet<String> used = new HashSet<>();
            collectUsed(MainApplication.getCurrentNote(), used);
            for (String name : NAMES) if (used.contains(name)) names.add(name);
        }
        return names;
    }

    private static void collectUsed(MyNote note, HashSet<String> used) {
        if (note == null) return;
        ArrayList<String> icons = note.getIcons();
        if (icons != null && icons.size() == 2) used.add(icons.get(0));
        for (MyNote child : note.getChildren()) collectUsed(child, used);
    }

    /** The named icon tinted with colorHex ("#RRGGBB"); null for an unknown name, no tint for a bad colour. */
    public static Drawable getIconDrawable(Context context, String iconName, String colorHex) {
        int index = NAMES.indexOf(iconName);
        if (index < 0) return null;
        Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(context, ICONS[index]).mutate());
        try {
            DrawableCompat.setTint(drawable, Color.parseColor(colorHex));
        } catch (RuntimeException ignored) {
        }
        return drawable;
    }
}
