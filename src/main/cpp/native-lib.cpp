// native-lib: the note tree behind ru.mitabex.mytreecommon.MyNote (semantics: notes/mynote.md sections 2, 3, 8).
#include <jni.h>
#include <memory>
#include <mutex>
#include <string>
#include <vector>

namespace {

enum Bit { TTS = 0, READ_ONLY = 1, REMINDER = 2, TEXT_AS_LIST = 3, NUMERIC = 4, URL_TITLE = 5, URL_VALUE = 6,
           FOLDER_OPEN = 7, FOLDER_CLASSIC = 8, FOLDER_OPEN_FULL = 9, SORT_FOLDER_FIRST = 10,
           LIST_OF_TASKS = 11, TASK_COMPLETED = 12 };

struct Note {
    jlong self = 0, parent = 0;
    std::vector<jlong> children;
    std::u16string id, title, value, keyword, map;
    jlong date = 0, reminderDate = 0, reminderDone = 0;
    jint sort = 0, reminderCheckDays = 0, reminderPeriod = 0, flags = 0;
};

std::mutex mtx;
// Handle h is slots[h - 1]. Slots are never reused; a freed note leaves a null slot.
std::vector<std::unique_ptr<Note>> slots;

using Lock = std::lock_guard<std::mutex>;

Note* get(jlong h) { return h >= 1 && (size_t)h <= slots.size() ? slots[h - 1].get() : nullptr; }

Note* create() {
    slots.push_back(std::make_unique<Note>());
    slots.back()->self = (jlong)slots.size();
    return slots.back().get();
}

void copyBody(Note* dst, const Note* src) {
    dst->keyword = src->keyword; dst->title = src->title; dst->value = src->value;
    dst->date = src->date; dst->sort = src->sort; dst->reminderDate = src->reminderDate;
    dst->reminderCheckDays = src->reminderCheckDays; dst->reminderPeriod = src->reminderPeriod;
    dst->reminderDone = src->reminderDone; dst->flags = src->flags; dst->map = src->map;
}

void detach(Note* n) {
    if (Note* p = get(n->parent))
        for (auto it = p->children.begin(); it != p->children.end(); ++it)
            if (*it == n->self) { p->children.erase(it); break; }
    n->parent = 0;
}

void appendChild(Note* p, Note* c) { c->parent = p->self; p->children.push_back(c->self); }

bool isAncestorOrSelf(jlong a, jlong x) {
    for (Note* n = get(x); n; n = get(n->parent))
        if (n->self == a) return true;
    return false;
}

enum Where { TOP, AFTER, BEFORE, BOTTOM };

void move(jlong ph, jlong ch, jlong ref, Where where) {
    Lock lock(mtx);
    Note* p = get(ph);
    Note* c = get(ch);
    if (!p || !c || isAncestorOrSelf(ch, ph)) return;
    if ((where == AFTER || where == BEFORE) && ch == ref) return;
    detach(c);
    auto& kids = p->children;
    auto pos = kids.end();
    if (where == TOP) pos = kids.begin();
    else if (where != BOTTOM)
        for (auto it = kids.begin(); it != kids.end(); ++it)
            if (*it == ref) { pos = where == AFTER ? it + 1 : it; break; }
    kids.insert(pos, ch);
    c->parent = ph;
}

jlong copyTree(const Note* src) {
    Note* n = create();
    n->id = src->id;
    copyBody(n, src);
    std::vector<jlong> kids = src->children;
    for (jlong k : kids)
        if (Note* s = get(k)) appendChild(n, get(copyTree(s)));
    return n->self;
}

void freeTree(jlong h) {
    Note* n = get(h);
    if (!n) return;
    for (jlong k : n->children) freeTree(k);
    slots[h - 1].reset();
}

jlong findById(const Note* n, const std::u16string& id) {
    if (n->id == id) return n->self;
    for (jlong k : n->children)
        if (Note* c = get(k))
            if (jlong r = findById(c, id)) return r;
    return 0;
}

std::u16string toU16(JNIEnv* env, jstring s) {
    if (!s) return std::u16string();
    std::u16string r(env->GetStringLength(s), u'\0');
    env->GetStringRegion(s, 0, (jsize)r.size(), reinterpret_cast<jchar*>(&r[0]));
    return r;
}

jstring getStr(JNIEnv* env, jlong h, std::u16string Note::*f) {
    std::u16string s;
    {
        Lock lock(mtx);
        if (Note* n = get(h)) s = n->*f;
    }
    return env->NewString(reinterpret_cast<const jchar*>(s.data()), (jsize)s.size());
}

void setStr(JNIEnv* env, jlong h, std::u16string Note::*f, jstring v) {
    std::u16string s = toU16(env, v);
    Lock lock(mtx);
    if (Note* n = get(h)) n->*f = std::move(s);
}

template <class T> T getNum(jlong h, T Note::*f) {
    Lock lock(mtx);
    Note* n = get(h);
    return n ? n->*f : T();
}

template <class T> void setNum(jlong h, T Note::*f, T v) {
    Lock lock(mtx);
    if (Note* n = get(h)) n->*f = v;
}

jboolean isBit(jlong h, jint bit) {
    Lock lock(mtx);
    Note* n = get(h);
    return n && bit >= 0 && bit < 32 && (((unsigned)n->flags >> bit) & 1u) ? JNI_TRUE : JNI_FALSE;
}

void setBit(jlong h, jint bit, jboolean on) {
    Lock lock(mtx);
    Note* n = get(h);
    if (!n || bit < 0 || bit >= 32) return;
    unsigned f = (unsigned)n->flags, m = 1u << bit;
    n->flags = (jint)(on ? f | m : f & ~m);
}

}  // namespace

