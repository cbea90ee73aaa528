/*
 * Builds an address condition for an entity filter from a street chosen by server search, a house
 * picked from that street's house list, and free-text flat and room fields. Typing more than two
 * characters in the street box queries AddressService. Picking or entering a street with a
 * positive id loads its houses through an "admin"/"FilterHouse" request into houses. House typing
 * then filters that cached list locally. The selected ids, the houses list and the text fields are
 * shared state reset by the listeners as the user edits. getFilter yields a condition only after
 * both a street and a house with positive ids are committed.
 */
package ru.seltevo.oss.kernel.entity.client.filter;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGComboBoxWithSearch;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.contract.AddressUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.FocusManager;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrAddress;

public class FilterEntityAttrAddressPanel extends FilterEntityAttrDefaultPanel<FilterEntityAttrAddress> {

    protected BGComboBox<ComboBoxItem> street;
    protected BGComboBoxWithSearch house;
    protected IntTextField pod_TF;
    protected BGTextField flat_TF;
    protected BGTextField room_TF;
    private JPanel topPanel = null;
    /**
     * Street and house ids stay at -1 until committed, and clearFilter sets them to 0; getFilter
     * only accepts values above 0, so both mean nothing selected.
     */
    protected int selectedStreetId = -1;
    protected int selectedHouseId = -1;
    /**
     * Holds the "data/list/item" elements of the last street whose houses were loaded; it stays
     * null until a positive street id is loaded.
     */
    Iterable<Element> houses = null;



    public FilterEntityAttrAddressPanel(Supplier<Map<Integer, List<EntitySpecAttr>>> parameterTypeMap) {
        super(EntitySpecAttrType.ADDRESS.getCode(), parameterTypeMap);
        street = new BGComboBox<ComboBoxItem>();
        house = new BGComboBoxWithSearch(0);
        flat_TF = new BGTextField();
        pod_TF = new IntTextField();
        room_TF = new BGTextField();
    }

