/*
 * Builds a Swing tab for the "load" module that shows a source list, a month picker, a per-day
 * grid in a LogManagerPanel, and check boxes that filter what the grid shows. setData sends a
 * SourceManagerInfo request for the selected source and the chosen month and year, then passes the
 * reply to setDocument(doc, sourceType). That method rebuilds the source list, the grid's popup
 * menu and the grid values. Choosing a popup action on a selected grid area fires a property
 * change; the handler sends one request per selected day and then calls trySetData. The selected
 * list item and the period panel's date are shared by the reading path and the request path.
 */
package seltevo.billing.module.services.load;

import seltevo.billing.module.common.BGControlPanelMonth;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.time.LocalDate;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.log.client.LogManagerPanel;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;

public abstract class ServiceConfigSourceManager extends ServiceConfigTabbedPanel
{
    /**
     * Holds five entries, matching the count 5 passed to the grid panel below and the five value
     * series filled in setDataToSourceManagerPanel.
     */
    int colors[] = new int[] { 0xF00000, 0x0F0000, 0x00F000, 0x000F00, 0xF0 };
    /**
     * The grid panel reports popup actions as property changes and exposes the selected area as a
     * Rectangle of day columns and hour rows; both handlers below depend on this.
     */
    private LogManagerPanel sourceManagerPanel = new LogManagerPanel(5, colors);
    private JCheckBox jcbLoad = new JCheckBox();
    private JCheckBox jcbInProcess = new JCheckBox();
    private JCheckBox jcbInLoad = new JCheckBox();
    private JCheckBox jcbProcess = new JCheckBox();
    private JCheckBox jcbLabel = new JCheckBox();
    private JCheckBox jcbZero = new JCheckBox();
    /**
     * Single-selection list of sources; its selected item supplies the source id for setData and
     * for the per-source popup actions.
     */
    private JList<BGUListItem> sourceList = new JList();
    /**
     * The month and year picked here are sent with every request and also give the month length
     * passed to the grid.
     */
    private BGControlPanelMonth periodPanel = new BGControlPanelMonth();