#define FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_ru_mitabex_mytreecommon_MyNote_##name

FN(jlong, MyNoteCreate)(JNIEnv*, jobject) { Lock lock(mtx); return create()->self; }

FN(jlong, MyNoteCreateParent)(JNIEnv*, jobject, jlong p) {
    Lock lock(mtx);
    Note* parent = get(p);
    Note* n = create();
    if (p == 0) n->id = u"ROOT";
    if (parent) appendChild(parent, n);
    return n->self;
}

// The copy is built completely before it is attached, so dest may lie inside src.
FN(jlong, MyNoteGetCopyNoteTree)(JNIEnv*, jclass, jlong src, jlong dest) {
    Lock lock(mtx);
    Note* s = get(src);
    if (!s) return 0;
    Note* copy = get(copyTree(s));
    if (Note* d = get(dest)) appendChild(d, copy);
    return copy->self;
}

FN(void, MyNoteAddChildTop)(JNIEnv*, jobject, jlong p, jlong c) { move(p, c, 0, TOP); }
FN(void, MyNoteAddChildAfter)(JNIEnv*, jobject, jlong p, jlong c, jlong ref) { move(p, c, ref, AFTER); }
FN(void, MyNoteAddChildBefore)(JNIEnv*, jobject, jlong p, jlong c, jlong ref) { move(p, c, ref, BEFORE); }
FN(void, MyNoteAddChildBottom)(JNIEnv*, jobject, jlong p, jlong c) { move(p, c, 0, BOTTOM); }
FN(jlong, MyNoteGetParent)(JNIEnv*, jobject, jlong h) { return getNum(h, &Note::parent); }
FN(void, MyNoteInit)(JNIEnv*, jclass, jobject) {}

FN(jstring, MyNoteGetId)(JNIEnv* env, jobject, jlong h) { return getStr(env, h, &Note::id); }
FN(void, MyNoteSetId)(JNIEnv* env, jobject, jlong h, jstring v) { setStr(env, h, &Note::id, v); }
FN(jstring, MyNoteGetKeyword)(JNIEnv* env, jobject, jlong h) { return getStr(env, h, &Note::keyword); }
FN(void, MyNoteSetKeyword)(JNIEnv* env, jobject, jlong h, jstring v) { setStr(env, h, &Note::keyword, v); }
FN(jstring, MyNoteGetTile)(JNIEnv* env, jobject, jlong h) { return getStr(env, h, &Note::title); }
FN(void, MyNoteSetTitle)(JNIEnv* env, jobject, jlong h, jstring v) { setStr(env, h, &Note::title, v); }
FN(jstring, MyNoteGetValue)(JNIEnv* env, jobject, jlong h) { return getStr(env, h, &Note::value); }
FN(void, MyNoteSetValue)(JNIEnv* env, jobject, jlong h, jstring v) { setStr(env, h, &Note::value, v); }
FN(jstring, MyNoteGetMap)(JNIEnv* env, jobject, jlong h) { return getStr(env, h, &Note::map); }
FN(void, MyNoteSetMap)(JNIEnv* env, jobject, jlong h, jstring v) { setStr(env, h, &Note::map, v); }

