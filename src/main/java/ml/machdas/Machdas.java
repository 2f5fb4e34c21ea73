/*
 * Holds the task planner's state and logic: a list of current tasks, a list of archived
 * (completed) tasks, the categories and priorities, and the configuration, with the GUI calling
 * back into the gui* methods. The constructor loads the configuration from the home directory or
 * the working directory, loads a task file if one is given, registers a new-day timer and a JVM
 * shutdown hook, and then builds and shows the window. Task files are written as three serialized
 * objects: the current task vector, the archived task vector and the categories. They are read
 * back through an object stream that accepts only classes under java. or this program's package.
 * Change flags on tasks, lists and categories are cleared after each load or save. Every exit path
 * checks those flags to decide whether to save or ask first.
 */
package ml.machdas;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Vector;

/**
 * 
 * Klasse zur Logik der Tätigkeitsliste
 * 
 * <br />
 * 
 * Machdas - der einfache und effektive Tätigkeitsplaner<br />
 * 
 */
public class Machdas {
	/**
	 * Tasks still to do (shown in the current and future views) and completed tasks (shown in the
	 * passed view); tasks move between them only through moveTaskToOld and moveTaskToCur.
	 */
	private TaskList curTasks;
	private TaskList oldTasks;

	/**
	 * Categories are saved together with the task file; priorities are not stored in it, and their
	 * text array is indexed by a task's priority value.
	 */
	private TaskCategories categories;
	private TaskPriorities priorities;

	/**
	 * Null while no file is known, as after resetData; guiSaveFile then asks for a name instead of
	 * writing.
	 */
	private String dataFilename;
	private String configFilename;
	/**
	 * Prefix placed in front of configFilename to build the per-user configuration path.
	 */
	private String homeDir;
	/**
	 * May still be null while the constructor runs, until a file is loaded or a fresh
	 * Configuration is created as the fallback.
	 */
	private Configuration configuration;

	GUI gui;

	/**
	 * One of CURRENT, FUTURE or PASSED; it decides which list guiTaskRemoved edits and how
	 * saveTaskList and exportTaskList lay out their output.
	 */
	private int showTasks;
	/**
	 * Filter values passed unchanged to the list queries in the guiChangeTo* methods.
	 */
	private int minViewPriority;
	private String categoryFilter;
	private int typeFilter;

	/**
	 * View selectors stored in showTasks and passed to gui.sortTasks.
	 */
	protected static final int CURRENT = 1;
	protected static final int FUTURE = 2;
	protected static final int PASSED = 3;

	/**
	 * Answers compared against the results of gui.messageBox and gui.yesNoBox.
	 */
	protected static final int CANCEL = 0;
	protected static final int YES = 1;
	protected static final int NO = 2;

	/**
	 * Values for typeFilter; ANY is the unfiltered state set by guiResetView.
	 */
	protected static final int ANY = 0;
	protected static final int ONETIME = 1;
	protected static final int REPEAT = 2;

	/**
	 * Export kinds; the two HTML kinds have the lowest values, so "exportType <= HTMLDETAIL" marks
	 * HTML output.
	 */
	protected static final int HTMLOVERVIEW = 1;
	protected static final int HTMLDETAIL = 2;
	protected static final int TEXTOVERVIEW = 3;
	protected static final int TEXTDETAIL = 4;

	/**
	 * Printed by main for help and licence output and also written into export templates through
	 * the #PROGRAM...# placeholders.
	 */
	public static final String version = "1.1";
	public static final String description = "Machdas - der einfache und effektive T\u00e4tigkeitsplaner";
	public static final String author = "Copyright (C) 2006 Erika Beispiel";
	public static final String licence = "Dieses Programm ist freie Software. Sie k\u00f6nnen es unter "
			+ "den Bedingungen der GNU General Public License, wie von der "
			+ "Free Software Foundation herausgegeben, weitergeben und/oder "
			+ "modifizieren, entweder unter Version 2 der Lizenz oder (wenn "
			+ "Sie es w\u00fcnschen) jeder sp\u00e4teren Version.\n\n"
			+ "Die Ver\u00f6ffentlichung dieses Programms erfolgt in der "
			+ "Hoffnung, dass es Ihnen von Nutzen sein wird, aber OHNE JEDE "
			+ "GEW\u00c4HRLEISTUNG - sogar ohne die implizite Gew\u00e4hrleistung "
			+ "der MARKTREIFE oder der EIGNUNG F\u00dcR EINEN BESTIMMTEN ZWECK.\n"
			+ "Details finden Sie in der GNU General Public License.\n\n"
			+ "Sie sollten eine Kopie der GNU General Public License zusammen "
			+ "mit diesem Programm erhalten haben. Falls nicht, schreiben Sie "
			+ "an die Free Software Foundation, Inc., 675 Mass Ave, "
			+ "Cambridge, MA 02139, USA.";

