package ml.machdas;

/**
 * 
 * Bezeichnungen der Prioritäten, Index = Task.getPriority()
 * 
 * <br />
 * 
 */
public class TaskPriorities {
	// A larger number ranks higher; new tasks get 2 ("normal").
	private String[] priorities = { "sehr niedrig", "niedrig", "normal", "hoch", "sehr hoch" };

	/**
	 * getPriorityArray
	 * 
	 * <br />
	 * 
	 * @return Bezeichnungen der Prioritäten
	 */
	public String[] getPriorityArray() {
		return priorities;
	}
}
