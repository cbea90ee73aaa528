/*
 * A button opens a two-column popup for picking a category and then one of its subcategories, and
 * the button's label shows the pair as "category / subcategory". setData turns the IdTitle lists
 * into string arrays, which hold the id, the title and, for categories only, the linked
 * subcategory ids. The popup is rebuilt on each opening. Hovering a category filters the visible
 * subcategories, hovering a subcategory marks it, and a click fires "changeData". The outer panel
 * then stores the new pair, closes the popup, updates the button and fires "changeData" itself.
 */
package ru.seltevo.common.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public class BGControlPanelCategorySubcategory
    extends JPanel
{
    /**
     * Property name that both the popup and this panel fire; listeners on the panel react to it
     * once the selection has changed.
     */
    public static final String PROPERTY_NAME_CHANGE_DATA = "changeData";

    JButton button = new JButton()
    {{
        addActionListener(e -> setPopupVisible(true));
    }};

    /**
     * Rows are {id, title, linked subcategory ids} for categories and {id, title} for
     * subcategories, built by setData.
     */
    List<String[]> categoryList;
    List<String[]> subcategoryList;

    /**
     * These hold the same array objects that are in the lists, and the popup's identity comparison
     * in changeData relies on that.
     */
    String[] selectedCategory;
    String[] selectedSubcategory;

    Popup popup;

    public BGControlPanelCategorySubcategory()
    {
        super();
        setLayout(new GridBagLayout());
        add(button, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                                           GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    public void setPopupVisible(boolean visible)
    {
        // A new popup is built for every opening, so earlier highlighting and filtering are not
        // kept.
        popup = new Popup();
        popup.addPropertyChangeListener(e -> {
            // The popup fires only when its pair differs from the pair it opened with; the text is
            // updated and the event passed on only when both halves are set.
            if(e.getPropertyName().equals(PROPERTY_NAME_CHANGE_DATA))
            {
                selectedCategory = popup.newCategory;
                selectedSubcategory = popup.newSubcategory;
                popup.setVisible(false);
                popup = null;
                if(selectedCategory != null && selectedSubcategory != null)
                {
                    button.setText(selectedCategory[1] + " / " + selectedSubcategory[1]);
                    firePropertyChange("changeData", false, true);
                }
            }
        });
        // Categories must be loaded first: loading subcategories reads oldCategory, which this
        // call sets, to choose the visible ones.
        popup.setData(categoryList, selectedCategory, true);
        popup.setData(subcategoryList, selectedSubcategory, false);
        // Shows the popup one pixel below the button's lower edge, aligned with its left side.
        popup.show(button, 0, button.getHeight() + 1);
    }

    public void setData(List<String> categorySubcategoryIds,
            List<IdTitle> categoryList, List<IdTitle> subcategoryList, String currentCategoryId, String currentSubcategoryId)
    {
        this.categoryList = new ArrayList<>();
        for(IdTitle idTitle : categoryList)
        {
            String id = String.valueOf(idTitle.getId());
            // Each entry of categorySubcategoryIds is parsed into a list whose first element is a
            // category id and whose remaining elements are that category's subcategory ids. For
            // example, an entry parsing to [5, 11, 12] matches category 5 and leaves [11, 12]. A
            // category with no entry gets an empty list.
            List<String> ids = categorySubcategoryIds.stream()
                    .map(a -> Utils.toList(a))
                    .filter(a -> a.get(0).equals(id))
                    .findFirst().orElse(new ArrayList<>());
            if(!ids.isEmpty())
            {
                // Drops the category id itself, so only subcategory ids go into the third element.
                ids.remove(0);
            }
            String[] data = new String[] {id, idTitle.getTitle(), Utils.toString(ids)};
            // Matching is by string id, so the current id has to be in the same text form as
            // String.valueOf(getId()).
            if(data[0].equals(currentCategoryId))
            {
                selectedCategory = data;
            }
            this.categoryList.add(data);
        }

        this.subcategoryList = new ArrayList<>();
        for(IdTitle idTitle : subcategoryList)
        {
            String[] data = new String[] {String.valueOf(idTitle.getId()), idTitle.getTitle()};
            if(data[0].equals(currentSubcategoryId))
            {
                selectedSubcategory = data;
            }
            this.subcategoryList.add(data);
        }

        if(selectedCategory != null && selectedSubcategory != null)
        {
            button.setText(selectedCategory[1] + " / " + selectedSubcategory[1]);
        }
        else
        {
            // Fallback text that is shown when either half of the selection has no matching id in
            // the lists.
            button.setText("не установлена / не установлена");
        }
    }

    public String[] getSelectedCategory()
    {
        return selectedCategory;
    }

    public String[] getSelectedSubcategory()
    {
        return selectedSubcategory;
    }

    private class Popup
        extends JPopupMenu
    {
        JPanel categoryPanel = new JPanel(); // панель со всеми категориями
        JPanel subcategoryPanel = new JPanel(); // панель с подкатегориями
        // выбранные значения до открытия панели
        String[] oldCategory = new String[0];
        String[] oldSubcategory = new String[0];
        // новые выбранные значения
        String[] newCategory = new String[0];
        String[] newSubcategory = new String[0];

        /**
         * Highlight color is taken from the look and feel's list selection color, so hover
         * highlighting matches regular lists.
         */
        Color color = UIManager.getColor("List.selectionBackground");

        // слушатель событий мыши для категорий
        MouseListener categoryMouseListener = new MouseAdapter()
        {

            @Override
            public void mouseEntered(MouseEvent event)
            {
                Object source = event.getSource();
                if(source instanceof ItemLabel)
                {
                    ItemLabel label = (ItemLabel)source;

                    // сброс фона на белый у всех меток в списке категорий
                    for(Component component : label.getParent().getComponents())
                    {
                        component.setBackground(Color.WHITE);
                    }
                    // подсветка фона у метки, на которой наведён курсор мыши
                    label.setBackground(color);
                    // Hovering alone picks the category; a click is needed only in the subcategory
                    // column.
                    newCategory = label.data;

                    // установка видимости подкатегорий
                    String[] subcategoryIds = label.data[2].split(",");
                    for(Component component : subcategoryPanel.getComponents())
                    {
                        if(component instanceof ItemLabel)
                        {
                            label = (ItemLabel)component;
                            String labelId = label.data[0];
                            boolean visible = false;
                            for(String id : subcategoryIds)
                            {
                                if(id.equals(labelId))
                                {
                                    visible = true;
                                    break;
                                }
                            }
                            label.setVisible(visible);
                        }
                    }
                }
            }
        };

        // слушатель событий мыши для подкатегорий
        MouseListener subcategoryMouseListener = new MouseAdapter()
        {

            @Override
            public void mouseEntered(MouseEvent event)
            {
                Object source = event.getSource();
                if(source instanceof ItemLabel)
                {
                    ItemLabel label = (ItemLabel)source;
                    // сброс фона на белый у всех меток в списке подкатегорий
                    for(Component component : label.getParent().getComponents())
                    {
                        component.setBackground(Color.WHITE);
                    }
                    // подсветка фона у метки, на которой наведён курсор мыши
                    label.setBackground(color);
                    newSubcategory = label.data;
                }
            }

            @Override
            public void mouseClicked(MouseEvent event)
            {
                // A click commits only through changeData, which fires nothing if the pair is
                // unchanged.
                changeData();
            }
        };

        public Popup()
        {
            super();
            categoryPanel.setLayout(new GridBagLayout());
            categoryPanel.setBackground(Color.WHITE);
            categoryPanel.setOpaque(true);
            subcategoryPanel.setLayout(new GridBagLayout());
            subcategoryPanel.setBackground(Color.WHITE);
            subcategoryPanel.setOpaque(true);

            // Two equal columns side by side, categories on the left and subcategories on the
            // right, in a fixed 500x300 popup.
            setLayout(new GridLayout(1, 2));
            setPopupSize(500, 300);
            add(getPanel("Категория:", categoryPanel));
            add(getPanel("Подкатегория:", subcategoryPanel));
        }

        // панель с указанием названия содержимого и самим содержимым в скролле
        private JPanel getPanel(String title, JPanel scrollPanel)
        {
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel(title), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                                                                GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            // The list panel gets all the extra space (weighty 1), while the title row keeps its
            // natural height.
            panel.add(new JScrollPane(scrollPanel), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                                                                           GridBagConstraints.BOTH,
                                                                           new Insets(0, 5, 5, 5), 0,
                                                                           0));
            return panel;
        }

        // установка начальных значений
        private void setData(List<String[]> list, String[] selected, boolean isCategory)
        {
            JPanel panel = isCategory ? categoryPanel : subcategoryPanel;
            // Clears labels from an earlier load so that rows are not added twice.
            panel.removeAll();
            int y = 0;
            if(list != null)
            {
                // варианты для установки видимости метки
                List<String> ids = new ArrayList<>();
                boolean visible;
                // значения выбранных категорий
                if(isCategory)
                {
                    newCategory = selected;
                    oldCategory = selected;
                }
                else
                {
                    newSubcategory = selected;
                    oldSubcategory = selected;
                    if(oldCategory != null)
                    {
                        // The initial subcategory filter comes from the category that was selected
                        // at opening; with no category selected, ids stays empty and every
                        // subcategory is hidden.
                        ids = Utils.toList(oldCategory[2]);
                    }
                }

                for(String[] item : list)
                {
                    ItemLabel label = new ItemLabel(item);
                    // подсветка выбранной категории или подкатегории
                    if(item.equals(selected))
                    {
                        label.setBackground(color);
                    }
                    // установка видимости метки
                    visible = isCategory ? !item[2].isEmpty() : ids.contains(item[0]);
                    label.setVisible(visible);
                    label.addMouseListener(isCategory? categoryMouseListener: subcategoryMouseListener);
                    panel.add(label, new GridBagConstraints(0, y++, 1, 1, 1, 0, GridBagConstraints.CENTER,
                                                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
                                                        0));
                }
            }
            // The glue takes all leftover vertical space (weighty 1), which keeps the labels
            // packed at the top of the scroll view.
            panel.add(Box.createGlue(), new GridBagConstraints(0, y++, 1, 1, 1, 1, GridBagConstraints.CENTER,
                                                               GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
                                                               0, 0));
        }

        // изменение выбранных значений
        private void changeData()
        {
            // Arrays are compared by reference, so the event fires when the hovered or clicked row
            // is a different array object from the one selected at opening.
            if(!newCategory.equals(oldCategory) || !newSubcategory.equals(oldSubcategory))
            {
                firePropertyChange("changeData", false, true);
            }
        }
    }

    // JLabel для хранения набора строк
    class ItemLabel
        extends JLabel
    {
        // набор строк: 0-id, 1-название, 2-вспомогательное значение
        String[] data = null;

        public ItemLabel(String[] data)
        {
            // Displays the title element; data must hold at least two elements.
            super(data[1]);
            this.data = data;
            setBackground(Color.WHITE);
            // Opaque is required for the white and highlight backgrounds to be painted at all.
            setOpaque(true);
            setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 10));
        }
    }
}