	/**
	 * Konstruktor
	 * 
	 * <br />
	 * 
	 */
	public Machdas(String[] args) {
		// Lists and categories must exist before loadData runs, because loadDataFile fills these
		// objects in place.
		curTasks = new TaskList();
		oldTasks = new TaskList();
		categories = new TaskCategories();
		priorities = new TaskPriorities();
		configFilename = "machdas.conf";
		showTasks = CURRENT;

		String loadfile = "";

		if (System.getProperty("file.separator").equals("\\")) { // Windows
			homeDir = System.getProperty("user.home") + "\\";
		} else { // Linux?
			homeDir = System.getProperty("user.home") + "/.";
		}

		// The GUI object is created before any loading because warningBox is needed for load
		// errors; the window itself is only built later by gui.create().
		gui = new GUI(this);

		// The home-directory file takes precedence and is marked as such, so saveConfiguration
		// writes back to the same place; the working-directory file is the fallback.
		if (loadConfiguration(homeDir + configFilename)) {
			configuration.setConfigurationInHomeDir();
		}
		else {
			loadConfiguration(configFilename);
		}

		// A non-null configuration here means one of the two loads succeeded; its settings may
		// select start-up filters and a file to open.
		if (configuration != null) {
		 	if (configuration.loadFiltersAtStart) {
		 		activateFilterConfiguration();
			}
			if (configuration.loadAtStart) {
				loadfile = configuration.filename;
			}
		}
		else {
			gui.warningBox("Die Konfigurationsdatei konnte nicht geladen werden!" +
							"\nBitte die Konfiguration im Einstellungen-Men\u00fc" +
							" \u00fcberpr\u00fcfen.");
			// The fallback is flagged as unsaved, so the first exit path writes it out and the
			// next start finds a file.
			configuration = new Configuration();
			configuration.needsSave = true;
		}

		// A file named on the command line overrides the configured start file.
		if (args.length > 0) {
			loadfile = args[0];
		}

		// Default categories are added only when no file was loaded, either because none was named
		// or because loading failed.
		if (!loadfile.equals("")) {
			if (!loadData(loadfile)) {
				gui.warningBox("Machdas konnte die T\u00e4tigkeitsliste \"" + loadfile + "\" nicht laden!");
				categories.addDefaultCategories();
			}
		} else {
			categories.addDefaultCategories();
		}

		new Util().setNewDayTimer(new Runnable() {
			@Override
			public void run() {
				// The callback fires on a day change through Util; its scheduling is left to Util.
				timerNewDay();
			}
		});

		// Beim Beenden der JVM Konfiguration und ggf. Daten sichern
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// The hook also runs after System.exit or a normal JVM end, so configuration and
				// changed data are stored even if the window was not closed through guiExit.
				shutdownExit();
			}
		});

		// changeName receives null when no file was loaded.
		gui.create();
		gui.changeName(dataFilename);

		// The configured filters are set again after the GUI exists, just before the first
		// guiChangeTasks call uses them.
		if (configuration.loadFiltersAtStart) {
			typeFilter = configuration.filterType;
			minViewPriority = configuration.filterPriority;
			if (categoryFilter != null) {
				categoryFilter = configuration.filterCategory;
			}
		}

		// Adding tasks is enabled before the first list is shown; guiChangeTasks then sets it
		// again for the chosen view.
		gui.enableAddTask(true, true);
		guiChangeTasks();
		gui.display();
	}

	/**
	 * Main-Methode
	 * 
	 * <br />
	 * 
	 */
	public static void main(String[] args) {
		// Help is printed for any known help flag or for more than one argument. It exits with 0
		// for a single help flag and with 1 for too many arguments, e.g. "a b" prints help and
		// exits with 1.
		if (args.length > 0) {
			if (args.length > 1 || 
					(args[0].equalsIgnoreCase("-h") || args[0].equalsIgnoreCase("--hilfe")
					 || args[0].equalsIgnoreCase("--help") || args[0].equalsIgnoreCase("/h")
					 || args[0].equalsIgnoreCase("/?") || args[0].equalsIgnoreCase("/help")
					 || args[0].equalsIgnoreCase("about" ))) {
				System.out.println(Machdas.description + "\n" +
						"Version " + Machdas.version + "\n" +
						Machdas.author + "\n" +
						"\nParameter:\n" +
						"[Dateiname]              angegebene T\u00e4tigkeitsliste bei " +
						"Programmstart laden\n" +
						"-h, --hilfe,  --help     zeigt diese Informationsseite an\n" +
						"-l, --lizenz, --licence  zeigt die Programmlizenz an\n" +
						"Weitere Informationen finden Sie unter " +
						"http://machdas.example/machdas.html.\n");
	      		if (args.length == 1) {
	      			System.exit(0);
	      		}
	      		else {
	      			System.exit(1);
	      		}
			}
			else if (args[0].equalsIgnoreCase("-l") || args[0].equalsIgnoreCase("--lizenz")
						|| args[0].equalsIgnoreCase("--licence")) {
				System.out.println(Machdas.description + "\n" + 
						"Version " + Machdas.version + "\n" +
						Machdas.author + "\n" +
						"\n" +
						Machdas.licence + "\n");
				System.exit(0);
			}
		}
		// Runs once the constructor, which ends with gui.display(), has returned.
		new Machdas(args);
		Util.removeNewDayTimer();
	}

	/**
	 * Filter entsprechend der Konfiguration anpassen
	 * 
	 * <br />
	 * 
	 */
	private void activateFilterConfiguration() {
		// Copies the three filter settings from the configuration into the view state.
		categoryFilter = configuration.filterCategory;
		minViewPriority = configuration.filterPriority;
		typeFilter = configuration.filterType;
	}

	/**
	 * ObjectInputStream, der nur Klassen des Programms und der Java-Plattform liest
	 * 
	 * <br />
	 * 
	 */
	private static ObjectInputStream openObjectStream(InputStream in) throws IOException {
		// Each class name in the stream is checked before the class is resolved, and so are the
		// interfaces of proxy classes, so a disallowed type fails the read with
		// InvalidClassException.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException,
					ClassNotFoundException {
				checkClassName(desc.getName());
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException,
					ClassNotFoundException {
				for (String name : interfaces) {
					checkClassName(name);
				}
				return super.resolveProxyClass(interfaces);
			}
		};
	}

	/**
	 * Prüft, ob eine Klasse beim Laden gelesen werden darf
	 * 
	 * <br />
	 * 
	 */
	private static void checkClassName(String name) throws InvalidClassException {
		// Array descriptors are unwrapped first: "[[Ljava.util.Date;" loses both "[" and becomes
		// "java.util.Date". "[I" becomes "I", which has no L...; form but is shorter than the
		// input, so primitive arrays are accepted without a package check.
		String elementName = name;
		while (elementName.startsWith("[")) {
			elementName = elementName.substring(1);
		}
		if (elementName.startsWith("L") && elementName.endsWith(";")) {
			elementName = elementName.substring(1, elementName.length() - 1);
		}
		else if (elementName.length() != name.length()) {
			return; // Array eines primitiven Typs
		}
		// The package prefix is taken from this class's own name including the trailing dot, e.g.
		// "ml.machdas.", so only classes of this package and below match.
		String ownPackage = Machdas.class.getName().substring(0,
				Machdas.class.getName().lastIndexOf('.') + 1);
		if (!elementName.startsWith("java.") && !elementName.startsWith(ownPackage)) {
			throw new InvalidClassException(name, "Klasse nicht zul\u00e4ssig");
		}
	}

	/**
	 * Datei mit der Konfiguration laden
	 * 
	 * <br />
	 * 
	 * @return true bei Erfolg
	 */
	private boolean loadConfiguration(String filename) {
		// Any IOException, including a missing file or a class rejected by checkClassName, and any
		// unknown class give false. In that case the configuration field keeps its previous value,
		// which is still null during start-up.
		try (FileInputStream istream = new FileInputStream(filename)) {
			ObjectInputStream objectStream = openObjectStream(istream);
			configuration = (Configuration) objectStream.readObject();

			// Each configuration that is read in is passed through checkAndUpdate before use.
			configuration.checkAndUpdate();
		}
		catch (ClassNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Konfiguration in der lokalen oder gleichnamigen Datei im Homedir speichern
	 * 
	 * <br />
	 * 
	 * @return true bei Erfolg
	 */
	private boolean saveConfiguration() {
		String filename;
		// A configuration that came from the home directory, or one set to be saved there, goes to
		// homeDir + configFilename; otherwise it goes to the working directory.
		if (configuration.isConfigurationInHomeDir() || configuration.saveConfigurationInHomeDir) {
			filename = homeDir + configFilename;
		}
		else {
			filename = configFilename;
		}
		// needsSave is cleared only after a successful write, so a failed save is tried again at
		// the next exit.
		if (saveConfigurationFile(filename)) {
			configuration.needsSave = false;
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Konfiguration in einer bestimmten Datei speichern
	 * 
	 * <br />
	 * 
	 * @return true bei Erfolg
	 */
	private boolean saveConfigurationFile(String filename) {
		// Any exception, not only an IOException, turns into false, so callers only see the
		// boolean.
		try {
			FileOutputStream ostream = new FileOutputStream(filename);
			ObjectOutputStream objectStream = new ObjectOutputStream(ostream);

			objectStream.writeObject(configuration);

			objectStream.flush();
			ostream.close();
		} catch (IOException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Datei in den Arbeitsspeicher laden
	 * 
	 * <br />
	 * 
	 * @return true bei Erfolg
	 */
	private boolean loadData(String filename) {
		// Clearing every change flag after a load makes the loaded state count as unsaved-free,
		// and the file name is kept only on success.
		if (loadDataFile(filename)) {
			curTasks.resetChanged();
			oldTasks.resetChanged();
			Task.resetChanged();
			categories.resetChanged();
			this.dataFilename = filename;
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Datei laden
	 * 
	 * <br />
	 * 
	 * @return true bei Erfolg
	 */
	private boolean loadDataFile(String filename) {
		// Loads straight into the live lists and categories.
		return loadDataFile(curTasks, oldTasks, categories, filename);
	}

	/**
	 * Komplette Datei laden und die übergebenen Listen und Kategorien setzen
	 * 
	 * <br />
	 * 
	 * @return true bei Erfolg
	 */
	@SuppressWarnings("unchecked")
	private boolean loadDataFile(TaskList curTaskList, TaskList oldTaskList,
			TaskCategories tmpCategories, String filename) {
		// The read order must match saveDataFile and saveTaskList: current task vector, then
		// archived vector, then a TaskCategories object whose categories are copied into the
		// target.
		try (FileInputStream istream = new FileInputStream(filename)) {
			ObjectInputStream objectStream = openObjectStream(istream);

			curTaskList.setTasks((Vector<Task>) objectStream.readObject());
			oldTaskList.setTasks((Vector<Task>) objectStream.readObject());
			tmpCategories.setCategories(((TaskCategories) objectStream.readObject()).getCategories());
		}
		catch (ClassNotFoundException e) {
			return false;
		} catch (EOFException e) {
			return true;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Daten im Arbeitsspeicher speichern
	 * 
	 * <br />
	 * 
	 * @return true bei Erfolg
	 */
	private boolean saveData(String filename) {
		// Like loadData, a successful save clears all change flags and makes this file the current
		// one, which is what "save as" relies on.
		if (saveDataFile(filename)) {
			curTasks.resetChanged();
			oldTasks.resetChanged();
			Task.resetChanged();
			categories.resetChanged();
			dataFilename = filename;
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Tätigkeitsliste speichern
	 * 
	 * <br />
	 * 
	 * @return true bei Erfolg
	 */
	private boolean saveDataFile(String filename) {
		try {
			FileOutputStream ostream = new FileOutputStream(filename);
			ObjectOutputStream objectStream = new ObjectOutputStream(ostream);

			// The order here is the file format read back by loadDataFile.
			objectStream.writeObject(curTasks.getTasks());
			objectStream.writeObject(oldTasks.getTasks());
			objectStream.writeObject(categories);

			objectStream.flush();
			ostream.close();
		} catch (IOException e) {
			return false;
		} catch (NullPointerException e) {
			return false;
		}
		return true;
	}

	/**
	 * Importiert die Daten einer anderen Datei
	 * 
	 * <br />
	 * 
	 * @return true bei Erfolg
	 */
	private boolean mergeTaskList(String filename) {
		// The file is read into temporary structures first, so a failed read leaves the open lists
		// untouched; on success its tasks and categories are appended to the current ones.
		TaskList tmpCurTasks = new TaskList();
		TaskList tmpOldTasks = new TaskList();
		TaskCategories tmpCategories = new TaskCategories();
		Task task;
		String category;
		if (loadDataFile(tmpCurTasks, tmpOldTasks, tmpCategories, filename)) {
			int index = 0;
			// getTask returns null past the last index, which ends each copy loop.
			while ((task = tmpCurTasks.getTask(index++)) != null) {
				curTasks.addTask(task);
			}
			index = 0;
			while ((task = tmpOldTasks.getTask(index++)) != null) {
				oldTasks.addTask(task);
			}
			index = 0;
			while ((category = tmpCategories.getCategory(index++)) != null) {
				categories.addCategory(category);
			}
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Gefilterte Daten speichern
	 * 
	 * <br />
	 * 
	 * @return true bei Erfolg
	 */
	private boolean saveTaskList(TaskList taskList, String filename) {
		// Writes the selection in the normal three-object layout. In the passed view the selection
		// goes into the archive slot and an empty list into the current slot, so reopening the
		// file puts the tasks back where they were shown.
		TaskCategories tmpCategories = new TaskCategories();

		int index = 0;
		Task task;

		try {
			FileOutputStream ostream = new FileOutputStream(filename);
			ObjectOutputStream objectStream = new ObjectOutputStream(ostream);

			if (showTasks != Machdas.PASSED) {
				objectStream.writeObject(taskList.getTasks());
				objectStream.writeObject(new TaskList().getTasks());
			}
			else {
				objectStream.writeObject(new TaskList().getTasks());
				objectStream.writeObject(taskList.getTasks());
			}

			// Only the categories used by the selected tasks are stored with them.
			while ((task = taskList.getTask(index++)) != null) {
				tmpCategories.addCategory(task.getCategory());

			}

			objectStream.writeObject(tmpCategories);
			objectStream.flush();
			ostream.close();
		} catch (IOException e) {
			return false;
		} catch (NullPointerException e) {
			return false;
		}
		return true;
	}

	/**
	 * Daten exportieren
	 * 
	 * <br />
	 * 
	 * @return Fehlermeldung, null bei erfolgreichem Exportieren
	 */
	private String exportTaskList(TaskList taskList, String infile, String outfile,
			boolean html) {
		// Builds the output from three template files: the beginning part once, the middle part
		// once per task, and the end part once, replacing #...# placeholders in each line.
		int index = 0;

		Task task;
		String tDescription;
		String tFrom;
		String tUntil;
		String tRepeat;
		String tRepeatBegin;
		String tRepeatEnd;
		String tRepeatShowForXDays;
		String tCompleted;

		String columnCompletedTitle;
		// In the passed view the completed column shows the completion date; otherwise it shows
		// the last run of a repeating task.
		if (showTasks != Machdas.PASSED) {
			columnCompletedTitle = "zuletzt durchgef\u00fchrt";
		}
		else {
			columnCompletedTitle = "abgeschlossen am";
		}

		String localFilename;
		// An unsaved list exports an empty #FILENAME#.
		if (dataFilename == null) {
			localFilename = "";
		}
		else {
			localFilename = dataFilename;
		}

		try {
			// "##" in the template name selects the part, e.g.
			// "export/template-overview-html##.html" becomes
			// "export/template-overview-html-beginning.html".
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(
					infile.replaceFirst("##", "-beginning")), "UTF8"));

			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
					outfile), "UTF8"));

			String line;
			while ((line = in.readLine()) != null) {
				line = Util.subStringReplace(line, "#PROGRAMNAME#", "Machdas");
				line = Util.subStringReplace(line, "#PROGRAMVERSION#", Machdas.version);
				line = Util.subStringReplace(line, "#PROGRAMDESCRIPTION#", Machdas.description);
				line = Util.subStringReplace(line, "#PROGRAMAUTHOR#", Machdas.author);

				// The html flag is passed only for values that come from user data (file name,
				// title, category, description), not for the program's own strings.
				line = Util.subStringReplace(line, "#FILENAME#", localFilename, html);
				line = Util.subStringReplace(line, "#TODAY#", Util.dateToText(Util.getToday()));
				line = Util.subStringReplace(line, "#COLUMNCOMPLETED#", columnCompletedTitle);

				out.write(line + "\n");
			}
			in.close();

			// One middle-template block is written per task, in list order.
			while ((task = taskList.getTask(index++)) != null) {
				if (task.getDescription() == null) {
					tDescription = "";
				}
				else {
					tDescription = task.getDescription();
				}

				// A one-time task has no repeat fields; outside the passed view it gets "-" in the
				// completed column.
				if (task.getRepeat() == null) {
					tRepeat = "-";
					tRepeatBegin = "";
					tRepeatEnd = "";
					tRepeatShowForXDays = "";

					if (showTasks != Machdas.PASSED) {
						tCompleted = "-";
					}
					else {
						tCompleted = Util.dateToText(task.getCompleted());
					}
				}
				else {
					tRepeat = Util.repeatToText(task.getRepeat());
					tRepeatBegin = Util.dateToText(task.getRepeat().getBegin());
					tRepeatEnd = Util.dateToText(task.getRepeat().getEnd());
					tRepeatShowForXDays = "" + task.getRepeat().getShowForXdays();

					// For repeating tasks outside the passed view, the last run date stands in for
					// a completion date.
					if (showTasks != Machdas.PASSED) {
						tCompleted = Util.dateToText(task.getRepeat().getLastCompleted());
					}
					else {
						tCompleted = Util.dateToText(task.getCompleted());
					}
				}
				tFrom = Util.dateToText(task.getFrom());

				tUntil = Util.dateToText(task.getUntil());

				in = new BufferedReader(new InputStreamReader(new FileInputStream(
						infile.replaceFirst("##", "-middle")), "UTF8"));

				// The middle template is opened again for every task, because each pass reads it
				// to its end.
				while ((line = in.readLine()) != null) {
					line = Util.subStringReplace(line, "#TITLE#", task.getTitle(), html);
					line = Util.subStringReplace(line, "#CATEGORY#", task.getCategory(), html);
					line = Util.subStringReplace(line, "#FROM#", tFrom);
					line = Util.subStringReplace(line, "#UNTIL#", tUntil);
					// The priority text is taken from the priority array by the task's priority
					// number.
					line = Util.subStringReplace(line, "#PRIORITY#", priorities
							.getPriorityArray()[task.getPriority()]);
					line = Util.subStringReplace(line, "#DESCRIPTION#", tDescription, html);
					line = Util.subStringReplace(line, "#REPEAT#", tRepeat);
					line = Util.subStringReplace(line, "#REPEATBEGIN#", tRepeatBegin);
					line = Util.subStringReplace(line, "#REPEATEND#", tRepeatEnd);
					line = Util.subStringReplace(line, "#SHOWFORXDAYS#", tRepeatShowForXDays);
					line = Util.subStringReplace(line, "#COLUMNCOMPLETED#", columnCompletedTitle);
					line = Util.subStringReplace(line, "#COMPLETED#", tCompleted);

					out.write(line + "\n");
				}
				in.close();
			}

			in = new BufferedReader(new InputStreamReader(new FileInputStream(infile.replaceFirst(
					"##", "-end")), "UTF8"));

			// The end part uses the same header placeholders as the beginning part.
			while ((line = in.readLine()) != null) {
				line = Util.subStringReplace(line, "#PROGRAMNAME#", "Machdas");
				line = Util.subStringReplace(line, "#PROGRAMVERSION#", Machdas.version);
				line = Util.subStringReplace(line, "#PROGRAMDESCRIPTION#", Machdas.description);
				line = Util.subStringReplace(line, "#PROGRAMAUTHOR#", Machdas.author);

				line = Util.subStringReplace(line, "#FILENAME#", localFilename, html);
				line = Util.subStringReplace(line, "#TODAY#", Util.dateToText(Util.getToday()));
				line = Util.subStringReplace(line, "#COLUMNCOMPLETED#", columnCompletedTitle);

				out.write(line + "\n");
			}
			in.close();

			out.close();
		} catch (IOException e) {
			// All I/O failures share one message naming both the output file and the template name
			// pattern.
			return "Speichern in \"" + outfile + "\" oder Laden der Templates \"" + infile
					+ "\" fehlgeschlagen!";
		}

		return null;
	}

	/**
	 * Arbeitsspeicher resetten
	 * 
	 * <br />
	 * 
	 */
	private void resetData() {
		// Replaces the lists and categories with fresh objects, so references the GUI still holds
		// to the old ones are not updated; callers follow this with guiResetView.
		curTasks = new TaskList();
		oldTasks = new TaskList();
		categories = new TaskCategories();

		categories.addDefaultCategories();
		priorities = new TaskPriorities();

		dataFilename = null;

		// Task.resetChanged is a class-level flag, which is why it is reset here alongside the
		// per-object flags.
		Task.resetChanged();
		categories.resetChanged();
		curTasks.resetChanged();
		oldTasks.resetChanged();
	}

	/**
	 * getConfiguration
	 * 
	 * <br />
	 * 
	 * @return configuration
	 */
	protected Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * getPriorities
	 * 
	 * <br />
	 * 
	 * @return priorities
	 */
	protected TaskPriorities getPriorities() {
		return priorities;
	}

	/**
	 * getCategories
	 * 
	 * <br />
	 * 
	 * @return categories
	 */
	protected TaskCategories getCategories() {
		return categories;
	}

	/**
	 * setCategories
	 * 
	 * <br />
	 * 
	 */
	protected void setCategories(TaskCategories categories) {
		this.categories = categories;
	}

	/**
	 * moveTaskToOld
	 * 
	 * <br />
	 * 
	 */
	protected void moveTaskToOld(Task task) {
		// The task is added to the archive before it is removed from the current list.
		oldTasks.addTask(task);
		curTasks.removeTask(task);
	}

	/**
	 * moveTaskToCur
	 * 
	 * <br />
	 * 
	 */
	protected void moveTaskToCur(Task task) {
		// The completion date is cleared so a reactivated task no longer carries one.
		task.setCompleted(null);
		curTasks.addTask(task);
		oldTasks.removeTask(task);
	}

	/**
	 * timerNewDay
	 * 
	 * <br />
	 * 
	 */
	protected void timerNewDay() {
		// Forwards the timer callback to the GUI.
		gui.timerNewDay();
	}

	/**
	 * shutdownExit
	 * 
	 * <br />
	 * 
	 */
	final void shutdownExit() {
		// Runs from the shutdown hook, so it prints errors instead of opening dialogs and saves
		// data only when saveAtExit is set.
		if (!configuration.needsSave || saveConfiguration()) {
			// Alles ok
		}
		else {
			System.out.println("Die Konfigurationseinstellungen" + " konnten nicht gespeichert "
					+ "werden!");
		}

		// ... und Daten abspeichern, wenn Konfig entsprechend
		if ((Task.haveChanged() || curTasks.hasChanged() || oldTasks.hasChanged() 
				|| categories.haveChanged()) && configuration.saveAtExit) {
			saveDataFile(dataFilename);
		}
	}

	/**
	 * guiShutdownExit
	 * 
	 * <br />
	 * 
	 */
	protected void guiShutdownExit() {
		// Unless saveAtExit is set, the user is asked first; only a NO answer skips saving, and
		// every other answer saves.
		if (!configuration.needsSave || saveConfiguration()) {
			// prima
		}
		else {
			gui.warningBox("Die Konfigurationseinstellungen" + " konnten nicht gespeichert "
					+ "werden!");
		}

		if (Task.haveChanged() || curTasks.hasChanged() || oldTasks.hasChanged() 
				|| categories.haveChanged()) {
			// Nicht saveAtExit -> vorher nachfragen
			if (!configuration.saveAtExit) {
				int choice = gui.yesNoBox("Ver\u00e4nderte T\u00e4tigkeitsliste" + " vor dem Beenden "
						+ "speichern?", "Machdas wird geschlossen!");

				// Benutzer will nicht speichern
				switch (choice) {
				case NO:
					return;
				}
			}

			// Speichern versuchen; ein Fehlschlag wird nicht weiter behandelt
			guiSaveFile();
		}
	}

	/**
	 * guiExit
	 * 
	 * <br />
	 * 
	 * @return Bei Erfolg true, false ansonsten
	 */
	protected boolean guiExit() {
		// Zuerst Konfiguration speichern, falls Daten geaendert
		if (!configuration.needsSave || saveConfiguration()) {
			// Hat funktioniert oder wurde nicht geaendert
		}
		else {
			// A failed configuration save is only reported; exiting goes on.
			gui.warningBox("Die Konfigurationseinstellungen" + " konnten nicht gespeichert "
					+ "werden!");
		}

		// Evtl. noch geöffnete Bearbeitungsfenster schließen
		if (!gui.closeEditWindows()) {
			// Open edit windows that refuse to close abort the exit, although the configuration
			// has already been saved by then.
			return false;
		}

		if (!(Task.haveChanged() || curTasks.hasChanged() || oldTasks.hasChanged() ||
				categories.haveChanged())) {
			// Keine Aenderungen zu sichern
			return true;
		}

		// Bei automatischem Speichern und bekanntem Dateinamen direkt speichern
		if (configuration.saveAtExit && (dataFilename != null)) {
			// The result of guiSaveFile decides whether the exit goes ahead, so a failed save
			// keeps the program open.
			return guiSaveFile();
		}

		// Ansonsten nachfragen
		int choice = gui.messageBox("Ver\u00e4nderte T\u00e4tigkeitsliste" + " vor dem Beenden "
				+ "speichern?", "Machdas beenden");

		// CANCEL stops the exit, NO throws the changes away, and YES or any other value saves.
		switch (choice) {
		case CANCEL:
			return false; // Beenden abbrechen
		case NO: // nicht speichern -> Datenveraenderung wegwerfen
			// Clearing the flags stops the shutdown hook's shutdownExit from saving the discarded
			// changes later.
			Task.resetChanged();
			curTasks.resetChanged();
			oldTasks.resetChanged();
			categories.resetChanged();
			return true;
		case YES:
		default:
			return guiSaveFile();
		}
	}

	/**
	 * guiNewFile
	 * 
	 * <br />
	 * 
	 */
	protected void guiNewFile() {
		// Test, ob Fenster noch geöffnet sind, besonders EditTask
		if (!gui.closeEditWindows()) {
			// Open edit windows are closed first, so no window is left editing a task of the old
			// list.
			return;
		}
		// With no changes the list is reset at once; otherwise the user chooses between save,
		// discard and cancel.
		if (!(Task.haveChanged() || curTasks.hasChanged() || oldTasks.hasChanged() 
				|| categories.haveChanged())) {
			// Erstmal resetten...
			resetData();

			// ... was jetzt geladen ist, ueberschreiben
			guiResetView();
			// dataFilename is null afterwards, so the next save asks for a file name.
			this.dataFilename = null;
		}
		else {
			int choice = gui.messageBox("Ver\u00e4nderte T\u00e4tigkeitsliste" + " speichern?",
					"Neue T\u00e4tigkeitsliste erstellen");

			// After YES the list is reset only if the save worked, so a failed save keeps the
			// data.
			if (choice == YES) {
				if (guiSaveFile()) {
					resetData();
					guiResetView();
					this.dataFilename = null;
				}
			}
			else if (choice == NO) {
				resetData();
				guiResetView();
				this.dataFilename = null;
			}
			// else CANCEL - nichts machen
		}
	}

	/**
	 * guiLoadFile
	 * 
	 * <br />
	 * 
	 */
	protected void guiLoadFile() {
		// Test, ob Fenster noch geöffnet sind, besonders EditTask
		if (!gui.closeEditWindows()) {
			// Same checks as guiNewFile: close edit windows, then protect unsaved changes.
			return;
		}
		if (!(Task.haveChanged() || curTasks.hasChanged() || oldTasks.hasChanged() 
				|| categories.haveChanged())) {
			// Everything alright
			guiLoadFileDo();
		}
		else {
			int choice = gui.messageBox("Ver\u00e4nderte T\u00e4tigkeitsliste" + " speichern?",
					"Andere T\u00e4tigkeitsliste laden");

			if (choice == YES) {
				if (guiSaveFile()) {
					guiLoadFileDo();
				}
			}
			else if (choice == NO) {
				guiLoadFileDo();
			}
			// else CANCEL - nichts machen
		}
	}

	/**
	 * guiLoadFileDo
	 * 
	 * <br />
	 * 
	 */
	private void guiLoadFileDo() {
		// A null name means the dialog was cancelled, and nothing changes.
		String filename = gui.LoadDialog();
		if (filename == null) {
			return;
		}

		// On success the title, the categories and the view are refreshed; on failure only a
		// warning is shown.
		if (!loadData(filename)) {
			gui.warningBox("Laden fehlgeschlagen!");
		}
		else {
			gui.changeName(filename);
			gui.changeCategories(categories);
			guiResetView();
		}
	}

	/**
	 * guiSaveFile
	 * 
	 * <br />
	 * 
	 * @return false falls Speichern gescheitert
	 */
	protected boolean guiSaveFile() {
		// A known file is overwritten without asking; only an unsaved list opens the save dialog.
		String filename = this.dataFilename;

		if (filename == null) {
			filename = gui.SaveDialog(null);
		}

		// A cancelled dialog is reported as a failed save, so guiExit and guiNewFile stop.
		if (filename == null || !saveData(filename)) {
			gui.warningBox("Speichern fehlgeschlagen!");
			return false;
		}

		gui.changeName(filename);
		return true;
	}

	/**
	 * guiSaveFileAs
	 * 
	 * <br />
	 * 
	 */
	protected void guiSaveFileAs() {
		// The dialog starts from the current name; a cancel leaves everything as it is.
		String filename = gui.SaveDialog(this.dataFilename);

		if (filename == null) {
			return;
		}

		if (!saveData(filename)) {
			gui.warningBox("Speichern fehlgeschlagen!");
		}
		else {
			gui.changeName(filename);
		}
	}

	/**
	 * guiMergeTaskList
	 * 
	 * <br />
	 * 
	 */
	protected void guiMergeTaskList() {
		// Imported tasks are added to the open lists, and the view is reset to show them.
		String filename = gui.LoadDialog();
		if (filename == null) {
			return;
		}

		if (!mergeTaskList(filename)) {
			gui.warningBox("Import fehlgeschlagen!");
		}
		else {
			guiResetView();
			guiChangeTasks();
		}
	}

	/**
	 * guiSaveSelectionAs
	 * 
	 * <br />
	 * 
	 */
	protected void guiSaveSelectionAs(TaskList taskList) {
		// An empty default name is offered; a cancelled dialog is also reported as failed.
		String filename = gui.SaveDialog("");
		if ((filename == null) || (!saveTaskList(taskList, filename))) {
			gui.warningBox("Speichern fehlgeschlagen!");
		}
	}

	/**
	 * guiExportSelectionAs
	 * 
	 * <br />
	 * 
	 */
	protected void guiExportSelectionAs(TaskList taskList, int exportType) {
		// The export kind selects the template name pattern whose "##" exportTaskList replaces
		// with the part names.
		String templateFile = "";
		String msg;

		switch (exportType) {
		case HTMLOVERVIEW:
			templateFile = "export/template-overview-html##.html";
			break;
		case HTMLDETAIL:
			templateFile = "export/template-detail-html##.html";
			break;
		case TEXTOVERVIEW:
			templateFile = "export/template-overview-txt##.txt";
			break;
		case TEXTDETAIL:
			templateFile = "export/template-detail-txt##.txt";
			break;
		}

		String filename = gui.ExportDialog("", exportType);
		if (filename == null) {
			return;
		}

		// A non-null result is an error message; HTML output may then be opened in a browser if
		// the configuration asks for it.
		msg = exportTaskList(taskList, templateFile, filename, exportType <= HTMLDETAIL);
		if (msg != null) {
			gui.warningBox(msg);
		} else if ((exportType <= HTMLDETAIL)
				&& configuration.launchBrowserAfterHtmlExport
				&& !Util.launchBrowser(filename)) {
			msg = "Die Datei " + filename + " konnte nach dem Exportieren"
					+ " nicht automatisch ge\u00f6ffnet werden!";
			gui.warningBox(msg);
		}
	}

	/**
	 * guiResetView
	 * 
	 * <br />
	 * 
	 */
	protected void guiResetView() {
		// Returns to the current view with no filters: minimum priority 0, no category, type ANY.
		this.showTasks = CURRENT;
		this.minViewPriority = 0;
		this.categoryFilter = null;
		this.typeFilter = ANY;
		// The GUI is reset after the view fields are cleared, so the guiChangeTasks call below
		// uses the cleared filters.
		gui.resetView();
		gui.changeName(dataFilename);
		gui.changeCategories(categories);
		guiChangeTasks();
	}

	/**
	 * guiSaveConfiguration
	 * 
	 * <br />
	 * 
	 */
	protected void guiSaveConfiguration() {
		// The boolean result is not used here.
		saveConfiguration();
	}

	/**
	 * guiMinPriortyChange
	 * 
	 * <br />
	 * 
	 */
	protected void guiMinPriortyChange(int newPrio) {
		// Each filter change re-queries the list for the view now shown.
		minViewPriority = newPrio;
		guiChangeTasks();
	}

	/**
	 * guiTypeFilterChange
	 * 
	 * <br />
	 * 
	 */
	protected void guiTypeFilterChange(int newType) {
		typeFilter = newType;
		guiChangeTasks();
	}

	/**
	 * guiFilterCategoryChange
	 * 
	 * <br />
	 * 
	 */
	protected void guiFilterCategoryChange(String newCategory) {
		categoryFilter = newCategory;
		guiChangeTasks();
	}

	/**
	 * guiChangeTasks
	 * 
	 * <br />
	 * 
	 */
	protected void guiChangeTasks() {
		// Re-shows the view stored in showTasks; any other value changes nothing.
		switch (showTasks) {
		case CURRENT:
			guiChangeToCurTasks();
			break;
		case FUTURE:
			guiChangeToFutTasks();
			break;
		case PASSED:
			guiChangeToOldTasks();
			break;
		}
	}

	/**
	 * guiChangeToOldTasks
	 * 
	 * <br />
	 * 
	 */
	protected void guiChangeToOldTasks() {
		// Archived tasks cannot be added to, so adding is disabled in this view.
		showTasks = PASSED;
		gui.enableAddTask(false, false);
		gui.sortTasks(showTasks);
		gui.setTasks(oldTasks.getFilteredTasks(minViewPriority, categoryFilter, typeFilter));
	}
	/**
	 * guiChangeToCurTasks
	 * 
	 * <br />
	 * 
	 */
	protected void guiChangeToCurTasks() {
		// The current and future views both read curTasks and differ only in the query used.
		showTasks = CURRENT;
		gui.sortTasks(showTasks);
		gui.setTasks(curTasks.getCurTasks(minViewPriority, categoryFilter, typeFilter));
		gui.enableAddTask(true, false);
	}

	/**
	 * guiChangeToFutTasks
	 * 
	 * <br />
	 * 
	 */
	protected void guiChangeToFutTasks() {
		
		// Future tasks are also kept in curTasks.
		showTasks = FUTURE;
		gui.sortTasks(showTasks);
		gui.setTasks(curTasks.getFutTasks(minViewPriority, categoryFilter, typeFilter));
		gui.enableAddTask(true, false);
	}

	/**
	 * guiTaskRemoved
	 * 
	 * <br />
	 * 
	 * @param task
	 */
	protected void guiTaskRemoved(Task task) {
		// Tasks from both the current and the future view are stored in curTasks, so only the
		// passed view removes from the archive.
		if (showTasks == PASSED) {
			oldTasks.removeTask(task);
		}
		else {
			curTasks.removeTask(task);
		}
	}

	/**
	 * guiTaskAdded
	 * 
	 * <br />
	 * 
	 */
	protected void guiTaskAdded(Task task) {
		// New tasks always go into curTasks, whatever the view.
		curTasks.addTask(task);
	}

	/**
	 * guiTaskReactivated
	 * 
	 * <br />
	 * 
	 */
	protected void guiTaskReactivated(Task task) {
		// Only an archived task can be reactivated; in other views a message is printed and
		// nothing changes.
		if (showTasks == PASSED) {
			moveTaskToCur(task);
		}
		else {
			// TODO Aktueller Task reaktivieren -> deaktivieren??
			// oder Fehler werfen und Fertig drücken?
			System.out.println("Fehler im GUI: g\u00fcltigen Task reaktivieren?");
		}
	}

	/**
	 * Marks a task done and returns true only if it stays visible in the view now shown, so the
	 * GUI can keep or drop its row.
	 */
	protected boolean guiTaskCompleted(Task task) {
		Date today = Util.getToday();

		if (task.getRepeat() != null) {
			// ist wiederkehrend
			// aktuelles Datum als letztes Ausfuehrungsdatum setzen!
			Repeat tmpRepeat = task.getRepeat();
			// The last run date is set before calcNext so the next date can be computed from
			// today.
			tmpRepeat.setLastCompleted(today);
			task.setRepeat(tmpRepeat);

			// War es die letzte Ausfuehrung, wird der Task archiviert und
			// false geliefert. Ansonsten true, wenn der Task mit dem neuen
			// Termin weiter in der aktuellen Ansicht bleibt.
			if (!task.getRepeat().calcNext(task)) {
				// calcNext returning false means no run is left, so the repeating task is archived
				// like a one-time task.
				task.setCompleted(today);
				moveTaskToOld(task);
				return false;
			}
			else if ((showTasks == CURRENT) && !task.getFrom().after(today)) {
				// E.g. in the current view, a new start date of today or earlier keeps the task
				// visible.
				return true;
			}
			else if ((showTasks == FUTURE) && task.getFrom().after(today)) {
				// In the future view, the task stays only if its new start date is after today.
				return true;
			}
			else {
				// The new date moved the task into the other view.
				return false;
			}
		}
		else { // ist ONETIME
			// One-time tasks are dated and archived at once.
			task.setCompleted(today);
			moveTaskToOld(task);
			return false;
		}
	}

	/**
	 * Archives the task even if it repeats, without computing a next date; it always returns false
	 * because the task leaves the current lists.
	 */
	protected boolean guiTaskCompletedNoRepeatCheck(Task task) {
		Date today = Util.getToday();

		task.setCompleted(today);
		moveTaskToOld(task);
		return false;
	}

	/**
	 * Lets the GUI read the view now shown.
	 */
	protected int getShowTasks() {
		return showTasks;
	}
}
