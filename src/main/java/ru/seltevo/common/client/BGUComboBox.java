/*
 * Provides a combo box of GuiTitlable items with type-to-filter search. Typed characters go to the
 * key selection manager ksm, whose pattern, together with an optional Matcher, filters the list
 * kept in unfilteredData by a case-insensitive substring of each item's GUI title. Each filter
 * pass builds a new model, puts an optional "empty" value first, selects the first row and shows a
 * tooltip with the pattern above the box. setSelectedItem can find items by id, key or string
 * form, and getSelectedItem maps placeholder rows to null. When asyncFix is on, action listeners
 * run later on the event dispatch thread, and events fired while one of them runs are dropped.
 */
package ru.seltevo.common.client;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolTip;
import javax.swing.ListCellRenderer;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.Idable;
import ru.seltevo.common.util.Matcher;

public class BGUComboBox<I extends GuiTitlable> extends JComboBox<I> {
    /**
     * A single instance shared by every combo box; the renderer returns it for every separator
     * row, and updateUI refreshes its look.
     */
    private static final JSeparator separatorUI = new JSeparator(SwingConstants.HORIZONTAL);
    /**
     * Holds the current search pattern; init installs it as the key selection manager, and setData
     * resets it.
     */
    private BGUComboBoxKeySelectionManager ksm = new BGUComboBoxKeySelectionManager();
    // подсказка с текущим шаблоном поиска
    private Popup popup = null;

    /**
     * Ширина ячейки.
     */
    private int columnWidth = 0;

    /**
     * Количество столбцов.
     */
    private int columns = 0;

    /**
     * The popup width is cached; setData and every filtering pass with a non-null pattern clear
     * the flag, so the width is measured again from the new items.
     */
    private boolean prefferedPopupWidthCalculated = false;
    private int prefferedPopupWidth = 0;

    /**
     * An optional filter applied on top of the search pattern; setData and selectWithKeyChar both
     * check it.
     */
    private Matcher<I> currentCondition = null;
    /**
     * The list as last passed to setData, stored by reference and returned by getData; filtering
     * always starts from it, never from the current model.
     */
    private List<I> unfilteredData = null;

    /**
     * The renderer and setSelectedItem recognise separators by identity or by a toString of
     * "-----"; such rows draw as separatorUI and can't be selected.
     */
    public static final GuiTitlable SEPARATOR = new GuiTitlable() {
        @Override
        public String getGuiTitle() {
            return "-----";
        }
    };

    public static final KeyValue SEPARATOR2 = new KeyValue() {
        @Override
        public String getGuiTitle() {
            return "-----";
        }
    };

    /**
     * Put into the model as the only row when a pattern matches nothing; getSelectedItem returns
     * null for it.
     */
    private final GuiTitlable notFoundItem = new GuiTitlable() {
        @Override
        public String getGuiTitle() {
            return "=== Совпадений не найдено ===";
        }
    };
    /**
     * Inserted at index 0 of every rebuilt model; the renderer shows its title for null rows, and
     * getSelectedItem returns null for it.
     */
    private I assignedEmptyValue =null;

    /**
     * When true, fireActionEvent delivers events to listeners later through invokeLater rather
     * than calling them directly.
     */
    private final boolean asyncFix;

    public BGUComboBox() {
        this(true);
    }

