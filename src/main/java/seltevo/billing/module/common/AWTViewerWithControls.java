/*
 * Puts a toolbar above an AWTViewer: a page navigator, a print button and a scale combo box with
 * percentages from 25 to 200. show loads a document into the viewer and resets the navigator to
 * page 1 with the viewer's page count. Turning a page in the navigator shows that page, picking a
 * scale re-renders at that percentage, and the print button prints the whole document. Errors from
 * the viewer are shown in message dialogs instead of being passed to the caller.
 */
package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;

public class AWTViewerWithControls extends JPanel {
    private AWTViewer viewer = new AWTViewer();

    private JComboBox<ComboBoxItem> scale = new JComboBox<>();

    private JButton printButton = new JButton();
    private BGControlPanelPages pagePanel = new BGControlPanelPages();

    public AWTViewerWithControls(){
        pagePanel.setKey(getClass().getName());
        printButton.setText("Печать");
        JPanel toolbarPanel = new JPanel(new GridBagLayout());

        toolbarPanel.add(new JLabel(" Размер: "), new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        toolbarPanel.add(scale, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        toolbarPanel.add(printButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        toolbarPanel.add(pagePanel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        // The horizontal glue in column 0 is the only toolbar cell with weight, so it takes up the
        // spare width and pushes the navigator, print button, label and combo to the right.
        toolbarPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));

        scale.removeAllItems();

        scale.addItem(new ComboBoxItem(25, "25"));
        scale.addItem(new ComboBoxItem(50, "50"));
        scale.addItem(new ComboBoxItem(75, "75"));
        scale.addItem(new ComboBoxItem(100, "100"));
        scale.addItem(new ComboBoxItem(125, "125"));
        scale.addItem(new ComboBoxItem(150, "150"));
        scale.addItem(new ComboBoxItem(175, "175"));
        scale.addItem(new ComboBoxItem(200, "200"));
        scale.setSelectedItem("100");

        // Размещаем основные элементы

        setLayout(new GridBagLayout());
        add(toolbarPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        // The viewer takes all of the vertical weight, so the toolbar keeps its preferred height.
        add(viewer, new GridBagConstraints(0, 1, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // The listeners are added only after the combo has been filled, so adding items does not
        // trigger scale changes while the panel is being built.
        printButton.addActionListener(e -> print_actionPerformed(e));
        scale.addItemListener(e -> scale_itemStateChanged(e));
        pagePanel.addPropertyChangeListener(e -> pages_propertyChange(e));
        try {
            // No document has been loaded yet, so this only draws the placeholder page at full
            // size.
            viewer.setScaleFactor(1.0);
        } catch (BGException e) {
            // эту ошибку тут игнорируем, она не имеет здесь особого смысла
        }
    }


    private void scale_itemStateChanged(ItemEvent e) {
        // Changing the selection fires a DESELECTED event and then a SELECTED event. Skipping the
        // first one means the page is re-rendered only once.
        if (e.getStateChange() != ItemEvent.DESELECTED) {
            ComboBoxItem selectedScaleValue = (ComboBoxItem) scale.getSelectedItem();
            if (selectedScaleValue != null) {
                try {
                    String scaleString = String.valueOf(selectedScaleValue.getObject());
                    // The item holds the integer percent, e.g. 75 gives a scale factor of 0.75.
                    viewer.setScaleFactor(Integer.valueOf(scaleString) / 100.0);
                } catch (Exception ex) {
                    // This also catches a NumberFormatException if the stored value is not an
                    // integer.
                    ClientUtils.showMessageDialog("Ошибка установки масштаба (проблема с шаблоном?)");
                }
            }
        }
    }

    private void pages_propertyChange(PropertyChangeEvent e) {
        // перехватываем только события, связанные с нажатием на кнопку листания
        String propertyName = e.getPropertyName();
        if (propertyName != null && e.getPropertyName().startsWith("to")) {

            try {
                // The navigator counts from 1 and the viewer from 0, so navigator page 3 shows
                // viewer page 2.
                viewer.showPage(pagePanel.getPageIndex()-1);
            } catch (BGException ex) {
                ClientUtils.showMessageDialog("Ошибка установки страницы "+pagePanel.getPageIndex()+" (проблема с шаблоном?)");
            }


        }
    }

    private void print_actionPerformed(ActionEvent e) {
        viewer.print();
    }

    public void show(Document doc){
        try {
            viewer.setData(doc);
            pagePanel.setPageIndex(1);
            // A document with no pages still gives the navigator a count of 1, so it never gets a
            // count of zero.
            pagePanel.setPageCount(viewer.getNumberOfPages()>0?viewer.getNumberOfPages():1);
        } catch (Exception ex) {
            ClientUtils.showMessageDialog("Ошибка показа документа (проблема с шаблоном?)");
        }
    }
}
