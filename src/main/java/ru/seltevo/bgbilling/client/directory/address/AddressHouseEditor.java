/*
 * Dialog that loads one house record of the address directory from AddressService, shows its
 * number, postal index, flat count, area, quarter, comment, coordinates and typed extra
 * parameters, and writes them back on apply. doDialogPanel builds three stacked sections, then
 * fetches the record and the area and quarter lists for the street's city and fills the widgets.
 * doApply rebuilds the record's parameter list from those widgets and sends it through the update
 * call. The street must be given through setStreet before either method runs, since both read it.
 * The inner CoordinatesPanel and the parameter table edit the same shared data object that doApply
 * later sends.
 */
package ru.seltevo.bgbilling.client.directory.address;

import seltevo.billing.module.common.BGTextArea;
import seltevo.billing.module.common.IntTextField;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.CalendarPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityData;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityParam;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityType;
import ru.seltevo.oss.kernel.directories.address.common.bean.HouseCoordinates;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

/**
 * Редактор параметров адреса (дома)
 *
 */
public class AddressHouseEditor extends BGEditorDialog<AddressEntityData>
{
    /**
     * Filled lazily by getAddressService; go through that method rather than reading this field
     * directly.
     */
    private AddressService addressService;

    /**
     * Parent street: its city id picks the area and quarter lists, and its id becomes the record's
     * parent id on save.
     */
    private Street street;
    private BGTextField parentTitle;
    private BGUComboBox<IdTitle> area;
    private BGUComboBox<IdTitle> quarter;
    private IntTextField postIndex;
    private IntTextField amount;
    private JTextField entityTitle;
    private BGTextArea comment;
    /**
     * Final and built in the constructor because both doDialogPanel and doApply call into it; as
     * an inner class it reads the editor's data and service.
     */
    private final CoordinatesPanel coordinatesPanel;
    private AddressParamTableModel paramTableModel;
    private BGUTable paramTable;

    public AddressHouseEditor(String winTitle, AddressEntityData data, ClientContext context)
    {
        super(winTitle, data, context);
        this.parentTitle = new BGTextField(50);
        this.area = new BGUComboBox<>();
        this.quarter = new BGUComboBox<>();
        this.postIndex = new IntTextField(8);
        this.amount = new IntTextField(8);
        this.entityTitle = new JTextField(10);
        this.comment = new BGTextArea(2, 70);
        this.coordinatesPanel = new CoordinatesPanel();
        this.paramTableModel = new AddressParamTableModel();
        this.paramTable = new BGUTable(this.paramTableModel);
    }

    /**
     * Looks the service port up once and caches it, so the dialog, the coordinates panel and apply
     * all share one instance.
     */
    private AddressService getAddressService()
    {
        if (addressService == null)
        {
            addressService = clientContext.getPort(AddressService.class, 0);
        }

        return addressService;
    }

