/*
 * Reads and writes the note tree as an XML database, optionally encrypted, both in the app's
 * private files and in shared storage folders. Loading reads the whole stream into one string and
 * decrypts it when it does not start with an XML declaration. It then parses the text into a DOM,
 * checks the version on the DB header and walks the T elements recursively into MyNote children.
 * Saving does the reverse: it serializes the tree in memory as T elements inside a DB element,
 * optionally encrypts the text, and writes it to the stream. The counters, the last database date
 * and the save-date switch are static, so all instances share them.
 */
package ru.mitabex.mytreecommon;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Xml;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import ru.mitabex.mytreecommon.notes.NoteRecord;
import ru.mitabex.mytreecommon.view.TreeListItem;
import ru.mitabex.mytreecommon.util.StoragePaths;
import ru.mitabex.mytreecommon.sorting.ReverseNameComparator;

public class NoteStorage {
    /**
     * getInstance creates this lazily with no Context. setContext must be called on it before any
     * method that opens app files, shows a toast or checks permissions.
     */
    private static NoteStorage instance = null;
    /**
     * Number of notes written by the last saveNotes call. It is reset at the start of each
     * serialization, then incremented once per child T element, plus one for a root whose id is
     * not ROOT.
     */
    private static int serializedCount = 0;
    /**
     * Number of notes added by the last loadNotes call. It is reset at the start of the load, and
     * a merge into an existing ROOT note is not counted.
     */
    private static int importedCount = 0;
    public static boolean isDebug = false;
    public static long databaseDate = 0; // Date of loaded or saved database
    public static int lastVersion = 0;
    public static Boolean keepSaveDate = false; // Don't automatically set the date to the database when saving
    /**
     * The settings are fetched once, when the instance is built. readNotes consults them for every
     * note it adds.
     */
    private final TreeListItem features = MyTreeApp.getSettings();
    // XML Document -------------------------------------------------------------------------------
    private Document document = null;

    // Constructor --------------------------------------------------------------------------------
    private NoteStorage() {
    }

