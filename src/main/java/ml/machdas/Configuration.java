/*
 * Holds the program's settings as one serializable object: file name, filter choices, window
 * geometry, table column widths and display options. The constructor sets the defaults.
 * checkAndUpdate brings an object stored under an older version number up to 1.1 by filling the
 * fields that version lacked. The transient flags are not written and must be set again after
 * reading.
 */
package ml.machdas;

import java.io.Serializable;

/**
 * Konfigurationsobjekt des Programms.
 * 
 */
public class Configuration implements Serializable{
    /**
     * A fixed serialVersionUID keeps stored instances readable after fields are added;
     * checkAndUpdate then fills the new fields.
     */
    private static final long serialVersionUID = -3246281396362904312L;

	/**
	 * The stored value is the version the object was written with, and checkAndUpdate compares
	 * against it.
	 */
	protected float version = 1.1f;
    protected boolean loadAtStart = false;
    protected boolean saveAtExit = false;
    protected String filename;
    protected String filterCategory;
    protected int filterPriority;
    protected int filterType;
    protected int showTasks;
    protected boolean addTaskDialog = true;
    protected boolean loadFiltersAtStart;
	protected boolean loadWindowSize;
	protected int[] tableColumnWidth;
	protected int mainWindowWidth;
	protected int mainWindowHeight;
	protected int mainWindowXPos;
	protected int mainWindowYPos;
	protected boolean colorTableEntries;
	protected boolean displayCalendarWeek;
	protected boolean confirmDelete;
	protected boolean launchBrowserAfterHtmlExport;
	/**
	 * Transient fields are not written, so after reading they start as false.
	 */
	protected transient boolean saveConfigurationInHomeDir;
	private transient boolean isConfigurationInHomeDir;
	protected transient boolean needsSave;


	
    protected Configuration() {
        filename = "";
        filterPriority = 0;
        filterType = Machdas.ANY;
        filterCategory = null;
        confirmDelete = true;
        colorTableEntries = true;
        loadWindowSize = false;
        mainWindowWidth = 780;
        mainWindowHeight = 500;
        // Nine column widths; the last two stay 0 for a new object, because checkAndUpdate only
        // sets them to 60 for versions below 1.0.
        tableColumnWidth = new int[] {20,440,100,60,60,70,60,0,0};
    		launchBrowserAfterHtmlExport = true;
    		displayCalendarWeek = false;
    }
    
    
    /**Methode zur Überprüfung der "Version" manches älteren Konfigurations Objektes
     * und zum übernehmen des älten Datensatzes in einen neuen -> Initialisierung,
     * Version 1.0 enthält mehrere Feldern mehr die beachtet werden müssen
     * 
     */
    protected void checkAndUpdate(){
    	// The checks are separate ifs rather than else-ifs, so an old object passes every later
    	// step too: at 0.5 the widths are reset with 0 at indices 7 and 8, the next step raises
    	// both to 60, and the 1.1 step clears displayCalendarWeek.
    	if(version < 0.7f){
    		mainWindowWidth = 780;
    		mainWindowHeight = 500;
    		tableColumnWidth = new int[] {20,440,100,60,60,70,60,0,0};
    		confirmDelete = true;
    		colorTableEntries = true;
    	}
    	if(version < 1.0f){
    		launchBrowserAfterHtmlExport = true;
    		// Only zero widths are replaced, so widths the user set are kept; the array needs at
    		// least nine entries.
    		if(tableColumnWidth[7] == 0) tableColumnWidth[7] = 60;
    		if(tableColumnWidth[8] == 0) tableColumnWidth[8] = 60;
    	}
    	if(version < 1.1f){
    		displayCalendarWeek = false;
    	}
    	// Marks the object current so a later call changes nothing.
    	version = 1.1f;
    }


	protected boolean isConfigurationInHomeDir() {
		return isConfigurationInHomeDir;
	}


	protected void setConfigurationInHomeDir() {
		this.isConfigurationInHomeDir = true;
	}
}
