/*
 * Starts the program in the test process through Driver and drives its window, one test per job.
 * Each test writes a configuration and a task list into a fresh home directory, starts the
 * program, and runs a script once the main window is visible. The script uses the menus, buttons
 * and filters, then checks the titles and cells of the table. Native dialogs block the call that
 * opens them, so each is answered by scheduling d.answer or by wrapping the call in clickInDialog.
 * Files the program wrote are read back after run returns; helpAndLicence instead runs main in a
 * separate JVM.
 */
package ml.machdas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test per job of the program, started as main starts it and driven through its window.
 */
public class JobTest {
	/**
	 * JUnit gives every test a new empty directory; run makes it user.home, so the program reads
	 * and writes .machdas.conf there.
	 */
	@TempDir
	File home;

	Driver d;
	Configuration configuration;
	File list;
	/**
	 * Every task date in these tests is an offset from this value, and expected date cells are
	 * compared against its text form.
	 */
	final Date today = Util.getToday();
	final String todayText = Util.dateToText(today);

	@BeforeEach
	void setUp() throws Exception {
		// A new Driver for each test, so its recorded failure and its waiting flag start empty.
		d = new Driver();
		// Window at x 560, width 700; windowAndFiltersKept checks exactly these numbers.
		configuration = Driver.config();
		// The list file passed as the only argument by start, and read back by tests that check
		// saving.
		list = new File(home, "liste.mdl");
	}

	/** Starts with the configuration and the list (current tasks, archived tasks) as argument. */
	void start(Vector current, Vector archived, Runnable script) throws Throwable {
		// The configuration is written before the list so that the program finds both at start;
		// run returns only after the program's event loop ends.
		Driver.writeConfig(home, configuration);
		Driver.writeTasks(list, current, archived, "Arbeit", "Privat");
		d.run(home, new String[] { list.getPath() }, script);
	}

	/**
	 * Keeps the order of the arguments; that list order decides ties when sortByColumn sorts equal
	 * values.
	 */
	static Vector tasks(Task... tasks) {
		Vector vector = new Vector();
		for (Task task : tasks) {
			vector.add(task);
		}
		return vector;
	}

	/**
	 * Category Arbeit and a from date fromDays after today: 0 is today, 1 is tomorrow, which puts
	 * the task in Zukünftig instead of Aktuell.
	 */
	Task task(String title, int fromDays) {
		return Driver.task(title, "Arbeit", Util.dateAdd(today, fromDays));
	}

	Vector savedCurrent(File file) throws Exception {
		return (Vector) Driver.readTasks(file)[0];
	}

	/**
	 * index counts the shell's combos in creation order; here 0 filters priority, 1 category and 2
	 * the repeat type, as the assertions show.
	 */
	static Combo filter(Shell shell, int index) {
		return Driver.find(shell, Combo.class, index);
	}

	/**
	 * Combo.select fires no event, so the Selection listener is notified by hand to make the
	 * program refilter.
	 */
	static void choose(Combo combo, int index) {
		combo.select(index);
		combo.notifyListeners(SWT.Selection, new Event());
	}

	Shell editor() {
		Shell[] shells = d.display.getShells();
		return shells[shells.length - 1];
	}

	/** Help and licence on the command line. */
	@Test
	void helpAndLicence() throws Exception {
		// --hilfe exits with 0; /? prints the option list; two arguments exit with 1 and print the
		// parameter text.
		assertEquals(0, runMain("--hilfe").exitValue);
		assertTrue(runMain("/?").output.contains("-l, --lizenz, --licence"));
		Run twoArguments = runMain("a", "b");
		assertEquals(1, twoArguments.exitValue);
		assertTrue(twoArguments.output.contains("Parameter:"));
		Run licence = runMain("--licence");
		assertEquals(0, licence.exitValue);
		assertTrue(licence.output.contains("GNU General Public License"));
	}

	static class Run {
		int exitValue;
		String output;
	}

	/**
	 * Runs main in its own JVM with this JVM's java binary and class path, so its exit code can be
	 * read without ending the test process.
	 */
	static Run runMain(String... args) throws Exception {
		Vector command = new Vector();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("ml.machdas.Machdas");
		for (String arg : args) {
			command.add(arg);
		}
		// Standard error is merged into the output, so one read collects both streams and the
		// child cannot block on a full error pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The output is read to its end before waitFor, so the child never waits on a full pipe
		// while the test waits on the child.
		process.getInputStream().transferTo(output);
		Run run = new Run();
		run.exitValue = process.waitFor();
		run.output = output.toString("UTF-8");
		return run;
	}

