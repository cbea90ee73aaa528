/*
 * Shows a fixed-size, read-only table of keyboard shortcuts and their actions. The dialog acts as
 * an ActionListener, so any action it is registered for makes it visible again. The table gets its
 * two text columns from a hard-coded array. Each column has its own renderer, which builds a fresh
 * transparent text field on a panel for every cell. The first column is bold and centered; the
 * second is plain and left-aligned.
 */
package ru.seltevo.bgbilling.client.help;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import ru.seltevo.common.client.BGDialog;

/**
 * Диалог для вывода информации о сочетаниях "горячих" клавиш в программе.
 *
 * <p>
 * Данный диалог вызывается по сочетанию клавиш CTRL+H.
 * </p>
 */
public class HotKeysDirectory extends BGDialog implements ActionListener {

    /**
     * Public constant identifier for this dialog.
     */
    public static final String TAB_ID = "hotkeys";

    /**
     * The dialog cannot be resized and is 800x800 pixels; passing null to setLocationRelativeTo
     * centers it on the screen.
     */
    public HotKeysDirectory() {
        setTitle("Горячие клавиши");
        setResizable(false);
        // The same Dimension object is used as both size and preferred size, so a later pack would
        // keep 800x800.
        final Dimension d = new Dimension(800, 800);
        setSize(d);
        setPreferredSize(d);
        setLocationRelativeTo(null);
        getContentPane().add(new HotKeysTablePanel());
    }

    /**
     * Any action event only shows the dialog; the same instance and table are reused on each call,
     * and the event contents are ignored.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        setVisible(true);
    }

    /**
     * Wraps the table in a scroll pane that fills the whole panel in both directions.
     */
    private static final class HotKeysTablePanel extends JPanel {

        HotKeysTablePanel() {
            setLayout(new GridBagLayout());

            add(new JScrollPane(new HotKeysTable()),
                    new GridBagConstraints(0, 0, 1, 1, 1, 1,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.BOTH,
                                           new Insets(0, 0, 0, 0),
                                           0, 0));
        }
    }

    private static final class HotKeysTable extends JTable {

        /**
         * With no default editor for Object, cells of this DefaultTableModel, whose columns report
         * the Object class, cannot start editing, even though the model itself allows edits.
         */
        HotKeysTable() {
            setDefaultEditor(Object.class, null);
            // The 30-pixel rows give the renderers' padded panels room.
            setRowHeight(30);
            // This runs before setModel, so the viewport size is taken from the table while it
            // still has no rows or columns.
            setPreferredScrollableViewportSize(getPreferredSize());

            final String[] columns = new String[]{
                    "Комбинация",
                    "Операция"
            };

            final String[][] data = getTableData();

            // The model's columns follow the order of the columns array, so index 0 is the key
            // combination and index 1 is the action; the renderer assignments below depend on this
            // order.
            setModel(new DefaultTableModel(data, columns));
            getColumnModel()
                    .getColumn(0)
                    .setCellRenderer(new CombinationColumnRenderer());

            getColumnModel()
                    .getColumn(1)
                    .setCellRenderer(new DescriptionColumnRenderer());
        }

