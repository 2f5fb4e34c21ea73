package ml.machdas;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Starts Machdas in the test process as main does and drives the real window from
 * display.timerExec. Native dialogs (message boxes, file choosers) are answered with events posted
 * through Display.post while they are open.
 */
class Driver {
	Display display = Display.getDefault();
	private Throwable failure;

	/** A configuration that places the main window away from the dialogs in the top left corner. */
	static Configuration config() {
		Configuration configuration = new Configuration();
		configuration.loadWindowSize = true;
		configuration.mainWindowXPos = 560;
		configuration.mainWindowYPos = 520;
		configuration.mainWindowWidth = 700;
		configuration.mainWindowHeight = 450;
		configuration.launchBrowserAfterHtmlExport = false;
		return configuration;
	}

	static void writeConfig(File home, Configuration configuration) throws Exception {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(home,
				".machdas.conf")));
		out.writeObject(configuration);
		out.close();
	}

	static Configuration readConfig(File file) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		Configuration configuration = (Configuration) in.readObject();
		in.close();
		return configuration;
	}

	/** Writes a task-list file: current tasks, archived tasks, categories. */
	static void writeTasks(File file, Vector current, Vector archived, String... categories)
			throws Exception {
		TaskCategories taskCategories = new TaskCategories();
		for (String category : categories) {
			taskCategories.addCategory(category);
		}
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		out.writeObject(current);
		out.writeObject(archived);
		out.writeObject(taskCategories);
		out.close();
	}

	/** Reads a task-list file: {current Vector, archived Vector, TaskCategories}. */
	static Object[] readTasks(File file) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		Object[] content = { in.readObject(), in.readObject(), in.readObject() };
		in.close();
		return content;
	}

	static Task task(String title, String category, Date from) {
		Task task = new Task(title, category);
		task.setFrom(from);
		return task;
	}

	/** Runs the program with the given home directory and arguments; script runs once the window is up. */
	void run(File home, String[] args, final Runnable script) throws Throwable {
		System.setProperty("user.home", home.getPath());
		display = Display.getDefault();
		display.timerExec(500, new Runnable() {
			public void run() {
				if (mainShell() == null || !mainShell().isVisible()) {
					display.timerExec(200, this);
					return;
				}
				try {
					script.run();
				} catch (Throwable t) {
					failure = t;
					for (Shell shell : display.getShells()) {
						shell.dispose();
					}
				}
			}
		});
		new Machdas(args);
		Util.removeNewDayTimer();
		if (failure != null) {
			throw failure;
		}
	}

	/** The running program, reached through the main window's close listener. */
	Machdas machdas() {
		Object listener = mainShell().getListeners(SWT.Close)[0];
		try {
			Field outer = listener.getClass().getDeclaredField("this$0");
			outer.setAccessible(true);
			return ((GUI) outer.get(listener)).mainMachdas;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	Shell mainShell() {
		for (Shell shell : display.getShells()) {
			if (shell.getMenuBar() != null) {
				return shell;
			}
		}
		return null;
	}

	Shell shell(String title) {
		for (Shell shell : display.getShells()) {
			if (!shell.isDisposed() && shell.getText().equals(title)) {
				return shell;
			}
		}
		return null;
	}

	/** Selects the menu item found by its texts (without '&' and "..."). */
	void menu(String... path) {
		Menu menu = mainShell().getMenuBar();
		MenuItem item = null;
		for (String text : path) {
			item = null;
			for (MenuItem candidate : menu.getItems()) {
				if (candidate.getText().replace("&", "").replace("...", "").equals(text)) {
					item = candidate;
				}
			}
			assertTrue(item != null, "Men\u00fcpunkt " + text);
			menu = item.getMenu();
		}
		assertTrue(item.isEnabled(), "Men\u00fcpunkt aktiv: " + item.getText());
		if ((item.getStyle() & SWT.RADIO) != 0) {
			item.setSelection(true);
		}
		item.notifyListeners(SWT.Selection, new Event());
	}

	static void click(Control control) {
		if (control instanceof Button && (control.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
			((Button) control).setSelection(!((Button) control).getSelection());
		}
		control.notifyListeners(SWT.Selection, new Event());
	}

	/** The n-th control of the given class below composite, in creation order. */
	static <T extends Control> T find(Composite composite, Class<T> type, int n) {
		Vector found = new Vector();
		collect(composite, type, found);
		return type.cast(found.get(n));
	}

	static Button button(Composite composite, String text) {
		Vector found = new Vector();
		collect(composite, Button.class, found);
		for (Object button : found) {
			if (((Button) button).getText().equals(text)) {
				return (Button) button;
			}
		}
		return null;
	}

	private static void collect(Composite composite, Class type, Vector found) {
		for (Control child : composite.getChildren()) {
			if (type.isInstance(child)) {
				found.add(child);
			}
			if (child instanceof Composite) {
				collect((Composite) child, type, found);
			}
		}
	}

	Table table() {
		return find(mainShell(), Table.class, 0);
	}

	/** Titles of the rows in table order. */
	String titles() {
		String titles = "";
		for (TableItem item : table().getItems()) {
			titles += (titles.equals("") ? "" : ",") + item.getText(1);
		}
		return titles;
	}

	TableItem row(String title) {
		for (TableItem item : table().getItems()) {
			if (item.getText(1).equals(title)) {
				return item;
			}
		}
		return null;
	}

	/** Selects the rows with these titles. */
	void select(String... titles) {
		TableItem[] items = new TableItem[titles.length];
		for (int index = 0; index < titles.length; index++) {
			items[index] = row(titles[index]);
		}
		table().setSelection(items);
	}

	/** Where clickInDialog hits Yes and, in a box with Cancel, No. */
	static final int YES = 100;
	static final int NO = 0;
	private boolean waiting;

	/**
	 * Answers the next native dialog: after a moment the pointer goes onto it, text (if any) is
	 * pasted into its location field, then the keys are pressed. The dialog's own focus takes
	 * Return: No in a Yes/No box, Abbrechen in a Yes/No/Abbrechen box.
	 */
	void answer(final String text, final int... keys) {
		display.timerExec(1500, new Runnable() {
			public void run() {
				// The pointer, moved onto the dialog from an empty corner, gives it the focus. A
				// dialog of the main window opens centred on it, one of an editor near its top left.
				Rectangle bounds = parentBounds();
				pointer(1279, 0);
				if (mainShell() == null || bounds.equals(mainShell().getBounds())) {
					pointer(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
				}
				else {
					pointer(bounds.x + 150, bounds.y + 100);
				}
				if (text != null) {
					// "/" opens the location field of a file chooser; the path is pasted over it.
					new Clipboard(display).setContents(new Object[] { text },
							new Transfer[] { TextTransfer.getInstance() });
					key('a', SWT.CTRL);
					key('/', 0);
					key('a', SWT.CTRL);
					key('v', SWT.CTRL);
				}
				display.timerExec(500, new Runnable() {
					public void run() {
						for (int key : keys) {
							key(key & ~SWT.MODIFIER_MASK, key & SWT.MODIFIER_MASK);
						}
					}
				});
			}
		});
	}

	/**
	 * Runs trigger, which opens a message box, and clicks into the box dx right of its centre,
	 * row by row down to its buttons, until the box is answered.
	 */
	void clickInDialog(final int dx, Runnable trigger) {
		waiting = true;
		display.timerExec(1500, new Runnable() {
			int dy = 0;

			public void run() {
				if (!waiting || dy > 150) {
					return;
				}
				Rectangle bounds = parentBounds();
				Event event = new Event();
				event.type = SWT.MouseMove;
				event.x = bounds.x + bounds.width / 2 + dx;
				event.y = bounds.y + bounds.height / 2 + dy;
				display.post(event);
				event.type = SWT.MouseDown;
				event.button = 1;
				display.post(event);
				event.type = SWT.MouseUp;
				display.post(event);
				dy += 5;
				display.timerExec(60, this);
			}
		});
		trigger.run();
		waiting = false;
	}

	private Rectangle parentBounds() {
		Rectangle bounds = new Rectangle(0, 0, 200, 120);
		for (Shell shell : display.getShells()) {
			if (shell.isVisible()) {
				bounds = shell.getBounds();
			}
		}
		return bounds;
	}

	private void pointer(int x, int y) {
		Event event = new Event();
		event.type = SWT.MouseMove;
		event.x = x;
		event.y = y;
		display.post(event);
	}

	private void key(int keyCode, int modifier) {
		Event event = new Event();
		if (modifier != 0) {
			event.type = SWT.KeyDown;
			event.keyCode = modifier;
			display.post(event);
		}
		event = new Event();
		event.type = SWT.KeyDown;
		event.keyCode = keyCode;
		if (keyCode < 0x10000) {
			event.character = (char) keyCode;
		}
		display.post(event);
		event.type = SWT.KeyUp;
		display.post(event);
		if (modifier != 0) {
			event = new Event();
			event.type = SWT.KeyUp;
			event.keyCode = modifier;
			display.post(event);
		}
	}
}
