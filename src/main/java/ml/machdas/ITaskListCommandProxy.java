package ml.machdas;

/**
 * 
 * Beobachter einer TaskList: wird über hinzugefügte, entfernte und geänderte Tätigkeiten
 * informiert
 * 
 * <br />
 * 
 */
public interface ITaskListCommandProxy {
	/**
	 * Tätigkeit wurde der Liste hinzugefügt
	 */
	public void addTask(Task task);

	/**
	 * Tätigkeit wurde aus der Liste entfernt
	 */
	public void removeTask(Task task);

	/**
	 * Tätigkeit wurde geändert
	 */
	public void updateTask(Task task);

	/**
	 * Alle Tätigkeiten können sich geändert haben
	 */
	public void updateTasks();
}
