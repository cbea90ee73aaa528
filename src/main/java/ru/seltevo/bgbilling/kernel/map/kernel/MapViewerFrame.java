/*
 * Builds a Swing window that shows a map viewer under a tile-source selector and keeps the window
 * title in step with the map's center and zoom. The constructor creates the root panel, selector
 * panel and viewer before building the frame, because initFrame places those components into the
 * root panel. It then shows or hides the frame and registers listeners on the viewer's "zoom" and
 * "center" properties that rewrite the title. The inner selector panel keeps three tile factories
 * in the same order as its combo box titles. Choosing an entry swaps the viewer's tile factory
 * while keeping the current zoom.
 */
package ru.seltevo.bgbilling.kernel.map.kernel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.OSMTileFactoryInfo;
import org.jxmapviewer.VirtualEarthTileFactoryInfo;
import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.TileFactory;

import ru.seltevo.common.client.BGSwingUtilites;

public class MapViewerFrame {

    private final JFrame frame;
    private final DefaultMapViewer mapViewer;
    private final JPanel rootPanel;
    private final SelectTileFactoryPanel selectTileFactoryPanel;

    public MapViewerFrame() {
        this("MapViewer", false);
    }

    public MapViewerFrame(boolean isVisible) {
        this("MapViewer", isVisible);
    }

    public MapViewerFrame(String title, boolean isVisible) {
        this.rootPanel = new JPanel(new BorderLayout());
        this.selectTileFactoryPanel = new SelectTileFactoryPanel();
        this.mapViewer = new DefaultMapViewer();
        // initFrame adds rootPanel's children, so the three fields above must already be assigned;
        // with any of them still null, adding the component would fail.
        this.frame = initFrame(title);
        this.setVisible(isVisible);
        // The title keeps the text passed in until the viewer first reports a zoom or center
        // change.
        this.initPropertyChangeListener();
    }

    private void initPropertyChangeListener() {
        mapViewer.addPropertyChangeListener("zoom", evt ->
            updateWindowTitle(frame, mapViewer));
        mapViewer.addPropertyChangeListener("center", evt ->
            updateWindowTitle(frame, mapViewer));
    }

    /**
     * For center 55.75/37.62 at zoom 5 this gives "MapViewer(55.75 / 37.62) - Zoom: 5".
     * String.format uses the default locale, so the decimal separator may be a comma.
     */
    private void updateWindowTitle(JFrame frame, JXMapViewer mapViewer) {
        frame.setTitle(String.format("MapViewer(%.2f / %.2f) - Zoom: %d",
                mapViewer.getCenterPosition().getLatitude(),
                mapViewer.getCenterPosition().getLongitude(),
                mapViewer.getZoom())
        );
    }

    /**
     * A null position is ignored and the viewer keeps what it shows.
     */
    public void setFocusOnItem(GeoPosition focusPosition) {
        if(focusPosition != null) {
            mapViewer.setAddressLocation(focusPosition);
        }
    }

    public void setVisible(boolean visible) {
        this.frame.setVisible(visible);
    }

    private JFrame initFrame(String frameTitle) {
        rootPanel.add(selectTileFactoryPanel, BorderLayout.NORTH);
        rootPanel.add(mapViewer, BorderLayout.CENTER);

        JFrame frame = new JFrame(frameTitle);
        frame.getContentPane().add(rootPanel);
        frame.setSize(1000, 600);
        // Closing only hides the frame, so the same instance can be shown again with
        // setVisible(true).
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        // A null reference component centers the frame on the screen.
        frame.setLocationRelativeTo(null);

        return frame;
    }

    public JFrame getFrame() {
        return frame;
    }

    public DefaultMapViewer getMapViewer() {
        return mapViewer;
    }

    public JPanel getRootPanel() {
        return rootPanel;
    }

    /**
     * An inner, non-static class, so its listener reaches the enclosing frame's mapViewer.
     */
    private final class SelectTileFactoryPanel extends JPanel {

        private final List<TileFactory> factories;
        private final JComboBox<String> factoriesComboBox;

        public SelectTileFactoryPanel() {
            // The order must match factoryTypeTitles below, because the listener picks a factory
            // by the combo box's selected index.
            this.factories = new ArrayList<>(List.of(
                new DefaultTileFactory(new OSMTileFactoryInfo()),
                new DefaultTileFactory(new VirtualEarthTileFactoryInfo(VirtualEarthTileFactoryInfo.MAP)),
                new DefaultTileFactory(new VirtualEarthTileFactoryInfo(VirtualEarthTileFactoryInfo.HYBRID))
            ));

            setLayout(new GridLayout());

            add(new JLabel("Режим отображения:"));
            String[] factoryTypeTitles = { "OpenStreetMap", "VirtualEarth", "VirtualEarth (Hybrid)" };
            factoriesComboBox = new JComboBox<>(factoryTypeTitles);
            add(factoriesComboBox);

            factoriesComboBox.addItemListener(e -> {
                // A selection change fires DESELECTED for the old item and SELECTED for the new
                // one; filtering on SELECTED makes the swap run once per change.
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    TileFactory factory = factories.get(factoriesComboBox.getSelectedIndex());
                    if(factory == null) {
                        return;
                    }

                    // Zoom is read before the swap so the new tile source opens at the same level.
                    // Setting it as the factory's default and again after setTileFactory keeps,
                    // say, zoom 5 at 5 instead of the new factory's own default.
                    int zoom = mapViewer.getZoom();

                    factory.getInfo().setDefaultZoomLevel(zoom);
                    mapViewer.setTileFactory(factory);

                    mapViewer.setZoom(zoom);
                    // Revalidate and repaint so the viewer redraws with tiles from the new source.
                    mapViewer.revalidate();
                    mapViewer.repaint();
                }
            });
            factoriesComboBox.setSelectedIndex(0);

            BGSwingUtilites.wrapEmptyBorder(this);
        }
    }
}
