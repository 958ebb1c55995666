/*
 * Wraps a note that lives in native memory, addressed by a long handle: getters and setters
 * forward to JNI calls, extra properties live as keys in a JSON map string, and each lookup
 * returns a fresh wrapper whose equality rests only on the handle. mergeTree is the entry point
 * for bringing a branch from another tree into this one. It resets three static counters and picks
 * one of four strategies by mode: copy with new IDs, merge by ID and date, full sync with
 * reordering, or add only missing notes. Each strategy recurses over the source children, counting
 * work and collecting notes for notifications. getLinks scans the title and value for phone,
 * email, web and note-reference links, pairing each with a nearby label, and relies on the flags
 * that updateUrlFlags stores.
 */
package ru.mitabex.mytreecommon;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.mitabex.mytreecommon.util.DateConverter;
import ru.mitabex.mytreecommon.util.IdGenerator;

/**
 * A thin Java view of a native note; the class holds no note data itself, only the handle, so
 * several wrappers can point at the same note.
 */
public class MyNote {
    static {
        // Runs once when the class is initialized, so every native method below is bound before
        // any instance or static call can use it.
        System.loadLibrary("native-lib");
    }

    /**
     * Native address of the note; 0 stands for "no note" (see isNull), and equals and hashCode
     * compare only this value.
     */
    private final long handle;

    private native long MyNoteCreate();
    private native long MyNoteCreateParent(long handle);
    private static native long MyNoteGetCopyNoteTree(long handle, long destHandle);
    private native void MyNoteAddChildTop(long handle, long child);
    private native void MyNoteAddChildAfter(long handle, long child, long afterChild);
    private native void MyNoteAddChildBefore(long handle, long child, long beforeChild);
    private native void MyNoteAddChildBottom(long handle, long child);
    private native long MyNoteGetParent(long handle);
    /**
     * The only public native entry point; it takes an Android Context and needs no existing note
     * handle.
     */
    public static native void MyNoteInit(Context context);
    private native String MyNoteGetId(long handle);
    private native void MyNoteSetId(long handle, String id);
    private native String MyNoteGetKeyword(long handle);
    private native void MyNoteSetKeyword(long handle, String keyword);
    private native String MyNoteGetTile(long handle);
    private native void MyNoteSetTitle(long handle, String title);
    private native String MyNoteGetValue(long handle);
    private native void MyNoteSetValue(long handle, String title);
    private native long MyNoteGetDate(long handle);
    private native void MyNoteSetDate(long handle, long date);
    private native int MyNoteGetSort(long handle);
    private native void MyNoteSetSort(long handle, int sort);
    private native long MyNoteGetReminderDate(long handle);
    private native void MyNoteSetReminderDate(long handle, long date);
    private native boolean MyNoteIsReminderEnabled(long handle);
    private native void MyNoteSetReminderEnabled(long handle, boolean test);
    private native int MyNoteGetReminderCheckDays(long handle);
    private native void MyNoteSetReminderCheckDays(long handle, int val);
    private native int MyNoteGetReminderPeriod(long handle);
    private native void MyNoteSetReminderPeriod(long handle, int val);
    private native long MyNoteGetReminderDone(long handle);
    private native void MyNoteSetReminderDone(long handle, long date);
    private native int MyNoteGetFlags(long handle);
    private native void MyNoteSetFlags(long handle, int flags);
    private native boolean MyNoteIsSetFlag(long handle, int pos);
    private native void MyNoteSetFlag(long handle, int pos, boolean test);
    private native boolean MyNoteIsReadOnly(long handle);
    private native boolean MyNoteIsUrl(long handle);
    private native boolean MyNoteIsTextAsList(long handle);
    private native void MyNoteSetTextAsList(long handle, boolean test);
    private native boolean MyNoteIsNumericValues(long handle);
    private native void MyNoteSetUrlTitle(long handle, boolean test);
    private native boolean MyNoteIsUrlTitle(long handle);
    private native void MyNoteSetUrlValue(long handle, boolean test);
    private native boolean MyNoteIsUrlValue(long handle);
    private native boolean MyNoteIsTextToSpeech(long handle);
    private native String MyNoteGetMap(long handle);
    private native void MyNoteSetMap(long handle, String map);
    private native boolean MyNoteIsFlagFolderOpen(long handle, boolean full);
    private native void MyNoteSetFlagFolderOpen(long handle, boolean full, boolean test);
    private native boolean MyNoteIsFolderClassic(long handle);
    private native void MyNoteSetFolderClassic(long handle, boolean test);
    private native void MyNoteSetParent(long handle, long parent);
    private native void MyNoteSetReadOnly(long handle, boolean test);
    private native boolean MyNoteIsSortFolderFirst(long handle);
    private native boolean MyNoteIsFolderListOfTasks(long handle);
    private native long MyNoteGetChildSize(long handle);
    private native long[] MyNoteGetChild(long handle);
    private native long MyNoteAddAll(long handle, String titleStr, String valueStr, String keywordStr, String mapStr, int sort, long date, long reminderDate, int reminderCheckDays, int reminderPeriod, int secondarySort, long reminderDone, String dbid);
    private native boolean MyNoteIsTaskCompleted(long handle);
    private native int MyNoteGetLevel(long handle);
    private native long MyNoteGetRootNote(long handle);
    private native void MyNoteDeleteNote(long handle);
    private static native long MyNoteFindById(long handle, String idStr);
    private static native long MyNoteGetNoteCopy(long handle);
    private static native void MyNoteRestoreNoteCopy(long handle, long copyHandle);
    private static native void MyNoteDeleteNoteAndChild(long handle);

    /**
     * Static and shared by all notes: mergeTree zeroes all three, and the branch methods it calls
     * raise them while they recurse.
     */
    private static int processedCount = 0;
    private static int createdCount = 0;
    private static int updatedCount = 0;

    /**
     * Meaningful only after a mergeTree call, because they report the most recent run.
     */
    public static int getProcessedCount() { return processedCount; }
    public static int getCreatedCount() { return createdCount; }
    public static int getUpdatedCount() { return updatedCount; }