    /**
     * If the layout fails, the error is shown in a dialog rather than thrown, so the panel is
     * still created, possibly incomplete.
     */
    public ServiceConfigSourceManager()
    {
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
        	ClientUtils.showErrorMessageDialog(ex);
        }
        ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
        // Registering the grid with the shared ToolTipManager is needed for its tooltips to
        // appear, since it is added here and not through setToolTipText.
        toolTipManager.registerComponent(sourceManagerPanel);
    }

    protected abstract boolean isNeedLoadMenuItems();

    private void jbInit() throws Exception
    {
        // A selection change and a mouse click both end in trySetData, so a click that changes the
        // selection reaches trySetData from both listeners.
        sourceList.addListSelectionListener(e -> sourceList_valueChanged(e));
        sourceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sourceList.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                sourceList_mouseClicked(e);
            }
        });

        // One instance of each listener is shared by its check boxes, because every box leads to
        // the same setViewMode call, which rereads all six boxes.
        ViewModeChangeListener viewModeChangeListener = new ViewModeChangeListener();
        ViewModeActionListener viewModeActionListener = new ViewModeActionListener();

        // Установка параметров отображения
        jcbLoad.setSelected(true);
        jcbLoad.setText("Загружен");
        // A ChangeListener also fires on button model changes such as rollover and press, not only
        // on a toggle, so these three boxes call setViewMode more often than the three that use an
        // ActionListener.
        jcbLoad.addChangeListener(viewModeChangeListener);

        jcbInProcess.setSelected(true);
        jcbInProcess.setText("В обработке");
        jcbInProcess.addChangeListener(viewModeChangeListener);

        jcbInLoad.setSelected(true);
        jcbInLoad.setText("В загрузке");
        jcbInLoad.addChangeListener(viewModeChangeListener);

        jcbProcess.setSelected(true);
        jcbProcess.setText("Обработан");
        jcbProcess.addActionListener(viewModeActionListener);

        jcbLabel.setSelected(true);
        jcbLabel.setText("Помечен");
        jcbLabel.addActionListener(viewModeActionListener);
        
        jcbZero.setSelected(true);
        jcbZero.setText("Нулевой объем");
        jcbZero.addActionListener(viewModeActionListener);
        
        JPanel checkBoxPanel = new JPanel();
        // The on-screen order here differs from the order of the array built in setViewMode; the
        // array order is what the grid receives.
        checkBoxPanel.add(jcbLoad, null);
        checkBoxPanel.add(jcbInLoad, null);
        checkBoxPanel.add(jcbProcess, null);
        checkBoxPanel.add(jcbInProcess, null);
        checkBoxPanel.add(jcbLabel, null);
        checkBoxPanel.add(jcbZero, null);

        // The grid goes in row 0 of contentPanel and the check boxes in row 1, so the filters sit
        // below the grid inside one scroll pane.
        sourceManagerPanel.setLayout(new GridBagLayout());
        sourceManagerPanel.setBackground(Color.gray);
        // Every bound property change on the grid reaches this listener, including ones that are
        // not menu actions; sourceManagerPanel_propertyChange sends requests only for known action
        // names.
        sourceManagerPanel.addPropertyChangeListener(e -> sourceManagerPanel_propertyChange(e));

        periodPanel.setBorder(new BGTitleBorder(" Период "));
        // The period panel's handler reacts only to its "date" property.
        periodPanel.addPropertyChangeListener(e -> bGControlPanel_10_propertyChange(e));

        JPanel checkBoxWrapPanel = new JPanel(new GridBagLayout());
        checkBoxWrapPanel.setAlignmentX(0.5f);
        checkBoxWrapPanel.add(checkBoxPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.add(checkBoxWrapPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        contentPanel.add(sourceManagerPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
                0, 0), 0, 0));

        JScrollPane contentScrollPane = new JScrollPane(contentPanel);
        contentScrollPane.setBorder(null);

        JPanel sourcePanel = new JPanel(new GridBagLayout());
        sourcePanel.setBorder(new BGTitleBorder(" Источники "));
        sourcePanel.add(BGSwingUtilites.wrapScrollPane(sourceList, 200, 200), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        JPanel leftPanel = new JPanel(new GridBagLayout());
        leftPanel.add(periodPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        leftPanel.add(sourcePanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));

        JPanel mainPanel = new JPanel(new GridBagLayout());
        // The left column takes no horizontal weight, so extra width goes to the scrolled grid on
        // the right.
        mainPanel.add(leftPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(contentScrollPane, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        setLayout(new GridBagLayout());
        add(mainPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    /* (non-Javadoc)
     * @see seltevo.billing.module.services.ServiceConfigTabbedPanel#setData()
     */
    @Override
    public void setData() throws Exception
    {
        // Nothing is requested until a module is set and the module id is positive, so calls made
        // before configuration do nothing.
        if (module != null && getModuleId() > 0)
        {
        	Request request = new Request().setModule("load").setModuleId(getModuleId()).setAction("SourceManagerInfo");
            BGUListItem listItem = sourceList.getSelectedValue();
            // Stays -1 when no source is selected; reloadPopupMenuItems then shows the load items
            // only if the reply's use.load flag is positive.
            int sourceType = -1;
            if (listItem != null)
            {
                // The source_id attribute is sent only when a source is selected, so the reply
                // covers the request without a source filter otherwise.
                request.setAttribute("source_id", (String) listItem.getAttribute("id"));
                String str = String.valueOf(listItem.getAttribute("sourceType"));
                sourceType = Integer.valueOf(str);
            }
            // Month and year are sent as plain numbers, e.g. month 3 is sent as "3".
            LocalDate date = periodPanel.getLocalDate();
            request.setAttribute("month", String.valueOf(date.getMonthValue()));
            request.setAttribute("year", String.valueOf(date.getYear()));

            setDocument(getDocument(request), sourceType);
        }
    }

    /**
     * The one-argument form is blocked because the menu rebuild needs a source type; callers must
     * use setDocument(Document, int).
     */
    @Override
    public void setDocument(Document doc)
    {
        throw new UnsupportedOperationException();
    }

    public void setDocument(Document doc, int sourceType) throws Exception
    {
        // Nothing changes unless the reply passes the status check.
        if (ClientUtils.checkStatus(doc))
        {
            Node sources = XMLUtils.selectNode(doc, "//list");
            // The list is rebuilt only when the reply has a non-empty list element, so a reply
            // without sources keeps the current entries.
            if (null != sources && sources.hasChildNodes())
            {
                ClientUtils.buildList(sourceList, sources);
            }

            // Список времён загрузки - значения зависят от типа источника
            Element info = XMLUtils.selectElement(doc, "//info");
            if (null != info)
            {
                // Сбросить содержимое меню
                reloadPopupMenuItems(Utils.parseInt(info.getAttribute("use.load")) > 0, sourceType);
                setDataToSourceManagerPanel(info);
            }
        }
    }

    protected void setDataToSourceManagerPanel(Element info)
    {
        // The five value series plus the separate quads array give six values per day, read from
        // attributes v1 to v6.
        int valueCount = 5;
        // Both arrays are sized for 31 days so that any month fits; the real month length is
        // passed separately.
        int[][] values = new int[valueCount][31];
        int[] quads = new int[31];
        // Resets every day to zero, so days missing from the reply show as zero.
        for (int i = 0; i < 31; i++)
        {
            for (int j = 0; j < valueCount; j++)
            {
                values[j][i] = 0;
            }
            quads[i] = 0;
        }
        if (info != null && info.hasChildNodes())
        {
            // Each child element describes one day; its id must be a day number from 1 to 31,
            // because it is used as day minus one to index the arrays.
            for (Element node : XMLUtils.elements(info.getChildNodes()))
            {
                String id = XMLUtils.getAttribute(node, "id", "0");
                int day = Utils.parseInt(id, 0);
                for (int j = 0; j < valueCount; j++)
                {
                    // Attribute vN goes to series N-1. For example, id="15" with v3="7" sets
                    // values[2][14] to 7, and a missing attribute becomes 0.
                    String value = XMLUtils.getAttribute(node, "v" + (j + 1), "0");
                    values[j][day - 1] = Utils.parseInt(value, 0);
                }
                String value = XMLUtils.getAttribute(node, "v6", "0");
                quads[day - 1] = Utils.parseInt(value, 0);
            }
        }
        // The month length lets the grid know which of the 31 columns are real days; a 30-day
        // month passes 30.
        sourceManagerPanel.setData(values, quads, periodPanel.getLocalDate().lengthOfMonth());
    }

    void sourceList_valueChanged(ListSelectionEvent e)
    {
        trySetData();
    }

    /**
     * Обработка событий с гантами по времени
     * 
     * @param e
     *            событие в ганте
     */
    void sourceManagerPanel_propertyChange(PropertyChangeEvent e)
    {
        LocalDate date = periodPanel.getLocalDate();
        String mm = String.valueOf(date.getMonthValue());
        String yy = String.valueOf(date.getYear());

        String hh;
        String hours = "";

        Rectangle rect = sourceManagerPanel.getSelectArea();
        // The selection's rows are hours, joined as zero-padded numbers each followed by a comma.
        // For example, y=8 and height=3 give "08,09,10,". An empty selection gives an empty
        // string.
        for (int i = rect.y; i < rect.y + rect.height; i++)
        {
            hh = i < 10 ? "0" + i : "" + i;
            hours += hh + ",";
        }

        // Each branch sends one request per selected day column, from rect.x up to rect.x + width
        // - 1, so a width of zero sends nothing. Names that match no branch send nothing but still
        // reach trySetData at the end.
        if ("load".equals(e.getPropertyName()))
        {
            for (int i = rect.x; i < rect.x + rect.width; i++)
            {
                // The day is zero-padded but the month is not, so day 9 of month 3 becomes "09.3."
                // followed by the year.
                String dd = i < 10 ? "0" + i : "" + i;
                Request request = new Request();
                request.setModule("load");
                request.setModuleId(getModuleId());
                request.setAction("AddLoadTasks");
                // Per-source actions read the current selection for each day. With no selection
                // the request goes out without a source attribute.
                BGUListItem item = sourceList.getSelectedValue();
                if (item != null)
                {
                    request.setAttribute("source", item.getAttribute("id"));
                }
                request.setAttribute("date", dd + "." + mm + "." + yy);
                request.setAttribute("hour", hours);
                // Each day's request is sent on its own; the status check's result does not stop
                // the remaining days.
                ClientUtils.checkStatus(getDocument(request));
            }
        }
        else if ("deleteLoad".equals(e.getPropertyName()))
        {
            for (int i = rect.x; i < rect.x + rect.width; i++)
            {
                String dd = i < 10 ? "0" + i : "" + i;
                Request request = new Request();
                request.setModule("load");
                request.setModuleId(getModuleId());
                request.setAction("DeleteLoadTasks");
                BGUListItem item = sourceList.getSelectedValue();
                if (item != null)
                {
                    request.setAttribute("source", item.getAttribute("id"));
                }
                request.setAttribute("date", dd + "." + mm + "." + yy);
                request.setAttribute("hour", hours);
                ClientUtils.checkStatus(getDocument(request));
            }
        }
        else if ("deleteLoadAll".equals(e.getPropertyName()))
        {
            // The all-sources delete variant never sends a source attribute, which is how it
            // differs from deleteLoad.
            for (int i = rect.x; i < rect.x + rect.width; i++)
            {
                String dd = i < 10 ? "0" + i : "" + i;
                Request request = new Request();
                request.setModule("load");
                request.setModuleId(getModuleId());
                request.setAction("DeleteLoadTasksAll");
                request.setAttribute("date", dd + "." + mm + "." + yy);
                request.setAttribute("hour", hours);
                ClientUtils.checkStatus(getDocument(request));
            }
        }
        else if ("proccess".equals(e.getPropertyName()))
        {
            for (int i = rect.x; i < rect.x + rect.width; i++)
            {
                String dd = i < 10 ? "0" + i : "" + i;
                Request request = new Request();
                request.setModule("load");
                request.setModuleId(getModuleId());
                request.setAction("AddProcessTasks");
                BGUListItem item = sourceList.getSelectedValue();
                if (item != null)
                {
                    request.setAttribute("source", item.getAttribute("id"));
                }
                request.setAttribute("date", dd + "." + mm + "." + yy);
                request.setAttribute("hour", hours);
                ClientUtils.checkStatus(getDocument(request));
            }
        }
        else if ("proccessAll".equals(e.getPropertyName()))
        {
            // The all-sources process variant uses its own action name and sends no source
            // attribute.
            for (int i = rect.x; i < rect.x + rect.width; i++)
            {
                String dd = i < 10 ? "0" + i : "" + i;
                Request request = new Request();
                request.setModule("load");
                request.setModuleId(getModuleId());
                request.setAction("AddProcessTasksAll");
                request.setAttribute("date", dd + "." + mm + "." + yy);
                request.setAttribute("hour", hours);
                ClientUtils.checkStatus(getDocument(request));
            }
        }
        else if ("deleteProccess".equals(e.getPropertyName()))
        {
            for (int i = rect.x; i < rect.x + rect.width; i++)
            {
                String dd = i < 10 ? "0" + i : "" + i;
                Request request = new Request();
                request.setModule("load");
                request.setModuleId(getModuleId());
                request.setAction("DeleteProccessTasks");
                BGUListItem item = sourceList.getSelectedValue();
                if (item != null)
                {
                    request.setAttribute("source", item.getAttribute("id"));
                }
                request.setAttribute("date", dd + "." + mm + "." + yy);
                request.setAttribute("hour", hours);
                ClientUtils.checkStatus(getDocument(request));
            }
        }
        else if ("deleteProccessAll".equals(e.getPropertyName()))
        {
            for (int i = rect.x; i < rect.x + rect.width; i++)
            {
                String dd = i < 10 ? "0" + i : "" + i;
                Request request = new Request();
                request.setModule("load");
                request.setModuleId(getModuleId());
                request.setAction("DeleteProccessTasksAll");
                request.setAttribute("date", dd + "." + mm + "." + yy);
                request.setAttribute("hour", hours);
                ClientUtils.checkStatus(getDocument(request));
            }
        }
        else if ("label".equals(e.getPropertyName()))
        {
            for (int i = rect.x; i < rect.x + rect.width; i++)
            {
                String dd = i < 10 ? "0" + i : "" + i;
                Request request = new Request();
                request.setModule("load");
                request.setModuleId(getModuleId());
                request.setAction("AddLabel");
                BGUListItem item = sourceList.getSelectedValue();
                if (item != null)
                {
                    request.setAttribute("source", item.getAttribute("id"));
                }
                request.setAttribute("date", dd + "." + mm + "." + yy);
                request.setAttribute("hour", hours);
                ClientUtils.checkStatus(getDocument(request));
            }
        }
        else if ("labelAll".equals(e.getPropertyName()))
        {
            // labelAll reuses the AddLabel action and differs only in sending every list entry's
            // id.
            for (int i = rect.x; i < rect.x + rect.width; i++)
            {
                String dd = i < 10 ? "0" + i : "" + i;
                Request request = new Request();
                request.setModule("load");
                request.setModuleId(getModuleId());
                request.setAction("AddLabel");
                String source = "";
                // The source value is a comma-separated list of all ids in the list model, in
                // model order. For example, ids 4, 7 and 9 give "4,7,9". An empty list sends an
                // empty string.
                if (sourceList.getModel().getSize() > 0)
                {
                    source = sourceList.getModel().getElementAt(0).getAttribute("id").toString();
                }
                for (int j = 1; j < sourceList.getModel().getSize(); j++)
                {
                    source += ("," + sourceList.getModel().getElementAt(j).getAttribute("id"));
                }
                request.setAttribute("date", dd + "." + mm + "." + yy);
                request.setAttribute("hour", hours);
                request.setAttribute("source", source);
                ClientUtils.checkStatus(getDocument(request));
            }
        }
        else if ("deleteLabel".equals(e.getPropertyName()))
        {
            for (int i = rect.x; i < rect.x + rect.width; i++)
            {
                String dd = i < 10 ? "0" + i : "" + i;
                Request request = new Request();
                request.setModule("load");
                request.setModuleId(getModuleId());
                request.setAction("DeleteLabel");
                BGUListItem item = sourceList.getSelectedValue();
                if (item != null)
                {
                    request.setAttribute("source", item.getAttribute("id"));
                }
                request.setAttribute("date", dd + "." + mm + "." + yy);
                request.setAttribute("hour", hours);
                ClientUtils.checkStatus(getDocument(request));
            }
        }
        else if ("deleteLabelAll".equals(e.getPropertyName()))
        {
            // Mirrors labelAll with the DeleteLabel action: every source id in the list is sent,
            // whatever is selected.
            for (int i = rect.x; i < rect.x + rect.width; i++)
            {
                String dd = i < 10 ? "0" + i : "" + i;
                Request request = new Request();
                request.setModule("load");
                request.setModuleId(getModuleId());
                request.setAction("DeleteLabel");
                String source = "";
                if (sourceList.getModel().getSize() > 0)
                {
                    source = sourceList.getModel().getElementAt(0).getAttribute("id").toString();
                }
                for (int j = 1; j < sourceList.getModel().getSize(); j++)
                {
                    source += ("," + sourceList.getModel().getElementAt(j).getAttribute("id"));
                }
                request.setAttribute("source", source);
                request.setAttribute("date", dd + "." + mm + "." + yy);
                request.setAttribute("hour", hours);
                ClientUtils.checkStatus(getDocument(request));
            }
        }

        // Runs after every property change on the grid, whether or not a request was sent, the
        // same call the list and period handlers use.
        trySetData();
    }

    /**
     * Смена отображения значений в лог-матрице на лицвой стороне
     */
    void setViewMode()
    {
        // The array order (load, processed, in process, in load, label, zero) is the order the
        // grid receives; reordering it changes which filter each box controls.
        boolean[] checked = new boolean[] { jcbLoad.isSelected(), jcbProcess.isSelected(), jcbInProcess.isSelected(), jcbInLoad.isSelected(), jcbLabel.isSelected(), jcbZero.isSelected() };
        sourceManagerPanel.setViewMode(checked);
    }

    void bGControlPanel_10_propertyChange(PropertyChangeEvent e)
    {
        // Other properties fired by the period panel are ignored, so only a date change triggers
        // trySetData.
        if ("date".equals(e.getPropertyName()))
        {
            trySetData();
        }
    }

    void sourceList_mouseClicked(MouseEvent e)
    {
        trySetData();
    }

    private class ViewModeChangeListener implements ChangeListener
    {
        @Override
        public void stateChanged(ChangeEvent event)
        {
            setViewMode();
        }
    }

    private class ViewModeActionListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            ServiceConfigSourceManager.this.setViewMode();
        }
    }

    /**
     * Перезагрузка элементов меню
     * 
     * @param needLoadMenuItems
     * @param sourceType
     */
    public void reloadPopupMenuItems(boolean needLoadMenuItems, int sourceType)
    {
        // Clears the old items before adding, so repeated calls do not stack duplicates.
        sourceManagerPanel.clearPopups();
        // The load items appear when the source type is 1 or 2 or when the flag is set. With no
        // source selected the type is -1, so only the flag decides.
        if (sourceType == 1 || sourceType == 2 || needLoadMenuItems)
        {
            // Each second argument becomes the property name the grid fires, and it must match a
            // name tested in sourceManagerPanel_propertyChange exactly, including spelling, or the
            // action sends no request.
            sourceManagerPanel.addMenuItem("Добавить в загрузку (текущий источник)", "load");
            sourceManagerPanel.addMenuItem("Удалить из загрузки (текущий источник)", "deleteLoad");
            sourceManagerPanel.addPopupSeparator();
        }
        // The process and label items are always added, whatever the source type.
        sourceManagerPanel.addMenuItem("Добавить в обработку (текущий источник)", "proccess");
        sourceManagerPanel.addMenuItem("Добавить в обработку (все источники)", "proccessAll");
        sourceManagerPanel.addMenuItem("Удалить из обработки (текущий источник)", "deleteProccess");
        sourceManagerPanel.addMenuItem("Удалить из обработки (все источники)", "deleteProccessAll");
        sourceManagerPanel.addPopupSeparator();
        sourceManagerPanel.addMenuItem("Установить метку (текущий источник)", "label");
        sourceManagerPanel.addMenuItem("Установить метку (все источники)", "labelAll");
        sourceManagerPanel.addMenuItem("Удалить метку (текущий источник)", "deleteLabel");
        sourceManagerPanel.addMenuItem("Удалить метку (все источники)", "deleteLabelAll");
    }
}