FN(jlong, MyNoteGetDate)(JNIEnv*, jobject, jlong h) { return getNum(h, &Note::date); }
FN(void, MyNoteSetDate)(JNIEnv*, jobject, jlong h, jlong v) { setNum(h, &Note::date, v); }
FN(jint, MyNoteGetSort)(JNIEnv*, jobject, jlong h) { return getNum(h, &Note::sort); }
FN(void, MyNoteSetSort)(JNIEnv*, jobject, jlong h, jint v) { setNum(h, &Note::sort, v); }
FN(jlong, MyNoteGetReminderDate)(JNIEnv*, jobject, jlong h) { return getNum(h, &Note::reminderDate); }
FN(void, MyNoteSetReminderDate)(JNIEnv*, jobject, jlong h, jlong v) { setNum(h, &Note::reminderDate, v); }
FN(jint, MyNoteGetReminderCheckDays)(JNIEnv*, jobject, jlong h) { return getNum(h, &Note::reminderCheckDays); }
FN(void, MyNoteSetReminderCheckDays)(JNIEnv*, jobject, jlong h, jint v) { setNum(h, &Note::reminderCheckDays, v); }
FN(jint, MyNoteGetReminderPeriod)(JNIEnv*, jobject, jlong h) { return getNum(h, &Note::reminderPeriod); }
FN(void, MyNoteSetReminderPeriod)(JNIEnv*, jobject, jlong h, jint v) { setNum(h, &Note::reminderPeriod, v); }
FN(jlong, MyNoteGetReminderDone)(JNIEnv*, jobject, jlong h) { return getNum(h, &Note::reminderDone); }
FN(void, MyNoteSetReminderDone)(JNIEnv*, jobject, jlong h, jlong v) { setNum(h, &Note::reminderDone, v); }
FN(jint, MyNoteGetFlags)(JNIEnv*, jobject, jlong h) { return getNum(h, &Note::flags); }
FN(void, MyNoteSetFlags)(JNIEnv*, jobject, jlong h, jint v) { setNum(h, &Note::flags, v); }

FN(jboolean, MyNoteIsSetFlag)(JNIEnv*, jobject, jlong h, jint pos) { return isBit(h, pos); }
FN(void, MyNoteSetFlag)(JNIEnv*, jobject, jlong h, jint pos, jboolean on) { setBit(h, pos, on); }
FN(jboolean, MyNoteIsReminderEnabled)(JNIEnv*, jobject, jlong h) { return isBit(h, REMINDER); }
FN(void, MyNoteSetReminderEnabled)(JNIEnv*, jobject, jlong h, jboolean on) { setBit(h, REMINDER, on); }
FN(jboolean, MyNoteIsReadOnly)(JNIEnv*, jobject, jlong h) { return isBit(h, READ_ONLY); }
FN(void, MyNoteSetReadOnly)(JNIEnv*, jobject, jlong h, jboolean on) { setBit(h, READ_ONLY, on); }
FN(jboolean, MyNoteIsUrl)(JNIEnv*, jobject, jlong h) {
    return (getNum(h, &Note::flags) & ((1 << URL_TITLE) | (1 << URL_VALUE))) != 0;
}
FN(jboolean, MyNoteIsUrlTitle)(JNIEnv*, jobject, jlong h) { return isBit(h, URL_TITLE); }
FN(void, MyNoteSetUrlTitle)(JNIEnv*, jobject, jlong h, jboolean on) { setBit(h, URL_TITLE, on); }
FN(jboolean, MyNoteIsUrlValue)(JNIEnv*, jobject, jlong h) { return isBit(h, URL_VALUE); }
FN(void, MyNoteSetUrlValue)(JNIEnv*, jobject, jlong h, jboolean on) { setBit(h, URL_VALUE, on); }
FN(jboolean, MyNoteIsTextAsList)(JNIEnv*, jobject, jlong h) { return isBit(h, TEXT_AS_LIST); }
FN(void, MyNoteSetTextAsList)(JNIEnv*, jobject, jlong h, jboolean on) { setBit(h, TEXT_AS_LIST, on); }
FN(jboolean, MyNoteIsNumericValues)(JNIEnv*, jobject, jlong h) { return isBit(h, NUMERIC); }
FN(jboolean, MyNoteIsTextToSpeech)(JNIEnv*, jobject, jlong h) { return isBit(h, TTS); }
FN(jboolean, MyNoteIsFolderClassic)(JNIEnv*, jobject, jlong h) { return isBit(h, FOLDER_CLASSIC); }
FN(void, MyNoteSetFolderClassic)(JNIEnv*, jobject, jlong h, jboolean on) { setBit(h, FOLDER_CLASSIC, on); }
FN(jboolean, MyNoteIsSortFolderFirst)(JNIEnv*, jobject, jlong h) { return isBit(h, SORT_FOLDER_FIRST); }
FN(jboolean, MyNoteIsFolderListOfTasks)(JNIEnv*, jobject, jlong h) { return isBit(h, LIST_OF_TASKS); }
FN(jboolean, MyNoteIsTaskCompleted)(JNIEnv*, jobject, jlong h) { return isBit(h, TASK_COMPLETED); }

