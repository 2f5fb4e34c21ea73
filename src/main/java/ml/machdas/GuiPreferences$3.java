package ml.machdas;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Button "Konfiguration übernehmen" der Einstellungen: Daten übernehmen, Konfiguration speichern
 * und Fenster schließen
 */
class GuiPreferences$3 extends SelectionAdapter {
	private GuiPreferences preferences;

	GuiPreferences$3(GuiPreferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		preferences.storeData();
		preferences.parentGui.mainMachdas.guiSaveConfiguration();
		preferences.shell.dispose();
	}
}