    /**
     * Builds a separate instance with its own Context. The static counters and dates are still
     * shared with the singleton.
     */
    public NoteStorage(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two threads can't each build an instance on first use.
     */
    public static synchronized NoteStorage getInstance() {
        if (instance == null) {
            instance = new NoteStorage();
        }
        return instance;
    }

    // Read -------------------------------------------------------------------------------------
    private void readNotes(NodeList nodeList, MyNote note, int version) {
        // Walks one level of DOM siblings. Only T elements become notes. Any other element with
        // children is descended into with the same parent, which is how the DB wrapper's T
        // children reach the target note.
        for (int i = 0; i < nodeList.getLength(); i++) {
            // Get next node in a list.
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // Element names are compared ignoring case, so both t and T are read as notes.
                if (node.getNodeName().equalsIgnoreCase("T")) {
                    // If node name is "T" - this is tree item:
                    MyNote loadNote = null;
                    // A T element without attributes leaves loadNote null, so neither it nor
                    // anything nested inside it is read.
                    if (node.hasAttributes()) {
                        // initialize values with empty or null:
                        String id = "";
                        String title = "";
                        String keyword = "";
                        String value = "";
                        int sort = 0;
                        long date = 0;
                        String map = "";
                        int flags = 0;
                        // Reminders:
                        long reminderDate = 0;
                        int reminderCheckDays = 0;
                        int reminderPeriod = 0;
                        long remidnerDone = 0;

                        // Attributes are matched by name ignoring case, and unknown names are
                        // skipped. A number that fails to parse falls back to 0, as does a missing
                        // attribute.
                        NamedNodeMap nodeMap = node.getAttributes();
                        for (int j = 0; j < nodeMap.getLength(); j++) {
                            Node tempNode = nodeMap.item(j);
                            if (tempNode.getNodeName().equalsIgnoreCase("id")) {
                                id = tempNode.getNodeValue();
                            }
                            if (tempNode.getNodeName().equalsIgnoreCase("title")) {
                                title = tempNode.getNodeValue();
                            }
                            if (tempNode.getNodeName().equalsIgnoreCase("value")) {
                                value = tempNode.getNodeValue();
                            }
                            if (tempNode.getNodeName().equalsIgnoreCase("keyword")) {
                                keyword = tempNode.getNodeValue();
                            }
                            if (tempNode.getNodeName().equalsIgnoreCase("sort")) {
                                try {
                                    sort = Integer.parseInt(tempNode.getNodeValue());
                                } catch (NumberFormatException e) {
                                    sort = 0;
                                }
                            }
                            if (tempNode.getNodeName().equalsIgnoreCase("date")) {
                                try {
                                    date = Long.parseLong(tempNode.getNodeValue());
                                } catch (NumberFormatException e) {
                                    date = 0;
                                }
                            }
                            if (tempNode.getNodeName().equalsIgnoreCase("reminderDate")) {
                                try {
                                    reminderDate = Long.parseLong(tempNode.getNodeValue());
                                } catch (NumberFormatException e) {
                                    reminderDate = 0;
                                }
                            }
                            if (tempNode.getNodeName().equalsIgnoreCase("reminderCheckDays")) {
                                try {
                                    reminderCheckDays = Integer.parseInt(tempNode.getNodeValue());
                                } catch (NumberFormatException e) {
                                    reminderCheckDays = 0;
                                }
                            }
                            if (tempNode.getNodeName().equalsIgnoreCase("reminderPeriod")) {
                                try {
                                    reminderPeriod = Integer.parseInt(tempNode.getNodeValue());
                                } catch (NumberFormatException e) {
                                    reminderPeriod = 0;
                                }
                            }
                            if (tempNode.getNodeName().equalsIgnoreCase("reminderDone")) {
                                try {
                                    remidnerDone = Long.parseLong(tempNode.getNodeValue());
                                } catch (NumberFormatException e) {
                                    remidnerDone = 0;
                                }
                            }
                            if (tempNode.getNodeName().equalsIgnoreCase("flags")) {
                                try {
                                    flags = Integer.parseInt(tempNode.getNodeValue());
                                } catch (NumberFormatException e) {
                                    flags = 0;
                                }
                            }
                            if (tempNode.getNodeName().equalsIgnoreCase("textToSpeech")) { // Import: legacy tag
                                // Attribute order matters here. If flags comes before
                                // textToSpeech, the flags value wins. If textToSpeech comes first,
                                // flags overwrites it afterwards.
                                if (flags == 0) { // flags not set from prev phase
                                    try {
                                        flags = Integer.parseInt(tempNode.getNodeValue());
                                    } catch (NumberFormatException e) {
                                        flags = 0;
                                    }
                                }
                            }
                            if (tempNode.getNodeName().equalsIgnoreCase("map")) {
                                map = tempNode.getNodeValue();
                            }
                        }
                        // A new node will be created only if a parent exists.
                        if (note != null) {
                            // If a version of database is less than "5" the id is a node number.
                            if ((version < 5)) {
                                // This is a number of note.
                                if (id.equals("0")) {
                                    // Only the old number 0 maps to ROOT. Every other old number
                                    // is dropped and replaced with a freshly created id.
                                    id = "ROOT";
                                } else {
                                    // Create new id dynamically.
                                    id = MyNote.createId();
                                }
                            }
                            // This also covers a T element with no id attribute at all, since id
                            // starts out empty.
                            if (id.isEmpty()) {
                                // Empty id is replaced with a new generated id.
                                id = MyNote.createId();
                            }
                            // The merge happens only when both the target note and the element
                            // have the id ROOT. Only keyword, sort, date, map and flags are
                            // copied; the element's title, value and reminder attributes are not
                            // applied.
                            if (note.getId() != null && note.getId().equals("ROOT") && id.equals("ROOT")) {
                                // Update root note instead of replace:
                                note.setKeyword(keyword);
                                note.setSort(sort);
                                note.setDate(date);
                                note.setMap(map);
                                note.setFlags(flags);
                                // Children of the root item are read into the root note itself.
                                loadNote = note;
                            } else {
                                // Add new item to a collection.
                                importedCount++;
                                // The flags argument gains bit 8 (0x100) when three things hold:
                                // the element has child nodes, classic folders are enabled in the
                                // settings, and the bit is not already set. For example, flags 5
                                // becomes 261, while flags 261 stays 261.
                                loadNote = note.addNote(
                                        id
                                        , title
                                        , value
                                        , keyword
                                        , sort
                                        , date
                                        , reminderDate
                                        , reminderCheckDays
                                        , reminderPeriod
                                        , (node.hasChildNodes()) && (features.isClassicFoldersEnabled()) && (((flags >> 8) & 1) != 1)
                                        ? (flags | 0x100) : flags, remidnerDone, map);
                                if (version < 6) { // Older databases: update flags of URL notes
                                    loadNote.updateUrlFlags();
                                }
                            }
                        }
                    }
                    // Recursion continues under the note just created or merged, so the XML
                    // nesting becomes the parent-child structure.
                    if (node.hasChildNodes() && loadNote != null) {
                        // Create subitems for loaded node (recursion).
                        readNotes(node.getChildNodes(), loadNote, version);
                    }
                } else if (node.hasChildNodes()) {
                    // Keep a parent value because inside node exists other views.
                    readNotes(node.getChildNodes(), note, version);
                }
            }
        }
    }
    // Write -----------------------------------------------------------------------------------

