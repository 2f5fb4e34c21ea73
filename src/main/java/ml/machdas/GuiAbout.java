/*
 * Shows a single "about" window with the logo, a version label, an author line and an OK button.
 * The static field holds the open instance, so constructing another while one is open only focuses
 * the existing window. Every disposal of the shell, whether through OK or otherwise, frees the
 * logo image and clears that field, which lets a later call open a new window. The display and
 * icon are taken from the given GUI.
 */
package ml.machdas;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class GuiAbout {
	/**
	 * Holds the one open about window; set in the constructor and cleared on disposal.
	 */
	private static GuiAbout active;
	Shell shell;
	private Display display;

    public GuiAbout(GUI gui) {  
    	// When a window is already open this object builds nothing, and its shell stays null.
    	if(active==null){
    		active = this;
    		display = gui.display;
    		shell = new Shell(display,SWT.BORDER | SWT.TITLE);

    		// The path is resolved relative to the package of GuiAbout.
    		InputStream logoStream = GuiAbout.class.getResourceAsStream("images/MachdasLogo150.png"); //$NON-NLS-1$
    		// Declared final so the dispose listener can reach it; an SWT Image holds native
    		// resources that must be disposed explicitly.
    		final Image logo = new Image(display,logoStream);
    		// The image has already been read from the stream, so closing it here is safe; a
    		// failed close is ignored.
    		try { logoStream.close(); } catch (IOException e) {}
    		shell.setImage(gui.icon); //$NON-NLS-1$
    		shell.setText("über Machdas "); //$NON-NLS-1$
    		shell.setBackground(display.getSystemColor(SWT.COLOR_WHITE));

    		FormLayout layout = new FormLayout();
    		shell.setLayout(layout);
    		
    		//Beim Schließen die aktive Instanz freigeben
    		shell.addDisposeListener(new DisposeListener(){
    			// Runs on every way the shell can be disposed, so the image is always freed and
    			// the static reference always cleared.
    			public void widgetDisposed(DisposeEvent e){
    				logo.dispose();
    				disposeThis();
    			}
    		});
    		
    		Label splashLabel = new Label(shell,SWT.NO_BACKGROUND);
    		splashLabel.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
    		splashLabel.setImage(logo);

    		Label version = new Label(shell,SWT.NONE);
    		version.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
    		version.setText("Version 1.1"); //$NON-NLS-1$

    		Label authorLabel = new Label(shell,SWT.NONE);
    		authorLabel.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
    		authorLabel.setText("Ein Programm von"); //$NON-NLS-1$
    		Label authorLabel2 = new Label(shell,SWT.NONE);
    		authorLabel2.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
    		authorLabel2.setText("Max Mustermann"); //$NON-NLS-1$

    		Button buttonOk = new Button(shell,SWT.PUSH | SWT.CENTER);
    		buttonOk.setText("OK"); //$NON-NLS-1$

    		buttonOk.addSelectionListener(new SelectionListener(){
    			public void widgetDefaultSelected(SelectionEvent e){
    				shell.dispose();
    			}
    			public void widgetSelected(SelectionEvent e){
    				shell.dispose();
    			}
    		});  		
    		
    		// FormLayout stacks the labels: version directly under the logo, the author label 5
    		// pixels below it, the name under that, and OK at the right edge below the name.
    		FormData formData = new FormData();
    		formData.top = new FormAttachment(splashLabel,0);
    		formData.left = new FormAttachment(0,5);
    		formData.right = new FormAttachment(100,5);
    		version.setLayoutData(formData);
    		version.setAlignment(SWT.CENTER);

    		formData = new FormData();
    		formData.top = new FormAttachment(version,5);
    		formData.left = new FormAttachment(0,5);
    		authorLabel.setLayoutData(formData);

    		formData = new FormData();
    		formData.top = new FormAttachment(authorLabel,0);
    		formData.left = new FormAttachment(0,5);
    		formData.right = new FormAttachment(100,5);
    		authorLabel2.setLayoutData(formData);
    		authorLabel2.setAlignment(SWT.CENTER);

    		formData = new FormData();
    		formData.top = new FormAttachment(authorLabel2,0);
    		formData.right = new FormAttachment(100,0);
    		buttonOk.setLayoutData(formData);

    		// pack sizes the shell to its widgets' preferred sizes before it is shown.
    		shell.pack();
    		shell.open();
    	}
    	else active.setFocus();
    }


	private void setFocus() {
		shell.setFocus();
	}

	/**
	 * Clearing the static reference allows the next constructor call to build a new window.
	 */
	final void disposeThis(){
		active = null;
	}
}