    /**
     * Allocates a fresh native note, whereas the private constructor below only wraps a handle
     * that already exists.
     */
    public MyNote() { this.handle = MyNoteCreate(); }
    private MyNote(long handle) { this.handle = handle; }
    /**
     * A null parent is sent as handle 0.
     */
    public MyNote(MyNote parent) {
        long parentHandle = 0;
        if (parent != null) parentHandle = parent.handle;
        this.handle = MyNoteCreateParent(parentHandle);
    }

    @Override
    public int hashCode() {
        // Derived from the handle's decimal text, so two wrappers of the same native note (equal
        // under equals) always hash alike.
        return String.valueOf(handle).hashCode();
    }

    /**
     * The search starts at the given note; native 0 for "not found" becomes null here.
     */
    public static MyNote findById(MyNote note, String id) {
        long lHandle = MyNoteFindById(note.handle, id);
        if(lHandle != 0) return new MyNote(lHandle);
        else return null;
    }

    /**
     * Returns null when native gives back handle 0.
     */
    public static MyNote copyNote(MyNote noteSource) {
        // Копирование тела заметки
        MyNote mln = null;
        long mlnHandle = MyNoteGetNoteCopy(noteSource.handle);
        if(mlnHandle != 0) mln = new MyNote(mlnHandle);
        return mln;
    }

    public static void restoreCopy(MyNote noteSource, MyNote noteCopy) {
        MyNoteRestoreNoteCopy(noteSource.handle, noteCopy.handle);
    }

    public static String createId() {
        return IdGenerator.newId();
    }

    /**
     * With no destination parent the native copy receives 0 as the destination handle; the result
     * is null when nothing was created.
     */
    public static MyNote copyTree(MyNote noteSource, MyNote noteDestParent) {
         // Функция копирует тела заметок, проверки по дате изменения не делаются
        // !return null если ничего не создали
        MyNote mln_ret = null;
        long mlnHandle = 0;
        if(noteDestParent != null)
            mlnHandle = MyNoteGetCopyNoteTree(noteSource.handle, noteDestParent.handle);
        else
            mlnHandle = MyNoteGetCopyNoteTree(noteSource.handle, 0);

        if(mlnHandle != 0) mln_ret = new MyNote(mlnHandle);
        return mln_ret;
    }

    /**
     * Full sync of one source note and its subtree under noteTargetParent: notes are matched by ID
     * anywhere in the target tree, updated only when the source date is newer, moved under the
     * target parent when found elsewhere, and reordered to the source position on calls after the
     * first. indexOf is the source note's position among its own parent's children, found with
     * equals on the handle, so noteDivY must have a parent.
     */
    private static MyNote syncBranch(MyNote noteDivY, MyNote noteTargetParent, List<MyNote> notifications) {

        // Синхронизация текущих заметок и заметок из другого дерева
        processedCount++;
        // The ID search covers the whole destination tree, not just the target parent, so a note
        // already placed elsewhere is found and moved instead of duplicated.
        final MyNote noteDestParent = noteTargetParent.getRoot();

        MyNote mln = findById(noteDestParent, noteDivY.getId());

        //порядковый номер заметки у ее родителя
        int indexOf = noteDivY.getParent().getChildren().indexOf(noteDivY);

        // isUpdate marks a newer source body; isCopyBody stays true only for newly created notes
        // or updated ones.
        boolean isUpdate = false;
        boolean isCopyBody = true;
        if (mln != null) {
            //ветка с таким ID есть
            if (noteDivY.getDate() > mln.getDate()) {
                // Only a strictly later source date counts; equal dates leave the existing body
                // untouched.
                updatedCount++;
                isUpdate = true;
            }
            isCopyBody = isUpdate;

            //заметка найдена по ID у другого родителя
            if (!mln.getParent().equals(noteTargetParent)) {
                // Example: source indexOf 2 and a target parent with 2 children gives 2 > 1, so
                // the note goes to the bottom; with 3 children it is placed before the child at
                // index 2.
                ArrayList<MyNote> refParentChildList = noteTargetParent.getChildren();

                //Вставляем перед заметкой с таким же порядковым indexOf или добавляет внизу, если нужного indexOf нет
                if (indexOf > refParentChildList.size() - 1)
                    noteTargetParent.addChildBottom(mln);
                else
                    noteTargetParent.addChildBefore(mln, refParentChildList.get(indexOf));

                //если флаг не был выставлен по обновлению контента, добавляем тут
                if (!isUpdate) updatedCount++;
            } else {

                ArrayList<MyNote> refParentChildList = noteTargetParent.getChildren();

                // A note already under the right parent is moved only when its position differs
                // from the source position.
                boolean isReplace = false;

                //не интересуют первые проходы
                if(processedCount > 1) {
                    // processedCount is 1 during the top call of a run, so the top note keeps its
                    // current place; its descendants get reordered.
                    if (indexOf != refParentChildList.indexOf(mln)) isReplace = true;
                }

                if (isReplace) {
                    //Вставляем перед заметкой с таким же порядковым indexOf или добавляет внизу, если нужного indexOf нет
                    if (indexOf > refParentChildList.size() - 1)
                        noteTargetParent.addChildBottom(mln);
                    else
                        noteTargetParent.addChildBefore(mln, refParentChildList.get(indexOf));
                    // Counts a move as an update once, unless the body update has already counted
                    // it.
                    if (!isUpdate) updatedCount++;
                }
            }
        } else {
            //ветки с таким ID нет

            //создаем заметку с тем же идентификатором
            mln = new MyNote();
            // Keeps the source ID, so later syncs match this note again instead of creating
            // another.
            mln.setId(noteDivY.getId());

            // On the top call a new note is appended at the bottom; deeper calls insert at the
            // source position, or at the bottom when the target has too few children.
            if(processedCount > 1) {
                //Вставляем перед заметкой с таким же порядковым indexOf или добавляет внизу, если нужного indexOf нет
                ArrayList<MyNote> refParentChildList = noteTargetParent.getChildren();
                if (indexOf <= refParentChildList.size() - 1) {
                    noteTargetParent.addChildBefore(mln, refParentChildList.get(indexOf));
                } else noteTargetParent.addChildBottom(mln);

            }else
                noteTargetParent.addChildBottom(mln);

            createdCount++;
        }
        // Copies every body field except the ID and the structure; the body is overwritten
        // wholesale, not field by field.
        if (isCopyBody) {
            mln.setKeyword(noteDivY.getKeyword());
            mln.setTitle(noteDivY.getTile());
            mln.setValue(noteDivY.getValue());
            mln.setDate(noteDivY.getDate());
            mln.setSort(noteDivY.getSort());
            mln.setReminderDate(noteDivY.getReminderDate());
            mln.setReminderCheckDays(noteDivY.getReminderCheckDays());
            mln.setReminderPeriod(noteDivY.getReminderPeriod());
            mln.setReminderDone(noteDivY.getReminderDone());
            mln.setFlags(noteDivY.getFlags());
            mln.setMap(noteDivY.getMap());
        }

        // isReminderActive can also switch off a reminder that has no date, as a side effect.
        if (isUpdate || mln.isReminderActive()) notifications.add(mln);

        //рекурсия
        for (MyNote ch : noteDivY.getChildren()) {
            // Children are synced under mln, so the source hierarchy below this note is rebuilt
            // around the matched or created note.
            syncBranch(ch, mln, notifications);
        }
        return mln;
    }

