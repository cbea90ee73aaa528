/*
 * Shows a panel of labelled fields in a BGOptionPane dialog, where the first option button
 * triggers apply. Subclasses fill the shared GridBagLayout panel in doDialogPanel, usually through
 * the addField helpers, and override doApply and doCancel. getDialog fills the panel first, then
 * builds the option pane around it, hooks the apply button and applies any preset size. The
 * doApply flag records that the base apply ran, and callers read it through isDoApply.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.function.TryCall;
import ru.seltevo.common.function.TryCallBoolean;

public class BGEditorDialog<T>
{
	protected String title = "Редактор";
	protected BGOptionPane optionPane = null;
	protected JPanel panel = new JPanel( new GridBagLayout() );
	protected T data;
	protected ClientContext clientContext;

	/**
	 * Only the base doApply sets this, so an override that does not call super leaves it false.
	 */
	protected boolean doApply = false;

	/**
	 * While this is null, the dialog keeps the size that the option pane gives it.
	 */
	private Dimension dialogSize = null;

	public BGEditorDialog(String title, T data)
	{
		this(title, data, null);
	}

	public BGEditorDialog(String title, T data, ClientContext context )
	{
		this.title = title;
		this.data = data;
		this.clientContext = context;
	}

	public T getData()
	{
		return data;
	}

	public Optional<T> optData()
	{
		return Optional.ofNullable(data);
	}

	public void open()
	{
		// Every call builds a new dialog through getDialog, which runs doDialogPanel again on the
		// same panel field.
		getDialog().setVisible( true );
	}

	/**
	 * Установка определённого размера диалога
	 * @param size - размеры диалога
	 */
	public void setDialogSize(Dimension size)
	{
		this.dialogSize = size;
	}

	public JDialog getDialog()
	{
		// This fills the panel before the option pane is created around it.
		doDialogPanel();

		optionPane = getBGOptionPane();
		JDialog dialog = optionPane.getDialog();

		ClientUtils.setShortCodeForSearchOfClasses( dialog.getRootPane().getActionMap(), dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW), dialog.getRootPane() );
		dialog.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );

		((JButton)optionPane.getOptions()[0]).addActionListener( e -> {
			// The first option is cast to JButton and treated as apply. The dialog closes only
			// when doApply returns true, so an override can return false to keep it open, for
			// example when input does not validate.
			try
			{
				if( doApply() )
				{
					dialog.setVisible( false );
					dialog.dispose();
				}
			}
			catch( Exception ex )
			{
				// If doApply throws, the error is shown and the dialog stays open.
				ClientUtils.showErrorMessageDialog( ex );
			}
		} );

		// This sets both the current and the preferred size to the requested dimension.
		if( dialogSize != null )
		{
			dialog.setSize( dialogSize );
			dialog.setPreferredSize( dialogSize );
		}

		return dialog;
	}

	public void doDialogPanel()
	{}

	protected BGOptionPane getBGOptionPane()
	{
		// The empty border leaves a 10-pixel gap under the last field.
		panel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 10, 0 ) );
		BGOptionPane optionPane = new BGOptionPane( panel, title )
		{
			@Override
			protected void doCancel()
			{
				// The pane's cancel is routed to this editor's doCancel, which does nothing unless
				// a subclass overrides it.
				BGEditorDialog.this.doCancel();
			}
		};
		return optionPane;
	}

	/** add field with vertical alignment */
	protected void addFieldV( String label, JComponent component )
	{
		addFieldV( label, component, panel );
	}

	protected void addFieldVB( String label, JComponent component )
	{
		addFieldVB( label, component, panel );
	}

	protected void addFieldV( String label, JComponent component, JPanel panel )
	{
		// The label and the component each take their own row in column 0 because gridy is
		// RELATIVE. The label keeps its natural size, aligned left, while the component stretches
		// across the width with weightx 1.
		panel.add( new JLabel( label ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
		panel.add( component, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
	}

	protected void addFieldVB( String label, JComponent component, JPanel panel )
	{
		// This works like addFieldV, but the component gets weighty 1 and fills BOTH ways, so it
		// takes the spare height. The label is also indented 5 pixels.
		panel.add( new JLabel( label ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		panel.add( component, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
	}

	/** add field with horisontal alignment */
	protected void addFieldH( String label, JComponent component )
	{
		// The defaults are weightx 1, west anchor and horizontal fill.
		addFieldH( label, component, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, this.panel );
	}

	/** add field with horisontal alignment to special JPanel */
	protected void addFieldH( String label, JComponent component, JPanel panel )
	{
		addFieldH( label, component, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, panel );
	}

	protected void addFieldH( String label, JComponent component, double weightx, int anchor, int fill, JPanel panel )
	{
		// The label goes in column 0, aligned right, and the component in column 1. With gridy
		// RELATIVE, each one lands below the last entry of its own column. Pairs therefore line up
		// row by row as long as every row fills both columns.
		panel.add( new JLabel( label ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 3, 0 ), 0, 0 ) );
		panel.add( component, new GridBagConstraints( 1, GridBagConstraints.RELATIVE, 1, 1, weightx, 0, anchor, fill, new Insets( 0, 5, 3, 0 ), 0, 0 ) );
	}

	public boolean doApply() throws Exception
	{
		// The base apply only records that it ran and approves closing. An override that wants
		// isDoApply to report true must call super.
		doApply = true;
		return true;
	}

	public void doCancel()
	{
	}

	public boolean isDoApply()
	{
		return doApply;
	}

	protected void tryCall( TryCall action )
	{
		action.call();
	}

	protected boolean tryCallBoolean( TryCallBoolean action )
	{
		return action.call();
	}
}
