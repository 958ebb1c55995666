/*
 * Builds the About screen: a tab host with a back tab that closes the activity, an About tab with
 * the app name, version, description, contact links and link buttons, and a News tab whose release
 * notes are added in code for the device language. onCreate wires everything in a fixed order. The
 * news rows are appended to newsBlock through addVersionRow, addTextRow and addLinkRow, so
 * newsBlock must be assigned before any of them runs. The "show news" checkbox is stored in the
 * about_settings preferences file, which also receives the current version when the activity is
 * started with the news command. Every startActivity call sits in a try block, and a failure to
 * start another app ends in a toast instead of a crash.
 */
package ru.mitabex.mytreenoteslite.ui.about;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Locale;

import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.NoteUtils;

/**
 * Extends the platform Activity, not an AppCompat base; the AppCompat classes here are used only
 * to load drawables and as image views found in the layout.
 */
public class AboutActivity extends Activity {

    /**
     * Scroll container that toggleThirdPartyNotices scrolls after it expands the notices block.
     */
    private ScrollView contactsScroll;
    /**
     * Its checked state mirrors the key_cb_show_news preference; every change is written straight
     * back by the listener set in onCreate.
     */
    private CheckBox showNewsCheckBox;
    /**
     * Read once in onCreate and reused in both version labels and in the e-mail subject.
     */
    private String appVersion;
    private String appName;
    /**
     * Parent for all rows built by the add*Row helpers; it stays null until onCreate assigns it
     * just before the language branch.
     */
    private LinearLayout newsBlock;

    /**
     * Counts every tab change, including the ones TabHost fires while the tabs are being set up,
     * so that the back tab is only taken as a close request after setup.
     */
    private int tabChangeCount = 0;
    /**
     * Each color is parsed once per instance from an opaque #RRGGBB string, so parseColor gives it
     * full alpha (0xFF).
     */
    private final int greyColor = Color.parseColor("#838383");
    private final int greenColor = Color.parseColor("#007f00");
    private final int blackColor = Color.parseColor("#000000");
    private final int blueColor = Color.parseColor("#0066ff");