    /**
     * Merge by ID: a note found anywhere in the target tree keeps its place and gets the source
     * body only if the source date is newer; a missing note is created with the same ID. Positions
     * of existing notes are never changed.
     */
    private static MyNote mergeBranch(MyNote noteDivY, MyNote noteTargetParent, List<MyNote> notifications) {

        processedCount++;

        boolean isUpdate = false;
        boolean isCopyBody = false;

        // проверка по ID в текущей ветке, а также по дате изменения
        MyNote noteDestParentRoot = noteTargetParent.getRoot();
        // Same whole-tree ID lookup as syncBranch, starting from the target tree's root.
        MyNote noteFound = findById(noteDestParentRoot, noteDivY.getId());
        MyNote mln;

        if (noteFound != null) {
            //ветка с таким ID есть
            mln = noteFound;

            // Equal or older source dates leave both body and counters alone.
            if (noteDivY.getDate() > mln.getDate()) {
                isCopyBody = true;
                isUpdate = true;
                updatedCount++;
            }
        } else {
            //ветки с таким ID нет
            mln = new MyNote();
            mln.setId(noteDivY.getId());
            createdCount++;
            // New notes always take the source body.
            isCopyBody = true;
        }

        //тут обновляем тело и время изменения
        if (isCopyBody) {
            mln.setKeyword(noteDivY.getKeyword());
            mln.setTitle(noteDivY.getTile());
            mln.setValue(noteDivY.getValue());
            mln.setDate(noteDivY.getDate());
            mln.setSort(noteDivY.getSort());
            mln.setReminderDate(noteDivY.getReminderDate());
            mln.setReminderCheckDays(noteDivY.getReminderCheckDays());
            mln.setReminderPeriod(noteDivY.getReminderPeriod());
            mln.setReminderDone(noteDivY.getReminderDone());
            mln.setFlags(noteDivY.getFlags());
            mln.setMap(noteDivY.getMap());
        }

        //новую заметку добавляем вниз уровня
        if (noteFound == null) noteTargetParent.addChildBottom(mln);

        // By here a new note has been appended at the bottom of noteTargetParent; a found note
        // stays where it was, even under a different parent.
        if (isUpdate || mln.isReminderActive()) notifications.add(mln);

        //рекурсия
        for (MyNote ch : noteDivY.getChildren()) {
            // Source children recurse with mln as their target parent, but any child found by ID
            // stays under its current parent.
            mergeBranch(ch, mln, notifications);
        }
        return mln;
    }

    /**
     * Applied to the source before mode 0 copies it: secured notes lose their secured flag, both
     * codewords and secondary sort. Each setter with "" or 0 removes its map key. All descendants
     * are visited whether or not their parent was secured.
     */
    public static void clearSecrets(MyNote noteBranch){
        if(noteBranch.isSecured()){
            noteBranch.setSecured(false);
            noteBranch.setCodeword("");
            noteBranch.setCodewordOld("");
            noteBranch.setSecondarySort(0);
        }

        //рекурсия
        for (MyNote ch : noteBranch.getChildren()) {
            clearSecrets(ch);
        }
    }

    /**
     * Adds only the notes whose ID is absent from the target tree, copying the full body and
     * appending at the bottom; existing notes are neither changed nor moved.
     */
    private static MyNote addMissingBranch(MyNote noteDivY, MyNote noteTargetParent, List<MyNote> notifications) {

        processedCount++;

        // проверка по ID в текущей ветке
        MyNote noteDestRoot = noteTargetParent.getRoot();
        // When the ID already exists, noteUsed stays noteTargetParent, so missing descendants of
        // that note are attached to noteTargetParent instead of the found note.
        MyNote noteUsed = noteTargetParent;
        MyNote mln = findById(noteDestRoot, noteDivY.getId());

        if (mln == null) {

            //создаем по копии в ветке у родителя
            mln = new MyNote();
            mln.setId(noteDivY.getId());
            mln.setKeyword(noteDivY.getKeyword());
            mln.setTitle(noteDivY.getTile());
            mln.setValue(noteDivY.getValue());
            mln.setDate(noteDivY.getDate());
            mln.setSort(noteDivY.getSort());
            mln.setReminderDate(noteDivY.getReminderDate());
            mln.setReminderCheckDays(noteDivY.getReminderCheckDays());
            mln.setReminderPeriod(noteDivY.getReminderPeriod());
            mln.setReminderDone(noteDivY.getReminderDone());
            mln.setFlags(noteDivY.getFlags());
            mln.setMap(noteDivY.getMap());

            noteUsed = mln;

            //в любом случае добавляем снизу, поскольку порядок может быть иным
            noteTargetParent.addChildBottom(mln);

            createdCount++;

            // Only new notes can be queued here, and only those with an active reminder.
            if (mln.isReminderActive()) notifications.add(mln);
        }

        //рекурсия
        for (MyNote ch : noteDivY.getChildren()) {
            addMissingBranch(ch, noteUsed, notifications);
        }

        // Returns the created note, or the target parent when the note already existed.
        return noteUsed;
    }