    /**
     * Adds the listener that shows the pattern tooltip when the popup opens and hides it when the
     * popup closes, on top of the focus-based one that init registers.
     */
    public BGUComboBox(boolean asyncFix) {
        super(new DefaultComboBoxModel<I>());
        init();
        this.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                showPatternPopup();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                hidePatternPopup();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                hidePatternPopup();
            }
        });
        this.asyncFix = asyncFix;
    }

    // параметры-классы не используются
    public <K extends Comparable<K>,V> BGUComboBox(Class<? extends KeyValue> clazz, Class<? extends K> keyClass, Class<? extends V> valueClass ) {
        // This constructor registers no popup-open listener for the tooltip, so the tooltip
        // follows focus changes and key handling only, and asyncFix is always on.
        super( new DefaultComboBoxModel<I>() );
        init();
        this.asyncFix = true;
    }

    /**
     * Sets up behaviour shared by all constructors: pattern-based key selection, a tooltip that
     * follows focus, and a popup that is widened when it opens.
     */
    private void init() {
        this.setKeySelectionManager(ksm);
        this.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                showPatternPopup();
            }

            @Override
            public void focusLost(FocusEvent e) {
                hidePatternPopup();
            }
        });
        this.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {}

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // The scroll pane is only ever widened to the cached width and never narrowed; the
                // width is measured first if the cache has been cleared.
                BasicComboPopup popup = (BasicComboPopup) getUI().getAccessibleChild(BGUComboBox.this, 0);
                Component comp = popup.getComponent(0);
                if(comp instanceof JScrollPane) {
                    JScrollPane scrollpane = (JScrollPane) comp;
                    if(!prefferedPopupWidthCalculated) {
                        calcComboPopupWidth();
                    }
                    Dimension dim = scrollpane.getPreferredSize();
                    if(dim.width < prefferedPopupWidth) {
                        dim.width = prefferedPopupWidth;
                        scrollpane.setMaximumSize(dim);
                        scrollpane.setPreferredSize(dim);
                        scrollpane.setMinimumSize(dim);
                    }
                }
            }
        });
    }

    /**
     * The width is the larger of the box's preferred width and the widest item's toString in
     * pixels; a preferred width of 120 with items 80 and 200 px wide gives 200.
     */
    private void calcComboPopupWidth() {
        FontMetrics fm = this.getFontMetrics(this.getFont());
        BasicComboPopup popup = (BasicComboPopup) getUI().getAccessibleChild(BGUComboBox.this, 0);
        if(popup == null) {
            // Returns without setting the flag, so the width is measured again the next time the
            // popup opens.
            return;
        }
        int size = (int) this.getPreferredSize().getWidth();
        for (int i = 0; i < getItemCount(); i++) {
            Object item = getItemAt(i);
            if (item != null && item.toString() != null)
                if (size < fm.stringWidth(item.toString()))
                    size = fm.stringWidth(item.toString());
        }
        prefferedPopupWidth = size;
        prefferedPopupWidthCalculated = true;
    }

    /**
     * Any existing tooltip is removed first, and a new one appears only while a pattern is set;
     * its bottom edge lines up with the box's top-left corner on screen.
     */
    private void showPatternPopup() {
        if (popup != null) {
            popup.hide();
            popup = null;
        }
        String s = ksm.getPattern();
        if (s != null) {
            Point p = this.getLocationOnScreen();
            JToolTip toolTip = new JToolTip();
            toolTip.setTipText(s);
            PopupFactory popupFactory = PopupFactory.getSharedInstance();
            popup = popupFactory.getPopup(this, toolTip, p.x, p.y - toolTip.getPreferredSize().height);
            popup.show();
        }
    }

    private void hidePatternPopup() {
        if (popup != null) {
            popup.hide();
            popup = null;
        }
    }

    /**
     * Sends the key to ksm, then rebuilds the model from unfilteredData, keeping items that pass
     * both the condition and the pattern. With items "Москва" and "Минск" and the pattern "мо",
     * only "Москва" is left. It always returns true.
     */
    @Override
    public boolean selectWithKeyChar(char keyChar)
    {
        boolean result = true;
        if (keySelectionManager == null) {
            keySelectionManager = createDefaultKeySelectionManager();
        }
        this.ksm.selectionForKey(keyChar, this.getModel());
        showPatternPopup();
        Vector<I> data = new Vector<I>();
        String pattern = this.ksm.getPattern();
        // If setData was never called, nothing is added, so a non-null pattern leaves only the
        // not-found row.
        if(this.unfilteredData != null) {
            for (I item : unfilteredData) {
                if ((currentCondition == null || currentCondition.matched(item))
                        && (pattern == null || item.getGuiTitle().toLowerCase().contains(pattern.toLowerCase()))) {
                    data.add(item);
                }
            }
        }
        if(pattern == null) {
            result = true;
        } else {
            prefferedPopupWidthCalculated = false;

            if(data.isEmpty()) {
                ((Vector) data).add(notFoundItem);
            }
            result = true;
        }

        DefaultComboBoxModel<I> defaultComboBoxModel = new DefaultComboBoxModel<I>(data);
        this.setModel(defaultComboBoxModel);

        if(assignedEmptyValue!=null){
            defaultComboBoxModel.insertElementAt(assignedEmptyValue, 0);
        }

        // The first row is selected, and that row is the empty value when one is assigned.
        if (this.getItemCount() > 0) {
            this.setSelectedIndex(0);
            showPopup();
        }

        return result;
    }

    /**
     * While a pattern is active, Up and Down key presses move through the matches with
     * ksm.findNext and skip the default list navigation; Enter hides the pattern tooltip before
     * normal handling.
     */
    @Override
    public void processKeyEvent(final KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                hidePatternPopup();
                super.processKeyEvent(e);
                break;
            case KeyEvent.VK_ESCAPE:
                if(e.getID() == KeyEvent.KEY_PRESSED) {
                    // Escape goes to ksm here and then again inside selectWithKeyChar, which
                    // rebuilds the model from the resulting pattern.
                    this.ksm.selectionForKey('\u001b', this.dataModel);
                    this.selectWithKeyChar('\u001b');
                }
                super.processKeyEvent(e);
                break;
            case KeyEvent.VK_UP:
                if(this.ksm.getPattern() != null && e.getID() == KeyEvent.KEY_PRESSED) {
                    int index = this.ksm.findNext(this.dataModel, false);
                    if (index >= 0) {
                        this.setSelectedIndex(index);
                    }
                } else {
                    super.processKeyEvent(e);
                }
                break;
            case KeyEvent.VK_DOWN:
                if(this.ksm.getPattern() != null && e.getID() == KeyEvent.KEY_PRESSED) {
                    int index = this.ksm.findNext(this.dataModel, true);
                    if (index >= 0) {
                        this.setSelectedIndex(index);
                    }
                } else {
                    super.processKeyEvent(e);
                }
                break;
            default:
                super.processKeyEvent(e);
        }
    }

    /**
     * Wraps whatever renderer the look and feel installs, and does so on every UI change, so
     * titles and separators keep their rendering after a theme switch.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        separatorUI.updateUI();
        final ListCellRenderer<? super I> oldRenderer = getRenderer();
        setRenderer(
                new ListCellRenderer<I>() {
                    @Override
                    public Component getListCellRendererComponent(JList<? extends I> list, I value, int index, boolean isSelected, boolean cellHasFocus) {
                        Component c = oldRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                        // A null row is shown with the empty value's title when one is assigned.
                        if(assignedEmptyValue!=null && value==null){
                            ((JLabel)c).setText(assignedEmptyValue.getGuiTitle());
                        }
                        if (value == SEPARATOR
                                || value == SEPARATOR2
                                || (value != null && "-----".equals(value.toString()))) {
                            return separatorUI;
                        } else if(value instanceof GuiTitlable && c instanceof JLabel) {
                            ((JLabel) c).setText(value.getGuiTitle());
                        }
                        return c;
                    }
                }
        );
    }

    /**
     * Используется для лэйаута.
     */
    @Override
    public Dimension getPreferredSize() {
        // With columns at 0 the width from super is kept; otherwise it is columns times the width
        // of 'm' plus the insets, so 10 columns at 8 px with 2 px insets on each side give 84. The
        // height is always the look-and-feel button height.
        Dimension size = super.getPreferredSize();
        if (columns != 0) {
            final Insets insets = getInsets();
            size.width = columns * getColumnWidth() + insets.left + insets.right;
        }
        size.height = LookAndFeelUtils.BUTTON_HEIGHT.get();
        return size;
    }

    private int getColumnWidth() {
        // A value of 0 means the width has not been measured yet; after the first measurement it
        // is reused even if the font changes.
        if (columnWidth == 0) {
            FontMetrics metrics = getFontMetrics(getFont());
            columnWidth = metrics.charWidth('m');
        }
        return columnWidth;
    }

    /**
     * Возвращает выбранный элемент.
     */
    @Override
    public I getSelectedItem() {
        // Both the assigned empty value and the not-found row count as no selection. Otherwise the
        // item at the selected index is returned, which is null when nothing is selected.
        Object si = super.getSelectedItem();
        if (assignedEmptyValue ==si) {
            return null;
        } else if (notFoundItem == si) {
            return null;
        }

        return getItemAt(getSelectedIndex());
    }

    /**
     * Возвращает выбранный обернутый в Optional элемент.
     */
    public Optional<I> optSelectedItem() {
        return Optional.ofNullable(this.getSelectedItem());
    }

    /**
     * Устанавливает выбранный элемент.
     */
    @Override
    public void setSelectedItem(Object o) {
        // A null value is passed straight to the superclass, which clears the selection.
        if (o == null) {
            super.setSelectedItem(o);
            return;
        }
        // Separators are ignored, so the previous selection stays.
        if (o == SEPARATOR || o == SEPARATOR2 || "-----".equals(o.toString())) {
            return;
        }
        if (o instanceof Separator) {
            return;
        }

        // Idable values are matched by id, so an equal-id item from another list instance selects
        // the one held by the model. Items that are not Idable are skipped.
        if (o instanceof Idable) {
            int id = ((Idable) o).getId();
            int size = getItemCount();
            for (int i = 0; i < size; i++) {
                Object o2 = getItemAt(i);
                if (o2 instanceof Idable && ((Idable) o2).getId() == id) {
                    super.setSelectedItem(o2);
                    return;
                }
            }
        } else if (o instanceof Integer) {
            // An Integer matches an Idable item by id, an Integer item by equality, a String item
            // by its decimal form, or a KeyValue item by key, whichever comes first in list order.
            int size = getItemCount();
            for (int i = 0; i < size; i++) {
                Object o2 = getItemAt(i);
                if (o2 instanceof Idable) {
                    if (o.equals(((Idable) o2).getId())) {
                        super.setSelectedItem(o2);
                        return;
                    }
                } else
                    // для особых случаев
                if (o2 instanceof Integer) {
                    if (o2.equals(o)) {
                        super.setSelectedItem(o2);
                        return;
                    }
                } else if (o2 instanceof String) {
                    if (o2.equals(o.toString())) {
                        super.setSelectedItem(o2);
                        return;
                    }
                } else if (o2 instanceof KeyValue) {
                    if (((KeyValue) o2).getKey().equals(o)) {
                        super.setSelectedItem(o2);
                        return;
                    }
                }
            }
        } else if (o instanceof KeyValue) {
            KeyValue kv = (KeyValue)o;
            int size = getItemCount();
            for (int i = 0; i < size; i++) {
                Object o2 = getItemAt(i);
                // Items that are not KeyValue are skipped. A null key never matches.
                if (o2 instanceof KeyValue && kv.getKey() != null && kv.getKey().equals(((KeyValue)o2).getKey())) {
                    super.setSelectedItem(o2);
                    return;
                }
            }
        } else if (o instanceof String) {
            // A String such as "15" matches an Idable with id 15 after parsing with
            // Utils.parseInt; it matches other items by string form, equality or KeyValue key.
            int size = getItemCount();
            for (int i = 0; i < size; i++) {
                Object o2 = getItemAt(i);
                if (o2 instanceof Idable) {
                    if (Utils.parseInt((String) o) == ((Idable) o2).getId()) {
                        super.setSelectedItem(o2);
                        return;
                    }
                } else if (o2 instanceof Integer) {
                    if (o.equals(String.valueOf(o2))) {
                        super.setSelectedItem(o2);
                        return;
                    }
                } else if (o2 instanceof String) {
                    if (o2.equals(o)) {
                        super.setSelectedItem(o2);
                        return;
                    }
                } else if (o2 instanceof KeyValue) {
                    if (((KeyValue) o2).getKey().equals(o)) {
                        super.setSelectedItem(o2);
                        return;
                    }
                }
            }
        }
        // When nothing above matched, JComboBox does its own equals-based lookup in the model.
        super.setSelectedItem(o);
    }

    /**
     * Resets the search pattern and applies only the content filter. With 5 items, 3 of them
     * passing the condition, and an empty value assigned, the new model has 4 rows and the empty
     * value is selected.
     */
    public void setData(List<I> items) {
        this.unfilteredData = items;
        this.ksm.resetPattern();
        Vector<I> data = null;
        if(currentCondition != null) {
            data = new Vector<I>();
            for(I item : items)
                if(currentCondition.matched(item))
                    data.add(item);
        }
        else
            data = new Vector<I>(items);

        DefaultComboBoxModel<I> defaultComboBoxModel = new DefaultComboBoxModel<I>(data);
        setModel(defaultComboBoxModel);

        if(assignedEmptyValue!=null){
            defaultComboBoxModel.insertElementAt(assignedEmptyValue, 0);
        }

        if (this.getItemCount() > 0) {
            this.setSelectedIndex(0);
        }
        this.prefferedPopupWidthCalculated = false;
    }

    public List<I> getData() {
        return this.unfilteredData;
    }

    /**
     * A null matcher removes the filter; the model is rebuilt only if setData has already been
     * called.
     */
    public void setContentFilter(Matcher<I> currentCondition) {
        this.currentCondition = currentCondition;
        this.refreshFilter();
    }

    public void refreshFilter() {
        if( this.unfilteredData != null )
            this.setData(this.unfilteredData);
    }

    @SuppressWarnings("serial")
    public static class Separator extends KeyValue {
        public Separator(String title) {
            super();
            setValue(title);
        }
    }

    // слушатели вызываются позже в event dispatch thread; пока они выполняются, новые события не рассылаются
    private AtomicInteger eventsWorking = new AtomicInteger(0);

    /**
     * Builds one ActionEvent right away, with the current event time and modifiers, and queues a
     * call for each listener in reverse order of registration. The counter is checked when the
     * event is fired, so an event fired while a queued listener is running, for example one
     * triggered by that listener changing the selection, is dropped for all listeners.
     */
    @Override
    protected void fireActionEvent() {
        if( !asyncFix) {
            super.fireActionEvent();
            return;
        }

        if(eventsWorking.intValue() == 0) {
            Object[] listeners = listenerList.getListenerList();
            long mostRecentEventTime = EventQueue.getMostRecentEventTime();
            int modifiers = 0;
            AWTEvent currentEvent = EventQueue.getCurrentEvent();
            if (currentEvent instanceof InputEvent) {
                modifiers = ((InputEvent) currentEvent).getModifiers();
            } else if (currentEvent instanceof ActionEvent) {
                modifiers = ((ActionEvent) currentEvent).getModifiers();
            }
            final ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand(), mostRecentEventTime, modifiers);
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == ActionListener.class) {
                    final ActionListener al = (ActionListener) listeners[i + 1];
                    SwingUtilities.invokeLater(
                        new Runnable() {
                            public void run() {
                                eventsWorking.incrementAndGet();
                                try {
                                    al.actionPerformed(e);
                                } finally {
                                    // Lowered even if the listener throws.
                                    eventsWorking.decrementAndGet();
                                }
                            }
                        }
                    );
                }
            }
        }
    }

    /**
     * Позволяет добавить в начало значение для случая когда значение не выбрано.
     * Само значение должно реализовывать методы {@link GuiTitlable#getGuiTitle()}
     */
    public void assignEmptyValue(I titleEmptyValue) {
        // Only the first call has an effect; the value is inserted into the current model now, and
        // setData and pattern filtering put it back at the top each time they rebuild the model.
        if(assignedEmptyValue ==null) {
            assignedEmptyValue = titleEmptyValue;
            ((DefaultComboBoxModel) getModel()).insertElementAt(assignedEmptyValue, 0);
        }
    }

}