	/** Without a configuration a warning, the defaults, and the defaults written at exit. */
	@Test
	void startWithoutConfiguration() throws Throwable {
		// With no configuration in home, the defaults are expected in machdas.conf in the working
		// directory; it must not exist beforehand and is deleted afterwards, even on failure.
		File written = new File("machdas.conf");
		assertFalse(written.exists());
		try {
			// Return answers the warning about the missing configuration, which appears before the
			// main window does.
			d.answer(null, SWT.CR);
			d.run(home, new String[0], () -> {
				assertEquals("Machdas", d.mainShell().getText());
				// 780 is the default width, unlike the 700 of Driver.config, so this proves the
				// defaults were used.
				assertEquals(780, d.mainShell().getSize().x);
				assertEquals("alle,Allgemein,Arbeit,Privat",
						String.join(",", filter(d.mainShell(), 1).getItems()));
				d.mainShell().close();
			});
			// The configuration written at exit has addTaskDialog on, the default the other tests
			// rely on.
			assertTrue(Driver.readConfig(written).addTaskDialog);
		} finally {
			written.delete();
		}
	}

	/** With loadAtStart the configured file is loaded; a file given as argument replaces it. */
	@Test
	void startLoadsFile() throws Throwable {
		File other = new File(home, "andere.mdl");
		Driver.writeTasks(other, tasks(task("Andere", 0)), new Vector(), "Arbeit");
		Driver.writeTasks(list, tasks(task("Gespeichert", 0)), new Vector(), "Arbeit");
		configuration.loadAtStart = true;
		configuration.filename = list.getPath();
		Driver.writeConfig(home, configuration);
		// With loadAtStart and filename set and no argument, the configured list is loaded and its
		// path appears in the title.
		d.run(home, new String[0], () -> {
			assertEquals("Gespeichert", d.titles());
			assertEquals("Machdas - " + list.getPath(), d.mainShell().getText());
			d.mainShell().close();
		});
		// The same configuration with a file argument: the argument wins.
		d.run(home, new String[] { other.getPath() }, () -> {
			assertEquals("Andere", d.titles());
			d.mainShell().close();
		});
	}

	/** A new task in the editor window and one straight from the entry field. */
	@Test
	void addTask() throws Throwable {
		start(new Vector(), new Vector(), () -> {
			// With addTaskDialog on, the button opens the editor; text 0 is its title field, and
			// applying closes the editor.
			Driver.click(Driver.button(d.mainShell(), "Neue T\u00e4tigkeit"));
			Shell editor = d.shell("Neue T\u00e4tigkeit erstellen");
			Driver.find(editor, Text.class, 0).setText("Im Editor");
			Driver.click(Driver.button(editor, "Daten \u00fcbernehmen"));
			assertTrue(editor.isDisposed());
			// Column 2 holds the category and column 5 the priority, normal for a new task.
			assertEquals("Arbeit", d.row("Im Editor").getText(2));
			assertEquals("normal", d.row("Im Editor").getText(5));

			// Changed on the live configuration, so it takes effect without a restart; with the
			// entry still empty the button adds nothing and the count stays 1.
			d.machdas().getConfiguration().addTaskDialog = false;
			Text entry = Driver.find(d.mainShell(), Text.class, 0);
			Driver.click(Driver.button(d.mainShell(), "Neue T\u00e4tigkeit"));
			assertEquals(1, d.table().getItemCount());
			// Category items here are alle, Arbeit, Privat, so index 2 selects Privat, and a task
			// entered directly takes the selected category.
			choose(filter(d.mainShell(), 1), 2);
			entry.setText("Direkt");
			// DefaultSelection stands for Return in the entry: the task is added and the field
			// cleared.
			entry.notifyListeners(SWT.DefaultSelection, new Event());
			assertEquals("Privat", d.row("Direkt").getText(2));
			assertEquals("", entry.getText());
			// The list has changed, so closing asks whether to save; the click at the centre
			// answers No and nothing is written.
			d.clickInDialog(Driver.NO, () -> d.mainShell().close());
		});
	}