    /**
     * Only the first child of noteSource is processed, so noteSource acts as a container for the
     * branch to bring in. mode 0 copies with new IDs, 1 merges by ID, 2 fully syncs, 3 adds
     * missing notes; any other mode does nothing and returns noteTarget.
     */
    public static MyNote mergeTree(MyNote noteSource, MyNote noteTarget, int mode, List<MyNote> notifications) {

        // Counters restart on every call, so the getters report this run only and syncBranch's
        // processedCount > 1 test detects its top call.
        processedCount = 0;
        createdCount = 0;
        updatedCount = 0;

        MyNote noteRoot = noteTarget.getRoot();
        MyNote noteRet = noteTarget;

        MyNote mln_reader1st_child = null;
        if (noteSource.getChildCount() > 0) {
            mln_reader1st_child = noteSource.getChildren().get(0);
        }
        if (mln_reader1st_child != null) {
            //ветка для вставки/слияния
            switch (mode) {
                case 0: //new tree
                    // Secrets are cleared on the source tree itself before copying, so noteSource
                    // is changed by this mode.
                    clearSecrets(noteSource);
                    noteRet = copyBranch(mln_reader1st_child, noteTarget, notifications);
                    break;
                case 1: //merge by id
                    noteRet = mergeBranch(mln_reader1st_child, noteTarget, notifications);
                    break;
                // Picks where the synced branch goes. It starts at the parent of the existing note
                // with the same ID, or at noteTarget, and walks up the ancestors.
                case 2: {//objects full sync by id

                    //вставка по порядку в текущей папке
                    MyNote dest = findById(noteRoot, mln_reader1st_child.getId());//тут родитель мб нулем

                    MyNote curParent = noteTarget;
                    MyNote findedParent = null;

                    if (dest != null) curParent = dest.getParent();

                    // Each ancestor not present in the source branch starts or continues a run,
                    // and one present in it ends the run. findedParent is the lowest ancestor of
                    // the topmost run. Example: chain P (absent), Q (present), R root (absent)
                    // gives P, then null at Q, then R.
                    do {
                        MyNote findTargetNote = findById(mln_reader1st_child, curParent.getId());
                        if (findTargetNote == null) {
                            if (findedParent == null){
                                findedParent = curParent;
                            }
                        } else {
                            findedParent = null;
                        }

                        curParent = curParent.getParent();
                    } while (curParent != null);

                    // If even the root appears in the source branch, no ancestor qualifies and the
                    // root is used.
                    if (findedParent == null) findedParent = noteRoot;

                    noteRet = syncBranch(mln_reader1st_child, findedParent, notifications);

                }
                break;
                case 3:
                    noteRet = addMissingBranch(mln_reader1st_child, noteTarget, notifications);
                    break;
                default:
                    break;
            }
        }

        // Falls back to the target tree's root when a strategy returned null.
        if (noteRet == null) {
            noteRet = noteRoot;
        }

        return noteRet;
    }

    /**
     * Copies a note and its subtree with fresh IDs, so the copy never matches its source by ID.
     * Children are appended at the bottom in source order, so sibling order is preserved.
     */
    private static MyNote copyBranch(MyNote noteDivY, MyNote destPard, List<MyNote> notifications) {
        // Копирование текущей заметки и потомков с новыми идентификаторами

        processedCount++;

        MyNote mln = new MyNote();
        mln.setId(createId());

        mln.setKeyword(noteDivY.getKeyword());
        mln.setTitle(noteDivY.getTile());
        mln.setValue(noteDivY.getValue());
        mln.setDate(noteDivY.getDate());
        mln.setSort(noteDivY.getSort());
        mln.setReminderDate(noteDivY.getReminderDate());
        mln.setReminderCheckDays(noteDivY.getReminderCheckDays());
        mln.setReminderPeriod(noteDivY.getReminderPeriod());
        mln.setReminderDone(noteDivY.getReminderDone());
        mln.setFlags(noteDivY.getFlags());
        mln.setMap(noteDivY.getMap());

        //в любом случае добавляем снизу, поскольку порядок может быть иным
        destPard.addChildBottom(mln);

        createdCount++;
        // Every created note is counted; it is queued only when its reminder is active.
        if (mln.isReminderActive()) notifications.add(mln);

        //рекурсия
        for (MyNote ch : noteDivY.getChildren()) {
            copyBranch(ch, mln, notifications);
        }
        return mln;
    }

    /**
     * Gives the note and all its descendants new IDs.
     */
    private static void assignNewId(MyNote noteSource) {
        noteSource.setId(createId());

        //рекурсия
        for (MyNote ch : noteSource.getChildren()) {
            assignNewId(ch);
        }
    }

    //getter setter

    public boolean isNull() {
        // True only for handle 0, which getRoot, for one, can wrap.
        boolean isNull = true;

        if(this.handle != 0)
            isNull = false;

        return isNull;
    }

    /**
     * The native copy runs with no destination parent, then every ID in the copy is replaced so
     * the copy and its source no longer share IDs; returns null if nothing was copied.
     */
    public MyNote duplicate() {
        MyNote mln_ret = copyTree(this, null);
        if(mln_ret != null) assignNewId(mln_ret);
        return mln_ret;
    }

    /**
     * Builds the ancestor path above this note, top first, each short title followed by " \ ". The
     * note itself is not included, and the walk stops once it reaches a note at level 1 or one
     * with no parent. Example: a level-3 note under B (level 2) under A (level 1) gives "A \ B \
     * ".
     */
    public String getPathString() {
        StringBuilder s = new StringBuilder();
        MyNote n = this;

        while (n.getParent() != null && n.getLevel() > 1) {
            n = n.getParent();
            s.insert(0, n.getShortTitle() + " \\ ");
        }
        return s.toString();
    }

