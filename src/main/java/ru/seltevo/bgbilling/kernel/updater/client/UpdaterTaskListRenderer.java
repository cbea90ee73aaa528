/*
 * A list cell renderer for UpdaterTask items. Each render call first builds a fresh panel around
 * the four shared label fields (getRendererComponent). It then fills those labels from the task
 * (setPanelData) and finally colours the panel from the list's selection or normal colours. The
 * labels are reused across calls and moved onto the new panel each time. rendererComponent only
 * ever holds the panel built by the latest call.
 */
package ru.seltevo.bgbilling.kernel.updater.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTask;
import ru.seltevo.common.TimeUtils;

public class UpdaterTaskListRenderer implements ListCellRenderer<UpdaterTask>
{
    private JPanel rendererComponent = null;
    private JLabel idLabel = new JLabel();
    private JLabel dateLabel = new JLabel();
    private JLabel titleLabel = new JLabel();
    private JLabel commentLabel = new JLabel();

    public UpdaterTaskListRenderer()
    {
    }

    public Component getListCellRendererComponent(JList<? extends UpdaterTask> list, UpdaterTask value, int index, boolean isSelected, boolean cellHasFocus)
    {
        JPanel panel = getRendererComponent(isSelected);
        setPanelData(value);

        Color bgColor = null;
        Color fgColor = null;

        // Selected rows take the list's selection colours, and other rows take the list's own
        // colours.
        if( isSelected )
        {
            panel.setBackground(bgColor == null ? list.getSelectionBackground() : bgColor);
            panel.setForeground(fgColor == null ? list.getSelectionForeground() : fgColor);
            commentLabel.setBackground(bgColor == null ? list.getSelectionBackground() : bgColor);
        }
        else
        {
            panel.setBackground(list.getBackground());
            panel.setForeground(list.getForeground());
            commentLabel.setBackground(list.getBackground());
        }

        return panel;
    }

    private JPanel getRendererComponent(boolean isSelected)
    {
        // The comment is cleared and restyled here on every call, so setPanelData always starts
        // from an empty comment.
        commentLabel.setText("");
        commentLabel.setFont(new Font("SansSerif", Font.ITALIC, 11));
        commentLabel.setForeground(new Color(150, 150, 150));
        
        JPanel titlePanel = new JPanel(new GridBagLayout());
        titlePanel.setOpaque(false);
        // Only the title column has weightx 1, so it takes the spare width and pushes the date and
        // id to the right. The id gets an extra 20 px gap on its left.
        titlePanel.add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
        titlePanel.add(dateLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
        titlePanel.add(idLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 20, 3, 3), 0, 0));
        
        rendererComponent = new JPanel(new GridBagLayout());
        // A fixed preferred size of 500x100 makes every cell 100 px high in the list.
        rendererComponent.setPreferredSize(new Dimension(500, 100));
        
        rendererComponent.add(titlePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        rendererComponent.add(commentLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 30, 3, 3), 0, 0));

        return rendererComponent;
    }

    private void setPanelData(UpdaterTask value)
    {
        try
        {
        	titleLabel.setText(value.getTitle());
            // The id is shown only when it is positive; for example 42 gives " [#42]", while 0
            // gives an empty label.
            idLabel.setText(value.getId() > 0 ? " [#" + value.getId() + "]" : "");
            dateLabel.setText("Запуск: " + TimeUtils.formatFullDate(value.getRunDate()));
            // Wrapping the text in html makes the JLabel render it as HTML, so the comment can
            // break across lines inside the 550x50 size set below.
            commentLabel.setText("<html>" + value.getComment() + "</html>");
            commentLabel.setPreferredSize(new Dimension(550, 50));            
        }
        catch(Exception ex)
        {
            // Any exception while filling the labels shows an error dialog; the panel is still
            // returned with whatever labels were already set.
            ClientUtils.showErrorMessageDialog(ex);
        }
    }
}
