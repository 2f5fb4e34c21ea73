package ml.machdas;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Kalender zur Auswahl eines Datums.
 * 
 * 
 */
public class GuiCalendar {
	private Shell shell;
	private Display display;
	private Button before;
	private Button next;
	private Label monat;
	private Label wTag[];
	private Composite c;
	private Label day[];
	private Label week[];
	private boolean showWeek;
	private int displayMonth;
	private int displayYear;
	private Date displayFirstDate;
	private Date date;
	private Date dateFrom;
	private Date dateUntil;
	public Date returnDate;

	public GuiCalendar(Shell tmpshell, Date tmpDate){
		this(tmpshell, tmpDate, null, null, false);
	}

	/**
	 * Erzeugt eine Instanz eines Kalenderfensters zur Auswahl eines Datums.
	 * @param tmpshell Ein Shell, in dem das Kalenderfenster der eigenen Anwendung angegliedert werden soll.
	 * @param tmpDate Das gerade in das Element eingetragene Datum.
	 * @param dateFrom Beginn des hervorgehobenen Zeitraums.
	 * @param dateUntil Ende des hervorgehobenen Zeitraums.
	 * @param showWeek Falls true, wird die Kalenderwoche in dem Kalender mit aufgeführt.
	 */
	public GuiCalendar(Shell tmpshell, Date tmpDate, Date dateFrom, Date dateUntil, boolean showWeek){
		date = tmpDate;
		this.dateFrom = dateFrom;
		this.dateUntil = dateUntil;
		// Index 1 of the date info is used as the month and index 2 as the year, which choose the
		// first month shown.
		displayMonth = Util.getDateInfos(date)[1];
		displayYear = Util.getDateInfos(date)[2];
		this.showWeek = showWeek;
		shell = tmpshell;
		display = shell.getDisplay();

		createAndArrangeWidgets();			
		setMonth(displayMonth, displayYear);
	}