    //java map access
    private void setMapValue(String key, String value){

        // The map is a JSON object stored as a string in the native note. An empty value removes
        // the key, and an object left empty is stored as "". value must not be null, so the public
        // setters turn null into "". On a JSONException nothing is written.
        JSONObject map;
        try {
            String mapStr = MyNoteGetMap(handle);
            if (mapStr != null && !mapStr.isEmpty()) {
                map = new JSONObject(mapStr);
            } else
                map = new JSONObject();

            if (!value.isEmpty()) {
                map.put(key, value);
            } else map.remove(key);

            if (map.length() > 0) {
                mapStr = map.toString();
            } else
                mapStr = "";

            MyNoteSetMap(handle, mapStr);
        }catch (JSONException e){}
    }

    /**
     * Returns "" when the map is missing or unparsable; optString gives "" for an absent key, so
     * callers never receive null.
     */
    private String getMapString(String key) {
        String responce = "";
        JSONObject jsonObject;
        String mapStr = MyNoteGetMap(handle);
            if (mapStr != null && !mapStr.isEmpty()) {
                try {
                    jsonObject = new JSONObject(mapStr);
                    responce = jsonObject.optString(key);
                    if (responce == null) responce = "";
                } catch (JSONException e) {
                }
            }

        return responce;
    }

    /**
     * An empty or null list removes the key. If the stored map can't be parsed it is replaced by a
     * fresh object, so its other keys are lost on the next write.
     */
    private <T> void setMapList(String key, List<T> values) {
        JSONObject jsonObject;
        String mapStr = MyNoteGetMap(handle);
        try {
            if (mapStr != null && !mapStr.isEmpty()) {
                jsonObject = new JSONObject(mapStr);
            } else
                jsonObject = new JSONObject();
        } catch (JSONException e) {
            jsonObject = new JSONObject();
        }

        try {
            if (values != null && values.size() > 0) {
                jsonObject.put(key, new JSONArray(values));
            }
            else
                jsonObject.remove(key);

            if (jsonObject.length() > 0) {
                mapStr = jsonObject.toString();
            } else
                mapStr = "";

            MyNoteSetMap(handle, mapStr);
        } catch (JSONException e) {
        }

    }

