/*
 * Shows an SWT window that creates or edits one Task, with at most one open window per task
 * tracked in a static table. createAndRun registers the window, builds and lays out the widgets,
 * then copies the task into them through displayData; storeData later writes the form back. Six
 * radio rows describe the repeat kinds, and enableRepeatGui enables the chosen row and shows or
 * hides the whole repeat group, resizing the window. Date fields are rechecked on Enter and on
 * focus loss, and a modal calendar can fill them. Closing asks to keep changes only when the form
 * differs from the task.
 */
package ml.machdas;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * All listeners are inner classes that read and write this instance's widgets, so each window's
 * handlers only touch their own form; activeEditors is the only state shared between windows.
 */
public class GuiEditTask {
  /**
   * Maps each Task being edited to its GuiEditTask. createAndRun adds the entry and the shell's
   * dispose listener removes it, so a task stays in the table from createAndRun until its shell is
   * disposed; the second constructor consults it to reuse a window and CloseAll walks it.
   */
  private static Hashtable activeEditors = new Hashtable();

  private Task task;
  private GUI parentGui;
  private Shell shell;

  /**
   * Weekday names starting on Sunday; with the offsets below, index 0 is stored as value 1 and
   * index 6 (Sa) as 7.
   */
  private String[] wochenTage = {"So", "Mo", "Di", "Mi", "Do", "Fr", "Sa"};
  /**
   * Week-of-month choices for the nth-weekday repeat kind, stored as values 1 to 4.
   */
  private String[] weekOfMonth = {"1.", "2.", "3.", "4."};
  /**
   * Day choices 1 to 28, shared by the day-of-month row and the day-before-month-end row, stored
   * as values 1 to 28.
   */
  private String[] monatsTage = {"1.", "2.", "3.", "4.",
                                 "5.", "6.", "7.", "8.",
                                 "9.", "10.", "11.", "12.",
                                 "13.", "14.", "15.", "16.",
                                 "17.", "18.", "19.", "20.",
                                 "21.", "22.", "23.", "24.",
                                 "25.", "26.", "27.", "28."};

  // Basisdaten
  private Text titleText;
  private Text fromText;
  private Text untilText;
  /**
   * Shows the completion date read-only; storeData never writes it back, and the calendar opened
   * for it returns nothing into it.
   */
  private Label completedText;
  private Combo comboPrio;
  private Combo categoryCombo;
  private Text descriptionArea;
  /**
   * Checkbox that decides whether getRepeat builds a Repeat at all; its listener shows or hides
   * the repeat group.
   */
  private Button activateRepeat;
  /**
   * One radio button per repeat kind: index i stands for repeat base i+1 and for enableRepeatGui
   * row i+1. Because all six share repeatGroup as parent, SWT keeps only one of them selected.
   */
  private Button[] repeatChoice;
  /**
   * Calendar buttons by position: 0 from, 1 until, 2 completed, 3 repeat begin, 4 repeat end, 5
   * last completed. OpenCalendarListener finds the index by searching this array, and
   * CloseCalendarListener uses it to pick the target field.
   */
  private Button[] openCalendarButton;
  /**
   * Indexes 17 to 22 start the six kind rows; 0, then 2 and 3, 4 and 5, 6 and 7, 8 and 9, 10 and
   * 11 follow the fields of rows one to six; 12, 13, 23, 14, 15 and 16 belong to the begin, end,
   * show-ahead and last-completed line.
   */
  private Label[] repeatLabel;
  /**
   * Combos by kind: 0 weekday for weekly repeats, 3 week number and 1 weekday for the nth-weekday
   * kind, 2 weekday for the last-weekday kind, 4 day of month, 5 day before month end. The indexes
   * do not follow row order, so look up which combo a kind uses before changing it.
   */
  private Combo[] repeatCombo;
  /**
   * Fields 0 to 5 hold the count or interval of the six kinds in row order; 6 is the repeat begin
   * date, 7 the end date, 8 the number of days to show ahead.
   */
  private Text[] repeatTextInput;
  private Button okButton;
  private Button cancelButton;

  /**
   * Holds all repeat widgets in its own FormLayout; its packed height is what enableRepeatGui adds
   * to or removes from the window height.
   */
  private Group repeatGroup;

  private Label completedLabel; // die Beschriftung des Datenfeldes
  private Label prioLabel;
  private Label categoryLabel;
  private Label titleLabel;
  private Label descriptionLabel;

  private Label untilLabel;
  private Label fromLabel;

  /**
   * Subtracted from a combo index when storing, so index 0 becomes value 1; for example Mi at
   * index 3 is stored as 4.
   */
  private final static int repeatChoicesOffset = -1;
  /**
   * Added to a stored value when selecting a combo entry, undoing repeatChoicesOffset: value 4
   * selects index 3 again.
   */
  private final static int comboOffset = -1;

  // Diese Variable dient zum Sichern des alten From Datums
  // für den Fall das kein neues eingegeben werden kann.
  private Date fromDate;
  /**
   * Fallback for the repeat begin field: a clone of the task's Repeat begin, so later changes to
   * that Date object leave it alone, or today when there is no Repeat. verifyDate restores it
   * after unreadable input and ActivateRepeatListener proposes it.
   */
  private Date beginDate;

  /**
   * Window of the calendar currently open, created by OpenCalendarListener with this editor's
   * shell as parent.
   */
  public Shell calShell;
  /**
   * Non-null only while a calendar is open; OpenCalendarListener refuses to open a second one and
   * CloseCalendarListener resets it to null.
   */
  public GuiCalendar cal;
  /**
   * Index into openCalendarButton of the button that opened the current calendar, telling
   * CloseCalendarListener which field to fill.
   */
  public int calButtonNr;

  /**
   * True for a task created by this editor; after storing, such a task is handed to guiTaskAdded
   * instead of taskChanged.
   */
  private boolean isNewTask;

  /**
   * Shell caption: a fixed text for new tasks, otherwise the task title as it was when the editor
   * opened.
   */
  private String windowTitle;

  /**
   * Starts an editor for a fresh task with an empty title in the given category; no lookup in
   * activeEditors is done because the task object is new.
   */
  public GuiEditTask(GUI guiFromGUI, TaskList taskList, String category) {
    isNewTask = true;
    task = new Task("", category);
    parentGui = guiFromGUI;
    windowTitle = "Neue Tätigkeit erstellen";

    createAndRun();
  }

  /**
   * Opens an editor for an existing task, or, when one is already registered for it, only brings
   * that editor's window to the front; in that case this instance creates no window of its own.
   */
  public GuiEditTask(GUI guiFromGUI, Task taskFromGUI) {
    // Anzeigen oder neuen Editor öffnen?
    if (activeEditors.get(taskFromGUI) != null) {
      // Fenster mit vorhandenen Daten anzeigen
      ((GuiEditTask)activeEditors.get(taskFromGUI)).setFocus();
    } else {
      // Neuen Editor mit Werten füllen und anzeigen
      isNewTask = false;
      task = taskFromGUI;
      parentGui = guiFromGUI;
      windowTitle = task.getTitle();

      createAndRun();
    }
  }

