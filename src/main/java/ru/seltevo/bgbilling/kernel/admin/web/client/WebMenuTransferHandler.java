package ru.seltevo.bgbilling.kernel.admin.web.client;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Перемещение пунктов меню личного кабинета перетаскиванием внутри дерева {@link WebMenuTree}.
 * Пункты (item) и группы (group) переносятся в корень или в группу, но не внутрь себя.
 */
public class WebMenuTransferHandler
	extends TransferHandler
{
	@Override
	public int getSourceActions( JComponent c )
	{
		return MOVE;
	}

	@Override
	protected Transferable createTransferable( JComponent c )
	{
		if( c instanceof WebMenuTree )
		{
			TreePath selectionPath = ((WebMenuTree)c).getSelectionPath();
			if( selectionPath != null )
			{
				DefaultMutableTreeNode selected = (DefaultMutableTreeNode)selectionPath.getLastPathComponent();
				if( selected != null && !selected.isRoot() && selected.getUserObject() instanceof WebMenuUserObject )
				{
					WebMenuUserObject userObject = (WebMenuUserObject)selected.getUserObject();
					userObject.setMove( true );
					return userObject;
				}
			}
		}
		return null;
	}

	@Override
	protected void exportDone( JComponent source, Transferable data, int action )
	{
		// при перемещении исходный узел уже удалён в importData
		if( (action & MOVE) == 0 )
		{
			super.exportDone( source, data, action );
		}
	}

	@Override
	public boolean canImport( TransferSupport support )
	{
		support.setShowDropLocation( true );
		if( !(support.getDropLocation() instanceof JTree.DropLocation) || !(support.getComponent() instanceof WebMenuTree) )
		{
			return false;
		}

		WebMenuTree tree = (WebMenuTree)support.getComponent();
		TreePath dropPath = ((JTree.DropLocation)support.getDropLocation()).getPath();
		TreePath movePath = tree.getSelectionPath();
		if( dropPath == null || movePath == null )
		{
			return false;
		}

		DefaultMutableTreeNode target = (DefaultMutableTreeNode)dropPath.getLastPathComponent();
		if( !(target.getUserObject() instanceof WebMenuUserObject) )
		{
			return false;
		}

		String nodeName = ((WebMenuUserObject)target.getUserObject()).getElement().getNodeName();
		return !"item".equals( nodeName ) && !movePath.isDescendant( dropPath );
	}

	@Override
	public boolean importData( TransferSupport support )
	{
		if( !canImport( support ) )
		{
			return false;
		}

		WebMenuTree tree = (WebMenuTree)support.getComponent();
		JTree.DropLocation dropLocation = (JTree.DropLocation)support.getDropLocation();
		DefaultMutableTreeNode target = (DefaultMutableTreeNode)dropLocation.getPath().getLastPathComponent();
		DefaultMutableTreeNode moved = (DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent();
		DefaultTreeModel model = (DefaultTreeModel)tree.getModel();

		try
		{
			int index = dropLocation.getChildIndex();
			if( index == -1 )
			{
				index = target.getChildCount();
			}
			// перенос внутри того же родителя выше по списку сдвигает индекс
			if( moved.getParent() == target && target.getIndex( moved ) < index )
			{
				index--;
			}
			model.removeNodeFromParent( moved );
			model.insertNodeInto( moved, target, Math.min( index, target.getChildCount() ) );

			tree.expandPath( new TreePath( target.getPath() ) );
			tree.scrollPathToVisible( new TreePath( moved.getPath() ) );
			tree.fireDataChange( "changeData" );
			return true;
		}
		catch( Exception e )
		{
			ClientUtils.showErrorMessageDialog( e );
			return false;
		}
	}
}