    /**
     * Each element is read as a string; any JSONException, such as a key that doesn't hold an
     * array, yields an empty list rather than a partial one.
     */
    private ArrayList<String> getMapList(String key) {
        ArrayList<String> responce = new ArrayList<String>();
        JSONObject jsonObject;
        JSONArray jsonArray;
        String mapStr = MyNoteGetMap(handle);
        if (mapStr != null && !mapStr.isEmpty()) {
            try {
                jsonObject = new JSONObject(mapStr);
                if (jsonObject.has(key)) {
                    jsonArray = jsonObject.getJSONArray(key);
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int ii = 0; ii < jsonArray.length(); ii++) {
                            responce.add(jsonArray.getString(ii));
                        }
                    }
                }
            } catch (JSONException e) {
                responce = new ArrayList<String>();
            }
        }
        return responce;
    }

    private boolean containsLink(String text) {

        // Text of three characters or fewer never counts; otherwise a match from any of the four
        // matchers, searched from index 0, is enough.
        if (text != null && text.length() > 3 && (
                CommonUtils.webUrlMatcher(text).find(0) ||
                CommonUtils.phoneMatcher(text).find(0) ||
                CommonUtils.emailMatcher(text).find(0) ||
                CommonUtils.mtnIdMatcher(text).find(0))) {
            return true;
        } else return false;
    }

    //simple getters
    public MyNote getParent() {
        // Each call makes a new wrapper, so compare parents with equals, never with ==.
        MyNote ret = null;
        long parentHandle = MyNoteGetParent(handle);
        if(parentHandle != 0) ret = new MyNote(parentHandle);
        return ret;
    }

    public String getId() {
        return MyNoteGetId(handle);
    }

    public String getKeyword() {
        return MyNoteGetKeyword(handle);
    }

    /**
     * Zero and negative sort values count as unset.
     */
    public boolean hasSort() { return getSort() > 0; }
    public int getSort() {
        return MyNoteGetSort(handle);
    }

    public boolean hasReminderDate() { return getReminderDate() > 0; }

    /**
     * Only positive raw values go through DateConverter; 0 passes through unchanged, which is what
     * hasReminderDate and isReminderActive test for "no date".
     */
    public long getReminderDate() {
        long val = MyNoteGetReminderDate(handle);
        if(val > 0) val = DateConverter.convert(val);
        return val;
    }

    /**
     * The stored value is capped by period on read, without being changed in storage: period 1
     * caps at 6, 2 at 27, 3 at 84, 4 at 168, 5 at 364. Period 0 and unknown periods return it raw.
     * Example: period 2 with 40 stored returns 27.
     */
    public int getReminderCheckDays() {
        int val = MyNoteGetReminderCheckDays(handle);
        int period = getReminderPeriod();
        if(period==0){
            return val;
        } else if (period == 1) {
            if(val > 6) val = 6;
        } else if (period == 2) {
            if(val > 27) val = 27;
        } else if (period == 3) {
            if(val > 84) val = 84; //12 weeks
        } else if (period == 4) {
            if(val > 168) val = 168;
        } else if (period == 5) {
            if(val > 364) val = 364;
        }

        return val;
    }

    public int getReminderPeriod() {
        return MyNoteGetReminderPeriod(handle);
    }

    public long getReminderDone() {
        return MyNoteGetReminderDone(handle);
    }

    public String getImageName() {
        return getMapString("imgn");
    }
    public boolean hasImageName() {
        return getMapString("imgn").length() > 0;
    }

    /**
     * A missing key reads as "0"; a non-numeric value throws inside the try and also yields 0.
     */
    public int getRepeatDays() {
        int repeatDays = 0;
        try{
            String str = getMapString("RPD");
            if(str.length()==0) str="0";
            repeatDays = Integer.valueOf(str);
        }catch(Exception e){
        }
        return repeatDays;
    }

    public boolean isFolderSortFirst() {
        return MyNoteIsSortFolderFirst(handle);
    }
    public boolean isTextAsList() {
        return MyNoteIsTextAsList(handle);
    }
    /**
     * Bit positions 13 and 14 are handed to the native flag test; setFlag13 and setFlag14 write
     * the same positions.
     */
    public boolean isFlag13Set() {
        return MyNoteIsSetFlag(handle,13);
    }
    public boolean isFlag14Set() {
        return MyNoteIsSetFlag(handle,14);
    }
    public boolean isNumericValues() {
        return MyNoteIsNumericValues(handle);
    }
    /**
     * Only the exact string "1" counts as set; setSecured writes "1" or removes the key.
     */
    public boolean isExCaA() {
        return getMapString("ExCaA").equals("1");
    }
    public boolean isSecured() {
        return getMapString("SA").equals("1");
    }
    public String getImage() {
        return getMapString("img");
    }
    public boolean hasImage() {
        return getMapString("img").length() > 0;
    }

    /**
     * Uses the trimmed title when it isn't empty, otherwise the trimmed value, otherwise the image
     * name or "". Only the value is shortened: beyond 45 characters it is cut after the last
     * letter or digit that precedes the word running through index 45. Example: 44 'a', a space,
     * then "bbbbb" gives the 44 'a'. A single long word cuts at 45.
     */
    public String getShortTitle() {
        String result = this.getTile().trim();
        if (result.isEmpty()) {
            result = this.getValue().trim();
            if (result.length() == 0) {
                if(this.hasImageName()) result=this.getImageName();
            } else {
                final int maxlen = 45;
                if (result.length() > maxlen) {
                    int i = maxlen;
                    while (i >= 0 && Character.isLetterOrDigit(result.charAt(i))) i--;
                    while (i >= 0) {
                        if (Character.isLetterOrDigit(result.charAt(i))) {
                            i++;
                            break;
                        }
                        i--;
                    }
                    // i ends at -1 when no earlier word boundary exists, and the fixed cut at 45
                    // is then used.
                    if (i <= 0) i = maxlen;
                    result = result.substring(0, i);
                }
            }
        }

        return result;
    }

    /**
     * The reverse of getShortTitle's preference: value first, title only when the value is empty,
     * with no trimming or shortening.
     */
    public String getDisplayText(){
        String result;
        result = this.getValue();
        if (result.isEmpty()) {
            result = this.getTile();
        }
        return result;
    }

    public int getLevel() {
        return MyNoteGetLevel(handle);
    }

    public String getTile() {
        return MyNoteGetTile(handle);
    }

    public String getValue() {
        return MyNoteGetValue(handle);
    }

    public String getMap() {
        return MyNoteGetMap(handle);
    }

    public int getFlags() {
        return MyNoteGetFlags(handle);
    }

    public long getDate() {
        return MyNoteGetDate(handle);
    }

    /**
     * Builds a new list of new wrappers each call; changing the list does not change the tree, so
     * use the addChild methods to restructure.
     */
    public ArrayList<MyNote> getChildren() {
        long[] children = MyNoteGetChild(handle);

        ArrayList<MyNote> items = new ArrayList<MyNote>();
        for (long value : children) {
            items.add(new MyNote(value));
        }

        return items;
    }

    public long getChildCount() {
        return MyNoteGetChildSize(handle);
    }

    public void delete() {
        MyNoteDeleteNote(handle);
    }

    public static void deleteNoteAndChildren(MyNote noteForDelete) {
        if(noteForDelete != null)
            MyNoteDeleteNoteAndChild(noteForDelete.handle);
    }

    public boolean isTextToSpeech() {
        return MyNoteIsTextToSpeech(handle);
    }

    /**
     * Has a side effect: an enabled reminder whose date is 0 is switched off in the native note,
     * so merely calling this can modify the note.
     */
    public boolean isReminderActive() {
        boolean active = MyNoteIsReminderEnabled(handle);

        // напоминание без даты отключается
        if (active && getReminderDate() == 0) {
            active = false;
            setReminderEnabled(false);
        }

        return active;
    }

    public boolean isFolderListOfTasks() {
        return MyNoteIsFolderListOfTasks(handle);
    }

    public  boolean isTaskCompleted() {
        return MyNoteIsTaskCompleted(handle);
    }

    public boolean isReadOnly() {
        return MyNoteIsReadOnly(handle);
    }

    public boolean isFolderClassic() {
        return MyNoteIsFolderClassic(handle);
    }

    public boolean isFlagFolderOpen(boolean full) {
        return MyNoteIsFlagFolderOpen(handle, full);
    }

    /**
     * The Java parameter order (flag, full) is the reverse of the native call's (full, flag).
     */
    public void setFlagFolderOpen(boolean flag, boolean full) {
        MyNoteSetFlagFolderOpen(handle, full, flag);
    }

    /**
     * getLinks reads these stored flags rather than rescanning, so call this after changing the
     * title or value.
     */
    public void updateUrlFlags(){
        MyNoteSetUrlTitle(handle, containsLink(this.getTile()));
        MyNoteSetUrlValue(handle, containsLink(this.getValue()));
    }

    public boolean isUrl() {
        return MyNoteIsUrl(handle);
    }

    /**
     * Matchers run in the order phone, email, web, mtnId. Each accepted match records its range in
     * excluded/excludedPos, with inclusive bounds, so a later match overlapping that range is
     * skipped. Each entry is either the link or "label\nlink".
     */
    public String[] getLinks(){

        // excluded and excludedPos are parallel lists of start and end positions of text already
        // used by an accepted link or its label.
        ArrayList<String> result = new ArrayList<String>();
        ArrayList<Integer> excluded = new ArrayList();
        ArrayList<Integer> excludedPos = new ArrayList();

        String sourceText = null;

        // Both flags give title + "\n" + value; neither leaves sourceText null, and the result is
        // an empty array.
        boolean containsLinkTitle = MyNoteIsUrlTitle(handle);
        boolean containsLinkValue = MyNoteIsUrlValue(handle);

        if (containsLinkTitle && containsLinkValue){
            sourceText = this.getTile() + "\n" + this.getValue();
        }
        else if (containsLinkTitle) {
            sourceText = this.getTile();
        } else if (containsLinkValue) {
            sourceText = this.getValue();
        }

        int textLen = sourceText != null ? sourceText.length() : 0;

        // As in containsLink, text of three characters or fewer produces no links.
        if (sourceText != null && textLen>3) {

            ArrayList<Matcher> matters = new ArrayList<Matcher>();
            Matcher matcher;

            // List order sets priority: phone matches claim their ranges first, so a later email,
            // web or note match overlapping them is dropped.
            matcher = CommonUtils.phoneMatcher(sourceText);
            matters.add(matcher);

            matcher = CommonUtils.emailMatcher(sourceText);
            matters.add(matcher);

            matcher = CommonUtils.webUrlMatcher(sourceText);
            matters.add(matcher);

            matcher = CommonUtils.mtnIdMatcher(sourceText);
            matters.add(matcher);

            for (Matcher matterItem : matters) {
                try {
                    // find continues after the previous match; any exception ends this matcher's
                    // loop, keeping the results collected so far.
                    while (matterItem.find()) {
                        boolean isInFoundBounds = false;

                        String textBeforeLink = "";
                        int indexFrom = matterItem.start();
                        int indexEnd = matterItem.end();
                        for (int ii = 0; ii < excluded.size(); ii++) {
                            //Check that found text is not inside already used positions
                            if ((indexFrom >= excluded.get(ii) && indexFrom <= excludedPos.get(ii))
                             || (indexEnd >= excluded.get(ii) && indexEnd <= excludedPos.get(ii)))
                            {
                                isInFoundBounds = true;
                                break;
                            }
                        }

                        if(!isInFoundBounds){
                            //Exception for MTN links
                            if(matterItem.pattern().equals(CommonUtils.mtnIdPattern)) {

                                //linked note title goes before the link
                                final String foundText = matterItem.group();
                                // The ID looked up is the match minus its first four characters,
                                // searched across the whole tree.
                                MyNote noteById = findById(this.getRoot(), foundText.substring(4));
                                if (noteById != null) {
                                    String title = noteById.getShortTitle();
                                    title = title.replaceAll("\\r\\n|\\r|\\n", " ").replaceAll(" +", " ").trim();
                                    // Line breaks and repeated spaces in the linked title are
                                    // collapsed so the entry keeps the one "label\nlink" line
                                    // break. If the note is missing, the entry is only a localized
                                    // error text with no link.
                                    result.add(title + "\n" + matterItem.group());
                                } else result.add(AppContext.get().getResources().getText(R.string.word_error).toString() + ": "
                                        + AppContext.get().getResources().getText(R.string.text_note_link).toString());

                                //prohibit overlay with this range
                                excluded.add(indexFrom);
                                excludedPos.add(indexEnd);
                            }else{

                            // Looks for a label in the up to 100 characters before the link,
                            // starting after any range already used.
                            if (indexFrom > 0) {

                                final int distance = 100;
                                int posFrom = indexFrom - distance;
                                if (posFrom < 0) posFrom = 0;
                                //одним запуском цикла не обойтись
                                for (int attempt = 0; attempt < 1000; attempt++) {

                                    boolean isPositionExists = false;
                                    for (int ii = 0; ii < excluded.size(); ii++) {
                                        if (posFrom >= excluded.get(ii) && posFrom <= excludedPos.get(ii)) {
                                            isPositionExists = true;
                                            posFrom = excludedPos.get(ii) + 1;
                                            if (posFrom > indexFrom) posFrom = indexFrom;
                                        }
                                    }

                                    if (!isPositionExists) break;
                                }
                                if (posFrom > indexFrom) posFrom = indexFrom;
                                if (posFrom < indexFrom) {
                                    String prevStr = sourceText.substring(posFrom, indexFrom);
                                    // Takes the last non-blank piece after splitting on line
                                    // breaks or ". ". Example: "See docs. Home page " gives "Home
                                    // page ". Trailing empty pieces are dropped by split, and a
                                    // blank last piece falls back to the one before.
                                    String[] prewStrMas = prevStr.split("\n|\\. ");
                                    if (prewStrMas.length > 0 && prewStrMas[prewStrMas.length - 1].trim().length() > 0) {
                                        textBeforeLink = prewStrMas[prewStrMas.length - 1];
                                    } else if (prewStrMas.length > 1 && prewStrMas[prewStrMas.length - 2].trim().length() > 0) {
                                        textBeforeLink = prewStrMas[prewStrMas.length - 2];
                                    }
                                }
                            }

                            //Search for nearest in text before found text
                            int cutLen = textBeforeLink.length();
                            // cutLen becomes the distance from where the label text starts,
                            // searching backward, to the link start. Example: a 10-character label
                            // directly before a link at 30 is found at 20, giving 10. If nowhere
                            // found it keeps the label length.
                            if (cutLen > 0 && indexFrom > 0) for (int i = indexFrom - 1; i >= 0; i--) {

                                int curLen = Math.min(i + cutLen, textLen);
                                String newWord = sourceText.substring(i, curLen);
                                if (newWord.equals(textBeforeLink)) {
                                    cutLen = indexFrom - i;
                                    break;
                                }
                            } else cutLen = 0;

                            //create link title
                            if (textBeforeLink.length() > 0) {
                                // A label whose start or whose link's end lies in a used range is
                                // discarded, leaving the bare link.
                                for (int ii = 0; ii < excluded.size(); ii++) {
                                    if ((indexFrom - cutLen >= excluded.get(ii) && indexFrom - cutLen <= excludedPos.get(ii))
                                            || (indexEnd >= excluded.get(ii) && indexEnd <= excludedPos.get(ii))) {
                                        cutLen = 0;
                                        break;
                                    }
                                }
                                if (cutLen > 0) result.add(textBeforeLink + "\n" + matterItem.group());
                                else result.add(matterItem.group());
                            } else result.add(matterItem.group());


                            //prohibit overlay with this range
                            excluded.add(indexFrom - cutLen);
                            // The range recorded just above starts at the label, not the link, so
                            // later matches can't reuse the label text either.
                            excludedPos.add(indexEnd);
                            }
                        }

                    }
                } catch (Exception e) {
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Unlike getParent, a 0 result is wrapped rather than turned into null.
     */
    public MyNote getRoot() {
        return new MyNote(MyNoteGetRootNote(handle));
    }

    //java getters
    public ArrayList<String> getColors() {
        return getMapList("color");
    }

    public boolean hasIcons() {
        return getIcons().size() > 0;
    }
    public ArrayList<String> getIcons() {
        return getMapList("icon");
    }

    /**
     * Returns the first icon only when exactly two are stored and the first is non-empty;
     * otherwise "".
     */
    public String getFirstIcon() {
        String res = "";
        if(hasIcons()){
            ArrayList<String> iconsList = getIcons();
            if(iconsList != null && iconsList.size() == 2 && iconsList.get(0) != null && iconsList.get(0).length()>0)
                res = iconsList.get(0);
        }
        return res;
    }

    //java setter
    public void setReminderCheckDays(int delayDays) {
        MyNoteSetReminderCheckDays(handle, delayDays);
    }

    public void setCodewordOld(String codewordOld) {
        if(codewordOld==null) codewordOld="";
        setMapValue("codewordOld", codewordOld);
    }

    /**
     * Unboxes the Boolean; false removes the "SA" key, which isSecured then reads as not secured.
     */
    public void setSecured(Boolean secured) {
        setMapValue( "SA", secured ? "1" : "");
    }

    /**
     * 0 removes the "SAS" key instead of storing "0".
     */
    public void setSecondarySort(int secondarySort) {
        String secondarySortStr = "";
        if(secondarySort != 0) secondarySortStr = String.valueOf(secondarySort);
        setMapValue("SAS", secondarySortStr);
    }

    public void setColors(ArrayList<String> colors) {
        setMapList("color", colors);
    }

    public void setIcons(ArrayList<String> icons) {
        setMapList( "icon", icons);
    }

    public void setImage(String content) {
        setMapValue("img", content==null ? "" : content);
    }

    public void setImageName(String contentName) {
        setMapValue("imgn", contentName == null ? "" : contentName);
    }

    public void setCodeword(String codeword) {
        if(codeword==null) codeword="";
        setMapValue("codeword", codeword);
    }

    //simple setter

    public void setId(String id) { MyNoteSetId(handle, id); }

    public void setKeyword(String keyword) {
        MyNoteSetKeyword(handle, keyword);
    }

    public void setTitle(String title) {
        MyNoteSetTitle(handle, title);
    }

    public void setValue(String value) {
        MyNoteSetValue(handle, value);
    }

    public void setDate(long date) {
        MyNoteSetDate(handle, date);
    }

    /**
     * Stores milliseconds since the epoch, the value the merge methods compare to decide which
     * body is newer.
     */
    public void setDateToNow() {
        setDate(System.currentTimeMillis());
    }

    public void setSort(int newSort) {
        MyNoteSetSort(handle, newSort);
    }

    public void setReminderDate(long date) {
        MyNoteSetReminderDate(handle, date);
    }

    public void setReminderEnabled(boolean setEnabled) {
        MyNoteSetReminderEnabled(handle, setEnabled);
    }

    public void setFlags(int flags) {
        MyNoteSetFlags(handle, flags);
    }

    public void setTextAsList(Boolean setOn) {
        MyNoteSetTextAsList(handle, setOn);
    }

    public void setFlag13(Boolean setOn) {
        MyNoteSetFlag(handle, 13, setOn);
    }

    public void setFlag14(Boolean setOn) {
        MyNoteSetFlag(handle, 14, setOn);
    }

    public void setReminderPeriod(int reminderPeriod) {
        MyNoteSetReminderPeriod(handle, reminderPeriod);
    }

    public void setReminderDone(long reminderDone) {
        MyNoteSetReminderDone(handle, reminderDone);
    }

    public void setFolderClassic(boolean test) {
        MyNoteSetFolderClassic(handle, test);
    }

    /**
     * A null parent is sent as 0.
     */
    public void setParent(MyNote parent) {

        long parentHandle =  0;
        if(parent != null) parentHandle = parent.handle;
        MyNoteSetParent(handle, parentHandle);
    }

    public void setMap(String map) { MyNoteSetMap(handle, map); }

    public void setReadOnly(boolean setReadOnly) { MyNoteSetReadOnly(handle, setReadOnly); }

    /**
     * Both notes must be non-null, since their handles are read directly.
     */
    public void addChildTop(MyNote childNote) {
        MyNoteAddChildTop(handle, childNote.handle);
    }

    public void addChildBottom(MyNote childNote) {
        MyNoteAddChildBottom(handle, childNote.handle);
    }

    public void addChildAfter(MyNote childNote, MyNote afterChild) {
        MyNoteAddChildAfter(handle, childNote.handle, afterChild.handle);
    }

    public void addChildBefore(MyNote childNote, MyNote beforeChild) {
        MyNoteAddChildBefore(handle, childNote.handle, beforeChild.handle);
    }

    /**
     * Arguments are reordered into the native call's order; returns null when native returns 0.
     */
    public MyNote addNote(String dbid, String titleStr, String valueStr, String keywordStr,
                          int sort, long date, long dateReminder, int reminderCheckDays, int reminderPeriod, int flags, long reminderDone, String mapStr) {
        MyNote mln = null;
        long lHandle = MyNoteAddAll(handle, titleStr, valueStr, keywordStr, mapStr,
                sort, date, dateReminder, reminderCheckDays, reminderPeriod, flags, reminderDone, dbid);
        if(lHandle != 0) mln = new MyNote(lHandle);
        return mln;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (o == this) return true;
        // Subclass instances never equal a MyNote, because the exact classes must match.
        if (o.getClass() != getClass()) return false;

        MyNote rhs = (MyNote) o;
        // Wrappers are equal exactly when they address the same native note, which
        // getChildren().indexOf and parent comparisons in syncBranch depend on.
        return handle == rhs.handle;
    }
}
