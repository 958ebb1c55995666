/*
 * Shows notes as an indented tree in a RecyclerView. On construction and on each refreshLayout,
 * computeBranchCodes turns every note's level, child count and folder state into a list of integer
 * codes, one per column, that decide which node or connector pieces that column gets. bindRow
 * reads the codes for its position and draws them into the row's top, center and bottom icon
 * strips, comparing a hash so that a recycled row skips the rebuild when its shape and selection
 * state are unchanged. It also colors the row from settings, the note's own colors,
 * NoteSelection.currentNote and NoteSelection.selectedIds, and routes icon taps to
 * iconClickListener while a selection is active.
 */
package ru.mitabex.mytreenoteslite.ui.tree;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.mitabex.mytreecommon.CommonUtils;
import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.selection.NoteSelection;
import ru.mitabex.mytreenoteslite.IconHelper;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.list.ItemActions;
import ru.mitabex.mytreenoteslite.ui.NoteAdapter;

/*
    Класс адаптера для вывода списка заметок в виде дерева
 */
public class TreeNoteAdapter extends NoteAdapter {

    /**
     * One list per note, in notes order. Index level holds the note's node code (10 closed folder,
     * 11 open folder with children, 22 open folder without children, 12 plain note), and lower
     * indices hold connector codes (0 empty, 1 pass-through for a deeper note between siblings, 2
     * a sibling that is not the last, 3 the last sibling).
     */
    private ArrayList<ArrayList<Integer>> branchCodes = null;  //Массив с описанием ветки для каждой заметки

    /*
        Конструктор
     */
    public TreeNoteAdapter(Context context, List<MyNote> notes, ItemActions listener) {
        super(context, notes, listener);

        // bindRow indexes branchCodes by position, so it has to be filled before any row is bound.
        computeBranchCodes();
    }

