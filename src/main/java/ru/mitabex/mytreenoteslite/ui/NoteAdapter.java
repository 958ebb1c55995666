/*
 * Provides shared machinery for RecyclerView adapters over a list of notes, while leaving view
 * holder creation and binding to subclasses. It derives pixel sizes and per-style character
 * budgets from display metrics and font settings. It also composes layered note icons into bitmaps
 * and builds image views whose thumbnails come from a size-bounded LRU cache. The click listeners
 * read the ViewHolder from the clicked view's tag and forward its adapter position to the
 * ItemActions listener. invalidateLayout clears the cache and recomputes the budgets after
 * settings change, while refreshLayout only rebinds.
 */
package ru.mitabex.mytreenoteslite.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.LruCache;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.selection.NoteSelection;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.NoteUtils;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.list.ItemActions;
import ru.mitabex.mytreenoteslite.settings.AppSettings;

public abstract class NoteAdapter
		extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public final Context context;

	public final LayoutInflater inflater;

	/**
	 * Views using this listener must carry their ViewHolder as tag; the position is read at click
	 * time, so it follows moves made after binding.
	 */
	public final View.OnClickListener iconClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			int position = ((RecyclerView.ViewHolder) view.getTag()).getAdapterPosition();
			listener.onIconClicked(position);
		}
	};

	public final View.OnClickListener linkClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			int position = ((RecyclerView.ViewHolder) view.getTag()).getAdapterPosition();
			listener.onItemOpened(position);
		}
	};

	protected ItemActions listener;
	protected List<MyNote> notes;
	/**
	 * Thumbnails are keyed by image path, or by image name when the path is empty, and their sizes
	 * are counted in kilobytes.
	 */
	private final LruCache<String, Bitmap> bitmapCache;
	private final int iconHeight;
	/**
	 * Read once in the constructor; computeCharWidths reuses it on every recompute.
	 */
	private int screenWidth;

	public final int thumbSize;

	public final int textSize;

	public final int smallPadding;

	/**
	 * The character budgets are recomputed by computeCharWidths, each as the length of the first
	 * test string wider than the line, multiplied by the allowed line count.
	 */
	public int titleCharCount;

	public int subtitleCharCount;

	public int codeCharCount;

	public int dateCharCount;

	public final AppSettings settings = MainApplication.getStorage();

	public NoteAdapter(Context context, List<MyNote> notes, ItemActions listener) {
		this.context = context;
		this.notes = notes;
		this.listener = listener;
		this.inflater = LayoutInflater.from(context);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Converts dp and sp to pixels: 4 dp of padding, a 48 dp icon bitmap and 12 sp text for
		// selection numbers. At a density of 3, thumbSize is 144 px.
		this.smallPadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, dm));
		this.thumbSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, dm));
		this.textSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, dm));
		this.screenWidth = dm.widthPixels;
		Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_openlink, null);
		// ic_openlink must resolve to a BitmapDrawable, or this cast throws.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		int cacheSize = bitmap.getByteCount() / 1024;
		this.iconHeight = bitmap.getHeight();
		// The budget is sixty times that bitmap's size in kilobytes: a 48x48 ARGB_8888 bitmap is
		// 9216 bytes, or 9 KB, which gives a 540 KB cache.
		this.bitmapCache = new LruCache<String, Bitmap>(cacheSize * 60) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// The units must match the kilobyte maximum passed to the constructor.
				return value.getByteCount() / 1024;
			}
		};
		computeCharWidths();
	}

	private final View.OnClickListener imageClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			int position = ((RecyclerView.ViewHolder) view.getTag()).getAdapterPosition();
			MyNote note = NoteAdapter.this.notes.get(position);
			if (NoteUtils.fileExists(note.getImage(), note.getImageName())) {
				NoteUtils.openFile(context, note.getImage(), note.getImageName());
			} else {
				// Caches the broken icon under the same key getCachedBitmap uses, so rebinding
				// shows it without trying to load the missing file again.
				bitmapCache.put(note.getImage().isEmpty() ? note.getImageName() : note.getImage(), BitmapFactory.decodeResource(context.getResources(),
						R.drawable.ic_action_imagelnk_broken));
				Toast.makeText(view.getContext(), R.string.mainlist_click_broken_image, Toast.LENGTH_LONG).show();
				NoteAdapter.this.notifyDataSetChanged();
			}
		}
	};

	private Bitmap getCachedBitmap(String path, String alternate) {
		// An empty path falls back to the image name, both as the key and as the load source.
		String key = path.length() == 0 ? alternate : path;
		Bitmap bitmap = bitmapCache.get(key);
		if (bitmap == null) {
			bitmap = NoteUtils.loadThumbnail(path, alternate, iconHeight);
			// LruCache takes no null value; a null leaves the broken-image icon to the caller.
			if (bitmap != null) bitmapCache.put(key, bitmap);
		}
		return bitmap;
	}

	/**
	 * BitmapDrawables are drawn unscaled at their native pixel size from the top left. Other
	 * drawables, such as vectors, are stretched over the whole canvas, and those without an
	 * intrinsic size are skipped.
	 */
	private void drawLayer(Canvas canvas, Drawable icon) {
		if (icon instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, 0, 0, null);
			}
		} else if (icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0) {
			icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			icon.draw(canvas);
		}
	}

	// Estimates how many characters fit on a line for each text style
	private void computeCharWidths() {
		TextView tvSize = new TextView(context);
		TextView textView = new TextView(context);
		TextView codeView = new TextView(context);
		TextView dateView = new TextView(context);
		boolean monospace = settings.isMonospaceFont();
		codeView.setTypeface(monospace ? Typeface.MONOSPACE : null, Typeface.NORMAL);
		// The title budget is measured with the big font size, and the subtitle budget with the
		// title font size.
		tvSize.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getBigFontSize());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getTitleFontSize());
		codeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getValueFontSize());
		dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		// The title, subtitle and code lines leave room for the icon height, while the date line
		// uses the full width.
		int lineWidth = screenWidth - iconHeight;
		// The string starts with 9 eights and the count at 10. Each pass appends one '8', so the
		// string length equals the count, and the loop stops at the first width that overflows.
		// The count therefore ends as that length, clamped to 10 through 500. Example: with a 1000
		// px line and 20 px per '8', 50 characters fit and 51 overflow, giving 51, or 102 with two
		// title lines.
		StringBuilder sb = new StringBuilder("888888888");
		titleCharCount = 10;
		while (titleCharCount < 500) {
			sb.append('8');
			if (tvSize.getPaint().measureText(sb.toString()) > lineWidth) {
				break;
			}
			titleCharCount++;
		}
		titleCharCount *= settings.getTitleMaxLines();

		sb.setLength(0);
		sb.append("888888888");
		dateCharCount = 10;
		while (dateCharCount < 500) {
			sb.append('8');
			if (dateView.getPaint().measureText(sb.toString()) > screenWidth) {
				break;
			}
			dateCharCount++;
		}

		sb.setLength(0);
		sb.append("888888888");
		subtitleCharCount = 10;
		while (subtitleCharCount < 500) {
			sb.append('8');
			if (textView.getPaint().measureText(sb.toString()) > lineWidth) {
				break;
			}
			subtitleCharCount++;
		}
		// The subtitle budget is also scaled by the title line limit.
		subtitleCharCount *= settings.getTitleMaxLines();

		sb.setLength(0);
		sb.append("888888888");
		codeCharCount = 10;
		while (codeCharCount < 500) {
			sb.append('8');
			if (codeView.getPaint().measureText(sb.toString()) > lineWidth) {
				break;
			}
			codeCharCount++;
		}
		// A value line limit of 0 or less leaves the single-line budget.
		if (settings.getValueMaxLines() > 0) {
			codeCharCount *= settings.getValueMaxLines();
		}
	}

	@Override
	public int getItemCount() {
		return notes.size();
	}

	public int getIconResource(MyNote note) {
		long childCount = note.getChildCount();
		boolean hasChildren = childCount > 0;
		// A note gets a folder icon when it has children, or when classic folders are enabled and
		// the note is marked classic. A classic folder with no children gets the closed folder
		// icon.
		boolean folderIcon = hasChildren || (settings.isClassicFoldersEnabled() && note.isFolderClassic());
		int res;

		if (folderIcon) {
			if (hasChildren) {
				boolean hasText = (note.getValue().trim().length() > 0);
				res = hasText ? R.drawable.ic_folder_full_note : R.drawable.ic_folder_full;
			} else {
				res = R.drawable.ic_folder_close;
			}
		} else {
			int lineCount = 0;
			if (note.getValue().trim().length() > 0) {
				// The limit of 7 caps the piece count at 7, which falls to the default ic_sheet7.
				// Trimming only decides emptiness; the split uses the raw text, so "a\n" gives 2
				// pieces and ic_sheet2.
				String[] values = note.getValue().split("\n", 7);
				lineCount = values.length;
			}
			switch (lineCount) {
				case 0:
					res = R.drawable.ic_sheet0;
					break;
				case 1:
					res = R.drawable.ic_sheet1;
					break;
				case 2:
					res = R.drawable.ic_sheet2;
					break;
				case 3:
					res = R.drawable.ic_sheet3;
					break;
				case 4:
					res = R.drawable.ic_sheet4;
					break;
				case 5:
					res = R.drawable.ic_sheet5;
					break;
				case 6:
					res = R.drawable.ic_sheet6;
					break;
				default:
					res = R.drawable.ic_sheet7;
			}
		}
		return res;
	}

	@SuppressLint("RestrictedApi")
	public Bitmap renderIcon(MyNote note, int resId, int taskType, boolean selected,
			boolean showCheckbox) {
		// A new bitmap is made for each call. The layers are painted in the order base, speech,
		// keyword, task, read-only and checkbox, each over the previous ones.
		Bitmap bitmap = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Drawable icon = AppCompatResources.getDrawable(context, resId);
		drawLayer(canvas, icon);
		if (note.isTextToSpeech()) {
			icon = AppCompatResources.getDrawable(context, R.drawable.ic_tts);
			drawLayer(canvas, icon);
		}
		if (note.getKeyword().length() > 0) {
			icon = AppCompatResources.getDrawable(context, R.drawable.ic_keywords);
			drawLayer(canvas, icon);
		}
		if (taskType > 0) {
			// A taskType of 2 or 3 picks the first or second task icon, 1 or anything above 3
			// picks the third, and 0 or less draws none.
			switch (taskType) {
				case 2:
					resId = R.drawable.ic_listoftasks_1;
					break;
				case 3:
					resId = R.drawable.ic_listoftasks_2;
					break;
				default:
					resId = R.drawable.ic_listoftasks_3;
			}
			icon = AppCompatResources.getDrawable(context, resId);
			drawLayer(canvas, icon);
		}
		if (note.isReadOnly()) {
			icon = AppCompatResources.getDrawable(context, R.drawable.ic_readonly);
			drawLayer(canvas, icon);
		}

		if (showCheckbox) {
			icon = AppCompatResources.getDrawable(context, selected ? R.drawable.ic_note_checked : R.drawable.ic_note_unchecked);
			drawLayer(canvas, icon);

			if (selected) {
				// Draw the selection order number in a framed box at the top left corner
				String text = String.valueOf(NoteSelection.selectedIds.indexOf(note.getId()) + 1);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setTextSize(textSize);
				paint.setTextAlign(Paint.Align.LEFT);
				// ascent is negative above the baseline, so negating it gives the text height
				// above the baseline.
				float realAscent = -paint.ascent();
				int textWidth = (int) (paint.measureText(text) + 0.5f);
				int textHeight = (int) (realAscent + paint.descent() + 0.5f);
				paint.setColor(0xFFFFFFFF);
				// The box leaves a 2 px margin on each side: text measuring 10x14 px gets a 14x18
				// rectangle, which is filled white and then outlined black.
				canvas.drawRect(0, 0, 2 + textWidth + 2, 2 + textHeight + 2, paint);
				paint.setColor(0xFF000000);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(0, 0, 2 + textWidth + 2, 2 + textHeight + 2, paint);
				paint.setStyle(Paint.Style.FILL);
				// Placing the baseline at 2 plus the ascent puts the top of the text at the 2 px
				// margin.
				canvas.drawText(text, 2, 2 + realAscent, paint);
			}
		}
		return bitmap;
	}

	public ImageView createImageView(RecyclerView.ViewHolder holder, MyNote note) {
		// Only notes with an image path or name try the cache; a failed load returns null, which
		// shows the broken icon.
		Bitmap image = (note.hasImage() || note.hasImageName())
				? getCachedBitmap(note.getImage(), note.getImageName()) : null;
		ImageView imageView = new ImageView(context);
		if (image != null) {
			imageView.setImageBitmap(image);
			// The click listener is attached only to loaded images, so tapping the broken-icon
			// view does nothing.
			imageView.setTag(holder);
			imageView.setOnClickListener(imageClickListener);
		} else {
			imageView.setImageResource(R.drawable.ic_action_imagelnk_broken);
		}
		return imageView;
	}

	/**
	 * Clearing the cache forces thumbnails to reload, and the budgets are recomputed from the
	 * current font and line settings before every row is rebound.
	 */
	public void invalidateLayout() {
		bitmapCache.evictAll();
		computeCharWidths();
		notifyDataSetChanged();
	}

	/**
	 * Rebinds the rows while keeping the cached thumbnails and the current budgets.
	 */
	public void refreshLayout() {
		notifyDataSetChanged();
	}
}