  /**
   * Builds and opens the window. The widgets must exist before arrangeWidgets attaches them to
   * each other, and the layout must be set before displayData edits layout data.
   */
  private void createAndRun() {
    // Registered before the shell exists, so a second request for the same task already finds this
    // editor.
    activeEditors.put(task, this);

    // Created on the display rather than on another shell, so each editor is its own top-level
    // window.
    shell = new Shell(parentGui.display);
    shell.setText(windowTitle);
    shell.setImage(parentGui.icon);
    shell.addShellListener(new ShellCloseListener());
    // The close listener may veto closing, while this dispose listener runs however the shell
    // ends, so the table entry is removed both after the prompt and after a direct dispose.
    shell.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        disposeThis();
      }
    });

    FormLayout layout = new FormLayout();
    layout.marginHeight = 5;
    layout.marginWidth = 5;
    shell.setLayout(layout);

    // Captured once; verifyDate and getFrom fall back to it for unreadable from text.
    fromDate = task.getFrom();

    if (task.getRepeat() != null)
      beginDate = (Date)task.getRepeat().getBegin().clone();
    else
      beginDate = Util.getToday();

    // Widgets erzeugen
    createWidgets(shell);
    arrangeWidgets();

    // This height includes the repeat group: enableRepeatGui adds height only to a visible shell
    // but always subtracts, so a task without Repeat opens shorter and one with Repeat opens at
    // this size.
    shell.setSize(675, 600);

    // Must follow arrangeWidgets, because enableRepeatGui casts activateRepeat's layout data to
    // FormData and edits it; it also runs before open, while the shell is still hidden.
    displayData();

    // start
    shell.open();
  }

  /**
   * Gives focus to this editor's shell; used for a repeated open request and before the save
   * prompt.
   */
  private void setFocus() {
    shell.setFocus();
  }

  public void close() {
    shell.close();
  }

  /**
   * Closes every open editor, stopping at the first whose user cancels the save prompt. A close
   * that goes through disposes the shell, whose listener removes the entry, so the table shrinks;
   * an unchanged size means the window stayed open. Returns true when all closed or none were
   * open.
   */
  public static boolean CloseAll() {
    for (Enumeration e = activeEditors.elements(); e.hasMoreElements();) {
      // Size taken before close so the comparison below sees whether close removed this editor.
      int editorCount = activeEditors.size();
      ((GuiEditTask)e.nextElement()).close();
      if (editorCount == activeEditors.size())
        return false; // Bei "Abbrechen" im Editor kein erfolg
    }
    return true;
  }

  /**
   * Called from the shell's dispose listener; afterwards a new editor can be opened for the task.
   */
  private void disposeThis() {
    activeEditors.remove(task);
  }

  /**
   * Creates every widget with its parent, limits and listeners but no layout data. Main-form
   * widgets go into comp and repeat widgets into repeatGroup, because FormLayout only attaches
   * controls that share a parent; arrays are filled at fixed indexes that arrangeWidgets,
   * enableRepeatGui and the data methods rely on.
   */
  private void createWidgets(Composite comp) {
    titleLabel = new Label(comp, SWT.NONE);
    titleLabel.setText("Tätigkeitsbezeichnung");

    titleText = new Text(comp, SWT.BORDER);
    titleText.setTextLimit(80);

    categoryLabel = new Label(comp, SWT.NONE);
    categoryLabel.setText("Kategorie");

    categoryCombo = new Combo(comp,
                              SWT.READ_ONLY );
    categoryCombo.setVisibleItemCount(21);
    categoryCombo.setItems(parentGui.mainMachdas.getCategories().getCategoryArray());
    // Default selection until displayData replaces it with the task's category.
    categoryCombo.select(0);

    prioLabel = new Label(comp, SWT.NONE);
    prioLabel.setText("Priorität");

    comboPrio = new Combo(comp, SWT.READ_ONLY);
    // The priority is stored as the index into this list, so getPriority and displayData pass the
    // selection index through unchanged.
    comboPrio.setItems(parentGui.getPriorities().getPriorityArray());

    descriptionLabel = new Label(comp, SWT.NONE);
    descriptionLabel.setText("ausführliche Beschreibung");

    descriptionArea = new Text (comp,
      SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);

    fromLabel = new Label(comp, SWT.NONE);
    fromLabel.setText("von");

    fromText = new Text(comp, SWT.BORDER);
    fromText.setTextLimit(10);
    // Date fields accept only digits, '-' and '.', at most 10 characters, and are rewritten by
    // verifyDate when Enter is pressed or focus leaves.
    fromText.addVerifyListener(new OnlyDigitsAndLimiterVerify());
    fromText.addSelectionListener(new EnterPressListener());
    fromText.addFocusListener(new LoseFocusListener());

    untilLabel = new Label(comp, SWT.NONE);
    untilLabel.setText("bis");

    untilText = new Text(comp, SWT.BORDER);
    untilText.setTextLimit(10);
    untilText.addVerifyListener(new OnlyDigitsAndLimiterVerify());
    untilText.addSelectionListener(new EnterPressListener());
    untilText.addFocusListener(new LoseFocusListener());

    okButton = new Button(comp, SWT.PUSH | SWT.CENTER);
    okButton.setText("Daten übernehmen");
    // Saving disposes the shell directly and so skips the close prompt.
    okButton.addSelectionListener(new StoreListener());

    cancelButton = new Button(comp, SWT.PUSH | SWT.CENTER);
    cancelButton.setText("Schließen");
    // Schließen goes through shell.close and therefore through ShellCloseListener.
    cancelButton.addSelectionListener(new ExitListener());

    // Beschriftung und Datenfeld für abgeschlossen am
    completedText = new Label(comp, SWT.NONE);
    completedLabel = new Label(comp, SWT.NONE);
    completedLabel.setText("Abgeschlossen am ");

    activateRepeat = new Button(comp, SWT.CHECK);
    activateRepeat.setText("regelmäßige Wiederholung");
    activateRepeat.addSelectionListener(new ActivateRepeatListener());

    repeatGroup = new Group (comp, SWT.SHADOW_NONE);
    repeatGroup.setText("Interval");
    FormLayout repeatGroupLayout = new FormLayout();
    repeatGroupLayout.marginWidth = 5;
    repeatGroupLayout.marginHeight = 5;
    repeatGroup.setLayout(repeatGroupLayout);
    Button button;
    Combo combo;
    Label label;
    Text text;

    // Sizes fit the indexes used below: six kinds, 24 label slots, six combos and nine text
    // fields.
    repeatChoice = new Button[6];
    repeatLabel = new Label[24];
    repeatCombo = new Combo[6];
    repeatTextInput = new Text[9];

    // Wiederholungstyp Tage
    button = new Button(repeatGroup, SWT.RADIO);
    // Row 1 (repeat base 1): every n days, n in repeatTextInput[0].
    repeatChoice[0] = button;

    label = new Label(repeatGroup, SWT.NONE);
    label.setText("alle");
    repeatLabel[17] = label;

    text = new Text(repeatGroup, SWT.BORDER);
    // Count fields take at most three digits, so parsed values stay between 0 and 999.
    text.setTextLimit(3);
    text.addVerifyListener(new OnlyDigitsVerify());
    repeatTextInput[0] = text;

    label = new Label(repeatGroup, SWT.NONE);
    label.setText("Tage");
    repeatLabel[0] = label;

    // Wiederholungstyp Wochen
    button = new Button(repeatGroup, SWT.RADIO);
    // Row 2 (base 2): weekday in repeatCombo[0], interval in weeks in repeatTextInput[1].
    repeatChoice[1] = button;

    label = new Label(repeatGroup, SWT.NONE);
    label.setText("am");
    repeatLabel[18] = label;

    combo = new Combo(repeatGroup, SWT.READ_ONLY);
    combo.setVisibleItemCount(7);
    combo.setItems(wochenTage);
    combo.select(0);
    repeatCombo[0] = combo;

    label = new Label(repeatGroup, SWT.NONE);
    label.setText("alle");
    repeatLabel[2] = label;

    text = new Text(repeatGroup, SWT.BORDER);
    text.setTextLimit(3);
    text.addVerifyListener(new OnlyDigitsVerify());
    repeatTextInput[1] = text;

    label = new Label(repeatGroup, SWT.NONE);
    label.setText("Wochen");
    repeatLabel[3] = label;

    // Wiederholungstyp Monat (Tag x alle y Monate)
    button = new Button(repeatGroup, SWT.RADIO);
    // Row 3 (base 3): day 1 to 28 in repeatCombo[4], interval in months in repeatTextInput[2].
    repeatChoice[2] = button;

    label = new Label(repeatGroup, SWT.NONE);
    label.setText("am");
    repeatLabel[19] = label;

    combo = new Combo(repeatGroup, SWT.READ_ONLY);
    combo.setVisibleItemCount(7);
    combo.setItems(monatsTage);
    combo.select(0);
    repeatCombo[4] = combo;

    label = new Label(repeatGroup, SWT.NONE);
    label.setText("Tag des Monats alle");
    repeatLabel[4] = label;

    text = new Text(repeatGroup, SWT.BORDER);
    text.setTextLimit(3);
    text.addVerifyListener(new OnlyDigitsVerify());
    repeatTextInput[2] = text;

    label = new Label(repeatGroup, SWT.NONE);
    label.setText("Monate");
    repeatLabel[5] = label;

    // Wiederholungstyp Monat (Tag x vor Monatsende alle y Monate)
    button = new Button(repeatGroup, SWT.RADIO);
    // Row 4 (base 4): day before month end in repeatCombo[5], interval in months in
    // repeatTextInput[3].
    repeatChoice[3] = button;

    label = new Label(repeatGroup, SWT.NONE);
    label.setText("am");
    repeatLabel[20] = label;

    combo = new Combo(repeatGroup, SWT.READ_ONLY);
    combo.setVisibleItemCount(7);
    combo.setItems(monatsTage);
    combo.select(0);
    repeatCombo[5] = combo;

    label = new Label(repeatGroup, SWT.NONE);
    label.setText("Tag vor Monatsende alle");
    repeatLabel[6] = label;

    text = new Text(repeatGroup, SWT.BORDER);
    text.setTextLimit(3);
    text.addVerifyListener(new OnlyDigitsVerify());
    repeatTextInput[3] = text;

    label = new Label(repeatGroup, SWT.NONE);
    label.setText("Monate");
    repeatLabel[7] = label;

    // Wiederholungstyp Monat (y. Wochentag x alle z Monate)
    button = new Button(repeatGroup, SWT.RADIO);
    // Row 5 (base 5): week number in repeatCombo[3] and weekday in repeatCombo[1], combined by
    // setCodedValue, interval in months in repeatTextInput[4].
    repeatChoice[4] = button;

    label = new Label(repeatGroup, SWT.NONE);
    label.setText("am");
    repeatLabel[21] = label;

    combo = new Combo(repeatGroup, SWT.READ_ONLY);
    combo.setItems(weekOfMonth);
    combo.select(0);
    repeatCombo[3] = combo;

    combo = new Combo(repeatGroup, SWT.READ_ONLY);
    combo.setVisibleItemCount(7);
    combo.setItems(wochenTage);
    combo.select(0);
    repeatCombo[1] = combo;

    label = new Label(repeatGroup, SWT.NONE);
    label.setText("des Monats alle");
    repeatLabel[8] = label;

    text = new Text(repeatGroup, SWT.BORDER);
    text.setTextLimit(3);
    text.addVerifyListener(new OnlyDigitsVerify());
    repeatTextInput[4] = text;

    label = new Label(repeatGroup, SWT.NONE);
    label.setText("Monate");
    repeatLabel[9] = label;

    // Wiederholungstyp Monat (letzer x-Wochentag alle y Monate)
    button = new Button(repeatGroup, SWT.RADIO);
    // Row 6 (base 6): weekday in repeatCombo[2], interval in months in repeatTextInput[5].
    repeatChoice[5] = button;

    label = new Label(repeatGroup, SWT.NONE);
    label.setText("am letzten");
    repeatLabel[22] = label;

    combo = new Combo(repeatGroup, SWT.READ_ONLY);
    combo.setVisibleItemCount(7);
    combo.setItems(wochenTage);
    combo.select(0);
    repeatCombo[2] = combo;

    label = new Label(repeatGroup, SWT.NONE);
    label.setText("des Monats alle");
    repeatLabel[10] = label;

    text = new Text(repeatGroup, SWT.BORDER);
    text.setTextLimit(3);
    text.addVerifyListener(new OnlyDigitsVerify());
    repeatTextInput[5] = text;

    label = new Label(repeatGroup, SWT.NONE);
    label.setText("Monate");
    repeatLabel[11] = label;

    // Wiederholungsoptionen
    // -- Beginn Wiederholung
    text = new Text(repeatGroup, SWT.BORDER);
    text.setTextLimit(10);
    // Begin and end fields get the same date filter and verifyDate listeners as from and until;
    // verifyDate falls back to beginDate only for the begin field.
    text.addVerifyListener(new OnlyDigitsAndLimiterVerify());
    text.addSelectionListener(new EnterPressListener());
    text.addFocusListener(new LoseFocusListener());
    repeatTextInput[6] = text;

    label = new Label(repeatGroup, SWT.NONE);
    label.setText("Beginn ab");
    repeatLabel[12] = label;

    // -- Ende des Wiederholens
    label = new Label(repeatGroup, SWT.NONE);
    label.setText("Ende zum");
    repeatLabel[13] = label;

    text = new Text(repeatGroup, SWT.BORDER);
    text.setTextLimit(10);
    text.addVerifyListener(new OnlyDigitsAndLimiterVerify());
    text.addSelectionListener(new EnterPressListener());
    text.addFocusListener(new LoseFocusListener());
    repeatTextInput[7] = text;

    // -- Jeweils x Tage vorher anzeigen
    label = new Label(repeatGroup, SWT.NONE);
    label.setText("Jeweils");
    repeatLabel[23] = label;

    text = new Text(repeatGroup, SWT.BORDER);
    text.setTextLimit(3);
    text.addVerifyListener(new OnlyDigitsVerify());
    repeatTextInput[8] = text;

    label = new Label(repeatGroup, SWT.NONE);
    label.setText("Tage vorher anzeigen");
    repeatLabel[14] = label;

    // -- Tag an dem zur letzt durchgeführt wurde
    label = new Label(repeatGroup, SWT.NONE);
    label.setText("Zuletzt durchgeführt am ");
    repeatLabel[15] = label;

    label = new Label(repeatGroup, SWT.NONE);
    label.setText("-");
    // Starts as '-' and is set by displayData only when the task has a Repeat; enableRepeatGui
    // parses this text to decide whether its calendar button works.
    repeatLabel[16] = label;

    // Listener für Gruppe setzen
    for (int tmp = 0; tmp <= 5; tmp++) {
      (repeatChoice[tmp]).addSelectionListener(new RepeatTypeChangedListener());
    }

    // Buttons 0 to 2 sit on the main form and 3 to 5 in repeatGroup next to the fields they belong
    // to; all share one listener type that finds the index.
    openCalendarButton = new Button[6];
    Button calButton;

    calButton = new Button(comp, SWT.PUSH | SWT.CENTER);
    openCalendarButton[0] = calButton;

    calButton = new Button(comp, SWT.PUSH | SWT.CENTER);
    openCalendarButton[1] = calButton;

    calButton = new Button(comp, SWT.PUSH | SWT.CENTER);
    openCalendarButton[2] = calButton;

    calButton = new Button(repeatGroup, SWT.PUSH | SWT.CENTER);
    openCalendarButton[3] = calButton;

    calButton = new Button(repeatGroup, SWT.PUSH | SWT.CENTER);
    openCalendarButton[4] = calButton;

    calButton = new Button(repeatGroup, SWT.PUSH | SWT.CENTER);
    openCalendarButton[5] = calButton;


    for (int tmp = 0; tmp <= 5; tmp++) {
      openCalendarButton[tmp].setImage(parentGui.iconCalendar);
      openCalendarButton[tmp].addSelectionListener(new OpenCalendarListener());
    }

  }

  /**
   * Attaches every widget with FormData. A FormAttachment(control, offset) on top or left places
   * that edge below or right of the control, and a negative offset on right or bottom leaves that
   * gap before it. The top row hangs from the title label and the right edge, the buttons from the
   * bottom right corner, and the middle stacks upward from the buttons: repeat group, checkbox,
   * completed-date line, with the description filling what remains.
   */
  private void arrangeWidgets() {
    // Daten des Hauptformulars
    FormData formData;

    formData = new FormData();
    formData.left = new FormAttachment(0, 0);
    formData.top = new FormAttachment(0, 0);
    titleLabel.setLayoutData(formData);

    // Priority sits at the right edge, category to its left, and the title field stretches from
    // the left margin to the category, so only the title field widens with the window.
    formData = new FormData();
    formData.top = new FormAttachment(titleLabel, 5);
    formData.right = new FormAttachment(100, 0);
    comboPrio.setLayoutData(formData);

    formData = new FormData();
    formData.top = new FormAttachment(titleLabel, 0, SWT.TOP);
    formData.left = new FormAttachment(comboPrio, 0, SWT.LEFT);
    prioLabel.setLayoutData(formData);

    formData = new FormData();
    formData.top = new FormAttachment(titleLabel, 5);
    formData.right = new FormAttachment(comboPrio, -5);
    categoryCombo.setLayoutData(formData);

    formData = new FormData();
    formData.top = new FormAttachment(titleLabel, 0, SWT.TOP);
    formData.left = new FormAttachment(categoryCombo, 0, SWT.LEFT);
    categoryLabel.setLayoutData(formData);

    formData = new FormData();
    formData.top = new FormAttachment(titleLabel, 5);
    formData.right = new FormAttachment(categoryCombo, -5);
    formData.left = new FormAttachment(titleLabel, 0, SWT.LEFT);
    titleText.setLayoutData(formData);

    // Cancel anchors the bottom right corner; OK lines up to its left.
    formData = new FormData();
    formData.bottom = new FormAttachment(100, 0);
    formData.right = new FormAttachment(100, 0);
    cancelButton.setLayoutData(formData);

    formData = new FormData();
    formData.top = new FormAttachment(cancelButton, 0, SWT.TOP);
    formData.right = new FormAttachment(cancelButton, -5, SWT.LEFT);
    okButton.setLayoutData(formData);

    // Each repeat row starts with its radio, the first 3 pixels below the group's top and each
    // later one 7 pixels below the previous radio; the rest of a row chains rightward, each widget
    // centred vertically on its left neighbour.
    formData = new FormData();
    formData.top = new FormAttachment(0, 3);
    formData.left = new FormAttachment(0, 0);
    repeatChoice[0].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatChoice[0], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatChoice[0], 5);
    // Fixed widths: 20 pixels for three-digit fields, 60 for date fields.
    formData.width = 20;
    repeatLabel[17].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatLabel[17], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatLabel[17], 5);
    formData.width = 20;
    repeatTextInput[0].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatTextInput[0], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatTextInput[0], 5);
    repeatLabel[0].setLayoutData(formData);

    // Widgets für Wochentage
    formData = new FormData();
    formData.top = new FormAttachment(repeatChoice[0], 7);
    formData.left = new FormAttachment(repeatChoice[0], 0, SWT.LEFT);
    repeatChoice[1].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatChoice[1], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatChoice[1], 5);
    repeatLabel[18].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatLabel[18], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatLabel[18], 5);
    repeatCombo[0].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatCombo[0], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatCombo[0], 5);
    repeatLabel[2].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatLabel[2], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatLabel[2], 5);
    formData.width = 20;
    repeatTextInput[1].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatTextInput[1], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatTextInput[1], 5);
    repeatLabel[3].setLayoutData(formData);

    // Widgets für Monatstage
    formData = new FormData();
    formData.top = new FormAttachment(repeatChoice[1], 7);
    formData.left = new FormAttachment(repeatChoice[1], 0, SWT.LEFT);
    repeatChoice[2].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatChoice[2], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatChoice[2], 5);
    repeatLabel[19].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatLabel[19], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatLabel[19], 5);
    repeatCombo[4].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatCombo[4], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatCombo[4], 5);
    repeatLabel[4].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatLabel[4], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatLabel[4], 5);
    formData.width = 20;
    repeatTextInput[2].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatTextInput[2], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatTextInput[2], 5);
    repeatLabel[5].setLayoutData(formData);

    // Widget für Monat vor Ende
    formData = new FormData();
    formData.top = new FormAttachment(repeatChoice[2], 7);
    formData.left = new FormAttachment(repeatChoice[2], 0, SWT.LEFT);
    repeatChoice[3].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatChoice[3], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatChoice[3], 5);
    repeatLabel[20].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatLabel[20], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatLabel[20], 5);
    repeatCombo[5].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatCombo[5], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatCombo[5], 5);
    repeatLabel[6].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatLabel[6], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatLabel[6], 5);
    formData.width = 20;
    repeatTextInput[3].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatTextInput[3], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatTextInput[3], 5);
    repeatLabel[7].setLayoutData(formData);

    // Widgets für Monate mit Wochentagsoption
    formData = new FormData();
    formData.top = new FormAttachment(repeatChoice[3], 7);
    formData.left = new FormAttachment(repeatChoice[3], 0, SWT.LEFT);
    repeatChoice[4].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatChoice[4], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatChoice[4], 5);
    repeatLabel[21].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatLabel[21], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatLabel[21], 5);
    repeatCombo[3].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatCombo[3], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatCombo[3], 5);
    repeatCombo[1].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatCombo[1], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatCombo[1], 5);
    repeatLabel[8].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatLabel[8], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatLabel[8], 5);
    formData.width = 20;
    repeatTextInput[4].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatTextInput[4], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatTextInput[4], 5);
    repeatLabel[9].setLayoutData(formData);

    // Widgets für letzten Wochentag des Monats
    formData = new FormData();
    formData.top = new FormAttachment(repeatChoice[4], 7);
    formData.left = new FormAttachment(repeatChoice[4], 0, SWT.LEFT);
    repeatChoice[5].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatChoice[5], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatChoice[5], 5);
    repeatLabel[22].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatLabel[22], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatLabel[22], 5);
    repeatCombo[2].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatCombo[2], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatCombo[2], 5);
    repeatLabel[10].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatLabel[10], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatLabel[10], 5);
    formData.width = 20;
    repeatTextInput[5].setLayoutData(formData);

    formData = new FormData();
    formData.bottom = new FormAttachment(repeatTextInput[5], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatTextInput[5], 5);
    repeatLabel[11].setLayoutData(formData);


    // Wiederholungsoptionen
    // -- Beginn des Wiederholens
    formData = new FormData();
    // The option line sits 20 pixels below the last radio, starting at the same left edge.
    formData.top = new FormAttachment(repeatChoice[5], 20);
    formData.left = new FormAttachment(repeatChoice[5], 0, SWT.LEFT);
    repeatLabel[12].setLayoutData(formData);

    formData = new FormData();
    formData.top = new FormAttachment(repeatLabel[12], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatLabel[12], 5);
    formData.width = 60;
    repeatTextInput[6].setLayoutData(formData);

    formData = new FormData();
    formData.top = new FormAttachment(repeatTextInput[6], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatTextInput[6], 5);
    openCalendarButton[3].setLayoutData(formData);

    // -- Ende des Wiederholnes
    formData = new FormData();
    formData.top = new FormAttachment(openCalendarButton[3], 0, SWT.CENTER);
    formData.left = new FormAttachment(openCalendarButton[3], 10);
    repeatLabel[13].setLayoutData(formData);

    formData = new FormData();
    formData.top = new FormAttachment(repeatLabel[13], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatLabel[13], 5);
    formData.width = 60;
    repeatTextInput[7].setLayoutData(formData);

    formData = new FormData();
    formData.top = new FormAttachment(repeatTextInput[7], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatTextInput[7], 5);
    openCalendarButton[4].setLayoutData(formData);

    // -- Jeweils ... Tage vorher anzeigen
    formData = new FormData();
    formData.top = new FormAttachment(openCalendarButton[4], 8);
    formData.left = new FormAttachment(repeatLabel[12], 0, SWT.LEFT);
    repeatLabel[23].setLayoutData(formData);

    formData = new FormData();
    formData.top = new FormAttachment(repeatLabel[23], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatLabel[23], 5);
    formData.width = 20;
    repeatTextInput[8].setLayoutData(formData);

    formData = new FormData();
    formData.top = new FormAttachment(repeatTextInput[8], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatTextInput[8], 5);
    repeatLabel[14].setLayoutData(formData);

    // --- Hinweis zuletzt ausgeführt
    formData = new FormData();
    formData.top = new FormAttachment(repeatLabel[14], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatLabel[14], 40);
    repeatLabel[15].setLayoutData(formData);

    formData = new FormData();
    formData.top = new FormAttachment(repeatLabel[15], 0, SWT.CENTER);
    formData.left = new FormAttachment(repeatLabel[15], 5 );
    formData.width = 55;
    repeatLabel[16].setLayoutData(formData);

    formData = new FormData();
    formData.left = new FormAttachment(repeatLabel[16], 5);
    formData.top = new FormAttachment(repeatLabel[16], 0, SWT.CENTER);
    openCalendarButton[5].setLayoutData(formData);

    // -- Rahmen um die Wiederholungsoptionen
    formData = new FormData();
    // Only left and bottom are attached, so the group keeps its packed size and sits just above
    // the buttons, indented 30 pixels.
    formData.left = new FormAttachment(0, 30 );
    formData.bottom = new FormAttachment(cancelButton, -5);
    // pack gives the group its preferred size before the window is laid out, so enableRepeatGui
    // can read a real height from getSize when it resizes the shell.
    repeatGroup.pack();
    repeatGroup.setLayoutData(formData);

    // Checkbox für Einschalten der Wiederholung
    formData = new FormData();
    // enableRepeatGui(0, false) swaps this bottom attachment for a top attachment on the buttons'
    // row when the group is hidden.
    formData.bottom = new FormAttachment(repeatGroup, -5 );
    formData.left = new FormAttachment(repeatGroup, 0, SWT.LEFT);
    activateRepeat.setLayoutData(formData);

    // Abgeschlossen am Anzeige
    formData = new FormData();
    // The completed-date line hangs above the checkbox, so it moves whenever the checkbox does.
    formData.bottom = new FormAttachment(activateRepeat, -5 );
    formData.right = new FormAttachment(100, 0);
    openCalendarButton[2].setLayoutData(formData);

    formData = new FormData();
    formData.top = new FormAttachment(openCalendarButton[2], 0, SWT.CENTER);
    formData.right = new FormAttachment(openCalendarButton[2], -5);
    formData.width = 55;
    completedText.setLayoutData(formData);

    formData = new FormData();
    formData.top = new FormAttachment(completedText, 0, SWT.CENTER);
    formData.right = new FormAttachment(completedText, -5);
    completedLabel.setLayoutData(formData);

    // The from/until line shares its vertical centre with the completed label and starts at the
    // left margin.
    formData = new FormData();
    formData.top = new FormAttachment(completedLabel, 0, SWT.CENTER);
    formData.left = new FormAttachment(titleLabel, 0, SWT.LEFT);
    fromLabel.setLayoutData(formData);

    formData = new FormData();
    formData.top = new FormAttachment(fromLabel, 0, SWT.CENTER);
    formData.left = new FormAttachment(fromLabel, 5, SWT.RIGHT);
    formData.width = 60;
    fromText.setLayoutData(formData);

    formData = new FormData();
    formData.top = new FormAttachment(fromText, 0, SWT.CENTER);
    formData.left = new FormAttachment(fromText, 5);
    openCalendarButton[0].setLayoutData(formData);

    formData = new FormData();
    formData.top = new FormAttachment(fromLabel, 0, SWT.CENTER);
    formData.left = new FormAttachment(openCalendarButton[0], 15, SWT.RIGHT);
    untilLabel.setLayoutData(formData);

    formData = new FormData();
    formData.top = new FormAttachment(untilLabel, 0, SWT.CENTER);
    formData.left = new FormAttachment(untilLabel, 5, SWT.RIGHT);
    formData.width = 60;
    untilText.setLayoutData(formData);

    formData = new FormData();
    formData.top = new FormAttachment(untilText, 0, SWT.CENTER);
    formData.left = new FormAttachment(untilText, 5);
    openCalendarButton[1].setLayoutData(formData);

    // --- Beschreibung + Überschrift
    formData = new FormData();
    formData.top = new FormAttachment( comboPrio, 5 );
    formData.left = new FormAttachment( titleLabel, 0, SWT.LEFT );
    descriptionLabel.setLayoutData(formData);

    // Beschreibungsfeld
    formData = new FormData();
    formData.top = new FormAttachment( descriptionLabel, 5 );
    formData.left = new FormAttachment( titleLabel, 0, SWT.LEFT );
    formData.right = new FormAttachment( 100, 0);

    // The description's bottom follows calendar button 2, which follows the checkbox, so hiding
    // the repeat group moves this edge down by roughly the amount the window shrinks and keeps the
    // description's height.
    formData.bottom = new FormAttachment( openCalendarButton[2], -5 );
    descriptionArea.setLayoutData(formData);

  }

  /**
   * Setzt Enabled für die Eingabefelder der Repitionen; bei der Hauptgruppe
   * zusätzlich Visible und die Fenstergröße.
   * nr gibt an welche Gruppe den Änderungen unterliegt.
   */
  private void enableRepeatGui(int nr, boolean enabled) {
    switch (nr) {
    // Row 0 covers the group itself, the radios and the begin, end, show-ahead and last-completed
    // line; the per-kind fields are left to cases 1 to 6.
    case 0: // Hauptgruppe mit den allgemeinen Wiederholungsoptionen

      // Alle GuiElmeente enablen/disablen
      repeatGroup.setEnabled(enabled);

      repeatChoice[0].setEnabled(enabled);
      repeatChoice[1].setEnabled(enabled);
      repeatChoice[2].setEnabled(enabled);
      repeatChoice[3].setEnabled(enabled);
      repeatChoice[4].setEnabled(enabled);
      repeatChoice[5].setEnabled(enabled);

      repeatLabel[12].setEnabled(enabled);
      repeatLabel[13].setEnabled(enabled);
      repeatLabel[14].setEnabled(enabled);
      repeatLabel[15].setEnabled(enabled);
      repeatLabel[16].setEnabled(enabled);
      repeatLabel[23].setEnabled(enabled);

      repeatTextInput[6].setEnabled(enabled);
      repeatTextInput[7].setEnabled(enabled);
      repeatTextInput[8].setEnabled(enabled);

      openCalendarButton[3].setEnabled(enabled);
      openCalendarButton[4].setEnabled(enabled);

      // Zuletzt Datum anzeigen ungültig prüfen
      if (enabled == false)
        openCalendarButton[5].setEnabled(false);
      else { // Ok wenn wir ein Datum haben
        // The last-completed calendar works only when Util.textToDate reads a date from the label;
        // a null result leaves the button disabled.
        Date lastCompletedDate = Util.textToDate(repeatLabel[16].getText());

        if (lastCompletedDate != null)
          openCalendarButton[5].setEnabled(true);
        else
          openCalendarButton[5].setEnabled(false);
      }

      repeatGroup.setVisible(enabled);

      int x = shell.getSize().x;
      int y = shell.getSize().y;

      if (enabled) {
        // When shown, the checkbox sits above the group; when hidden, it is aligned with the top
        // of the Cancel button, so the hidden group leaves no gap.
        FormData formData = (FormData)activateRepeat.getLayoutData();
        formData.bottom = new FormAttachment( repeatGroup, -5 );
        formData.top = null;
        activateRepeat.setLayoutData(formData);

        // Growing happens only for a visible shell, since the initial height in createAndRun
        // already includes the group. For example a 200-pixel group and a 20-pixel checkbox add
        // 230 pixels.
        if (shell.isVisible()) // (alter) Wert des Fensters auslesen
          y += repeatGroup.getSize().y + activateRepeat.getSize().y + 10;

      } else {
        FormData formData = (FormData)activateRepeat.getLayoutData();
        formData.top = new FormAttachment( cancelButton, 0, SWT.TOP );
        formData.bottom = null;
        activateRepeat.setLayoutData(formData);

        // Shrinking happens whether or not the shell is visible, so a task without Repeat opens
        // shorter than 600 pixels by that same sum.
        y -= repeatGroup.getSize().y + activateRepeat.getSize().y + 10;
      }

      shell.setSize( x, y );
      break;
    // Cases 1 to 6 switch only the widgets of one kind's row; nr equals the radio index plus one
    // and the repeat base.
    case 1: // Tag/e
      repeatLabel[17].setEnabled(enabled);
      repeatLabel[0].setEnabled(enabled);
      repeatTextInput[0].setEnabled(enabled);

      break;
    case 2: // Wochentag
      repeatLabel[18].setEnabled(enabled);
      repeatLabel[3].setEnabled(enabled);
      repeatLabel[2].setEnabled(enabled);

      repeatCombo[0].setEnabled(enabled);
      repeatTextInput[1].setEnabled(enabled);
      break;
    case 3: // Monatstag
      repeatLabel[19].setEnabled(enabled);
      repeatLabel[4].setEnabled(enabled);
      repeatLabel[5].setEnabled(enabled);

      repeatCombo[4].setEnabled(enabled);
      repeatTextInput[2].setEnabled(enabled);
      break;
    case 4: // Monat vor Monatsende
      repeatLabel[20].setEnabled(enabled);
      repeatLabel[6].setEnabled(enabled);
      repeatLabel[7].setEnabled(enabled);

      repeatCombo[5].setEnabled(enabled);
      repeatTextInput[3].setEnabled(enabled);
      break;
    case 5: // Monat n-ter Wochentag
      repeatLabel[21].setEnabled(enabled);
      repeatLabel[8].setEnabled(enabled);
      repeatLabel[9].setEnabled(enabled);

      repeatCombo[1].setEnabled(enabled);
      repeatCombo[3].setEnabled(enabled);
      repeatTextInput[4].setEnabled(enabled);
      break;
    case 6: // Monat letzter n-ter Wochentag
      repeatLabel[22].setEnabled(enabled);
      repeatLabel[10].setEnabled(enabled);
      repeatLabel[11].setEnabled(enabled);

      repeatCombo[2].setEnabled(enabled);
      repeatTextInput[5].setEnabled(enabled);
      break;
    }
  }

  /**
   * Copies the task into the widgets. All six kind rows are disabled first and only the stored
   * kind's row is enabled again. With no Repeat the first radio is preselected for when the
   * checkbox is ticked later, and the group is hidden.
   */
  private void displayData() {
    titleText.setText(task.getTitle());
    fromText.setText(Util.dateToText(task.getFrom()));
    untilText.setText(Util.dateToText(task.getUntil()));

    completedText.setText(Util.dateToText(task.getCompleted()));
    // Without a completion date its calendar button stays disabled.
    if (task.getCompleted() == null)
      openCalendarButton[2].setEnabled(false);

    comboPrio.select(task.getPriority());
    categoryCombo.setText(task.getCategory());
    descriptionArea.setText(task.getDescription());

    // Alle Wiederholungswerte ausschalten
    for (int tmp = 1; tmp <= 6; tmp++) {
      enableRepeatGui(tmp, false);
    }

    // "regelmäßige Wiederholung" Anzeige
    if (task.getRepeat() != null)
    { // Hauptgruppe enablen
      enableRepeatGui(0, true);

      Repeat r = task.getRepeat();

      activateRepeat.setSelection(true);
      // The repeat base must be 1 to 6 here; base 3, for example, selects repeatChoice[2].
      repeatChoice[r.getRepeatBase() - 1].setSelection(true);

      repeatTextInput[6].setText(Util.dateToText(r.getBegin()));
      repeatTextInput[7].setText(Util.dateToText(r.getEnd()));
      repeatTextInput[8].setText(Integer.toString(r.getShowForXdays()));

      // Letzte Durchführung anzeigen
      repeatLabel[16].setText(Util.dateToText(r.getLastCompleted()));
      if (r.getLastCompleted() == null)
        openCalendarButton[5].setEnabled(false);
      else
        openCalendarButton[5].setEnabled(true);

      // Informationen
      switch (r.getRepeatBase()) {
      // For daily repeats the day count is kept as the value, not the interval, matching
      // getRepeat.
      case 1: // Taegigen Wiederholungen
        repeatTextInput[0].setText(Integer.toString(r.getValue()));
        enableRepeatGui(1, true);
        break;
      case 2: // Wochentags Wiederholungen
        // comboOffset turns the stored 1-based value into the index: value 1 (So) selects index 0.
        repeatCombo[0].select(r.getValue()+comboOffset);
        repeatTextInput[1].setText(Integer.toString(r.getInterval()));
        enableRepeatGui(2, true);
        break;
      case 3: // Monats Wiederholungen
        repeatCombo[4].select(r.getValue()+comboOffset);
        repeatTextInput[2].setText(Integer.toString(r.getInterval()));
        enableRepeatGui(3, true);
        break;
      case 4: // Fester Tage vor Monatsende
        repeatCombo[5].select(r.getValue()+comboOffset);
        repeatTextInput[3].setText(Integer.toString(r.getInterval()));
        enableRepeatGui(4, true);
        break;
      case 5: // n.ter Wochentag /x Monate
        // The nth-weekday kind keeps week and weekday in one coded value; the two getters split it
        // back for the two combos.
        repeatCombo[3].select(r.getCodedWeek()+comboOffset);
        repeatCombo[1].select(r.getCodedDay()+comboOffset);
        repeatTextInput[4].setText(Integer.toString(r.getInterval()));
        enableRepeatGui(5, true);
        break;
      case 6: // Letzter n-ter Wochentag
        repeatCombo[2].select(r.getValue()+comboOffset);
        repeatTextInput[5].setText(Integer.toString(r.getInterval()));
        enableRepeatGui(6, true);
        break;
      }
    }
    else { // Es gibt keine Repeatobjekt
      repeatChoice[0].setSelection(true);
      enableRepeatGui(0, false);
    }
  }

  private String getTitle() { return titleText.getText(); }
  // Ungültiger Text gilt wie in verifyDate als das alte From-Datum.
  private Date getFrom() {
    Date from = Util.textToDate(fromText.getText());
    return (from != null) ? from : fromDate;
  }
  /**
   * Unlike getFrom there is no fallback: whatever Util.textToDate returns for the text is used.
   */
  private Date getUntil() { return Util.textToDate(untilText.getText()); }
  private String getCategory() { return categoryCombo.getText(); }
  /**
   * Returns -1 when nothing is selected, otherwise the same index displayData selected.
   */
  private int getPriority() { return comboPrio.getSelectionIndex(); }
  private String getDescription() { return descriptionArea.getText(); }

  /**
   * Builds the Repeat described by the form, or returns null when the repeat checkbox is off. If
   * the task already has a Repeat, the copy that Task.getRepeat returns is refilled from the form
   * and returned, so the task's own Repeat stays unchanged until storeData sets it.
   */
  private Repeat getRepeat() {
  // Repeat-Informationen abgreifen und setzen
    if (activateRepeat.getSelection()) {
      // Each branch below writes only the fields its kind uses; other fields of a reused Repeat
      // keep their values.
      Repeat repeat;
      if (task.getRepeat() == null)  // Bisher keine Repeat-Instanz: neue erzeugen
        repeat = new Repeat();
      else                           // Bisherige Repeat-Instanz verwenden
        repeat = task.getRepeat();
      // aktuelle Radiobutton abgreifen

      if (repeatChoice[0].getSelection()) { // Tage
        repeat.setRepeatBase(1);
        // Wert (Tage x) setzen
        try {
          // An empty or non-numeric field makes parseInt throw, and the count falls back to 1.
          repeat.setValue(Integer.parseInt(repeatTextInput[0].getText()));
        } catch (Exception e) { // eventuelle kein Wert da
          repeat.setValue(1);
        }

      } else if (repeatChoice[1].getSelection()) { // Wochentag
        // Weekly: the weekday index plus one is stored as the value, so Fr at index 5 becomes 6;
        // the week interval defaults to 1.
        repeat.setRepeatBase(2);

        // Tag auslesen
        repeat.setValue(repeatCombo[0].getSelectionIndex()-repeatChoicesOffset);
        // Interval auslesen
        try {
          repeat.setInterval(Integer.parseInt(repeatTextInput[1].getText()));
        } catch (Exception e) { // Ups. Wert vergessen oder Falschangeben
          repeat.setInterval(1);
        }

      } else if (repeatChoice[2].getSelection()) { // Monatstag
        repeat.setRepeatBase(3);

        // Monatstag auslesen
        repeat.setValue(repeatCombo[4].getSelectionIndex()-repeatChoicesOffset);
        // Interval auslesen
        try {
          repeat.setInterval(Integer.parseInt(repeatTextInput[2].getText()));
        } catch (Exception e) { // Ups. Wert vergessen oder Falschangeben
          repeat.setInterval(1);
        }

      } else if (repeatChoice[3].getSelection()) { // Tag vor Monatsende
        repeat.setRepeatBase(4);

        // Tag vor Monatsende auslesen
        repeat.setValue(repeatCombo[5].getSelectionIndex()-repeatChoicesOffset);
        // Interval auslesen
        try {
          repeat.setInterval(Integer.parseInt(repeatTextInput[3].getText()));
        } catch (Exception e) { // Ups. Wert vergessen oder Falschangeben
          repeat.setInterval(1);
        }

      } else if (repeatChoice[4].getSelection()) { // x. n-ter Wochentag
        // Week number and weekday go in as two 1-based numbers, for example 2. and Di as 2 and 3,
        // and setCodedValue combines them.
        repeat.setRepeatBase(5);

        // x.n-ter Wochentag auslsesen
        repeat.setCodedValue(repeatCombo[3].getSelectionIndex()-repeatChoicesOffset,
                             repeatCombo[1].getSelectionIndex()-repeatChoicesOffset);
        // Interval auslesen
        try {
          repeat.setInterval(Integer.parseInt(repeatTextInput[4].getText()));
        } catch (Exception e) { // Ups. Wert vergessen oder Falschangeben
          repeat.setInterval(1);
        }

      } else if (repeatChoice[5].getSelection()) { // letzter Wochentag
        repeat.setRepeatBase(6);

        repeat.setValue(repeatCombo[2].getSelectionIndex()-repeatChoicesOffset);
        // Interval auslesen
        try {
          repeat.setInterval(Integer.parseInt(repeatTextInput[5].getText()));
        } catch (Exception e) { // Ups. Wert vergessen oder Falschangeben
          repeat.setInterval(1);
        }
      }
      // Informationen anfügen
      repeat.setBegin(Util.textToDate(repeatTextInput[6].getText()));
      // Begin and end are parsed without fallback; verifyDate normalises these fields only when
      // the user presses Enter in them or leaves them.
      repeat.setEnd(Util.textToDate(repeatTextInput[7].getText()));
      // Bei fehlendem oder ungültigem Wert 0 verwenden
      try {
        // Days to show ahead default to 0, unlike the counts above, which default to 1.
        repeat.setShowForXdays(Integer.parseInt(repeatTextInput[8].getText()));
      } catch (Exception e) {
        repeat.setShowForXdays(0);
      }

      return repeat; // Repeat object zurückgeben

    } else {
      return null;
    }
  }

  /**
   * Compares each form value with the task through the same getters storeData uses, so it looks at
   * exactly the values saving would write. Because getFrom falls back to fromDate, unreadable from
   * text compares as the from date the editor opened with.
   */
  private boolean taskHasChanged() {
    // Until goes through Util.compareDate, where 0 means the same date, instead of equals.
    if (!getTitle().equals(task.getTitle()) ||
        !getDescription().equals(task.getDescription()) ||
        !getFrom().equals(task.getFrom()) ||
        (Util.compareDate(getUntil(), task.getUntil()) != 0) ||
        !getCategory().equals(task.getCategory()) ||
        (getPriority() != task.getPriority())
       )
      return true;
    else {
      // getRepeat() is evaluated anew for each use here. When the task has a Repeat, it returns
      // a fresh copy of it, refilled from the form.
      if (getRepeat() != null && task.getRepeat() != null) {
        return !(getRepeat().equals(task.getRepeat()));
      } else {
        // Here at most one side is non-null, so reference comparison suffices: a repeat switched
        // on or off counts as a change, no repeat on either side does not.
        if (getRepeat() != task.getRepeat()) // Ungleich null
          return true;
        else // null
          return false;
      }
    }
  }

  /**
   * Writes every form value into the task and tells the task list; the caller then hands the task
   * on as new or changed. The completion date is not written.
   */
  private void storeData() {
    task.setTitle(getTitle());
    task.setFrom(getFrom());
    task.setUntil(getUntil());
    task.setCategory(getCategory());
    task.setPriority(getPriority());
    task.setDescription(getDescription());
    // A null result removes the task's Repeat when the checkbox is off.
    task.setRepeat(getRepeat());
    parentGui.taskList.taskChanged(task);
  }

  /**
   * Normalises a date field after Enter or focus loss: readable text is rewritten through
   * Util.dateToText; unreadable text becomes fromDate for the from field, beginDate for the begin
   * field, and for the other fields whatever dateToText produces for null, the same text
   * displayData shows for a missing date.
   */
  private void verifyDate(Text textInput) {
    Date tmpDate;

    tmpDate = Util.textToDate(textInput.getText());

    if (tmpDate == null)  {
      // fromDate is the from date the editor opened with, not the last valid entry, so bad input
      // reverts to that.
      if (textInput == fromText)
        tmpDate = fromDate;
      else if (textInput == repeatTextInput[6])
        tmpDate = beginDate;
    }

    // Anderenfalls kann kein gültiges Datum gefunden werden
    textInput.setText(Util.dateToText(tmpDate));
  }

  /**
   * Opens a modal calendar for the clicked button, showing a start date and bounded by a minimum
   * and maximum taken from the related fields.
   */
  class OpenCalendarListener implements SelectionListener {
    public void widgetDefaultSelected(SelectionEvent event) {}
    /**
     * Only one calendar at a time: cal stays set until CloseCalendarListener clears it.
     */
    public void widgetSelected(SelectionEvent event) {
      // Wir haben schon einen Calendar offen
      if (cal != null)
        return;

      Button sourceButton = (Button)event.getSource();
      calButtonNr = 0;
      // The source is always one of the six buttons, because only they get this listener.
      while (sourceButton != openCalendarButton[calButtonNr])
        calButtonNr++;

      // Calendar öffnen
      calShell = new Shell(shell, SWT.PRIMARY_MODAL | SWT.DIALOG_TRIM | SWT.MIN);
      calShell.setImage(parentGui.icon);

      switch (calButtonNr) {
      // From opens at the current from date with that date as minimum; until caps it.
      case 0: // FROM
        cal = new GuiCalendar(
                calShell,
                Util.textToDate(fromText.getText()), // Anzeigen ab
                Util.textToDate(fromText.getText()), // MIN
                Util.textToDate(untilText.getText()), // MAX
                parentGui.mainMachdas.getConfiguration().displayCalendarWeek);
        calShell.setText("Von auswählen");
        break;
      case 1: // UNTIL
        // When until is set, the calendar opens there. Otherwise it opens at today when from lies
        // in the past, else at from; for example from in last month and until empty opens on today
        // with last month's from date as minimum.
        if (Util.textToDate(untilText.getText()) != null) // UNTIL ist gesetzt!
          cal = new GuiCalendar(
                  calShell,
                  Util.textToDate(untilText.getText()), // Anzeigen ab
                  Util.textToDate(fromText.getText()), // MIN
                  Util.textToDate(untilText.getText()), // MAX
                  parentGui.mainMachdas.getConfiguration().displayCalendarWeek);
        else {
          if (Util.textToDate(fromText.getText()).before(Util.getToday()))
            // Start Datum liegt in der Vergangenheit ...
            cal = new GuiCalendar(
                    calShell,
                    Util.getToday(), // Anzeigen ab
                    Util.textToDate(fromText.getText()), // MIN
                    Util.textToDate(untilText.getText()), // MAX
                    parentGui.mainMachdas.getConfiguration().displayCalendarWeek);
          else // Start Datum liegt nicht in der Vergangenheit
            cal = new GuiCalendar(
                    calShell,
                    Util.textToDate(fromText.getText()), // Anzeigen ab
                    Util.textToDate(fromText.getText()), // MIN
                    Util.textToDate(untilText.getText()), // MAX
                    parentGui.mainMachdas.getConfiguration().displayCalendarWeek);
        }

        calShell.setText("Bis auswählen");
        break;
      // Completed is only shown, bounded by from and until; CloseCalendarListener ignores the
      // choice.
      case 2: // COMPLETED ON
        cal = new GuiCalendar(
                  calShell,
                  Util.textToDate(completedText.getText()), // Anzeigen ab
                  Util.textToDate(fromText.getText()),
                  Util.textToDate(untilText.getText()),
                  parentGui.mainMachdas.getConfiguration().displayCalendarWeek);

        calShell.setText("Abgeschlossen am");
        break;
      case 3: // TASKREPETED ON
          // BEGIN
          cal = new GuiCalendar(
                  calShell,
                  Util.textToDate(repeatTextInput[6].getText()), // Anzeigen ab
                  Util.textToDate(repeatTextInput[6].getText()), // MIN
                  Util.textToDate(repeatTextInput[7].getText()), // MAX
                  parentGui.mainMachdas.getConfiguration().displayCalendarWeek);

          calShell.setText("Beginn ab auswählen");
        break;
      // Repeat end opens at the end date when it parses, otherwise at the begin date; the begin
      // date is the minimum.
      case 4: // TASKENDS ON
          // END
          if (Util.textToDate(repeatTextInput[7].getText()) != null) // END gesetz
            cal = new GuiCalendar(
                  calShell,
                  Util.textToDate(repeatTextInput[7].getText()), // anzeigen ab
                  Util.textToDate(repeatTextInput[6].getText()), // MIN
                  Util.textToDate(repeatTextInput[7].getText()), // MAX
                  parentGui.mainMachdas.getConfiguration().displayCalendarWeek);
          else
            cal = new GuiCalendar(
                  calShell,
                  Util.textToDate(repeatTextInput[6].getText()), // anzeigen ab
                  Util.textToDate(repeatTextInput[6].getText()), // MIN
                  Util.textToDate(repeatTextInput[7].getText()), // MAX
                  parentGui.mainMachdas.getConfiguration().displayCalendarWeek);

          calShell.setText("Ende zum auswählen");
        break;
      // Last completed is view only, bounded by repeat begin and end; the result is dropped.
      case 5: // LASTTIMECOMPLETED
          cal = new GuiCalendar(
                  calShell,
                  Util.textToDate(repeatLabel[16].getText()), // Auswahl und anzeigen ab
                  Util.textToDate(repeatTextInput[6].getText()), // MIN
                  Util.textToDate(repeatTextInput[7].getText()), // MAX
                  parentGui.mainMachdas.getConfiguration().displayCalendarWeek);
          calShell.setText("Zuletzt durchgeführt am");
        break;
      }

      // The dispose listener collects the chosen date whichever way the calendar window closes.
      calShell.addDisposeListener(new CloseCalendarListener());
      // pack sizes the window to the calendar's contents before opening.
      calShell.pack();
      calShell.open();
    }
  }

  class CloseCalendarListener implements DisposeListener {
    /**
     * Reads the selection from cal before clearing it; a null date leaves the target field
     * unchanged.
     */
    public void widgetDisposed(DisposeEvent e) {
      // Wurde ein Datume selektiert?
      Date returnDate = cal.getDate();

      switch (calButtonNr) {
      case 0: // FROM
        if (returnDate != null)
          fromText.setText(Util.dateToText(returnDate));
        break;
      case 1: // UNTIL
        if (returnDate != null)
          untilText.setText(Util.dateToText(returnDate));
        break;
      // Completed and last-completed dates cannot be changed from this editor, so their choices
      // are dropped.
      case 2: // COMPLETED ON
        break;
      case 3: // TASKREPEATED ON
        if (returnDate != null)
          repeatTextInput[6].setText(Util.dateToText(returnDate));
        break;
      case 4: // TASKENDS ON
        if (returnDate != null)
          repeatTextInput[7].setText(Util.dateToText(returnDate));
        break;
      case 5: // LASTTIMECOMPLETED
        // Dieses Datum kann hier nicht geändert werden
        break;
      }
      // Referenz freigeben, damit wieder ein Kalender geöffnet werden kann
      cal = null;
    }
  }

  /**
   * Shows or hides the repeat group with the checkbox and switches the selected kind's row with
   * it.
   */
  class ActivateRepeatListener implements SelectionListener {
    public void widgetDefaultSelected(SelectionEvent event) {}
    public void widgetSelected(SelectionEvent e) {
      // Hauptgruppe
      enableRepeatGui(0, activateRepeat.getSelection());
      // Evenutell die Tagesauswahl
      for (int tmp = 1; tmp <= 6; tmp++) {
        // Only the selected radio's row follows the checkbox; the other rows were already disabled
        // by displayData or RepeatTypeChangedListener.
        if (repeatChoice[tmp - 1].getSelection())
          enableRepeatGui(tmp, activateRepeat.getSelection());
      }
      // Bei der ersten Wiederholung ein Anfangsdatum vorschlagen
      if (activateRepeat.getSelection())
        if (repeatTextInput[6].getCharCount() == 0) { // Keine Zeichen vorhanden
          // Only when the begin field is empty, as when the task had no Repeat at open or the
          // field was cleared: begin becomes beginDate, today in the first case, and end is set to
          // '-', which the field's filter allows.
          repeatTextInput[6].setText(Util.dateToText(beginDate));
          // Weiterhin unendlich wiederholen
          repeatTextInput[7].setText("-");
        }
    }
  }

  class RepeatTypeChangedListener implements SelectionListener {
    public void widgetDefaultSelected(SelectionEvent event) {}
    /**
     * Derives the enabled state of all six rows from the radios again, so after any radio change
     * only the selected kind's row is active.
     */
    public void widgetSelected(SelectionEvent event) {
      for (int tmp = 1; tmp <= 6; tmp++) {
        enableRepeatGui(tmp, repeatChoice[tmp - 1].getSelection());
      }
    }
  }

  class StoreListener implements SelectionListener {
    public void widgetDefaultSelected(SelectionEvent event) {}
    /**
     * Stores without asking: shell.dispose sends no close event, so ShellCloseListener does not
     * prompt, but the dispose listener still removes the table entry.
     */
    public void widgetSelected(SelectionEvent event) {
      storeData();

      // A new task is announced with guiTaskAdded and guiChangeTasks, an existing one with
      // parentGui.taskChanged; storeData has already told the task list in both cases.
      if (isNewTask) {
        parentGui.mainMachdas.guiTaskAdded(task); // OK, Task anhängen
        parentGui.mainMachdas.guiChangeTasks(); // Details neu berechnen
      } else {
        parentGui.taskChanged(task);
      }

      shell.dispose();
    }
  }

  class ExitListener implements SelectionListener {
    public void widgetDefaultSelected(SelectionEvent event) {}
    /**
     * close rather than dispose, so unsaved changes lead to the prompt in ShellCloseListener.
     */
    public void widgetSelected(SelectionEvent event) {
      // Änderungen übernehmen?
      shell.close();
    }
  }

  class ShellCloseListener implements ShellListener {
    public void shellActivated(ShellEvent e) {}
    public void shellDeactivated(ShellEvent e) {}
    public void shellDeiconified(ShellEvent e) {}
    public void shellIconified(ShellEvent e) {}

    /**
     * With no change the event is left alone and the window closes. Otherwise Yes stores and
     * notifies as StoreListener does, No discards, and Cancel sets doit to false so the window
     * stays and CloseAll reports failure.
     */
    public void shellClosed(ShellEvent e) {
      if (taskHasChanged()) { // Nur bei Änerungen reagieren
        // Brings this window forward so the prompt appears over the right editor, which matters
        // when CloseAll closes several.
        setFocus();
        MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO | SWT.CANCEL |
                                               SWT.ICON_QUESTION);
        box.setText("Bearbeitungsfenster schließen");
        box.setMessage("Änderung der Tätigkeit " + getTitle() +
                       " übernehmen?");
        int choice = box.open();
        switch (choice) {
        case SWT.YES:
          e.doit = true;
          storeData();

          if (isNewTask) {
            parentGui.mainMachdas.guiTaskAdded(task); // OK, Task anhängen
            parentGui.mainMachdas.guiChangeTasks(); // Details neu berechnen
          } else {
            parentGui.taskChanged(task);
          }

          shell.dispose();
          break;
        case SWT.NO:
          e.doit = true;
          shell.dispose();
          break;
        case SWT.CANCEL:
          e.doit = false;
          break;
        }
      }
    }
  }

  class EnterPressListener implements SelectionListener {
    /**
     * Default selection on a single-line Text comes from the Enter key; checking here and on focus
     * loss covers both ways of finishing an entry.
     */
    public void widgetDefaultSelected(SelectionEvent event) {
      verifyDate((Text)event.getSource());
    }
    public void widgetSelected(SelectionEvent event) {}
  }

  class LoseFocusListener implements FocusListener {
    public void focusGained( FocusEvent e ) { }
      public void focusLost( FocusEvent e ) {
        verifyDate( (Text)e.getSource());
    }
  }

  /**
   * Verify Listener, welcher nur erlaubt [\\-0-9.]  zu "drücken".
   */
  class OnlyDigitsAndLimiterVerify implements VerifyListener {
    public void verifyText(VerifyEvent e) {
      // Checks the inserted text as a whole, so pasted text with any other character is rejected;
      // an insertion of zero characters, as when deleting, matches and passes. SWT also sends
      // verify events for setText, so text set by code must fit the pattern too.
      e.doit = e.text.matches("[\\-0-9\\.]*");
    }
  }

  /**
   * Verify Listener, welcher nur erlaubt [0-9]  zu "drücken".
   */
  class OnlyDigitsVerify implements VerifyListener {
    public void verifyText(VerifyEvent e) {
      // Digits only, so count fields never hold a sign; with the 3-character limit, parsed values
      // lie between 0 and 999.
      e.doit = e.text.matches("[0-9]*");
    }
  }
}
