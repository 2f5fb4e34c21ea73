package ml.machdas;

import java.io.Serializable;
import java.util.Date;

/**
 * A to-do entry. Getters hand out copies and setters copy the argument in, so callers never share
 * Date or Repeat objects with a task.
 */
public class Task implements Serializable
{
	/**
	 * Changing this value makes previously serialized tasks unreadable.
	 */
	private static final long serialVersionUID = -8710647966424060073L;

	/**
	 * One flag is shared by all tasks. Any setter call that changes a value on any task sets it,
	 * and resetChanged clears it for all of them.
	 */
	private transient static boolean changed = false;

	private String title = "";
	private String category = "";
        
	/**
	 * New tasks start with priority 2 and today's start date.
	 */
	private int priority = 2;
	private Date from;
        
	private Date until;
	private Repeat repeat;		// null -> no repeat
	private Date completed;
	private String description = "";

	/**
	 * Just store the title/name and category.
	 * Starting date is today by default.
	 */
	public Task(String newTitle, String newCategory)
	{
		from = Util.getToday();
		title = newTitle;
		category = newCategory;
	}

	/**
	 * Checks for the same references only (to make class unique).
	 */
	public boolean equals(Task other)
	{
		// This overloads rather than overrides Object.equals. Vector.remove and HashSet use
		// Object.equals, which also compares references.
		if (other == this)
		{
			return (true);
		}

		return (false);
	}

	/**
	 * Indicates if any of the task objects have changed since the last
	 * call to 'reset Changed'.
	 */
	public static boolean haveChanged()
	{
		return (changed);
	}

	/**
	 * Clears the changed flag in all tasks.
	 */
	protected static void resetChanged()
	{
		changed = false;
	}

	/**
	 * @return the title
	 */
	public String getTitle()
	{
		return (title);
	}
	/**
	 * @param newTitle the title to set
	 */
	public void setTitle(String newTitle)
	{
		// Unlike description, title and category store null as given.
		if (checkStringChange(title, newTitle))
		{
			title = newTitle;
		}
	}
	/**
	 * @return the description
	 */
	public String getDescription()
	{
		// A null description is turned into "" so callers can call equals on the result.
		if (description == null)
		{
			description = "";
		}

		return (description);
	}
	/**
	 * @param description the description to set.
	 */
	public void setDescription(String description)
	{
		// null und "" gelten beide als leere Beschreibung.
		if (checkStringChange(getDescription(), (description == null) ? "" : description))
		{
			if (description == null)
			{
				this.description = "";
			}
			else
			{
				this.description = description;
			}
		}
	}
	/**
	 * @return the category
	 */
	public String getCategory()
	{
		return (category);
	}
	/**
	 * @param newCategory the category to set
	 */
	public void setCategory(String newCategory)
	{
		if (checkStringChange(category, newCategory))
		{
			category = newCategory;
		}
	}
	/**
	 * @return the priority
	 */
	public int getPriority()
	{
		return (priority);
	}
	/**
	 * @param newPriority the priority to set
	 */
	public void setPriority(int newPriority)
	{
		// Setters assign and flag only on an actual change. Setting the same value leaves changed
		// untouched.
		if (newPriority != priority)
		{
			priority = newPriority;
			changed = true;
		}
	}
	/**
	 * @return the from
	 */
	public Date getFrom()
	{
		if (from != null)
		{
			return ((Date)from.clone());
		}
		else
		{
			return (null);
		}
	}
	/**
	 * @param date the from to set
	 */
	public void setFrom(Date date)
	{
		if (checkDateChange(from, date))
		{
			// Just replace the reference if there is no date.
			if (date == null)
			{
				from = null;
			}
			// Else reuse the old Date object if possible.
			else if (from != null)
			{
				// Copying into the existing Date keeps the caller's object out of the task.
				from.setTime(date.getTime());
			}
			else
			{
				from = (Date)date.clone();
			}
		}
	}
	/**
	 * @return the until
	 */
	public Date getUntil()
	{
		if (until != null)
		{
			return ((Date)until.clone());
		}
		else
		{
			return (null);
		}
	}
	/**
	 * @param date the until to set
	 */
	public void setUntil(Date date)
	{
		if (checkDateChange(until, date))
		{
			// Just replace the reference if there is no date.
			if (date == null)
			{
				until = null;
			}
			// Else reuse the old Date object if possible.
			else if (until != null)
			{
				until.setTime(date.getTime());
			}
			else
			{
				until = (Date)date.clone();
			}
		}
	}
	/**
	 * @return the repeat
	 */
	public Repeat getRepeat()
	{
		if (repeat != null)
		{
			// Return a clone of the original repeat instance.
			return ((Repeat)repeat.clone());
		}
		else
		{
			return (null);
		}
	}
	/**
	 * @param repeat the repeat to set
	 */
	public void setRepeat(Repeat repeat)
	{
		if (checkRepeatChange(this.repeat, repeat))
		{
			// Just replace the reference if there is no repeat.
			if (repeat == null)
			{
				this.repeat = null;
			}
			// Else reuse the old repeat object if possible.
			else if (this.repeat != null)
			{
				// setAll copies the values into the existing Repeat instead of keeping the
				// caller's object.
				this.repeat.setAll(repeat);
			}
			else
			{
				this.repeat = (Repeat)repeat.clone();
			}
		}
	}
	/**
	 * @return the completed
	 */
	public Date getCompleted()
	{
		if (completed != null)
		{
			return ((Date)completed.clone());
		}
		else
		{
			return (null);
		}
	}
	/**
	 * @param completed the completed to set
	 */
	public void setCompleted(Date completed)
	{
		if (checkDateChange(this.completed, completed))
		{
			if (completed == null)
			{
				this.completed = null;
			}
			// Else reuse the old Date object if possible.
			else if (this.completed != null)
			{
				this.completed.setTime(completed.getTime());
			}
			else
			{
				this.completed = (Date)completed.clone();
			}
		}
	}

