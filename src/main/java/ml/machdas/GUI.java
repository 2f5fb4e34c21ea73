/*
 * Builds and runs the main SWT window of the task list: a filter bar with three combos, a JFace
 * table over a TaskList, a field for adding tasks, and the menu bar. Every user action is
 * forwarded to a Machdas gui* method. Machdas pushes its results back through setTasks, sortTasks,
 * changeCategories, changeName and enableAddTask. The constructor creates the display, shell and
 * images, create() builds the widgets, and display() runs the event loop until the shell is
 * disposed. The TaskContentProvider listens to taskList and updates the viewer row by row, and
 * sortCriteria remembers the sort column of each view. Closing the window or ending the desktop
 * session first writes the window geometry and the filters into the Configuration.
 */
package ml.machdas;

import java.util.Vector;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * 
 * Hauptfenster von Machdas
 * 
 * <br />
 * 
 * Zeigt die Tätigkeiten der gewählten Ansicht in einer Tabelle und leitet jede Aktion an Machdas
 * weiter.
 * 
 */
public class GUI {
	/**
	 * Default display; display() disposes it after the event loop ends, which is why timerNewDay
	 * checks isDisposed before posting work.
	 */
	Display display;
	Machdas mainMachdas;
	// The tasks the table shows; Machdas fills it through setTasks.
	TaskList taskList;

	/**
	 * Images are loaded once in the constructor and are package-private, so other classes of the
	 * package can reach them through this GUI.
	 */
	Image icon;
	Image iconI;
	Image iconR;
	Image iconRI;
	Image iconCalendar;

	private Shell shell;
	private TableViewer viewer;
	private Table table;
	private Combo comboPriority;
	private Combo comboCategory;
	private Combo comboType;
	private Text textNewTask;
	private Button buttonNewTask;
	private MenuItem itemNewTask;
	private MenuItem itemCompleted;
	private MenuItem itemCompletedNoRepeatCheck;
	private MenuItem itemReactivate;
	/**
	 * Radio items of the three views; index 0 is never assigned, so the indices match the
	 * showTasks values that sortTasks loops over from 1.
	 */
	private MenuItem[] itemView;

	// Sort column of each view, indexed by showTasks (1 current, 2 future, 3 archive).
	private int[] sortCriteria = { 0, 3, 3, 6 };

	/**
	 * Column order fixes the indices shared by sortCriteria, Configuration.tableColumnWidth and
	 * the fixed getColumn(6) in sortTasks; column 0 has an empty title.
	 */
	private static final String[] columnTitles = { "", "T\u00e4tigkeit", "Kategorie", "von", "bis",
			"Priorit\u00e4t", "zuletzt durchgef\u00fchrt" };

	/**
	 * Konstruktor: Display und Hauptfenster (noch nicht geöffnet) erzeugen
	 * 
	 * <br />
	 * 
	 */
	public GUI(Machdas machdas) {
		// Only creates the shell without opening it; create() must run before display() and before
		// any public method that touches widgets, since those fields stay null until then.
		mainMachdas = machdas;
		display = Display.getDefault();
		shell = new Shell(display);
		taskList = new TaskList();

		icon = loadImage("Machdas.png");
		iconI = loadImage("TaskInfo.png");
		iconR = loadImage("TaskRepeat.png");
		iconRI = loadImage("TaskRepeatInfo.png");
		iconCalendar = loadImage("Calendar.png");
	}

	private Image loadImage(String name) {
		// The resource path is relative to the package of GUI, so the images sit in an images
		// folder beside this class on the classpath.
		return new Image(display, GUI.class.getResourceAsStream("images/" + name));
	}