FN(jboolean, MyNoteIsFlagFolderOpen)(JNIEnv*, jobject, jlong h, jboolean full) {
    return isBit(h, full ? FOLDER_OPEN_FULL : FOLDER_OPEN);
}

// Opening sets the bit of the given mode; closing clears both modes.
FN(void, MyNoteSetFlagFolderOpen)(JNIEnv*, jobject, jlong h, jboolean full, jboolean open) {
    if (open) { setBit(h, full ? FOLDER_OPEN_FULL : FOLDER_OPEN, JNI_TRUE); return; }
    Lock lock(mtx);
    if (Note* n = get(h)) n->flags &= ~((1 << FOLDER_OPEN) | (1 << FOLDER_OPEN_FULL));
}

FN(void, MyNoteSetParent)(JNIEnv*, jobject, jlong h, jlong p) {
    Lock lock(mtx);
    Note* n = get(h);
    Note* parent = get(p);
    if (!n || (parent && isAncestorOrSelf(h, p))) return;
    detach(n);
    if (parent) appendChild(parent, n);
}

FN(jlong, MyNoteGetChildSize)(JNIEnv*, jobject, jlong h) {
    Lock lock(mtx);
    Note* n = get(h);
    return n ? (jlong)n->children.size() : 0;
}

FN(jlongArray, MyNoteGetChild)(JNIEnv* env, jobject, jlong h) {
    std::vector<jlong> kids;
    {
        Lock lock(mtx);
        if (Note* n = get(h)) kids = n->children;
    }
    jlongArray arr = env->NewLongArray((jsize)kids.size());
    if (arr && !kids.empty()) env->SetLongArrayRegion(arr, 0, (jsize)kids.size(), kids.data());
    return arr;
}

FN(jlong, MyNoteAddAll)(JNIEnv* env, jobject, jlong p, jstring title, jstring value, jstring keyword, jstring map,
                        jint sort, jlong date, jlong reminderDate, jint reminderCheckDays, jint reminderPeriod,
                        jint flags, jlong reminderDone, jstring id) {
    std::u16string t = toU16(env, title), v = toU16(env, value), k = toU16(env, keyword), m = toU16(env, map),
                   i = toU16(env, id);
    Lock lock(mtx);
    Note* parent = get(p);
    if (!parent) return 0;
    Note* n = create();
    n->id = i; n->title = t; n->value = v; n->keyword = k; n->map = m;
    n->sort = sort; n->date = date; n->reminderDate = reminderDate; n->reminderCheckDays = reminderCheckDays;
    n->reminderPeriod = reminderPeriod; n->flags = flags; n->reminderDone = reminderDone;
    appendChild(parent, n);
    return n->self;
}

FN(jint, MyNoteGetLevel)(JNIEnv*, jobject, jlong h) {
    Lock lock(mtx);
    jint level = 0;
    Note* n = get(h);
    for (n = n ? get(n->parent) : nullptr; n; n = get(n->parent)) ++level;
    return level;
}

FN(jlong, MyNoteGetRootNote)(JNIEnv*, jobject, jlong h) {
    Lock lock(mtx);
    Note* n = get(h);
    if (!n) return 0;
    while (Note* p = get(n->parent)) n = p;
    return n->self;
}

// Frees only h; its children stay alive as detached notes.
FN(void, MyNoteDeleteNote)(JNIEnv*, jobject, jlong h) {
    Lock lock(mtx);
    Note* n = get(h);
    if (!n) return;
    detach(n);
    for (jlong k : n->children)
        if (Note* c = get(k)) c->parent = 0;
    slots[h - 1].reset();
}

FN(jlong, MyNoteFindById)(JNIEnv* env, jclass, jlong h, jstring id) {
    if (!id) return 0;
    std::u16string s = toU16(env, id);
    Lock lock(mtx);
    Note* n = get(h);
    return n ? findById(n, s) : 0;
}

FN(jlong, MyNoteGetNoteCopy)(JNIEnv*, jclass, jlong h) {
    Lock lock(mtx);
    Note* src = get(h);
    if (!src) return 0;
    Note* n = create();
    n->id = src->id;
    copyBody(n, src);
    return n->self;
}

FN(void, MyNoteRestoreNoteCopy)(JNIEnv*, jclass, jlong h, jlong c) {
    Lock lock(mtx);
    Note* n = get(h);
    Note* copy = get(c);
    if (n && copy && n != copy) copyBody(n, copy);
}

FN(void, MyNoteDeleteNoteAndChild)(JNIEnv*, jclass, jlong h) {
    Lock lock(mtx);
    Note* n = get(h);
    if (!n) return;
    detach(n);
    freeTree(h);
}
