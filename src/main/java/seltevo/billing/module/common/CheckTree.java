/*
 * Shows ModTreeNode items as a check-box tree whose checked state callers exchange as
 * comma-separated "id" attribute values, through setCodes and getCodes. A left mouse press, or
 * releasing Space or Enter, toggles a node; checking spreads to enabled descendants and up to
 * parents whose children are all checked. A "mark" flag on ancestors records that some descendant
 * is checked. search shows a pruned copy of the tree, and each copied node keeps its original path
 * under "OrigPath" so that toggling it also toggles the original node. filteredRoot is non-null
 * only while a search is shown; the listener and setCodes both test it.
 */
package seltevo.billing.module.common;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class CheckTree extends JTree {
	private DefaultTreeModel treeModel;
	private ModTreeNode treeTopNode;

	/**
	 * True matches the search text anywhere in a node's lowercased text; false matches only at its
	 * start.
	 */
	private boolean conteintSearch;
	private ModTreeNode filteredRoot;
	/**
	 * Raw text of the last non-blank search; setCodes reruns it, and search compares it to decide
	 * whether the current copy can be pruned further.
	 */
	private String lastSerarchText;

	private CheckTreeCellRenderer cellRenderer = new CheckTreeCellRenderer();

	public CheckTree(ModTreeNode treeTopNode) {
		this(treeTopNode, null, null, null);
	}

	/**
	 * A null icon name keeps the renderer's default; the public constructor passes null for all
	 * three.
	 */
	private CheckTree(ModTreeNode treeTopNode, String openIcon, String closedIcon, String leafIcon) {
		setTreeTopNode(treeTopNode);

		DefaultTreeCellRenderer r = cellRenderer.getTreeCellRenderer();
		if (openIcon != null) r.setOpenIcon(ClientUtils.getIcon(openIcon));
		if (closedIcon != null) r.setClosedIcon(ClientUtils.getIcon(closedIcon));
		if (leafIcon != null) r.setLeafIcon(ClientUtils.getIcon(leafIcon));

		setCellRenderer(cellRenderer);

		// One listener serves both mouse and keyboard toggling, so both go through the same action
		// method.
		NodeSelectionListener l = new NodeSelectionListener();
		addMouseListener(l);
		addKeyListener(l);

	}


	public void setTreeTopNode(ModTreeNode treeTopNode) {
		this.treeTopNode = treeTopNode;
		treeModel = new DefaultTreeModel(this.treeTopNode);
		setModel(treeModel);
		repaint();
	}



	public void setCodes(String codes) {
		setCodes(codes, true);
	}

	public void setDisabledNode(String codes) {
		setCodes(codes, false);
	}

	/**
	 * Tokens are trimmed, so "3, 5,7" yields {3,5,7}; an empty string unselects every node, or
	 * enables every node when select is false.
	 */
	private void setCodes(String codes, boolean select) {
			Set<String> codesSet = new HashSet<String>();
			StringTokenizer st = new StringTokenizer(codes, ",");
			while (st.hasMoreTokens()) {
				codesSet.add(st.nextToken().trim());
			}

			if(select)
				setNodeSelect(treeTopNode, codesSet);
			else
				setNodeDisable(treeTopNode, codesSet);
		// The shown nodes are copies holding their own sel and en values, so the last search is
		// rerun with the stored text and mode.
		if (filteredRoot != null)
			search(lastSerarchText, conteintSearch);
		updateUI();
	}

	/**
	 * Membership is tested by removing the id from the set, so if two nodes share an id only the
	 * first one met in pre-order is checked. A node is also checked when it has children and all
	 * of them are checked: with codes "4,5" and children 4 and 5, the parent ends up checked.
	 */
	public void setNodeSelect(ModTreeNode node, Set<String> selectCodes) {
		node.setSel(selectCodes.remove(node.getAttribute("id")));

		boolean allChildsSelect = true, anyoneChildSelect = false;
		int childs = node.getChildCount();
		for (int i = 0; i < childs; i++) {
			ModTreeNode child = (ModTreeNode) node.getChildAt(i);
			setNodeSelect(child, selectCodes);
			allChildsSelect = allChildsSelect && child.isSel();
			// Counting a child's mark as well lets a checked node deep down mark every ancestor.
			anyoneChildSelect = anyoneChildSelect || child.isSel() || child.isMark();
		}

		// FIXME: чему будет равен sel узла без детей?
		node.setSel(node.isSel() || (childs > 0 && allChildsSelect));
		node.setMark(anyoneChildSelect);

		selParentNodes(node);
		markParentNodes(node);
	}

	/**
	 * Replaces every enabled flag: listed ids become disabled and all other nodes enabled.
	 */
	private void setNodeDisable(ModTreeNode node, Set<String> selectCodes) {
		node.setEn(!selectCodes.remove(node.getAttribute("id")));
		int childs = node.getChildCount();
		for (int i = 0; i < childs; i++) {
			ModTreeNode child = (ModTreeNode) node.getChildAt(i);
			setNodeDisable(child, selectCodes);
		}
	}

	public String getCodes() {
		return getCodes(false);
	}

	/**
	 * With leaf true only nodes of type "0" are output. For a checked type-"1" node 2 with checked
	 * type-"0" children 3 and 4, the result is "2,3,4", or "3,4" when leaf is true.
	 */
	public String getCodes(boolean leaf) {
		return getCodes(treeTopNode, leaf);
	}

	/**
	 * A null node means the whole tree; ids come out in depth-first pre-order.
	 */
	public String getCodes(ModTreeNode node, boolean leaf) {
		StringBuffer result = new StringBuffer(1500);
		getNodeSelect(node == null ? treeTopNode : node, result, leaf);
		return result.toString();
	}

	private void getNodeSelect(ModTreeNode node, StringBuffer buffer, boolean leaf) {
		// Nodes with id "0", such as the root made by setDefaultTree, are never output.
		if (node.isSel() && !node.getAttribute("id").equals("0")) {
			if (!leaf || "0".equals(node.getAttribute("type"))) {
				if (buffer.length() > 0) {
					buffer.append(",");
				}
				buffer.append(node.getAttribute("id"));
			}
		}

		int childs = node.getChildCount();
		for (int i = 0; i < childs; i++) {
			ModTreeNode child = (ModTreeNode) node.getChildAt(i);
			getNodeSelect(child, buffer, leaf);
		}
	}

	public void setDefaultTree(String rootName) {
		ModTreeNode mainNode = new ModTreeNode();
		mainNode.setAttribute("id", "0");
		mainNode.setAttribute("type", "1");
		mainNode.setText(rootName);

		setTreeTopNode(mainNode);
	}

	/**
	 * Existing children are replaced only when the selected element has child nodes; each of those
	 * must be an Element, since addNodes casts it. Branches are enabled because enBranch is true.
	 */
	public void setTreeFromDocument(Document doc, String dir) throws Exception {
		Element info = XMLUtils.selectElement(doc, dir);

		if (info.hasChildNodes()) {
			treeTopNode.removeAllChildren();
			treeTopNode.setSel(false);

			NodeList list = info.getChildNodes();
			for (int i = 0; i < list.getLength(); i++){
				addNodes(treeTopNode, list.item(i), true);
			}

		}

		treeModel.reload();
		ClientUtils.expandTree(this, treeTopNode);
	}

	public void addNodes(ModTreeNode mainNode, Node addNode) {
		addNodes(mainNode, addNode, false);
	}

	/**
	 * Missing attributes default to id "-1", title "?", type "0" and edit "0". Only type-"1" nodes
	 * take their enabled flag from enBranch, which every descendant inherits; the two-argument
	 * overload passes false.
	 */
	public void addNodes(ModTreeNode mainNode, Node addNode, boolean enBranch) {
		String id = XMLUtils.getAttribute((Element) addNode, "id", "-1");
		String title = XMLUtils.getAttribute((Element) addNode, "title", "?");
		String type = XMLUtils.getAttribute((Element) addNode, "type", "0");
		String edit = XMLUtils.getAttribute((Element) addNode, "edit", "0");

		ModTreeNode node = new ModTreeNode(title);
		if ("1".equals(type)) {
			node.setEn(enBranch);
		}
		node.setAttribute("id", id);
		node.setAttribute("title", title);
		node.setAttribute("edit", edit);
		node.setAttribute("type", type);
		mainNode.add(node);
		expandPath(new TreePath(node));

		NodeList list = addNode.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			addNodes(node, list.item(i), enBranch);
		}
	}

	/**
	 * Disabled nodes keep their state, but their descendants are still visited and checked.
	 */
	public void selNodes(ModTreeNode mainNode) {
		ModTreeNode node = mainNode;
		if (node.isEn())
			node.setSel(true);
		for (int i = 0; i < mainNode.getChildCount(); i++)
			selNodes((ModTreeNode) mainNode.getChildAt(i));
	}

	public void deselectNode(ModTreeNode node) {
		if (node.isEn()) {
			node.setSel(false);
			node.setMark(false);
		}
		int size = node.getChildCount();
		for (int i = 0; i < size; i++) {
			ModTreeNode child = (ModTreeNode) node.getChildAt(i);
			deselectNode(child);
		}
	}

	private final class NodeSelectionListener extends MouseAdapter implements
			KeyListener {

		/**
		 * Null and disabled nodes are ignored. Unchecking clears every ancestor up to the root and
		 * clears the whole subtree, then the two scans rebuild parent checks and marks over the
		 * displayed root.
		 */
		private void action(ModTreeNode node) {
			if (node != null && node.isEn()) {
				boolean isSelected = !node.isSel();
				node.setSel(isSelected);
				if (isSelected && node.getChildCount() != 0) {
					selNodes(node);
				}
				if (isSelected)
					selParentNodes(node);
				else
					clearParentNodes(node);
				if (!isSelected) {
					deselectNode(node);
					checkAllTree(filteredRoot != null ? filteredRoot : treeTopNode);
					checkAllTree2(filteredRoot != null ? filteredRoot : treeTopNode);
				}

				markParentNodes(node);

				repaint();
			}
		}
		
		/**
		 * Descends depth-first; at the first leaf child of a parent it runs selParentNodes, which
		 * already looks at every sibling, and returns true so the parent's remaining children are
		 * skipped.
		 */
		private boolean checkAllTree(ModTreeNode node) {
		    
		    if(node.getChildCount() != 0) {
	 
		        for(int i = 0; i < node.getChildCount(); i++) {
		    	    ModTreeNode child = (ModTreeNode)node.getChildAt(i);
		    	
		    	    if(checkAllTree(child) == true)
		    	        return false;
		        }
		         
		     return false;
		    }
		    
		    selParentNodes(node);
		     
		    return true;
		    
		}
		
        /**
         * Same walk as checkAllTree, but it recomputes marks instead of checks.
         */
        private boolean checkAllTree2(ModTreeNode node) {
		    
		    if(node.getChildCount() != 0) {
	 
		        for(int i = 0; i < node.getChildCount(); i++) {
		    	    ModTreeNode child = (ModTreeNode)node.getChildAt(i);
		    	
		    	    if(checkAllTree2(child) == true)
		    	        return false;
		        }
		         
		     return false;
		    }
		    
		    markParentNodes(node);
		     
		    return true;
		    
		}

		@Override
		public void mousePressed(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			// A press outside any row gives row -1, for which getPathForRow returns null, so it is
			// ignored.
			int row = getRowForLocation(x, y);
			
			TreePath path = getPathForRow(row);
			if (path != null) {
				ModTreeNode selectNode = (ModTreeNode) path.getLastPathComponent();
				if (SwingUtilities.isLeftMouseButton(e) && selectNode != null) {
					action(selectNode);
					// While filtered, the last element of the stored original path is toggled too,
					// keeping the full tree in step with the copy.
					if (filteredRoot != null) {
						TreeNode[] origPath = (TreeNode[]) selectNode
								.getAttribute("OrigPath");
						ModTreeNode selectNode2 = (ModTreeNode) origPath[origPath.length - 1];
						action(selectNode2);
					}
				}
			}
		}

		public final void keyReleased(KeyEvent keyevent) {
			int i;
			if ((i = keyevent.getKeyCode()) == KeyEvent.VK_SPACE
					|| i == KeyEvent.VK_ENTER) {
				ModTreeNode selectNode = (ModTreeNode)getLastSelectedPathComponent();
				action(selectNode);
				if (filteredRoot != null && selectNode != null) {
					TreeNode[] origPath = (TreeNode[]) selectNode
							.getAttribute("OrigPath");
					ModTreeNode selectNode2 = (ModTreeNode) origPath[origPath.length - 1];
					action(selectNode2);
				}
			}
		}

		@Override
		public void keyPressed(KeyEvent e) {
		}

		@Override
		public void keyTyped(KeyEvent e) {
		}
	}

	/**
	 * Only ever sets checks: if the node and all its siblings are checked, the parent is checked
	 * and the test repeats one level up.
	 */
	private void selParentNodes(ModTreeNode node) {
		boolean allSel = true;
		if (node.getParent() != null) {

			for (int i = 0; i < node.getParent().getChildCount(); i++) {
				ModTreeNode child = (ModTreeNode) node.getParent().getChildAt(i);
				allSel = allSel && child.isSel();
				if (!allSel)
					break;
			}

			if (allSel) {
				ModTreeNode parentNode = (ModTreeNode) node.getParent();
				parentNode.setSel(true);

				selParentNodes(parentNode);
			}
		}
	}

	/**
	 * Always climbs to the root, setting each parent's mark to whether any of its children is
	 * marked or checked, so marks can be cleared as well as set.
	 */
	private void markParentNodes(ModTreeNode node) {
		if (node.getParent() == null)
			return;
		boolean anyoneChildSel = false;
		for (int i = 0; i < node.getParent().getChildCount(); i++) {
			ModTreeNode child = (ModTreeNode) node.getParent().getChildAt(i);
			anyoneChildSel = child.isMark() || child.isSel();
			if (anyoneChildSel)
				break;
		}
		((ModTreeNode) node.getParent()).setMark(anyoneChildSel);
		markParentNodes((ModTreeNode) node.getParent());
	}

	private void clearParentNodes(ModTreeNode mainNode) {
		if (mainNode.getParent() == null)
			return;
		ModTreeNode parentNode = (ModTreeNode) mainNode.getParent();
		parentNode.setSel(false);
		clearParentNodes(parentNode);
	}

	/**
	 * Д.б. вызван из потока диспетчера событий!
	 */
	public void search(String text, boolean conteintSearch) {
		this.conteintSearch = conteintSearch;

		// Blank text restores the full tree and ends filtering.
		if (Utils.isBlankString(text)) {
			cellRenderer.setSearchText(null, conteintSearch, false);
			treeModel.setRoot(treeTopNode);
			filteredRoot = null;
		} else {
			String textLow = text.trim().toLowerCase();

			// The existing copy is pruned further only when the new text is the last text plus one
			// character, for example "ab" then "abc"; otherwise a fresh copy of the full tree is
			// made.
			if (lastSerarchText == null || filteredRoot == null || textLow.length() < 2
					|| !textLow.substring(0, textLow.length() - 1).equals(lastSerarchText)) {
				filteredRoot = copyNode(treeTopNode);
			}

			TreeNodeBuilder builder = new TreeNodeBuilder(textLow);
			filteredRoot = builder.cut((ModTreeNode) filteredRoot.getRoot());

			cellRenderer.setSearchText(text, conteintSearch, false);
			treeModel.setRoot(filteredRoot);
			updateUI();
			// getRowCount grows as rows expand, so this loop reaches rows revealed by earlier
			// expansions.
			for (int i = 0; i < getRowCount(); i++) {
				this.expandRow(i);
			}
			// Walks nodes in pre-order and collapses the subtrees that replaceLastLeafs restored
			// in full.
			ModTreeNode leaf = (ModTreeNode) filteredRoot.getNextNode();
			int count = getRowCount();
			for (int i = 0; i < count; i++) {
				if (leaf != null) {
					ModTreeNode nextLeaf = (ModTreeNode) leaf.getNextNode();
					if (leaf.getAttribute("col") != null) {
						this.collapsePath(new TreePath(leaf.getPath()));
					}
					leaf = nextLeaf;
				}
			}
			lastSerarchText = text;
		}

	}

	/**
	 * Copies text, user object, sel and en deeply; mark and other attributes such as id are not
	 * copied.
	 */
	private ModTreeNode copyNode(ModTreeNode orig) {
		ModTreeNode newOne = new ModTreeNode(orig.getText());
		newOne.setUserObject(orig.getUserObject());
		newOne.setSel(orig.isSel());
		newOne.setEn(orig.isEn());
		newOne.setAttribute("OrigPath", orig.getPath());

		Enumeration enm = orig.children();
		while (enm.hasMoreElements()) {
			ModTreeNode child = (ModTreeNode) enm.nextElement();
			newOne.add(copyNode(child));
		}
		return newOne;
	}

	public class TreeNodeBuilder {
		private String textToMatch;

		public TreeNodeBuilder(String textToMatch) {
			this.textToMatch = textToMatch;
		}

		/**
		 * Removing leaves can turn their parents into new leaves, so passes repeat until one
		 * removes nothing.
		 */
		public ModTreeNode cut(ModTreeNode root) {
			boolean badLeaves = true;
			while (badLeaves) {
				badLeaves = removeBadLeaves(root);
			}
			root = replaceLastLeafs(root);
			return root;
		}

		/**
		 * Stops at once if the root is its own first leaf. The next leaf is read before any
		 * removal. With text "ab", a leaf "Abc" always survives, while "xab" survives only in
		 * contained mode.
		 */
		private boolean removeBadLeaves(ModTreeNode root) {
			boolean badLeaves = false;
			ModTreeNode leaf = (ModTreeNode) root.getFirstLeaf();
			if (leaf.isRoot())
				return false;
			int leafCount = root.getLeafCount();
			for (int i = 0; i < leafCount; i++) {
				ModTreeNode nextLeaf = (ModTreeNode) leaf.getNextLeaf();
				ModTreeNode parent = (ModTreeNode) leaf.getParent();
				if (parent != null) {
					String str = leaf.toString().toLowerCase();
					if ((!conteintSearch && !str.startsWith(textToMatch))
							|| (conteintSearch && str.lastIndexOf(textToMatch) == -1)) {
						if (parent != null)
							parent.remove(leaf);
						badLeaves = true;
					}
				}
				leaf = nextLeaf;
			}
			return badLeaves;
		}

		/**
		 * Each surviving leaf is swapped for a fresh copy of its original node with its whole
		 * original subtree. For example, a matching branch whose children were all cut comes back
		 * complete, flagged "col" so search collapses it. The next node is taken first, so
		 * inserted subtrees are not walked.
		 */
		private ModTreeNode replaceLastLeafs(ModTreeNode root) {
			if (root.getChildCount() > 0) {
				ModTreeNode leaf = (ModTreeNode) root.getFirstChild();
				while (leaf != null) {
					ModTreeNode nextLeaf = (ModTreeNode) leaf.getNextNode();
					ModTreeNode parent = (ModTreeNode) leaf.getParent();
					if (leaf.getChildCount() == 0) {
						TreeNode[] origPath = (TreeNode[]) leaf.getAttribute("OrigPath");
						if (origPath != null && parent != null) {
							int index = parent.getIndex(leaf);
							parent.remove(leaf);
							leaf = copyNode((ModTreeNode) origPath[origPath.length - 1]);
							leaf.setAttribute("col", "col");
							parent.insert(leaf, index);
						}
					}
					leaf = nextLeaf;
				}
			}
			return root;
		}
	}

}
