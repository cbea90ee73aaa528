/*
 * Builds a contract search panel that filters by address: the user picks a street from a
 * searchable combo box, then a house, flat and room, and chooses address parameters in the
 * inherited list. Typing in the street box queries the address web service for matching streets.
 * Entering a street loads that street's houses once from the "admin" module, and typing in the
 * house box then filters that cached list locally. The chosen street and house ids live in two
 * fields that the reset events put back to -1. doFilter sends the values to the open panel as a
 * map, getFilter packs them into a FilterEntityAttrAddress, and both stop when no street item is
 * selected.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import seltevo.billing.module.common.BGComboBoxWithSearch;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.contract.AddressUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrAddress;

public class ContractFilter_Address extends ContractFilter_Default {

    protected BGComboBoxWithSearch street = new BGComboBoxWithSearch(2);
    protected BGComboBoxWithSearch house = new BGComboBoxWithSearch(0);
    protected IntTextField pod_TF = new IntTextField();
    protected BGTextField flat_TF = new BGTextField();
    protected BGTextField room_TF = new BGTextField();

    /**
     * -1 means nothing chosen. streetEntered and houseEntered set these, the "resetAllText" events
     * restore -1, and doFilter and getFilter read them instead of the boxes' current ids.
     */
    protected int selectedStreetId = -1;
    protected int selectedHouseId = -1;

    /**
     * Holds the house "item" elements for the last street entered with a positive id, and stays
     * null until then. fillHouseList matches typed text against this cache instead of asking the
     * server on every keystroke.
     */
    Iterable<Element> houses = null;

    /**
     * Keeps the type that later serves as the parameter key and as the search type sent to the
     * open panel, builds the UI, and then makes the street box take focus whenever the panel is
     * shown.
     */
    public ContractFilter_Address(String type) {
        this.type = type;
        jbInit();
        addComponentListener(new FocusComponentListener());

    }

    /**
     * Only componentShown acts: it moves focus to the street box so typing can start at once. The
     * other callbacks are required by the interface and do nothing.
     */
    class FocusComponentListener implements ComponentListener {
        public void componentResized(ComponentEvent e) {
        }

        public void componentMoved(ComponentEvent e) {
        }

        public void componentShown(ComponentEvent e) {
            street.requestFocus(true);
        }

        public void componentHidden(ComponentEvent e) {
        }
    }

    private void jbInit() {
        // The mask test lets only actions that carry the mouse modifier load houses here. Keyboard
        // entry reaches streetEntered through the "textEntered" property below.
        this.street.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if ((e.getModifiers() & ActionEvent.MOUSE_EVENT_MASK) > 0) {
                    streetEntered();
                }
            }
        });
        this.street.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                // "fillText" carries the text typed so far and refreshes the suggestions. On
                // "resetAllText" everything that depends on the street is cleared: house id, house
                // text, flat and room. The cached house list is left as it was.
                if (e.getPropertyName().equals("fillText")) {
                    fillStreetList(String.valueOf(e.getNewValue()));
                } else if (e.getPropertyName().equals("textEntered")) {
                    streetEntered();
                } else if (e.getPropertyName().equals("resetAllText")) {
                    flat_TF.setText("");
                    room_TF.setText("");
                    selectedHouseId = -1;
                    selectedStreetId = -1;
                    house.resetTextFromEditor();
                }
            }
        });

        this.house.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if ((e.getModifiers() & ActionEvent.MOUSE_EVENT_MASK) > 0) {
                    houseEntered();
                }
            }
        });
        // Uses the same event scheme as the street box. Clearing the house drops only the house
        // id, flat and room, and the chosen street is kept.
        this.house.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("fillText")) {
                    fillHouseList(String.valueOf(e.getNewValue()));
                } else if (e.getPropertyName().equals("textEntered")) {
                    houseEntered();
                } else if (e.getPropertyName().equals("resetAllText")) {
                    selectedHouseId = -1;
                    flat_TF.setText("");
                    room_TF.setText("");
                }
            }
        });

        this.flat_TF.setColumns(10);
        // Every key released in the flat field empties the room field, so a room typed for another
        // flat is not kept. Enter moves focus on, as Tab would.
        this.flat_TF.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                room_TF.setText("");
                if (e.getKeyChar() == '\n') {
                    // эмулируем нажатие Tab
                    FocusManager.getCurrentManager().focusNextComponent();
                    return;
                }
            }
        });

        this.room_TF.setColumns(10);
        this.room_TF.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyChar() == '\n') {
                    // эмулируем нажатие Tab
                    FocusManager.getCurrentManager().focusNextComponent();
                    return;
                }
            }
        });

        // Calls fillStreetList with empty text, so the service gets an empty street mask and no
        // city mask, still limited to one page of 25. The button takes no focus, so the caret
        // stays in the street box.
        final BGButton streetAllButton = new BGButton("*");
        streetAllButton.setFocusable(false);
        streetAllButton.setMargin(new Insets(2, 2, 2, 2));
        streetAllButton.addActionListener(e -> fillStreetList(""));

        final JButton searchButton = new JButton("Найти");
        searchButton.setName("find");
        // Enter pressed on the focused button runs the search directly. Clicks reach the same
        // doFilter through the action listener.
        searchButton.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                if (((JButton) evt.getComponent()).getName().equals("find") &&
                        (evt.getKeyChar() == '\n')) {
                    doFilter(true);
                    return;
                }
            }
        });
        searchButton.addActionListener(e -> doFilter(true));

        JPanel addressParams = new JPanel(new GridBagLayout());
        addressParams.setBorder(new BGTitleBorder(" Условие "));
        addressParams.add(new JLabel("Улица:"),
                new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        addressParams.add(this.street,
                new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        addressParams.add(streetAllButton,
                new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));

        JPanel addressSubPanel = new JPanel(new GridBagLayout());

        addressSubPanel.add(new JLabel("Дом [дробь]:"),
                new GridBagConstraints(0, 1, 2, 1, 1.0, 0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        addressSubPanel.add(this.house,
                new GridBagConstraints(0, 2, 3, 1, 1, 0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

        addressSubPanel.add(new JLabel("Квартира, офис:"),
                new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        addressSubPanel.add(new JLabel("Комната, помещение:"),
                new GridBagConstraints(1, 3, 1, 1, 1.0, 0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        addressSubPanel.add(this.flat_TF,
                new GridBagConstraints(0, 4, 1, 1, 1.0, 0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        addressSubPanel.add(this.room_TF,
                new GridBagConstraints(1, 4, 2, 1, 1.0, 0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        addressSubPanel.add(searchButton,
                new GridBagConstraints(0, 5, 3, 1, 1.0, 0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        addressParams.add(addressSubPanel,
                new GridBagConstraints(0, 5, 3, 1, 1, 0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // The strut in row 8 carries the only vertical weight in this panel, so spare height
        // collects below the fields instead of spreading them apart.
        addressParams.add(Box.createVerticalStrut(1),
                new GridBagConstraints(0, 8, 2, 1, 1, 1, GridBagConstraints.NORTH,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        this.street.setEditable(true);
        this.house.setEditable(true);

        this.paramsList.setBorder(new BGTitleBorder(" Параметры "));
        this.setLayout(new GridBagLayout());
        this.add(addressParams,
                new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(paramsList,
                new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Text after '(' is a city mask. For "Lenina (Mos" the street mask is "Lenina" and the city
     * mask is "Mos". For "Lenina (" the '(' is the last character, so the city mask stays null.
     * The first page of up to 25 matches is added after initPopup. On an error a dialog is shown,
     * and items added before the failure remain.
     */
    private void fillStreetList(String streetTitle) {
        String streetMask = null;
        String cityMask = null;

        // маска города может быть задана в скобках после маски улицы
        int pos = streetTitle.indexOf('(');
        if (pos < 0) {
            streetMask = streetTitle.trim();
        } else {
            streetMask = streetTitle.substring(0, pos).trim();
            if (pos < streetTitle.length() - 1) {
                cityMask = streetTitle.substring(pos + 1).trim();
            }
        }

        street.initPopup(streetTitle);

        try {
            AddressService as = getContext().getWebService(AddressService.class, 0);
            for (Street s : as.streetSearch(0, streetMask, cityMask, new Page(1, 25))) {
                ComboBoxItem item = new ComboBoxItem(s.getId(), s.getTitle() + " (" + s.getCity().getTitle() + ")");
                // The city id is stored as a string under "cityId". doFilter and getFilter parse
                // it back, defaulting to 0 when it is missing.
                item.put("cityId", String.valueOf(s.getCityId()));

                street.addItem(item);
            }
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Every cached house whose title contains the typed text (a case-sensitive test) is added, and
     * the one equal to it ignoring case is selected. For example, typing "12" against "12", "12A"
     * and "112" adds all three and selects "12". Typing "1" finds no exact match, so an item with
     * id 0 holding "1" is put first and selected. With no cache, only the typed text is offered,
     * also with id 0.
     */
    private void fillHouseList(String houseTitle) {
        house.removeAllItems();

        if (houses != null) {

            ComboBoxItem selected = null;

            for (Element s : houses) {
                String houseItemTitle = XMLUtils.getAttribute(s, "house");

                if (houseTitle != null && houseItemTitle != null && houseItemTitle.contains(houseTitle)) {

                    ComboBoxItem comboBoxItem = new ComboBoxItem(Integer.valueOf(XMLUtils.getAttribute(s, "id")), houseItemTitle);
                    house.addItem(comboBoxItem);

                    if (houseItemTitle.equalsIgnoreCase(houseTitle)) {
                        selected = comboBoxItem;
                    }
                }
            }

            if (selected != null) {
                house.setSelectedItem(selected);
            } else {
                // устанавливаем в начало списка текущий текст
                house.insertItemAt(new ComboBoxItem(0, houseTitle), 0);
                house.setSelectedIndex(0);
            }
        } else {
            house.addItem(new ComboBoxItem(0, houseTitle));
            house.setSelectedIndex(0);
        }
    }

    /**
     * A positive street id loads that street's houses. Any other value leaves the cached list from
     * the previous street untouched. Errors are shown in a dialog.
     */
    private void streetEntered() {
        try {
            selectedStreetId = Utils.parseInt(street.getSelectedId());

            if (selectedStreetId > 0) {
                fillListByHouses(selectedStreetId);
            }

        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * An empty id means no listed house is selected and gives -1. Items built from typed text have
     * id 0, so they yield no positive house id, and doFilter then falls back to the house text.
     */
    private void houseEntered() {
        if(!house.getSelectedId().equals("")){
            selectedHouseId = Integer.valueOf(house.getSelectedId());
        }else selectedHouseId = -1;
    }

    /**
     * Asks the "admin" module's FilterHouse action for the street's houses and caches the
     * data/list/item elements, whose "house" and "id" attributes fillHouseList reads. A
     * non-positive id clears the cache.
     */
    private void fillListByHouses(int streetId) throws Exception {
        if (streetId > 0) {
            Request request = new Request();
            request.setModule("admin");
            request.setAction("FilterHouse");
            request.setAttribute("street", streetId);
            Document doc = getDocument(request);
            houses = XMLUtils.selectElements(doc, "data/list/item");
        } else {
            houses = null;
        }
    }

    /**
     * Puts "parameters", "city" and "street" in the map. Next comes either "houseId" for a listed
     * house, or "house" and "frac" split from the house text by AddressUtil. Last come "flat" and
     * "room" as typed. With no street item an error dialog appears. When neither the street id nor
     * the city id is positive, nothing is sent and no message is shown.
     */
    public void doFilter(boolean new_page) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("parameters", paramsList.getListValues());

        ComboBoxItem comboBoxItem = street.getSelectedItem();

        if (comboBoxItem == null) {
            ClientUtils.showErrorMessageDialog("Необходимо указать улицу");
            return;
        }

        int cityId = Utils.parseInt((String) comboBoxItem.get("cityId"), 0);

        if (selectedStreetId > 0 || cityId > 0) {
            params.put("city", cityId);
            params.put("street", selectedStreetId);

            if(selectedHouseId > 0) {
                params.put("houseId", selectedHouseId);
            } else {
                Object houseItem = house.getSelectedItem();

                if (houseItem != null) {
                    // вытаскиваем номер дома и его дробь из строки с номером дома
                    params.put("house", AddressUtil.getHouse(houseItem.toString()));
                    params.put("frac", AddressUtil.getHouseFrac(houseItem.toString()));
                }
            }

            params.put("flat", flat_TF.getText());
            params.put("room", room_TF.getText());
            openPanel.doFilter(params, type, new_page);
        }
    }

    /**
     * Uses the same inputs as doFilter but returns a filter instead of sending. It returns null
     * when no street item is selected or its city id is not positive. The house id is the selected
     * house item's object parsed as a number, or 0 when there is none. Number and fraction come
     * from the item's text, or from "" when no house is selected.
     */
    public FilterEntityAttrAddress getFilter() {
        ComboBoxItem streetItem =  street.getSelectedItem();

        if (streetItem == null) {
            return null;
        }

        int cityId = Utils.parseInt((String) streetItem.get("cityId"), 0);
        ComboBoxItem houseItem = house.getSelectedItem();

        int houseId = Utils.parseInt(Optional.ofNullable(houseItem)
                                             .map(a -> String.valueOf(a.getObject()))
                                             .orElse(null), 0);

        if (cityId > 0) {
            return new FilterEntityAttrAddress(
                    new HashSet(paramsList.getListIds()),
                    cityId,
                    selectedStreetId,
                    houseId,
                    AddressUtil.getHouse(house.getSelectedItem() != null ? house.getSelectedItem().toString() : ""),
                    AddressUtil.getHouseFrac(house.getSelectedItem() != null ? house.getSelectedItem().toString() : ""),
                    (int) pod_TF.getValue(),
                    flat_TF.getText(),
                    room_TF.getText());
        }

        return null;
    }

    /**
     * Loads the parameter list, with this panel's type as the key.
     */
    public void setParametersList(Element el) {
        setParameters(el, String.valueOf(type), true, false);
    }
}
