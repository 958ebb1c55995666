/*
 * Holds the views of one tree row, looked up from its layout, plus two cached values.
 * TreeNoteAdapter.bindRow compares these values so that it skips rebuilding the branch icon strips
 * when a recycled row shows the same branch codes in the same selection state.
 */
package ru.mitabex.mytreenoteslite.ui.tree;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.ui.NoteViewHolder;

/*
    Класс с описанием одной строки в древовидном списке
 */
public class TreeNoteViewHolder extends NoteViewHolder {

    LinearLayout allLayout;                               //Строка
    LinearLayout verticalTreeIcons, topTreeIcons, centerTreeIcons, bottomTreeIcons;  //Иконки ветки
    /**
     * Starts as the layout's icon view; bindRow replaces it with the node icon it creates whenever
     * it rebuilds the strips.
     */
    ImageView iconView;                                 //Иконка
    TextView titleView;                                 //Заголовок
    LinearLayout rightLayout;                           //Изображения значков справа от заголовка

    /**
     * Holds the hashCode of the branch codes last drawn into the strips; the strips are kept only
     * when both this and stateFlags match.
     */
    int branchHash;                                     //Хэш значений для ветки
    int stateFlags;                                     //Флаги состояния (1 - в режиме выбора, 2 - элемент выбран)

    public TreeNoteViewHolder(View view) {
        super(view);

        allLayout = view.findViewById(R.id.lvMainTree_All_LL);
        verticalTreeIcons = view.findViewById(R.id.lvMainTree_Left_TreeIcons_Vert_All_LL);
        topTreeIcons = view.findViewById(R.id.lvMainTree_Left_TreeIcons_Hor_Top);
        centerTreeIcons = view.findViewById(R.id.lvMainTree_Left_TreeIcons_Hor_Center);
        bottomTreeIcons = view.findViewById(R.id.lvMainTree_Left_TreeIcons_Hor_Bottom);
        iconView = view.findViewById(R.id.lvMainTree_Left_ImageView_Icon);
        titleView = view.findViewById(R.id.lvMainTree_Middle_TextView_TitleOrValue);
        rightLayout = view.findViewById(R.id.lvMainTree_Right_LL);

        branchHash = 0;
        stateFlags = 0;
    }
}
