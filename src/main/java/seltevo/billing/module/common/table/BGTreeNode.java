/*
 * Tree node for a contract editor's navigation tree that also serves as a table row and lazily
 * builds a sub-panel shown in a card layout. Column 0 returns the node itself when it has a title,
 * and columns from 1 read the values array. On a selection event, actionPerformed calls
 * showComponent, which asks getComponent for the panel and flips to the card named after the
 * node's id. getComponent reuses a panel already built by a node in groupNode and takes that
 * node's id so both show the same card. Otherwise it creates the panel by reflection under a
 * pushed client context.
 */
package seltevo.billing.module.common.table;

import java.awt.CardLayout;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.tree.TreeNode;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractEditor;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractSubPanel;

public class BGTreeNode extends TreeNode<BGTreeNode>
{
	protected static final Icon folderIcon = ClientUtils.getIcon ("node.png");
	protected static final Icon leafIcon = ClientUtils.getIcon ("leaf.png");
	
	private String title = null;
	private final Class<? extends ContractSubPanel> panelClass;
	private ContractSubPanel component = null;
	private Object[] values = null;
	protected Map<String, Object> attribute = new HashMap<>(8);
	protected final Icon icon;
	protected boolean editable;
	
	/**
	 * Nodes whose already built panel this node may reuse in getComponent; the first one found
	 * holding a panel is used.
	 */
	List<BGTreeNode> groupNode = new  ArrayList<BGTreeNode>();
	
	public List<BGTreeNode> getGroupNode()
	{
		return groupNode;
	}
	
	public void setGroupNode (List<BGTreeNode> groupNode)
	{
		this.groupNode = groupNode;
	}
	
	public BGTreeNode ()
	{
		this (null, null);
	}
	
	public BGTreeNode (String title, Object value)
	{
		this (title, value, null);
	}
	
	public BGTreeNode (String title, Object value, Class<? extends ContractSubPanel> panelClass)
	{
		this (title, value, panelClass, null);
	}
	
	public BGTreeNode(String title, Object value, Class<? extends ContractSubPanel> panelClass, String icon)
	{
		this.title = title;
		values = new Object[1];
		values[0] = value;
		
		this.panelClass = panelClass;
		
		this.loaded = true;
		
		this.icon = icon != null ? ClientUtils.getIcon (icon) : null;
		
		// The identity hash becomes the card name used by getComponent and showComponent;
		// getComponent may later replace it with a group node's id.
		this.id = hashCode ();
	}
	
	public Class<? extends ContractSubPanel> getPanelClass ()
	{
		return panelClass;
	}

	public void setAttribute (String key, Object value)
	{
		// Null keys and values are dropped, so an entry can't be cleared by setting it to null.
		if( key != null && value != null )
		{
			attribute.put(key, value);
		}
	}
	
	public Object getAttribute (String key)
	{
		return key != null ? attribute.get(key) : null;
	}
	
	public void setTitle (String title)
	{
		this.title = title;
	}
	
	public void setValue (Object[] value)
	{
		this.values = value;
	}
	
    public void setValueAt(Object new_value, int columnIndex)
    {
    	// Column indexes are shifted by one because column 0 is the title: setValueAt(x, 1) writes
    	// values[0], and indexes outside 1..values.length are ignored.
    	if ((values != null) && (((columnIndex-1)>-1))&&(((columnIndex-1) < values.length)))
    	{
    		values[columnIndex - 1] = new_value;
    	}
    }    
	
	@Override
	public Object getValueAt( int index )
	{
		// With a null title, index 0 falls through to the range check, where 0 - 1 = -1 fails, so
		// null is returned.
		if (index == 0 && title != null)
		{
			return this;
		}
		
		if ((values != null) &&(((index-1)>-1))&&(((index-1) < values.length)))
		{
			return values[index-1];
		}
		return null;
	}
	
	@Override
	public String toString ()
	{
		return title == null ? "" : title;
	}
	
	@Override
	public Icon getIcon ()
	{
		// An icon given to the constructor overrides the default leaf or folder icon.
		if (icon != null)
		{
			return icon;
		}
		
		if (isLeaf ())
		{
			return leafIcon;
		}
		return folderIcon;
	}
	
	public ContractSubPanel getComponent( JPanel parentPanel, ContractEditor parent )
	{
		if (component == null)
		{
			if (panelClass != null)
			{
				boolean isCreated = false;
				for (BGTreeNode gNode : groupNode)
				{
					// The recursive call on a group node that already holds a panel returns that
					// panel at once without building anything.
					if (gNode.isComponentCreated ())
					{
						component = gNode.getComponent (parentPanel, parent);
						this.id = gNode.getId ();
						isCreated = true;
						break;
					}
				}
				
				if (!isCreated)
				{
					// The contract id is pushed as the current client context while the panel is
					// built and popped in finally, even when construction fails.
					ClientContext context = new ClientContext("kernel", 0, parent.getContractId(), null, null);
					
					ClientContext.push(context);
					try
					{
						boolean constructorFound = false;
						final Constructor<?>[] constructors = panelClass.getConstructors();
						for(final Constructor<?> constructor : constructors)
						{
							// A public constructor taking exactly one JPanel is preferred and
							// receives the card container; if there is none, the public
							// no-argument constructor is used.
							if(constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].equals(JPanel.class))
							{
								component = (ContractSubPanel) constructor.newInstance(parentPanel);
								constructorFound = true;
							}
						}
						
						if(!constructorFound)
						{
							component = (ContractSubPanel) panelClass.getConstructor().newInstance();
						}
						
						// The panel is added as a card under this node's id, the same name that
						// showComponent later shows.
						parentPanel.add (component, String.valueOf(this.id));

						component.setParentComponent (parent);
					}
					catch (Exception ex)
					{
						// If no panel was assigned before the failure, null is returned and the
						// next call tries again.
						ClientUtils.showErrorMessageDialog (ex);
					}
					finally
					{
						ClientContext.pop();
					}
				}
			}
		}
		
		return component;
	}
	
	public boolean isComponentCreated ()
	{
		return component != null;
	}
	
	public ContractSubPanel showComponent( JPanel parentPanel, CardLayout parentLayout, ContractEditor parent )
	{
		final ContractSubPanel result = getComponent (parentPanel, parent);
		
		// No card is shown when no panel could be obtained.
		if (result != null)
		{
			parentLayout.show (parentPanel, String.valueOf(this.id));
		}
		
		return result;
	}
	
	public ContractSubPanel  actionPerformed (EventObject e, JPanel parentPanel, CardLayout parentLayout, ContractEditor parent)
	{
		// Only tree selection events show the panel; any other event returns null.
		if (e instanceof TreeSelectionEvent)
		{
			return showComponent (parentPanel, parentLayout, parent);
		}
		
		return null;
	}
	
	public boolean isEditable ()
	{
		return editable;
	}

	public void setEditable (boolean editable)
	{
		this.editable = editable;
	}

	private int getId()
	{
		return id;
	}
		
}
