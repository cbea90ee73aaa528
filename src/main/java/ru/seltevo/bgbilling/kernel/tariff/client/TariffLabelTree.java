/*
 * Shows a flat list of tariff labels as a tree, nesting each item under the item whose id equals
 * its parent id, beneath a synthetic root item. Each item carries its own check mark, separate
 * from the tree's row selection. One shared listener toggles that mark on a left-button release or
 * on Space/Enter, then fires a "changeSelected" property change. The selection getters gather
 * checked items in preorder. A right-click on the selected row opens an optional popup menu, and
 * the Autoscroll methods let a drag scroll the tree one row at a time.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelTreeCellRenderer;

public class TariffLabelTree extends JTree implements Autoscroll {
	/**
	 * Pixel band used both to pad the autoscroll insets and as the distance from the visible top
	 * that triggers upward scrolling.
	 */
	private int margin = 12;
	/**
	 * Stays null until setPopupMenu is called; right-clicks do nothing while it is null.
	 */
	private JPopupMenu popupMenu = null;

	/**
	 * A single instance, so the on/off methods can find and remove it by identity.
	 */
	private final TariffLabelTree.NodeSelectionListener listener = new TariffLabelTree.NodeSelectionListener();

	public TariffLabelTree() {
		setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		setCellRenderer(new TariffLabelTreeCellRenderer());
		setRootVisible(true);
		setShowsRootHandles(true);
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		onNodeSelectionListener();
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				if (TariffLabelTree.this.isEnabled() && me.getButton() == MouseEvent.BUTTON3) {
					// The menu is tied to the current selection, not to whatever row was
					// right-clicked.
					TreePath path = TariffLabelTree.this.getSelectionPath();
					if (path != null) {
						Point p = me.getPoint();
						Rectangle b = TariffLabelTree.this.getPathBounds(path);
						// A right-click outside the selected row's bounds is ignored.
						if (b.contains(p)) {
							if (popupMenu != null) {
								// Opens just under the row: with b.y = 40 and b.height = 18, the
								// menu's top is at y = 59.
								popupMenu.show(me.getComponent(), p.x, b.y + b.height + 1);
							}
						}
					}
				}
			}
		});
	}

	public void setPopupMenu(JPopupMenu popupMenu) {
		this.popupMenu = popupMenu;
	}

	public void setData(List<TariffLabelItem> tariffLabelItemList) {
		// Replaces the whole model, so earlier nodes, expansion state and check marks shown are
		// discarded.
		setModel(new DefaultTreeModel(new DefaultMutableTreeNode(
			new TariffLabelItem() {
				{
					setTitle("Корневой элемент");
				}
			})
		));
		// Parent id 0 marks top-level items; an item whose parent id matches no listed item never
		// appears.
		buildTariffLabelTree((DefaultMutableTreeNode) getModel().getRoot(), tariffLabelItemList, 0);

		// expand every node below the root
		for (DefaultMutableTreeNode node = ((DefaultMutableTreeNode) getModel().getRoot()).getNextNode(); node != null; node = node.getNextNode()) {
			this.expandPath(new TreePath(node.getPath()));
		}
	}

	public List<TariffLabelItem> getSelectedItems() {
		List<TariffLabelItem> tariffLabelItemList = new ArrayList<>();
		// Starts at the root's next node, so the synthetic root item is never returned.
		for (DefaultMutableTreeNode node = ((DefaultMutableTreeNode) getModel().getRoot()).getNextNode(); node != null; node = node.getNextNode()) {
			Object value = node.getUserObject();
			if (value instanceof TariffLabelItem && ((TariffLabelItem) value).isSelected()) {
				tariffLabelItemList.add((TariffLabelItem) value);
			}
		}
		return tariffLabelItemList;
	}

	public List<Integer> getSelectedIds() {
		List<Integer> ids = new ArrayList<>();
		for (DefaultMutableTreeNode node = ((DefaultMutableTreeNode) getModel().getRoot()).getNextNode(); node != null; node = node.getNextNode()) {
			Object value = node.getUserObject();
			if (value instanceof TariffLabelItem && ((TariffLabelItem) value).isSelected()) {
				ids.add(((TariffLabelItem) value).getId());
			}
		}
		return ids;
	}

	/**
	 * Each call scans the whole list for children of parentTariffPlanId and recurses into each
	 * match, keeping list order among siblings. Two items sharing an id both receive the same
	 * children.
	 */
	private void buildTariffLabelTree(DefaultMutableTreeNode currentNode, List<TariffLabelItem> tariffLabelItemList, int parentTariffPlanId) {

		for (TariffLabelItem tariffLabelItem : tariffLabelItemList) {
			if (tariffLabelItem.getParentId() == parentTariffPlanId) {
				DefaultMutableTreeNode labelTreeNode = new DefaultMutableTreeNode();
				labelTreeNode.setUserObject(tariffLabelItem);
				currentNode.add(labelTreeNode);
				buildTariffLabelTree(labelTreeNode, tariffLabelItemList, tariffLabelItem.getId());
			}
		}
	}

	@Override
	public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		String result = super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
		// The count is added only when the tree is not editable, so editing starts from the plain
		// title; a title with 3 links shows as "Title [3]".
		if (value instanceof DefaultMutableTreeNode && !isEditable()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			value = node.getUserObject();
			if (value instanceof TariffLabelItem) {
				TariffLabelItem tariffLabelItem = (TariffLabelItem) value;
				if (tariffLabelItem.getTariffLinkCount() > 0) {
					result += " [" + String.valueOf(tariffLabelItem.getTariffLinkCount()) + "]";
				}
			}
		}
		return result;
	}

	public void onNodeSelectionListener() {
		// Checks both listener lists first, so repeated calls add nothing. A double registration
		// would toggle each item twice per event and leave it unchanged.
		boolean notFound = true;
		for (MouseListener mouseListener: this.getMouseListeners()) {
			if (mouseListener == listener) {
				notFound = false;
				break;
			}
		}
		if (notFound) {
			addMouseListener(listener);
		}

		notFound = true;
		for (KeyListener keyListener: this.getKeyListeners()) {
			if (keyListener == listener) {
				notFound = false;
				break;
			}
		}
		if (notFound) {
			addKeyListener(listener);
		}
	}

	public void offNodeSelectionListener() {
		removeMouseListener(listener);
		removeKeyListener(listener);
	}

	private final class NodeSelectionListener extends MouseAdapter implements KeyListener {

		@Override
		public void mouseReleased(MouseEvent e) {
			Object source = e.getSource();
			if (source instanceof TariffLabelTree && ((TariffLabelTree) source).isEnabled()) {
				int x = e.getX();
				int y = e.getY();
				int row = getRowForLocation(x, y);
				TreePath path = getPathForRow(row);
				// A release over empty space below the last row finds no path and changes nothing.
				if (path == null) {
					return;
				}
				if (SwingUtilities.isLeftMouseButton(e)) {
					// Acts on the current selection rather than the row under the pointer.
					Object object = getLastSelectedPathComponent();
					if (object instanceof DefaultMutableTreeNode) {
						action((DefaultMutableTreeNode) object);
					}
				}
			}
		}

		@Override
		public final void keyReleased(KeyEvent event) {
			final int keyCode;
			 if ( ( keyCode = event.getKeyCode() ) == KeyEvent.VK_SPACE || keyCode == KeyEvent.VK_ENTER ) {
				 // With no selection this passes null, which action ignores.
				 action((DefaultMutableTreeNode) getLastSelectedPathComponent());
			 }
		}

		@Override
		public void keyTyped(KeyEvent e) {}

		@Override
		public void keyPressed(KeyEvent e) {}

		// toggles the selection mark of the node's item and notifies listeners
		private void action(DefaultMutableTreeNode node) {
			if (node == null) {
				return;
			}
			Object object = node.getUserObject();
			if (object instanceof TariffLabelItem) {
				TariffLabelItem item = (TariffLabelItem) object;
				item.setSelected(!item.isSelected());
				// After the toggle, the negated value is the previous state, so old and new always
				// differ and the event is delivered.
				firePropertyChange("changeSelected", !item.isSelected(), item.isSelected());
				repaint();
			}
		}
	}

	@Override
	public Insets getAutoscrollInsets() {
		Rectangle outer = getBounds();
		Rectangle inner = getParent().getBounds();
		// With the viewport at (0,0), a tree scrolled to y = -100, tree height 500 and viewport
		// height 200, the top inset is 0 + 100 + 12 = 112 and the bottom inset is 500 - 200 - 0 -
		// 100 + 12 = 212. Each inset is the hidden part of the tree on that side plus the margin.
		return new Insets(inner.y - outer.y + margin, inner.x - outer.x + margin, outer.height - inner.height - inner.y + outer.y + margin,
				outer.width - inner.width - inner.x + outer.x + margin);
	}

	@Override
	public void autoscroll(Point p) {
		int realrow = getRowForLocation(p.x, p.y);
		Rectangle outer = getBounds();
		// Adding outer.y converts the point to viewport space: with outer.y = -100, p.y = 105
		// gives 5, within the margin, so the tree scrolls up.
		if (p.y + outer.y <= margin) {
			if (realrow < 1) {
				realrow = 0;
			} else {
				realrow--;
			}

		} else {
			// Any point not near the top scrolls one row down, stopping at the last row.
			if (realrow < getRowCount() - 1) {
				realrow++;
			}
		}
		scrollRowToVisible(realrow);
	}
}
