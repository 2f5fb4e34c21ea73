package ml.machdas;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class GuiDisplaySorter extends ViewerSorter {

	private GUI parentGui;
	private int sortCriteria;

	public GuiDisplaySorter(GUI parentGui, int sortCriteria){
		this.parentGui = parentGui;
		this.sortCriteria = sortCriteria;
	}

	public int compare(Viewer viewer, Object e1, Object e2) {
		Task task1 = (Task)e1;
		Task task2 = (Task)e2;
		// Criteria 1 to 6 each pick a column; any other value treats all tasks as equal.
		switch (sortCriteria){
		case 1: // Nach Titel ordnen
			return collator.compare(task1.getTitle(), task2.getTitle());
		case 2: // Nach Kategorie ordnen
			return collator.compare(task1.getCategory(), task2.getCategory());
		case 3: // Nach Start datum ordnen
			return Util.compareDate(task1.getFrom(), task2.getFrom());
		case 4: // Nach Endtermin ordnen
			return Util.compareDate(task1.getUntil(), task2.getUntil());
		case 5: // Nach Priorität ordnen
			return comparePriority(task1, task2);
		case 6:{ // Nach Erledigung ordnen
			// Unless the archive (PASSED) is shown, tasks without a repeat go after repeating ones,
			// which are ordered by last completion.
			if(parentGui.mainMachdas.getShowTasks() != Machdas.PASSED){
				if(task1.getRepeat()==null){
					if(task2.getRepeat()==null)	return 0;
					else return 1;
				}
				if(task2.getRepeat()==null)	return -1;
				return Util.compareDate(task1.getRepeat().getLastCompleted(),task2.getRepeat().getLastCompleted());
			}
			else
				return Util.compareDate(task2.getCompleted(), task1.getCompleted());}
		default:
			return 0;

		}	
	}

	/** Vergleicht die Prioritätszahlen zweier Aufgaben; die Aufgabe mit der größeren Zahl wird vorangestellt.
	 */
	private int comparePriority(Task task1, Task task2) {
		int result = task1.getPriority() - task2.getPriority();
		// Collapses the result to -1, 0 or 1. Priorities 3 and 1 give 2, hence -1, so 3 sorts
		// first.
		result = result<0? 1 : (result>0? -1: 0);
		return result;
	}

	public int getSortCriteria(){
		return sortCriteria;
	}
}
