package seltevo.billing.module.admin;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Таблица записей журнала ошибок. Столбец 0 модели - код записи (строкой), по нему панель
 * запрашивает текст ошибки.
 */
public class ErrorLogTable extends JTable {

    private static final String[] COLUMNS = { "ID", "Дата", "Час", "Ошибка" };
    private static final int[] WIDTHS = { 60, 90, 40, 500 };

    private final DefaultTableModel model = new DefaultTableModel(COLUMNS, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    public ErrorLogTable() {
        setModel(model);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        getTableHeader().setReorderingAllowed(false);
        for (int i = 0; i < WIDTHS.length; i++) {
            TableColumn column = getColumnModel().getColumn(i);
            column.setPreferredWidth(WIDTHS[i]);
            if (i < WIDTHS.length - 1) {
                column.setMaxWidth(WIDTHS[i] * 2);
            }
        }
    }

    /**
     * Заменяет строки таблицы элементами error (id, dt, hh, title) из errorMessages; null
     * очищает таблицу.
     */
    public void setData(Element errorMessages) {
        model.setRowCount(0);
        if (errorMessages == null) {
            return;
        }
        NodeList list = errorMessages.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && "error".equals(node.getNodeName())) {
                Element error = (Element) node;
                model.addRow(new Object[] { error.getAttribute("id"), error.getAttribute("dt"), error.getAttribute("hh"), error.getAttribute("title") });
            }
        }
    }
}