    /**
     * Writes the checkbox state under key_cb_show_news. The write goes through apply(), so it
     * reaches memory at once and disk in the background.
     */
    private void saveAboutSettings() {
        SharedPreferences prefs = getSharedPreferences("about_settings", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();

        try {
            ed.putBoolean("key_cb_show_news", showNewsCheckBox.isChecked());
        } catch (Exception e) {
            // clear() on the editor marks every key in about_settings for removal when the edit is
            // applied, so this path also drops key_last_release, not just the checkbox value.
            ed.clear();
        }
        ed.apply();
    }

    /**
     * Tints in place; a null drawable is ignored. Callers that load a shared resource must
     * mutate() it first, or the tint reaches every user of that drawable.
     */
    private void tintDrawable(Drawable d, int color) {
        if (d != null) {
            if (d instanceof BitmapDrawable) {
                // MULTIPLY scales each color channel of the bitmap by the tint. With blackColor
                // every channel becomes 0, so opaque pixels turn black and transparent ones stay
                // transparent.
                d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            } else {
                // Non-bitmap drawables, such as vector icons, use DrawableCompat's tint, which
                // works on the API levels that AppCompat supports.
                DrawableCompat.setTint(d, color);
            }
        }
    }

    /**
     * Adds a full-width heading row such as "<about_text_version>: 1.2" in grey, centred above the
     * change items that follow it.
     */
    private void addVersionRow(String version) {
        LinearLayout linearLayout;
        linearLayout = new LinearLayout(this);
        // MATCH_PARENT width lets CENTER_HORIZONTAL centre the text across the whole block; with
        // WRAP_CONTENT there would be no spare width to centre in.
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        TextView textView = new TextView(this);
        textView.setText(getResources().getText(R.string.about_text_version).toString() + ": " + version);
        textView.setTextColor(greyColor);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.addView(textView);
        newsBlock.addView(linearLayout);
    }

    /**
     * Adds one change item as a grey number on the left and black text on the right. Callers pass
     * "   " as the number for follow-up lines so that they line up under the item text, and
     * passing "" for both gives an empty spacer row.
     */
    private void addTextRow(String number, String text) {
        LinearLayout linearLayout;
        linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView textViewLeft = new TextView(this);
        textViewLeft.setText(number);
        textViewLeft.setTextColor(greyColor);
        TextView textViewRight = new TextView(this);
        textViewRight.setText(text);
        textViewRight.setTextColor(blackColor);
        linearLayout.addView(textViewLeft);
        linearLayout.addView(textViewRight);
        newsBlock.addView(linearLayout);
    }

    /**
     * Loads the saved checkbox state. It runs after the listener is attached, so when the stored
     * value differs from the layout's initial state, setChecked fires the listener and
     * saveAboutSettings rewrites the same value.
     */
    private void restoreAboutSettings() {
        SharedPreferences prefs = getSharedPreferences("about_settings", MODE_PRIVATE);

        // With no stored value yet, the box is checked, so news is shown by default.
        showNewsCheckBox.setChecked(prefs.getBoolean("key_cb_show_news", true));
    }

    /**
     * Adds a row like addTextRow, but the right text is drawn as an underlined link and opens in a
     * viewer app when tapped.
     */
    private void addLinkRow(String number, String link) {
        LinearLayout linearLayout;
        linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView textViewLeft = new TextView(this);
        textViewLeft.setText(number);
        textViewLeft.setTextColor(greyColor);
        TextView textViewRight = new TextView(this);
        textViewRight.setText(link);
        textViewRight.setPaintFlags(textViewRight.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The view has no real link span, so it borrows the theme's default link color to look
        // like one.
        textViewRight.setTextColor(textViewRight.getLinkTextColors().getDefaultColor());
        textViewRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Reads the URL back from the tapped view rather than the method parameter,
                    // which this local variable shadows; both hold the same text.
                    String link = ((TextView) v).getText().toString();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    // Any failure, including no installed app being able to handle the URL, only
                    // shows the generic toast.
                    Toast.makeText(getBaseContext(), R.string.intent_exception_universal_text, Toast.LENGTH_LONG).show();
                }
            }
        });

        linearLayout.addView(textViewLeft);
        linearLayout.addView(textViewRight);
        newsBlock.addView(linearLayout);
    }

    /**
     * Flips the notices block between GONE and VISIBLE and swaps the arrow icon to match: right
     * when collapsed, down when expanded.
     */
    private void toggleThirdPartyNotices() {
        LinearLayout thirdPartyNoticesLinearLayout = findViewById(R.id.about_thirdPartyNoticesLinearLayout);
        AppCompatImageView imageView = findViewById(R.id.about_thirdPartyNotices_image);
        if (thirdPartyNoticesLinearLayout.getVisibility() == View.VISIBLE) {
            thirdPartyNoticesLinearLayout.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.icon_arrow_right_drop_circle_outline);
        } else {
            thirdPartyNoticesLinearLayout.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.icon_arrow_down_drop_circle_outline);
            // The scroll is posted so that it runs after the next layout pass, once the newly
            // visible block has a height; scrolling at once would use the old, shorter content.
            contactsScroll.post(new Runnable() {
                @Override
                public void run() {
                    // Scrolls to a fixed offset of 300 pixels (not dp); ScrollView clamps it when
                    // the content is shorter than that.
                    contactsScroll.scrollTo(0, 300);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        contactsScroll = findViewById(R.id.about_contacts_scroll);
        showNewsCheckBox = findViewById(R.id.about_cb_show_news);
        // Attaching the listener before restoreAboutSettings means the restore can trigger a save.
        // The reverse order would skip that save and change nothing shown.
        showNewsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveAboutSettings();
            }
        });
        restoreAboutSettings();
        appVersion = NoteUtils.getAppVersion(this);
        appName = getResources().getText(R.string.app_name).toString();
        // Tab indexes follow the order of addTab below: 0 is the back tab, 1 is About and 2 is
        // News, so 1 opens About by default.
        int tabNumber = 1;
        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // The "" default keeps equals() from running on null when the extras have no "cmd"
                // entry.
                if (extras.getString("cmd", "").equals("news")) {
                    tabNumber = 2;
                    SharedPreferences prefs = getSharedPreferences("about_settings", MODE_PRIVATE);
                    SharedPreferences.Editor ed = prefs.edit();
                    try {
                        // Records the running version as key_last_release whenever the activity is
                        // opened on the News tab.
                        ed.putString("key_last_release", NoteUtils.getAppVersion(this));
                    } catch (Exception e) {
                        // As in saveAboutSettings, clear() here wipes the whole about_settings
                        // file, including the checkbox state.
                        ed.clear();
                    }
                    ed.apply();
                }
            }
        }

        TextView appNameTextView = findViewById(R.id.about_app_name);
        TextView appVersionTextView = findViewById(R.id.about_app_version);
        TextView descriptionTextView = findViewById(R.id.about_description);
        TextView contactTextView = findViewById(R.id.about_contact);

        appNameTextView.setText(appName);
        descriptionTextView.setText(getResources().getText(R.string.about_description).toString());

        // Two lines, for example "<about_text_version>: <version>" followed by the word_free_noads
        // text; the same string is set on the About and News tabs.
        String versionText = getResources().getText(R.string.about_text_version).toString() + ": " + appVersion + "\n" + getResources().getText(R.string.word_free_noads).toString();
        appVersionTextView.setTextColor(greenColor);
        appVersionTextView.setText(versionText);

        LinearLayout buttonRate = findViewById(R.id.about_app_button_rate);
        buttonRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the store app first through the market: scheme, built from this app's
                // package name.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getBaseContext().getPackageName()));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    try {
                        // When no app handles market: links, this opens the same details page over
                        // HTTP in a browser; if that also fails, a toast is shown.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName()));
                        startActivity(browserIntent);
                    } catch (Exception ee) {
                        Toast.makeText(getBaseContext(), R.string.intent_exception_universal_text, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // The YouTube, Facebook and VK buttons below all follow the same pattern: a fixed URL,
        // ACTION_VIEW, and a toast if no app can open it.
        AppCompatImageView buttonYouTube = findViewById(R.id.about_app_button_youtube);
        buttonYouTube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri link = Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID");
                Intent intent = new Intent(Intent.ACTION_VIEW, link);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getBaseContext(), R.string.intent_exception_universal_text, Toast.LENGTH_LONG).show();
                }
            }
        });

        AppCompatImageView buttonFacebook = findViewById(R.id.about_app_button_facebook);
        buttonFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri link = Uri.parse("https://www.facebook.com/exampleapp");
                Intent intent = new Intent(Intent.ACTION_VIEW, link);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getBaseContext(), R.string.intent_exception_universal_text, Toast.LENGTH_LONG).show();
                }
            }
        });

        AppCompatImageView buttonVk = findViewById(R.id.about_app_button_vk);
        buttonVk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri link = Uri.parse("https://vk.com/exampleapp");
                Intent intent = new Intent(Intent.ACTION_VIEW, link);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getBaseContext(), R.string.intent_exception_universal_text, Toast.LENGTH_LONG).show();
                }
            }
        });

        contactTextView.setText(getResources().getText(R.string.about_contact).toString());

        // The News tab repeats the header of the About tab in its own views, using the same name,
        // description and two-line version text.
        TextView appNameTextViewNews = findViewById(R.id.about_app_name_news);
        TextView appVersionTextViewNews = findViewById(R.id.about_app_version_news);
        TextView descriptionTextViewNews = findViewById(R.id.about_description_news);

        appNameTextViewNews.setText(appName);
        descriptionTextViewNews.setText(getResources().getText(R.string.about_description).toString());
        appVersionTextViewNews.setTextColor(greenColor);
        appVersionTextViewNews.setText(versionText);

        TextView innerTextView = findViewById(R.id.textInstallFullVersion);
        // Fake bold plus underline and link color make this view look like a bold link without
        // using a span.
        innerTextView.setPaintFlags(innerTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        innerTextView.setTextColor(innerTextView.getLinkTextColors().getDefaultColor());
        innerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=ru.mitabex.mytreenotes"));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    Toast.makeText(getBaseContext(), R.string.intent_exception_universal_text, Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView innerTextViewEmail = findViewById(R.id.textEmail);
        innerTextViewEmail.setPaintFlags(innerTextViewEmail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        innerTextViewEmail.setTextColor(innerTextViewEmail.getLinkTextColors().getDefaultColor());
        innerTextViewEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message/rfc822 type limits the targets to apps that declare they can send
                // e-mail.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                // Checks for an e-mail app before building the message, so that a device without
                // one gets the specific no-clients toast instead of an empty chooser.
                if (getBaseContext().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getText(R.string.text_email).toString()});
                    // The subject joins name and version with a space, for example "<app_name>
                    // 1.0" if getAppVersion returned "1.0".
                    intent.putExtra(Intent.EXTRA_SUBJECT, appName + " " + appVersion);

                    try {
                        startActivity(Intent.createChooser(intent, getResources().getText(R.string.text_send_mail).toString()));
                    } catch (Exception e) {
                        Toast.makeText(getBaseContext(), R.string.intent_exception_universal_text, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getBaseContext(), R.string.text_no_email_clients, Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView textViewSiteIprg = findViewById(R.id.textSiteIprg);
        textViewSiteIprg.setPaintFlags(textViewSiteIprg.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textViewSiteIprg.setTextColor(textViewSiteIprg.getLinkTextColors().getDefaultColor());
        textViewSiteIprg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getText(R.string.about_site_iprg).toString()));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    Toast.makeText(getBaseContext(), R.string.intent_exception_universal_text, Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView textViewSite4pda = findViewById(R.id.textSite4pda);
        textViewSite4pda.setPaintFlags(textViewSite4pda.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textViewSite4pda.setTextColor(textViewSite4pda.getLinkTextColors().getDefaultColor());
        textViewSite4pda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://4pda.ru/forum/index.php?showtopic=644343"));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    Toast.makeText(getBaseContext(), R.string.intent_exception_universal_text, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Must be assigned before the first add*Row call below, since all of them append to
        // newsBlock.
        newsBlock = findViewById(R.id.about_news_block);
        String videoCaption;
        // Only the language part of the default locale at creation time is compared, ignoring
        // case; any language not listed falls through to the English notes in the last branch.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
            // The ru, uk and be branches are the only ones that make this link visible; in every
            // other branch it keeps the visibility set in the layout.
            textViewSite4pda.setVisibility(View.VISIBLE);
            addVersionRow("1.2");
            addTextRow("1.", "Возможность перемещать заметки жестом внутри одной папки.");
            addTextRow("   ", "Сделайте долгое нажатие на иконке (папка или заметка) и перемещайте вверх или вниз.");
            addTextRow("   ", "Видео, как это работает:");
            addLinkRow("   ", "https://www.youtube.com/watch?v=SZGGyv3EqJE");
            addTextRow("2.", "Возможность отправить выбранные фото из галереи в MyTreeNotes.");
            addTextRow("3.", "Для \"Текст в виде списка\" добавили новые опции в \"Свойства заметки\": \"Сортировка\", \"Дата последнего изменения\".");
            // Every branch, the final else included, assigns videoCaption, so it is definitely set
            // before the shared rows after the chain.
            videoCaption = "Видео, как это работает:";
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
            addVersionRow("1.2");
            addTextRow("1.", "Möglichkeit, Notizen mit einer Geste in einem Ordner zu verschieben.");
            addTextRow("   ", "Drücken Sie lange auf das Symbol (Ordner oder Notiz) und bewegen Sie sich nach oben oder unten.");
            addTextRow("   ", "Video, wie es funktioniert:");
            addLinkRow("   ", "https://www.youtube.com/watch?v=IDjgNVhoOK0");
            addTextRow("2.", "Möglichkeit, ausgewählte Fotos aus der Galerie an MyTreeNotes zu senden.");
            addTextRow("3.", "Fügen Sie für \"Text als Liste\" neue Optionen zu den \"Einstellungen der Notiz\" hinzu: \"Sortierung\", \"Datum der letzten Änderung\".");
            videoCaption = "Video, wie es funktioniert:";
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("it")) {
            addVersionRow("1.2");
            addTextRow("1.", "La capacità di spostare le note con un gesto all'interno di una cartella.");
            addTextRow("   ", "Fare una lunga pressione sull'icona (cartella o nota) e spostarsi verso l'alto o verso il basso.");
            addTextRow("   ", "Video, come funziona:");
            addLinkRow("   ", "https://www.youtube.com/watch?v=IDjgNVhoOK0");
            addTextRow("2.", "Possibilità di inviare foto selezionate dalla galleria a MyTreeNotes.");
            addTextRow("3.", "Per \"Testo come lista\" sono state aggiunte nuove opzioni alle \"Proprietà della nota\": \"Ordinamento\", \"Data dell'ultima modifica\".");
            videoCaption = "Video, come funziona:";
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
            addVersionRow("1.2");
            addTextRow("1.", "Posibilidad de mover las notas con un gesto dentro de una carpeta.");
            addTextRow("   ", "Haga una pulsación larga en el icono (carpeta o nota) y mueva hacia arriba o hacia abajo.");
            addTextRow("   ", "Video, cómo funciona:");
            addLinkRow("   ", "https://www.youtube.com/watch?v=IDjgNVhoOK0");
            addTextRow("2.", "Posibilidad de enviar fotos seleccionadas de la galería a MyTreeNotes.");
            addTextRow("3.", "Para \"Texto como lista\", se agregaron nuevas opciones a las \"Propiedades de la nota\": \"Clasificación\", \"Fecha de la última modificación\".");
            videoCaption = "Video, cómo funciona:";
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("pl")) {
            addVersionRow("1.2");
            addTextRow("1.", "Możliwość przenieść notatki gestem wewnątrz jednego folderu.");
            addTextRow("   ", "Długo naciśnij na ikonę (folder lub notatka) i przesuń w górę lub w dół.");
            addTextRow("   ", "Film jak to działa:");
            addLinkRow("   ", "https://www.youtube.com/watch?v=IDjgNVhoOK0");
            addTextRow("2.", "Możliwość wysyłania wybranych zdjęć z galerii do MyTreeNotes.");
            addTextRow("3.", "W polu \"Tekst jako lista\" dodano nowe opcje do \"Właściwości notatki\": \"Sortowanie\", \"Data ostatniej zmiany\".");
            videoCaption = "Film jak to działa:";
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("uk")) {
            textViewSite4pda.setVisibility(View.VISIBLE);
            addVersionRow("1.2");
            addTextRow("1.", "Можливість переміщати замітки жестом в межах однієї папки.");
            addTextRow("   ", "Зробіть довге натискання на іконці (папка або замітка) і переміщайте вгору або вниз.");
            addTextRow("   ", "Відео, як це працює:");
            addLinkRow("   ", "https://www.youtube.com/watch?v=SZGGyv3EqJE");
            // The uk and be branches list two video links in this order; the bg branch lists the
            // same two in the opposite order.
            addLinkRow("   ", "https://www.youtube.com/watch?v=IDjgNVhoOK0");
            addTextRow("2.", "Можливість відправити вибрані фото з галереї в MyTreeNotes.");
            addTextRow("3.", "Для \"Текст як список\" додали нові опції в \"Властивості нотатки\": \"Сортування\", \"Дата останньої зміни\".");
            videoCaption = "Відео, як це працює:";
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("be")) {
            textViewSite4pda.setVisibility(View.VISIBLE);
            addVersionRow("1.2");
            addTextRow("1.", "Магчымасць перамяшчаць нататкі жэстам ўнутры адной тэчкі.");
            addTextRow("   ", "Зрабіце доўгі націск на абразку (тэчка ці нататка) і перамяшчайце уверх ці ўніз.");
            addTextRow("   ", "Відэа, як гэта працуе:");
            addLinkRow("   ", "https://www.youtube.com/watch?v=SZGGyv3EqJE");
            addLinkRow("   ", "https://www.youtube.com/watch?v=IDjgNVhoOK0");
            addTextRow("2.", "Магчымасць адправіць выбраныя фота з галерэі ў MyTreeNotes.");
            addTextRow("3.", "Для \"Тэкст у выглядзе спісу\" дадалі новыя опцыі ў \"Ўласцівасці нататкі\": \"Сартаванне\", \"Дата апошняга змены\".");
            videoCaption = "Відэа, як гэта працуе:";
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("bg")) {
            addVersionRow("1.2");
            addTextRow("1.", "Възможност за преместване на бележки с жест в една папка.");
            addTextRow("   ", "Направете дълго натискане на иконата (папка или бележка) и се придвижете нагоре или надолу.");
            addTextRow("   ", "Как работи, гледайте видеоклипа:");
            addLinkRow("   ", "https://www.youtube.com/watch?v=IDjgNVhoOK0");
            addLinkRow("   ", "https://www.youtube.com/watch?v=SZGGyv3EqJE");
            addTextRow("2.", "Възможност за изпращане на избрани снимки от галерията в MyTreeNotes.");
            addTextRow("3.", "В \"Текст като списък\" са добавени нови опции в \"Свойства бележки\": \"Сортиране\", \"Дата на последна промяна\".");
            videoCaption = "Как работи, гледайте видеоклипа:";
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("fr")) {
            addVersionRow("1.2");
            addTextRow("1.", "La possibilité de déplacer des notes avec un geste dans un dossier.");
            addTextRow("   ", "Faites un long clic sur l'icône (dossier ou Note) et déplacez vers le haut ou vers le bas.");
            addTextRow("   ", "Vidéo, comment ça marche:");
            addLinkRow("   ", "https://www.youtube.com/watch?v=IDjgNVhoOK0");
            addTextRow("2.", "Possibilité d'envoyer des photos sélectionnées de la galerie à MyTreeNotes.");
            addTextRow("3.", "Pour \"Texte sous forme de liste\", de nouvelles options ont été ajoutées aux \"Propriétés de la note\":\" Tri\",\"Date de dernière modification\".");
            videoCaption = "Vidéo, comment ça marche:";
        } else {
            addVersionRow("1.2");
            addTextRow("1.", "The ability to move notes with a gesture inside one folder.");
            addTextRow("   ", "Make a long press on the icon (folder or note) and move up or down.");
            addTextRow("   ", "Video, how it works:");
            addLinkRow("   ", "https://www.youtube.com/watch?v=IDjgNVhoOK0");
            addTextRow("2.", "Possibility to send selected photos from the gallery to MyTreeNotes.");
            addTextRow("3.", "For \"Text as a list\" added new options to the \"Properties of the note\": \"Sorting\", \"Last modified date\".");
            videoCaption = "Video, how it works:";
        }
        // Added after every branch: one more caption in the chosen language with a video link
        // shared by all languages.
        addTextRow("   ", videoCaption);
        addLinkRow("   ", "https://www.youtube.com/watch?v=Z4MVhUSSWy4");
        // An empty row leaves blank space below the last link.
        addTextRow("", "");
        LinearLayout buttonThirdPartyNoticesShowHide = findViewById(R.id.about_thirdPartyNoticesLinearLayoutShowHide);
        buttonThirdPartyNoticesShowHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleThirdPartyNotices();
            }
        });

        // The TabHost and its widget come from the layout; the tab content ids passed to
        // setContent must be children of it.
        final TabHost host = (TabHost) findViewById(R.id.act_about_tabHost);
        // setup() must run before any addTab call when the TabHost is not inside a TabActivity; it
        // finds the tab widget and content frame.
        host.setup();
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Adding the first tab selects it and fires this listener with the back tab id
                // (count 0 to 1), then setCurrentTab(tabNumber) fires it again (count 1 to 2).
                // Only a later, user-made selection of the back tab sees a count above 1 and
                // closes the screen.
                if (tabId.equals("act_about_tabBack")) {
                    if (tabChangeCount > 1) {
                        finish();
                    }
                }
                tabChangeCount++;
            }
        });

        TabHost.TabSpec spec;
        spec = host.newTabSpec("act_about_tabBack");
        spec.setContent(R.id.act_about_tabBack);
        View tabView;
        // Inflated with a null parent, so the indicator's layout params are assigned when TabHost
        // adds it to the tab widget.
        tabView = LayoutInflater.from(this).inflate(R.layout.activity_about_tab_layout, null);
        AppCompatImageView tabImageView = tabView.findViewById(R.id.about_tab_imageView);
        // mutate(): the tint stays on this copy, not on every other screen's Close icon.
        Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.icon_arrow_left).mutate();
        tintDrawable(drawable, blackColor);
        tabImageView.setImageDrawable(drawable);
        spec.setIndicator(tabView);
        host.addTab(spec);

        // The About tab uses a plain text indicator, which gives it the android.R.id.title view
        // that is resized at the end of onCreate.
        spec = host.newTabSpec("act_about_tab1");
        spec.setContent(R.id.act_about_tab1);
        spec.setIndicator(getResources().getText(R.string.action_About).toString());
        host.addTab(spec);

        spec = host.newTabSpec("act_about_tab2");
        spec.setContent(R.id.act_about_tab2);
        spec.setIndicator(getResources().getText(R.string.about_news).toString());
        host.addTab(spec);

        // Switching to index 1 or 2 from the auto-selected index 0 always fires the listener,
        // which the count check in onTabChanged relies on.
        host.setCurrentTab(tabNumber);

        LinearLayout.LayoutParams layoutParams;
        // getChildAt(0..2) relies on exactly the three tabs added above. The weights 2:5:5 give
        // the back tab and its word 1/6 of the width, about 17%, and each text tab 5/12, about 42%.
        layoutParams = (LinearLayout.LayoutParams) host.getTabWidget().getChildAt(0).getLayoutParams();
        layoutParams.weight = 2.0f;
        layoutParams = (LinearLayout.LayoutParams) host.getTabWidget().getChildAt(1).getLayoutParams();
        layoutParams.weight = 5.0f;
        layoutParams = (LinearLayout.LayoutParams) host.getTabWidget().getChildAt(2).getLayoutParams();
        layoutParams.weight = 5.0f;

        // Only indexes 1 and 2 are resized: they use text indicators with a title view, while the
        // back tab's custom view has no android.R.id.title, so the lookup would return null.
        final TabWidget tabWidget = (TabWidget) host.findViewById(android.R.id.tabs);
        TextView tv = tabWidget.getChildTabViewAt(1).findViewById(android.R.id.title);
        // setTextSize with one argument takes scaled pixels, so 12 sp still follows the user's
        // font scale.
        tv.setTextSize(12);
        tv = tabWidget.getChildTabViewAt(2).findViewById(android.R.id.title);
        tv.setTextSize(12);
    }
}
