package ru.seltevo.common.client.action;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Действие, передающее выполнение и свойства другому действию.
 * Подклассы переопределяют {@link #actionPerformed(ActionEvent)}, чтобы выполнить что-то до или после.
 */
public class DelegateAction
	extends AbstractAction
{
	private final Action action;

	public DelegateAction(Action action)
	{
		this.action = action;
	}

	public Action getAction()
	{
		return action;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		action.actionPerformed(e);
	}

	@Override
	public Object getValue(String key)
	{
		return action.getValue(key);
	}

	@Override
	public void putValue(String key, Object value)
	{
		action.putValue(key, value);
	}

	@Override
	public boolean isEnabled()
	{
		return action.isEnabled();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		action.setEnabled(enabled);
	}

	@Override
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
	{
		action.addPropertyChangeListener(listener);
	}

	@Override
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener)
	{
		action.removePropertyChangeListener(listener);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof DelegateAction)
		{
			return action.equals(((DelegateAction)obj).action);
		}
		return action.equals(obj);
	}

	@Override
	public int hashCode()
	{
		return action.hashCode();
	}
}