	/** Edit every field; dates are normalised; closing with changes asks first. */
	@Test
	void editTask() throws Throwable {
		start(tasks(task("Alt", 0)), new Vector(), () -> {
			d.select("Alt");
			d.menu("T\u00e4tigkeit", "Bearbeiten");
			Shell editor = d.shell("Alt");
			// Texts 0 and 1 are title and description; combo 0 index 1 gives Privat and combo 1
			// index 4 gives sehr hoch, as asserted later.
			Driver.find(editor, Text.class, 0).setText("Neu");
			Driver.find(editor, Text.class, 1).setText("Beschreibung");
			choose(Driver.find(editor, Combo.class, 0), 1);
			choose(Driver.find(editor, Combo.class, 1), 4);
			Text until = Driver.find(editor, Text.class, 3);
			until.setText("1.2.2031");
			until.notifyListeners(SWT.DefaultSelection, new Event());
			// Return normalises 1.2.2031 to two-digit day and month.
			assertEquals("01.02.2031", until.getText());
			Text from = Driver.find(editor, Text.class, 2);
			from.setText("31.02.2030");
			from.notifyListeners(SWT.FocusOut, new Event());
			// An impossible date on focus loss falls back to the from date at opening, today for
			// this task.
			assertEquals(todayText, from.getText());

			// Abbrechen keeps the editor open, Nein drops the changes.
			d.answer(null, SWT.CR);
			// The answer is scheduled before the click because the click returns only after the
			// question is closed.
			Driver.click(Driver.button(editor, "Schlie\u00dfen"));
			assertFalse(editor.isDisposed());
			// Escape closes the question, which the editor takes like Nein.
			d.answer(null, SWT.ESC);
			Driver.click(Driver.button(editor, "Schlie\u00dfen"));
			assertTrue(editor.isDisposed());
			// The row still carries the old title, so the first edit was dropped.
			assertNotNull(d.row("Alt"));

			d.select("Alt");
			d.menu("T\u00e4tigkeit", "Bearbeiten");
			editor = d.shell("Alt");
			Driver.find(editor, Text.class, 0).setText("Neu");
			choose(Driver.find(editor, Combo.class, 0), 1);
			choose(Driver.find(editor, Combo.class, 1), 4);
			Driver.find(editor, Text.class, 3).setText("01.02.2031");
			Driver.find(editor, Text.class, 1).setText("Beschreibung");
			// Applied without Return or focus loss; the until text is already in normal form, so
			// it is taken as it stands.
			Driver.click(Driver.button(editor, "Daten \u00fcbernehmen"));
			TableItem row = d.row("Neu");
			assertEquals("Privat", row.getText(2));
			assertEquals("01.02.2031", row.getText(4));
			assertEquals("sehr hoch", row.getText(5));
			assertEquals("Beschreibung", ((Task) row.getData()).getDescription());

			// An unparsable from date that never lost the focus counts as the date at opening.
			d.select("Neu");
			d.menu("T\u00e4tigkeit", "Bearbeiten");
			editor = d.shell("Neu");
			Driver.find(editor, Text.class, 2).setText("31.02.2030");
			// The from field was never left, so the editor counts nothing as changed and closes
			// without a question.
			Driver.click(Driver.button(editor, "Schlie\u00dfen"));
			assertTrue(editor.isDisposed());
			d.clickInDialog(Driver.NO, () -> d.mainShell().close());
		});
	}

	/** A repeating task set in the editor moves to its next date; the last one is archived. */
	@Test
	void repeatingTask() throws Throwable {
		start(tasks(task("Woechentlich", 0), task("Letztes Mal", 0)), new Vector(), () -> {
			for (String title : new String[] { "Woechentlich", "Letztes Mal" }) {
				d.select(title);
				d.menu("T\u00e4tigkeit", "Bearbeiten");
				Shell editor = d.shell(title);
				// Turning repetition on fills field 10 with today.
				Driver.click(Driver.button(editor, "regelm\u00e4\u00dfige Wiederholung"));
				assertEquals(todayText, Driver.find(editor, Text.class, 10).getText());
				// Field 4 gets 7, shown as alle 7 Tage; field 12 gets 2.
				Driver.find(editor, Text.class, 4).setText("7");
				Driver.find(editor, Text.class, 12).setText("2");
				if (title.equals("Letztes Mal")) {
					// Only this task gets a date three days ahead in field 11; completing it is
					// expected to archive it, while the other moves on by seven days.
					Driver.find(editor, Text.class, 11).setText(Util.dateToText(Util.dateAdd(today, 3)));
				}
				Driver.click(Driver.button(editor, "Daten \u00fcbernehmen"));
			}
			assertEquals("alle 7 Tage", Util.repeatToText(((Task) d.row("Woechentlich").getData())
					.getRepeat()));
			d.select("Woechentlich", "Letztes Mal");
			d.menu("T\u00e4tigkeit", "Erledigt");
			// Both completed tasks leave the Aktuell view.
			assertEquals("", d.titles());

			d.menu("Ansicht", "Zuk\u00fcnftig");
			TableItem row = d.row("Woechentlich");
			// The next until date is today plus 7 and the from date is today plus 5, two days
			// earlier, matching the 2 entered in field 12; column 6 keeps today.
			assertEquals(Util.dateToText(Util.dateAdd(today, 5)), row.getText(3));
			assertEquals(Util.dateToText(Util.dateAdd(today, 7)), row.getText(4));
			assertEquals(todayText, row.getText(6));
			d.menu("Ansicht", "Archiv");
			assertEquals("Letztes Mal", d.titles());
			assertEquals(todayText, d.row("Letztes Mal").getText(6));
			d.clickInDialog(Driver.NO, () -> d.mainShell().close());
		});
	}

	/** Completing archives a one-time task with today; completing for good skips the repeat. */
	@Test
	void completeTasks() throws Throwable {
		Task repeating = task("Wiederkehrend", 0);
		// A repeat that begins today, otherwise left at its defaults.
		Repeat repeat = new Repeat();
		repeat.setBegin(today);
		repeating.setRepeat(repeat);
		start(tasks(task("Einmalig", 0), repeating), new Vector(), () -> {
			d.select("Einmalig");
			d.menu("T\u00e4tigkeit", "Erledigt");
			d.select("Wiederkehrend");
			// Completing for good archives even a repeating task instead of moving it to its next
			// date.
			d.menu("T\u00e4tigkeit", "Endg\u00fcltig erledigt");
			assertEquals("", d.titles());
			d.menu("Ansicht", "Archiv");
			// In the archive, column 6 shows the completion date.
			assertEquals("abgeschlossen am", d.table().getColumn(6).getText());
			assertEquals(todayText, d.row("Einmalig").getText(6));
			assertEquals(todayText, d.row("Wiederkehrend").getText(6));
			// In the archive view the third item of the second menu is expected to be disabled.
			assertFalse(d.mainShell().getMenuBar().getItem(1).getMenu().getItem(2).isEnabled());
			d.clickInDialog(Driver.NO, () -> d.mainShell().close());
		});
	}

