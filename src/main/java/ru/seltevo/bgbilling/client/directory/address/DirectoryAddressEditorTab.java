/*
 * Swing tab for browsing and editing a four-level address directory: countries, cities, then
 * streets, areas and quarters of a city, then houses. The left search panel holds one filter field
 * per level, and the right panel shows one page of results in a card layout. Double-clicking a row
 * drills down: setBlock locks that level's filter, stores the chosen object in objectMap, and then
 * setData loads the next level. setData loads country, city and street/area/quarter pages through
 * AddressService, and houses through an XML request. The new, edit, delete and import actions all
 * read the shared mode field and the locked parents in objectMap to decide what to act on.
 */
package ru.seltevo.bgbilling.client.directory.address;

import seltevo.billing.module.common.BGComboBox;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityData;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityType;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.CityItem;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

public class DirectoryAddressEditorTab
        extends AbstractBGUPanel<ClientContext, BGUPanel> {
    /**
     * These keys name the filters, buttons, search-mode combos, locked objects and table cards at
     * once. setData shows cards by mode.getType() and getAddressEntityTypeByType maps a filter
     * name back to a type, so each key is expected to equal the matching
     * AddressEntityType.getType().
     */
    private static final String COUNTRY = "country";
    private static final String CITY = "city";
    private static final String STREET = "street";
    private static final String AREA = "area";
    private static final String QUARTER = "quarter";
    private static final String HOUSE = "house";

    /**
     * This is the level currently displayed. setData rewrites it on every load, and the actions,
     * the street double-click guard and ImportDialog all read it to decide what they operate on.
     */
    private AddressEntityType mode = AddressEntityType.COUNTRY;
    /**
     * The cards are "country", "city", "cityItem" and "house"; streets, areas and quarters all
     * share the single "cityItem" card and table.
     */
    private CardLayout tableLayout = new CardLayout();
    private JPanel tablePanel = new JPanel(tableLayout);
    private JLabel titleLabel;
    private JLabel subTitleLabel = new JLabel("");
    private JLabel recordCountLabel = new JLabel("Всего записей: 0");
    private JButton importButton = new JButton("Импорт...");
    private JTabbedPane tabbedPane = new JTabbedPane();
    private BGControlPanelPages pagePanel = new BGControlPanelPages();
    /**
     * Holds only the country, city and house tables; the street/area/quarter table is kept
     * separately in cityItemTable, because setData swaps its model on every load.
     */
    private Map<String, Component> tableMap = new HashMap<>();
    /**
     * Holds only the ">>" search button of each level, so setBlock disables searching while the
     * "X" clear button stays usable to unlock the level.
     */
    private Map<String, BGButton> buttonMap = new HashMap<>();
    private Map<String, BGTextField> filterMap = new HashMap<>();
    /**
     * Holds the parent chosen at each level, keyed like the filters; setBlock fills an entry and
     * unsetBlock removes it. setData reads parent ids from here, falling back to a fresh bean
     * whose id is treated as "not selected" unless positive. showEditor reads parents from here
     * for new records.
     */
    private Map<String, Object> objectMap = new HashMap<>();
    private Map<String, BGComboBox<String>> searchModeMap = new HashMap<>();

    /**
     * Holds only the house model, keyed "house"; the edit and delete fallbacks and setDocument
     * look models up by level key here.
     */
    private Map<String, BGTableModel<Element>> tableModelMap = new HashMap<>();

    private CountryTableModel countryTableModel = new CountryTableModel();
    private CityTableModel cityTableModel = new CityTableModel();
    /**
     * The initial model has an empty title column name; setData replaces this model with a new
     * CityItemTableModel on every street, area or quarter load.
     */
    private BGUTable cityItemTable = new BGUTable(new CityItemTableModel(""));


    @Override
    protected void jbInit()
            throws Exception {
        // The house model has to be registered before its table is built a few lines below, since
        // that table takes it from the map.
        tableModelMap.put(HOUSE, new HouseTableModel());

        tableMap.put(COUNTRY, new BGUTable(countryTableModel));
        tableMap.put(CITY, new BGUTable(cityTableModel));

        tableMap.put(HOUSE, new BGUTable(tableModelMap.get(HOUSE)));

        // Each table is wrapped in a scroll pane and added under its card name; tableLayout.show
        // later switches between these names.
        tablePanel.add(new JScrollPane(tableMap.get(COUNTRY)), COUNTRY);
        tablePanel.add(new JScrollPane(tableMap.get(CITY)), CITY);
        tablePanel.add(new JScrollPane(cityItemTable), "cityItem");
        tablePanel.add(new JScrollPane(tableMap.get(HOUSE)), HOUSE);

        titleLabel = new JLabel("") {
            {
                setFont(new Font("Dialog", Font.BOLD, 18));
            }
        };
        subTitleLabel.setFont(new Font("Dialog", Font.BOLD, 16));

        // A double-click on a country locks the country filter with that country, resets paging to
        // the first page and lists the cities of that country.
        tableMap.get(COUNTRY).addMouseListener(
                new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent event) {
                        if (event.getClickCount() == 2) {
                            Object sourceObject = event.getSource();
                            if (sourceObject instanceof BGUTable) {
                                Country country = countryTableModel.getSelectedRow();
                                if (country != null) {
                                    setBlock(COUNTRY, country, country.getTitle());
                                    pagePanel.setPageIndex(1);
                                    setData(AddressEntityType.CITY);
                                }
                            }
                        }
                    }
                });

        tableMap.get(CITY).addMouseListener(
                new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent event) {
                        if (event.getClickCount() == 2) {
                            Object sourceObject = event.getSource();
                            if (sourceObject instanceof BGUTable) {
                                City city = cityTableModel.getSelectedRow();
                                if (city != null) {
                                    setBlock(CITY, city, city.getTitle());
                                    // The parent country is locked as well, from the city's own
                                    // country, so drilling down from a city list loaded with no
                                    // country chosen still fills in both filters.
                                    setBlock(COUNTRY, city.getCountry(), city.getCountry().getTitle());
                                    pagePanel.setPageIndex(1);
                                    setData(AddressEntityType.STREET);
                                }
                            }
                        }
                    }
                });

        cityItemTable.addMouseListener(
                new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent event) {
                        // Only street rows lead to houses; areas and quarters share this table,
                        // but the mode check ignores double-clicks on them.
                        if (event.getClickCount() == 2 && AddressEntityType.STREET == mode) {
                            Object sourceObject = event.getSource();
                            if (sourceObject instanceof BGUTable) {
                                CityItem cityItem = ((CityItemTableModel) (cityItemTable.getModel())).getSelectedRow();
                                if (cityItem != null) {
                                    setBlock(STREET, cityItem, cityItem.getTitle());
                                    setBlock(CITY, cityItem.getCity(), cityItem.getCity().getTitle());
                                    setBlock(COUNTRY, cityItem.getCity().getCountry(), cityItem.getCity().getCountry().getTitle());
                                    pagePanel.setPageIndex(1);
                                    // setData(HOUSE) picks the parent by the selected filter tab
                                    // (street, quarter or area), not by how the user arrived here.
                                    setData(AddressEntityType.HOUSE);
                                }
                            }
                        }
                    }
                });

        BGSwingUtilites.handleEdit((BGUTable) tableMap.get(HOUSE), this, "edit");
        // Any pagePanel property change whose name starts with "to" reloads the current level,
        // using the page now held by pagePanel.
        pagePanel.addPropertyChangeListener(e -> {
            String name = e.getPropertyName();
            if (name != null && name.startsWith("to")) {
                setData(mode);
            }
        });

        setLayout(new BorderLayout());

        // The search panel goes on the left and the result panel on the right, with an initial
        // divider position of 400.
        add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT,
                        getSearchPanel(),
                        getResultPanel(),
                        400),
                BorderLayout.CENTER);

        performAction("refresh");
    }

    @Override
    protected void initActions() {
        // Refresh always jumps back to the country list, but any locked filters and objectMap
        // entries stay as they are.
        new BGActionRefresh(e -> setData(AddressEntityType.COUNTRY));

        // A filter that is still editable has not been locked by setBlock, so no parent was chosen
        // at that level. The checks stop showEditor from reading a missing parent out of
        // objectMap, where it would be dereferenced. For example, a new street needs both the
        // country and city filters locked.
        new BGActionNew(e -> {
            if (AddressEntityType.COUNTRY != mode) {
                if (AddressEntityType.CITY == mode) {
                    if (filterMap.get(COUNTRY).isEditable()) {
                        ClientUtils.showErrorMessageDialog("Выберите сначала страну");
                        return;
                    }
                } else if (AddressEntityType.AREA == mode
                        || AddressEntityType.QUARTER == mode
                        || AddressEntityType.STREET == mode) {
                    if (filterMap.get(COUNTRY).isEditable() || filterMap.get(CITY).isEditable()) {
                        ClientUtils.showErrorMessageDialog("Выберите страну и город");
                        return;
                    }
                } else if (AddressEntityType.HOUSE == mode) {
                    if (filterMap.get(COUNTRY).isEditable() || filterMap.get(CITY).isEditable() || filterMap.get(STREET).isEditable()) {
                        ClientUtils.showErrorMessageDialog("Выберите страну, город и улицу");
                        return;
                    }
                }
            }
            // null id and item tell showEditor this is a new record; the current level is reloaded
            // once open returns.
            showEditor(null, null);
            setData(mode);
        });

        // Finds the selected row of the current level's table and its id: bean ids for countries,
        // cities and city items, the "id" attribute for house XML rows.
        new BGActionEdit(e -> {
            String id = null;
            Object item = null;
            if (AddressEntityType.COUNTRY == mode) {
                Country country = countryTableModel.getSelectedRow();
                if (country == null) {
                    ClientUtils.showErrorMessageDialog("Выберите строку для редактирования!");
                    return;
                }
                id = String.valueOf(country.getId());
                item = country;
            } else if (AddressEntityType.CITY == mode) {
                City city = cityTableModel.getSelectedRow();
                if (city == null) {
                    ClientUtils.showErrorMessageDialog("Выберите строку для редактирования!");
                    return;
                }
                id = String.valueOf(city.getId());
                item = city;
            } else if (AddressEntityType.STREET == mode || AddressEntityType.AREA == mode || AddressEntityType.QUARTER == mode) {
                CityItem cityItem = ((CityItemTableModel) cityItemTable.getModel()).getSelectedRow();
                if (cityItem == null) {
                    ClientUtils.showErrorMessageDialog("Выберите строку для редактирования!");
                    return;
                }
                id = String.valueOf(cityItem.getId());
                item = cityItem;
            } else {
                BGTableModel<Element> tableModel = tableModelMap.get(mode.getType());
                Element element = tableModel.getSelectedRow();
                if (element == null) {
                    ClientUtils.showErrorMessageDialog("Выберите строку для редактирования!");
                    return;
                }
                id = element.getAttribute("id");
                item = element;
            }
            // This check comes after the selection check. Editing a house is refused unless the
            // street tab (index 0) is selected in the filter.
            if (tabbedPane.getSelectedIndex() != 0 && AddressEntityType.HOUSE == mode) {
                ClientUtils.showErrorMessageDialog("Выберите закладку \"Улицы\" в фильтре.");
                return;
            }
            showEditor(id, item);
            setData(mode);
        });

        // Collects the ids of all selected rows. House ids come from the "id" attribute, and an
        // attribute that does not parse becomes -1.
        new BGActionDelete(e -> {
            List<Integer> selectedIds;
            String title;
            if (AddressEntityType.COUNTRY == mode) {
                selectedIds = countryTableModel.getSelectedRows().stream().mapToInt(Id::getId).boxed().collect(Collectors.toList());
                title = "выбранные страны";
            } else if (AddressEntityType.CITY == mode) {
                selectedIds = cityTableModel.getSelectedRows().stream().mapToInt(Id::getId).boxed().collect(Collectors.toList());
                title = "выбранные города";
            } else if (AddressEntityType.AREA == mode || AddressEntityType.STREET == mode || AddressEntityType.QUARTER == mode) {
                selectedIds = ((CityItemTableModel) cityItemTable.getModel()).getSelectedRows().stream().mapToInt(Id::getId).boxed().collect(Collectors.toList());
                title = "выбранные улицы";
            } else {
                selectedIds = tableModelMap.get(mode.getType()).getSelectedRows().stream().mapToInt(el -> Utils.parseInt(el.getAttribute("id"), -1)).boxed().collect(Collectors.toList());
                title = "выбранные дома";
            }
            // An empty selection stops here with a message, before the delete confirmation is
            // asked.
            if (Utils.isEmptyCollection(selectedIds)) {
                ClientUtils.showErrorMessageDialog("Выберите строку для редактирования!");
                return;
            }
            if (ClientUtils.confirmDelete(title, false)) {
                try {
                    // Countries and cities are deleted through the AddressService web service,
                    // houses through DirectoryService, and streets, areas and quarters through
                    // addressDelete. Deletion goes one id at a time, so an exception stops the
                    // loop, keeps the deletions already done and skips the reload below.
                    switch (mode) {
                        case COUNTRY:
                        case CITY:
                            for (Integer id : selectedIds) {
                                getContext().getWebService(AddressService.class, 0).addressEntityDataDelete(mode, id);
                            }
                            break;
                        case HOUSE:
                            for (Integer id : selectedIds) {
                                getContext().getPort(DirectoryService.class).addressHouseDelete(id);
                            }
                            break;
                        default:
                            addressDelete(selectedIds, mode);
                            break;
                    }
                    setData(mode);
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        });
    }

    /**
     * Deletes street, area or quarter records one by one, passing the numeric code of the entity
     * type and the literal "new" to the directory service.
     */
    private void addressDelete(List<Integer> ids, AddressEntityType mode) throws Exception {
        DirectoryService service = getContext().getPort(DirectoryService.class);
        for (Integer id : ids) {
            service.addressDirectoryDelete(id, mode.getCode(), "new");
        }
    }

    /**
     * Opens the matching editor: the house editor for HOUSE and the generic entity editor for
     * every other level. A non-null item means edit; otherwise the parent for the new record is
     * read from objectMap. The record id and entity type go into the AddressEntityData passed to
     * the editor.
     */
    private void showEditor(String id, Object item) {
        AddressEntityData addressEntityData = new AddressEntityData();
        addressEntityData.setRecordId(Utils.parseInt(id));
        addressEntityData.setAddressEntityType(mode);

        if (mode == AddressEntityType.HOUSE) {
            AddressHouseEditor editor = new AddressHouseEditor("Редактор дома", addressEntityData, getContext());

            // When editing a house, the row's XML attributes supply the record id, the street
            // passed to the editor and the "country, city, street" heading. The City and Country
            // beans are built only to format that heading.
            if (item != null) {
                Element house = (Element) item;
                addressEntityData.setRecordId(Utils.parseInt((house).getAttribute("id")));
                Street street = Street.builder()
                        .setId(Utils.parseInt((house).getAttribute("id")))
                        .setCityId(Utils.parseInt((house).getAttribute("city_id")))
                        .setTitle((house).getAttribute("item_title"))
                        .build();
                City city = City.builder().setTitle(house.getAttribute("city_title")).build();
                Country country = Country.builder().setTitle(house.getAttribute("country_title")).build();
                editor.setStreet(street);
                editor.setTitleLabelText(country.getTitle() + ", " + city.getTitle() + ", " + street.getTitle());
            } else {
                // When adding a house, the street locked by the street double-click is cast to
                // Street, and its city and country build the heading. The New action has already
                // made sure the street, city and country filters are locked.
                Street street = (Street) objectMap.get(STREET);
                City city = street.getCity();
                Country country =  city.getCountry();
                editor.setStreet(street);
                editor.setTitleLabelText(country.getTitle() + ", " + city.getTitle() + ", " + street.getTitle());
            }
            editor.open();
        } else {
            AddressEntityEditor editor = new AddressEntityEditor("Редактор", addressEntityData, getContext());

            // When editing, the label shows the parent path taken from the edited item itself.
            // Countries have no parent, and their title prefix and suffix inputs are turned off.
            if (item != null) {
                switch (mode) {
                    case COUNTRY:
                        editor.setTitleLabelText("Страна:");
                        editor.setTitlePrefixEnable(false);
                        editor.setTitleSuffixEnable(false);
                        break;
                    case CITY:
                        City city = (City) item;
                        editor.setTitleLabelText("Город: [" + city.getCountry().getTitle() + "]");
                        break;
                    case STREET:
                        CityItem cityItem = (CityItem) item;
                        editor.setTitleLabelText("Улица: [" + cityItem.getCity().getCountry().getTitle() + ", " + cityItem.getCity().getTitle() + "]");
                        break;
                    case AREA:
                        cityItem = (CityItem) item;
                        editor.setTitleLabelText("Район: [" + cityItem.getCity().getCountry().getTitle() + ", " + cityItem.getCity().getTitle() + "]");
                        break;
                    case QUARTER:
                        cityItem = (CityItem) item;
                        editor.setTitleLabelText("Квартал: [" + cityItem.getCity().getCountry().getTitle() + ", " + cityItem.getCity().getTitle() + "]");
                        break;
                }
            } else {
                // When adding, the parent id given to the editor comes from the locked object one
                // level up: the country for a city, the city for a street, area or quarter.
                switch (mode) {
                    case COUNTRY:
                        editor.setTitleLabelText("Страна:");
                        editor.setTitlePrefixEnable(false);
                        editor.setTitleSuffixEnable(false);
                        break;
                    case CITY:
                        Country country = (Country) objectMap.get(COUNTRY);
                        editor.setParentId(country.getId());
                        editor.setTitleLabelText("Город: [" + country.getTitle() + "]");
                        break;
                    case STREET:
                        City city = (City) objectMap.get(CITY);
                        editor.setParentId(city.getId());
                        editor.setTitleLabelText("Улица: [" + city.getCountry().getTitle() + ", " + city.getTitle() + "]");
                        break;
                    case AREA:
                        city = (City) objectMap.get(CITY);
                        editor.setParentId(city.getId());
                        editor.setTitleLabelText("Район: [" + city.getCountry().getTitle() + ", " + city.getTitle() + "]");
                        break;
                    case QUARTER:
                        city = (City) objectMap.get(CITY);
                        editor.setParentId(city.getId());
                        editor.setTitleLabelText("Квартал: [" + city.getCountry().getTitle() + ", " + city.getTitle() + "]");
                        break;
                }
            }
            editor.open();
        }
    }

    /**
     * Clears the given level and every level below it. Streets, areas and quarters are siblings
     * under a city, so clearing any one of them clears all three plus houses. For example,
     * clearing CITY unlocks city, street, area, quarter and house.
     */
    private void resetData(AddressEntityType mode) {
        switch (mode) {
            case COUNTRY:
                unsetBlock(COUNTRY);
                unsetBlock(CITY);
                unsetBlock(STREET);
                unsetBlock(AREA);
                unsetBlock(QUARTER);
                unsetBlock(HOUSE);
                break;
            case CITY:
                unsetBlock(CITY);
                unsetBlock(STREET);
                unsetBlock(AREA);
                unsetBlock(QUARTER);
                unsetBlock(HOUSE);
                break;
            case STREET:
            case AREA:
            case QUARTER:
                unsetBlock(STREET);
                unsetBlock(AREA);
                unsetBlock(QUARTER);
                unsetBlock(HOUSE);
                break;
            case HOUSE:
                unsetBlock(HOUSE);
                break;
            default:
                break;
        }
    }

    /**
     * The tab order street, quarter, area fixes the index that setData sends as the house
     * "submode", so the order must match that code.
     */
    private JPanel getSearchPanel() {
        tabbedPane.add(getSearchPanel("", STREET), "Улица");
        tabbedPane.add(getSearchPanel("", QUARTER), "Квартал");
        tabbedPane.add(getSearchPanel("", AREA), "Район");

        int y = 0;
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder("Параметры поиска"));
        // Setting the minimum, preferred and maximum size to the same value pins the panel width
        // at 300 while keeping its natural height.
        Dimension dimension = panel.getPreferredSize();
        dimension.setSize(300.0, dimension.getHeight());
        panel.setMinimumSize(dimension);
        panel.setPreferredSize(dimension);
        panel.setMaximumSize(dimension);
        panel.add(getSearchPanel("Страна:", COUNTRY), new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(getSearchPanel("Город:", CITY), new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
        panel.add(tabbedPane, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 10, 5, 10), 0, 0));
        panel.add(getSearchPanel("Дом/дробь:", HOUSE), new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
        // The glue takes all the extra vertical weight (1.0), pushing the filter blocks to the top
        // of the panel.
        panel.add(Box.createGlue(), new GridBagConstraints(0, y++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * The import dialog gets the id of the parent one level up, or the placeholder bean's id when
     * nothing is locked. COUNTRY has no case here; setData hides the button at that level.
     */
    private JPanel getResultPanel() {
        importButton.addActionListener(e -> {
            switch (mode) {
                case CITY:
                    new ImportDialog("Импорт", ((Country) objectMap.getOrDefault(COUNTRY, new Country())).getId()).open();
                    break;
                case STREET:
                case AREA:
                case QUARTER:
                    new ImportDialog("Импорт", ((City) objectMap.getOrDefault(CITY, new City())).getId()).open();
                    break;
                case HOUSE:
                    new ImportDialog("Импорт", ((Street) objectMap.getOrDefault(STREET, new Street())).getId()).open();
                    break;
            }
        });
        JPanel navPanel = new JPanel(new GridBagLayout());
        navPanel.add(titleLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 15), 0, 0));
        navPanel.add(subTitleLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 30), 0, 0));
        navPanel.add(importButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 20), 0, 0));
        // Only the record-count label has horizontal weight, so it soaks up the spare width and
        // pushes the pager to the right edge.
        navPanel.add(recordCountLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 20), 0, 0));
        navPanel.add(pagePanel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(navPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        panel.add(tablePanel, new GridBagConstraints(0, 1, 1, 1, 1, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        return panel;
    }

    /**
     * Builds one labelled filter block. The field's name is set to the level key, so key and
     * button handlers can map the event source back to an entity type, and the field is registered
     * in filterMap under that key.
     */
    private JPanel getSearchPanel(String title, String table) {
        BGTextField filter = new BGTextField();
        filter.setName(table);
        filter.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                // getKeyChar is compared with VK_ENTER, which works because VK_ENTER has the same
                // value as the newline character, 10.
                if (event.getKeyChar() == KeyEvent.VK_ENTER) {
                    pagePanel.setPageIndex(1);
                    setData(getAddressEntityTypeByType(((BGTextField) event.getSource()).getName()));
                }
            }
        });
        filterMap.put(table, filter);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel(title), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 5, 10), 0, 0));
        panel.add(filter, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 5, 10), 0, 0));
        panel.add(getButtonPanel(table), new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 5, 10), 0, 0));
        return panel;
    }

    /**
     * Linear search over all AddressEntityType values by getType(); returns null when no type
     * matches the string.
     */
    private AddressEntityType getAddressEntityTypeByType(String type) {
        return Arrays.asList(AddressEntityType.values())
                .stream()
                .filter(a -> a.getType().equals(type))
                .findFirst()
                .orElse(null);
    }

    /**
     * The level key doubles as the action command of both buttons. "X" clears this level and
     * everything below, then reloads it. ">>" only reloads this level from page one. Only the
     * search button goes into buttonMap.
     */
    private JPanel getButtonPanel(String command) {
        BGButton clearButton = new BGButton("X");
        clearButton.setActionCommand(command);
        clearButton.addActionListener(actionEvent -> {
            pagePanel.setPageIndex(1);
            resetData(getAddressEntityTypeByType(actionEvent.getActionCommand()));
            setData(getAddressEntityTypeByType(actionEvent.getActionCommand()));
        });

        BGButton searchButton = new BGButton(">>");
        searchButton.setActionCommand(command);
        searchButton.addActionListener(actionEvent -> {
            pagePanel.setPageIndex(1);
            setData(getAddressEntityTypeByType(actionEvent.getActionCommand()));
        });
        buttonMap.put(command, searchButton);

        // The item texts must match the strings getSearchMode tests for, or the search mode falls
        // back to an empty code.
        BGComboBox<String> comboBox = new BGComboBox<>();
        comboBox.addItem("подстрока");
        comboBox.addItem("начинается");
        comboBox.addItem("заканчивается");
        comboBox.addItem("равна");
        searchModeMap.put(command, comboBox);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(comboBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        panel.add(clearButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        panel.add(searchButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Loads one page of the given level and updates the title, subtitle, import button, record
     * count and visible card. The mode is stored before the empty-filterMap check, so calls made
     * before the search panel exists only record the level. Countries, cities and city items are
     * handled here through AddressService; houses fall through to the XML request below.
     */
    public void setData(AddressEntityType mode) {
        this.mode = mode;
        if (filterMap.isEmpty()) {
            return;
        }
        String titleLabelText = "";
        String subTitleLabelText = "";
        try {
            AddressService addressService = getContext().getPort(AddressService.class);
            boolean handledLocally = true;
            if (AddressEntityType.COUNTRY == mode) {
                titleLabelText = "Страны";
                importButton.setVisible(false);
                // The request uses pagePanel's current page, and the page returned by the server
                // is written back so the pager shows the server's totals.
                SearchResult<Country> searchResult = addressService.searchCountryList(filterMap.get(COUNTRY).getText(), getSearchMode(searchModeMap.get(COUNTRY)), pagePanel.getPage());
                countryTableModel.setData(searchResult.getList());
                pagePanel.setPage(searchResult.getPage());
                recordCountLabel.setText("Всего записей: " + searchResult.getPage().getRecordCount());
                tableLayout.show(tablePanel, mode.getType());
            } else if (AddressEntityType.CITY == mode) {
                titleLabelText = "Города";
                // With no country locked, the placeholder's id is not positive. The import button
                // is then hidden and the subtitle says no country is chosen, but the city search
                // still runs with that id.
                int countryId = ((Country) objectMap.getOrDefault(COUNTRY, new Country())).getId();
                importButton.setVisible(countryId > 0);
                // The subtitle reuses the locked filter text, which setBlock set to the chosen
                // country's title.
                subTitleLabelText = countryId > 0 ? "( " + filterMap.get(COUNTRY).getText() + " )" : "(страна не выбрана)";
                SearchResult<City> searchResult = addressService.searchCityList(countryId, filterMap.get(CITY).getText(), getSearchMode(searchModeMap.get(CITY)), pagePanel.getPage());
                cityTableModel.setData(searchResult.getList());
                pagePanel.setPage(searchResult.getPage());
                recordCountLabel.setText("Всего записей: " + searchResult.getPage().getRecordCount());
                tableLayout.show(tablePanel, mode.getType());
            } else if (AddressEntityType.AREA == mode
                    || AddressEntityType.QUARTER == mode
                    || AddressEntityType.STREET == mode) {
                // Streets, areas and quarters share one path: the locked city's id scopes the
                // search, each call builds a fresh table model, and the shared "cityItem" card is
                // shown.
                int cityId = ((City) objectMap.getOrDefault(CITY, new City())).getId();
                importButton.setVisible(cityId > 0);
                subTitleLabelText = cityId > 0 ? "( " + filterMap.get(CITY).getText() + " )" : "(город не выбран)";
                SearchResult<? extends CityItem> searchResult = null;
                CityItemTableModel cityItemTableModel = null;
                if (AddressEntityType.AREA == mode) {
                    titleLabelText = "Районы";
                    cityItemTableModel = new CityItemTableModel("Районы");
                    searchResult = addressService.searchAreaList(cityId, filterMap.get(AREA).getText(), getSearchMode(searchModeMap.get(AREA)), pagePanel.getPage());
                } else if (AddressEntityType.QUARTER == mode) {
                    titleLabelText = "Квартала";
                    cityItemTableModel = new CityItemTableModel("Районы");
                    searchResult = addressService.searchQuarterList(cityId, filterMap.get(QUARTER).getText(), getSearchMode(searchModeMap.get(QUARTER)), pagePanel.getPage());
                } else if (AddressEntityType.STREET == mode) {
                    titleLabelText = "Улицы";
                    cityItemTableModel = new CityItemTableModel("Районы");
                    searchResult = addressService.searchStreetList(cityId, filterMap.get(STREET).getText(), getSearchMode(searchModeMap.get(STREET)), pagePanel.getPage());
                }
                cityItemTableModel.setData((List<CityItem>) searchResult.getList());
                cityItemTable.setModel(cityItemTableModel);
                pagePanel.setPage(searchResult.getPage());
                recordCountLabel.setText("Всего записей: " + searchResult.getPage().getRecordCount());
                tableLayout.show(tablePanel, "cityItem");
            } else {
                // HOUSE is the only level not matched above, so it goes through the generic XML
                // request.
                handledLocally = false;
            }
            if (!handledLocally) {
                Request request = new Request();
                request.setModule(getContext().getModule());
                request.setAction("SearchAddressDirectory");
                request.setAttribute("mode", mode);
                request.setPage(pagePanel);
                if (AddressEntityType.HOUSE == mode) {
                    titleLabelText = "Дома";
                    subTitleLabelText = "";
                    // filter tab: 0 - street, 1 - quarter, 2 - area
                    int submode = tabbedPane.getSelectedIndex();
                    // The submode is the selected filter tab, and it decides which locked parent
                    // id is sent with the request. For example, with the area tab selected (index
                    // 2), the locked area's id is sent as areaId.
                    request.setAttribute("submode", String.valueOf(submode));
                    if (submode == 1) {
                        int quarterId = ((Quarter) objectMap.getOrDefault(QUARTER, new Quarter())).getId();
                        request.setAttribute("quarterId", quarterId);
                        subTitleLabelText = quarterId > 0 ? "( " + filterMap.get(QUARTER).getText() + " )" : "(квартал не выбран)";
                        importButton.setVisible(quarterId > 0);
                    } else if (submode == 2) {
                        int areaId = ((Area) objectMap.getOrDefault(AREA, new Area())).getId();
                        request.setAttribute("areaId", areaId);
                        subTitleLabelText = areaId > 0 ? "( " + filterMap.get(AREA).getText() + " )" : "(район не выбран)";
                        importButton.setVisible(areaId > 0);
                    } else {
                        int streetId = ((Street) objectMap.getOrDefault(STREET, new Street())).getId();
                        request.setAttribute("streetId", streetId);
                        subTitleLabelText = streetId > 0 ? "( " + filterMap.get(STREET).getText() + " )" : "(улица не выбран)";
                        importButton.setVisible(streetId > 0);
                    }
                    // The house filter text is sent as-is; no search-mode code is sent for houses.
                    request.setAttribute("searchHouse", filterMap.get(HOUSE).getText());
                }
                titleLabel.setText(titleLabelText);
                subTitleLabel.setText(subTitleLabelText);
                // The house table is filled only when checkStatus accepts the reply; the house
                // card is shown either way, so a failed reply leaves the previous rows visible.
                Document doc = getContext().getDocument(request);
                if (ClientUtils.checkStatus(doc)) {
                    setDocument(doc, mode.getType());
                }
                tableLayout.show(tablePanel, mode.getType());
            } else {
                // Labels for the local path are set only after the service call returns without an
                // exception.
                titleLabel.setText(titleLabelText);
                subTitleLabel.setText(subTitleLabelText);
            }
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    public void setDocument(Document doc)
            throws Exception {
        // Delegates with the country key as the table-model key.
        setDocument(doc, COUNTRY);
    }

    /**
     * Fills the model registered under the given key with every row element under table/data, then
     * updates the pager and record count from the attributes of the first "table" element.
     */
    public void setDocument(Document doc, String mode)
            throws Exception {
        Node tableNode = XMLUtils.getNode(doc, "table");
        List<Element> data = new ArrayList<>();
        for (Element element : XMLUtils.selectElements(doc, "//table/data/row")) {
            data.add(element);
        }
        tableModelMap.get(mode).setData(data);
        pagePanel.setPageInfo((Element) tableNode);
        recordCountLabel.setText("Всего записей: " + ((Element) tableNode).getAttribute("recordCount"));
    }

    /**
     * Turns the visible combo text into the server's search-mode code, for example "начинается"
     * into "start". Any other text gives an empty string.
     */
    private String getSearchMode(BGComboBox<String> comboBox) {
        String result = "";
        String item = comboBox.getSelectedItem();
        if (item.equals("подстрока")) {
            result = "subs";
        } else if (item.equals("начинается")) {
            result = "start";
        } else if (item.equals("заканчивается")) {
            result = "end";
        } else if (item.equals("равна")) {
            result = "equal";
        }
        return result;
    }

    /**
     * Locks a level on a chosen object: stores it in objectMap, shows its title in the read-only
     * filter field, and disables the search button and mode combo. The New action checks the
     * field's editable flag to tell whether a parent was chosen.
     */
    private void setBlock(String mode, Object item, String title) {
        objectMap.put(mode, item);
        filterMap.get(mode).setEditable(false);
        filterMap.get(mode).setText(title);
        buttonMap.get(mode).setEnabled(false);
        searchModeMap.get(mode).setEnabled(false);
    }

    /**
     * Undoes setBlock for one level: removes the object, clears and re-enables the filter field,
     * and re-enables its search button and mode combo.
     */
    private void unsetBlock(String mode) {
        objectMap.remove(mode);
        filterMap.get(mode).setEditable(true);
        filterMap.get(mode).setText("");
        buttonMap.get(mode).setEnabled(true);
        searchModeMap.get(mode).setEnabled(true);
    }

    /**
     * Table model for streets, areas and quarters; the name given to the constructor becomes the
     * header of the last column.
     */
    class CityItemTableModel
            extends BGTableModel<CityItem> {
        private String name = "?";

        public CityItemTableModel(String name) {
            super(CityItemTableModel.class.getName());
            this.name = name;
        }

        @Override
        protected void initColumns() {
            addColumnId();
            addColumn("Страна", 100, 150, 200, "country_title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Город", 0, 150, 250, "city_title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn(name, 0, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(CityItem cityItem, int column)
                throws Exception {
            // Columns are matched by identifier. Country and city titles come through the item's
            // city, the last column uses toTitle(), and any other column, such as the id, falls
            // back to BGTableModel.
            switch (getIdentifier(column)) {
                case "country_title":
                    return cityItem.getCity().getCountry().getTitle();
                case "city_title":
                    return cityItem.getCity().getTitle();
                case "title":
                    return cityItem.toTitle();
                default:
                    return super.getValue(cityItem, column);
            }
        }
    }

    /**
     * City rows show the parent country's title and the city's own toTitle(); other columns fall
     * back to BGTableModel.
     */
    class CityTableModel
            extends BGTableModel<City> {
        public CityTableModel() {
            super(CityTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumnId();
            addColumn("Страна", 100, 150, 200, "countryTitle", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Город", 0, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(City city, int column)
                throws Exception {
            String identifier = getIdentifier(column);
            if ("countryTitle".equals(identifier)) {
                return city.getCountry().getTitle();
            } else if ("title".equals(identifier)) {
                return city.toTitle();
            } else {
                return super.getValue(city, column);
            }
        }
    }

    /**
     * Defines only the id and title columns and no getValue override, so all cells go through
     * BGTableModel's default lookup.
     */
    class CountryTableModel
            extends BGTableModel<Country> {
        public CountryTableModel() {
            super(CountryTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumnId();
            addColumn("Страна", 0, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }

    /**
     * Rows are raw XML elements from the SearchAddressDirectory reply; the column identifiers name
     * the fields shown, and getValue is not overridden.
     */
    class HouseTableModel
            extends BGTableModel<Element> {
        public HouseTableModel() {
            super(HouseTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumnId();
            addColumn("Страна", 100, 150, 200, "country_title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Город", 0, 150, 250, "city_title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Район/Квартал/Улица", 0, -1, -1, "item_title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Дом", 70, 70, 70, "house", true, HorizontalAlignmentTableCellRenderer.RIGHT());
            addColumn("Комментарий", 0, -1, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }

    /**
     * Dialog that sends pasted text to the server import. Its data is the parent id chosen in
     * getResultPanel, and the current level of the outer tab decides the entity code.
     */
    class ImportDialog
            extends BGEditorDialog<Integer> {
        private JTextArea text = new JTextArea(20, 50);

        public ImportDialog(String title, Integer data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {
            text.setMargin(new Insets(3, 3, 3, 3));
            panel.add(new JLabel("Введите данные для импорта"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(new JScrollPane(text), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }

        @Override
        public boolean doApply()
                throws Exception {
            // Blank input, including whitespace only, is refused with a message, and the dialog
            // stays open because false is returned.
            if (text.getText().isBlank()) {
                ClientUtils.showErrorMessageDialog("Введите данные для импорта...");
                return false;
            }
            int mode;
            // Maps the outer tab's current level to the numeric code sent to the import service;
            // any level not listed sends 0.
            switch (DirectoryAddressEditorTab.this.mode) {
                case COUNTRY:
                    mode = AddressEntityType.COUNTRY.getCode();
                    break;
                case CITY:
                    mode = AddressEntityType.CITY.getCode();
                    break;
                case STREET:
                    mode = AddressEntityType.STREET.getCode();
                    break;
                case AREA:
                    mode = AddressEntityType.AREA.getCode();
                    break;
                case QUARTER:
                    mode = AddressEntityType.QUARTER.getCode();
                    break;
                case HOUSE:
                    mode = AddressEntityType.HOUSE.getCode();
                    break;
                default:
                    mode = 0;
                    break;
            }
            // Imports through the AddressService web service, then reloads the current level so
            // the new records appear; an exception from the import skips the reload.
            DirectoryAddressEditorTab.this.getContext().getWebService(AddressService.class, 0).addressImport(mode, data, text.getText());
            DirectoryAddressEditorTab.this.setData(DirectoryAddressEditorTab.this.mode);
            return true;
        }
    }
}
