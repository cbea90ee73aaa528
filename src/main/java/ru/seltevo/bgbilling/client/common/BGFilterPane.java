/*
 * Lays out a filter component and a data component under a toolbar whose "showFilter" action
 * toggles the filter in and out of view. In card mode, both sit in one CardLayout panel and only
 * one is visible at a time. Otherwise the data fills the centre alone, and toggling moves it into
 * a split pane with the filter on the left. Both setFilterComponent and setDataComponent must be
 * called before the toolbar button is used, because toggle reads both components.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.action.BGUAction;

public class BGFilterPane
	extends JPanel
{
	private BGToolBar toolBar = new BGToolBar( true, true );
	/**
	 * This is non-null only in card mode, and toggle and both setters branch on it.
	 */
	private CardLayout cardLayout;
	private JPanel cardPanel;
	private BGSplitPane splitPane;

	private JComponent filterComponent;
	private JComponent dataComponent;

	public BGFilterPane( boolean cardLayout )
	{
		super( new BorderLayout() );

		toolBar.setOrientation( SwingConstants.HORIZONTAL );
		toolBar.add( new BGUAction( "showFilter", "Показать фильтр", ClientUtils.getIcon( "fugue/funnel--arrow" ) )
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				toggle();
			}
		} );

		// The toolbar border depends on the mode.
		toolBar.setBorder( cardLayout ? BorderFactory.createEmptyBorder( 0, 0, 0, 3 ) : BorderFactory.createEmptyBorder( 3, 3, 0, 0 ) );

		add( toolBar, BorderLayout.NORTH );

		if( cardLayout )
		{
			this.cardLayout = new CardLayout();
			cardPanel = new JPanel( this.cardLayout );
			add( cardPanel, BorderLayout.CENTER );
		}
		else
		{
			// In split mode, the split pane is not added yet; the data component fills the centre
			// alone until the filter is first shown.
			splitPane = new BGSplitPane();
		}
	}

	private void toggle()
	{
		if( cardLayout != null )
		{
			// This shows whichever card is not visible now.
			cardLayout.show( cardPanel, filterComponent.isShowing() ? "data" : "filter" );
		}
		else if( !filterComponent.isShowing() )
		{
			// When the filter is hidden, the data moves from the centre to the right side of the
			// split pane, and the split pane takes the centre.
			remove( dataComponent );
			splitPane.setRightComponent( dataComponent );
			add( splitPane, BorderLayout.CENTER );
			validate();
		}
		else
		{
			// When the filter is visible, the split pane is removed and the data is taken out of
			// it and placed back in the centre.
			remove( splitPane );
			splitPane.remove( dataComponent );
			BGSwingUtilites.wrapEmptyBorder( dataComponent, false );
			add( dataComponent, BorderLayout.CENTER );
			validate();
		}
	}

	public void setFilterComponent( JComponent filter )
	{
		if( filter instanceof BGUPanel )
		{
			final BGUPanel panel = (BGUPanel) filter;
			// build runs before the panel's "find" and "clear" actions are read from its action
			// map.
			panel.build();
			final Action find = panel.getActionMap().get( "find" );
			final Action clear = panel.getActionMap().get( "clear" );

			final BGButton findButton = new BGButton( find );
			if( cardLayout != null )
			{
				// In card mode, pressing find also flips the view back to the data card.
				findButton.addActionListener( e -> toggle() );
			}
			JPanel leftBottomPanel = new JPanel( new GridBagLayout() );
			leftBottomPanel.setBorder( BorderFactory.createEmptyBorder( 3, 0, 0, 0 ) );
			// Find sits in column 1 and stretches with weightx 1. Clear sits in column 0 at its
			// own size, with a 5-pixel gap on its right.
			leftBottomPanel.add( findButton, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
			leftBottomPanel.add( new BGButton( clear ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 5 ), 0, 0 ) );

			JPanel filterPanel = new JPanel( new BorderLayout() );
			filterPanel.add( filter, BorderLayout.CENTER );
			filterPanel.add( leftBottomPanel, BorderLayout.SOUTH );
			filter = filterPanel;
		}

		this.filterComponent = filter;
		if( cardLayout != null )
		{
			cardPanel.add( filter, "filter" );
			// The data card stays in front, so the pane starts with the filter hidden.
			cardLayout.show( cardPanel, "data" );
		}
		else
		{
			// In split mode the stored filter is the wrapped one, so toggle's isShowing checks
			// look at the wrapper.
			this.filterComponent = BGSwingUtilites.wrapEmptyBorder( this.filterComponent );
			splitPane.setLeftComponent( this.filterComponent );
		}
	}

	public void setDataComponent( JComponent data )
	{
		if( cardLayout != null )
		{
			cardPanel.add( data, "data" );
			cardLayout.show( cardPanel, "data" );
		}
		else
		{
			data = BGSwingUtilites.wrapEmptyBorder( data, false );
			add( data, BorderLayout.CENTER );
		}
		// In split mode the wrapped component is stored, so toggle later moves the same object
		// that was added.
		dataComponent = data;
	}

	public BGToolBar getToolBar()
	{
		return toolBar;
	}
}