	/** An archived task goes back to the current tasks without its completion date. */
	@Test
	void reactivateTask() throws Throwable {
		Task done = task("Erledigt", 0);
		done.setCompleted(today);
		start(new Vector(), tasks(done), () -> {
			d.menu("Ansicht", "Archiv");
			d.select("Erledigt");
			d.menu("T\u00e4tigkeit", "Reaktivieren");
			assertEquals("", d.titles());
			d.menu("Ansicht", "Aktuell");
			// Without a completion date column 6 shows a dash.
			assertEquals("-", d.row("Erledigt").getText(6));
			assertNull(((Task) d.row("Erledigt").getData()).getCompleted());
			d.clickInDialog(Driver.NO, () -> d.mainShell().close());
		});
	}

	/** Deleting asks first when confirmDelete is set. */
	@Test
	void deleteTask() throws Throwable {
		start(tasks(task("A", 0), task("B", 0)), new Vector(), () -> {
			d.select("A");
			// Return takes the dialog's focus, No in this Yes/No box, so the first delete leaves
			// both rows.
			d.answer(null, SWT.CR);
			d.menu("T\u00e4tigkeit", "L\u00f6schen");
			assertEquals("A,B", d.titles());
			// A click right of the centre hits Yes.
			d.clickInDialog(Driver.YES, () -> d.menu("T\u00e4tigkeit", "L\u00f6schen"));
			assertEquals("B", d.titles());
			// With confirmDelete off, deleting asks nothing.
			d.machdas().getConfiguration().confirmDelete = false;
			d.select("B");
			d.menu("T\u00e4tigkeit", "L\u00f6schen");
			assertEquals("", d.titles());
			// Switching away and back rebuilds the table from the data, proving the task is gone
			// from the list and not only from the table.
			d.menu("Ansicht", "Zuk\u00fcnftig");
			d.menu("Ansicht", "Aktuell");
			assertEquals("", d.titles());
			d.clickInDialog(Driver.NO, () -> d.mainShell().close());
		});
	}

	/** The three views and the three filters, and resetting the view. */
	@Test
	void viewsAndFilters() throws Throwable {
		Task high = task("Hoch", 0);
		high.setPriority(3);
		Task privat = Driver.task("Privat", "Privat", today);
		Task repeating = task("Wiederkehrend", 0);
		repeating.setRepeat(new Repeat());
		Task done = task("Archiviert", 0);
		done.setCompleted(today);
		start(tasks(high, privat, repeating, task("Morgen", 1)), tasks(done), () -> {
			// Morgen starts tomorrow and Archiviert is completed, so Aktuell shows the other
			// three.
			assertEquals(3, d.table().getItemCount());
			d.menu("Ansicht", "Zuk\u00fcnftig");
			assertEquals("Morgen", d.titles());
			d.menu("Ansicht", "Archiv");
			assertEquals("Archiviert", d.titles());
			d.menu("Ansicht", "Aktuell");

			Shell shell = d.mainShell();
			// Priority index 3 leaves only Hoch, the task with priority 3.
			choose(filter(shell, 0), 3);
			assertEquals("Hoch", d.titles());
			choose(filter(shell, 0), 0);
			choose(filter(shell, 1), 2);
			assertEquals("Privat", d.titles());
			choose(filter(shell, 1), 0);
			// Machdas.REPEAT and ONETIME are used directly as item indexes of the repeat filter.
			choose(filter(shell, 2), Machdas.REPEAT);
			assertEquals("Wiederkehrend", d.titles());
			choose(filter(shell, 2), Machdas.ONETIME);
			// One-time leaves Hoch and Privat.
			assertEquals(2, d.table().getItemCount());
			choose(filter(shell, 1), 1);
			d.menu("Ansicht", "Archiv");
			// The archived task is in Arbeit, so it still shows with that filter set.
			assertEquals("Archiviert", d.titles());

			d.menu("Ansicht", "Ansicht zur\u00fccksetzen");
			// Resetting clears every filter, so the three current tasks show again.
			assertEquals(3, d.table().getItemCount());
			assertEquals("alle", filter(shell, 1).getText());
			assertEquals("alle", filter(shell, 2).getText());
			d.mainShell().close();
		});
	}

