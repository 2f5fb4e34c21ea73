package ml.machdas;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Button "Datei auswählen" der Einstellungen: gewählte Tätigkeitsliste in textFilename eintragen
 */
class GuiPreferences$2 extends SelectionAdapter {
	private GuiPreferences preferences;

	GuiPreferences$2(GuiPreferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		FileDialog dialog = new FileDialog(preferences.shell, SWT.OPEN);
		dialog.setText("T\u00e4tigkeitsliste ausw\u00e4hlen");
		dialog.setFileName(preferences.textFilename.getText());
		String filename = dialog.open();
		// Abbrechen -> nichts ändern
		if (filename != null) {
			preferences.textFilename.setText(filename);
		}
	}
}