	/**
	 * Checks if a date element of a task has changed to the previous
	 * setting of the task element -> sets the 'changed' flag when
	 * a difference is detected.
	 * 
	 * @param oldDate
	 * @param newDate
	 * @return true if the dates differ
	 */
	private boolean checkDateChange(Date oldDate, Date newDate)
	{
		// Whether a null and a non-null date count as different is decided by Util.compareDate.
		if (Util.compareDate(oldDate, newDate) != 0)
		{
			changed = true;
			return (true);
		}

		return (false);
	}

	/**
	 * Same as check checkDateChange but for repeats.
	 *
	 * @param oldRepeat
	 * @param newRepeat
	 * @return true if the repeats differ
	 */
	private boolean checkRepeatChange(Repeat oldRepeat, Repeat newRepeat)
	{
		// If one or both repetitions are NULL
		if ( (oldRepeat == null) || (newRepeat == null) )
		{
			// Reference comparison: a change when exactly one side is null. Two nulls count as
			// unchanged.
			if (oldRepeat != newRepeat)
			{
				changed = true;
				return (true);
			}
		}
		// Both are non-null -> use Repeat comparison defined by Repeat.
		else if (!oldRepeat.equals(newRepeat))
		{
			changed = true;
			return (true);
		}

		return (false);
	}

	/**
	 * Same as check date check but for strings (used for title, description
	 * and category).
	 * 
	 * @param oldValue
	 * @param newValue
	 * @return true if the strings differ
	 */
	private boolean checkStringChange(String oldValue, String newValue)
	{
		// If one or both strings are NULL
		if ( (oldValue == null) || (newValue == null) )
		{
			// Change if the one is null, the other is not and vice versa.
			if (oldValue != newValue)
			{
				changed = true;
				return (true);
			}
		}
		else if (!oldValue.equals(newValue))
		{
			changed = true;
			return (true);
		}

		return (false);
	}
}
