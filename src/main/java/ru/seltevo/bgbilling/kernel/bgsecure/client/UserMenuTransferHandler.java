/*
 * Drag and drop for a UserMenuTree. A node dragged inside the tree is moved, and an item dragged
 * from a JList is copied into the tree. createTransferable marks the dragged UserMenuUserObject
 * with a move flag, and importData reads that flag to choose between inserting a new node and
 * moving the dragged node together with its subtree, then saves the tree. canImport accepts a drop
 * only onto a "menuBar" or "menu" element, or where the drop location has no path, and it refuses
 * to drop a selected node into its own subtree.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class UserMenuTransferHandler
	extends TransferHandler
{
	@Override
	public int getSourceActions(JComponent a_com)
	{
		// MOVE is offered for both the tree and the list, and the move flag on the user object
		// tells the two cases apart.
		return MOVE;
	}

	@Override
	protected Transferable createTransferable(JComponent a_comp)
	{
		Transferable transferable = null;
		if (a_comp instanceof UserMenuTree) {
			TreePath selectionPath = ((UserMenuTree) a_comp).getSelectionPath();

			if (selectionPath != null) {
				DefaultMutableTreeNode selected = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
				// The root cannot be dragged.
				if (selected != null && !selected.isRoot()) {
					UserMenuUserObject userObject = (UserMenuUserObject) selected.getUserObject();
					userObject.setMove(true);
					transferable = userObject;
				}
			}
		}
		else if (a_comp instanceof JList) {
			UserMenuUserObject menuRecord = (UserMenuUserObject) ((JList) a_comp).getSelectedValue();
			menuRecord.setMove(false);
			transferable = menuRecord;
		}
		return transferable;
	}

	@Override
	protected void exportDone(JComponent a_source, Transferable a_data, int a_action)
	{
		// For a MOVE nothing is done here, because importData has already removed the original
		// node from the tree.
		if ((a_action & MOVE) == 0) {
			super.exportDone(a_source, a_data, a_action);
		}
	}

	@Override
	public boolean canImport(TransferSupport a_support)
	{
		boolean ret = false;
		a_support.setShowDropLocation(true);
		DropLocation dl = a_support.getDropLocation();
		if (dl instanceof JTree.DropLocation) {
			Component comp = a_support.getComponent();

			if (dl != null && comp instanceof UserMenuTree) {
				TreePath treePath = ((JTree.DropLocation) dl).getPath();
				if (treePath != null) {
					DefaultMutableTreeNode selected = (DefaultMutableTreeNode) treePath.getLastPathComponent();
					UserMenuUserObject userObject = (UserMenuUserObject) selected.getUserObject();

					UserMenuTree ul = (UserMenuTree) comp;
					TreePath moveTreePath = ul.getSelectionPath();
					if (moveTreePath != null) {
						// isDescendant returns true when the drop path is the dragged node itself
						// or lies below it, so this rejects dropping a node into itself or into
						// its own children.
						ret = ("menuBar".equals(userObject.getElement().getNodeName()) || "menu".equals(userObject.getElement().getNodeName()))
								&& !moveTreePath.isDescendant(treePath);
					}
					else {
						// With no tree selection the drag comes from the list, so only the type of
						// the target element is checked.
						ret = "menuBar".equals(userObject.getElement().getNodeName()) || "menu".equals(userObject.getElement().getNodeName());
					}
				}
				else {
					// перемещение в корень
					ret = true;
				}
			}
		}
		return ret;
	}

	@Override
	public boolean importData(TransferSupport a_support)
	{
		boolean ret = false;
		if (canImport(a_support)) {
			UserMenuTree ul = (UserMenuTree) a_support.getComponent();
			JTree.DropLocation dropLocation = (JTree.DropLocation) a_support.getDropLocation();
			TreePath treePath = dropLocation.getPath();
			if (treePath != null) {
				DefaultMutableTreeNode destTreeNode = (DefaultMutableTreeNode) treePath.getLastPathComponent();
				DefaultTreeModel model = (DefaultTreeModel) ul.getModel();
				try {
					Transferable tr = a_support.getTransferable();
					DataFlavor[] flavors = tr.getTransferDataFlavors();
					// Only the first data flavor is read, and it is expected to give back the
					// UserMenuUserObject that createTransferable produced.
					UserMenuUserObject uo = (UserMenuUserObject) a_support.getTransferable().getTransferData(flavors[0]);
					// элемент не перемещается - копируем
					if( !uo.isMove() ) {
						DefaultMutableTreeNode newChild = new DefaultMutableTreeNode();
						newChild.setUserObject( uo );
						model.insertNodeInto(newChild, destTreeNode, dropLocation.getChildIndex());
					}
					else {
						TreePath selectionTreePath = ul.getSelectionPath();
						DefaultMutableTreeNode moveTreeNode = (DefaultMutableTreeNode) selectionTreePath.getLastPathComponent();
						// A child index of -1 means the drop is on the node itself rather than
						// between its children. The node becomes the first child of the target, or
						// of the target's parent when the target is an "item".
						if (dropLocation.getChildIndex() == -1) {
							UserMenuUserObject menuRecord = (UserMenuUserObject) destTreeNode.getUserObject();
							DefaultMutableTreeNode parent = destTreeNode;
							if (menuRecord.getElement().getNodeName().equals("item")) {
								parent = (DefaultMutableTreeNode) destTreeNode.getParent();
							}
							moveTreeNode(model, moveTreeNode, parent, 0);
						}
						else {
							moveTreeNode(model, moveTreeNode, destTreeNode, dropLocation.getChildIndex());
						}
						// раскрываем ветку и скроллим туда где новая нода
						ul.expandPath(new TreePath(destTreeNode.getPath()));
						ul.scrollPathToVisible(new TreePath(destTreeNode.getPath()));
						ret = true;
					}
				}
				catch (Exception e) {
					ClientUtils.showErrorMessageDialog(e);
				}
				// saveData runs after every drop with a non-null path, including one that ended in
				// an error.
				ul.saveData("changeData");
			}
		}
		return ret;
	}

	private void moveTreeNode(DefaultTreeModel a_model, DefaultMutableTreeNode a_newChild, DefaultMutableTreeNode a_parent, int a_index)
	{
		// clone gives a shallow node with no parent or children that shares the user object. The
		// children are then moved under it from last to first, each at index 0, so A,B,C become C,
		// then B,C, then A,B,C. Working from the end also keeps the remaining indexes valid while
		// each recursive call removes a child from the original.
		DefaultMutableTreeNode newChild = (DefaultMutableTreeNode) a_newChild.clone();
		a_model.insertNodeInto(newChild, a_parent, a_index);
		for (int i = a_newChild.getChildCount(); i > 0; i--) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) a_newChild.getChildAt(i - 1);
			moveTreeNode(a_model, child, newChild, 0);
		}
		a_model.removeNodeFromParent(a_newChild);
	}
}
