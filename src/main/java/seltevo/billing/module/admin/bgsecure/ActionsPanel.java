/*
 * Shows every module's actions as a check tree that the user can filter and tick, and converts the
 * ticked set to and from comma-separated "mid_actionID" codes. setData fetches the action list
 * from the server as XML and builds module, group and action nodes under a fixed root. While it
 * does this, an animated loading node is shown. A search field and two radio buttons filter the
 * tree through CheckTree.search. The selected-action getters and setters work only on tree codes,
 * so they depend on loadChilds giving leaves that same key format.
 */
package seltevo.billing.module.admin.bgsecure;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.CheckTree;
import seltevo.billing.module.common.ModTreeNode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionsPanel extends BGPanel
{
    private CheckTree tree;
    /**
     * Fixed root holding one node per module; setData refills it instead of replacing it, so the
     * tree can switch back to it after showing the loading node.
     */
    private ModTreeNode rootNode;
    private BGTextField searchField = new BGTextField();
    private JRadioButton radioStart = new JRadioButton("Начинается", false);
    /**
     * Selected by default, so searches run with this option until the user picks the other button.
     */
    private JRadioButton radioConteint = new JRadioButton("Содержит", true);

    public ActionsPanel()
    {        
        rootNode = new ModTreeNode();
        rootNode.setAttribute("id", "0");
        rootNode.setAttribute("type","1");
        rootNode.setText("Все действия");
        tree = new CheckTree(rootNode);
        jbInit();
    }

    private void jbInit()
    {
        searchField.setPromptText("Поиск( активируется при кол-ве символов > 2 )", true, true);
        final ButtonGroup radioGroup = new ButtonGroup();
        radioGroup.add(radioConteint);
        radioGroup.add(radioStart);
        setLayout(new GridBagLayout());
        add(new JScrollPane(tree), new GridBagConstraints(0, 0, 3, 1, 1, 1, 
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(searchField, new GridBagConstraints(0, 1, 1, 1, 1, 0, 
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(radioStart, new GridBagConstraints(1, 1, 1, 1, 0, 0, 
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(radioConteint, new GridBagConstraints(2, 1, 1, 1, 0, 0, 
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Insertions, removals and attribute changes all rerun the search, so deleting text back
        // below three characters also sends an empty query to the tree.
        searchField.getDocument().addDocumentListener(new DocumentListener() {            
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                search(e.getDocument());
            }

            @Override
            public void insertUpdate(DocumentEvent e)
            {                
                search(e.getDocument());
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                search(e.getDocument());
            }
        });
        
        // Switching mode reruns the search with the field's current text, without the length and
        // prompt checks that search applies.
        final ActionListener radioListener=e->
        {
            tree.search(searchField.getText(), radioConteint.isSelected());
        };
        radioConteint.addActionListener(radioListener);
        radioStart.addActionListener(radioListener);
    }

    private void search(Document doc)
    {
        try {
                String text = doc.getText(0, doc.getLength());
                // Queries shorter than three characters become an empty string, e.g. "ab" is sent
                // as "" while "abc" is sent as is.
                text = text.length() < 3 ? "" : text;
                // The tree is searched only while isNotPromtText reports true.
                if (searchField.isNotPromtText()) { tree.search(text, radioConteint.isSelected()); }
            } catch (BadLocationException ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
    }

    @Override
    public void setData()
    {
        // Clearing first keeps repeated calls from adding the modules twice.
        rootNode.removeAllChildren();

        final ModTreeNode loadTreeNode = new ModTreeNode();
        loadTreeNode.setText("Загрузка");
        tree.setTreeTopNode(loadTreeNode);
        
        // animates the loading node with trailing dots while the actions are fetched
        final Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // The label starts at eight letters and gains a dot every 500 ms; at 16 characters
                // (eight dots) it resets before appending, so it cycles through one to eight dots.
                if (loadTreeNode.getText().length() > 15) { loadTreeNode.setText("Загрузка"); }
                loadTreeNode.setText(loadTreeNode.getText() + ".");
                ((DefaultTreeModel) tree.getModel()).reload();
            }
        }, 0L, 500L);

        try
        {
            // The fetch runs on the calling thread while the timer ticks on its own; a failure is
            // shown in a dialog and whatever was built is still displayed.
            buildActionsTree(getModuleActions());
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
        
        // Placed after the try block, so the animation stops whether or not loading failed.
        timer.cancel();
        tree.setTreeTopNode(rootNode);
        repaintTree();
    }
    
    public void repaintTree()
    {
        tree.revalidate();
        tree.repaint();
        // Expands the root so the module nodes are visible right after loading.
        tree.expandPath(new TreePath(rootNode.getPath()));
        revalidate();
        repaint();
    }

    private void buildActionsTree(org.w3c.dom.Document document) throws Exception
    {
        // The //actions path matches actions elements at any depth; each becomes a module node
        // whose id attribute is the mid used in every action key below it.
        for (Element elem : XMLUtils.selectElements(document, "//actions"))
        {
            final ModTreeNode moduleNode = new ModTreeNode();
            moduleNode.setAttribute("id", "0");
            moduleNode.setText(elem.getAttribute("title"));
            rootNode.add(moduleNode);
            loadChilds(elem.getAttribute("id"), elem, moduleNode);
        }
    }

    private void loadChilds(String mid, Element node, ModTreeNode treeNode) throws Exception
    {
        if (node == null || treeNode == null) { return; }

        // Groups are added before actions and recurse with the same mid, so nested groups at any
        // depth keep their module's prefix.
        for (Element groupNode : XMLUtils.selectElements(node, "group"))
        {
            final ModTreeNode groupTreeNode = new ModTreeNode();
            groupTreeNode.setAttribute("id", "0");
            groupTreeNode.setText(groupNode.getAttribute("title"));
            treeNode.add(groupTreeNode);
            loadChilds(mid, groupNode, groupTreeNode);
        }

        // The set is local to one call, so duplicates are dropped only among siblings of one group
        // or module.
        final Set<String> keySet = new HashSet<>();

        for (Element actionNode : XMLUtils.selectElements(node, "*[name()='action' or name()='service']"))
        {
            String title = actionNode.getAttribute("title");
            // Entries with an empty title get no node.
            if (!Utils.notEmptyString(title)) { continue; }

            // Key is mid, underscore, action id, e.g. module 3 with action 12 gives "3_12"; this
            // is the format setSelectedActions writes and getSelectedActions parses.
            String key = mid + "_" + actionNode.getAttribute("id");
            if (!keySet.add(key)) { continue; }

            final ModTreeNode actionTreeNode = new ModTreeNode();
            actionTreeNode.setAttribute("id", key);
            actionTreeNode.setText(title);
            actionTreeNode.setEn(true);
            treeNode.add(actionTreeNode);
        }
    }

    private org.w3c.dom.Document getModuleActions() throws Exception
    {
        Request request = new Request();
        request.setModule("admin.bgsecure");
        request.setAction("GetAllModuleActions");

        // Fetches the full action list from admin.bgsecure in one request and parses the bytes
        // into a DOM document.
        return XMLUtils.parseDocument(TransferManager.getBytes(request));
    }

    public void setActions(String actions)
    {
        tree.setCodes(actions);
    }

    public void setSelectedActions(List<BGSAction> actions)
    {
        // An empty list clears all ticks by passing an empty code string.
        if (Utils.isEmptyCollection(actions))
        {
            tree.setCodes("");
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (BGSAction action : actions)
        {
            sb.append(action.mid).append("_").append(action.actionID).append(",");
        }
        String result = sb.toString();
        // Drops the comma left after the last entry, e.g. two actions give "3_12,5_7".
        if (result.endsWith(",")) { result = result.substring(0, result.length() - 1); }
        tree.setCodes(result);
    }

    public void setDisabledActions(String actions)
    {
        tree.setDisabledNode(actions);
    }

    /**
     * Raw counterpart of getSelectedActions: returns the tree's code string unparsed.
     */
    public String getActions()
    {
        return tree.getCodes();
    }

    public List<BGSAction> getSelectedActions()
    {
        List<BGSAction> actions = new ArrayList<>();

        String codes = tree.getCodes();
        // A blank code string yields an empty, non-null list.
        if (Utils.isBlankString(codes)) { return actions; }

        for (String actionLine : codes.split(","))
        {
            String[] action = actionLine.split("_");
            // Only the first two underscore-separated parts are used; codes without an underscore
            // are skipped.
            if (action.length > 1)
            {
                String mid = action[0];
                BGSAction bgsAction = new BGSAction();
                bgsAction.mid = mid;
                bgsAction.actionID = action[1];
                actions.add(bgsAction);
            }
        }

        return actions;
    }
}