    /**
     * Recursive method for write every note to database file. A note that can't be written stops
     * the whole writing.
     */
    private void writeNotes(MyNote parentNote, XmlSerializer serializer) throws IOException {
        // Writes each child as a T element and recurses into that child's children before closing
        // its tag, so the nesting in the file mirrors the tree. The caller writes the parent
        // itself.
        ArrayList<MyNote> collection = parentNote.getChildren();
        for (MyNote note : collection) {
            // XML encoding setting and database writing.
            try {
                // Create new tag.
                serializedCount++;
                serializer.startTag(null, "T");
                // Every note gets an id and a date. The other attributes are omitted when empty or
                // zero, and readNotes turns those omissions back into empty strings or 0.
                serializer.attribute(null, "id", note.getId());
                // Save date always:
                serializer.attribute(null, "date", String.valueOf(note.getDate()));
                // Save complex data types:
                if (!note.getTile().isEmpty()) {
                    serializer.attribute(null, "title", note.getTile());
                }
                if (!note.getValue().isEmpty()) {
                    serializer.attribute(null, "value", note.getValue());
                }
                if (!note.getKeyword().isEmpty()) {
                    serializer.attribute(null, "keyword", note.getKeyword());
                }
                if (note.hasSort()) {
                    serializer.attribute(null, "sort", String.valueOf(note.getSort()));
                }
                // Reminders:
                if (note.hasReminderDate()) {
                    serializer.attribute(null, "reminderDate", String.valueOf(note.getReminderDate()));
                }
                // Only positive reminder counts are written, so any other value reads back as 0.
                if (note.getReminderCheckDays() > 0) {
                    serializer.attribute(null, "reminderCheckDays", String.valueOf(note.getReminderCheckDays()));
                }
                if (note.getReminderPeriod() > 0) {
                    serializer.attribute(null, "reminderPeriod", String.valueOf(note.getReminderPeriod()));
                }
                if (note.getReminderDone() != 0) {
                    serializer.attribute(null, "reminderDone", String.valueOf(note.getReminderDone()));
                }
                // Save primitive data types:
                if (note.getFlags() > 0) {
                    serializer.attribute(null, "flags", String.valueOf(note.getFlags()));
                }
                if (!note.getMap().isEmpty()) {
                    serializer.attribute(null, "map", note.getMap());
                }
                // Parent not saved - the parent is defined by nesting of tags.
                // Check this object for sub nodes. If exists this method will call itself.
                if (note.getChildCount() > 0) {
                    // The recursion depth equals the depth of the tree.
                    writeNotes(note, serializer);
                }
                serializer.endTag(null, "T");
            } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                e.printStackTrace();
                // Rethrowing ends the loop and passes the failure to saveNotes, which wraps it in
                // an IOException.
                throw e;
            }
        }
    }

    /**
     * Reflects the most recent saveNotes call on any instance.
     */
    public static int getSerializedCount() {
        return serializedCount;
    }

    public static int getImportedCount() {
        return importedCount;
    }

    /**
     * Copies the source file byte for byte into a new temporary*.tmp file in the visible storage
     * folder and returns its path. Returns an empty string when the source is missing, the
     * temporary file can't be created, or the copy fails.
     */
    public String copyToTempFile(String source) {
        // Remember: input from external source, output to internal folder:
        File sourceFile = new File(source);
        if (!sourceFile.exists()) {
            // File is not exists, wrong input
            return "";
        } else {
            File tempFolder = new File(StoragePaths.getVisiblePath());
            File tempFile = null;
            try {
                // createTempFile picks a unique name in tempFolder, so repeated copies don't
                // overwrite each other.
                tempFile = File.createTempFile("temporary", ".tmp", tempFolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (tempFile == null) {
                // error!
                return "";
            }
            try (InputStream in = new FileInputStream(sourceFile);
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at the end of the stream. Each pass copies up to 1024 bytes.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A part copied is no copy.
                tempFile.delete();
                return "";
            }
            return tempFile.getPath();
        }
    }

    /**
     * Fills note from the stream in five stages and returns the LoadResult of the first stage that
     * fails. The decrypt flag does not decide whether decryption happens, only which pending value
     * derives the key: CommonUtils.pendingHint when true, CommonUtils.pendingText when false.
     * Plain XML is never decrypted.
     */
    public LoadResult loadNotes(final MyNote note, InputStream inputStream, boolean decrypt) {
        // A null-state note is refused before anything is read.
        if (note.isNull()) {
            return LoadResult.FILE_NOT_FOUND;
        }
        // Reset before reading so the count covers this load only.
        importedCount = 0;
        // Database to open.
        LoadResult result = LoadResult.OK;
        // Read file text content (contents are loaded into memory):
        StringBuilder fileText = new StringBuilder();
        // The reader uses the platform default charset, and readLine drops line terminators, so
        // the lines are joined with nothing in between.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                fileText.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = LoadResult.ERROR;
        }
        // Stage 1. Read file from disk:
        if (result != LoadResult.OK) {
            return result;
        }
        // Stage 2. Detect encrypted content and get decrypted source (ready for import):
        String plainSource;
        // Content counts as plain only when it begins exactly with the XML declaration. Anything
        // else, including leading whitespace, goes down the decryption path.
        if (fileText.toString().startsWith("<?xml")) {
            // Plain file (not encrypted), parse!
            plainSource = fileText.toString();
        } else {
            // Encrypted file. Decryption required:
            try {
                if (decrypt) {
                    plainSource = MyTreeApp.getCipher().decrypt(fileText.toString(), MyTreeApp.getCipher().deriveKey(CommonUtils.pendingHint).getEncoded());
                } else {
                    plainSource = MyTreeApp.getCipher().decrypt(fileText.toString(), MyTreeApp.getCipher().deriveKey(CommonUtils.pendingText).getEncoded());
                }
                // An empty decryption result is treated as a wrong password rather than as an
                // error.
                if (plainSource.length() <= 0) {
                    result = LoadResult.WRONG_PASSWORD;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = LoadResult.DECRYPT_ERROR;
                plainSource = "";
            }
        }
        if (result != LoadResult.OK) {
            return result;
        }
        // Stage 3. Get XML-Document from source text:
        try {
            InputSource is = new InputSource(new StringReader(plainSource));
            // A new DocumentBuilder is created for each load. The field holds the DOM only until
            // this method ends.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = LoadResult.FILE_NOT_FOUND;
        } catch (ParserConfigurationException | SAXException e) {
            e.printStackTrace();
            result = LoadResult.DATABASE_CORRUPTED;
        } catch (IOException e) {
            e.printStackTrace();
            result = LoadResult.ERROR;
        }
        if (result != LoadResult.OK) {
            return result;
        }
        // Stage 4. Parse XML-Document:
        // Checking root tags.
        int version = 0; // Database version, "0" - error
        long date = 0;
        boolean databaseOK = true;
        if (document != null && document.hasChildNodes()) {
            // Only the first child of the document is checked. Unless it is an element named DB
            // (ignoring case), the content is treated as corrupted.
            final Node rootNode = document.getChildNodes().item(0);
            // Find database header:
            if (rootNode.getNodeType() == Node.ELEMENT_NODE && rootNode.getNodeName().equalsIgnoreCase("DB")) {
                // Read database attributes (version and date only):
                if (rootNode.hasAttributes()) {
                    NamedNodeMap nodeMap = rootNode.getAttributes();
                    for (int j = 0; j < nodeMap.getLength(); j++) {
                        Node tempNode = nodeMap.item(j);
                        // A missing or unparsable ver leaves version at 0, which marks the
                        // database as corrupted below.
                        if (tempNode.getNodeName().equalsIgnoreCase("ver")) {
                            try {
                                version = Integer.parseInt(tempNode.getNodeValue());
                            } catch (NumberFormatException e) {
                                version = 0;
                            }
                        }
                        if (tempNode.getNodeName().equalsIgnoreCase("date")) {
                            try {
                                date = Long.parseLong(tempNode.getNodeValue());
                            } catch (NumberFormatException e) {
                                date = 0;
                            }
                        }
                    }
                }
            } else {
                // Error, bad content of database.
                databaseOK = false;
            }
        } else {
            // Error, bad content of database.
            databaseOK = false;
        }
        // Parsing content:
        int latestVersion = Integer.parseInt("8");
        // For example, ver 8 passes, ver 0 or a failed parse gives DATABASE_CORRUPTED, and ver 9
        // gives DATABASE_VERSION_NEWER. 8 is also the version saveNotes writes.
        if (!databaseOK || version <= 0) {
            result = LoadResult.DATABASE_CORRUPTED;
        } else if (latestVersion < version) {
            // Database from future.
            result = LoadResult.DATABASE_VERSION_NEWER;
        }
        // Stage 5. Read XML-Document into notes:
        if (result == LoadResult.OK && document != null && document.hasChildNodes()) { // Checking root tags.
            // Read a database from file:
            readNotes(document.getChildNodes(), note, version);
        } else {
            // Root object is null or not contains sub nodes:
            MyNote firstItem = new MyNote();
            // When the header check fails, a single new empty MyNote is appended to note, and the
            // failure result is still returned.
            note.addChildBottom(firstItem);
        }
        // The DOM is released so it does not stay in memory between loads.
        document = null;
        // Ok, database is loaded:
        if (result == LoadResult.OK) {
            // Remember date of opened database for Import or Export:
            databaseDate = date;
        }
        return result;
    }

    /**
     * Loads with decrypt set to true, so an encrypted file is decrypted with the key derived from
     * CommonUtils.pendingHint.
     */
    public LoadResult loadNotes(final MyNote note, String filePath) {
        File fileToOpen = new File(filePath);
        if (!fileToOpen.exists()) {
            return LoadResult.FILE_NOT_FOUND;
        }
        // A file of 56 bytes or less is not a valid database:
        if (fileToOpen.length() <= 56L) {
            return LoadResult.DATABASE_CORRUPTED;
        }
        LoadResult result;
        //Start parsing, open xml file.
        FileInputStream instream;
        try {
            instream = new FileInputStream(fileToOpen);
            result = loadNotes(note, instream, true);
            instream.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = LoadResult.ERROR;
        }
        return result;
    }

    /**
     * Makes the same existence and size checks as the two-argument version, but lets the caller
     * choose which pending value derives the decryption key.
     */
    public LoadResult loadNotes(final MyNote note, String filePath, boolean decrypt) {
        File fileToOpen = new File(filePath);
        if (!fileToOpen.exists()) {
            return LoadResult.FILE_NOT_FOUND;
        }
        // A file of 56 bytes or less is not a valid database:
        if (fileToOpen.length() <= 56L) {
            return LoadResult.DATABASE_CORRUPTED;
        }
        LoadResult result;
        //Start parsing, open xml file.
        FileInputStream instream;
        try {
            instream = new FileInputStream(fileToOpen);
            result = loadNotes(note, instream, decrypt);
            instream.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = LoadResult.ERROR;
        }
        return result;
    }

    /**
     * This is one way to set context in Singleton.
     */
    public synchronized void setContext(Context context) {
        this.context = context;
    }

    /**
     * Null on the singleton until setContext is called. saveDatabase, loadDatabase,
     * saveNotesToStorage, ensureFolders and hasEncryptedDatabase all need it.
     */
    private Context context;

    /**
     * Walks the tree depth first. Every note with an empty id gets a fresh one, and every note
     * with date 0 gets the current time. Notes that already have both are left untouched.
     */
    public void normalizeNote(MyNote note) {
        // Make base checking of tree.
        // Every node must have unique id.
        if (note.getId().isEmpty()) {
            note.setId(MyNote.createId());
        }
        // Every node must have date
        if (note.getDate() == 0) {
            note.setDateToNow();
        }
        ArrayList<MyNote> collection = note.getChildren();
        for (MyNote childNote : collection) {
            normalizeNote(childNote);
        }
    }

    /**
     * This method only serialize, it does not save file. Throws when the tree can't be serialized
     * or written.
     */
    public void saveNotes(final MyNote note, final OutputStream outputStream, byte[] cryptoKey, long date) throws IOException {
        // Reset before serialization so the count reflects this save only.
        serializedCount = 0;
        // XML Serializer with ready TAG, ATTRIBUTE, DOCUMENT methods:
        // Serialization of a XML File.
        XmlSerializer serializer;
        // The whole XML is built in memory first. Encryption can then work on the complete text,
        // and nothing reaches outputStream when serialization fails.
        ByteArrayOutputStream outputText = new ByteArrayOutputStream();
        try {
            serializer = Xml.newSerializer();
            serializer.setOutput(outputText, "UTF-8");
            // Writes an XML declaration with UTF-8 encoding and standalone set to true.
            serializer.startDocument(null, true);
            // Set this to true if the serializer should use spaces and newlines for whitespace to beautify the output.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            // Create the root node - DB.
            serializer.startTag(null, "DB");
            // 8 is also the latest version loadNotes accepts, so changing one means changing the
            // other.
            serializer.attribute(null, "ver", "8");
            // Use the same date of saving for whole DB:
            serializer.attribute(null, "date", String.valueOf(date));
            // ROOT NODE BEGIN:
            serializer.startTag(null, "T");
            // The root T element always carries id, date and title, even when the title is empty.
            // Its sort is written only when positive.
            serializer.attribute(null, "id", note.getId());
            serializer.attribute(null, "date", String.valueOf(note.getDate()));
            serializer.attribute(null, "title", note.getTile());
            if (!note.getValue().isEmpty()) {
                serializer.attribute(null, "value", note.getValue());
            }
            if (!note.getKeyword().isEmpty()) {
                serializer.attribute(null, "keyword", note.getKeyword());
            }
            if (note.getSort() > 0) {
                serializer.attribute(null, "sort", String.valueOf(note.getSort()));
            }
            if (!note.getMap().isEmpty()) {
                serializer.attribute(null, "map", note.getMap());
            }
            if (note.getFlags() > 0) {
                serializer.attribute(null, "flags", String.valueOf(note.getFlags()));
            }
            // A root with the id ROOT is not counted and gets no reminder attributes; any other
            // root is counted and keeps its reminders. For a tree with 3 descendant notes,
            // serializedCount ends at 3 under a ROOT root and at 4 otherwise.
            if (!note.getId().equalsIgnoreCase("ROOT")) {
                serializedCount++;
                // Reminder is not for root, for other nodes save this data:
                if (note.hasReminderDate()) {
                    serializer.attribute(null, "reminderDate", String.valueOf(note.getReminderDate()));
                }
                if (note.getReminderCheckDays() > 0) {
                    serializer.attribute(null, "reminderCheckDays", String.valueOf(note.getReminderCheckDays()));
                }
                if (note.getReminderPeriod() > 0) {
                    serializer.attribute(null, "reminderPeriod", String.valueOf(note.getReminderPeriod()));
                }
                if (note.getReminderDone() != 0) {
                    serializer.attribute(null, "reminderDone", String.valueOf(note.getReminderDone()));
                }
            }
            // Begin create a collection of nodes:
            writeNotes(note, serializer);
            // ROOT NODE END:
            serializer.endTag(null, "T");
            // Completed save database.
            serializer.endTag(null, "DB");
            serializer.endDocument();
            serializer.flush();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            e.printStackTrace();
            // A serializer failure of any of these three types reaches the caller as a single
            // IOException.
            throw new IOException(e);
        }
        String fileText;
        // A null key writes plain XML. Any other key passes the text to the app cipher, and the
        // encrypted text is written instead.
        if (cryptoKey == null) {
            fileText = outputText.toString();
        } else {
            fileText = MyTreeApp.getCipher().encrypt(outputText.toString(), cryptoKey);
        }
        // Write out filter results by OutputStream:
        OutputStreamWriter myOutWriter = new OutputStreamWriter(outputStream);
        try {
            // The OutputStreamWriter uses the platform default charset. Closing the writer also
            // closes outputStream.
            myOutWriter.write(fileText);
            myOutWriter.flush();
            myOutWriter.close();
            // databaseDate changes only after a successful write, and only when keepSaveDate is
            // false.
            if (!keepSaveDate) {
                // Remember the date of the last saving:
                databaseDate = date;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Writes the tree to filename in the folder chosen by location, using saveNotes to serialize
     * it. The caller is not told about failures; the only feedback is a toast when a known storage
     * location is unavailable.
     */
    public void saveNotesToStorage(final MyNote note, String filename, byte[] cryptoKey, int location, long date) {
        // Location: 2 - visible internal memory, 3 - SD card.
        String path;
        if (location == 2) {
            path = StoragePaths.getVisiblePath();
        } else if (location == 3) {
            path = StoragePaths.getSecondaryStorageRoot();
        } else {
            // unknown location
            path = "";
        }
        // An unknown location also ends here, but shows no toast.
        if (path.isEmpty()) {
            // Required storage is unavailable:
            if (location == 2) {
                Toast.makeText(context, R.string.toast_text_internal_memory_visible_is_not_available, Toast.LENGTH_SHORT).show();
            } else if (location == 3) {
                Toast.makeText(context, R.string.toast_text_sd_card_is_not_available, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        File directory = new File(path);
        File databaseFile = new File(directory, filename);
        try {
            FileOutputStream outputStream = new FileOutputStream(databaseFile);
            saveNotes(note, outputStream, cryptoKey, date);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A file left half written is no export.
            databaseFile.delete();
        }
    }

    /**
     * Returns true only for an existing file longer than 56 bytes whose first line does not start
     * with the XML declaration. Any read error yields false.
     */
    @SuppressWarnings("SameParameterValue")
    public boolean isEncryptedFile(File file) {
        // Checking, see if there is already a database file:
        if (!file.exists()) {
            return false;
        }
        // A file of 56 bytes or less is not a valid database:
        if (file.length() <= 56L) {
            return false;
        }
        // Check whether the content is encrypted:
        boolean needDecryption = false;
        try {
            needDecryption = isEncrypted(new FileInputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return needDecryption;
    }

    public boolean isEncrypted(InputStream inputStream) {
        boolean needDecryption = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            // Only the first line is read. The reader and the given stream are both closed
            // afterwards, so the stream can't be reused.
            String line = reader.readLine();
            reader.close();
            inputStream.close();
            if (!line.startsWith("<?xml")) {
                needDecryption = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return needDecryption;
    }

    /**
     * Saves to a temporary file in app storage and then renames it over the database file. The
     * existing database is replaced only after a full write of at least 56 bytes. Returns false on
     * an IOException or when the rename fails.
     */
    public boolean saveDatabase(final MyNote note, long date) {
        String sourcePath = context.getFilesDir().getPath();
        boolean result = false;
        try {
            byte[] cryptoKey = null;
            // The key comes from MyTreeApp.getPendingText(). When that is null, the database is
            // saved as plain XML.
            if (MyTreeApp.getPendingText() != null) {
                cryptoKey = MyTreeApp.getCipher().deriveKey(MyTreeApp.getPendingText()).getEncoded();
            }
            // MODE_PRIVATE overwrites any temporary file left over from an earlier attempt.
            FileOutputStream fileOutputStream = context.openFileOutput("TempTreeNotes.mtnt", Context.MODE_PRIVATE);
            saveNotes(note, fileOutputStream, cryptoKey, date);
            fileOutputStream.close();
            // Rename file, use checking of target file:
            File file = new File(sourcePath + File.separator + "TempTreeNotes.mtnt");
            if (file.exists()) {
                file = new File(sourcePath + File.separator + "TempTreeNotes.mtnt");
                if (file.length() < 56L) {
                    // A too small file does not replace the database.
                    result = false;
                } else {
                    // renameTo signals failure by returning false rather than throwing, and that
                    // false is returned as is.
                    result = file.renameTo(new File(sourcePath + File.separator + "MyTreeNotes.mtnt"));
                }
            }
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Loads the app's private database file with decrypt false, so an encrypted file is read with
     * the key derived from CommonUtils.pendingText.
     */
    public LoadResult loadDatabase(final MyNote note) {
        String sourcePath = context.getFilesDir().getPath();
        return loadNotes(note, sourcePath + File.separator + "MyTreeNotes.mtnt", false);
    }

    /**
     * Adds the records to the saved database, each under its parent (the root when the parent is
     * not found), and saves it. False when the database could not be loaded or saved.
     */
    public boolean saveNotes(List<NoteRecord> records) {
        MyNote root = new MyNote(null);
        // If the database can't be loaded, nothing is added and nothing is saved.
        if (loadDatabase(root) != LoadResult.OK) {
            return false;
        }
        for (NoteRecord record : records) {
            // Each record's parent is looked up by id in the loaded tree. If it isn't found, the
            // record goes directly under the root.
            MyNote parent = MyNote.findById(root, record.getParentId());
            if (parent == null) {
                parent = root;
            }
            // New notes get the current time as their date, an empty keyword and map, and zero for
            // sort, the reminder values and flags.
            parent.addNote(record.getId(), record.getTitle(), record.getValue(), "", 0,
                    System.currentTimeMillis(), 0, 0, 0, 0, 0, "");
        }
        // The save uses a fresh timestamp, which also becomes databaseDate unless keepSaveDate is
        // set.
        return saveDatabase(root, System.currentTimeMillis());
    }

    public boolean isEncryptedPath(String path) {
        return isEncryptedFile(new File(path));
    }

    public boolean deleteFile(String path) {
        File file = new File(path);
        // Returns false both for a missing file and for a failed delete.
        return file.exists() && file.delete();
    }

    /**
     * Collects files from the visible folder and the secondary storage root whose lowercased names
     * contain pattern and that are longer than 56 bytes. Each entry is tagged with its source
     * folder, encryption state, size and full path.
     */
    public ArrayList<FileEntry> searchFiles(String pattern) {
        ArrayList<FileEntry> list = new ArrayList<>();
        // Index 0 is the visible folder and index 1 the secondary root. An empty path means that
        // storage is absent, and it is skipped.
        String[] folderArray = new String[]{StoragePaths.getVisiblePath(), StoragePaths.getSecondaryStorageRoot()};
        for (int i = 0; i < 2; i++) {
            if (!folderArray[i].isEmpty()) {
                File folder = new File(folderArray[i]);
                // listFiles returns null when the folder is missing or can't be read.
                File[] fileArray = folder.listFiles();
                if (fileArray == null)
                    continue; // error
                for (File file : fileArray) {
                    if (file.isFile()) {
                        // Only the file name is lowercased, so pattern must already be lowercase.
                        // For example, pattern "tree" finds MyTree.mtnt, but pattern "Tree" finds
                        // nothing.
                        String name = file.getName().toLowerCase(Locale.getDefault());
                        if (name.contains(pattern) && (file.length() > 56L)) {
                            Date lastModified = new Date(file.lastModified());
                            FileEntry entry = new FileEntry(file.getName(), lastModified);
                            //noinspection ConstantConditions,SynchronizationOnLocalVariableOrMethodParameter
                            entry.setEncrypted(getInstance().isEncryptedFile(file));
                            // Orders 2 and 3 are the same codes saveNotesToStorage uses for the
                            // visible folder and the SD card.
                            if (i == 0) {
                                entry.setOrder(2);
                            } else {
                                entry.setOrder(3);
                            }
                            entry.setSize(file.length());
                            entry.setComment(file.getPath());
                            list.add(entry);
                        }
                    }
                }
            }
        }
        Collections.sort(list, new ReverseNameComparator());
        return list;
    }

    /**
     * Only when WRITE_EXTERNAL_STORAGE is granted, creates a MyTreeNotes folder with Exchange,
     * Backup, Pictures and TXT subfolders under the external storage root, and a Backup folder
     * under the secondary root. Existing folders are left alone, and any failure is ignored.
     */
    public void ensureFolders() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Permission is granted:
            try {
                String result;
                result = StoragePaths.getExternalStorageRoot();
                if (!result.isEmpty()) {
                    result += File.separator + "MyTreeNotes";
                    File storageDir = new File(result);
                    if (!storageDir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        storageDir.mkdirs();
                    }
                    File exchangeDir = new File(result + File.separator + "Exchange");
                    if (!exchangeDir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        exchangeDir.mkdirs();
                    }
                    File backupDir = new File(result + File.separator + "Backup");
                    if (!backupDir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        backupDir.mkdirs();
                    }
                    File picturesDir = new File(result + File.separator + "Pictures");
                    if (!picturesDir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        picturesDir.mkdirs();
                    }
                    File textDir = new File(result + File.separator + "TXT");
                    if (!textDir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        textDir.mkdirs();
                    }
                }
                result = StoragePaths.getSecondaryStorageRoot();
                if (!result.isEmpty()) {
                    File backupDir = new File(result + File.separator + "Backup");
                    if (!backupDir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        backupDir.mkdirs();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Applies the same size and first-line test as isEncryptedFile to the app's private database
     * file.
     */
    public boolean hasEncryptedDatabase() {
        return isEncryptedFile(new File(context.getFilesDir().getPath() + File.separator + "MyTreeNotes.mtnt"));
    }

    // Result of reading a database:
    public enum LoadResult {
        /**
         * OK is the only result after which loadNotes updates databaseDate.
         */
        OK,
        ERROR,
        INTERNAL_MEMORY_VISIBLE_IS_NOT_AVAILABLE,
        FILE_NOT_FOUND,
        DATABASE_CORRUPTED,
        WRONG_PASSWORD,
        DECRYPT_ERROR,
        DATABASE_VERSION_NEWER,
        SD_CARD_IS_NOT_AVAILABLE
    }
}
