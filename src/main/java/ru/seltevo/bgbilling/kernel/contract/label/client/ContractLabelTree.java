/*
 * Shows contract label items in a Swing tree and keeps a selected flag on each ContractLabelItem,
 * separate from the JTree selection model. Mouse clicks, Space or Enter toggle that flag and pass
 * it down to all descendants, and callers read it back as items, ids or id sets. setData builds
 * the tree under a synthetic root from parent ids starting at 0, either from a list passed in or
 * from one fetched by loadLabels. A default popup menu selects ancestors or descendants or clears
 * every flag, and each action fires a "changeSelected" property change. enableSortableDnD adds
 * drag-and-drop, where a drop passes the dragged item and the target item to resorting. resorting
 * saves the new sort positions through the ContractLabelService stored by loadLabels or
 * enableSortableDnD, then reloads the tree.
 */
package ru.seltevo.bgbilling.kernel.contract.label.client;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelType;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.model.Id;

/**
 * Implements Autoscroll so a drag near the edge of the enclosing viewport scrolls the tree one row
 * at a time.
 */
public class ContractLabelTree extends JTree implements Autoscroll {
	// Разрешить выбор одного или нескольких/всех элементов дерева одновременно
	private boolean ctrlDown = true;
	// Define a margin in which the scroll occurs
	private int margin = 12;
	// Выпадающее меню
	private JPopupMenu popupMenu = null;
	// Включить одно выделение
	private boolean singleSelection = false;

	/**
	 * The same instance is used for both mouse and key events, so onNodeSelectionListener can find
	 * it by identity to avoid registering it twice, and removeNodeSelectionListener can detect it
	 * again.
	 */
	private NodeSelectionListener listener = new NodeSelectionListener();

	/**
	 * Инициализация дерева тарифных меток
	 * В зависимости от флагов изменяет построение и взаимодейтсвие с деревом
	 */
	public ContractLabelTree(boolean checkedTree, boolean singleSelection, boolean withComment) {
		// The no-argument constructor runs first and sets single-selection mode and a checkbox
		// renderer; the flags below only override those defaults.
		this();

		// Определение режима выбора тарифных меток дерева
		if (!singleSelection) {
			getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		}
		// The flag comes from the mode actually in effect, so it is true only when singleSelection
		// was passed as true. Passing false switches the mode to DISCONTIGUOUS and leaves the flag
		// false.
		this.singleSelection = getSelectionModel().getSelectionMode() == TreeSelectionModel.SINGLE_TREE_SELECTION;

		// Определение вывода дерева тарифных меток
		if (!checkedTree) {
			// The renderer is built with checkboxes off, id-label prefixes off and comments shown
			// according to withComment, matching the argument order that switchVisibleIdLabels
			// reads back.
			setCellRenderer(new ContractLabelTreeCellRenderer(false, false, withComment));
		}
	}

	/**
	 * Дерево с загрузкой меток через сервис контекста
	 * @throws Exception
	 */
	public ContractLabelTree(ClientContext context) throws Exception {
		this();

		if(context == null) {
			throw new BGException("ClientContext is null in ContractLabelTree!");
		}

		// Any failure of the service call propagates out of the constructor, so no tree is
		// created.
		loadLabels(context.getPort(ContractLabelService.class, 0));
	}

