package ml.machdas;

import java.io.Serializable;
import java.util.Vector;

/**
 * 
 * Kategorien der Tätigkeitsliste; wird mit den Tätigkeiten in der Datei gespeichert
 * 
 * <br />
 * 
 */
public class TaskCategories implements Serializable {
	private static final long serialVersionUID = 1L;

	private Vector categories = new Vector();

	// Set by every change; reset after loading and saving.
	private transient boolean changed = false;

	/**
	 * getCategories
	 * 
	 * <br />
	 * 
	 * @return categories
	 */
	public Vector getCategories() {
		return categories;
	}

	/**
	 * setCategories
	 * 
	 * <br />
	 * 
	 */
	public void setCategories(Vector newCategories) {
		categories = newCategories;
		changed = true;
	}

	/**
	 * Kategorie an der Stelle index
	 * 
	 * <br />
	 * 
	 * @return Kategorie oder null, wenn index ungültig
	 */
	public String getCategory(int index) {
		if ((index < 0) || (index >= categories.size())) {
			return null;
		}
		return (String) categories.get(index);
	}

	/**
	 * getCategoryArray
	 * 
	 * <br />
	 * 
	 * @return alle Kategorien als Array
	 */
	public String[] getCategoryArray() {
		return (String[]) categories.toArray(new String[categories.size()]);
	}

	/**
	 * Kategorie hinzufügen, wenn sie noch nicht vorhanden ist
	 * 
	 * <br />
	 * 
	 */
	public void addCategory(String category) {
		if (!categories.contains(category)) {
			categories.add(category);
			changed = true;
		}
	}

	/**
	 * Standardkategorien hinzufügen; sie gelten nicht als Änderung
	 * 
	 * <br />
	 * 
	 */
	public void addDefaultCategories() {
		boolean wasChanged = changed;
		addCategory("Allgemein");
		addCategory("Arbeit");
		addCategory("Privat");
		changed = wasChanged;
	}

	/**
	 * haveChanged
	 * 
	 * <br />
	 * 
	 * @return true, wenn seit resetChanged geändert
	 */
	public boolean haveChanged() {
		return changed;
	}

	/**
	 * resetChanged
	 * 
	 * <br />
	 * 
	 */
	public void resetChanged() {
		changed = false;
	}
}
