package ru.mitabex.mytreenoteslite.ui.tree;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.selection.NoteSelection;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.list.ItemActions;
import ru.mitabex.mytreenoteslite.list.ListGestures;
import ru.mitabex.mytreenoteslite.ui.NoteAdapter2;
import ru.mitabex.mytreenoteslite.ui.NoteViewHolder;

/*
    Класс адаптера для простого (не древовидного) списка заметок
 */
public class FlatNoteAdapter extends NoteAdapter2 implements ListGestures {

    /*
        Обработчик долгого нажатия на заданный элемент
     */
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {

            //Получаем позицию текущего привязанного к нажатию элемента и передаём её обработчику
            int pos = ((RecyclerView.ViewHolder)view.getTag()).getAdapterPosition();
            // The position comes from the holder stored as the view tag in bindRow and is read at
            // tap time, so a recycled row reports the row it shows now.
            listener.onItemToggled(pos);
            return true;
        }
    };

    /*
        Обработчик быстрого нажатия на заданный элемент
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            //Получаем позицию текущего привязанного к нажатию элемента и обрабатываем нажатие
            int pos = ((RecyclerView.ViewHolder)view.getTag()).getAdapterPosition();
            // Uses the same tag lookup as the long-click handler, so it relies on bindRow having
            // set the tag.
            listener.onItemClicked(pos);
        }
    };

    /*
        Конструктор
     */
    public FlatNoteAdapter(Context context, List<MyNote> notes, ItemActions listener) {
        super(context, notes, listener);
    }

    /**
     * Both create paths return FlatNoteViewHolder, and the casts in the bind methods rely on that.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((FlatNoteViewHolder) holder, position);
    }

    /*
        Установка параметров для заданной строки
     */
    public void bindRow(FlatNoteViewHolder holder, int position) {
        // Calls the base implementation directly. Calling bindNote here would come
        // back through the override below and recurse without end.
        super.bindNote(holder, position);

        // Outside selection mode the row gets both handlers, with click sounds muted. In selection
        // mode only the long-click handler is removed, and sounds are turned on.
        holder.contentView.setTag(holder);
        holder.contentView.setOnClickListener(clickListener);
        if (NoteSelection.selectedIds.isEmpty()) {
            holder.contentView.setOnLongClickListener(longClickListener);
            holder.contentView.setSoundEffectsEnabled(false);
        } else {
            holder.contentView.setOnLongClickListener(null);
            holder.contentView.setSoundEffectsEnabled(true);
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.indentView.getLayoutParams();
        // Margins are in pixels. Every row except the first gets a 12 px left indent, unless
        // isRootFolder is true.
        if (position > 0 && !isRootFolder()) {
            lp.setMargins(12, 0, 0, 0);
        } else {
            lp.setMargins( 0, 0, 0, 0);
        }
    }

    /*
        Возвращает истину, если заметка nextNote является корневой (ROOT)
     */
    @Override
    public boolean isRootFolder() {
        // NoteSelection.nextNote must be non-null here, or this line throws NullPointerException.
        return NoteSelection.nextNote.getId().equals("ROOT");
    }

    @Override
    public void bindNote(NoteViewHolder holder, int position) {
        bindRow((FlatNoteViewHolder) holder, position);
    }

    @Override
    public void removeItem(int position) {

    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        listener.onItemMoved(fromPosition, toPosition);
    }

    /*
        Создаёт пустой элемент строки
     */
    @Override
    public NoteViewHolder createNoteViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    /*
        Подготовка пустого элемента строки
     */
    public FlatNoteViewHolder createRowHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.row_listview, parent, false);
        return new FlatNoteViewHolder(itemView);
    }
}
