package ml.machdas;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Responsible for listing the actual text in the table cells and setting
 * colors for the background and foreground of the cells.
 */
public class GuiTableLabelProvider extends LabelProvider implements ITableLabelProvider, IColorProvider
{
	private GUI parentGui;

	GuiTableLabelProvider(GUI gui)
	{
		parentGui = gui;
	}

	/**
	 * Column 0 holds only an image and gets empty text, as does any column index above 6.
	 */
	@Override
	public String getColumnText(Object element, int columnIndex)
	{
		String result = "";

		Task task = (Task)element;
		switch (columnIndex)
		{
			case 1:
				result = task.getTitle();
				break;

			case 2:
				result = task.getCategory();
				break;

			case 3:
				result = Util.dateToText(task.getFrom());
				break;

			case 4:
				result = Util.dateToText(task.getUntil());
				break;

			case 5:
				// The priority is used as an array index, so it must lie within the bounds of the
				// priority array.
				result = parentGui.getPriorities().getPriorityArray()[task.getPriority()];
				break;

			// When getShowTasks() is PASSED this column shows the completion date. Otherwise it shows
			// a repeating task's last completion, or "-" for a task without a repeat.
			case 6:
				// Check for completed tasks
				if (parentGui.mainMachdas.getShowTasks() == Machdas.PASSED)
				{
					result = Util.dateToText(task.getCompleted());
				}
				else
				{
					// Check for repeating task
					if (task.getRepeat() != null)
					{
						result = Util.dateToText(task.getRepeat().getLastCompleted());
					}
					else
					{
						result = "-";
					}
				}
				break;

			default:
				break;
		}

		return (result);
	}

	/**
	 * Return color-adjusted colors for the foreground of table rows.
	 */
	public Color getForeground(Object element)
	{
		if (parentGui.mainMachdas.getConfiguration().colorTableEntries)
		{
			Task task = (Task)element;

			int dateCompare;
			// When getShowTasks() is PASSED, the due date is measured against the completion date
			// rather than today.
			if (parentGui.mainMachdas.getShowTasks() == Machdas.PASSED)
			{
				dateCompare = Util.compareDate(task.getUntil(), task.getCompleted());
			}

			else
			{
				dateCompare = Util.compareToday(task.getUntil());
			}

			// Check if task is overdue or due today.
			if (dateCompare <= 0)
			{
				// Blue for due today.
				if (dateCompare == 0)
				{
					return (parentGui.display.getSystemColor(SWT.COLOR_BLUE));
				}
				// Red for overdue.
				else
				{
					return (parentGui.display.getSystemColor(SWT.COLOR_RED));
				}
			}
		}

		// Returning null keeps the table's default colour.
		return (null);
	}

	/**
	 * Return color-adjusted colors for the background of table rows.
	 */
	public Color getBackground(Object element)
	{
		if (parentGui.mainMachdas.getConfiguration().colorTableEntries)
		{
			Task task = (Task)element;
			// Check if the end date lies before the start date.
			if (Util.compareDate(task.getUntil(), task.getFrom()) < 0)
			{
				// Dark yellow flags a task whose end date lies before its start date.
				return (parentGui.display.getSystemColor(SWT.COLOR_DARK_YELLOW));
			}
		}

		return (null);
	}

	/**
	 * Display an image in the first column of the table.
	 */
	public Image getColumnImage(Object element, int columnIndex)
	{
		// Images are only in the first column.
		if (columnIndex != 0)
		{
			return (null);
		}

		// getDescription never returns null, so the equals call below cannot hit a null.
		Task task = (Task)element;

		// If there is a description -> show some icon
		if (!task.getDescription().equals(""))
		{
			// Check for icons
			if (task.getRepeat() != null)
			{
				return (parentGui.iconRI);
			}
			else
			{
				return (parentGui.iconI);
			}
		}
		else
		{
			// Check if there is a repeat -> if there is both, a description
			// and a repeat, then the other icon is already displayed.
			if (task.getRepeat() != null)
			{
				// iconRI already covers the case with both a description and a repeat, so iconR
				// appears only for repeats without a description.
				return (parentGui.iconR);
			}
		}

		return (null);
	}
}
