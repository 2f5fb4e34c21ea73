package ml.machdas;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Ordered list of tasks, plus observers that are told about additions, removals and updates.
 */
public class TaskList
{
	// Set when tasks are added, removed or replaced; reset after saving.
	private transient boolean changed = false;

	// Holds all the tasks.
	private Vector tasks = new Vector(10);

	// Implement a simple observable pattern, observers are informed
	// about added, removed and updated tasks.
	private transient Set changeListeners = new HashSet();

	/**
	 * Check if something like a new task has been added or a task
	 * has been removed.
	 * 
	 * @return true if the list has changed.
	 */
	public boolean hasChanged()
	{
		return (changed);
	}

	/**
	 * Reset the changed bit for the list.
	 */
	protected void resetChanged()
	{
		changed = false;
	}

	/**
	 * Return the number of task in the list.
	 * 
	 * @return the number of tasks
	 */
	public int getNrTasks()
	{
		return (tasks.size());
	}

	/**
	 * @return the tasks
	 */
	public Vector getTasks()
	{
		// Returns the live Vector. Changes made through it bypass the changed flag and the
		// observers.
		return (tasks);
	}

	/**
	 * Returns the task at the given index or null if the index is invalid.
	 * 
	 * @param index
	 * @return the task or null
	 */
	public Task getTask(int index)
	{
		// Out-of-range indexes, including negative ones, give null instead of an exception.
		if ((index < 0) || (index >= tasks.size()))
		{
			return (null);
		}
		else
		{
			return ((Task)tasks.get(index));
		}
	}

	/**
	 * Returns a list of tasks with the given category but only if they also have
	 * the provided priority.
	 *
	 * @param minPriority	the lowest priority that should be shown
	 * @param category	the category or null if all should be returned
	 * @param type	determines if only repeating tasks (or only non-repeating tasks) should be shown or all.
	 * @return	a vector with the found tasks or an empty vector if none
	 */
	public Vector getFilteredTasks(int minPriority, String category, int type)
	{
		// type ANY keeps all tasks, ONETIME only tasks without a repeat, REPEAT only repeating
		// tasks; any other value matches nothing. minPriority is inclusive: with 2, a task of
		// priority 2 passes and one of priority 1 does not.
		Vector retTasks = new Vector();

		for (int index = 0; index < tasks.size(); index++)
		{
			Task tmpTask = (Task)tasks.get(index);

			if (   ((category == null) || tmpTask.getCategory().equals(category))
					&& (tmpTask.getPriority() >= minPriority)
					&& ( (type == Machdas.ANY) ||
					     ( (type == Machdas.ONETIME) && (tmpTask.getRepeat() == null) ) ||
					     ( (type == Machdas.REPEAT) && (tmpTask.getRepeat() != null) ) ) )
			{
				retTasks.add(tmpTask);
			}
		}

		return (retTasks);
	}


	/**
	 * Returns a list of tasks with the given category that currently need
	 * to be done - i.e. that have a starting date not after today.
	 *
	 * @param minPriority	the lowest priority that should be shown
	 * @param category	the category or null if all should be returned
	 * @param type	determines if only repeating tasks (or only non-repeating tasks) should be shown or all.
	 * @return	a vector with the found tasks or an empty vector if none
	 */
	public Vector getCurTasks(int minPriority, String category, int type)
	{
		Date today = Util.getToday();

		Vector retTasks = new Vector();

		for (int index = 0; index < tasks.size(); index++)
		{
			Task tmpTask = (Task)tasks.get(index);

			// Every task needs a non-null start date here because getFrom() is dereferenced. A
			// task starting today counts as current, so getCurTasks and getFutTasks split the list
			// without overlap.
			if (   ((category == null) || tmpTask.getCategory().equals(category))
				&& !tmpTask.getFrom().after(today)
				&& (tmpTask.getPriority() >= minPriority)
				&& ( (type == Machdas.ANY) ||
					 ( (type == Machdas.ONETIME) && (tmpTask.getRepeat() == null) ) ||
					 ( (type == Machdas.REPEAT) && (tmpTask.getRepeat() != null) ) ) )
			{
				retTasks.add(tmpTask);
			}
		}

		return (retTasks);
	}