    /**
     * Adds the title, house data and parameter sections one under another (RELATIVE row), then
     * loads data; any failure while loading is reported in an error dialog, and the fields not yet
     * filled stay empty.
     */
    @Override
    public void doDialogPanel()
    {
        panel.add(getTitlePanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        panel.add(getHouseDataPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));

        panel.add(getParamPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        try
        {
            final AddressService addressService = getAddressService();
            // The area and quarter lookups are wrapped in Async before the record is read, and
            // get() is called on each only once the record's own fields are in the widgets.
            final Async<List<IdTitle>> areaItemsAsync = Async.of(() -> addressService.addressEntityItems(AddressEntityType.AREA, street.getCityId()));

            final Async<List<IdTitle>> quarterItemsAsync = Async.of(() -> addressService.addressEntityItems(AddressEntityType.QUARTER, street.getCityId()));

            // Replaces the passed-in data with a fresh copy from the server, keyed by its type and
            // record id; everything below and doApply work on this copy.
            data = addressService.addressEntityDataGet(data.getAddressEntityType(), data.getRecordId());
            entityTitle.setText(data.getTitle());
            postIndex.setText(data.getEntityParameter("postIndex"));
            amount.setText(data.getEntityParameter("amount"));
            comment.setText(data.getEntityParameter("comment"));

            coordinatesPanel.setCoordinates(data);

            final int areaId = Utils.parseInt(data.getEntityParameter("areaId"));
            final List<IdTitle> areaItems = areaItemsAsync.get();
            // A NO_SELECT entry is put in front so a house without an area still has an item to
            // show; the list returned by the service must be modifiable for this insert.
            areaItems.add(0, IdTitle.NO_SELECT);

            area.setData(areaItems);
            // Selects the item whose id equals the stored areaId, else the NO_SELECT at index 0;
            // e.g. an areaId of 7 with items 3, 7 and 9 selects item 7, while an id matching none
            // shows NO_SELECT.
            area.setSelectedItem(areaItems.stream().filter(a -> a.getId() == areaId).findFirst().orElse(areaItems.get(0)));

            final int quarterId = Utils.parseInt(data.getEntityParameter("quarterId"));
            final List<IdTitle> quarterItems = quarterItemsAsync.get();
            quarterItems.add(0, IdTitle.NO_SELECT);

            quarter.setData(quarterItems);
            // Same rule for the quarter: the matching id, else NO_SELECT.
            quarter.setSelectedItem(quarterItems.stream().filter(a -> a.getId() == quarterId).findFirst().orElse(quarterItems.get(0)));

            // The table model is edited in place by the dialog, and doApply reads its rows back
            // through getRows.
            paramTableModel.setData(data.getConfigParams());
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Returns false to keep the dialog open when the title is blank or when saving throws; true
     * only after the update call succeeds.
     */
    @Override
    public boolean doApply() throws Exception
    {
        // The check trims first, so a title of spaces only is rejected, but the title itself is
        // stored untrimmed below.
        if (entityTitle.getText().trim().length() == 0)
        {
            ClientUtils.showErrorMessageDialog("Введите наименование");
            return false;
        }

        try
        {
            // Parameters are cleared and re-added from the widgets, so after saving the record
            // carries exactly these seven keys; any other entity parameter it had is not put back.
            data.getEntityParams().clear();
            data.setParentId(street.getId());
            data.setTitle(entityTitle.getText());
            data.addEntityParameter("postIndex", postIndex.getText());
            // Stores the id of the selected combo item, which is the NO_SELECT entry's id when
            // nothing was chosen.
            data.addEntityParameter("areaId", String.valueOf(area.getSelectedItem().getId()));
            data.addEntityParameter("quarterId", String.valueOf(quarter.getSelectedItem().getId()));
            data.addEntityParameter("amount", amount.getText());
            data.addEntityParameter("comment", comment.getText());
            data.addEntityParameter("latitude", coordinatesPanel.getLatitude());
            data.addEntityParameter("longitude", coordinatesPanel.getLongitude());
            data.setConfigParams(paramTableModel.getRows());

            // Sends the whole rebuilt object, including the table's parameter rows, in one update
            // call.
            getAddressService().addressEntityDataUpdate(data);
            return true;
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
            return false;
        }

    }

    /**
     * Text shown in the bold read-only header above the house fields.
     */
    public void setTitleLabelText(String text)
    {
        parentTitle.setText(text);
    }

    public void setStreet(Street street)
    {
        this.street = street;
    }

    private JPanel getTitlePanel()
    {
        // The background is read before setEditable(false) and set back afterwards, because a
        // Swing look and feel can switch a non-editable field to its inactive background; this
        // keeps the header's normal colour.
        Color bgColor = parentTitle.getBackground();
        Font font = parentTitle.getFont();

        parentTitle.setEditable(false);
        parentTitle.setBackground(bgColor);
        // Enlarges the current font by 30% and makes it bold, e.g. a 12-point font becomes
        // 15.6-point bold.
        parentTitle.setFont(font.deriveFont(font.getSize2D() * 1.3f).deriveFont(Font.BOLD));
        parentTitle.setHorizontalAlignment(SwingConstants.CENTER);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(parentTitle, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }

    private JPanel getHouseDataPanel()
    {
        // Caps the postal index at six digits.
        postIndex.setMaxValue(999999);
        entityTitle.setHorizontalAlignment(JTextField.CENTER);

        // Labels sit in row 0 with their fields under them in row 1, the comment label in row 2,
        // and the comment and coordinates rows span all five columns.
        final JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JLabel("Дом/дробь:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        panel.add(new JLabel("Индекс:"), new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 0, 0));

        panel.add(new JLabel("Квартир:"), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 0, 0));

        panel.add(new JLabel("Район:"), new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 0, 0));

        panel.add(new JLabel("Квартал:"), new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 0, 0));

        panel.add(entityTitle, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        panel.add(postIndex, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

        panel.add(amount, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

        // Only area and quarter carry horizontal weight (0.5 each), so extra width is split
        // between the two combo boxes while the other fields keep their preferred size.
        panel.add(area, new GridBagConstraints(3, 1, 1, 1, 0.5, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));

        panel.add(quarter, new GridBagConstraints(4, 1, 1, 1, 0.5, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));

        panel.add(new JLabel("Комментарий:"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        panel.add(new JScrollPane(comment), new GridBagConstraints(0, 3, 5, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));

        panel.add(coordinatesPanel, new GridBagConstraints(0, 4, 5, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));

        return panel;
    }

    private JPanel getParamPanel()
    {
        paramTable.setRowHeight(18);
        paramTable.setFont(new Font("Dialog", Font.PLAIN, 13));
        // Single selection matches the click handler, which acts on the one selected row.
        paramTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Clicks go to paramTableMouseClicked, which is how date and boolean values are edited,
        // since the model makes those cells non-editable.
        BGSwingUtilites.handleMouseClicked(paramTable, e -> paramTableMouseClicked(e));

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JLabel("Параметры:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        panel.add(BGSwingUtilites.wrapScrollPane(paramTable, 800, 200), new GridBagConstraints(0, GridBagConstraints.RELATIVE , 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Acts only on double clicks in the value column (model index 3, so reordered view columns
     * still match) for rows of type date or boolean; any other click does nothing here.
     */
    private void paramTableMouseClicked(MouseEvent event)
    {
        final AddressEntityParam entityParam = paramTableModel.getSelectedRow();
        final int col = paramTable.convertColumnIndexToModel(paramTable.columnAtPoint(event.getPoint()));

        if (entityParam != null && AddressParamTableModel.PARAM_TYPE_DATE.equals(entityParam.getType()) &&
                col == 3 && event.getClickCount() == 2)
        {
            // A popup calendar starts from the stored value read as dd.MM.yyyy; choosing a day,
            // signalled by the "updateCalendar" property, writes it back in the same pattern and
            // closes the popup.
            final JPopupMenu popupMenu = new JPopupMenu();
            final CalendarPanel calendarPanel = new CalendarPanel();
            calendarPanel.setCalendar(TimeUtils.parseCalendar(entityParam.getValue(), "dd.MM.yyyy"));
            calendarPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            calendarPanel.addPropertyChangeListener(ce ->
            {
                if ("updateCalendar".equals(ce.getPropertyName()))
                {
                    entityParam.setValue(TimeUtils.format(calendarPanel.getCalendar(), "dd.MM.yyyy"));
                    popupMenu.setVisible(false);
                }
            });

            popupMenu.add(calendarPanel);
            popupMenu.show(event.getComponent(), event.getX(), event.getY());
        }
        else if (entityParam != null && AddressParamTableModel.PARAM_TYPE_BOOLEAN.equals(entityParam.getType()) &&
                col == 3 &&
                event.getClickCount() == 2)
        {
            // Toggles the stored string: "true" in any case becomes "false", and anything else,
            // such as null or "1", becomes "true", because Boolean.valueOf treats every other
            // string as false.
            entityParam.setValue(String.valueOf(!Boolean.valueOf(entityParam.getValue())));
            // Repaints just that cell, converting the clicked view row to its model row.
            paramTableModel.fireTableCellUpdated(paramTable.convertRowIndexToModel(paramTable.rowAtPoint(event.getPoint())), col);
        }
    }

    /**
     * Latitude and longitude fields plus a search button; as a non-static inner class it uses the
     * editor's service and current data.
     */
    private final class CoordinatesPanel extends JPanel
    {
        private final JTextField latitude = new JTextField();
        private final JTextField longitude = new JTextField();

        private CoordinatesPanel()
        {
            setLayout(new GridBagLayout());

            add(latitude, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));

            add(new JLabel("/"), new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));

            add(longitude, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));

            final JButton searchCoordinates = new JButton("Найти координаты");
            add(searchCoordinates, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));

            BGSwingUtilites.wrapBorder(this, "Координаты");

            try
            {
                // The button is enabled only when checkGarPluginInstalled returns true; if that
                // call throws, the error is shown and the button keeps the enabled state a new
                // JButton starts with.
                searchCoordinates.setEnabled(getAddressService().checkGarPluginInstalled());
            }
            catch (Exception ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }

            searchCoordinates.addActionListener(e ->
            {
                try
                {
                    // Looks coordinates up by the current record id and fills both fields only
                    // when a result comes back; a null result leaves them unchanged.
                    HouseCoordinates coordinates = getAddressService().searchCoordinatesByHouseId(data.getRecordId());
                    if (coordinates != null)
                    {
                        latitude.setText(String.valueOf(coordinates.getLatitude()));
                        longitude.setText(String.valueOf(coordinates.getLongitude()));
                    }
                }
                catch (Exception ex)
                {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            });
        }

        void setCoordinates(AddressEntityData addressEntityData)
        {
            // Missing latitude or longitude parameters go through maskNull, so the fields never
            // receive null.
            latitude.setText(Utils.maskNull(addressEntityData.getEntityParameter("latitude")));
            longitude.setText(Utils.maskNull(addressEntityData.getEntityParameter("longitude")));
        }

        String getLatitude()
        {
            // The same masking applies on the way out, and doApply stores whatever these getters
            // return.
            return Utils.maskNull(latitude.getText());
        }

        String getLongitude()
        {
            return Utils.maskNull(longitude.getText());
        }
    }
}