        /**
         * Returns a new array on each call, in display order; every row has exactly two strings,
         * matching the two column headers.
         */
        private String[][] getTableData() {
            return new String[][]{
                    new String[]{
                            "CTRL+H",
                            "Показать данный диалог"
                    },
                    new String[]{
                            "ALT+Z",
                            "Предыдущая вкладка"
                    },
                    new String[]{
                            "ALT+X",
                            "Следующая вкладка"
                    },
                    new String[]{
                            "ALT+Q",
                            "Закрыть вкладку"
                    },
                    new String[]{
                            "ALT+C",
                            "Клиенты"
                    },
                    new String[]{
                            "ALT+A",
                            "Адреса"
                    },
                    new String[]{
                            "ALT+J",
                            "Планировщик"
                    },
                    new String[]{
                            "ALT+S",
                            "Монитор статуса"
                    },
                    new String[]{
                            "ALT+O",
                            "Групповые операции"
                    },
                    new String[]{
                            "ALT+P",
                            "Монитор приложений"
                    },
                    new String[]{
                            "ALT+F",
                            "Функции скриптов поведения"
                    },
                    new String[]{
                            "ALT+E",
                            "Функции глобальных событий"
                    },
                    new String[]{
                            "ALT+G",
                            "Глобальные скрипты поведения"
                    },
                    new String[]{
                            "ALT+H",
                            "Библиотеки скриптов"
                    },
                    new String[]{
                            "ALT+;",
                            "Мониторинг памяти в клиенте"
                    },
                    new String[]{
                            "CTRL+O",
                            "Открыть договора"
                    },
                    new String[]{
                            "CTRL+N",
                            "Новый договор"
                    },
                    new String[]{
                            "CTRL+T",
                            "Тарифы"
                    },
                    new String[]{
                            "CTRL+Y",
                            "Тарифные опции"
                    },
                    new String[]{
                            "CTRL+E",
                            "Объекты"
                    },
                    new String[]{
                            "CTRL+W",
                            "Атрибуты"
                    },
                    new String[]{
                            "CTRL+R",
                            "Справочники-Другие"
                    },
                    new String[]{
                            "CTRL+LEFT",
                            "Навигация по открытым вкладкам влево"
                    },
                    new String[]{
                            "CTRL+RIGHT",
                            "Навигация по открытым вкладкам вправо"
                    },
                    new String[]{
                            "CTRL+SHIFT+Y",
                            "Последняя закрытая вкладка"
                    },
                    new String[]{
                            "CTRL+SHIFT+T",
                            "Диалог с последними закрытыми вкладками"
                    }
            };
        }
    }

    /**
     * Renders the key combination column as a bold, centered, read-only text field.
     */
    private static final class CombinationColumnRenderer extends DefaultTableCellRenderer {

        private final Font font = new Font("SansSerif", Font.BOLD, 12);

        @Override
        public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column
        ) {
            // Called for the base class's side effects only; the label it configures is discarded,
            // because a new panel is returned.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // The cast expects String cell values; every value in getTableData is a String.
            final JTextField field = new JTextField((String) value);
            field.setFont(font);
            field.setHorizontalAlignment(SwingConstants.CENTER);
            field.setBorder(BorderFactory.createEmptyBorder());
            // With the field transparent and the panel painted with the table's background
            // whatever isSelected is, selected rows keep the table background.
            field.setOpaque(false);
            field.setEditable(false);
            field.setFocusable(false);

            // A new panel and field are created on every render call; the field fills the cell
            // fully, because both weights are 1 and fill is BOTH.
            final JPanel p = new JPanel(new GridBagLayout());
            p.setBackground(table.getBackground());
            p.add(field, new GridBagConstraints(0,
                                                0,
                                                1,
                                                1,
                                                1.0,
                                                1.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.BOTH,
                                                new Insets(0, 0, 0, 0),
                                                0,
                                                0));

            return p;
        }
    }

    /**
     * Renders the description column; it differs from the combination renderer only in a plain
     * 11-point font, left alignment and a 3-pixel left inset.
     */
    private static final class DescriptionColumnRenderer extends DefaultTableCellRenderer {

        private final Font font = new Font("SansSerif", Font.PLAIN, 11);

        @Override
        public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column
        ) {
            // As in the combination renderer, the configured label from super is discarded and a
            // new panel is returned.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            final JTextField field = new JTextField((String) value);
            field.setFont(font);
            field.setBorder(BorderFactory.createEmptyBorder());
            field.setOpaque(false);
            field.setEditable(false);
            field.setFocusable(false);

            final JPanel p = new JPanel(new GridBagLayout());
            p.setBackground(table.getBackground());
            // WEST anchoring, default left text alignment and the 3-pixel left inset keep the
            // description off the cell's left edge.
            p.add(field, new GridBagConstraints(0,
                                                0,
                                                1,
                                                1,
                                                1.0,
                                                1.0,
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.BOTH,
                                                new Insets(0, 3, 0, 0),
                                                0,
                                                0));

            return p;
        }
    }
}
