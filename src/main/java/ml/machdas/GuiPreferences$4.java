package ml.machdas;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Button "Abbrechen" der Einstellungen: Fenster schließen, ohne Daten zu übernehmen
 */
class GuiPreferences$4 extends SelectionAdapter {
	private GuiPreferences preferences;

	GuiPreferences$4(GuiPreferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		preferences.shell.dispose();
	}
}