	/**
	 * Returns a list of tasks with the given category that will start at some future
	 * point - i.e. that have a starting date after today.
	 *
	 * @param minPriority	the lowest priority that should be shown
	 * @param category	the category or null if all should be returned
	 * @param type	determines if only repeating tasks (or only non-repeating tasks) should be shown or all.
	 * @return	a vector with the found tasks or an empty vector if none
	 */
	public Vector getFutTasks(int minPriority, String category, int type)
	{
		Date today = Util.getToday();

		Vector retTasks = new Vector();

		for (int index = 0; index < tasks.size(); index++)
		{
			Task tmpTask = (Task)tasks.get(index);

			if (   ((category == null) || tmpTask.getCategory().equals(category))
				&& (tmpTask.getFrom().compareTo(today) > 0)
				&& (tmpTask.getPriority() >= minPriority)
				&& ( (type == Machdas.ANY) ||
					 ( (type == Machdas.ONETIME) && (tmpTask.getRepeat() == null) ) ||
					 ( (type == Machdas.REPEAT) && (tmpTask.getRepeat() != null) ) ) )
			{
				retTasks.add(tmpTask);
			}
		}

		return (retTasks);
	}

	/**
	 * @param newTasks the tasks to set
	 */
	public void setTasks(Vector newTasks)
	{
		// Replaces the list reference without notifying observers.
		tasks = newTasks;
		changed = true;
	}

	/**
	 * Simply add in the new task to the list.
	 */
	public void addTask(Task task)
	{
		// Appends at the end, the same as tasks.add(task).
		tasks.add(tasks.size(), task);
		changed = true;

		// Check if there is some post-processing observer.
		Iterator observers = changeListeners.iterator();
		// Observers are called after the list has changed. They are kept in a HashSet, so the call
		// order is not fixed. An observer that adds or removes listeners during this loop causes a
		// ConcurrentModificationException.
		while (observers.hasNext())
		{
			ITaskListCommandProxy tmpCommandProxy = (ITaskListCommandProxy)observers.next();

			tmpCommandProxy.addTask(task);
		}
	}

	/**
	 * Removes the given task (uniqueness of tasks is just done by
	 * reference, i.e. the task is the same, when it is the same object).
	 */
	public void removeTask(Task task)
	{
		// Removes the first occurrence by reference. changed is set and observers are called even
		// when the task was not in the list.
		tasks.remove(task);
		changed = true;

		// Check if there is some post-processing observer.
		Iterator observers = changeListeners.iterator();
		while (observers.hasNext())
		{
			ITaskListCommandProxy tmpCommandProxy = (ITaskListCommandProxy)observers.next();

			tmpCommandProxy.removeTask(task);
		}
	}

	/**
	 * To be called by users of this task, when they have some
	 * change.
	 * 
	 * @param task
	 */
	public void taskChanged(Task task)
	{
		// Check if there is some post-processing observer.
		Iterator observers = changeListeners.iterator();
		// Does not set changed; edits to task fields are tracked by Task.haveChanged.
		while (observers.hasNext())
		{
			ITaskListCommandProxy tmpCommandProxy = (ITaskListCommandProxy)observers.next();

			tmpCommandProxy.updateTask(task);
		}
	}

	/**
	 * Called to report a global change without any information about the
	 * affected tasks.
	 */
	public void allTasksChanged()
	{
		// Check if there is some post-processing observer.
		Iterator observers = changeListeners.iterator();
		while (observers.hasNext())
		{
			ITaskListCommandProxy tmpCommandProxy = (ITaskListCommandProxy)observers.next();

			tmpCommandProxy.updateTasks();
		}
	}

	/**
	 * Saves the viewer for callback purposes.
	 * 
	 * @param viewer
	 */
	public void addChangeListener(ITaskListCommandProxy viewer)
	{
		// Registering the same viewer twice has no effect, since the listeners are kept in a set.
		changeListeners.add(viewer);
	}

	/**
	 * Removes the given viewer from the list of active viewers.
	 * 
	 * @param viewer
	 */
	public void removeChangeListener(ITaskListCommandProxy viewer)
	{
		changeListeners.remove(viewer);
	}
}
