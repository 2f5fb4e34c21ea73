package ml.machdas;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Preferences dialog that edits Configuration fields directly. Only one instance can be open at a
 * time, and the static field active tracks it.
 */
public class GuiPreferences
{
    // Variables to display data. The actual data of global options
    // is stored directly in the configuration object.
    Shell shell;
    GUI parentGui;
    Configuration mainConfig;

    Text textFilename;
    // Push buttons.
    private Button buttonFile;
    private Button buttonOk;
    private Button buttonCancel;
    // Check boxes.
    private Button buttonLoadAtStart;
    private Button buttonSaveAtExit;
    private Button buttonNewTaskInEditor;
    private Button buttonColorTableEntries;
    private Button buttonSaveWindowSize;
    private Button buttonConfirmDelete;
    private Button buttonConfigurationInHomeDir;
    private Button buttonSaveFiltersAtExit;
    private Button buttonLaunchBrowserAfterHtmlExport;
    private Button buttonShowCalendarWeek;

    // The currently open preferences dialog, null if none is open.
    private static GuiPreferences active;

    /**
     * If a dialog is already open, this call only focuses the existing one. The new object then
     * has no shell or widgets, so callers should not keep using it.
     */
    GuiPreferences(GUI gui, Configuration config)
    {
        if (active == null)
        {
            active = this;
            parentGui = gui;
            mainConfig = config;

            // Set up the window.
            shell = new Shell(parentGui.display, SWT.DIALOG_TRIM | SWT.MIN);
            shell.setText("Machdas Konfiguration");
            shell.setImage(gui.icon);
	        // Clearing active on dispose lets the next constructor call open a fresh dialog,
	        // however the shell was closed.
	        shell.addDisposeListener(new DisposeListener()
	        {
				public void widgetDisposed(DisposeEvent e)
				{
					disposeThis();
				}
	        });

            FormLayout layout = new FormLayout();
            layout.marginHeight = 5;
            layout.marginWidth = 5;
            shell.setLayout(layout);

            // Create and arrange widgets.
            this.createWidgets(shell);
            // All widgets must exist before this call because their FormData attach to one
            // another. pack comes after it so FormLayout computes the window size from these
            // attachments.
            this.arrangeWidgets();
            this.displayData();
            shell.pack();
            shell.open();
        }
        else
        {
        	active.setFocus();
        }
    }

    /**
     * This shell is disposed (e.g. after clicking OK button).
     */
    private void disposeThis()
    {
    	active = null;
    }

