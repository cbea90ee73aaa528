/*
 * Renders tariff tree cells with the component each node supplies through getView, colouring it by
 * node state. Later colour rules override earlier ones: black or gray by editability, then error,
 * selection, search match and pending flush. Any JLabel result is then given a preferred size that
 * fits every line of its text split on "<br>".
 */
package seltevo.billing.module.tariff;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.FlushableRootTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTreeNode;

public class TariffTreeRenderer implements TreeCellRenderer {
    /**
     * A flush still pending uses the same orange as a node that fails its check.
     */
    private static final Color unEditableColor = new Color(168,168,168);
    private static final Color findColor = new Color(0,0,255);
    private static final Color selectionColor = Color.red;
    private static final Color errorColor = new Color(255,100,0);
    private static final Color needFlushColor = errorColor;

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

        // Kept when the value is not a DefaultMutableTreeNode or holds neither a tariff node nor a
        // JLabel.
        Component comp = new JLabel("Загрузка...");

        boolean wasFind = false, isWrong = false, needFlush =false;
        if (value instanceof DefaultMutableTreeNode) {
            Object node = ((DefaultMutableTreeNode) value).getUserObject();

            if (node instanceof TariffTreeNode) {
                wasFind = ((TariffTreeNode) node).wasFind();

                try {
                    comp = ((TariffTreeNode) node).getView();
                    isWrong = !((TariffTreeNode) node).checkNode();
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }

                // If getView throws, the placeholder label is coloured here, so an error shows a
                // gray or black "loading" text.
                comp.setForeground(((TariffTreeNode)node).getEditable() ? Color.black : unEditableColor);

                if (node instanceof FlushableRootTariffTreeNode){
                   needFlush = ((FlushableRootTariffTreeNode) node).isNeedFlush();
                }
            } else if (node instanceof JLabel) {
                comp = (JLabel)node;
                comp.setForeground(Color.black);
            }
        }

        // Later lines win, so the order is flush, then search match, then selection, then error: a
        // selected node that was found is shown blue, not red.
        if(isWrong) comp.setForeground(errorColor);
        if (selected) comp.setForeground(selectionColor);
        if (wasFind) comp.setForeground(findColor);
        if (needFlush) comp.setForeground(needFlushColor);

        // Width is the widest line plus 50 pixels and height is 20 plus one font height for each
        // line after the first; for example three lines with a 15-pixel font height give 20 + 15 ×
        // 2 = 50 pixels.
        if(comp instanceof JLabel){
            String text = ((JLabel) comp).getText();
            int max_w = 0;
            FontMetrics fm = ((JLabel) comp).getFontMetrics(((JLabel) comp).getFont());
            Pattern pattern = Pattern.compile("<br>");
            String[] lines = pattern.split(text);
            int lineCount = lines.length;
            for(int i=0; i<lineCount; i++){
                int w = fm.stringWidth(lines[i]);
                if (w>max_w) max_w = w;
            }
            ((JLabel) comp).setPreferredSize(new Dimension(max_w+50, 20+fm.getHeight()*(lineCount-1)));
        }

        comp.repaint();
        return comp;
    }

}