	private void createAndArrangeWidgets(){
		//GridLayout initialisieren
		c = new Composite(shell,SWT.NONE);
		GridLayout g = new GridLayout();
		// With weeks shown, two extra columns hold the week label and a vertical separator.
		if (showWeek)	g.numColumns = 9;
		else	g.numColumns = 7;
		g.marginWidth = 0;
		shell.setLayout (new GridLayout());
		g.verticalSpacing = 1;
		g.horizontalSpacing = 1;
		c.setLayout(g);

		//Button "vorherigen Monat anzeigen" anlegen
		before = new Button(c,SWT.ARROW | SWT.LEFT);
		before.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {}

			public void widgetSelected(SelectionEvent e) {
				changeMonth(-1);
			}
		});
		GridData griddata = new GridData();
		griddata.widthHint = 20;
		griddata.heightHint = 20;
		before.setLayoutData(griddata);

		//Label mit Monatsnamen anlegen
		monat = new Label(c,SWT.CENTER);
		griddata = new GridData();
		griddata.horizontalSpan = g.numColumns - 2;
		griddata.grabExcessHorizontalSpace = true;
		griddata.horizontalAlignment = GridData.FILL;
		monat.setLayoutData(griddata);

		//Button "nächsten Monat anzeigen" anlegen
		next = new Button(c,SWT.ARROW | SWT.RIGHT);
		next.pack();
		next.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {}

			public void widgetSelected(SelectionEvent e) {
				changeMonth(1);
			}
		});
		griddata = new GridData();
		griddata.widthHint = 20;
		griddata.heightHint = 20;
		next.setLayoutData(griddata);

		//Horizontale Trennlinie
		Label separator = new Label(c,SWT.SEPARATOR | SWT.HORIZONTAL);
		griddata = new GridData();
		griddata.horizontalSpan = g.numColumns;
		griddata.grabExcessHorizontalSpace = true;
		griddata.horizontalAlignment = GridData.FILL;
		separator.setLayoutData(griddata);

		griddata = new GridData();
		griddata.grabExcessHorizontalSpace = true;
		griddata.horizontalAlignment = GridData.FILL;
		
		
		if (showWeek){
			//Label mit "KW"
			Label weekTitle = new Label(c,SWT.CENTER | SWT.SHADOW_ETCHED_IN);
			weekTitle.setText("KW");
			weekTitle.setLayoutData(griddata);
			//Vertikale Trennlinie
			separator = new Label(c,SWT.SEPARATOR | SWT.VERTICAL);
			GridData gdTemp = new GridData();
			// Spans the weekday header row plus the six week rows.
			gdTemp.verticalSpan = 7;
			gdTemp.grabExcessVerticalSpace = true;
			gdTemp.verticalAlignment = GridData.FILL;
			separator.setLayoutData(gdTemp);
		}
		
		//Label für Wochentage(kurz)
		wTag = new Label[7];
		for(int d=0;d<7;d++){
			wTag[d] = new Label(c,SWT.CENTER);
			wTag[d].setText(Util.getDaysShortName(d+1));
			wTag[d].setLayoutData(griddata);
		}

		//Label für Kalenderwoche
		if(showWeek) 
			week = new Label[7];

		//Buttons für Tage
		day = new Label[42];
		griddata = new GridData();
		griddata.widthHint = 20;
		griddata.heightHint = 16;
		griddata.grabExcessHorizontalSpace = true;
		griddata.horizontalAlignment = GridData.FILL;
		// Six rows of seven cells fill the 42 labels in date order, which mouseUp relies on to
		// turn an index into a date.
		for(int w=0;w<6;w++){
			if (showWeek){
				week[w] = new Label(c,SWT.CENTER | SWT.SHADOW_ETCHED_IN);
				week[w].setForeground(display.getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
				week[w].setLayoutData(griddata);
			}
			for(int d=0;d<7;d++){
				day[d+w*7] = new Label(c,SWT.CENTER | SWT.SHADOW_OUT);
				day[d+w*7].setLayoutData(griddata);
				day[d+w*7].addMouseListener(new MouseButtonPressListener());
			}
		}

	}

	final void changeMonth(int direction){
		displayMonth = displayMonth + direction;
		// Wraps by only one year, so direction must stay within ±12; the buttons pass only ±1.
		if (displayMonth > 12){
			displayYear++; displayMonth -= 12;
		}
		else if (displayMonth < 1){
			displayYear--; displayMonth += 12;
		}
		setMonth(displayMonth,displayYear);
	}

	public void setMonth(int m, int y){
		monat.setText(Util.getMonthsName(m)+" "+y); // Monatsnamen setzen
		int[] tmpInfo = Util.getMonthInfos(m,y);
		// Index 0 is the count of leading cells from the previous month. Raising 0 or 1 by 7 keeps
		// at least two earlier days visible.
		if (tmpInfo[0] < 2) tmpInfo[0] += 7;

		int tmpMonth;
		int tmpYear;

		//Tage des vorherigen Monats anzeigen
		if ( m-1==0 ){ tmpMonth = 12; tmpYear = y-1; } //Falls Januar gewählt zeige den Dezember des Vorjahres an
		else { tmpMonth = m-1; tmpYear = y; } //sonst zeige den vorherigen Monat an
		
		// Date of the first cell. With tmpInfo[0]=3 and tmpInfo[2]=30 as the previous month's last
		// day, the leading cells show 28, 29, 30.
		displayFirstDate = Util.createDate(tmpInfo[2]-tmpInfo[0]+1,tmpMonth,tmpYear);
		if (showWeek){
			Date weekDummy = (Date) displayFirstDate.clone();
			for (int w=0; w < 6; w++){
				// Each week number comes from the first cell of its row, stepping seven days.
				week[w].setText(""+Util.getWeekOfDate(weekDummy));
				weekDummy = Util.dateAdd(weekDummy, 7);
			}
		}
		
		int a = 1,b = 0;
		for(b=0;b<tmpInfo[0];b++){
			day[b].setText((tmpInfo[2]-tmpInfo[0]+1+b)+"");
			day[b].setForeground(display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			// Runs after the foreground is set, so the blue marking of today overrides the grey.
			colorDayButtonBackground(day[b], tmpInfo[2]-tmpInfo[0]+1+b, tmpMonth, tmpYear);
		}

		//Tage des eigentlichen Monats anzeigen
		for(a=1;a<=tmpInfo[1];a++,b++){
			day[b].setText(a+"");
			day[b].setForeground(display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
			colorDayButtonBackground(day[b], a, m, y);
		}
		//Tage des nächsten Monats anzeigen
		if (m+1==13){ tmpMonth = 1; tmpYear = y+1; } //Falls Dezember gewählt zeige den Januar des nächsten Jahres an
		else { tmpMonth = m+1; tmpYear = y; } //Sonst zeige den nächsten Monat an
		// At most 8 leading cells plus 31 days fill 39 cells, so at least three next-month days
		// always follow.
		for(a=1;b<42;a++,b++){
			day[b].setText(a+"");
			day[b].setForeground(display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			colorDayButtonBackground(day[b], a, tmpMonth, tmpYear);
		}
	}

	private void colorDayButtonBackground(Label button, int day, int month, int year){
		Date tmpDate = Util.createDate(new int[] {day, month, year});
		if (Util.compareDate(tmpDate,dateFrom)>=0 && Util.compareDate(tmpDate,dateUntil)<=0){ button.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));	} //Hintergrund hervorheben, wenn das Datum zwischen dateFrom und dateUntil liegt
		else { button.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND)); } //Ansonsten normaler Hintergrund
		if (tmpDate.equals(Util.getToday())) { button.setForeground(display.getSystemColor(SWT.COLOR_BLUE)); }
		// Checked last so the selected date's yellow wins over the range highlight. Date.equals
		// compares exact milliseconds, so date must carry the same time of day as
		// Util.createDate's result.
		if (tmpDate.equals(date)) { button.setBackground(display.getSystemColor(SWT.COLOR_YELLOW)); }
	}

	public Composite getComposite(){
		return c;
	}

	public Date getDate() {
		return returnDate;
	}

	//innere Klasse welche einen MouseListener implementiert und diesen mehreren Buttons hinzufügen kann
	class MouseButtonPressListener implements MouseListener{

		/**
		 * Holds the background from mouseDown so that mouseUp can restore it when the release
		 * falls outside the label.
		 */
		Color color;
		public void mouseDoubleClick(MouseEvent e) {}

		public void mouseDown(MouseEvent e) {
			Label tmpButton = (Label) e.getSource();
			//Merken dir die ursprüngliche Hintergrundfarbe des Buttons
			color = tmpButton.getBackground();
			//Färbe den Hintergrund des Buttons Rot
			tmpButton.setBackground(display.getSystemColor(SWT.COLOR_RED));
		}

		public void mouseUp(MouseEvent e) {		
			Label tmpButton = (Label) e.getSource();
			//Überprüfe, ob der Punkt innerhalb des Buttons liegt
			if ((e.x>=0) && (e.x<=tmpButton.getSize().x) && (e.y>=0) && (e.y<=tmpButton.getSize().y)){
				//Finde den angeklickten Tag heraus
				int tmp=0;
				while(tmpButton!=day[tmp]) tmp++;
				// The cell index is an offset in days from the first shown date.
				returnDate = Util.dateAdd(displayFirstDate,tmp);
				// Disposes the shell passed in. returnDate stays null if that shell closes without
				// a click on a day.
				shell.dispose();
			}
			else
				tmpButton.setBackground(color);
		}
	}
}