	/** A column header sorts the view by that column. */
	@Test
	void sortByColumn() throws Throwable {
		Task b = task("b", -1);
		b.setPriority(0);
		b.setUntil(Util.dateAdd(today, 2));
		Task a = task("A", -2);
		a.setPriority(4);
		Task c = Driver.task("c", "Privat", today);
		c.setUntil(Util.dateAdd(today, 1));
		start(tasks(c, b, a), new Vector(), () -> {
			// The list order is c, b, A, but the view opens sorted A, b, c.
			assertEquals("A,b,c", d.titles());
			// Equal values keep the list order c, b, A.
			String[] expected = { "A,b,c", "b,A,c", "A,b,c", "c,b,A", "A,c,b", "c,b,A" };
			// Columns 1 to 6 are title, category, from, until, priority and completion. Category
			// gives b,A,c: both Arbeit tasks keep list order, then Privat. Until gives c(+1),
			// b(+2), then A without a date. Priority gives A(4), c at its default, then b(0). No
			// task has a completion, so column 6 keeps c,b,A.
			for (int column = 1; column <= 6; column++) {
				d.table().getColumn(column).notifyListeners(SWT.Selection, new Event());
				assertEquals(expected[column - 1], d.titles(), "Spalte " + column);
			}
			d.mainShell().close();
		});
	}

	/** Row colours and icons. */
	@Test
	void rowColoursAndIcons() throws Throwable {
		Task overdue = task("Ueberfaellig", -3);
		// Until yesterday: the row is red.
		overdue.setUntil(Util.dateAdd(today, -1));
		overdue.setDescription("Text");
		Task dueToday = task("Heute", 0);
		dueToday.setUntil(today);
		dueToday.setRepeat(new Repeat());
		Task reversed = task("Verdreht", 0);
		// Until two days before its from date: dark yellow background.
		reversed.setUntil(Util.dateAdd(today, -2));
		start(tasks(overdue, dueToday, reversed, task("Normal", 0)), new Vector(), () -> {
			TableItem normal = d.row("Normal");
			assertEquals(d.display.getSystemColor(SWT.COLOR_RED), d.row("Ueberfaellig")
					.getForeground(1));
			assertEquals(d.display.getSystemColor(SWT.COLOR_BLUE), d.row("Heute").getForeground(1));
			assertEquals(d.display.getSystemColor(SWT.COLOR_DARK_YELLOW), d.row("Verdreht")
					.getBackground(1));
			assertEquals(d.table().getForeground(), normal.getForeground(1));
			// Ueberfaellig has a description and Heute a repeat; both rows carry an image in
			// column 0, Normal has none.
			assertNotNull(d.row("Ueberfaellig").getImage(0));
			assertNotNull(d.row("Heute").getImage(0));
			assertNull(normal.getImage(0));

			d.machdas().getConfiguration().colorTableEntries = false;
			// The live configuration is changed, then the table is rebuilt, after which the
			// overdue row takes the normal colour.
			d.machdas().guiChangeTasks();
			assertEquals(normal.getForeground(1), d.row("Ueberfaellig").getForeground(1));
			d.mainShell().close();
		});
	}

	/** A new list asks to save the changed one first. */
	@Test
	void newFile() throws Throwable {
		start(tasks(task("A", 0)), new Vector(), () -> {
			d.select("A");
			d.menu("T\u00e4tigkeit", "Erledigt");
			d.menu("Ansicht", "Archiv");
			// Escape cancels the save question, so Neu is dropped and the archive still shows A.
			d.answer(null, SWT.ESC);
			d.menu("Datei", "Neu");
			assertEquals("A", d.titles());
			// No discards the changes: an empty list, a plain title and the default categories.
			d.clickInDialog(Driver.NO, () -> d.menu("Datei", "Neu"));
			assertEquals("", d.titles());
			assertEquals("Machdas", d.mainShell().getText());
			assertEquals("alle,Allgemein,Arbeit,Privat",
					String.join(",", filter(d.mainShell(), 1).getItems()));
			d.mainShell().close();
		});
	}

	/** Open a list from the file dialog; a file holding foreign classes is refused. */
	@Test
	void openFile() throws Throwable {
		File other = new File(home, "andere.mdl");
		Driver.writeTasks(other, tasks(task("Geladen", 0)), new Vector(), "Neu");
		File foreign = new File(home, "fremd.mdl");
		// Besides a task, the current list holds an object of a class from outside the program;
		// opening it is expected to fail.
		Vector hostile = tasks(task("Fremd", 0));
		hostile.add(new javax.management.ObjectName("a:b=c"));
		Driver.writeTasks(foreign, hostile, new Vector());
		start(tasks(task("A", 0)), new Vector(), () -> {
			d.answer(other.getPath(), SWT.CR);
			d.menu("Datei", "\u00d6ffnen");
			assertEquals("Geladen", d.titles());
			assertEquals("Machdas - " + other.getPath(), d.mainShell().getText());
			assertEquals("alle,Neu", String.join(",", filter(d.mainShell(), 1).getItems()));

			d.answer(foreign.getPath(), SWT.CR);
			// The error message only opens after the file chooser has closed, so its answer is
			// scheduled later than the chooser's.
			d.display.timerExec(3500, () -> d.answer(null, SWT.CR));
			d.menu("Datei", "\u00d6ffnen");
			// The title still names the earlier file, so the refused file replaced nothing.
			assertEquals("Machdas - " + other.getPath(), d.mainShell().getText());
			d.mainShell().close();
		});
	}

