/*
 * Opens a map viewer window with three markers that share one mouse listener, then adds a popup
 * menu item that places a new marker where the menu was opened. The listener prints the title of a
 * marker clicked with the left button. The helper wraps the frame's own viewer, so items added
 * through it appear in that window.
 */
package ru.seltevo.bgbilling.kernel.map;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import org.jxmapviewer.viewer.GeoPosition;

import ru.seltevo.bgbilling.kernel.map.bean.MapMarker;
import ru.seltevo.bgbilling.kernel.map.bean.MapTrack;
import ru.seltevo.bgbilling.kernel.map.kernel.DefaultMapPopupMenu;
import ru.seltevo.bgbilling.kernel.map.kernel.DefaultMapViewer;
import ru.seltevo.bgbilling.kernel.map.kernel.MapViewerFrame;
import ru.seltevo.bgbilling.kernel.map.kernel.MapViewerHelper;

/**
 * Класс для быстрой проверки кода.
 */
public class MapTesting {
    public static void main(String[] args) {
        //Добавляем слушатель в метку
        MouseListener listener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only left-button clicks are handled; other buttons fall through silently.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    // The same listener is given to every marker, so the event source tells which
                    // marker was clicked, and any source that is not a MapMarker is ignored.
                    if (e.getSource() instanceof MapMarker) {
                        MapMarker marker = (MapMarker) e.getSource();
                        System.out.println("Отработало и нажали = " + marker.getTitle());
                    }
                }
            }
        };

        MapMarker first = new MapMarker(1, "First", false, 54.745252, 56.001294, listener);
        MapMarker second = new MapMarker(2, "Second", false, 54.749644, 55.998998, listener);
        MapMarker third = new MapMarker(3, "Third", false, 54.756306, 56.006444, listener);

        MapViewerFrame mapViewerFrame = new MapViewerFrame(true);

        MapViewerHelper mapViewerHelper = new MapViewerHelper(mapViewerFrame.getMapViewer());
        mapViewerHelper.addItemsToMap(List.of(first, second, third));

        DefaultMapViewer mapViewer = mapViewerFrame.getMapViewer();
        DefaultMapPopupMenu defaultMapPopupMenu = mapViewer.getSelectionAdapter().getPopupMenu();

        //Добавление контекстного меню на свободном месте на карте
        defaultMapPopupMenu.add("Добавить метку").addActionListener(e -> {
            // The menu's last showing point is a screen point, so it is converted to map
            // coordinates before building the marker.
            GeoPosition clickPosition = mapViewer.convertPointToGeoPosition(
                    defaultMapPopupMenu.getLastShowingPoint());

            MapMarker mapMarker = new MapMarker(1, "Кл", clickPosition.getLatitude(), clickPosition.getLongitude());
            // The new marker goes onto the map inside a one-marker track.
            mapViewerHelper.addTrackToMap(new MapTrack(List.of(mapMarker)));
        });
    }
}