    /**
     * Creation order sets the keyboard tab order, which differs from the visual order set in
     * arrangeWidgets.
     */
    private void createWidgets(Shell parent)
    {
        // Create check boxes.
        buttonLoadAtStart = new Button(parent, SWT.CHECK);
        buttonLoadAtStart.setText("T\u00e4tigkeitsliste bei Programmstart automatisch laden");
        buttonSaveAtExit = new Button(parent, SWT.CHECK);
        buttonSaveAtExit.setText("T\u00e4tigkeitsliste bei Programmende automatisch speichern");
        buttonNewTaskInEditor = new Button(parent, SWT.CHECK);
        buttonNewTaskInEditor.setText("Neue T\u00e4tigkeiten im Bearbeitungsfenster erstellen");
        buttonColorTableEntries = new Button(parent, SWT.CHECK);
        buttonColorTableEntries.setText("\u00dcberf\u00e4llige T\u00e4tigkeiten farblich hervorheben");
        buttonSaveWindowSize = new Button(parent, SWT.CHECK);
        buttonSaveWindowSize.setText("Benutzerdefinierte Fensterposition und -gr\u00f6\u00dfe bei Programmstart laden");
        buttonConfirmDelete = new Button(parent, SWT.CHECK);
        buttonConfirmDelete.setText("Endg\u00fcltiges L\u00f6schen von T\u00e4tigkeiten best\u00e4tigen");
        buttonConfigurationInHomeDir = new Button(parent, SWT.CHECK);
        buttonConfigurationInHomeDir.setText("Konfiguration im Verzeichnis des Benutzers speichern");
        buttonSaveFiltersAtExit = new Button(parent, SWT.CHECK);
        buttonSaveFiltersAtExit.setText("Benutzerdefinierte Filtereinstellungen bei Programmstart laden");
        buttonLaunchBrowserAfterHtmlExport = new Button(parent,SWT.CHECK);
        buttonLaunchBrowserAfterHtmlExport.setText("Exportierte HTML-Dateien automatisch im Browser \u00f6ffnen");
        buttonShowCalendarWeek = new Button(parent,SWT.CHECK);
        buttonShowCalendarWeek.setText("Kalenderwochen im Auswahlfenster anzeigen");

        // Create push buttons.
        buttonFile = new Button(shell, SWT.PUSH | SWT.CENTER);
        buttonFile.setBounds(150, 200, 50, 25);
        buttonFile.setText("Datei ausw\u00e4hlen");
        // Put the chosen task list into textFilename.
        buttonFile.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                FileDialog dialog = new FileDialog(shell, SWT.OPEN);
                dialog.setText("T\u00e4tigkeitsliste ausw\u00e4hlen");
                dialog.setFileName(textFilename.getText());
                String filename = dialog.open();
                // Abbrechen -> nichts ändern
                if (filename != null)
                {
                    textFilename.setText(filename);
                }
            }
        });
        buttonOk = new Button(shell, SWT.PUSH | SWT.CENTER);
        buttonOk.setText("Konfiguration \u00fcbernehmen");
        // ok button selected -> store data and close prefs dialog.
        buttonOk.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                storeData();
                parentGui.mainMachdas.guiSaveConfiguration();
                shell.dispose();
            }
        });
        buttonCancel = new Button(shell, SWT.PUSH | SWT.CENTER);
        buttonCancel.setText("Abbrechen");
        // cancel button selected -> close prefs dialog without storing data.
        buttonCancel.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                shell.dispose();
            }
        });

        // Create input field for filename.
        textFilename = new Text(shell, SWT.BORDER);
    }

    /**
     * The check boxes form a vertical chain, each 5 pixels below the previous one. Inserting a new
     * box means re-pointing the top attachment of the box below it.
     */
    private void arrangeWidgets()
    {
        // Arrange widgets using a form layout.
        FormData formData;

        formData = new FormData();
        formData.top = new FormAttachment(0, 0);
        formData.left = new FormAttachment(0, 0);
        buttonLoadAtStart.setLayoutData(formData);

        // Align text input field under 'load at start' check box.
        formData = new FormData();
        formData.top = new FormAttachment(buttonLoadAtStart, 5);
        // Indents the filename field 15 pixels from the check box's left edge, grouping it with
        // "load at start".
        formData.left = new FormAttachment(buttonLoadAtStart, 15, SWT.LEFT);
        formData.width = 220;
        textFilename.setLayoutData(formData);

        // Align the file button right next to the text input field.
        formData = new FormData();
        // CENTER alignment lines the file button up with the vertical centre of the text field.
        formData.bottom = new FormAttachment(textFilename, 0, SWT.CENTER);
        formData.left = new FormAttachment(textFilename, 5);
        buttonFile.setLayoutData(formData);

        // Under the text field is the "Save at exit" check box.
        formData = new FormData();
        // A 10 pixel gap instead of 5 sets the filename row apart from the next check box.
        formData.top = new FormAttachment(textFilename, 10);
        formData.left = new FormAttachment(0, 0);
        buttonSaveAtExit.setLayoutData(formData);

        // Under "Save at exit" is "New task in editor" check box.
        formData = new FormData();
        formData.top = new FormAttachment(buttonSaveAtExit, 5);
        formData.left = new FormAttachment(0, 0);
        buttonNewTaskInEditor.setLayoutData(formData);

        // Under "New task in editor" check box is "Confirm delete" check box.
        formData = new FormData();
        formData.top = new FormAttachment(buttonNewTaskInEditor, 5);
        formData.left = new FormAttachment(0, 0);
        buttonConfirmDelete.setLayoutData(formData);

        // Under "Confirm delete" is "Launch browser after HTML export" check box.
        formData = new FormData();
        formData.top = new FormAttachment(buttonConfirmDelete, 5);
        formData.left = new FormAttachment(0, 0);
        buttonLaunchBrowserAfterHtmlExport.setLayoutData(formData);

        // Under "Launch browser after HTML export" is "Table entries with colors" check box.
        formData = new FormData();
        formData.top = new FormAttachment(buttonLaunchBrowserAfterHtmlExport, 5);
        formData.left = new FormAttachment(0, 0);
        buttonColorTableEntries.setLayoutData(formData);

        // Under "Table entries with colors" is "Show KW" check box.
        formData = new FormData();
        formData.top = new FormAttachment(buttonColorTableEntries, 5);
        formData.left = new FormAttachment(0, 0);
        buttonShowCalendarWeek.setLayoutData(formData);

        // Under "Show KW" is "Save window size at exit" check box.
        formData = new FormData();
        formData.top = new FormAttachment(buttonShowCalendarWeek, 5);
        formData.left = new FormAttachment(0, 0);
        buttonSaveWindowSize.setLayoutData(formData);

        // Under "Save window size at exit" is "Save filters at exit" check box.
        formData = new FormData();
        formData.top = new FormAttachment(buttonSaveWindowSize, 5);
        formData.left = new FormAttachment(0, 0);
        buttonSaveFiltersAtExit.setLayoutData(formData);

        // Under "Save filters at exit" is "Store configuration in home dir" check box.
        formData = new FormData();
        formData.top = new FormAttachment(buttonSaveFiltersAtExit, 5);
        formData.left = new FormAttachment(0, 0);
        buttonConfigurationInHomeDir.setLayoutData(formData);

        // Align cancel button at the bottom and at the right of the window.
        formData = new FormData();
        // 15 pixels separate the push buttons from the last check box.
        formData.top = new FormAttachment(buttonConfigurationInHomeDir, 15);
        formData.right = new FormAttachment(100, 0);
        buttonCancel.setLayoutData(formData);

        // Align OK button at the top and right of the cancel button.
        formData = new FormData();
        formData.top = new FormAttachment(buttonCancel, 0, SWT.TOP);
        // The negative offset places OK 5 pixels to the left of Cancel.
        formData.right = new FormAttachment(buttonCancel, -5);
        buttonOk.setLayoutData(formData);
    }

    /**
     * Display initial data (from configuration) in the corresponding widgets.
     */
    private void displayData()
    {
        buttonLoadAtStart.setSelection(mainConfig.loadAtStart);
        // SWT Text.setText rejects null, so mainConfig.filename must not be null when the dialog
        // opens.
        textFilename.setText(mainConfig.filename);
        buttonSaveAtExit.setSelection(mainConfig.saveAtExit);
        // Field and widget names differ: this box maps to addTaskDialog, the window-size box to
        // loadWindowSize and the filter box to loadFiltersAtStart.
        buttonNewTaskInEditor.setSelection(mainConfig.addTaskDialog);
        buttonColorTableEntries.setSelection(mainConfig.colorTableEntries);
        buttonSaveWindowSize.setSelection(mainConfig.loadWindowSize);
        buttonConfirmDelete.setSelection(mainConfig.confirmDelete);
        buttonLaunchBrowserAfterHtmlExport.setSelection(mainConfig.launchBrowserAfterHtmlExport);
        buttonShowCalendarWeek.setSelection(mainConfig.displayCalendarWeek);
        // If the configuration already lies in the user's home dir
        // -> set check box and disable.
        if (mainConfig.isConfigurationInHomeDir())
        {
        	// The box is disabled and checked, so storeData always writes true to
        	// saveConfigurationInHomeDir in this case.
        	buttonConfigurationInHomeDir.setEnabled(false);
        	buttonConfigurationInHomeDir.setSelection(true);
        }
        // Else -> use value from configuration.
        else
        {
        	buttonConfigurationInHomeDir.setSelection(mainConfig.saveConfigurationInHomeDir);
        }
        buttonSaveFiltersAtExit.setSelection(mainConfig.loadFiltersAtStart);
    }

    /**
     * Saves the data in the widgets into associated data variables.
     */
    final void storeData()
    {
        // Reads every widget, so it must run before the shell is disposed, since SWT throws on
        // disposed widgets. needsSave is set even when no value changed.
        mainConfig.loadAtStart = buttonLoadAtStart.getSelection();
        mainConfig.filename  = textFilename.getText();
        mainConfig.saveAtExit = buttonSaveAtExit.getSelection();
        mainConfig.addTaskDialog = buttonNewTaskInEditor.getSelection();
        // Check whether value for 'color table entries' changed -> refresh the table.
        if (mainConfig.colorTableEntries != buttonColorTableEntries.getSelection())
        {
        	// The new value is stored before refreshTable so that the label provider, which reads
        	// colorTableEntries, colours the rows with it.
        	mainConfig.colorTableEntries = buttonColorTableEntries.getSelection();
        	parentGui.refreshTable();
        }
        mainConfig.loadWindowSize = buttonSaveWindowSize.getSelection();
        mainConfig.confirmDelete  = buttonConfirmDelete.getSelection();
        mainConfig.launchBrowserAfterHtmlExport = buttonLaunchBrowserAfterHtmlExport.getSelection();
        mainConfig.displayCalendarWeek = buttonShowCalendarWeek.getSelection();
        mainConfig.saveConfigurationInHomeDir = buttonConfigurationInHomeDir.getSelection();
        mainConfig.loadFiltersAtStart = buttonSaveFiltersAtExit.getSelection();

        // Inform main part that configuration has been changed.
        mainConfig.needsSave = true;
    }

    /**
     * Put the focus to the preferences dialog.
     */
    private void setFocus()
    {
    	// Used when another dialog is requested while this one is open.
    	shell.setFocus();
    }
}
