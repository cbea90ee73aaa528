/*
 * A modal dialog that lists the contracts open in the main frame's tabbed pane in a
 * BGControlPanelListSelect, leaving out the one whose id equals withoutContract. The user ticks
 * entries and closes the dialog with Ok, Cancel or Close, and that action command becomes result.
 * Pressing Ctrl+O in the list appends contract ids parsed from the clipboard text. Once the dialog
 * is hidden, getId, getSingleId and getSelected read the ticked items from the list model in model
 * order.
 */
package ru.seltevo.common.client;

import seltevo.billing.module.common.BGControlPanelListSelect;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractIdTitleComment;
import ru.seltevo.common.Utils;

/**
 * Диалог выбора договора.
 */
public class DialogContractSelect extends BGDialog implements ActionListener
{
    private BGControlPanelListSelect selectPanel;
    // договор, который исключается из списка
    private int withoutContract = -1;

    public DialogContractSelect()
    {
        // Both shorter constructors pass -1 as the excluded contract id.
        this(false, false, -1);
    }

    public DialogContractSelect(boolean singleSelect)
    {
        this(false, singleSelect, -1);
    }

    /**
     * @param okCancel Кнопки Ok и Cancel, Иначе Close.
     * @param singleSelect Выбор договора.
     */
    public DialogContractSelect(boolean okCancel, boolean singleSelect, int withoutContract)
    {
        this.withoutContract = withoutContract;
        setModal(true);
        setTitle(singleSelect ? " Выбор договора " : " Выбор договоров ");
        // jbInit must run before setData, because setData fills the model of the selectPanel that
        // jbInit creates.
        jbInit(singleSelect, okCancel);
        pack();
        moveWindowToCenterScreen();
        setData();
    }

    protected void jbInit(boolean singleSelect, boolean okCancel)
    {
        selectPanel = new BGControlPanelListSelect(singleSelect);
        selectPanel.setBorder(new BGTitleBorder(singleSelect ? " Договор " : " Договоры "));
        selectPanel.setPreferredSize(new Dimension(800, 200));

        JComponent ctrlPanel;
        if(okCancel)
        {
            BGButtonPanelOkCancel panel = new BGButtonPanelOkCancel();
            panel.addActionListener(this);
            ctrlPanel = panel;
        }
        else
        {
            BGButtonPanel panel = new BGButtonPanel(BGButtonPanel.GLUE, BGButtonPanel.CLOSE);
            panel.addActionListener(this);
            ctrlPanel = panel;
        }

        setLayout(new GridBagLayout());
        add(selectPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                                GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        // gridy 2 leaves row 1 empty. GridBagLayout gives an empty row no height, so the buttons
        // sit directly under the list.
        add(ctrlPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                              GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

        JList<BGUListItem> list = selectPanel.getList();
        // вставка номеров договоров из буфера обмена
        list.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent event)
            {
                final int onmask = KeyEvent.CTRL_DOWN_MASK;
                final int offmask = KeyEvent.SHIFT_DOWN_MASK;

                // Fires on Ctrl+O only while Shift is up; the offmask bit must be clear for the
                // masked value to equal onmask.
                if((event.getModifiersEx() & (onmask | offmask)) == onmask &&
                   event.getKeyCode() == KeyEvent.VK_O)
                {
                    try
                    {
                        String data = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
                        // The clipboard text is split on commas, semicolons or newlines, together
                        // with the whitespace around them. For example, "12, 7;0" gives 12, 7 and
                        // 0, and the 0 is skipped below because only positive ids are kept.
                        for(String s : Utils.toList(data, "\\s*[,;\n]\\s*"))
                        {
                            int id = Utils.parseInt(s, 0);
                            if(id <= 0)
                                continue;
                            // The title becomes the parsed number rather than the raw text.
                            s = String.valueOf(Utils.parseInt(s, 0));
                            BGUListItem item = new BGUListItem(id, s);
                            // Pasted items are appended without any duplicate check. Their title
                            // is only the id, and they have no comment attribute.
                            selectPanel.getListModel().addElement(item);
                        }
                        // The event is consumed only after a successful paste. If an exception
                        // occurs, the key event is left unconsumed.
                        event.consume();
                    }
                    catch(Exception ex)
                    {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            }
        });
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        String cmd = actionEvent.getActionCommand();
        if("help".equals(cmd))
        {
            // Help leaves the dialog open.
            openHelp(getClass().getName());
        }
        else
        {
            // Any other command, such as ok, cancel or close, is stored and the dialog is only
            // hidden, not disposed, so the selection getters still work afterwards.
            result = cmd;
            setVisible(false);
        }
    }

    @Override
    public void setData()
    {
        for(ContractIdTitleComment contract : BGClientBase.getFrame().getTabbedPane().getContracts())
        {
            if(withoutContract != contract.getId())
            {
                BGUListItem item = new BGUListItem(contract.getId(), contract.getTitle());
                item.setAttribute("comment", contract.getComment());
                selectPanel.getListModel().addElement(item);
            }
        }
    }

    public List<BGUListItem> getId()
    {
        List<BGUListItem> idList = new ArrayList<>();

        DefaultListModel<BGUListItem> model = selectPanel.getListModel();
        for(int i = 0; i < model.getSize(); i++)
        {
            // For this model type the check only filters out null entries.
            if(model.getElementAt(i)instanceof BGUListItem)
            {
                BGUListItem item = (model.getElementAt(i));
                if(item.isSelected())
                    idList.add(item);
            }
        }

        return idList;
    }

    public String getSingleId()
    {
        String result = null;
        List<BGUListItem> idList = getId();
        // Returns the first ticked item in list order, or null when nothing is ticked.
        if(idList.size() > 0) result = idList.get(0).getIdStr();
        return result;
    }

    public String[] getSelected()
    {
        StringBuilder conTitle = new StringBuilder();
        StringBuilder listId = new StringBuilder();

        for(BGUListItem item : getId())
        {
            int cid = item.getId();
            String title = item.toString();
            // Items with id 0 or below, or with a null title, are left out of both strings. For
            // example, ticked items 5 "A" and 9 "B" give {"5,9", "A, B"}. With nothing ticked,
            // both strings are empty.
            if(cid > 0 && title != null)
            {
                if(conTitle.length() > 0)
                    conTitle.append(", ");
                conTitle.append(title);
                if(listId.length() > 0)
                    listId.append(",");
                listId.append(cid);
            }
        }
        return new String[]{listId.toString(), conTitle.toString()};
    }

    public BGControlPanelListSelect getSelectPanel()
    {
        return selectPanel;
    }
}
