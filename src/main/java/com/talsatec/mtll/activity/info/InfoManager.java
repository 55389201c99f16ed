/*
 * One shared instance carries a detail screen's inputs and outputs between screens. A caller hands
 * over the picture list with setItems or setImageList, which also record which kind of list it
 * was, and may set needsResult before starting the screen. The screen reads each picture's fields
 * by index, records edits in the EditHistory, and sets changed and shared as the user acts. reset
 * must run when the screen closes, or the next screen sees the old list, history and flags.
 */
package com.talsatec.mtll.activity.info;

import com.talsatec.mtll.model.ImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * What the template detail screens work on: the list of pictures they page through (handed over
 * before the screen is started), the edit history of the picture on screen, and whether the
 * words were changed or the picture shared meanwhile. One instance for the app.
 */
public class InfoManager {

	/**
	 * Created when the class loads, so getInstance never returns null and needs no locking.
	 */
	private static final InfoManager instance = new InfoManager();

	/**
	 * Raw list: every getter casts its element to ImageItem, so a list holding anything else fails
	 * at the first read with ClassCastException.
	 */
	private List items = new ArrayList();
	private boolean fromGallery;
	private boolean needsResult;
	private boolean changed;
	private boolean shared;
	private final EditHistory history = new EditHistory();

	public static InfoManager getInstance() {
		return instance;
	}

	/** Pictures from a list screen. */
	public void setItems(List items) {
		// The caller's list is kept, not copied, so later changes the caller makes to it show
		// here.
		this.items = items;
		fromGallery = false;
	}

	/** Pictures the user took or picked from the gallery. */
	public void setImageList(List items) {
		this.items = items;
		fromGallery = true;
	}

	public int getCount() {
		return items.size();
	}

	/**
	 * An index outside 0..getCount()-1 throws IndexOutOfBoundsException from the list.
	 */
	private ImageItem item(int index) {
		return (ImageItem) items.get(index);
	}

	public int getTemplateId(int index) {
		return item(index).getTemplateId();
	}

	public int getFormat(int index) {
		return item(index).getFormat();
	}

	public int getStyleId(int index) {
		return item(index).getStyleId();
	}

	public int getType(int index) {
		return item(index).getType();
	}

	public String getWords(int index) {
		return item(index).getWords();
	}

	public int getMaxLength(int index) {
		return item(index).getMaxLength();
	}

	public int getInputMax(int index) {
		return item(index).getInputMax();
	}

	/** The picture's file or URL. */
	public String getPath(int index) {
		return item(index).getPath();
	}

	public String getInitText(int index) {
		return item(index).getInitText();
	}

	public String getTitle(int index) {
		return item(index).getTitle();
	}

	public String getTag(int index) {
		return item(index).getTag();
	}

	public int getSourceId(int index) {
		return item(index).getSourceId();
	}

	public int getNo(int index) {
		return item(index).getNo();
	}

	public boolean isFromGallery() {
		return fromGallery;
	}

	public boolean needsResult() {
		return needsResult;
	}

	public void setNeedsResult(boolean needsResult) {
		this.needsResult = needsResult;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public EditHistory getHistory() {
		return history;
	}

	/** Forgets the pictures, the history and the flags when the detail screen closes. */
	public void reset() {
		// A new empty list rather than clearing the old one, so the list the caller handed in
		// keeps its contents.
		items = new ArrayList();
		fromGallery = false;
		needsResult = false;
		changed = false;
		shared = false;
		history.clear();
	}

	/**
	 * The versions of the picture being edited, one entry per step (index 0 the picture as it came
	 * in). Adding at an index drops the entries after it, as a new edit after going back replaces
	 * the undone ones.
	 */
	public static class EditHistory {

		private final List<Entry> entries = new ArrayList<Entry>();

		static class Entry {
			String text;
			String imagePath;
			String originalPath;
			int effect;
			String extra1;
			String extra2;
			boolean saved;
		}

		public void add(int index, String text, String imagePath, String originalPath, int effect, String extra1,
				String extra2) {
			// Trims the tail down to index entries, then appends. With 5 entries, add(2, ...)
			// drops entries 4, 3 and 2, and the new one becomes entry 2 of 3. An index past the
			// end trims nothing, so the entry lands at size(), not at index.
			while (entries.size() > index) {
				entries.remove(entries.size() - 1);
			}
			Entry entry = new Entry();
			entry.text = text;
			entry.imagePath = imagePath;
			entry.originalPath = originalPath;
			entry.effect = effect;
			entry.extra1 = extra1;
			entry.extra2 = extra2;
			// A new entry starts unsaved; only markSaved sets the flag, and nothing here clears
			// it.
			entries.add(entry);
		}

		public int size() {
			return entries.size();
		}

		public void clear() {
			entries.clear();
		}

		public String getImagePath(int index) {
			return entries.get(index).imagePath;
		}

		public String getOriginalPath(int index) {
			return entries.get(index).originalPath;
		}

		public String getText(int index) {
			return entries.get(index).text;
		}

		/** The effect applied in that step; 0 for none. */
		public int getEffect(int index) {
			return entries.get(index).effect;
		}

		public boolean hasEffect(int index) {
			return entries.get(index).effect != 0;
		}

		public boolean isSaved(int index) {
			return entries.get(index).saved;
		}

		public void markSaved(int index) {
			entries.get(index).saved = true;
		}
	}
}
