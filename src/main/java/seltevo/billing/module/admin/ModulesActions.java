/*
 * Lets the user choose a module type from a combo box and shows that module's list of action
 * choices, one card per module, in a CardLayout panel. setData rebuilds the combo items and the
 * cards together from the /data/module elements, keyed by each module's name attribute. getActions
 * reads the values of every card, not just the visible one, and joins them into one
 * comma-separated string. The combo listener switches cards only while fl is true, and setData
 * sets it to true after its loop.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class ModulesActions
    extends BGPanel {

  BGTitleBorder moduleTypeBorder = new BGTitleBorder();
  BGTitleBorder actionsBorder = new BGTitleBorder();
  CardLayout cardLayout = new CardLayout();
  JComboBox<ComboBoxItem> moduleType = new JComboBox<>();
  /**
   * Card names are the module names, which the combo items hold as their objects.
   */
  JPanel actionsPanel = new JPanel(cardLayout);
  JPanel moduleTypePanel = new JPanel(new GridBagLayout());

  public ModulesActions() {
    try {
      jbInit();
    }
    catch (Exception ex) {
      ClientUtils.showErrorMessageDialog(ex);
    }
  }

  private void jbInit() throws Exception {

    moduleTypeBorder.setTitle("Тип модуля");
    actionsBorder.setTitle("Действия");

    actionsPanel.setBorder(actionsBorder);

    moduleType.addItemListener(e -> moduleType_itemStateChanged(e));

    moduleTypePanel.setBorder(moduleTypeBorder);

    moduleTypePanel.add(moduleType,
                      new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.HORIZONTAL,
                                             new Insets(5, 5, 5, 5), 0, 0));

    this.setLayout(new GridBagLayout());
    this.add(moduleTypePanel,
             new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                    GridBagConstraints.CENTER,
                                    GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 0, 0, 0), 0, 0));
    this.add(actionsPanel,
             new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                                    GridBagConstraints.CENTER,
                                    GridBagConstraints.BOTH,
                                    new Insets(0, 0, 0, 0), 0, 0));
  }

  public void setData(Document doc) throws Exception {

    // Cards and items are cleared together so they stay matched by name; while fl is false, item
    // events fired by addItem do not switch cards.
    actionsPanel.removeAll();
    moduleType.removeAllItems();
    fl = false;

    for (Element module : XMLUtils.selectElements(doc.getDocumentElement(), "/data/module")) {
      String name = module.getAttribute("name");
      String title = module.getAttribute("title");

      // The listener reads the item's object back as the card name, so it must be the same name
      // the card is added under below.
      moduleType.addItem(new ComboBoxItem(name, title));

      BGControlPanelListSelect actions = new BGControlPanelListSelect();
      ClientUtils.buildList(actions, module);
      actionsPanel.add(actions, name);
    }
    // JComboBox selects the first item added to an empty model, and CardLayout shows the first
    // card added, so both already show the first module without the listener.
    fl = true;
  }

  void moduleType_itemStateChanged(ItemEvent e) {
    if (fl && e.getStateChange() == ItemEvent.SELECTED) {
      ComboBoxItem item = (ComboBoxItem) moduleType.getSelectedItem();
      String module = (String) item.getObject();
      cardLayout.show(actionsPanel, module);
    }
  }

  public String getActions() {
    StringBuffer actions = new StringBuffer();
    int count = actionsPanel.getComponentCount();

    // Cards are read in the order they were added, and the cast holds because setData adds only
    // BGControlPanelListSelect cards; two cards returning V1 and V2 give "V1,V2", and no modules
    // give an empty string.
    for (int i = 0; i < count; i++) {
      BGControlPanelListSelect moduleList = (BGControlPanelListSelect) actionsPanel.getComponent(i);
      actions.append(moduleList.getListValues());
      if (i < count - 1) {
        actions.append(",");
      }
    }

    return actions.toString();
  }

}