    @Override
    protected void jbInit() {
        super.jbInit();
        // Both editors are cast to text components so the key listeners can read and reset the
        // typed text and caret.
        final JTextComponent editor = (JTextComponent) street.getEditor().getEditorComponent();
        final JTextComponent editorHouse = (JTextComponent) house.getEditor().getEditorComponent();

        editor.addKeyListener(new KeyAdapter() {
            private String previousEnteredText="";


            @Override
            public void keyReleased(KeyEvent e) {
                // This runs before the key is checked, so every released key, Up and Down
                // included, clears the house, flat and room and both selected ids.
                editorHouse.setText("");
                flat_TF.setText("");
                room_TF.setText("");
                selectedHouseId = -1;
                selectedStreetId = -1;
                if (e.getKeyChar() == '\n') {
                    streetEntered();
                } else if (e.getKeyChar() == 27) {
                    editor.setText("");
                    street.hidePopup();
                } else if (((e.getKeyCode() != KeyEvent.VK_DOWN && e.getKeyCode() != KeyEvent.VK_UP))) {
                    int caretPosition = editor.getCaretPosition();
                    String enteredText = editor.getText();
                    // Keys that do not change the text, such as Left or Right, are not searched
                    // again.
                    if (!enteredText.equals(previousEnteredText)) {
                        // With more than two characters the server is searched, so "Mai" gets
                        // search results, while "Ma" only gets a list holding the typed text.
                        if (enteredText.length() > 2) {
                            fillStreetList(enteredText);
                            street.hidePopup();
                            street.showPopup();
                            // The caret position is restored so typing continues at the same place
                            // after the list is refilled and the popup reopened.
                            editor.setCaretPosition(caretPosition);
                        }
                        if (enteredText.length() <= 2) {
                            initStreetPopup(enteredText);
                            street.hidePopup();
                        }

                    }
                    previousEnteredText = enteredText;
                }
            }
        });

        street.addActionListener(e-> {
            // Only found streets have positive ids, so choosing the typed-text item with id 0 does
            // not commit a street.
            if (Utils.parseInt(street.getSelectedId()) > 0) {
                streetEntered();
            }
        });

        editorHouse.addKeyListener(new KeyAdapter() {
            private String previousEnteredText="";


            @Override
            public void keyReleased(KeyEvent e) {
                selectedHouseId = -1;
                flat_TF.setText("");
                room_TF.setText("");
                if (e.getKeyChar() == '\n') {
                    houseEntered();
                } else if (e.getKeyChar() == 27) {
                    editorHouse.setText("");
                    house.hidePopup();
                } else if (((e.getKeyCode() != KeyEvent.VK_DOWN && e.getKeyCode() != KeyEvent.VK_UP))) {

                    int caretPosition = editorHouse.getCaretPosition();

                    String enteredText = editorHouse.getText();
                    if (!enteredText.equals(previousEnteredText)) {
                        // Unlike the street box, there is no minimum length and no server call;
                        // each changed text is filtered against the cached houses.
                        fillHouseList(enteredText);
                        house.hidePopup();
                        house.showPopup();
                        editorHouse.setCaretPosition(caretPosition);
                    }
                    previousEnteredText = enteredText;
                }
            }
        });
        // houseEntered runs here only when the event modifiers include the BUTTON1_MASK bit; Enter
        // is handled by the key listener instead.
        house.addActionListener(e->{if ((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0) { houseEntered(); }});
        // The search combo also reports by property name: "fillText" refilters with the new text,
        // "textEntered" commits the house, and "resetAllText" clears the same house-dependent
        // state as typing does.
        house.addPropertyChangeListener(e->{
            if (e.getPropertyName().equals("fillText")) {
                fillHouseList(String.valueOf(e.getNewValue()));
            } else if (e.getPropertyName().equals("textEntered")) {
                houseEntered();
            } else if (e.getPropertyName().equals("resetAllText")) {
                selectedHouseId = -1;
                flat_TF.setText("");
                room_TF.setText("");
            }
        });
        flat_TF.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Any change to the flat clears the room, and Enter moves focus on to the next
                // field.
                room_TF.setText("");
                if (e.getKeyChar() == '\n') {
                    FocusManager.getCurrentManager().focusNextComponent();
                    return;
                }
            }
        });
        room_TF.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyChar() == '\n') {
                    FocusManager.getCurrentManager().focusNextComponent();
                    return;
                }
            }
        });

        // Street and house each take a label row and a field row spanning both columns, and flat
        // and room sit side by side in rows 5 and 6.
        final JPanel addressParams = new JPanel(new GridBagLayout());

        addressParams.add(new JLabel("Улица:"), new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));
        addressParams.add(street, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));

        addressParams.add(new JLabel("Дом [дробь]:"), new GridBagConstraints(0, 3, 2, 1, 1, 0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));
        addressParams.add(house, new GridBagConstraints(0, 4, 2, 1, 1, 0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));

        addressParams.add(new JLabel("Квартира:"), new GridBagConstraints(0, 5, 1, 1, 0, 0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));
        addressParams.add(flat_TF, new GridBagConstraints(0, 6, 1, 1, 1, 0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));

        addressParams.add(new JLabel("ком."),
                new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 3), 0, 0));
        addressParams.add(room_TF,
                new GridBagConstraints(1, 6, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 3), 0, 0));

        street.setEditable(true);
        house.setEditable(true);

        topPanel = new JPanel(new GridBagLayout());
        topPanel.setBorder(new BGTitleBorder(" Условие "));

        topPanel.add(addressParams, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // paramsList is placed below the condition panel with vertical weight 1, so it takes any
        // extra height while topPanel keeps its preferred height.
        BGSwingUtilites.wrapBorder(paramsList, " Параметры ");

        setLayout(new GridBagLayout());

        add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(paramsList, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    }

    /**
     * Resets the list to a single item with id 0 holding the typed text, so the typed text stays
     * first and is never taken as a found street.
     */
    private void initStreetPopup(String streetTitle) {
        street.removeAllItems();
        // добавляем собственно введённое значение
        street.addItem(new ComboBoxItem(0, streetTitle));
    }

    /**
     * Runs inside tryCall because the web-service call can throw.
     */
    private void fillStreetList(final String streetTitle) {

        tryCall(() -> {
        	
            // попытаемся отделить в поисковой строке идентификаторы на содержание населённого пункта
            String searchCity;
            String searchStreet;
            // Text after the first '(' is searched as the city and text before it as the street:
            // "Main (Spring" searches street "Main " in city "Spring".
            final int idx = streetTitle.indexOf('(');
            if (idx >= 0) {
                searchCity = streetTitle.substring(idx + 1);
                searchStreet = streetTitle.substring(0, idx);
            } else {
                searchStreet = streetTitle;
                searchCity = null;
            }

			AddressService addrService = getContext()
					.getWebService(AddressService.class, 0);
            List<Street> streetList = addrService.streetSearch(0,
                    searchStreet.replaceAll("\\(", " "), searchCity, new Page(1, 20));

            // The list is reset only after the search returns, so the typed item is first and the
            // results follow it.
            initStreetPopup(streetTitle);

            for (Street s : streetList) {
                // Each result is shown as "Title (City)", the same shape the '(' split above reads
                // back.
                street.addItem(new ComboBoxItem(s.getId(), s.getTitle() + " (" + s.getCity().getTitle() + ")"));
            }
        });
    }

    /**
     * Items match when their "house" attribute contains the typed text, case-sensitively. With
     * houses "12", "12A" and "112", typing "12" lists all three and selects "12" as the exact
     * match. Typing "12a" matches none, so only the typed item with id 0 is shown.
     */
    private void fillHouseList(final String houseTitle) {
        house.removeAllItems();
        if(houses!=null){
            ComboBoxItem selected=null;
            for (Element s : houses) {
                String houseItemTitle=XMLUtils.getAttribute(s, "house");
                if(houseTitle!=null && houseItemTitle!=null&& houseItemTitle.contains(houseTitle)) {
                    ComboBoxItem comboBoxItem = new ComboBoxItem(Integer.valueOf(XMLUtils.getAttribute(s, "id")), houseItemTitle);
                    house.addItem(comboBoxItem);
                    if (houseItemTitle.equalsIgnoreCase(houseTitle)) {
                        selected = comboBoxItem;
                    }
                }
            }
            // With no exact match ignoring case, the typed text is inserted at the top with id 0
            // and selected, so it stays in the editor.
            if(selected!=null) {
                house.setSelectedItem(selected);
            }else{
                house.insertItemAt(new ComboBoxItem(0, houseTitle), 0);
                house.setSelectedIndex(0);
            }
        } else{
            // With no houses loaded yet, the list holds only the typed text with id 0.
            house.addItem(new ComboBoxItem(0, houseTitle));
            house.setSelectedIndex(0);
        }
    }

    private void streetEntered() {
        tryCall(() -> {
            // An empty id means nothing is selected. The typed-text item gives id 0, which is
            // stored but loads no houses and leaves the previous houses list in place.
            if (!street.getSelectedId().equals("")) {
                selectedStreetId = Integer.valueOf(street.getSelectedId());
                // Focus moves on to the house box before the house list is requested.
                FocusManager.getCurrentManager().focusNextComponent();
                fillListByHouses(selectedStreetId);
            }
        });
    }

    private void houseEntered() {
        // A house with id 0, from typed text, is stored as 0, which getFilter rejects.
        if (!house.getSelectedId().equals("")) {
            selectedHouseId = Integer.valueOf(house.getSelectedId());
            FocusManager.getCurrentManager().focusNextComponent();
        }
    }

    private void fillListByHouses(int street) throws Exception {
        if (street > 0) {
            // The street id is sent as the "street" attribute. Each returned item is read later
            // for its "id" and "house" attributes.
            final Request request = new Request().setModule("admin").setAction("FilterHouse")
                    .setAttribute("street", street);
            Document doc = getContext().getDocument(request);
            houses = XMLUtils.selectElements(doc, "data/list/item");
        }
    }

    @Override
    public FilterEntityAttrAddress getFilter() {
        // Returns null unless both a street and a house with positive ids are committed, so
        // typed-only text never becomes a condition.
        if (selectedStreetId > 0 && selectedHouseId > 0) {
            // The city id comes from the selected street item's "cityId" value and falls back to 0
            // when it cannot be parsed.
            final int cityId = Utils.parseInt((String)street.getSelectedItem().get("cityId"), 0);
        	// The house number and its fraction are both split from the selected house label by
        	// AddressUtil. The entrance comes from pod_TF cast to int, and flat and room are
        	// passed as typed text.
        	return new FilterEntityAttrAddress(paramsList.getSelectedIds(), cityId, selectedStreetId, selectedHouseId, AddressUtil.getHouse(house.getSelectedItem().toString()), AddressUtil.getHouseFrac(house.getSelectedItem().toString()), (int) pod_TF.getValue(), flat_TF.getText(), room_TF.getText());
        }
        return null;
    }

    @Override
    public void clearFilter() {
        BGSwingUtilites.clearFields(street, house,pod_TF, flat_TF, room_TF);
        // Setting the ids to 0 makes getFilter return null until a street and a house are
        // committed again.
        selectedStreetId = 0;
        selectedHouseId = 0;
    }

    @Override
    protected void initActions() {
        // Builds the refresh action with updateParameters as its handler.
        new AbstractBGUPanel.BGActionRefresh(e -> updateParameters());
    }

}