	public ContractLabelTree() {
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		setCellRenderer(new ContractLabelTreeCellRenderer(true, false, false));

		// The synthetic root is hidden and root handles are off, so top-level labels appear as the
		// first rows without expander icons.
		setRootVisible(false);
		setShowsRootHandles(false);

		// Режим последовательного выбора (один элемент дерева)
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		
		// Включаем слушатель выделения нод
		onNodeSelectionListener();

		// The right-click menu opens only when the click lands inside the bounds of the currently
		// selected row. It is placed just below that row at y plus height plus 1. The popupMenu
		// field is read at click time, so setPopupMenu takes effect immediately, and null
		// suppresses the menu.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				if (isEnabled() && e.getButton() == MouseEvent.BUTTON3) {
					TreePath treePath = getSelectionPath();
					if (treePath != null) {
						Point point = e.getPoint();
						Rectangle rectangle = getPathBounds(treePath);
						if (rectangle != null) {
							if (rectangle.contains(point) && popupMenu != null) {
								popupMenu.show(e.getComponent(), point.x, rectangle.y + rectangle.height + 1);
							}
						}
					}
				}
			}
		});
		// Each default action finds the tree through the menu's invoker, repaints changed rows
		// through nodeChanged, and fires one "changeSelected" event at the end.
		popupMenu = new JPopupMenu();

		// Создается пункт выпадающего меню, который, при нажатии, выделяет всех родителей выбранного элемента дерева
		popupMenu.add(new JMenuItem(new BGUAction("selectParent", "Выбрать всех родителей") {
			public void actionPerformed(ActionEvent e) {
				JMenuItem s = (JMenuItem) e.getSource();
				JPopupMenu m = (JPopupMenu) s.getParent();
				ContractLabelTree source = (ContractLabelTree) m.getInvoker();

				Object node = source.getLastSelectedPathComponent();
				if (node instanceof DefaultMutableTreeNode) {
					DefaultMutableTreeNode tNode = (DefaultMutableTreeNode) node;
					// Walks from the selected node up to the root. setData gives the synthetic
					// root a ContractLabelItem too, so that root item is also flagged selected.
					while (tNode != null) {
						Object o = tNode.getUserObject();
						if (o instanceof ContractLabelItem) {
							ContractLabelItem item = (ContractLabelItem) o;
							item.setSelected(true);
							DefaultTreeModel model = (DefaultTreeModel) source.getModel();
							model.nodeChanged(tNode);
						}
						tNode = (DefaultMutableTreeNode) tNode.getParent();
					}
				}

				source.firePropertyChange("changeSelected", false, true);
			}
		}));
		popupMenu.add(new JMenuItem(new BGUAction("selectChildren", "Выбрать все дочерние") {
			public void actionPerformed(ActionEvent e) {
				JMenuItem s = (JMenuItem) e.getSource();
				JPopupMenu m = (JPopupMenu) s.getParent();
				ContractLabelTree source = (ContractLabelTree) m.getInvoker();

				Object node = source.getLastSelectedPathComponent();
				if (node instanceof DefaultMutableTreeNode) {
					DefaultMutableTreeNode tNode = (DefaultMutableTreeNode) node;
					// getNextNode walks in preorder, so the loop stops at the first node whose
					// level is not deeper than the start node. For example, starting at level 2,
					// the children at levels 3 and 4 are flagged, and the next sibling at level 2
					// ends the loop.
					int lvl = tNode.getLevel();
					while (tNode != null) {
						Object o = tNode.getUserObject();
						if (o instanceof ContractLabelItem) {
							ContractLabelItem item = (ContractLabelItem) o;
							item.setSelected(true);
							DefaultTreeModel model = (DefaultTreeModel) source.getModel();
							model.nodeChanged(tNode);
						}
						tNode = tNode.getNextNode();
						if (tNode == null) break;
						if (tNode.getLevel() <= lvl) break;
					}
				}

				source.firePropertyChange("changeSelected", false, true);
			}
		}));
		popupMenu.add(new JMenuItem(new BGUAction("selectReset", "Сброс выделения") {
			public void actionPerformed(ActionEvent e) {
				JMenuItem s = (JMenuItem) e.getSource();
				JPopupMenu m = (JPopupMenu) s.getParent();
				ContractLabelTree source = (ContractLabelTree) m.getInvoker();

				DefaultMutableTreeNode root = (DefaultMutableTreeNode)source.getModel().getRoot();
				// Starting at root.getNextNode skips the synthetic root; every other item is
				// unflagged.
				for(DefaultMutableTreeNode node = root.getNextNode(); node != null; node = node.getNextNode()) {
					Object o = node.getUserObject();
					if (o instanceof ContractLabelItem) {
						ContractLabelItem item = (ContractLabelItem) o;
						item.setSelected(false);
						DefaultTreeModel model = (DefaultTreeModel) source.getModel();
						model.nodeChanged(node);
					}
				}

				source.firePropertyChange("changeSelected", false, true);
			}
		}));
	}

	/**
	 * Defaults to true, which makes every click act as a Ctrl-click, so other selected items are
	 * not cleared.
	 */
	public void setCtrlDown(boolean ctrlDown) {
		this.ctrlDown = ctrlDown;
	}

	public void setPopupMenu(JPopupMenu popupMenu) {
		this.popupMenu = popupMenu;
	}

	/**
	 * Set by loadLabels or enableSortableDnD; resorting saves and reloads only when this is not
	 * null.
	 */
	private ContractLabelService contractLabelService;

	/**
	 * Throws on a null service, stores the service, then rebuilds the tree from the server list
	 * requested with the same arguments that resorting later uses to reload.
	 */
	public void loadLabels(ContractLabelService labelService) throws Exception {
		if (labelService == null) {
			throw new BGException("ContractLabelService is null!");
		}

		// Сохраняем сервис для последующей пересортировки
		this.contractLabelService = labelService;

		// Получение дерева тарифных меток с сервера
		List<ContractLabelItem> contractLabelItemList = labelService.getContractLabelTreeItemList(-1, false);
		
		setData(contractLabelItemList);
	}

	public void setData(List<ContractLabelItem> contractLabelItemList) {
		// A new root and model replace the old ones on every call, so nodes and expansion state
		// from the previous data are discarded.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode (
			new ContractLabelItem() {{ setTitle("Корневой элемент"); }}
		);
		setModel(new DefaultTreeModel(root));

		// Формирование дерева на основе родительского ID
		buildContractLabelTree(root, contractLabelItemList, 0);

		// Reuses root as a preorder cursor and expands the path of every node, which leaves the
		// whole tree open.
		for( ; root != null; root = root.getNextNode()) {
			this.expandPath(new TreePath(root.getPath()));
		}
	}

	/**
	 * Включение/выключение вывода префикса с указанием типа тарифной метки
	 */
	public void switchVisibleIdLabels() {
		// The cast relies on the renderer still being a ContractLabelTreeCellRenderer. Both
		// constructors set one, but setCellRenderer can replace it.
		ContractLabelTreeCellRenderer renderer = (ContractLabelTreeCellRenderer) getCellRenderer();
		setCellRenderer(new ContractLabelTreeCellRenderer(renderer.checkBoxVisibility(),
			!renderer.idLabelsVisibility(),
			renderer.isCommentVisible()));
		revalidate();
		repaint();
	}

	/**
	 * Поиск тарифной метки в дереве метки по ID
	 */
	public ContractLabelItem getLabelItemById(int id) {
		// A linear scan of the preorder list that excludes the synthetic root; it returns the
		// first match or null.
		return getAllItemsInTree()
			.stream()
			.filter(i -> i.getId() == id)
			.findFirst()
			.orElse(null);
	}

	/**
	 * Получение выделенной тарифной метки
	 */
	public ContractLabelItem getSelectedItem() {
		// Builds the selected list twice and returns the first flagged item in preorder, or null
		// when none is flagged.
		return Utils.isEmptyCollection(getSelectedItems()) 
				? null
				: getSelectedItems().get(0);
	}
	
	/**
	 * Получение списка выделенных меток, кроме запрещённых к правке
	 */
	public List<ContractLabelItem> getSelectedItemsWithoutForbidden() {
		return getAllItemsInTree()
				.stream()
				.filter(i -> i.isSelected() 
						&& !i.isForbiddenEdit())
				.collect(Collectors.toList());
	}

	/**
	 * Получение выделенных чекбоксов тарифных меток
	 */
	public List<ContractLabelItem> getSelectedItems() {
		return getAllItemsInTree()
			.stream()
			.filter(ContractLabelItem::isSelected)
			.collect(Collectors.toList());
	}

	/**
	 * Получение выделенных объектов тарифных меток
	 */
	public List<ContractLabelItem> getSelectedItems0(boolean withParents) {
		// The result follows tree preorder, not the order of the id set. With withParents false,
		// it is simply the flagged items.
		Set<Integer> ids = getSelectedItems(withParents);

		return getAllItemsInTree()
			.stream()
			.filter(i -> ids.contains(i.getId()))
			.collect(Collectors.toList());
	}

	/**
	 * With withParent true, a GROUP or LABEL item adds itself, its direct children that are not
	 * forbidden to edit (one level only), and all its ancestors. Any other type adds itself and
	 * its ancestors unless it is already in the set. Example: LABEL 5 under parent 2 (whose parent
	 * id is 0), with child 6 forbidden and child 7 allowed, yields {5, 7, 2}.
	 */
	public Set<Integer> getSelectedItems(boolean withParent) {
		if(!withParent) {
			return new HashSet<>(getSelectedIds());
		}

		Set<Integer> selectedIds = new HashSet<>();
		getSelectedItems().forEach(
			item -> {
				if(item.getContractLabelType().equals(ContractLabelType.GROUP) || item.getContractLabelType().equals(ContractLabelType.LABEL)) {
					List<Integer> items = getAllItemsInTree().stream()
						.filter(i -> i.getParentId() == item.getId() && !i.isForbiddenEdit())
						.mapToInt(Id::getId)
						.boxed()
						.toList();

					selectedIds.addAll(items);
					selectedIds.add(item.getId());

					addParents(item, selectedIds);
				} else{
					// Skipping an id already collected avoids walking its ancestors again.
					if(!selectedIds.contains(item.getId())) {
						selectedIds.add(item.getId());

						addParents(item, selectedIds);
					}
				}
			}
		);

		return selectedIds;
	}

	/**
	 * Recurses through parent ids until one is 0 or less or no item has that id. Each level
	 * rescans the whole tree.
	 */
	public void addParents(ContractLabelItem item, Set<Integer> selectedIds) {
		if(item.getParentId() > 0) {

			getAllItemsInTree().stream()
				.filter(i -> i.getId() == item.getParentId())
				.findFirst()
				.ifPresent(
					p -> {
						selectedIds.add(p.getId());

						addParents(p, selectedIds);
					}
				);
		}
	}

	/**
	 * Получение списка выделенных ID тарифных меток
	 */
	public List<Integer> getSelectedIds() {
		return getSelectedItems()
			.stream()
			.mapToInt(Id::getId)
			.boxed()
			.collect(Collectors.toList());
	}

	/**
	 * Установка выделения указанных тарифных меток
	 */
	public void setSelectedIds(Collection<Integer> ids) {
		// A null collection unflags every item. Neither this method nor setData repaints or fires
		// "changeSelected" here.
		getAllItemsInTree().forEach(i ->
			i.setSelected(
				ids != null
					&& ids.contains(i.getId())
			)
		);
	}

	/**
	 * Построение дерева тарифных меток на основе параметра parent_id
	 */
	private void buildContractLabelTree(DefaultMutableTreeNode root, List<ContractLabelItem> labelItems, int pId) {
		// Each call scans the full list for children of pId, so child order follows list order.
		// Items whose parent chain never reaches 0 get no node.
		for (ContractLabelItem item : labelItems) {
			if (item.getParentId() == pId) {
				DefaultMutableTreeNode node = new DefaultMutableTreeNode();
				node.setUserObject(item);
				root.add(node);
				buildContractLabelTree(node, labelItems, item.getId());
			}
		}
	}

	@Override
	public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		String s = super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);

		if (value instanceof DefaultMutableTreeNode) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

			// Показ количества привязанных договоров в режиме только просмотра
			if (!isEditable()) {
				Object o = node.getUserObject();
				if (o instanceof ContractLabelItem) {
					ContractLabelItem item = (ContractLabelItem) o;

					if (item.getContractLinkCount() > 0) {
						s = s.concat(" [").concat(String.valueOf(item.getContractLinkCount())).concat("]");
					}
				}
			}
		}

		return s;
	}

	/**
	 * Метод для очистки выделения
	 */
	@Override
	public void clearSelection() {
		// Сброс выделения с переопределением стандартного метода очистки выделения
		clearAllSelectedItems();
		// Item flags are cleared first, then the JTree path selection.
		super.clearSelection();
	}

	private void clearAllSelectedItems() {
		getAllItemsInTree().forEach(i -> i.setSelected(false));
	}

	/**
	 * Получение списка всех тарифных меток из дерева
	 */
	public List<ContractLabelItem> getAllItemsInTree() {
		// Returns the items in preorder, excluding the synthetic root. It returns an empty list
		// when there is no model, or no root. The root must be a DefaultMutableTreeNode.
		TreeModel model = getModel();

		if (model != null) {
			List<ContractLabelItem> items = new ArrayList<>();
			Object root = model.getRoot();
			if (root != null) {
				DefaultMutableTreeNode node = ((DefaultMutableTreeNode) root).getNextNode();
				while (node != null) {
					Object userObject = node.getUserObject();
					if (userObject instanceof ContractLabelItem) {
						ContractLabelItem item = (ContractLabelItem) userObject;
						items.add(item);
					}
					node = node.getNextNode();
				}
			}
			return items;
		}

		return Collections.emptyList();
	}

	/**
	 * Обработка выделения тарифной метки
	 */
	private final class NodeSelectionListener extends MouseAdapter implements KeyListener {

		// Выбор мышью тарифной метки
		@Override
		public void mouseReleased(MouseEvent e) {
			Object source = e.getSource();
			if (source instanceof ContractLabelTree) {
				ContractLabelTree tree = (ContractLabelTree) source;
				if (!tree.isEnabled()) {
					return;
				}

				int x = e.getX();
				int y = e.getY();
				// Releasing outside any row gives row -1, for which getPathForRow returns null, so
				// the event is ignored.
				int row = getRowForLocation(x, y);
				TreePath path = getPathForRow(row);

				if (path != null) {
					if (SwingUtilities.isLeftMouseButton(e)) {
						// Acts on the JTree's last selected node, which the tree's own press
						// handling has already updated, not directly on the row under the pointer.
						Object node = getLastSelectedPathComponent();
						if (node instanceof DefaultMutableTreeNode) {
							boolean group_selection = ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK);
							// The bitwise OR with ctrlDown forces group selection whenever that
							// field is true.
							action((DefaultMutableTreeNode) node, group_selection | ctrlDown);
						}
					}
				}
			}
		}

		// Обработка выделения тарифной метки с помощью нажатия клавиши
		public void keyReleased(KeyEvent event) {
			int keycode = 0;
			if ((keycode = event.getKeyCode()) == KeyEvent.VK_SPACE || keycode == KeyEvent.VK_ENTER) {
				boolean group_selection = ((event.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK);
				// A null node reaching action is ignored there.
				action((DefaultMutableTreeNode) getLastSelectedPathComponent(), (group_selection | ctrlDown));
			}
		}

		public void keyPressed(KeyEvent e) {}

		public void keyTyped(KeyEvent e) {}

		/**
		 * In single-selection mode every flag is cleared first. Without group selection, choosing
		 * a GROUP_ITEM or LABEL_ITEM unflags every other item and fires "changeSelected" once per
		 * item cleared. The node's own flag is then toggled and copied to all its descendants.
		 */
		private void action(DefaultMutableTreeNode node, boolean group_selection) {
			if(node == null) return;

			if (singleSelection) clearAllSelectedItems();

			// Без группового выбора сбрасываем выделение остальных меток
			ContractLabelType contractLabelType = ((ContractLabelItem) node.getUserObject()).getContractLabelType();
			if (!group_selection &&
				(contractLabelType.equals(ContractLabelType.GROUP_ITEM) ||
					contractLabelType.equals(ContractLabelType.LABEL_ITEM))) {

				DefaultMutableTreeNode root = ((DefaultMutableTreeNode)ContractLabelTree.this.getModel().getRoot());
				for(DefaultMutableTreeNode _node = root.getNextNode(); _node != null; _node = _node.getNextNode()) {
					Object o = _node.getUserObject();
					if (o instanceof ContractLabelItem) {
						ContractLabelItem item = (ContractLabelItem) o;
						if (item.isSelected() && !node.equals(_node)) {
							item.setSelected(false);
							firePropertyChange("changeSelected", true, false);
						}
					}
				}
			}

			if(node.getUserObject() instanceof ContractLabelItem) {
				ContractLabelItem item = (ContractLabelItem) node.getUserObject();
				item.setSelected(!item.isSelected());
				int count = node.getChildCount();
				// Descendants take the node's new state. For example, an unflagged node with two
				// children flags all three on one click, and a second click unflags all three.
				switchSelectionOnNode(node, count, item.isSelected());

				// Событие обновления выделения тарифных меток в дереве
				firePropertyChange("changeSelected", !item.isSelected(), item.isSelected());

				repaint();
			}
		}
	}

	/**
	 * Depth-first recursion; every descendant's user object is cast to ContractLabelItem.
	 */
	private void switchSelectionOnNode(DefaultMutableTreeNode node, int count, boolean selected) {
		for (int x = 0; x < count; x++) {
			DefaultMutableTreeNode child_node = ((DefaultMutableTreeNode) node.getChildAt(x));
			ContractLabelItem child = (ContractLabelItem) child_node.getUserObject();
			child.setSelected(selected);

			if (child_node.getChildCount() > 0) {
				switchSelectionOnNode(child_node, child_node.getChildCount(), selected);
			}
		}
	}

	/**
	 * Compares the tree's bounds with its parent's bounds and adds margin to each side. For
	 * example, with the tree at y = -100 inside a viewport at y = 0, the top inset is 0 - (-100) +
	 * 12 = 112, which is 12 pixels below the visible top in tree coordinates. The parent must not
	 * be null.
	 */
	public Insets getAutoscrollInsets() {
		Rectangle ds = this.getBounds();
		Rectangle ps = this.getParent().getBounds();
		return new Insets(ps.y - ds.y + margin,
			ps.x - ds.x + margin,
			ds.height - ps.height - ps.y + ds.y + margin,
			ds.width - ps.width - ps.x + ds.x + margin);
	}

	public void autoscroll(Point p) {
		int realrow = this.getRowForLocation(p.x, p.y);
		Rectangle ds = this.getBounds();

		// Adding ds.y converts p.y to parent coordinates. Within margin of the visible top, the
		// tree scrolls one row up and clamps at 0; anywhere else it scrolls one row down unless
		// the row is already the last. A point over no row gives -1, which both branches turn into
		// row 0.
		if (p.y + ds.y <= margin) {
			// Decrease rows
			if (realrow < 1)
				realrow = 0;
			else
				realrow--;
		} else {
			// Increase rows
			if (realrow < this.getRowCount() - 1) {
				realrow++;
			}
		}
		this.scrollRowToVisible(realrow);
	}

	public void removeNodeSelectionListener() {
		removeMouseListener(listener);
		removeKeyListener(listener);
	}

	/**
	 * Checks by identity before adding, so repeated calls leave exactly one registration of
	 * listener per listener type.
	 */
	public void onNodeSelectionListener() {
		boolean mListen = true;
		for (MouseListener l : getMouseListeners()) {
			if (l == listener) {
				mListen = false;
				break;
			}
		}
		if (mListen) {
			addMouseListener(listener);
		}

		boolean kListen = true;
		for (KeyListener l : getKeyListeners()) {
			if (l == listener) {
				kListen = false;
				break;
			}
		}
		if (kListen) {
			addKeyListener(listener);
		}
	}

	/**
	 * Takes only LABEL_ITEM items, sorted by ContractLabelItem's natural order, and uses sort
	 * positions directly as list indices. Example moving down, old 1 and new 3: index 1 gets 3,
	 * then i = 3 takes index 2's position 2, then i = 2 gets 1, giving 0, 3, 1, 2. Moving up, old
	 * 3 and new 1: index 3 gets 1, index 1 gets 2, and index 2 gets 3.
	 */
	private void resorting(ContractLabelItem oldContractLabelItem, ContractLabelItem newContractLabelItem) {
		int oldSortPosition = oldContractLabelItem.getSortPosition();
		int newSortPosition = newContractLabelItem.getSortPosition();

		List<ContractLabelItem> contractLabelItemList = getAllItemsInTree()
			.stream()
			.filter(i -> i.getContractLabelType().equals(ContractLabelType.LABEL_ITEM))
			.sorted()
			.collect(Collectors.toList());

		if (newSortPosition >= oldSortPosition) { //Если новый элемет попал ниже - тот, что до этого - выше
			contractLabelItemList.get(oldSortPosition).setSortPosition(newSortPosition);

			for (int i = newSortPosition; i > oldSortPosition; i--) { // Происходит переключение позиции элементов на один вверх,
				ContractLabelItem one = contractLabelItemList.get(i);   // снизу-вверх относительно перенесенного элемента
				ContractLabelItem two = contractLabelItemList.get(i - 1);

				//Если позиция совпадает с позицией перенесенного элемента, то переключаем на неё - он сам уже переключился
				one.setSortPosition(i - 1 == oldSortPosition ? oldSortPosition : two.getSortPosition());
			}
		} else {
			contractLabelItemList.get(oldSortPosition).setSortPosition(newSortPosition);

			for (int i = newSortPosition; i < oldSortPosition; i++) { // Происходит переключение позиции элементов на один вниз
				if ((newSortPosition - oldSortPosition) < 0) {
					ContractLabelItem one = contractLabelItemList.get(i);
					ContractLabelItem two = contractLabelItemList.get(i + 1);

					one.setSortPosition(i + 1 == oldSortPosition ? oldSortPosition : two.getSortPosition());
				}
			}
		}

		//Вызываем перестановку, но не будем переставлять то же самое, на то же место
		if (oldSortPosition != newSortPosition && contractLabelService != null) {
			try {
				contractLabelService.updateContractLabelTreeItems(contractLabelItemList);
				setData(contractLabelService.getContractLabelTreeItemList(-1, false));
			} catch (Exception e) {
				// Errors are shown in a dialog and not rethrown, so a drop still completes
				// normally.
				ClientUtils.showErrorMessageDialog(e);
			}
		}
	}

	/**
	 * Stores the service for resorting, then attaches a drag source and a drop target. The created
	 * objects are not kept in fields; they act through what they register on this tree.
	 */
	public void enableSortableDnD(ContractLabelService contractLabelService) throws BGException {
		if(contractLabelService == null) {
			throw new BGException("ContractLabelService is null!");
		}
		// Сохраняем сервис для последующей пересортировки
		this.contractLabelService = contractLabelService;

		new TreeDragSource(this, DnDConstants.ACTION_COPY_OR_MOVE);
		new TreeDropTarget(this);
	}

	/**
	 * Dnd
	 */
	private static class TreeDragSource implements DragSourceListener, DragGestureListener {

		private DragSource source;
		private Transferable transferable;
		private JTree sourceTree;

		public TreeDragSource(JTree tree, int actions) {
			sourceTree = tree;
			source = new DragSource();
			source.createDefaultDragGestureRecognizer(sourceTree, actions, this);
		}

		public void dragGestureRecognized(DragGestureEvent dge) {
			TreePath path = sourceTree.getSelectionPath();

			// No drag starts when nothing is selected or only the root is in the path. The dragged
			// node is taken from the selection, not from the gesture location.
			if ((path == null) || (path.getPathCount() <= 1)) {
				return;
			}
			// Определеляем выбранный элемент в качестве переносимого
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
			// The transferable is set only for nodes that carry a ContractLabelItem.
			if ((node != null) && (node.getUserObject() instanceof ContractLabelItem)) {
				// подготовка к передаче
				transferable = new ContractLabelItemTransferable((ContractLabelItem) node.getUserObject());
			}
			// Начало Drag-n-Drop операции
			source.startDrag(dge, DragSource.DefaultMoveNoDrop, transferable, this);
		}

		public void dragEnter(DragSourceDragEvent dsde) {}

		public void dragOver(DragSourceDragEvent dsde) {}

		public void dropActionChanged(DragSourceDragEvent dsde) {}

		public void dragExit(DragSourceEvent dse) {}

		public void dragDropEnd(DragSourceDropEvent dsde) {}

	}

	/**
	 * A non-static inner class, so drop can call this tree's resorting.
	 */
	private class TreeDropTarget implements DropTargetListener {

		public TreeDropTarget(JTree tree) {
			new DropTarget(tree, this);
		}

		public void dragEnter(DropTargetDragEvent dtde) {
			// Entering over a leaf rejects the drag; over a node with children it is accepted.
			// dragOver then accepts at any location.
			TreeNode node = getNodeForEvent(dtde);
			if (node.isLeaf()) {
				dtde.rejectDrag();
			} else {
				dtde.acceptDrag(dtde.getDropAction());
			}
		}

		private TreeNode getNodeForEvent(DropTargetDragEvent dtde) {
			Point p = dtde.getLocation();
			DropTargetContext dtc = dtde.getDropTargetContext();
			JTree tree = (JTree) dtc.getComponent();
			// The closest path is used, so a point below the last row maps to the last row.
			TreePath path = tree.getClosestPathForLocation(p.x, p.y);
			return (TreeNode) path.getLastPathComponent();
		}

		public void dragOver(DropTargetDragEvent dtde) {
			dtde.acceptDrag(dtde.getDropAction());
		}

		public void dropActionChanged(DropTargetDragEvent dtde) {}

		public void dragExit(DropTargetEvent dte) {}

		public void drop(DropTargetDropEvent dtde) {
			Point pt = dtde.getLocation();
			DropTargetContext dtc = dtde.getDropTargetContext();
			JTree tree = (JTree) dtc.getComponent();
			TreePath parentpath = tree.getClosestPathForLocation(pt.x, pt.y);
			DefaultMutableTreeNode newParentNode = (DefaultMutableTreeNode) parentpath.getLastPathComponent();

			Object object = newParentNode.getUserObject();
			if (object instanceof ContractLabelItem) {
				ContractLabelItem parentItem = (ContractLabelItem) object;
				// Sorting proceeds only when the target item's parent id is not 1 and its type is
				// neither GROUP nor GROUP_ITEM; otherwise an error dialog is shown. Only the first
				// offered flavor is checked, and ContractLabelItemTransferable offers exactly one.
				if (parentItem.getParentId() != 1 && !parentItem.getContractLabelType().equals(ContractLabelType.GROUP) &&
									!parentItem.getContractLabelType().equals(ContractLabelType.GROUP_ITEM)) {
					try {
						Transferable tr = dtde.getTransferable();
						DataFlavor[] flavors = tr.getTransferDataFlavors();
						if (flavors != null && flavors.length > 0) {
							if (tr.isDataFlavorSupported(flavors[0])) {
								dtde.acceptDrop(dtde.getDropAction());
								Object o = tr.getTransferData(flavors[0]);
								ContractLabelItem treeItem = (ContractLabelItem) o;

								// Перенос
								resorting(treeItem, parentItem);
								// Reached even when resorting failed, because resorting handles
								// its own errors.
								dtde.dropComplete(true);
								return;
							}
						}
						dtde.rejectDrop();
					} catch (Exception e) {
						ClientUtils.showErrorMessageDialog(e);
						dtde.rejectDrop();
					}
				} else {
					ClientUtils.showErrorMessageDialog("Нельзя сортировать группы или переносить метки в группы");
				}
			}
		}
	}

	/**
	 * Класс для передачи тарифной метки
	 */
	private static class ContractLabelItemTransferable implements Transferable {

		/**
		 * A flavor whose representation class is ContractLabelItem, compared through
		 * DataFlavor.equals.
		 */
		public static DataFlavor DATA_FLAVOR = new DataFlavor(ContractLabelItem.class, "ContractLabelItem");
		ContractLabelItem contractLabelItem;

		ContractLabelItemTransferable(ContractLabelItem contractLabelItem) {
			this.contractLabelItem = contractLabelItem;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] {DATA_FLAVOR};
		}

		public boolean isDataFlavorSupported(DataFlavor parFlavor) {
			return parFlavor.equals(DATA_FLAVOR);
		}

		/**
		 * Returns the wrapped item only for DATA_FLAVOR; any other flavor throws
		 * UnsupportedFlavorException.
		 */
		public Object getTransferData(DataFlavor parFlavor) throws UnsupportedFlavorException {
			if (isDataFlavorSupported(parFlavor)) {
				return contractLabelItem;
			} else {
				throw new UnsupportedFlavorException(parFlavor);
			}
		}
	}

}
