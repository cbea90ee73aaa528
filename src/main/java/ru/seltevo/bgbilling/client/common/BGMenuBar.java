/*
 * Rebuilds a menu bar from XML: each top-level "menu" element becomes a JMenu, and nested "menu",
 * "menuItem" and "separator" children become submenus, items and separators. An item's className
 * is first tried as an Action class to instantiate, then as a key in the bar's action map. When
 * neither gives an action, a MenuAction is made that loads the class on click and either opens it
 * as a tab or runs it as an ActionListener. The "modules" menu gets a scroller when it holds more
 * items than fit the frame height.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.MenuScroller;
import ru.seltevo.common.client.action.BGUAction;

/**
 * Визульное представление описателя меню с обработчиком.
 */
public class BGMenuBar
	extends JMenuBar
{
	public class MenuAction
		extends BGUAction
	{
		public final String name;
		public final int moduleId;

		public MenuAction( String command, String name, String title, KeyStroke stroke, Icon icon, int moduleId )
		{
			super( command, title, stroke, icon );

			// addMenuItem passes the element's title as name here, and the item name with its "&"
			// removed as the displayed title.
			this.name = name;
			this.moduleId = moduleId;
		}

		@Override
		public void actionPerformed( ActionEvent event )
		{
			// The class name is read from the action's "ActionCommandKey" value. When that value
			// is absent, the click does nothing.
			String className = (String)getValue( "ActionCommandKey" );
			if( className == null )
			{
				return;
			}

			try
			{
				Class<?> clazz = Class.forName( className );

				// The tab path is tried first, and the listener path runs only if no tab was
				// opened.
				boolean openedAsTab = false;
				try
				{
					// call tab instance
					String TAB_ID = clazz.getSimpleName();
					try
					{
						// A static TAB_ID field replaces the simple class name as the tab id. If
						// the field is missing or unreadable, the simple name stays.
						TAB_ID = (String)clazz.getDeclaredField( "TAB_ID" ).get( null );
					}
					catch( Exception ignore )
					{
					}
					// asSubclass throws ClassCastException when the class is not an
					// AbstractTabPanel.
					BGClientBase.getFrame().getTabbedPane().addTab( TAB_ID, clazz.asSubclass( AbstractTabPanel.class ));
					openedAsTab = true;
				}
				catch( ClassCastException ex )
				{
					openedAsTab = false;
				}
				catch( Exception ex )
				{
					// For any other failure the error is shown, and the listener path is still
					// tried.
					ClientUtils.showErrorMessageDialog( ex );
					openedAsTab = false;
				}

				if( !openedAsTab )
				{
					// call ActionListener instance
					event.setSource( this );
					// The class needs a public no-argument constructor, and the listener receives
					// this action as the event source.
					clazz.asSubclass( ActionListener.class ).getConstructor().newInstance().actionPerformed( event );
				}
			}
			catch( ClassNotFoundException e )
			{
				ClientUtils.showErrorMessageDialog( "Ошибка! Класс '" + className + "' - не найден" );
			}
			catch( Exception e )
			{
				ClientUtils.showErrorMessageDialog( "Ошибка! " + e.getMessage() );
			}
		}
	}

	public void setData( Node menuBarNode )
		throws Exception
	{
		// remove old data
		removeAll();

		// A null node leaves the bar empty after the clear.
		if( menuBarNode != null )
		{
			// create data
			for( Element menu : XMLUtils.selectElements( menuBarNode, "menu" ) )
			{
				addMenu( null, menu );
			}
		}
	}

	private void addMenu( JMenu parentMenu, Element menu )
	{
		if( menu == null )
		{
			return;
		}
		String title = menu.getAttribute( "title" );
		String id = menu.getAttribute( "id" );
		// A menu without a title is skipped together with all its children.
		if( Utils.notEmptyString( title ))
		{
			JMenu jMenu = new JMenu( title );
			jMenu.setName( id );
			if( parentMenu == null )
				add( jMenu );
			else
				parentMenu.add( jMenu );

			if( menu.hasChildNodes() )
			{
				for( Element menuItem :  XMLUtils.elements( menu.getChildNodes() ) )
				{
					String nodeName = menuItem.getNodeName();
					if( "menuItem".equals( nodeName ) )
					{
						addMenuItem( jMenu, menuItem );
					}
					else if( "separator".equals( nodeName ) )
					{
						jMenu.addSeparator();
					}
					else if( "menu".equals( nodeName ) )
					{
						addMenu( jMenu, menuItem );
					}
				}
				//  check "modules" for scroll menu
				if( "modules".equals( id ) )
				{
					// Example: with a frame height of 700 and items of height 20, maxitems is (700
					// - 20) / 20 = 34. If the menu has more than 34 items, the scroller shows 34 -
					// 4 = 30 of them and keeps the first 2 fixed at the top.
					int client_h = BGClientBase.getFrame().getHeight();
					int item_h = getMenuItemHeight( jMenu );
					int maxitems = (client_h - 20)/ item_h;
					if( jMenu.getItemCount() > maxitems )
					{
						int topFixedComponentsCount = 2;
						int bottomFixedComponentsCount = 0;
						int fixedComponentsCount = topFixedComponentsCount + bottomFixedComponentsCount + 2;
						MenuScroller.setScrollerFor( jMenu, maxitems - fixedComponentsCount, 125, topFixedComponentsCount, bottomFixedComponentsCount );
					}
				}
			}
		}
	}

	private static int getMenuItemHeight( JMenu jMenu )
	{
		// The height comes from the first JMenuItem found among the menu's components.
		for( Component c: jMenu.getMenuComponents() )
		{
			if( c instanceof JMenuItem )
				return (int)(( (JMenuItem)c ).getPreferredSize().getHeight());
		}
		return 20; // return some default
	}

	private void addMenuItem( JMenu jMenu, Element menuItem )
	{
		if( menuItem == null )
		{
			return;
		}
		String title = menuItem.getAttribute( "title" );
		// An item without a title is skipped.
		if( Utils.isEmptyString( title ) )
		{
			return;
		}
		String className = menuItem.getAttribute( "className" );
		String name = menuItem.getAttribute( "name" );
		if( Utils.isEmptyString( name ) )
		{
			// The name falls back to the title.
			name = title;
		}
		// A missing or malformed keyStroke attribute gives null, which means no accelerator.
		KeyStroke keyStroke = KeyStroke.getKeyStroke( menuItem.getAttribute( "keyStroke" ) );
		int mid = Utils.parseInt( menuItem.getAttribute( "mid" ));

		// An "&" marks the mnemonic: it is removed, and pos then points at the character that
		// followed it. For example, "Fi&le" becomes "File" with pos 2, which is "l".
		int pos = name.indexOf( '&' );
		if( pos >= 0 )
		{
			name = name.substring( 0, pos ) + name.substring( pos + 1 );
		}

		Action action = null;
		try
		{
			Class<?> clazz = Class.forName( className );
			if( Action.class.isAssignableFrom( clazz ) )
			{
				action = clazz.asSubclass( Action.class ).getConstructor().newInstance();
			}
		}
		catch( Exception e )
		{
			// If the class is unknown or fails to instantiate, className is looked up as a key in
			// this bar's action map.
			action = getActionMap().get( className );
		}

		String iconName = menuItem.getAttribute( "icon" );
		Icon icon;
		if( Utils.isEmptyString( iconName ) )
		{
			icon = null;
		}
		else
		{
			icon = ClientUtils.getIcon( iconName );
		}

		if( action == null )
		{
			action = new MenuAction( className, title, name, keyStroke, icon, mid );
		}
		else
		{
			// A found action gets its display values overwritten with this item's values. Its icon
			// is replaced only when the item names one.
			action.putValue( Action.NAME, name );
			action.putValue( Action.ACCELERATOR_KEY, keyStroke );
			action.putValue( "item.name", title );
			action.putValue( "item.mid", mid );

			if( icon != null )
			{
				action.putValue( Action.SMALL_ICON, icon );
			}
		}

		// The check pos < name.length() covers an "&" at the very end; in that case, as when there
		// is no "&", the first character becomes the mnemonic.
		if( pos >= 0 && pos < name.length() )
			action.putValue( Action.MNEMONIC_KEY, Integer.valueOf( name.codePointAt( pos ) ) );
		else
			action.putValue( Action.MNEMONIC_KEY, Integer.valueOf( name.codePointAt( 0 ) ) );

		final JMenuItem jMenuItem = new JMenuItem( action );
		jMenu.add( jMenuItem );
	}
}