	/**
	 * Fenster aufbauen
	 * 
	 * <br />
	 * 
	 */
	public void create() {
		Configuration configuration = mainMachdas.getConfiguration();

		shell.setText("Machdas");
		shell.setImage(icon);
		shell.setLayout(new GridLayout());
		// The menu is built first because sortTasks and enableAddTask use the menu item fields it
		// assigns.
		createMenu();

		// Filterleiste
		Composite filterBar = new Composite(shell, SWT.NONE);
		// Six grid columns put the three label/combo pairs on one row.
		filterBar.setLayout(new GridLayout(6, false));
		new Label(filterBar, SWT.NONE).setText("Priorit\u00e4t ab");
		comboPriority = new Combo(filterBar, SWT.READ_ONLY);
		comboPriority.setItems(getPriorities().getPriorityArray());
		comboPriority.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The selection index equals the position in the priority array, because the items
				// come straight from getPriorityArray.
				mainMachdas.guiMinPriortyChange(comboPriority.getSelectionIndex());
			}
		});
		new Label(filterBar, SWT.NONE).setText("Kategorie");
		comboCategory = new Combo(filterBar, SWT.READ_ONLY);
		// No items are set here; changeCategories fills the combo later with "alle" at index 0.
		comboCategory.setVisibleItemCount(21);
		comboCategory.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mainMachdas.guiFilterCategoryChange(getCategoryFilter());
			}
		});
		new Label(filterBar, SWT.NONE).setText("Art");
		comboType = new Combo(filterBar, SWT.READ_ONLY);
		// Index = Machdas.ANY, ONETIME, REPEAT
		comboType.setItems(new String[] { "alle", "einmalig", "wiederkehrend" });
		comboType.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mainMachdas.guiTypeFilterChange(comboType.getSelectionIndex());
			}
		});

		// Tabelle
		viewer = new TableViewer(shell, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		table = viewer.getTable();
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setHeaderVisible(true);
		// Creates one column per title, taking each width from tableColumnWidth at the same index,
		// so that array needs at least seven entries.
		for (int index = 0; index < columnTitles.length; index++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(columnTitles[index]);
			column.setWidth(configuration.tableColumnWidth[index]);
			// Final copy of the loop index so that each header listener keeps its own column.
			final int sortIndex = index;
			column.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Remembers the column for the view being shown, so sortTasks restores it
					// after a view switch; for example, clicking "Kategorie" in view 2 sets
					// sortCriteria[2] to 2.
					sortCriteria[mainMachdas.getShowTasks()] = sortIndex;
					viewer.setComparator(new GuiDisplaySorter(GUI.this, sortIndex));
				}
			});
		}
		viewer.setContentProvider(new TaskContentProvider());
		viewer.setLabelProvider(new GuiTableLabelProvider(this));
		// The input is taskList itself; getElements ignores its argument and reads taskList
		// directly.
		viewer.setInput(taskList);
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				editTasks();
			}
		});

		// Eingabe neuer Tätigkeiten
		Composite addBar = new Composite(shell, SWT.NONE);
		addBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addBar.setLayout(new GridLayout(2, false));
		textNewTask = new Text(addBar, SWT.BORDER);
		textNewTask.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// widgetDefaultSelected fires when Enter is pressed in the single-line field, so Enter
		// acts like the button.
		textNewTask.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				addTask();
			}
		});
		buttonNewTask = new Button(addBar, SWT.PUSH);
		buttonNewTask.setText("Neue T\u00e4tigkeit");
		buttonNewTask.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addTask();
			}
		});

		// Categories must be in the combo before resetView selects index 0 and before a saved
		// category name can be restored below.
		changeCategories(mainMachdas.getCategories());
		resetView();
		// Combo.select and setText send no selection events, so restoring the saved filters does
		// not notify Machdas here.
		if (configuration.loadFiltersAtStart) {
			comboPriority.select(configuration.filterPriority);
			comboType.select(configuration.filterType);
			if (configuration.filterCategory != null) {
				// On a read-only combo, setText only selects a matching item, so a saved category
				// that no longer exists leaves "alle" selected.
				comboCategory.setText(configuration.filterCategory);
			}
		}

		// The saved size is always applied, while the saved position is applied only when
		// loadWindowSize is set.
		shell.setSize(configuration.mainWindowWidth, configuration.mainWindowHeight);
		if (configuration.loadWindowSize) {
			shell.setLocation(configuration.mainWindowXPos, configuration.mainWindowYPos);
		}

		// Fenster schließen (auch Datei -> Beenden)
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				storeConfiguration();
				event.doit = mainMachdas.guiExit();
			}
		});
		// Ende der Sitzung des Desktops
		display.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				storeConfiguration();
				mainMachdas.guiShutdownExit();
			}
		});
	}

	/**
	 * Menüleiste aufbauen
	 * 
	 * <br />
	 * 
	 */
	private void createMenu() {
		Menu menuBar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menuBar);

		Menu menu = createSubMenu(menuBar, "&Datei");
		addMenuItem(menu, "&Neu", SWT.PUSH, new Runnable() {
			public void run() {
				mainMachdas.guiNewFile();
			}
		});
		addMenuItem(menu, "\u00d6&ffnen...", SWT.PUSH, new Runnable() {
			public void run() {
				mainMachdas.guiLoadFile();
			}
		});
		addMenuItem(menu, "&Speichern", SWT.PUSH, new Runnable() {
			public void run() {
				mainMachdas.guiSaveFile();
			}
		});
		addMenuItem(menu, "Speichern &unter...", SWT.PUSH, new Runnable() {
			public void run() {
				mainMachdas.guiSaveFileAs();
			}
		});
		new MenuItem(menu, SWT.SEPARATOR);
		addMenuItem(menu, "&Importieren...", SWT.PUSH, new Runnable() {
			public void run() {
				mainMachdas.guiMergeTaskList();
			}
		});
		addMenuItem(menu, "Auswahl speichern unter...", SWT.PUSH, new Runnable() {
			public void run() {
				mainMachdas.guiSaveSelectionAs(getSelectedTasks());
			}
		});
		// Titles and export types are paired by index, so both arrays must keep the same order and
		// length.
		Menu exportMenu = createSubMenu(menu, "Auswahl &exportieren");
		String[] exportTitles = { "HTML-\u00dcbersicht...", "HTML-Details...",
				"Text-\u00dcbersicht...", "Text-Details..." };
		int[] exportTypes = { Machdas.HTMLOVERVIEW, Machdas.HTMLDETAIL, Machdas.TEXTOVERVIEW,
				Machdas.TEXTDETAIL };
		for (int index = 0; index < exportTypes.length; index++) {
			// Final copy per iteration so that each menu item keeps its own export type.
			final int exportType = exportTypes[index];
			addMenuItem(exportMenu, exportTitles[index], SWT.PUSH, new Runnable() {
				public void run() {
					mainMachdas.guiExportSelectionAs(getSelectedTasks(), exportType);
				}
			});
		}
		new MenuItem(menu, SWT.SEPARATOR);
		addMenuItem(menu, "E&instellungen...", SWT.PUSH, new Runnable() {
			public void run() {
				new GuiPreferences(GUI.this, mainMachdas.getConfiguration());
			}
		});
		new MenuItem(menu, SWT.SEPARATOR);
		addMenuItem(menu, "&Beenden", SWT.PUSH, new Runnable() {
			public void run() {
				// Closing the shell sends the same SWT.Close event as the title bar, so settings
				// are stored and guiExit decides.
				shell.close();
			}
		});

		menu = createSubMenu(menuBar, "&T\u00e4tigkeit");
		// Kept in a field so that enableAddTask can disable adding together with the text field
		// and button.
		itemNewTask = addMenuItem(menu, "&Neu...", SWT.PUSH, new Runnable() {
			public void run() {
				addTask();
			}
		});
		addMenuItem(menu, "&Bearbeiten...", SWT.PUSH, new Runnable() {
			public void run() {
				editTasks();
			}
		});
		itemCompleted = addMenuItem(menu, "&Erledigt", SWT.PUSH, new Runnable() {
			public void run() {
				completeTasks(true);
			}
		});
		itemCompletedNoRepeatCheck = addMenuItem(menu, "E&ndg\u00fcltig erledigt", SWT.PUSH,
				new Runnable() {
					public void run() {
						completeTasks(false);
					}
				});
		itemReactivate = addMenuItem(menu, "&Reaktivieren", SWT.PUSH, new Runnable() {
			public void run() {
				// Works on an array snapshot because removeTask changes taskList during the loop;
				// each reactivated task leaves the archive table.
				Object[] tasks = getSelectedTasks().getTasks().toArray();
				for (int index = 0; index < tasks.length; index++) {
					mainMachdas.guiTaskReactivated((Task) tasks[index]);
					taskList.removeTask((Task) tasks[index]);
				}
			}
		});
		new MenuItem(menu, SWT.SEPARATOR);
		addMenuItem(menu, "&L\u00f6schen", SWT.PUSH, new Runnable() {
			public void run() {
				removeTasks();
			}
		});

		menu = createSubMenu(menuBar, "&Ansicht");
		// Size 4 so that the view numbers 1 to 3 can be used directly as indices.
		itemView = new MenuItem[4];
		itemView[1] = addMenuItem(menu, "&Aktuell", SWT.RADIO, new Runnable() {
			public void run() {
				mainMachdas.guiChangeToCurTasks();
			}
		});
		itemView[2] = addMenuItem(menu, "&Zuk\u00fcnftig", SWT.RADIO, new Runnable() {
			public void run() {
				mainMachdas.guiChangeToFutTasks();
			}
		});
		itemView[3] = addMenuItem(menu, "A&rchiv", SWT.RADIO, new Runnable() {
			public void run() {
				mainMachdas.guiChangeToOldTasks();
			}
		});
		new MenuItem(menu, SWT.SEPARATOR);
		addMenuItem(menu, "Ansicht &zur\u00fccksetzen", SWT.PUSH, new Runnable() {
			public void run() {
				mainMachdas.guiResetView();
			}
		});

		menu = createSubMenu(menuBar, "&Hilfe");
		addMenuItem(menu, "\u00dcber &Machdas", SWT.PUSH, new Runnable() {
			public void run() {
				new GuiAbout(GUI.this);
			}
		});
	}

	private Menu createSubMenu(Menu parent, String text) {
		MenuItem item = new MenuItem(parent, SWT.CASCADE);
		item.setText(text);
		Menu menu = new Menu(item);
		item.setMenu(menu);
		return menu;
	}

	/**
	 * style and action are final because the anonymous listener uses them.
	 */
	private MenuItem addMenuItem(Menu menu, String text, final int style, final Runnable action) {
		final MenuItem item = new MenuItem(menu, style);
		item.setText(text);
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Radio items also report being deselected.
				if (style != SWT.RADIO || item.getSelection()) {
					action.run();
				}
			}
		});
		return item;
	}

	/**
	 * Fenster öffnen und Ereignisschleife bis zum Schließen ausführen
	 * 
	 * <br />
	 * 
	 */
	public void display() {
		shell.open();
		// Standard SWT loop: it dispatches pending events and sleeps when none are waiting, until
		// the Close handler lets the shell be disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	/**
	 * Fensterposition, Spaltenbreiten und Filter in die Konfiguration übernehmen
	 * 
	 * <br />
	 * 
	 */
	private void storeConfiguration() {
		Configuration configuration = mainMachdas.getConfiguration();
		// Bounds and column widths are saved only when loadWindowSize is set; needsSave marks the
		// configuration for writing.
		if (configuration.loadWindowSize) {
			Rectangle bounds = shell.getBounds();
			configuration.mainWindowXPos = bounds.x;
			configuration.mainWindowYPos = bounds.y;
			configuration.mainWindowWidth = bounds.width;
			configuration.mainWindowHeight = bounds.height;
			// All seven column widths are copied back to the same indices they were read from in
			// create().
			for (int index = 0; index < table.getColumnCount(); index++) {
				configuration.tableColumnWidth[index] = table.getColumn(index).getWidth();
			}
			configuration.needsSave = true;
		}
		if (configuration.loadFiltersAtStart) {
			configuration.filterPriority = comboPriority.getSelectionIndex();
			configuration.filterCategory = getCategoryFilter();
			configuration.filterType = comboType.getSelectionIndex();
			configuration.needsSave = true;
		}
	}

	/**
	 * Gewählte Kategorie des Filters, null für alle
	 * 
	 * <br />
	 * 
	 */
	private String getCategoryFilter() {
		// Index 0 ("alle") and -1 (nothing selected) both give null, meaning no category filter.
		if (comboCategory.getSelectionIndex() > 0) {
			return comboCategory.getText();
		}
		return null;
	}

	/**
	 * Ausgewählte Tätigkeiten der Tabelle
	 * 
	 * <br />
	 * 
	 */
	private TaskList getSelectedTasks() {
		TaskList selection = new TaskList();
		// Copies the selected rows into a new TaskList, so callers can change taskList while they
		// iterate.
		Object[] tasks = ((IStructuredSelection) viewer.getSelection()).toArray();
		for (int index = 0; index < tasks.length; index++) {
			selection.addTask((Task) tasks[index]);
		}
		return selection;
	}

	/**
	 * Neue Tätigkeit im Bearbeitungsfenster oder direkt aus dem Eingabefeld
	 * 
	 * <br />
	 * 
	 */
	private void addTask() {
		// A new task gets the filtered category, or the first category when the filter is "alle";
		// getCategory returns null when no categories exist.
		String category = getCategoryFilter();
		if (category == null) {
			category = mainMachdas.getCategories().getCategory(0);
		}
		// With addTaskDialog the edit window handles the new task; otherwise an empty field adds
		// nothing and leaves the field as it is.
		if (mainMachdas.getConfiguration().addTaskDialog) {
			new GuiEditTask(this, taskList, category);
		}
		else if (!textNewTask.getText().equals("")) {
			mainMachdas.guiTaskAdded(new Task(textNewTask.getText(), category));
			// After adding, Machdas recalculates the view, and only then is the field cleared for
			// the next entry.
			mainMachdas.guiChangeTasks();
			textNewTask.setText("");
		}
	}

	private void editTasks() {
		Object[] tasks = getSelectedTasks().getTasks().toArray();
		for (int index = 0; index < tasks.length; index++) {
			// Opens one edit window per selected task, so a multi-selection opens several windows.
			new GuiEditTask(this, (Task) tasks[index]);
		}
	}

	/**
	 * Ausgewählte Tätigkeiten erledigen
	 * 
	 * <br />
	 * 
	 */
	private void completeTasks(boolean repeatCheck) {
		// Array snapshot, because removeTask shrinks taskList inside the loop.
		Object[] tasks = getSelectedTasks().getTasks().toArray();
		for (int index = 0; index < tasks.length; index++) {
			Task task = (Task) tasks[index];
			boolean staysInView;
			if (repeatCheck) {
				staysInView = mainMachdas.guiTaskCompleted(task);
			}
			else {
				staysInView = mainMachdas.guiTaskCompletedNoRepeatCheck(task);
			}
			// When Machdas reports that the task still belongs to the view, only its row is
			// refreshed; otherwise the row is removed.
			if (staysInView) {
				taskList.taskChanged(task);
			}
			else {
				taskList.removeTask(task);
			}
		}
	}

	/**
	 * Ausgewählte Tätigkeiten löschen, bei confirmDelete nach Rückfrage
	 * 
	 * <br />
	 * 
	 */
	private void removeTasks() {
		Object[] tasks = getSelectedTasks().getTasks().toArray();
		// With nothing selected, no confirmation is shown.
		if (tasks.length == 0) {
			return;
		}
		// Thanks to short-circuit evaluation the question is only asked when confirmDelete is set;
		// any answer other than YES cancels the whole deletion.
		if (mainMachdas.getConfiguration().confirmDelete
				&& yesNoBox("Ausgew\u00e4hlte T\u00e4tigkeiten endg\u00fcltig l\u00f6schen?",
						"T\u00e4tigkeiten l\u00f6schen") != Machdas.YES) {
			return;
		}
		for (int index = 0; index < tasks.length; index++) {
			mainMachdas.guiTaskRemoved((Task) tasks[index]);
			taskList.removeTask((Task) tasks[index]);
		}
	}

	public void warningBox(String msg) {
		MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
		box.setText("Machdas");
		box.setMessage(msg);
		box.open();
	}

	/**
	 * yesNoBox
	 * 
	 * <br />
	 * 
	 * @return Machdas.YES oder Machdas.NO
	 */
	public int yesNoBox(String msg, String title) {
		MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		box.setText(title);
		box.setMessage(msg);
		// Any result other than SWT.YES maps to Machdas.NO.
		if (box.open() == SWT.YES) {
			return Machdas.YES;
		}
		return Machdas.NO;
	}

	/**
	 * messageBox
	 * 
	 * <br />
	 * 
	 * @return Machdas.YES, Machdas.NO oder Machdas.CANCEL
	 */
	public int messageBox(String msg, String title) {
		MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
		box.setText(title);
		box.setMessage(msg);
		switch (box.open()) {
		case SWT.YES:
			return Machdas.YES;
		case SWT.NO:
			return Machdas.NO;
		// Both CANCEL and any other result from the box map to Machdas.CANCEL.
		default:
			return Machdas.CANCEL;
		}
	}

	/**
	 * Dateiauswahl zum Laden
	 * 
	 * <br />
	 * 
	 * @return Dateiname oder null
	 */
	public String LoadDialog() {
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		dialog.setText("T\u00e4tigkeitsliste laden");
		return dialog.open();
	}

	/**
	 * Dateiauswahl zum Speichern
	 * 
	 * <br />
	 * 
	 * @return Dateiname oder null
	 */
	public String SaveDialog(String name) {
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setText("T\u00e4tigkeitsliste speichern");
		// Makes the dialog ask before an existing file is overwritten.
		dialog.setOverwrite(true);
		if (name != null) {
			dialog.setFileName(name);
		}
		return dialog.open();
	}

	/**
	 * Dateiauswahl zum Exportieren
	 * 
	 * <br />
	 * 
	 * @return Dateiname oder null
	 */
	public String ExportDialog(String name, int exportType) {
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setText("Auswahl exportieren");
		dialog.setOverwrite(true);
		// Export types numbered up to HTMLDETAIL get the *.html filter; all higher types get
		// *.txt.
		if (exportType <= Machdas.HTMLDETAIL) {
			dialog.setFilterExtensions(new String[] { "*.html" });
		}
		else {
			dialog.setFilterExtensions(new String[] { "*.txt" });
		}
		dialog.setFileName(name);
		return dialog.open();
	}

	public boolean closeEditWindows() {
		// Delegates to GuiEditTask, whose boolean result is passed on to the caller unchanged.
		return GuiEditTask.CloseAll();
	}

	/**
	 * Fenstertitel mit dem Namen der Tätigkeitsliste
	 * 
	 * <br />
	 * 
	 */
	public void changeName(String filename) {
		if (filename == null) {
			shell.setText("Machdas");
		}
		else {
			shell.setText("Machdas - " + filename);
		}
	}

	/**
	 * Kategorien des Filters neu setzen
	 * 
	 * <br />
	 * 
	 */
	public void changeCategories(TaskCategories categories) {
		// Remembers the current choice so it survives the rebuild; a category that has vanished
		// gives indexOf -1, which Math.max turns into 0 ("alle").
		String selected = comboCategory.getText();
		comboCategory.removeAll();
		comboCategory.add("alle");
		String[] names = categories.getCategoryArray();
		for (int index = 0; index < names.length; index++) {
			comboCategory.add(names[index]);
		}
		comboCategory.select(Math.max(comboCategory.indexOf(selected), 0));
	}

	/**
	 * Filter zurücksetzen und aktuelle Ansicht wählen
	 * 
	 * <br />
	 * 
	 */
	public void resetView() {
		// These programmatic selects send no events, so the filter combos change without Machdas
		// being notified.
		comboPriority.select(0);
		comboCategory.select(0);
		comboType.select(0);
	}

	public void setTasks(Vector tasks) {
		// Replaces the whole list, then refreshes the viewer so getElements reads the new
		// contents.
		taskList.setTasks(tasks);
		viewer.refresh();
	}

	/**
	 * Sortierung und Menüs der Ansicht showTasks setzen
	 * 
	 * <br />
	 * 
	 */
	public void sortTasks(int showTasks) {
		// Starts at 1 because itemView[0] is unused; radio states are set directly, so the menus
		// follow views that Machdas changes.
		for (int index = 1; index < itemView.length; index++) {
			itemView[index].setSelection(index == showTasks);
		}
		// Completing is disabled in the PASSED view, and reactivating is allowed only there.
		itemCompleted.setEnabled(showTasks != Machdas.PASSED);
		itemCompletedNoRepeatCheck.setEnabled(showTasks != Machdas.PASSED);
		itemReactivate.setEnabled(showTasks == Machdas.PASSED);
		if (showTasks == Machdas.PASSED) {
			// In the PASSED view the last column is titled as a completion date instead of a
			// last-execution date.
			table.getColumn(6).setText("abgeschlossen am");
		}
		else {
			table.getColumn(6).setText(columnTitles[6]);
		}
		// A fresh comparator using the column remembered for this view reorders the table.
		viewer.setComparator(new GuiDisplaySorter(this, sortCriteria[showTasks]));
	}

	public void enableAddTask(boolean enable, boolean focus) {
		itemNewTask.setEnabled(enable);
		textNewTask.setEnabled(enable);
		buttonNewTask.setEnabled(enable);
		if (focus) {
			// Focus is moved only when requested, so enabling the field alone leaves the focus
			// where it is.
			textNewTask.setFocus();
		}
	}

	public void refreshTable() {
		viewer.refresh();
	}

	/**
	 * Nach dem Bearbeiten: die Tätigkeit kann die Ansicht verlassen haben
	 * 
	 * <br />
	 * 
	 */
	public void taskChanged(Task task) {
		// The whole list is recalculated through Machdas instead of updating only this row.
		mainMachdas.guiChangeTasks();
	}

	public TaskPriorities getPriorities() {
		return mainMachdas.getPriorities();
	}

	/**
	 * Vom Timer um Mitternacht aufgerufen: Ansicht im GUI-Thread neu berechnen
	 * 
	 * <br />
	 * 
	 */
	public void timerNewDay() {
		// Called from the timer thread; asyncExec moves the work onto the UI thread, and the check
		// skips posting once the display is gone.
		if (!display.isDisposed()) {
			display.asyncExec(new Runnable() {
				public void run() {
					mainMachdas.guiChangeTasks();
				}
			});
		}
	}

	/**
	 * Inhalt der Tabelle; folgt den Änderungen von taskList
	 * 
	 * <br />
	 * 
	 */
	class TaskContentProvider implements IStructuredContentProvider, ITaskListCommandProxy {
		TaskContentProvider() {
			// Registering in the constructor means every provider created follows taskList changes
			// from the start.
			taskList.addChangeListener(this);
		}

		/**
		 * The input argument is ignored; the rows always come from taskList.
		 */
		public Object[] getElements(Object input) {
			return taskList.getTasks().toArray();
		}

		public void addTask(Task task) {
			// Row-by-row updates avoid rebuilding the whole table for each single change.
			viewer.add(task);
		}

		public void removeTask(Task task) {
			viewer.remove(task);
		}

		public void updateTask(Task task) {
			// A null property list relabels the whole row.
			viewer.update(task, null);
		}

		public void updateTasks() {
			// Used when all tasks may have changed, so the table is rebuilt from getElements.
			viewer.refresh();
		}
	}
}
