package ru.seltevo.bgbilling.kernel.event.publish.client;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQServer;

/**
 * Отображение сервера MQ в списке: название и адрес.
 */
public class MQServerListCellRenderer
    extends DefaultListCellRenderer
{
    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
    {
        if( value instanceof MQServer )
        {
            MQServer server = (MQServer)value;
            value = server.getId() + " - " + server.getTitle() + " (" + server.getUrl() + ")";
        }
        return super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
    }
}
