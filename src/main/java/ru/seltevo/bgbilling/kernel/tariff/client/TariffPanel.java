/*
 * Provides the tariff plan editor tab: a filter column (title mask, "used" flag, modules, contract
 * labels), a paged table of tariff plans, and a second tab with global tariff variables. Every
 * filter change resets paging and reloads through trySetData, and setData sends a ListTariffPlans
 * request with the current filters and fills the table model from the XML reply. New, copy, edit
 * and delete are passed by action name to a TariffPanelEditor form. When the editor reports unsent
 * tariff tree changes, a TabListener on the main frame's tabbed pane asks the user when this tab
 * loses focus, and onClosing asks when the tab is closed.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlanData;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.table.BGTableModel;

public class TariffPanel 
    extends BGTabPanel
{   

    /**
     * Card name of the plan list inside rightPanel; showTariffTable switches rightPanel's
     * CardLayout back to this card.
     */
    private static final String TARIFF_LIST = "list";

    public final static String TAB_ID = "newTariffPlanEditor";

    private JTabbedPane tabbedPane = new JTabbedPane();
    
    /**
     * jbInit assigns a new combo box with the filter items to this field, and that combo is the
     * one placed in the filter panel.
     */
    JComboBox<ComboBoxItem> usedFilterComboBox = new JComboBox<ComboBoxItem>();

    private JButton copyTariff = new JButton(ClientUtils.getIcon("copy"));
    
    private BGTextField titleText = new BGTextField();
    
    /**
     * Paging control whose state goes out with each ListTariffPlans request and is updated from
     * the reply by setPageInfo.
     */
    private BGControlPanelPages pages = new BGControlPanelPages();
    /**
     * Module multi-select whose values are sent as moduleId; while its list is empty, setData
     * fetches the module list.
     */
    private BGControlPanelListSelect tariffModuleList = new BGControlPanelListSelect();

    private CardLayout rightPanelLayout = new CardLayout();
    private JPanel rightPanel = new JPanel(rightPanelLayout);

    private JLabel countLabel = new JLabel();

    TariffPlanModel tariffModel = new TariffPlanModel();
    BGUTable tariffTable = new BGUTable(tariffModel);

    /**
     * Provides filterLabelTree, whose selected ids filter the plans by contract label.
     */
    TariffLabelPanel labelPanel;

    TariffPanelEditor tariffPanelEditor;
    
    
    /**
     * jbInit runs before trySetData, so the table, filters and editor exist before the first load;
     * an exception from jbInit is only shown in a dialog and construction continues.
     */
    public TariffPanel()
    {
        super(TAB_ID, "Редактор тарифных планов");
        this.module = "tariff";
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
        trySetData();
        this.copyTariff.setMargin(new Insets(2, 2, 2, 2));
        this.copyTariff.addActionListener(e->{copyItem();});

        // the listener holds the panel only weakly and removes itself once the panel is gone
        BGClientBase.getFrame().getTabbedPane().addChangeListener(new TabListener(this));
    }
    
    static class TabListener
        implements ChangeListener
    {
        private WeakReference<TariffPanel> ref;
        /**
         * True while this panel is the selected tab, so the prompt fires only when focus moves
         * away from this tab, not on every switch between other tabs.
         */
        private boolean selected;

        public TabListener(TariffPanel panel)
        {
            this.ref = new WeakReference<TariffPanel>(panel);
        }

        @Override
        public void stateChanged(ChangeEvent e)
        {
            // Runs the check later on the event dispatch thread, after the current change event
            // has been handled, rather than inside the listener call.
            SwingUtilities.invokeLater(()->{stateChanged();});
        }

        public void stateChanged()
        {
            TariffPanel panel = ref.get();
            if( panel == null )
            {
                BGClientBase.getFrame().getTabbedPane().removeChangeListener( this );
                return;
            }

            int index = BGClientBase.getFrame().getTabbedPane().indexOfComponent( panel );
            // The panel is treated as closed only when it is neither a component of the tabbed
            // pane nor in its tab list; the listener then unregisters itself.
            if( index < 0 && !BGClientBase.getFrame().getTabbedPane().getTabList().contains( panel ) )
            {
                BGClientBase.getFrame().getTabbedPane().removeChangeListener( this );
                return;
            }
            if( index == BGClientBase.getFrame().getTabbedPane().getSelectedIndex() )
            {
                selected = true;
            }
            else if( selected )
            {
                selected = false;

                // Nothing to ask about unless the editor holds changes that the server
                // applications have not been notified of.
                if( !panel.tariffPanelEditor.isNeedFlush() )
                    return;

                int result = JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Тарифное дерево было изменено. "
                    + "Оповестить серверные приложения об изменениях?", "Предупреждение", JOptionPane.YES_NO_CANCEL_OPTION );

                switch( result )
                {
                    case JOptionPane.YES_OPTION:
                    {
                        panel.tariffPanelEditor.flush.perform();

                        return;
                    }
                    case JOptionPane.NO_OPTION:
                    {
                        return;
                    }
                    default:
                    {
                        // Cancel or closing the dialog reselects this panel's tab; that selection
                        // fires a new change event, which finds index equal to the selected index
                        // and sets selected back to true.
                        BGClientBase.getFrame().getTabbedPane().setSelectedIndex( index );
                    }
                }
            }
        }
    }

    /**
     * Returns true in every branch, so closing is never cancelled; the prompt appears only while
     * the editor form is showing and has unflushed changes, and Yes flushes before the tab closes.
     */
    @Override
    public boolean onClosing()
    {
        // при закрытии вкладки предлагаем оповестить серверные приложения о несохранённых изменениях тарифного дерева
        if ((tariffPanelEditor.isShowing()) && tariffPanelEditor.isNeedFlush())
        {
            int result = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Тарифное дерево было изменено. Оповестить серверные приложения об изменениях?", "Предупреждение", JOptionPane.YES_NO_OPTION);

            switch (result)
            {
                case JOptionPane.YES_OPTION:
                {
                    tariffPanelEditor.flush.perform();

                    return true;
                }
                // No falls through to default and also allows closing without notifying.
                case JOptionPane.NO_OPTION:
                {
                    
                }
                default:
                    return true;
            }

        }

        return true;
    }
    
    private void jbInit()
        throws Exception
    {
        init = false;
        labelPanel = new TariffLabelPanel(this);
        // not interested in a tariff plan, but the full list
        labelPanel.setLabelTreeData();

        // Each item carries the number sent as showUsed; JComboBox selects the first item by
        // default, so the first load sends "2", and choosing the second item sends "1".
        ComboBoxItem[] items = new ComboBoxItem[] {
            new ComboBoxItem(2, "не учитывать"),
            new ComboBoxItem(1, "установлен"),
            new ComboBoxItem(0, "не установлен")};

        // The instance initializer of this anonymous subclass registers the listener, so any
        // selection resets paging and reloads the list.
        usedFilterComboBox = new JComboBox<ComboBoxItem>(items)
        {
            {
                addActionListener(event -> {
                    initPages();
                    trySetData();
                });
            }            
        };

        rightPanel.add(getTariffListPanel(), TARIFF_LIST);

        tariffPanelEditor = new TariffPanelEditor(this);
        
        BGEditor editor = new BGEditor("table");
        
        // The filter column and the list card share a horizontal split registered under "table",
        // the same form name passed to the BGEditor constructor.
        editor.addForm( new BGSplitPaneNoBorder(BGSplitPaneNoBorder.HORIZONTAL_SPLIT, getFilterPanel(), rightPanel, 400L),  "table");        
        editor.addForm(tariffPanelEditor);

        // The lambda fetches TariffService from getContext() each time it is called, not once when
        // the panel is built.
        TariffVarsPanel tariffVarsPanel = new TariffVarsPanel( getKernelContext(), () ->
            getContext().getPort( TariffService.class ) );

        tabbedPane.add( editor, "Тарифы" );
        tabbedPane.add( tariffVarsPanel, "Переменные (глобальные)" );

        // Global variables are reloaded every time the second tab (index 1) is selected, not just
        // the first time.
        tabbedPane.addChangeListener( e ->
        {
            if( tabbedPane.getSelectedIndex() == 1 )
            {
                tariffVarsPanel.loadTariffVars();
            }
        } );

        setLayout( new GridBagLayout() );

        add( tabbedPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }

    private JPanel getTariffListPanel()
    {
        tariffTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        tariffTable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent event )
            {
                // A double left click opens the selected plan in the editor, but only while the
                // table is enabled.
                if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 2 && tariffTable.isEnabled() )
                {
                    tariffPanelEditor.performAction("edit");
                }
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder( " Тарифные планы " ));

        // Row 0 holds the copy button, record count and paging control; row 1 is the table
        // spanning all three columns and taking the spare space.
        panel.add(copyTariff, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, 0, new Insets(0, 3, 5, 3), 0, 0));
        panel.add(countLabel, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.EAST, 0, new Insets(0, 5, 5, 15), 0, 0));
        panel.add(pages, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.EAST, 0, new Insets(0, 3, 5, 3), 0, 0));
        panel.add(new JScrollPane(tariffTable), new GridBagConstraints(0, 1, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0));
        
        return panel;
    }
    
    private JPanel getFilterPanel()
    {        
        // Enter starts a new search from the first page with the current title mask.
        titleText.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent event)
            {
                if (event.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    initPages();
                    trySetData();
                }
                else
                    super.keyTyped(event);
                
            }
        });

        // Paging is initialised before the listener below is attached.
        initPages();
        pages.addPropertyChangeListener(e -> {
            String propertyName = e.getPropertyName();
            // Property names starting with "to" reload without calling initPages, so the page the
            // control moved to is kept.
            if (propertyName != null && (propertyName.startsWith("to")))
            {
                trySetData();
            }
        });

        Dimension dimension = new Dimension(100, 200);
        tariffModuleList.setMinimumSize(dimension);
        tariffModuleList.setPreferredSize(dimension);

        // Module selection changes reload only while the list is enabled.
        tariffModuleList.addPropertyChangeListener( e -> {
            if ("itemChange".equals(e.getPropertyName()) && tariffModuleList.isEnabled())
            {
                initPages();
                trySetData();
            }
        });

        // Row counter: the title label goes in row 0, the text field in row 1, the used label and
        // combo share row 2, the modules label and list take rows 3 and 4, and the label panel
        // takes row 5 with all the spare height.
        int y = 0;
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder(" Фильтр "));

        panel.add(new JLabel("Название тарифа:"), new GridBagConstraints(0, y++, 2, 1, 0, 0, GridBagConstraints.WEST, 0, new Insets(0, 3, 3, 3), 0, 0));
        panel.add(titleText, new GridBagConstraints(0, y++, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 5, 3), 0, 0));

        panel.add(new JLabel("Флаг \"используется\":"), new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, 0, new Insets(0, 3, 5, 3), 0, 0));
        panel.add(usedFilterComboBox, new GridBagConstraints(1, y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 3), 0, 0));

        panel.add(new JLabel("Модули:"), new GridBagConstraints(0, y++, 2, 1, 0, 0, GridBagConstraints.WEST, 0, new Insets(0, 3, 3, 3), 0, 0));

        panel.add(tariffModuleList, new GridBagConstraints(0, y++, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

        panel.add(labelPanel, new GridBagConstraints(0, y++, 2, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0));

        return panel;
    }


    /**
     * Sends one request for the filtered page of plans and, if the module list is still empty, a
     * second one for the modules, then always shows the list card.
     */
    @Override
    public void setData()
        throws Exception
    {
        Request request = new Request();
        request.setModule(module);
        request.setAction("ListTariffPlans");
        request.setPage(pages);
        // Sends the number stored in the selected ComboBoxItem as text, for example "0" for the
        // third item.
        request.setAttribute("showUsed", ((ComboBoxItem)usedFilterComboBox.getSelectedItem()).getObject().toString());
        request.setAttribute("moduleId", tariffModuleList.getListValues());
        request.setAttribute("labelIds", Utils.toString(labelPanel.filterLabelTree.getSelectedIds()));
        request.setAttribute("titleMask", titleText.getText());        
        request.setAttribute("contractCount", "true");

        Document doc = getDocument(request);
        // On a failed status the table, paging and count keep their previous contents.
        if (ClientUtils.checkStatus(doc))
        {
            Element tariffPlans = XMLUtils.selectElement(doc, "//tariffPlans");
            tariffModel.setData(XMLUtils.selectElements(tariffPlans, "//item"));
            pages.setPageInfo(tariffPlans);

            // recordCount is the total of matching records, which can exceed the rows on the
            // current page.
            countLabel.setText("Всего записей: " + tariffPlans.getAttribute("recordCount"));
        }

        // Modules are loaded once; after the list holds entries, later reloads leave it unchanged.
        if( tariffModuleList.getList().getModel().getSize() == 0 )
        {
            request = new Request();
            request.setModule(module);
            request.setAction( "TariffModulesList" );

            doc = getDocument(request);
            if( ClientUtils.checkStatus(doc) )
            {
                ClientUtils.buildList(tariffModuleList.getList(), XMLUtils.selectNode(doc, "//list"));
            }
        }
        
        showTariffTable();
    }
    
    /**
     * Resets the paging control; the filter listeners call it before trySetData, so a changed
     * filter starts from the first page.
     */
    public void initPages()
    {
        pages.init();
    }
    
    // display the list of the tariff plans
    private void showTariffTable()
    {
        rightPanelLayout.show(rightPanel, TARIFF_LIST);
    }

    /**
     * Table model for the plan list: the column field names match the XML attributes that setData
     * reads from each item element.
     */
    class TariffPlanModel
        extends BGTableModel<TariffPlanData>
    {
        private static final String FIELD_ID = "id";
        private static final String FIELD_TITLE = "title";
        private static final String FIELD_COMMENT = "comment";
        private static final String FIELD_COUNT_CHILD = "countChild";
        private static final String FIELD_COUNT_ACTIVE = "countActive";
        private static final String FIELD_COUNT_ALL = "countAll";

        public TariffPlanModel()
        {
            super("tariffPlan");
        }

        @Override
        protected void initColumns()
        {
            addColumnId( );

            addColumn("Название", -1, 400, -1, FIELD_TITLE, true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Комментарий", -1, 500, -1, FIELD_COMMENT);

            addColumn("Наследовано ТП", -1, 100, -1, FIELD_COUNT_CHILD, true, DecimalTableCellRenderer.INTEGER());
            addColumn("Договоров (активных)", -1, 100, -1, FIELD_COUNT_ACTIVE, true, DecimalTableCellRenderer.INTEGER());
            addColumn("Договоров (всего)", -1, 100, -1, FIELD_COUNT_ALL, true, DecimalTableCellRenderer.INTEGER());
        }

        public void setData(Iterable<Element> rowsElement)
        {
          List<TariffPlanData> data = new ArrayList<TariffPlanData>();

          for (Element item : rowsElement)
          {
              TariffPlanData tariffPlan = new TariffPlanData();

              // A missing or unparseable id becomes -1 and missing counts become 0; the DOM
              // returns an empty string for an absent title or comment.
              tariffPlan.setId(Utils.parseInt(item.getAttribute(FIELD_ID), -1));
              tariffPlan.setTitle(item.getAttribute(FIELD_TITLE));
              tariffPlan.setCountChild(Utils.parseInt(item.getAttribute(FIELD_COUNT_CHILD), 0));
              tariffPlan.setCountActive(Utils.parseInt(item.getAttribute(FIELD_COUNT_ACTIVE), 0));
              tariffPlan.setCountAll(Utils.parseInt(item.getAttribute(FIELD_COUNT_ALL), 0));
              tariffPlan.setComment(item.getAttribute(FIELD_COMMENT));
              data.add(tariffPlan);
          }

          setData(data, true);
        }


    }

    /**
     * New, copy, edit and delete all pass an action name to tariffPanelEditor, which carries out
     * the work.
     */
    @Override
    public void newItem()
    {
        tariffPanelEditor.performAction("new");
    }

    @Override
    public void copyItem()
    {
        tariffPanelEditor.performAction("copy");
    }

    @Override
    public void editItem()
    {
        tariffPanelEditor.performAction("edit");
    }

    @Override
    public void deleteItem()
    {
        tariffPanelEditor.performAction("delete");
    }

    /**
     * Возвращает службу для работы с иерархией меток.
     */
    public ContractLabelService getContractLabelService()
    {
        // Looked up from the client context on every call.
        return getContext().getPort( ContractLabelService.class );
    }
}