	/** Save as, then save under the known name. */
	@Test
	void saveAndSaveAs() throws Throwable {
		File saved = new File(home, "neu.mdl");
		// So that Return in the entry adds a task directly.
		configuration.addTaskDialog = false;
		start(tasks(task("A", 0)), new Vector(), () -> {
			d.answer(saved.getPath(), SWT.CR);
			d.menu("Datei", "Speichern unter");
			assertEquals("Machdas - " + saved.getPath(), d.mainShell().getText());
			Text entry = Driver.find(d.mainShell(), Text.class, 0);
			entry.setText("B");
			entry.notifyListeners(SWT.DefaultSelection, new Event());
			d.menu("Datei", "Speichern");
			d.mainShell().close();
		});
		// Save as and then Save both wrote the new file, with A and B; the list given at start
		// still holds only A.
		assertEquals(2, savedCurrent(saved).size());
		assertEquals(1, savedCurrent(list).size());
	}

	/** Importing merges tasks and categories. */
	@Test
	void importList() throws Throwable {
		File other = new File(home, "andere.mdl");
		Task old = task("Alt", 0);
		old.setCompleted(today);
		Driver.writeTasks(other, tasks(task("Importiert", 0)), tasks(old), "Arbeit", "Verein");
		start(tasks(task("A", 0)), new Vector(), () -> {
			d.answer(other.getPath(), SWT.CR);
			d.menu("Datei", "Importieren");
			assertEquals("A,Importiert", d.titles());
			// Categories are merged: Arbeit, in both lists, appears once and Verein is added.
			assertEquals("alle,Arbeit,Privat,Verein",
					String.join(",", filter(d.mainShell(), 1).getItems()));
			d.menu("Ansicht", "Archiv");
			// The imported archive is merged as well.
			assertEquals("Alt", d.titles());
			d.clickInDialog(Driver.NO, () -> d.mainShell().close());
		});
	}

	/** The selected tasks saved as a list of their own, archived ones in the archive slot. */
	@Test
	void saveSelection() throws Throwable {
		File selection = new File(home, "auswahl.mdl");
		Task done = task("Erledigt", 0);
		done.setCompleted(today);
		start(tasks(task("A", 0), Driver.task("B", "Privat", today)), tasks(done), () -> {
			d.select("B");
			d.answer(selection.getPath(), SWT.CR);
			d.menu("Datei", "Auswahl speichern unter");
			d.menu("Ansicht", "Archiv");
			d.select("Erledigt");
			d.answer(new File(home, "archiv.mdl").getPath(), SWT.CR);
			d.menu("Datei", "Auswahl speichern unter");
			d.mainShell().close();
		});
		Object[] content = Driver.readTasks(selection);
		assertEquals(1, ((Vector) content[0]).size());
		assertEquals("B", ((Task) ((Vector) content[0]).get(0)).getTitle());
		// Only the categories of the saved tasks go into the file: Privat, and no second entry.
		assertEquals("Privat", ((TaskCategories) content[2]).getCategory(0));
		assertNull(((TaskCategories) content[2]).getCategory(1));
		content = Driver.readTasks(new File(home, "archiv.mdl"));
		// Archived selected tasks are written to the archive slot and the current slot stays
		// empty.
		assertEquals(0, ((Vector) content[0]).size());
		assertEquals(1, ((Vector) content[1]).size());
	}

	/** The four exports of the selected tasks. */
	@Test
	void exportSelection() throws Throwable {
		// The title holds markup characters so that the HTML exports must escape them and the text
		// exports must not.
		Task repeating = task("<b>Wiederkehrend & mehr</b>", 0);
		Repeat repeat = new Repeat();
		repeat.setValue(3);
		repeat.setBegin(today);
		repeating.setRepeat(repeat);
		repeating.setDescription("Zeile 1");
		String[] types = { "HTML-\u00dcbersicht", "HTML-Details", "Text-\u00dcbersicht",
				"Text-Details" };
		start(tasks(repeating, task("Nicht exportiert", 0)), new Vector(), () -> {
			d.select(repeating.getTitle());
			for (int index = 0; index < types.length; index++) {
				// One chooser answer is scheduled for each export, each into a file of its own.
				d.answer(new File(home, "export" + index).getPath(), SWT.CR);
				d.menu("Datei", "Auswahl exportieren", types[index]);
			}
			d.mainShell().close();
		});
		String[] exports = new String[4];
		for (int index = 0; index < exports.length; index++) {
			exports[index] = new String(Files.readAllBytes(new File(home, "export" + index)
					.toPath()), "UTF-8");
			assertFalse(exports[index].contains("Nicht exportiert"));
			// No placeholder of the form #WORD# may be left unfilled in any export.
			assertFalse(exports[index].matches("(?s).*#[A-Z]+#.*"), exports[index]);
			assertTrue(exports[index].contains(todayText));
			assertTrue(exports[index].contains("normal"));
			// Every export names today, the priority and the list path.
			assertTrue(exports[index].contains(list.getPath()));
		}
		assertTrue(exports[0].contains("&lt;b&gt;Wiederkehrend &amp; mehr&lt;/b&gt;"));
		// The details exports carry the repeat and the description; the text overview leaves the
		// repeat out.
		assertTrue(exports[1].contains("alle 3 Tage"));
		assertTrue(exports[1].contains("Zeile 1"));
		assertTrue(exports[2].contains("<b>Wiederkehrend & mehr</b> | Arbeit"));
		assertFalse(exports[2].contains("alle 3 Tage"));
		assertTrue(exports[3].contains("alle 3 Tage"));
	}