    /*
        Подготовка изображения
     */
    private ImageView createIcon(int icon, boolean isScaled) {
        // With isScaled the image takes the strip's full height and is stretched with FIT_XY;
        // otherwise it keeps the size of its drawable.
        ImageView imageView = new ImageView(context);
        if (isScaled) {
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        imageView.setImageResource(icon);

        return imageView;
    }

    /*
        Рассчитывает параметры для отрисовки каждого элемента в дереве
     */
    private void computeBranchCodes() {

        // Rebuilt from scratch on each call, so no codes outlive a change to notes.
        branchCodes = new ArrayList<>();
        ArrayList<Integer> branchCodesItem;

        //Расчёт 1. Составляем код направления вывода для текущего элемента
        for (MyNote note : notes) {
            branchCodesItem = new ArrayList<>();

            for (int i = 0; i < note.getLevel(); i++) {
                branchCodesItem.add(0);
            }

            boolean hasChildren = note.getChildCount() > 0;
            // A note counts as a folder if it has children, or if classic folders are enabled and
            // it is a classic folder. Folders get 11 when open with children, 22 when open without
            // them and 10 when closed; anything else gets 12. isFlagFolderOpen is passed the
            // inverse of the classic-folders setting.
            branchCodesItem.add(hasChildren || (settings.isClassicFoldersEnabled() && note.isFolderClassic()) ? note.isFlagFolderOpen(!settings.isClassicFoldersEnabled()) ? hasChildren ? 11 : 22 : 10 : 12);

            branchCodes.add(branchCodesItem);
        }

        //Расчёт 2. Вносим первые коды по горизонтальным элементам
        int curPos = 1;

        // For each note, the inner scan walks forward while the following notes are at least as
        // deep and records in listItem2 the last sibling before a shallower note. The column just
        // left of the note's own code is then filled over that whole run.
        for (int listItem = 0; listItem < branchCodes.size(); listItem++) {
            boolean isFounded = false;
            int listItem2 = 0;
            int curPos1 = curPos;

            //Ищем есть ли продолжение по вертикали
            for (int i = listItem; i < branchCodes.size(); i++) {
                ArrayList<Integer> item = branchCodes.get(i);

                if (i == listItem) {
                    // curPos1 and curPos become this note's level, which is the index of its node
                    // code.
                    curPos1 = item.size() - 1;
                    curPos = curPos1;
                }

                // A note this short is shallower than the current one, which ends the run of
                // siblings.
                if (item.size() <= curPos1)
                    break;
                // Only a sibling has a node code, always above 9, at this column; deeper notes
                // still hold 0 there, because earlier passes only write further left.
                isFounded = item.get(curPos1) > 9;
                if (isFounded) {
                    listItem2 = i;
                }
            }

            //Если продолжение есть, то вносим значения по всем элементам и ветвям текущей ветки
            for (int i = listItem; i <= listItem2; i++) {
                ArrayList<Integer> item = branchCodes.get(i);

                // Example with levels A1 (folder), B2, C2, D1: pass 1 gives A[0,11], B[0,0,12],
                // C[0,0,12], D[0,12]. For A the run is A..D, so column 0 becomes A 2, B 1, C 1, D
                // 3; for B the run is B..C, so column 1 becomes B 2, C 3. Later siblings write the
                // same values again over their shorter runs. Every level must be at least 1, since
                // at level 0 curPos is 0 and the index here would be -1.
                item.set(curPos - 1, i == listItem2 ? 3 : item.size() > curPos1 && item.get(curPos1) > 9 ? 2 : 1);
            }

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTreeHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((TreeNoteViewHolder) holder, position);
    }

    /*
        Установка параметров для заданной строки
     */
    public void bindRow(TreeNoteViewHolder holder, int position) {
        MyNote curNote = notes.get(position);

        int textBackColor = settings.getTransparentColor();
        int textForeColor = settings.getNoteTextColor();
        // Rows alternate between two colors by even and odd position; later steps may replace
        // this.
        int rowBackColor = position % 2 == 0 ? settings.getAlternatingColor1() : settings.getAlternatingColor2();

        boolean isSelecting = !NoteSelection.selectedIds.isEmpty();
        boolean isSelected = isSelecting && NoteSelection.selectedIds.contains(curNote.getId());
        // Bit 1 marks selection mode and bit 2 that this note is selected; the value is kept on
        // the holder to detect state changes.
        int curFlags = (isSelecting ? 1 : 0) | (isSelected ? 2 : 0);

        //Расчёт параметров
        holder.rightLayout.removeAllViews();
        // The title is cut to at most titleCharCount characters; shorter titles are shown whole.
        holder.titleView.setText(curNote.getShortTitle().substring(0, Math.min(titleCharCount, curNote.getShortTitle().length())));
        holder.titleView.setMaxLines(settings.getTitleMaxLines());
        holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getBigFontSize());

        if (curNote.isUrl()) {
            ImageView view = new ImageView(context);
            view.setImageResource(R.drawable.ic_openlink_tree);
            view.setTag(holder);
            view.setOnClickListener(linkClickListener);

            holder.rightLayout.addView(view);
        }
        if (curNote.hasIcons()) {
            ArrayList<String> icons = curNote.getIcons();
            // The icon is drawn only when getIcons returns exactly two strings, which IconHelper
            // takes as a pair, at 22 dp square.
            if (icons != null && icons.size() == 2) {
                ImageView view = new ImageView(context);
                view.setImageDrawable(IconHelper.getIconDrawable(context, icons.get(0), icons.get(1)));
                view.setLayoutParams(new LinearLayout.LayoutParams(CommonUtils.dpToPx(22), CommonUtils.dpToPx(22)));
                holder.rightLayout.addView(view);
            }
        }

        ArrayList<Integer> codes = branchCodes.get(position);

        // The strips are rebuilt only when the codes' hashCode or the selection flags differ from
        // what this holder last drew; otherwise the views from an earlier bind stay in place.
        if ((holder.branchHash != codes.hashCode()) || holder.stateFlags != curFlags) {
            holder.branchHash = codes.hashCode();
            holder.stateFlags = curFlags;
            // Reset so that iconView ends up pointing at the node icon created below rather than a
            // view from an earlier row.
            holder.iconView = null;
            holder.topTreeIcons.removeAllViews();
            holder.centerTreeIcons.removeAllViews();
            holder.bottomTreeIcons.removeAllViews();

            // Index 0 is never drawn. Each drawn column adds pieces to all three strips so that
            // they stay aligned.
            for (int i = 1; i < codes.size(); i++) {
                int iconVal = codes.get(i);

                switch (iconVal) {
                    // Node codes pick the plain, unchecked or selected variant of their icon from
                    // selection mode and whether this note is selected.
                    case 12:
                        holder.topTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_line_0, false));    //Пустая
                        holder.iconView = createIcon( isSelecting ? isSelected ? R.drawable.ic_branch_note_selected : R.drawable.ic_branch_note_unchecked : R.drawable.ic_branch_note, false);

                        holder.centerTreeIcons.addView(holder.iconView);
                        holder.bottomTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_line_0, false));
                        break;
                    case 10:
                        holder.topTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_line_0, false));    //Пустая
                        holder.iconView = createIcon( isSelecting ? isSelected ? R.drawable.ic_branch_close_selected : R.drawable.ic_branch_close_unchecked : R.drawable.ic_branch_close, false);

                        holder.centerTreeIcons.addView(holder.iconView);
                        holder.bottomTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_line_0, false));
                        break;
                    // Open folders scale their bottom piece to the strip's height; 11 uses line_1
                    // there and 22 uses line_0.
                    case 11:
                        holder.topTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_line_0, false));
                        holder.iconView = createIcon(isSelecting ? isSelected ? R.drawable.ic_branch_open_selected : R.drawable.ic_branch_open_unchecked : R.drawable.ic_branch_open, false);

                        holder.centerTreeIcons.addView(holder.iconView);
                        holder.bottomTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_line_1, true));
                        break;
                    case 22:
                        holder.topTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_line_0, false));
                        holder.iconView = createIcon(isSelecting ? isSelected ? R.drawable.ic_branch_open_empty_select : R.drawable.ic_branch_open_empty_unchecked : R.drawable.ic_branch_open_empty, false);

                        holder.centerTreeIcons.addView(holder.iconView);
                        holder.bottomTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_line_0, true));
                        break;
                    // Connector codes 0 and 1 put one piece in each strip, with 1 scaled; codes 2
                    // and 3 split some strips into several unscaled pieces.
                    case 0:
                        holder.topTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_line_0, false));
                        holder.centerTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_line_0, false));
                        holder.bottomTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_line_0, false));
                        break;
                    case 1:
                        holder.topTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_line_1, true));
                        holder.centerTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_line_1, true));
                        holder.bottomTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_line_1, true));
                        break;
                    case 2:
                        holder.topTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_line_1, true));
                        holder.centerTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_half_left_1, true));
                        holder.centerTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_half_rigth_1, false));
                        holder.bottomTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_line_1, true));
                        break;
                    case 3:
                        holder.topTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_half_left_1, true));
                        holder.topTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_half_rigth_0, false));
                        holder.centerTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_half_rigth_0, false));
                        holder.centerTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_half_vert, false));
                        holder.centerTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_half_rigth_1, false));
                        holder.bottomTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_half_left_0, false));
                        holder.bottomTreeIcons.addView(createIcon(R.drawable.ic_branch_tree_half_rigth_0, false));
                        break;
                }
            }
        }

        // The node icon takes taps only in selection mode, with the holder as its tag so that
        // iconClickListener can find the row.
        if (holder.iconView != null) {
            if (isSelecting) {
                holder.iconView.setTag(holder);
                holder.iconView.setOnClickListener(iconClickListener);
            } else {
                // setOnClickListener makes a view clickable even when given null, so clickable is
                // cleared afterwards to stop the view from taking taps.
                holder.iconView.setOnClickListener(null);
                holder.iconView.setClickable(false);
            }
        }

        // In selection mode a tap anywhere on the tree strips goes to iconClickListener, which
        // finds the row through the holder tag.
        if (isSelecting) {
            holder.topTreeIcons.setTag(holder);
            holder.topTreeIcons.setOnClickListener(iconClickListener);

            holder.centerTreeIcons.setTag(holder);
            holder.centerTreeIcons.setOnClickListener(iconClickListener);

            holder.bottomTreeIcons.setTag(holder);
            holder.bottomTreeIcons.setOnClickListener(iconClickListener);
        } else {
            holder.topTreeIcons.setOnClickListener(null);
            holder.topTreeIcons.setClickable(false);

            holder.centerTreeIcons.setOnClickListener(null);
            holder.centerTreeIcons.setClickable(false);

            holder.bottomTreeIcons.setOnClickListener(null);
            holder.bottomTreeIcons.setClickable(false);
        }

        ArrayList<String> colors = curNote.getColors();
        boolean withColor = false;
        int newBackColor = 0;
        int newForeColor = 0;

        // Custom colors need at least two entries: index 0 is the text color and index 1 the
        // background, both in Color.parseColor format.
        if (colors != null && colors.size() > 1) {
            // If either string fails to parse, withColor stays false and neither custom color is
            // used, even when the first one parsed.
            try {
                newForeColor = Color.parseColor(colors.get(0));
                newBackColor = Color.parseColor(colors.get(1));

                withColor = true;
            } catch (Exception ignored) {}
        }

        if (withColor) {
            textForeColor = newForeColor;
        }

        // The current note gets the selected color and a note selected for copying gets the copy
        // color, and in both cases the note's own background moves to the title only. Any other
        // note uses its own background for the whole row.
        if (curNote.equals(NoteSelection.currentNote)) {
            rowBackColor = settings.getSelectedColor();

            if (withColor)
                textBackColor = newBackColor;

            // Called on every bind of the current note, with its position.
            listener.onCurrentItemBound(position);
        }
        else if (isSelected) {
            rowBackColor = settings.getCopyColor();

            if (withColor)
                textBackColor = newBackColor;
        } else {
            if (withColor) {
                rowBackColor = newBackColor;
            }
        }

        // All three colors are set on every bind, so a recycled row never keeps a previous note's
        // colors.
        holder.allLayout.setBackgroundColor(rowBackColor);
        holder.titleView.setBackgroundColor(textBackColor);
        holder.titleView.setTextColor(textForeColor);
    }

    /*
        Создаёт пустой элемент строки
     */
    public TreeNoteViewHolder createTreeHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.row_listview_tree,parent,false);
        return new TreeNoteViewHolder(itemView);
    }

    /*
        Пересчёт веток и обновление списка
     */
    @Override
    public void refreshLayout() {
        // Recomputed before the base refresh, so branchCodes already matches the current notes
        // position by position when that refresh runs.
        computeBranchCodes();
        super.refreshLayout();
    }
}
