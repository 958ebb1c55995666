/*
 * Binds notes to note-list rows, leaving subclasses to choose the holder type and inflate its
 * layout. For each position, bindNote reads the note, the shared NoteSelection state and the
 * adapter's settings. It sets text, visibility, line limits, right-side link and image views, the
 * left icon and its click behaviour, and the row colors. Every bind resets each of these, because
 * holders are reused between rows.
 */
package ru.mitabex.mytreenoteslite.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.selection.NoteSelection;
import ru.mitabex.mytreenoteslite.IconHelper;
import ru.mitabex.mytreenoteslite.NoteUtils;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.list.ItemActions;

public abstract class NoteAdapter2<V extends NoteViewHolder> extends NoteAdapter
{
    public NoteAdapter2(Context context, List<MyNote> notes, ItemActions listener)
    {
        super(context, notes, listener);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType)
    {
        return createNoteViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        // Holders reaching this method come from createNoteViewHolder, which returns V, so the
        // cast matches what was created.
        bindNote((V)holder, position);
    }

    public abstract V createNoteViewHolder(@NonNull ViewGroup viewGroup, int viewType);

    /**
     * Every visual property is set on every branch, so a recycled holder keeps nothing from the
     * row it showed before.
     */
    public void bindNote(V holder, int position)
    {
        MyNote note = notes.get(position);
        // Selection mode is on whenever any id is selected. It decides the rendered icon, the
        // icon's click listener and the selected background color.
        boolean hasSelectedNotes = !NoteSelection.selectedIds.isEmpty();

        // Even positions take the first alternating color and odd positions the second: position 0
        // gets color 1, position 3 gets color 2.
        int backgroundColor =
            (
                ((position % 2) == 0) ? settings.getAlternatingColor1() : settings.getAlternatingColor2()
            );

        boolean bSelectColor;
        if (hasSelectedNotes)
            bSelectColor = NoteSelection.selectedIds.contains(note.getId());
        else
            bSelectColor = false;

        int middleLayoutColor = settings.getTransparentColor();
        int titleColor = settings.getNoteTextColor();
        int valueColor = settings.getSecondaryTextColor();

        if (settings.isMonospaceFont())
            holder.valueView.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
        else
            holder.valueView.setTypeface(null, Typeface.NORMAL);

        holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getTitleFontSize());
        holder.valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getValueFontSize());

        // With no title and no value, the short title is shown alone. Math.min keeps substring in
        // range, so a 50-char short title with subtitleCharCount 30 shows its first 30 chars, and
        // a 10-char one shows all 10.
        if (note.getTile().isEmpty() && note.getValue().isEmpty())
        {
            holder.titleView.setText(note.getShortTitle().substring(0, Math.min(subtitleCharCount, note.getShortTitle().length())));
            holder.titleView.setVisibility(View.VISIBLE);
            holder.valueView.setVisibility(View.GONE);
        }
        else
        {
            if (note.getValue().isEmpty())
            {
                // An empty value under a parent with numeric values keeps the value line visible
                // but blank; otherwise the line is removed.
                if ((note.getParent() != null) && (note.getParent().isNumericValues()))
                {
                    holder.valueView.setVisibility(View.VISIBLE);
                    holder.valueView.setText("");
                }
                else
                    holder.valueView.setVisibility(View.GONE);
            }
            else
            {
                holder.valueView.setText(note.getValue().substring(0, Math.min(codeCharCount, note.getValue().length())));
                holder.valueView.setVisibility(View.VISIBLE);
            }

            if (note.getTile().isEmpty())
            {
                holder.titleView.setVisibility(View.GONE);

                // In this branch the value is non-empty, because the both-empty case was handled
                // above. A value line limit of 0 lets the value use the title's budget. With
                // codeCharCount 40 and 2 title lines, up to 80 chars are shown over at most 2
                // lines.
                if (settings.getValueMaxLines() == 0)
                {
                    holder.valueView.setText(note.getValue().substring(0, Math.min(codeCharCount * settings.getTitleMaxLines(), note.getValue().length())));
                    holder.valueView.setVisibility(View.VISIBLE);
                    holder.valueView.setMaxLines(settings.getTitleMaxLines());
                }
                else
                    holder.valueView.setMaxLines(settings.getValueMaxLines());
            }
            else
            {
                holder.titleView.setText(note.getTile().substring(0, Math.min(subtitleCharCount, note.getTile().length())));
                holder.titleView.setVisibility(View.VISIBLE);
                holder.valueView.setMaxLines(settings.getValueMaxLines());
            }
        }
        // Set after both branches, so the title limit applies whether or not the title is visible.
        holder.titleView.setMaxLines(settings.getTitleMaxLines());

        // Cleared first, or a reused holder would keep the link and image views added for an
        // earlier note.
        holder.rightLayout.removeAllViews();

        if (note.isUrl())
        {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.ic_openlink);

            // The tag passes the holder to the shared linkClickListener, which gets only the
            // clicked view.
            imageView.setTag(holder);
            imageView.setOnClickListener(linkClickListener);

            holder.rightLayout.addView(imageView);
        }

        // A note's own image takes priority; its icon pair is shown only when it has no image or
        // image name.
        if (note.hasImage() || note.hasImageName())
        {
            ImageView imageView = createImageView(holder, note);

            holder.rightLayout.addView(imageView);
        }
        else
        {
            ArrayList<String> resIcon = note.getIcons();

            // Only a list of exactly two strings is used as an icon reference. If IconHelper finds
            // no drawable, the broken-image bitmap is shown without the thumbnail size or padding.
            if ((resIcon != null) && (resIcon.size() == 2))
            {
                ImageView imageView = new ImageView(context);

                Drawable d = IconHelper.getIconDrawable(context, resIcon.get(0), resIcon.get(1));
                if(d != null)
                {
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
                    imageView.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
                    imageView.setImageDrawable(d);
                }
                else
                    imageView.setImageBitmap(NoteUtils.brokenImage);

                holder.rightLayout.addView(imageView);
            }
        }

        // Set icon Image

        int iIconResource;
        // The row at position 0 shows the open-folder icon when NoteSelection.nextNote is below
        // the top level, whatever that note's own icon is.
        if ((position == 0) && (NoteSelection.nextNote.getLevel() > 0))
            iIconResource = R.drawable.ic_folder_open;
        else
            iIconResource = getIconResource(note);

        // A composed bitmap is rendered only when there is state to add to the icon; otherwise the
        // plain resource is set directly.
        if ((note.getKeyword().length() > 0) || note.isTextToSpeech() || note.isTextAsList() || note.isReadOnly() || hasSelectedNotes)
        {
            // The check state is computed only for notes shown as a list; other notes pass 0.
            Bitmap image = renderIcon(note, iIconResource, note.isTextAsList() ? NoteUtils.getCheckState(note) : 0, bSelectColor, hasSelectedNotes);

            holder.iconView.setImageBitmap(image);
        }
        else
            holder.iconView.setImageResource(iIconResource);

        // In selection mode the icon toggles selection through iconClickListener. Otherwise the
        // listener is removed and the icon made unclickable, since a recycled view may still carry
        // both.
        if (hasSelectedNotes)
        {
            holder.iconView.setTag(holder);
            holder.iconView.setOnClickListener(iconClickListener);
        }
        else
        {
            holder.iconView.setOnClickListener(null);
            holder.iconView.setClickable(false);
        }

        boolean isUseCustomColor = false;
        int customColor = 0;
        int customBackgroundColor = 0;
        ArrayList<String> resColor = note.getColors();

        // At least two color strings are needed: the first for text, the second for background.
        if ((resColor != null) && (resColor.size() > 1))
        {
            try
            {
                String color = resColor.get(0);
                customColor = Color.parseColor(color);

                color = resColor.get(1);
                customBackgroundColor = Color.parseColor(color);

                // Reached only when both strings parse. If either fails, Color.parseColor throws,
                // the exception is swallowed and the flag stays false, so a valid first color is
                // ignored as well.
                isUseCustomColor = true;
            }
            catch (Exception ignored)
            {
            }
        }

        // The first custom color is used for both the title and the value text
        if (isUseCustomColor)
        {
            titleColor = customColor;
            valueColor = customColor;
        }

        // The current note keeps the current-note row color, and its custom background moves to
        // the middle layout so that both stay visible. onCurrentItemBound is reported on every bind of
        // this row.
        if (note.equals(NoteSelection.currentNote))
        {
            backgroundColor = settings.getSelectedColor();
            if (isUseCustomColor)
                middleLayoutColor = customBackgroundColor;
            listener.onCurrentItemBound(position);
        }
        else
        if (bSelectColor)
        {
            backgroundColor = settings.getCopyColor();
            if (isUseCustomColor)
                middleLayoutColor = customBackgroundColor;
        }
        else
        if (isUseCustomColor)
            backgroundColor = customBackgroundColor;

        // Row background precedence: current note, then selected note, then custom background,
        // then the alternating color. For example, a selected note with custom colors gets the
        // copy color on the row and its custom background on the middle layout.
        holder.rootLayout.setBackgroundColor(backgroundColor);
        holder.middleLayout.setBackgroundColor(middleLayoutColor);
        holder.titleView.setTextColor(titleColor);
        holder.valueView.setTextColor(valueColor);
    }
}