	/** The preferences dialog stores and saves on OK, and discards on Abbrechen. */
	@Test
	void preferences() throws Throwable {
		start(new Vector(), new Vector(), () -> {
			d.menu("Datei", "Einstellungen");
			Shell preferences = d.shell("Machdas Konfiguration");
			// The box is toggled and then Abbrechen is pressed, so the setting must still be on.
			Driver.click(Driver.button(preferences, "Endg\u00fcltiges L\u00f6schen von T\u00e4tigkeiten best\u00e4tigen"));
			Driver.click(Driver.button(preferences, "Abbrechen"));
			assertTrue(preferences.isDisposed());
			assertTrue(d.machdas().getConfiguration().confirmDelete);

			d.menu("Datei", "Einstellungen");
			preferences = d.shell("Machdas Konfiguration");
			Driver.click(Driver.button(preferences, "T\u00e4tigkeitsliste bei Programmstart automatisch laden"));
			d.answer(list.getPath(), SWT.CR);
			// The file button opens a chooser, answered with the list path.
			Driver.click(Driver.button(preferences, "Datei ausw\u00e4hlen"));
			Driver.click(Driver.button(preferences, "Kalenderwochen im Auswahlfenster anzeigen"));
			Driver.click(Driver.button(preferences, "Konfiguration \u00fcbernehmen"));
			assertTrue(preferences.isDisposed());
			// The script is a Runnable, which cannot throw checked exceptions; a read failure is
			// wrapped as an error, and Driver.run rethrows it.
			try {
				Configuration saved = Driver.readConfig(new File(home, ".machdas.conf"));
				assertTrue(saved.loadAtStart);
				assertEquals(list.getPath(), saved.filename);
				assertTrue(saved.displayCalendarWeek);
				// Untouched in this dialog, so it stays on after OK.
				assertTrue(saved.confirmDelete);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			d.mainShell().close();
		});
	}

	/** The about dialog with its logo. */
	@Test
	void about() throws Throwable {
		start(new Vector(), new Vector(), () -> {
			d.menu("Hilfe", "\u00dcber Machdas");
			// Found by its exact title, lowercase first letter and trailing space included.
			Shell about = d.shell("\u00fcber Machdas ");
			assertNotNull(Driver.find(about, Label.class, 0).getImage());
			Driver.click(Driver.button(about, "OK"));
			assertTrue(about.isDisposed());
			d.mainShell().close();
		});
	}

	/** The calendar picks a date for the editor, with calendar weeks when set. */
	@Test
	void calendar() throws Throwable {
		configuration.displayCalendarWeek = true;
		start(tasks(task("A", 0)), new Vector(), () -> {
			d.select("A");
			d.menu("T\u00e4tigkeit", "Bearbeiten");
			Shell editor = d.shell("A");
			// Button 13 of the editor opens the calendar for the until date.
			Driver.click(Driver.find(editor, Button.class, 13));
			Shell calendar = d.shell("Bis ausw\u00e4hlen");
			Label day15 = null;
			// Only a 15 with a MouseUp listener is a day to pick; if none exists, find fails on a
			// missing index and the test fails.
			for (int index = 0; day15 == null; index++) {
				Label label = Driver.find(calendar, Label.class, index);
				if (label.getText().equals("15") && label.getListeners(SWT.MouseUp).length > 0) {
					day15 = label;
				}
			}
			// With displayCalendarWeek set, label 2 is the KW header.
			assertEquals("KW", Driver.find(calendar, Label.class, 2).getText());
			Event event = new Event();
			event.x = 1;
			event.y = 1;
			// Down and then up inside the label picks the day and closes the calendar.
			day15.notifyListeners(SWT.MouseDown, event);
			day15.notifyListeners(SWT.MouseUp, event);
			assertTrue(calendar.isDisposed());
			int[] infos = Util.getDateInfos(today);
			// The 15th, built with Util.createDate from elements 1 and 2 of getDateInfos(today),
			// lands in the until field.
			assertEquals(Util.dateToText(Util.createDate(15, infos[1], infos[2])), Driver.find(
					editor, Text.class, 3).getText());
			// The editor is changed, so closing the main window raises its question, which Escape
			// answers like Nein.
			d.answer(null, SWT.ESC);
			d.mainShell().close();
		});
	}

	/** Exit asks Yes/No/Cancel with changes, closes open editors, saves with saveAtExit. */
	@Test
	void exit() throws Throwable {
		configuration.saveAtExit = true;
		configuration.confirmDelete = false;
		configuration.addTaskDialog = false;
		// A fresh start is no change and ends without a question (Escape would cancel one); a new
		// task is a change and asks.
		Driver.writeConfig(home, configuration);
		d.run(home, new String[0], () -> {
			// A fresh start is no change, so Beenden asks nothing and the window is gone; Escape
			// would have cancelled a question.
			d.answer(null, SWT.ESC);
			d.menu("Datei", "Beenden");
			assertTrue(d.mainShell() == null);
		});
		d.run(home, new String[0], () -> {
			// With addTaskDialog off, this adds a task, which is a change.
			Driver.find(d.mainShell(), Text.class, 0).setText("Neu");
			Driver.click(Driver.button(d.mainShell(), "Neue T\u00e4tigkeit"));
			d.answer(null, SWT.ESC);
			d.menu("Datei", "Beenden");
			// Escape cancelled the exit, so the window is still there.
			assertFalse(d.mainShell() == null);
			d.clickInDialog(Driver.NO, () -> d.mainShell().close());
		});
		start(tasks(task("A", 0)), new Vector(), () -> {
			d.select("A");
			// The editor is still open when Beenden runs; with saveAtExit there is no question,
			// and the deletion is saved.
			d.menu("T\u00e4tigkeit", "Bearbeiten");
			d.menu("T\u00e4tigkeit", "L\u00f6schen");
			d.menu("Datei", "Beenden");
			assertTrue(d.mainShell() == null);
		});
		assertEquals(0, savedCurrent(list).size());
		configuration.saveAtExit = false;
		start(tasks(task("A", 0)), new Vector(), () -> {
			d.select("A");
			d.menu("T\u00e4tigkeit", "L\u00f6schen");
			// saveAtExit is off: Escape cancels the first close, and No then declines saving, so
			// the file keeps its task.
			d.answer(null, SWT.ESC);
			d.mainShell().close();
			assertFalse(d.mainShell().isDisposed());
			d.clickInDialog(Driver.NO, () -> d.mainShell().close());
		});
		assertEquals(1, savedCurrent(list).size());
		configuration.saveAtExit = true;
		start(tasks(task("A", 0)), new Vector(), () -> {
			d.select("A");
			d.menu("T\u00e4tigkeit", "L\u00f6schen");
			// Closing the display also ends the program, and with saveAtExit the deletion is still
			// written.
			d.display.close();
		});
		assertEquals(0, savedCurrent(list).size());
		// What the shutdown hook runs: the configuration and, with saveAtExit, the data.
		start(tasks(task("A", 0)), new Vector(), () -> {
			d.select("A");
			d.menu("T\u00e4tigkeit", "L\u00f6schen");
			// Set before shutdownExit so that the written configuration shows that it was saved.
			d.machdas().getConfiguration().filterType = Machdas.REPEAT;
			d.machdas().getConfiguration().needsSave = true;
			d.machdas().shutdownExit();
			// Disposing the main window ends the event loop, so run returns.
			d.mainShell().dispose();
		});
		assertEquals(0, savedCurrent(list).size());
		assertEquals(Machdas.REPEAT, Driver.readConfig(new File(home, ".machdas.conf")).filterType);
	}

	/** At midnight the view is recomputed. */
	@Test
	void newDay() throws Throwable {
		start(tasks(task("A", 0)), new Vector(), () -> {
			((Task) d.row("A").getData()).setFrom(Util.dateAdd(today, 1));
			// The from date was moved to tomorrow directly on the task, then the midnight handler
			// runs.
			d.machdas().timerNewDay();
			// The recompute runs as a queued event in the window's thread, so pending events are
			// dispatched until none are left.
			while (d.display.readAndDispatch()) {
				// the view is recomputed in the window's thread
			}
			// The task now starts tomorrow and leaves Aktuell.
			assertEquals("", d.titles());
			d.clickInDialog(Driver.NO, () -> d.mainShell().close());
		});
	}

	/** Window bounds, column widths and filters kept in the configuration. */
	@Test
	void windowAndFiltersKept() throws Throwable {
		configuration.loadFiltersAtStart = true;
		// With loadFiltersAtStart, the stored category filter is applied at start, so only B
		// shows.
		configuration.filterCategory = "Privat";
		start(tasks(task("A", 0), Driver.task("B", "Privat", today)), new Vector(), () -> {
			assertEquals(560, d.mainShell().getLocation().x);
			assertEquals(700, d.mainShell().getSize().x);
			assertEquals(440, d.table().getColumn(1).getWidth());
			assertEquals("Privat", filter(d.mainShell(), 1).getText());
			assertEquals("B", d.titles());
			// Priority index 1, a moved window and a narrower column are expected in the
			// configuration saved at close.
			choose(filter(d.mainShell(), 0), 1);
			d.table().getColumn(1).setWidth(300);
			d.mainShell().setLocation(500, 510);
			d.mainShell().close();
		});
		Configuration saved = Driver.readConfig(new File(home, ".machdas.conf"));
		assertEquals(500, saved.mainWindowXPos);
		assertEquals(300, saved.tableColumnWidth[1]);
		assertEquals(1, saved.filterPriority);
		assertEquals("Privat", saved.filterCategory);
	}
}
