/*
 * Edits one limit record (LimitData) in a Swing form. init copies the record's type, period,
 * services, comment, type-specific parameters and time conditions into the controls, and
 * updateLimitData writes the controls back into the same object. The type combo drives a card
 * layout that shows the parameter controls for the chosen type, while a second card layout swaps
 * the condition list for a ConditionEditor. Toolbar buttons on the list open the editor for a new,
 * copied or selected condition. The isNew flag carries the new or copy case until the list card is
 * shown again, and only then is the edited condition appended.
 */
package seltevo.billing.module.services.call;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.FloatTextField;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.tariff.util.Condition;
import seltevo.billing.module.tariff.util.ConditionEditor;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.Utils;

/**
 * Passes itself to setDefaultButtons, so actionPerformed receives the commands of the condition
 * toolbar buttons.
 */
public class LimitEditor
    extends BGPanel
    implements ActionListener
{
    /**
     * Set by the new and copy actions and cleared each time the list card is shown; while true,
     * the show listener appends the editor's condition to the list.
     */
    private boolean isNew = false;
    /**
     * The record being edited, null until init runs, so calling updateLimitData before init throws
     * a NullPointerException.
     */
    private LimitData limitData = null;
    private BGControlPanelListSelect serviceList = new BGControlPanelListSelect();
    private BGControlPanelPeriod periodPanel = new BGControlPanelPeriod();
    private ConditionEditor conditionEditor = new ConditionEditor();
    private BGDialogToolBar dialogToolBar = new BGDialogToolBar();
    private JTabbedPane tabbedPane = new JTabbedPane();
  /**
   * Type 3 amount, stored unchanged as param1.
   */
  private IntTextField amount_time = new IntTextField();
    /**
     * Type 4 amount shown in whole units; param1 holds it multiplied by 100.
     */
    private FloatTextField amount_money = new FloatTextField();
    /**
     * Phone for types 1 and 5, stored as param2 for both.
     */
    private JTextField phone = new JTextField();
    private JTextArea comment = new JTextArea();
    private JList<Condition> conditionList = new JList<Condition>();
  /**
   * Index i holds type i + 1; init and updateLimitData both rely on that offset.
   */
  private JComboBox<ComboBoxItem> typeCombo = new JComboBox<ComboBoxItem>();
    /**
     * Like allow1, allow2 and enter, these combos are saved as their selected index (0 or 1) in a
     * param string, so reordering their items changes what is saved and how saved records load.
     */
    private JComboBox<ComboBoxItem> for_time1 = new JComboBox<ComboBoxItem>();
    private JComboBox<ComboBoxItem> for_time2 = new JComboBox<ComboBoxItem>();
    private JComboBox<ComboBoxItem> allow1 = new JComboBox<ComboBoxItem>();
    private JComboBox<ComboBoxItem> allow2 = new JComboBox<ComboBoxItem>();
    private JComboBox<ComboBoxItem> enter = new JComboBox<ComboBoxItem>();
    /**
     * Cards named "1" to "4" hold the parameter groups; type 5 reuses card "1".
     */
    private CardLayout typeCardLayout = new CardLayout();
    /**
     * Switches between the "list" card (toolbar and condition list) and the "editor" card
     * (ConditionEditor).
     */
    private CardLayout criteriaCardLayout = new CardLayout();
    private JPanel typePanel = new JPanel(typeCardLayout);
    private JPanel criteriaPanel = new JPanel(criteriaCardLayout);
    private JPanel conditionListPanel = new JPanel(new GridBagLayout());

    public LimitEditor()
    {
        try
        {
            // The layout is built before the items below are added, so the item listener from
            // jbInit is already in place; adding the first item to an empty JComboBox selects it
            // and fires a SELECTED event, which shows card "1".
            jbInit();
        }
        catch (Exception ex)
        {
            // A layout error is shown in a dialog, and construction continues with whatever was
            // built.
            ClientUtils.showErrorMessageDialog(ex);
        }
        typeCombo.addItem(new ComboBoxItem("1", "По телефонам доступа"));
        typeCombo.addItem(new ComboBoxItem("2", "По времени доступа"));
        typeCombo.addItem(new ComboBoxItem("3", "По наработке (ед. услуг)"));
        typeCombo.addItem(new ComboBoxItem("4", "По наработке (деньги)"));
        typeCombo.addItem(new ComboBoxItem("5", "По телефону клиента"));
        // Later code casts the list model to DefaultListModel, so any model set here or elsewhere
        // must be of that type.
        DefaultListModel<Condition> model = new DefaultListModel<Condition>();
        conditionList.setModel(model);
        dialogToolBar.setDefaultButtons(this);
        dialogToolBar.setToolBar(new String[]
            {
                "newItem", "copyItem", "editItem", "deleteItem"
            });
        for_time1.addItem(new ComboBoxItem("0", "за месяц"));
        for_time1.addItem(new ComboBoxItem("1", "за день"));
        for_time2.addItem(new ComboBoxItem("0", "за месяц"));
        for_time2.addItem(new ComboBoxItem("1", "за день"));
        enter.addItem(new ComboBoxItem("0", "вход"));
        enter.addItem(new ComboBoxItem("1", "работа"));
        allow1.addItem(new ComboBoxItem("0", "разрешить"));
        allow1.addItem(new ComboBoxItem("1", "запретить"));
        allow2.addItem(new ComboBoxItem("0", "разрешить"));
        allow2.addItem(new ComboBoxItem("1", "запретить"));
        // Fires when CardLayout makes the list card visible again after the editor card was shown.
        conditionListPanel.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentShown(ComponentEvent e)
            {
                // Only new and copy set isNew; an edit hands the selected Condition to the editor
                // directly, so nothing is appended then.
                if (isNew)
                {
                    Condition condition = conditionEditor.getData();
                    // A condition the editor returns as empty is not appended.
                    if (!condition.isEmpty())
                    {
                        fl = true;
                        DefaultListModel<Condition> model = (DefaultListModel<Condition>)conditionList.getModel();
                        model.addElement(condition);
                        fl = false;
                    }
                }
                // Reset on every show, so a later return from an edit appends nothing.
                isNew = false;
            }
        });
    }

    private void jbInit() throws Exception
    {
        // In the main grid, column 0 stacks the type selector (row 0), the period (row 1) and the
        // services (row 2). Column 1 holds the parameter card panel in row 0 and the tabbed pane
        // across rows 1 and 2. The tabbed pane alone has weight 1.0 in both directions, so it
        // takes the extra space.
        JPanel typeGroup = new JPanel(new GridBagLayout());
        JPanel phoneGroup = new JPanel(new GridBagLayout());
        JPanel actionGroup = new JPanel(new GridBagLayout());
        JPanel commentGroup = new JPanel(new GridBagLayout());
        JPanel timeGroup = new JPanel(new GridBagLayout());
        JPanel moneyGroup = new JPanel(new GridBagLayout());
        
        this.setLayout(new GridBagLayout());
        actionGroup.setBorder(new BGTitleBorder(" Ограничение "));
        amount_time.setHorizontalAlignment(SwingConstants.CENTER);
        amount_time.setText("0");
        amount_money.setText("0");
        amount_money.setHorizontalAlignment(SwingConstants.CENTER);

        dialogToolBar.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
        dialogToolBar.setFloatable(false);
        phoneGroup.setBorder(new BGTitleBorder(" Ограничение "));
        timeGroup.setBorder(new BGTitleBorder(" Ограничение "));
        moneyGroup.setBorder(new BGTitleBorder(" Ограничение "));
        phone.setMinimumSize(new Dimension(77, 24));
        phone.setPreferredSize(new Dimension(77, 24));
        phone.setColumns(7);
        phone.setHorizontalAlignment(SwingConstants.CENTER);
        serviceList.setTitledBorder1(new BGTitleBorder(" Услуги "));
        typeGroup.setBorder(new BGTitleBorder(" Тип "));
        typeCombo.addItemListener(e -> jComboBox1_itemStateChanged(e));
        // Card names must match String.valueOf(type) in jComboBox1_itemStateChanged: the phone
        // group is "1", the action group "2", time "3" and money "4".
        typePanel.add(phoneGroup, "1");
        this.add(periodPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        typePanel.add(actionGroup, "2");
        actionGroup.add(enter, new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        actionGroup.add(new JLabel("действие"), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 10, 5, 5), 0, 0));
        actionGroup.add(allow2, new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        typePanel.add(timeGroup, "3");
        typePanel.add(moneyGroup, "4");
        phoneGroup.add(allow1, new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        phoneGroup.add(new JLabel("телефон"), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.BOTH, new Insets(0, 10, 5, 5), 0, 0));
        phoneGroup.add(phone, new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        // In the money and time groups the first label is column 0, the amount column 1, the
        // second label column 3 and the period combo column 4; nothing is placed in column 2.
        moneyGroup.add(amount_money, new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        moneyGroup.add(new JLabel("сумма"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        moneyGroup.add(for_time2, new GridBagConstraints(4, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        moneyGroup.add(new JLabel(" за "), new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        this.add(typeGroup, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        typeGroup.add(typeCombo, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        this.add(serviceList, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(tabbedPane, new GridBagConstraints(1, 1, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        tabbedPane.add(criteriaPanel, " Временные критерии ");
        tabbedPane.add(commentGroup, " Комментарий ");
        this.add(typePanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        timeGroup.add(amount_time, new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        timeGroup.add(new JLabel("ед. услуги"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        timeGroup.add(for_time1, new GridBagConstraints(4, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        timeGroup.add(new JLabel(" за "), new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        JScrollPane commentScroll = new JScrollPane();
        JScrollPane conditionScroll = new JScrollPane();
        commentGroup.add(commentScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        commentScroll.setViewportView(comment);
        // These names are the ones passed to criteriaCardLayout.show in actionPerformed and
        // setDocument.
        criteriaPanel.add(conditionListPanel, "list");
        criteriaPanel.add(conditionEditor, "editor");
        conditionListPanel.add(dialogToolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        conditionListPanel.add(conditionScroll, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        conditionScroll.getViewport().add(conditionList, null);
    }

    /**
     * Every parameter control is first reset to its default, so fields that the record's type does
     * not use never keep values from a record edited earlier. It then either prepares a blank form
     * for a new record or loads the stored one.
     */
    public void init(LimitData limitData, Element services)
    {
        this.limitData = limitData;
        // Fills the service list from the given element before any selections are reset or applied
        // below.
        ClientUtils.buildList(serviceList, services);
        tabbedPane.setSelectedIndex(0);
        phone.setText("");
        amount_money.setText("0");
        amount_time.setText("0");
        allow1.setSelectedIndex(0);
        allow2.setSelectedIndex(0);
        for_time1.setSelectedIndex(0);
        for_time2.setSelectedIndex(0);
        enter.setSelectedIndex(0);
        if (limitData.isNew())
        {
            // A new record starts as type 1 with the type still changeable; existing records keep
            // their type because the combo is disabled below.
            typeCombo.setSelectedIndex(0);
            typeCombo.setEnabled(true);
            periodPanel.setDateString1(limitData.getDate1());
            periodPanel.setDateString2(limitData.getDate2());
            comment.setText("");
            ((DefaultListModel)conditionList.getModel()).removeAllElements();
            ListModel<BGUListItem> listModel = serviceList.getList().getModel();
            for (int i = 0; i < listModel.getSize(); i++)
            {
                BGUListItem item = listModel.getElementAt(i);
                item.setSelected(false);
            }
        }
        else
        {
            // Type t maps to combo index t - 1; when the index changes, the item listener also
            // switches the parameter card.
            typeCombo.setSelectedIndex(limitData.getType() - 1);
            typeCombo.setEnabled(false);
            periodPanel.setDateString1(limitData.getDate1());
            periodPanel.setDateString2(limitData.getDate2());
            comment.setText(limitData.getComment());
            if (limitData.getType() == 1)
            {
                // The param is parsed with 0 as the fallback argument, and the result picks the
                // item index.
                int index = Utils.parseInt(limitData.getParam1(), 0);
                allow1.setSelectedIndex(index);
                phone.setText(limitData.getParam2());
            }
            else if (limitData.getType() == 2)
            {
                int index = Utils.parseInt(limitData.getParam1(), 0);
                allow2.setSelectedIndex(index);
                enter.setSelectedIndex(Utils.parseInt(limitData.getParam2(), 0));
            }
            else if (limitData.getType() == 3)
            {
                amount_time.setText(limitData.getParam1());
                int index = Utils.parseInt(limitData.getParam2(), 0);
                for_time1.setSelectedIndex(index);
            }
            else if (limitData.getType() == 4)
            {
                // param1 holds the amount times 100: a stored "1250" is shown as 12.5.
                amount_money.setText(String.valueOf(Utils.parseFloat(limitData.getParam1(), 0F) / 100F));
                int index = Utils.parseInt(limitData.getParam2(), 0);
                for_time2.setSelectedIndex(index);
            }
            else if (limitData.getType() == 5)
            {
                int index = Utils.parseInt(limitData.getParam1(), 0);
                allow1.setSelectedIndex(index);
                phone.setText(limitData.getParam2());
            }
            
            // Conditions are separated by '-' and each is four '_'-separated integers, so
            // "1_2_3_4-5_6_7_8" gives two Conditions. An empty string gives an empty list; a range
            // with fewer than four parts or a non-integer part makes nextToken or parseInt throw.
            StringTokenizer timeRanges = new StringTokenizer(limitData.getTimeCondition(), "-");
            DefaultListModel<Condition> model = new DefaultListModel<Condition>();
            while (timeRanges.hasMoreElements())
            {
                StringTokenizer rangeValues = new StringTokenizer(timeRanges.nextToken().toString(), "_");
                int[] values = new int[4];
                values[0] = Integer.parseInt(rangeValues.nextToken());
                values[1] = Integer.parseInt(rangeValues.nextToken());
                values[2] = Integer.parseInt(rangeValues.nextToken());
                values[3] = Integer.parseInt(rangeValues.nextToken());
                model.addElement(new Condition(values));
            }
            // A fresh model replaces the old one, so no conditions from an earlier record remain.
            conditionList.setModel(model);
            ListModel<BGUListItem> listModel = serviceList.getListModel();
            for (int i = 0; i < listModel.getSize(); i++)
            {
                // Everything is deselected first, so only the services named in the record end up
                // selected.
                listModel.getElementAt(i).setSelected(false);
            }
            // Services are a comma-separated id list. Each id is trimmed and compared with every
            // item's "id" attribute; ids with no matching item are ignored, and a repeated id
            // selects the same item again.
            StringTokenizer serviceTokens = new StringTokenizer(limitData.getServices(), ",");
            while (serviceTokens.hasMoreTokens())
            {
                String sid = serviceTokens.nextToken().trim();
                for (int i = 0; i < listModel.getSize(); i++)
                {
                    BGUListItem item = listModel.getElementAt(i);
                    String id = (String)item.getAttribute("id");
                    if (id != null && sid.equals(id))
                    {
                        item.setSelected(true);
                    }
                }
            }
        }
    }

    public LimitData getLimitData()
    {
        return limitData;
    }

    @Override
    public void setDocument(Document doc)
    {
        // Gives the condition list a new empty DefaultListModel and returns to the list card, so
        // any open editor card is hidden.
        DefaultListModel<Condition> model = new DefaultListModel<Condition>();
        fl = true;
        conditionList.setModel(model);
        fl = false;
        criteriaCardLayout.show(criteriaPanel, "list");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The commands are the toolbar button names set in the constructor.
        String actionCommand = e.getActionCommand();
        Request request = new Request();
        request.setModule("tariff");
        
        if ("newItem".equals(actionCommand))
        {
            // The editor gets an empty Condition; the result is appended only when the list card
            // shows again.
            isNew = true;
            Condition condition = new Condition();
            conditionEditor.setData(condition);
            criteriaCardLayout.show(criteriaPanel, "editor");
        }
        else if ("copyItem".equals(actionCommand))
        {
            if (conditionList.isSelectionEmpty())
            {
                ClientUtils.showErrorMessageDialog("Выберите условие для копирования!");
                return;
            }
            isNew = true;
            Condition condition = conditionList.getSelectedValue();
            // Copy hands the editor a clone, so the selected entry is left as it was and the copy
            // is added as a separate element.
            conditionEditor.setData((Condition)condition.clone());
            criteriaCardLayout.show(criteriaPanel, "editor");
        }
        else if ("editItem".equals(actionCommand))
        {
            if (conditionList.isSelectionEmpty())
            {
                ClientUtils.showErrorMessageDialog("Выберите условие для редактирования!");
                return;
            }
            Condition condition = conditionList.getSelectedValue();
            // Edit hands over the selected instance itself and leaves isNew false, so nothing is
            // appended when the list returns.
            conditionEditor.setData(condition);
            criteriaCardLayout.show(criteriaPanel, "editor");
        }
        else if ("deleteItem".equals(actionCommand))
        {
            if (conditionList.isSelectionEmpty())
            {
                ClientUtils.showErrorMessageDialog("Выберите условие для удаления!");
                return;
            }
            // Nothing is removed unless the deletion is confirmed.
            if (!ClientUtils.confirmDelete("выбранное условие"))
            {
                return;
            }
            DefaultListModel<Condition> model = (DefaultListModel<Condition>)conditionList.getModel();
            // The selected index is valid here because an empty selection returned above.
            model.removeElementAt(conditionList.getSelectedIndex());
        }
    }

    /**
     * Writes every control back into the record set by init. Only the branch for the selected type
     * sets param1 and param2, using that type's controls.
     */
    public void updateLimitData()
    {
        limitData.setType(typeCombo.getSelectedIndex() + 1);
        limitData.setDate1(periodPanel.getDateString1());
        limitData.setDate2(periodPanel.getDateString2());
        limitData.setServices(serviceList.getListValues());
        // The comment is trimmed, while the phone text below is stored exactly as typed.
        limitData.setComment(comment.getText().trim());
        if (limitData.getType() == 1)
        {
            limitData.setParam1(String.valueOf(allow1.getSelectedIndex()));
            limitData.setParam2(phone.getText());
        }
        else if (limitData.getType() == 2)
        {
            limitData.setParam1(String.valueOf(allow2.getSelectedIndex()));
            limitData.setParam2(String.valueOf(enter.getSelectedIndex()));
        }
        else if (limitData.getType() == 3)
        {
            limitData.setParam1(amount_time.getText());
            limitData.setParam2(String.valueOf(for_time1.getSelectedIndex()));
        }
        else if (limitData.getType() == 4)
        {
            // Reverses init's division: "12.5" becomes 1250.0 and is stored as "1250.0";
            // unparsable text passes the fallback 0 into the product.
            limitData.setParam1(String.valueOf(Utils.parseFloat(amount_money.getText(), 0F) * 100F));
            limitData.setParam2(String.valueOf(for_time2.getSelectedIndex()));
        }
        else if (limitData.getType() == 5)
        {
            limitData.setParam1(String.valueOf(allow1.getSelectedIndex()));
            limitData.setParam2(phone.getText());
        }
        
        // Builds the format that init parses: each condition's values joined with '_' and
        // conditions joined with '-'. So {1,2,3,4} and {5,6,7,8} give "1_2_3_4-5_6_7_8", and an
        // empty list gives "".
        ListModel<Condition> model = conditionList.getModel();
        StringBuffer timeCondition = new StringBuffer();
        for (int i = 0; i < model.getSize(); i++)
        {
            Condition condition = model.getElementAt(i);
            int[] values = condition.getValues();
            StringBuffer buf = new StringBuffer();
            for (int j = 0; j < values.length; j++)
            {
                buf.append(values[j]);
                if (j < values.length - 1)
                    buf.append('_');
            }
            // The separator goes only before the second and later conditions, so the string has no
            // leading or trailing '-'.
            if (timeCondition.length() > 0)
                timeCondition.append('-');
            timeCondition.append(buf);
        }
        limitData.setTimeCondition(timeCondition.toString());
    }

    /**
     * JComboBox fires DESELECTED for the old item as well as SELECTED for the new one; only
     * SELECTED switches the card.
     */
    private void jComboBox1_itemStateChanged(ItemEvent e)
    {
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
            // The index + 1 is the card name, so selecting index 2 shows card "3".
            // Type 5 uses the same phone and allow fields as type 1, so it shows card "1".
            int type = typeCombo.getSelectedIndex() + 1;
            typeCardLayout.show(typePanel, String.valueOf(type == 5 ? 1 : type));
        }
    }
}
