/*
 * A Swing window that compares address directory records between two databases and copies them:
 * countries, cities, areas, streets, quarters and houses. Database A is reached through the main
 * pool and database B through the secondary pool. setData loads the chosen table from both into
 * two side-by-side grids, and can hide the pairs that already match. The Synchronize button runs
 * the selected mode on the selected rows and then reloads. A record in B is made to carry its A id
 * through exchange, a three-step swap of ids and referencing columns inside B. A house's extra
 * fields are columns in B, but in A they are key/value rows in address_config.
 */
package ru.seltevo.bgbilling.client.directory.address.sync;

import seltevo.billing.module.common.BGControlPanelButtonGroup;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.common.table.BGTableColumn;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Every database action borrows one connection from each pool and closes both in a finally block.
 * The grids, the button groups and the checkbox are the only state shared between the handlers.
 */
public class AddressSynchronizer extends JFrame
{    
    /**
     * Loaded from data.properties. It supplies the driver class, the url, user and pswd for each
     * pool, and db.secondary.title, which completes the house date key.
     */
    private Preferences setup;
    
    /**
     * Connections to database A, shown in the left grid. If init fails this stays null, and
     * getDBConnectionFromMainPool then returns null.
     */
    private GenericObjectPool<PoolableConnection> mainConnectionPool;
    /**
     * Connections to database B, shown in the right grid. Every id swap and every reference
     * rewrite made by exchange runs against this pool.
     */
    private GenericObjectPool<PoolableConnection> secondaryConnectionPool;
    
    /**
     * Only a prefix. The house paths append the lowercased db.secondary.title to it, so the
     * address_config row for a house date is tied to the name of database B.
     */
    private final String CONFIG_KEY_DATE = "d.date.";
    /**
     * The same key serves streets and houses in A, and table_id tells them apart. In B the value
     * goes to p_index for a street and to box_index for a house.
     */
    private final String CONFIG_KEY_BOX_INDEX = "s.box.index";
    /**
     * Key of the address_config row in A that stands for the amount column of a house in B.
     */
    private final String CONFIG_KEY_FLAT_AMOUNT = ".i.flat.amount";
    /**
     * Key of the address_config row in A that stands for the pod_diapazon column of a house in B.
     */
    private final String CONFIG_KEY_POD_RANGE = ".s.pod.range";
    
    private final String TABLE_COUNTRY = "address_country";
    private final String TABLE_CITY = "address_city";
    private final String TABLE_STREET = "address_street";
    private final String TABLE_AREA = "address_area";
    private final String TABLE_QUARTER = "address_quarter";
    private final String TABLE_HOUSE = "address_house";
    /**
     * Key/value table in A with table_id, record_id, key and value columns. The house and street
     * fields that A has no column for are stored here, keyed by the record's table name and id.
     */
    private final String TABLE_CONFIG = "address_config";
    
    /**
     * Left grid, filled from A. Column indexes are fixed by initTables as 0 id, 1 title, 2 data, 3
     * cityid, and setData and the synchronize methods read cells by these indexes.
     */
    private BGTable primaryTable = new BGTable();
    /**
     * Right grid, filled from B. setData puts only id, title and data into it.
     */
    private BGTable secondaryTable = new BGTable();
    
    /**
     * Runs synchronize. The listener is attached in jbInit.
     */
    private BGButton commit = new BGButton("Синхронизировать");
    
    /**
     * The selected command names the address table. Queries append it to "address_", so each
     * command string must be a real table suffix.
     */
    private BGControlPanelButtonGroup addressTable = new BGControlPanelButtonGroup();
    /**
     * Selects which of the three synchronize methods the button runs.
     */
    private BGControlPanelButtonGroup mode = new BGControlPanelButtonGroup();
    
    /**
     * When ticked, setData drops every B row that has an equal A row, together with that A row, so
     * only unmatched records stay visible.
     */
    private JCheckBox showOnlyAsyncCB = new JCheckBox("Показывать только несинхронизированные");
    /**
     * Replaced by setData after each load with the row count left in the A grid.
     */
    private JLabel primaryRecordLabel = new JLabel("0");
    private JLabel secondaryRecordLabel = new JLabel("0");
    
    /**
     * The steps run in order: init creates the pools, which the final setData call needs.
     * initTables must run before jbInit wraps the grids in scroll panes. An exception in any step
     * is only printed, and the window still opens.
     */
    public AddressSynchronizer()
    {
        try
        {
            init();
            initTables();
            initButtons();
            jbInit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // The frame first takes the full screen width and the height minus 30 pixels. It is then
        // maximized where the platform supports it.
        Dimension screenSize = this.getToolkit().getScreenSize();
        this.setLocation(0, 0);
        this.setSize(screenSize.width, screenSize.height-30);
        if(this.getToolkit().isFrameStateSupported(JFrame.MAXIMIZED_BOTH))
        {
            this.setExtendedState(JFrame.MAXIMIZED_BOTH);
        }
        this.setVisible(true);
        // Loads the rows for the table button selected by initButtons, so the grids are filled as
        // soon as the window opens.
        setData(addressTable.getSelectedCommand());
    }
    
    /**
     * The table commands double as table name suffixes. The mode commands are matched literally in
     * synchronize, so renaming one means changing both places.
     */
    private void initButtons()
    {
        mode.addButton("A => B", "AtoB", true);
        mode.addButton("A <= B", "BtoA");
        mode.addButton("A <=> B", "AB");
        
        addressTable.addButton("Страны", "country", true);
        addressTable.addButton("Города", "city");
        addressTable.addButton("Районы", "area");
        addressTable.addButton("Улицы", "street");
        addressTable.addButton("Кварталы", "quarter");
        addressTable.addButton("Дома", "house");
        // Switching tables reloads both grids from scratch.
        addressTable.addActionListener((ActionEvent e)->{ setData(e.getActionCommand()); });
    }
    
    /**
     * Builds one query for A and one for B, each returning id, title, data and cityid, and loads
     * the results into the grids. The data column is what comparison uses: the bare title for
     * countries, cities, areas, quarters and streets, and the full address text for houses. Errors
     * are printed, the connections are closed, and the count labels are updated either way.
     */
    public void setData(String command)
    {
        Connection maincon = null;
        Connection seccon = null;
        try
        {
            // Connections are borrowed and the grids cleared only for a non-blank command.
            if(Utils.notBlankString(command))
            {
                maincon = getDBConnectionFromMainPool();
                seccon = getDBConnectionFromSecondaryPool();
                primaryTable.removeRows();
                secondaryTable.removeRows();
            }
            
            StringBuilder query = new StringBuilder();
            // A house has no title. Its title and data are both built as "city, area, quarter,
            // street, numberFrac", with a missing name turned into an empty string. For example,
            // street Lenina, house 5, frac "a", no area and no quarter gives "Moscow, , , Lenina,
            // 5a". Two houses therefore match only when every part of this text agrees.
            if("house".equals(command))
            {
                // id, title, data, cityid
                query.append("SELECT house.id, concat(if(ISNULL(city.title),'',city.title), ', ', if(ISNULL(area.title),'',area.title), ', ', if(ISNULL(quar.title),'',quar.title), ', ', if(ISNULL(str.title),'',str.title), ', ', CAST(house.house as CHAR), if(ISNULL(house.frac),'',house.frac)),");
                query.append(" concat(if(ISNULL(city.title),'',city.title), ', ', if(ISNULL(area.title),'',area.title), ', ', if(ISNULL(quar.title),'',quar.title), ', ', if(ISNULL(str.title),'',str.title), ', ', CAST(house.house as CHAR), if(ISNULL(house.frac),'',house.frac)), '' FROM ");
                query.append(TABLE_HOUSE);
                query.append(" AS " + "house");
                query.append(" LEFT JOIN " + TABLE_STREET + " AS " + "str" + " ON " + "house" + ".streetid=" + "str" + ".id");
                query.append(" LEFT JOIN " + TABLE_CITY + " AS " + "city" + " ON " + "str" + ".cityid=" + "city" + ".id");
                query.append(" LEFT JOIN " + TABLE_QUARTER + " AS " + "quar" + " ON " + "house" + ".quarterid=" + "quar" + ".id");
                query.append(" LEFT JOIN " + TABLE_AREA + " AS " + "area" + " ON " + "house" + ".areaid=" + "area" + ".id ORDER BY city.title, str.title, house.house, house.frac");
            }
            else if("city".equals(command))
            {
                // id, title, data, cityid
                query.append("SELECT t.id, concat( t.title, ' (', c.title, ')' ), t.title, '' ").append(" FROM ").append(TABLE_CITY).append(" AS " + "t" + " LEFT JOIN ").append(TABLE_COUNTRY).append(" AS " + "c" + " ON " + "t" + ".country_id=" + "c" + ".id ORDER BY t.title");
            }
            else if("country".equals(command))
            {
                // id, title, data, cityid
                query.append("SELECT id, title, title, '' FROM ").append(TABLE_COUNTRY).append(" ORDER BY title");
            }
            else
            {
                // This branch serves area, quarter and street. These tables carry cityid, which
                // becomes column 3, and their A title is shown as "city, title".
                String tableName = "address_" + command;
                // id, title, data, cityid
                query.append("SELECT t.id, concat( c.title, ', ', t.title ) AS title, t.title, t.cityid ")
                             .append(" FROM ").append(tableName).append(" AS " + "t" + " LEFT JOIN ")
                             .append(TABLE_CITY).append(" AS " + "c" + " ON " + "t" + ".cityid=" + "c" + ".id ORDER BY title");
            }
            
            // Every A row is added with all four values. The hidden columns 2 and 3 are what the B
            // loop compares against.
            try(PreparedStatement ps = maincon.prepareStatement(query.toString()); ResultSet rs = ps.executeQuery())
            {
                while(rs.next())
                {
                    Vector<String> rowData = new Vector<>();
                    rowData.add(rs.getString(1));
                    rowData.add(rs.getString(2));
                    rowData.add(rs.getString(3));
                    rowData.add(rs.getString(4));
                    primaryTable.addRow(rowData);
                }
            }
            
            // The B queries mirror the A ones, except that the area, quarter and street title
            // reads "title (city)". Matching ignores column 1, so the different display text does
            // not affect which rows are hidden.
            query = new StringBuilder();
            
            if("house".equals(command))
            {
                // id, title, data, cityid
                query.append("SELECT house.id, concat(if(ISNULL(city.title),'',city.title), ', ', if(ISNULL(area.title),'',area.title), ', ', if(ISNULL(quar.title),'',quar.title), ', ', if(ISNULL(str.title),'',str.title), ', ', CAST(house.house as CHAR), if(ISNULL(house.frac),'',house.frac)),");
                query.append(" concat(if(ISNULL(city.title),'',city.title), ', ', if(ISNULL(area.title),'',area.title), ', ', if(ISNULL(quar.title),'',quar.title), ', ', if(ISNULL(str.title),'',str.title), ', ', CAST(house.house as CHAR), if(ISNULL(house.frac),'',house.frac))");
                query.append(" , '' FROM address_house as house");
                query.append(" LEFT JOIN address_street as str ON house.streetid=str.id");
                query.append(" LEFT JOIN address_city as city ON str.cityid=city.id");
                query.append(" LEFT JOIN address_quarter as quar ON house.quarterid=quar.id");
                query.append(" LEFT JOIN address_area as area ON house.areaid=area.id");
                query.append(" ORDER BY city.title, str.title, house.house, house.frac");
            }
            else if("city".equals(command))
            {
                // id, title, data, cityid
                query.append("SELECT t.id, concat( t.title, ' (', c.title, ')' ), t.title, '' ").append(" FROM ").append(TABLE_CITY).append(" AS " + "t" + " LEFT JOIN ").append(TABLE_COUNTRY).append(" AS " + "c" + " ON " + "t" + ".country_id=" + "c" + ".id ORDER BY t.title");
            }
            else if("country".equals(command))
            {
                // id, title, data, cityid
                query.append("SELECT id, title, title, '' FROM ").append(TABLE_COUNTRY).append(" ORDER BY title");
            }
            else
            {
                String tableName = "address_" + command;
                // id, title, data, cityid
                query.append("SELECT t.id, concat( t.title, ' (', c.title, ')' ), t.title, t.cityid ").append(" FROM ").append(tableName)
                        .append(" AS " + "t" + " LEFT JOIN ").append(TABLE_CITY)
                        .append(" AS " + "c" + " ON " + "t" + ".cityid=" + "c" + ".id ORDER BY t.title");
            }
            
            try(PreparedStatement ps = seccon.prepareStatement(query.toString()); ResultSet rs = ps.executeQuery())
            {
                // Set per B row. When true, the row has an equal A row and both are left out of
                // the grids.
                boolean notAdd = false;
                
                while(rs.next())
                {
                    notAdd = false;
                    Vector<String> rowData = new Vector<>();
                    
                    String id = rs.getString(1);
                    String title = rs.getString(2);
                    String data = rs.getString(3);
                    String cityId = rs.getString(4);

                    // This is a linear scan of the A grid for each B row. A pair matches when id,
                    // data and cityid are all equal. For example, B row (14, "Lenina", "3")
                    // removes A row (14, "Moscow, Lenina", "Lenina", "3"). The same street under
                    // id 15 in A stays visible in both grids.
                    if(showOnlyAsyncCB.isSelected())
                    {
                        for(int i = 0; i < primaryTable.getRowCount(); i++)
                        {
                            if(primaryTable.getValueAt(i, 0).equals(id) && 
                               primaryTable.getValueAt(i, 2).equals(data) &&
                               primaryTable.getValueAt(i, 3).equals(cityId))
                            {
                                // Only the first equal A row is removed. A second A duplicate
                                // stays and pairs with a later B row, if any.
                                primaryTable.removeRow(i);
                                notAdd = true;
                                break;
                            }
                        }
                    }

                    if(notAdd)
                        continue;
                    
                    // cityid is not added to the B row, so column 3 stays empty in the right grid.
                    rowData.add(id);
                    rowData.add(title);
                    rowData.add(data);
                    secondaryTable.addRow(rowData);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            closeConnection(maincon, seccon);
        }
        // Computed after the filtering, so with the checkbox ticked the labels count only the
        // unmatched rows.
        primaryRecordLabel.setText("Записей: " + primaryTable.getRowCount());
        secondaryRecordLabel.setText("Записей: " + secondaryTable.getRowCount());
    }
    
    /**
     * Each grid needs its own column objects, so every column is created twice with the same
     * settings. The order of the addColumn calls sets the cell indexes 0 to 3 used throughout the
     * class.
     */
    private void initTables()
    {
        int[] idWidth = {70, 70, 70, 70};
        int[] titleWidth = {-1, -1, -1, -1};
        int[] hiddenWidth = {0, 0, 0, 0}; // скрытые поля
        
        BGTableColumn column = BGTableColumn.getInstance("id", "id", idWidth, true, null);
        BGTableColumn column2 = BGTableColumn.getInstance("id", "id", idWidth, true, null);
        column.setEditable(false);
        column2.setEditable(false);
        primaryTable.addColumn(column);
        secondaryTable.addColumn(column2);
        
        column = BGTableColumn.getInstance("title", "Наименование", titleWidth, true, null);
        column2 = BGTableColumn.getInstance("title", "Наименование", titleWidth, true, null);
        column.setEditable(false);
        column2.setEditable(false);
        primaryTable.addColumn(column);
        secondaryTable.addColumn(column2);
        
        // The data and cityid columns take the zero widths so they stay out of view while keeping
        // their values for comparison.
        column = BGTableColumn.getInstance("data", "", hiddenWidth, true, null);
        column2 = BGTableColumn.getInstance("data", "", hiddenWidth, true, null);
        column.setEditable(false);
        column2.setEditable(false);
        primaryTable.addColumn(column);
        secondaryTable.addColumn(column2);
        
        column = BGTableColumn.getInstance("cityid", "", hiddenWidth, true, null);
        column2 = BGTableColumn.getInstance("cityid", "", hiddenWidth, true, null);
        column.setEditable(false);
        column2.setEditable(false);
        primaryTable.addColumn(column);
        secondaryTable.addColumn(column2);
    }
    
    /**
     * Lays out the frame on a GridBagLayout. Row 0 holds importExportPanel. Row 1 holds the
     * control panel across both columns. Row 2 holds the A grid on the left and the B grid on the
     * right, both with weight 1, so they share the extra space evenly.
     */
    private void jbInit()
    {
        JPanel importExportPanel = new JPanel(new GridBagLayout());
        JPanel buttonsPanel = new JPanel(new GridBagLayout());
        buttonsPanel.setBorder(new BGTitleBorder(" Режим синхронизации "));
        JPanel mainTablePanel = new JPanel(new GridBagLayout());
        mainTablePanel.setBorder(new BGTitleBorder(" Таблица A "));
        JPanel secondaryTablePanel = new JPanel(new GridBagLayout());
        secondaryTablePanel.setBorder(new BGTitleBorder(" Таблица B "));
        
        // The table and mode groups split the width of the control panel through weightx 0.5 each.
        buttonsPanel.add(addressTable, 
                new GridBagConstraints(0, 0, 1, 1, 0.5, 0, 
                        GridBagConstraints.WEST, 
                        GridBagConstraints.BOTH, 
                        new Insets(0, 5, 5, 5), 0, 0));
        
        buttonsPanel.add(mode, 
                new GridBagConstraints(1, 0, 1, 1, 0.5, 0, 
                        GridBagConstraints.EAST, 
                        GridBagConstraints.BOTH, 
                        new Insets(0, 5, 5, 50), 0, 0));
        
        // The commit button spans both control rows (gridheight 2) and sits to the right of the
        // checkbox row.
        buttonsPanel.add(commit, 
                new GridBagConstraints(2, 0, 1, 2, 0, 0, 
                        GridBagConstraints.CENTER, 
                        GridBagConstraints.BOTH, 
                        new Insets(0, 5, 5, 5), 0, 0));
        
        buttonsPanel.add(showOnlyAsyncCB, 
                new GridBagConstraints(0, 1, 1, 1, 0, 0, 
                        GridBagConstraints.WEST, 
                        GridBagConstraints.BOTH, 
                        new Insets(0, 5, 5, 5), 0, 0));
        // Ticking or clearing the checkbox reloads both grids so the filter applies at once.
        showOnlyAsyncCB.addActionListener((ActionEvent e)->{ setData(addressTable.getSelectedCommand()); });
        
        mainTablePanel.add(new JScrollPane(primaryTable), 
                new GridBagConstraints(0, 0, 1, 1, 1, 1, 
                        GridBagConstraints.CENTER, 
                        GridBagConstraints.BOTH, 
                        new Insets(0, 5, 5, 5), 0, 0));
        
        // The count label sits under the grid with weighty 0, so the grid alone takes the vertical
        // space.
        mainTablePanel.add(primaryRecordLabel,
                new GridBagConstraints(0, 1, 1, 1, 1, 0, 
                        GridBagConstraints.CENTER, 
                        GridBagConstraints.BOTH, 
                        new Insets(0, 5, 5, 5), 0, 0));
                
        secondaryTablePanel.add(new JScrollPane(secondaryTable), 
                new GridBagConstraints(0, 0, 1, 1, 1, 1, 
                        GridBagConstraints.CENTER, 
                        GridBagConstraints.BOTH, 
                        new Insets(0, 5, 5, 5), 0, 0));
                
        secondaryTablePanel.add(secondaryRecordLabel,
                new GridBagConstraints(0, 1, 1, 1, 1, 0, 
                        GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, 
                        new Insets(0, 5, 5, 5), 0, 0));
        
        setLayout(new GridBagLayout());
        
        add(importExportPanel, 
                new GridBagConstraints(0, 0, 2, 1, 0, 0, 
                        GridBagConstraints.WEST, 
                        GridBagConstraints.BOTH, 
                        new Insets(0, 5, 5, 5), 0, 0));
        
        add(buttonsPanel, 
                new GridBagConstraints(0, 1, 2, 1, 1, 0, 
                        GridBagConstraints.WEST, 
                        GridBagConstraints.BOTH, 
                        new Insets(0, 5, 5, 5), 0, 0));
        
        add(mainTablePanel, 
                new GridBagConstraints(0, 2, 1, 1, 1, 1, 
                        GridBagConstraints.WEST, 
                        GridBagConstraints.BOTH, 
                        new Insets(0, 5, 5, 5), 0, 0));
        
        add(secondaryTablePanel, 
                new GridBagConstraints(1, 2, 1, 1, 1, 1, 
                        GridBagConstraints.WEST, 
                        GridBagConstraints.BOTH, 
                        new Insets(0, 5, 5, 5), 0, 0));
        
        // Closing the window ends the JVM.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        commit.addActionListener((ActionEvent e)->
        {
            synchronize();
        });
    }
    
    /**
     * Dispatches on the mode command and then reloads both grids. If no mode matches, nothing is
     * written, but the reload still happens.
     */
    private void synchronize()
    {
        // The guard tests the table selection. The mode is not checked here: an unknown mode
        // simply matches no branch.
        if(Utils.isBlankString(addressTable.getSelectedCommand()))
        {
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Выберите режим синхронизации!");
            return;
        }
        
        String command = mode.getSelectedCommand();
        
        if("AtoB".equals(command))
        {
            synchronize_AtoB();
        }
        else if("BtoA".equals(command))
        {
            synchronize_BtoA();
        }
        else if("AB".equals(command))
        {
            synchronize_AB();
        }
        
        // The reload after any mode lets the grids show the ids and titles as they now stand in
        // both databases.
        setData(addressTable.getSelectedCommand());
    }
        
    /**
     * For each selected A row, B is first asked whether the same id exists. A free id gets a copy
     * of the record inserted under that id. A taken id goes to the updateXInB variant with three
     * arguments, which inserts a copy under a new id and swaps ids, so the old B record moves
     * aside and keeps its references.
     */
    private void synchronize_AtoB()
    {
        String command = addressTable.getSelectedCommand();
        // Each selected row gets its own pair of connections and its own try block. A failure on
        // one row is printed and the next row is still processed.
        for (int selectedRow : primaryTable.getSelectedRows()) {
            int primaryId = Utils.parseInt(String.valueOf(primaryTable.getValueAt(selectedRow, 0)));

            Connection maincon = null;
            Connection seccon = null;
            try
            {
                String query = null;
                ResultSet rs = null;
                boolean IDisFree = true;
                PreparedStatement ps = null;

                maincon = getDBConnectionFromMainPool();
                seccon = getDBConnectionFromSecondaryPool();

                // The command is part of the table name, which cannot be a bind parameter, while
                // the id goes through setInt.
                query = "SELECT id FROM address_" + command + " WHERE id=?";
                ps = seccon.prepareStatement(query);
                ps.setInt(1, primaryId);
                rs = ps.executeQuery();
                if (rs.next()) {
                    IDisFree = false;
                }
                rs.close();
                ps.close();
                
                // Example: if A id 12 is absent from B, insertXInB writes it as id 12. If B
                // already uses 12 for another record, updateXInB places A's copy at 12 and moves
                // that record to the generated id.
                if (IDisFree) {
                    if ("country".equals(command)) {
                        insertCountryInB(maincon, seccon, primaryId);
                    } else if ("city".equals(command)) {
                        insertCityInB(maincon, seccon, primaryId);
                    } else if ("area".equals(command)) {
                        insertAreaInB(maincon, seccon, primaryId);
                    } else if ("quarter".equals(command)) {
                        insertQuarterInB(maincon, seccon, primaryId);
                    } else if ("street".equals(command)) {
                        insertStreetInB(maincon, seccon, primaryId);
                    } else if ("house".equals(command)) {
                        insertHouseInB(maincon, seccon, primaryId);
                    }
                } else {
                    if ("country".equals(command)) {
                        updateCountryInB(maincon, seccon, primaryId);
                    } else if ("city".equals(command)) {
                        updateCityInB(maincon, seccon, primaryId);
                    } else if ("area".equals(command)) {
                        updateAreaInB(maincon, seccon, primaryId);
                    } else if ("quarter".equals(command)) {
                        updateQuarterInB(maincon, seccon, primaryId);
                    } else if ("street".equals(command)) {
                        updateStreetInB(maincon, seccon, primaryId);
                    } else if ("house".equals(command)) {
                        updateHouseInB(maincon, seccon, primaryId);
                    }
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                closeConnection(maincon, seccon);
            }
        }
    }

    /**
     * Copies each selected B record into A. A assigns the new id, and then exchange in B swaps the
     * B record onto that id. Any B record already holding it moves to the B record's old id.
     * updateSecondaryTable then patches the ids shown in the selected rows.
     */
    private void synchronize_BtoA()
    {
        Connection maincon = null;
        Connection seccon = null;
       
        String command = addressTable.getSelectedCommand();
        for(int selectedRow : secondaryTable.getSelectedRows())
        {
            // Stays -1 if no branch matches. updateSecondaryTable is then called with -1.
            int primaryId = -1;
            int secondaryId = Utils.parseInt(String.valueOf(secondaryTable.getValueAt(selectedRow, 0)));
            // Column 2, the bare title, is taken for countries, because column 1 may carry
            // decoration.
            String title = String.valueOf(secondaryTable.getValueAt(selectedRow, 2));
            try 
            {
                maincon = getDBConnectionFromMainPool();
                seccon = getDBConnectionFromSecondaryPool();
                if("country".equals(command))
                {
                    // No id is given, so A generates one, and lastInsertId reads it back.
                    String query = "INSERT INTO " + TABLE_COUNTRY + " SET title=?";
                    PreparedStatement ps = maincon.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
                    ps.setString(1, title);
                    ps.executeUpdate();
                    primaryId = lastInsertId(ps);
                    ps.close();
                    // After this swap, B's country sits at the new A id. Any B country that held
                    // that id takes the old B id, and the country_id references in cities follow
                    // both records.
                    exchange("UPDATE " + TABLE_COUNTRY + " SET id=? WHERE id=?", primaryId, secondaryId, 0, seccon);
                    exchange("UPDATE " + TABLE_CITY + " SET country_id=? WHERE country_id=?", primaryId, secondaryId, -1, seccon);
                }
                else if("city".equals(command))
                {
                    primaryId = updateCityInA(secondaryId, maincon, seccon);
                }
                else if("area".equals(command))
                {
                    primaryId = updateAreaAndQuarter(TABLE_AREA, secondaryId, maincon, seccon);
                    // The house references to areas are swapped in B after the area has moved, so
                    // B houses keep pointing at the same area.
                    exchange("UPDATE " + TABLE_HOUSE + " SET areaid=? WHERE areaid=?", primaryId, secondaryId, -2, seccon);
                }
                else if("quarter".equals(command))
                {
                    primaryId = updateAreaAndQuarter(TABLE_QUARTER, secondaryId, maincon, seccon);
                    exchange("UPDATE " + TABLE_HOUSE + " SET quarterid=? WHERE quarterid=?", primaryId, secondaryId, -2, seccon);
                }
                else if("street".equals(command))
                {
                    primaryId = updateStreet(secondaryId, maincon, seccon);
                }
                else if("house".equals(command))
                {
                    primaryId = updateHouse(secondaryId, maincon, seccon);
                }
                // Only the grid display is patched here. The database was already changed by the
                // exchange calls above.
                updateSecondaryTable(primaryId, secondaryId);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                closeConnection(maincon, seccon);
            }
        }
    }
    
    /**
     * Copies A's fields onto a B record and then swaps B ids so that the record carries A's id.
     * With one row selected in each grid, the pair is taken as given. With nothing selected, both
     * ids stay 0, and each updateXInB finds pairs itself by matching fields.
     */
    private void synchronize_AB()
    {
        Connection maincon = null;
        Connection seccon = null;
        
        String command = addressTable.getSelectedCommand();
        
        int primaryId = 0;
        int secondaryId = 0;
        
        // Tracing the checks: 0 and 0 rows skip both ifs and keep ids 0. 1 and 1 pass the inner
        // check and read the two ids. Counts such as 2 and 2, or 1 and 0, show the message and
        // stop.
        int pSelectRow = primaryTable.getSelectedRowCount();
        int sSelectRow = secondaryTable.getSelectedRowCount();
        
        // без выделения синхронизируются все совпадающие записи (id = 0)
        if(pSelectRow != sSelectRow || pSelectRow != 0)
        {
            if(pSelectRow != sSelectRow || pSelectRow != 1)
            {
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Выберите по одной(или ни одной) записи в таблице A и B");
                return;
            }
            primaryId = Utils.parseInt(String.valueOf(primaryTable.getValueAt(primaryTable.getSelectedRow(), 0)));
            secondaryId = Utils.parseInt(String.valueOf(secondaryTable.getValueAt(secondaryTable.getSelectedRow(), 0)));
        }
    
        try
        {
            // One connection pair serves the whole run. The first exception ends it, and the swaps
            // done before that point stay in place.
            maincon = getDBConnectionFromMainPool();
            seccon = getDBConnectionFromSecondaryPool();

            if ("country".equals(command)) {
                updateCountryInB(maincon, seccon, primaryId, secondaryId);
            } else if ("city".equals(command)) {
                updateCityInB(maincon, seccon, primaryId, secondaryId);
            } else if ("area".equals(command)) {
                updateAreaInB(maincon, seccon, primaryId, secondaryId);
            } else if ("quarter".equals(command)) {
                updateQuarterInB(maincon, seccon, primaryId, secondaryId);
            } else if ("street".equals(command)) {
                updateStreetInB(maincon, seccon, primaryId, secondaryId);
            } else if ("house".equals(command)) {
                updateHouseInB(maincon, seccon, primaryId, secondaryId);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            closeConnection(maincon, seccon);
        }
    }
    
    /**
     * Reads the generated key from the last row of getGeneratedKeys. Returns -1 when the driver
     * reports no key.
     */
    private int lastInsertId(PreparedStatement ps) throws SQLException
    {
        int id = -1;
        ResultSet rs = ps.getGeneratedKeys();
        if(rs.last())
        {
            id = rs.getInt(1);
        }
        
        return id;
    }
    
    /**
     * Swaps two values in one column of B in three UPDATEs through tempId. Example with primaryID
     * 5, secondaryID 9, tempId 0: rows with 9 become 0, rows with 5 become 9, rows with 0 become
     * 5, so 5 and 9 trade places. tempId must be a value no row holds before the call, or those
     * rows end up as primaryID. When either id is unused the swap moves only the other.
     */
    private void exchange(String query, int primaryID, int secondaryID, int tempId, Connection con) throws Exception
    {
        PreparedStatement ps = null;

        ps = con.prepareStatement(query);
        ps.setInt(1, tempId);
        ps.setInt(2, secondaryID);
        ps.executeUpdate();
        ps.close();

        ps = con.prepareStatement(query);
        ps.setInt(1, secondaryID);
        ps.setInt(2, primaryID);
        ps.executeUpdate();
        ps.close();

        ps = con.prepareStatement(query);
        ps.setInt(1, primaryID);
        ps.setInt(2, tempId);
        ps.executeUpdate();
        ps.close();
    }
    
    /**
     * Null or empty values are skipped, so no row is written for them. Each call adds a new
     * address_config row.
     */
    private void updateConfig(Connection con, String tableName, int primaryId, String key, String value) throws SQLException
    {
        if(value == null || value.isEmpty())
            return;
        
        PreparedStatement ps = con.prepareStatement("INSERT INTO " + TABLE_CONFIG + " SET table_id=?, record_id=?, `key`=?, `value`=?");
        ps.setString(1, tableName);
        ps.setInt(2, primaryId);
        ps.setString(3, key);
        ps.setString(4, value);
        ps.executeUpdate();
        ps.close();
    }
    
    /**
     * If data.properties or a driver fails to load, the exception is printed and one or both pools
     * stay null. Later borrows then return null connections.
     */
    private void init()
    {
        try
        {
            setup = new Preferences(getClass().getResource("data.properties"));
            
            mainConnectionPool = initConnectionPool("main");
            secondaryConnectionPool = initConnectionPool("secondary");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Borrows a B connection, or returns null when the pool is missing or the borrow fails. The
     * failure is only printed.
     */
    private Connection getDBConnectionFromSecondaryPool()
    {
        Connection con = null;
        if (secondaryConnectionPool != null)
        {
            try
            {
                con = secondaryConnectionPool.borrowObject();
                // Auto-commit is turned off after borrowing. No commit appears afterwards: the
                // pool turns auto-commit back on when the connection is returned, which commits
                // the pending changes.
                con.setAutoCommit(false);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return con;
    }
    
    /**
     * Reads db.driver and db.<prefix>.url, .user and .pswd from the settings, with prefix "main"
     * or "secondary". Both pools share the one driver class.
     */
    private GenericObjectPool<PoolableConnection> initConnectionPool(String prefix) throws Exception
    {
        String dbDriver = setup.get("db.driver", null);
        String dbURL = setup.get("db." + prefix + ".url", null);
        String dbUser = setup.get("db." + prefix + ".user", null);
        String dbPswd = setup.get("db." + prefix + ".pswd", null);
        int maxIdle = 20;
        int maxActive = 20;
        
        // Loads and instantiates the driver class by name so that DriverManager can find it for
        // the URL.
        Class.forName(dbDriver).getConstructor().newInstance();

        ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(dbURL, dbUser, dbPswd);

        PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(connectionFactory, null);
        // The default auto-commit is restored when a connection returns to the pool.
        // setRollbackOnReturn(false) keeps the pool from rolling back that connection's open work.
        poolableConnectionFactory.setDefaultAutoCommit(true);
        poolableConnectionFactory.setDefaultReadOnly(false);
        // With test on borrow and on return, each connection is checked with "SELECT 1" as it
        // leaves and enters the pool. Broken connections are dropped instead of reused.
        poolableConnectionFactory.setValidationQuery("SELECT 1");
        poolableConnectionFactory.setRollbackOnReturn(false);

        GenericObjectPool<PoolableConnection> connectionPool = new GenericObjectPool<>(poolableConnectionFactory);
        // Up to 20 connections per pool, and idle ones are kept up to the same number.
        connectionPool.setMaxIdle(maxIdle);
        connectionPool.setMaxTotal(maxActive);
        connectionPool.setTestOnBorrow(true);
        connectionPool.setTestOnReturn(true);

        // The factory must know its pool so that closing a PoolableConnection hands it back here
        // instead of closing the physical connection.
        poolableConnectionFactory.setPool(connectionPool);

        return connectionPool;
    }
    
    /**
     * Borrows an A connection under the same rules as getDBConnectionFromSecondaryPool, including
     * turning auto-commit off after the borrow.
     */
    private Connection getDBConnectionFromMainPool()
    {
        Connection con = null;
        if (mainConnectionPool != null)
        {
            try
            {
                con = mainConnectionPool.borrowObject();
                con.setAutoCommit(false);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return con;
    }
    
    /**
     * Mirrors in the grid the swap that exchange made in B. Example with primaryId 20, secondaryId
     * 8: a selected row showing 8 becomes 20, and a selected row showing 20 becomes 8. Rows that
     * are not selected keep their text until the reload in synchronize.
     */
    private void updateSecondaryTable(int primaryId, int secondaryId)
    {
        if(primaryId != secondaryId)
        {
            for(int row : secondaryTable.getSelectedRows())
            {
                int id = Utils.parseInt(String.valueOf(secondaryTable.getValueAt(row, 0)));
                if(id == primaryId)
                {
                    secondaryTable.setValueAt(String.valueOf(secondaryId), row, 0);
                }
                else if(id == secondaryId)
                {
                    secondaryTable.setValueAt(String.valueOf(primaryId), row, 0);
                }
            }
        }
    }
    
    /**
     * Each connection is closed separately, and any exception, including one from a null entry, is
     * swallowed. One bad connection therefore does not keep the others from going back to their
     * pools.
     */
    private void closeConnection(Connection... con)
    {
        for(Connection c : con)
        {
            try
            {
                c.close();
            }
            catch(Exception e) { }
        }
    }
    
    /**
     * Copies an A country into B under the same id. If A has no such row, title stays null and a
     * row with that id and a null title is inserted.
     */
    private void insertCountryInB(Connection maincon, Connection seccon, int id) throws SQLException
    {
        String title = null;
        
        StringBuilder query = new StringBuilder().append("SELECT title FROM ").append(TABLE_COUNTRY).append(" WHERE id=?");
        try(PreparedStatement ps = maincon.prepareStatement(query.toString()))
        {
            ps.setInt(1, id);
            try(ResultSet rs = ps.executeQuery())
            {
                while(rs.next())
                {
                    title = rs.getString(1);
                }
            }
        }
        
        query = new StringBuilder().append("INSERT INTO ").append(TABLE_COUNTRY).append(" SET id=?, title=?");
        try(PreparedStatement ps = seccon.prepareStatement(query.toString()))
        {
            ps.setInt(1, id);
            ps.setString(2, title);
            ps.executeUpdate();
        }
    }
    
    /**
     * Used when B already has the id. A's country is inserted under a fresh id, and then the ids
     * are swapped. Example: A id 12, new B id 40. B's old 12 moves to 40, A's copy takes 12, and
     * cities that pointed at the old 12 now point at 40.
     */
    private void updateCountryInB(Connection maincon, Connection seccon, int id) throws Exception
    {
        String title = null;
        
        StringBuilder query = new StringBuilder().append("SELECT title FROM ").append(TABLE_COUNTRY).append(" WHERE id=?");
        try(PreparedStatement ps = maincon.prepareStatement(query.toString()))
        {
            ps.setInt(1, id);
            try(ResultSet rs = ps.executeQuery())
            {
                while(rs.next())
                {
                    title = rs.getString(1);
                }
            }
        }
                
        query = new StringBuilder().append("INSERT INTO ").append(TABLE_COUNTRY).append(" SET title=?");
        try(PreparedStatement ps = seccon.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS))
        {
            ps.setString(1, title);
            ps.executeUpdate();

            int newId = lastInsertId(ps);

            // The country rows are swapped first and the city references second, using different
            // temporary values, so the cities keep following the same country.
            exchange("UPDATE " + TABLE_COUNTRY + " SET id=? WHERE id=?", id, newId, 0, seccon);
            exchange("UPDATE " + TABLE_CITY + " SET country_id=? WHERE country_id=?", id, newId, -1, seccon);
        }
    }
    
    /**
     * With a given pair, B's row secondaryId receives A's title and then takes primaryId through
     * the swap. With both ids 0, every A country is matched to a B country by exact title and each
     * pair is handled by the recursive call.
     */
    private void updateCountryInB(Connection maincon, Connection seccon, int primaryId, int secondaryId) throws Exception
    {
        // When several B countries share a title, findIdInB returns the last one read. Pairs whose
        // ids already agree are skipped.
        if(primaryId == 0 && secondaryId == 0)
        {
            try(PreparedStatement psA = maincon.prepareStatement("SELECT id, title FROM " + TABLE_COUNTRY); ResultSet rsA = psA.executeQuery())
            {
                while(rsA.next())
                {
                    int idB = findIdInB(seccon, "SELECT id FROM " + TABLE_COUNTRY + " WHERE title=?", rsA.getString(2));
                    // The recursive call gets two non-zero ids, so it never re-enters this bulk
                    // branch. Each swap is visible to the next title lookup.
                    if(idB > 0 && idB != rsA.getInt(1))
                        updateCountryInB(maincon, seccon, rsA.getInt(1), idB);
                }
            }
            return;
        }
        
        String title = null;
        
        StringBuilder query = new StringBuilder().append("SELECT title FROM ").append(TABLE_COUNTRY).append(" WHERE id=?");
        try(PreparedStatement ps = maincon.prepareStatement(query.toString()))
        {
            ps.setInt(1, primaryId);
            try(ResultSet rs = ps.executeQuery())
            {
                while(rs.next())
                {
                    title = rs.getString(1);
                }
            }
        }
                
        // The title is written before the swap, while the B record still sits at secondaryId.
        query = new StringBuilder().append("UPDATE ").append(TABLE_COUNTRY).append(" SET title=? WHERE id=?");
        try(PreparedStatement ps = seccon.prepareStatement(query.toString()))
        {
            ps.setString(1, title);
            ps.setInt(2, secondaryId);
            ps.executeUpdate();
        }

        if(primaryId != secondaryId)
        {
            exchange("UPDATE " + TABLE_COUNTRY + " SET id=? WHERE id=?", primaryId, secondaryId, 0, seccon);
            exchange("UPDATE " + TABLE_CITY + " SET country_id=? WHERE country_id=?", primaryId, secondaryId, -1, seccon);
        }
    }
    
    /**
     * Copies an A city into B under the same id. countryId starts at -1 and stays there when the
     * row is missing, so the check below also rejects unknown ids.
     */
    private void insertCityInB(Connection maincon, Connection seccon, int id) throws Exception
    {
        int countryId = -1;
        String title = null;
        
        StringBuilder query = new StringBuilder();
        query.append("SELECT country_id, title FROM ").append(TABLE_CITY).append(" WHERE id=?");
        PreparedStatement ps = maincon.prepareStatement(query.toString());
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        while(rs.next())
        {
            countryId = rs.getInt(1);
            title = rs.getString(2);
        }
        rs.close();
        ps.close();
        
        // A city without a positive country_id is treated as missing, and nothing is written to B.
        if(countryId <= 0)
            throw new Exception("Не найдена запись в таблице A с id=" + id);
        
        query = new StringBuilder();
        query.append("INSERT INTO ").append(TABLE_CITY).append(" SET id=?, country_id=?, title=?");
        ps = seccon.prepareStatement(query.toString());
        ps.setInt(1, id);
        ps.setInt(2, countryId);
        ps.setString(3, title);
        ps.executeUpdate();
        ps.close();
    }
    
    /**
     * Same insert-then-swap pattern as for countries. After it, every B table that references a
     * city (area, quarter, street, house) follows the moved record through its own exchange.
     */
    private void updateCityInB(Connection maincon, Connection seccon, int id) throws Exception
    {
        int countryId = -1;
        String title = null;
        
        StringBuilder query = new StringBuilder();
        query.append("SELECT country_id, title FROM ").append(TABLE_CITY).append(" WHERE id=?");
        PreparedStatement ps = maincon.prepareStatement(query.toString());
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        while(rs.next())
        {
            countryId = rs.getInt(1);
            title = rs.getString(2);
        }
        rs.close();
        ps.close();
        
        if(countryId <= 0)
            throw new Exception("Не найдена запись в таблице A с id=" + id);
        
        query = new StringBuilder();
        query.append("INSERT INTO ").append(TABLE_CITY).append(" SET country_id=?, title=?");
        ps = seccon.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
        ps.setInt(1, countryId);
        ps.setString(2, title);
        ps.executeUpdate();
        
        int newId = lastInsertId(ps);
        ps.close();
        
        // The city rows are swapped with temporary 0, the area, quarter and street references with
        // -1, and the house references with -2.
        exchange("UPDATE " + TABLE_CITY + " SET id=? WHERE id=?", id, newId, 0, seccon);
        exchange("UPDATE " + TABLE_AREA + " SET cityid=? WHERE cityid=?", id, newId, -1, seccon);
        exchange("UPDATE " + TABLE_QUARTER + " SET cityid=? WHERE cityid=?", id, newId, -1, seccon);
        exchange("UPDATE " + TABLE_STREET + " SET cityid=? WHERE cityid=?", id, newId, -1, seccon);
        exchange("UPDATE " + TABLE_HOUSE + " SET cityid=? WHERE cityid=?", id, newId, -2, seccon);
    }
    
    /**
     * In bulk mode, A cities are matched to B by both country_id and title. A city can therefore
     * pair only after its country ids agree, so countries should be synchronized first.
     */
    private void updateCityInB(Connection maincon, Connection seccon, int primaryId, int secondaryId) throws Exception
    {
        if(primaryId == 0 && secondaryId == 0)
        {
            try(PreparedStatement psA = maincon.prepareStatement("SELECT id, country_id, title FROM " + TABLE_CITY); ResultSet rsA = psA.executeQuery())
            {
                while(rsA.next())
                {
                    int idB = findIdInB(seccon, "SELECT id FROM " + TABLE_CITY + " WHERE country_id=? AND title=?", rsA.getInt(2), rsA.getString(3));
                    if(idB > 0 && idB != rsA.getInt(1))
                        updateCityInB(maincon, seccon, rsA.getInt(1), idB);
                }
            }
            return;
        }
        
        int countryId = -1;
        String title = null;
        
        StringBuilder query = new StringBuilder();
        query.append("SELECT country_id, title FROM ").append(TABLE_CITY).append(" WHERE id=?");
        PreparedStatement ps = maincon.prepareStatement(query.toString());
        ps.setInt(1, primaryId);
        ResultSet rs = ps.executeQuery();
        while(rs.next())
        {
            countryId = rs.getInt(1);
            title = rs.getString(2);
        }
        rs.close();
        ps.close();
        
        // The A record is checked before anything in B changes, so an unknown primaryId leaves B
        // untouched.
        if(countryId <= 0)
            throw new Exception("Не найдена запись в таблице A с id=" + primaryId);
        
        query = new StringBuilder();
        query.append("UPDATE ").append(TABLE_CITY).append(" SET country_id=?, title=? WHERE id=?");
        ps = seccon.prepareStatement(query.toString());
        ps.setInt(1, countryId);
        ps.setString(2, title);
        ps.setInt(3, secondaryId);
        ps.executeUpdate();
        ps.close();
        
        // The references in B are swapped only when the ids differ. Equal ids mean the record is
        // already in place.
        if(primaryId != secondaryId)
        {
            exchange("UPDATE " + TABLE_CITY + " SET id=? WHERE id=?", primaryId, secondaryId, 0, seccon);
            exchange("UPDATE " + TABLE_AREA + " SET cityid=? WHERE cityid=?", primaryId, secondaryId, -1, seccon);
            exchange("UPDATE " + TABLE_QUARTER + " SET cityid=? WHERE cityid=?", primaryId, secondaryId, -1, seccon);
            exchange("UPDATE " + TABLE_STREET + " SET cityid=? WHERE cityid=?", primaryId, secondaryId, -1, seccon);
            exchange("UPDATE " + TABLE_HOUSE + " SET cityid=? WHERE cityid=?", primaryId, secondaryId, -2, seccon);
        }
    }

    /**
     * Binds params in order with setObject and returns the id from the last matching row, or 0
     * when none matches. A returned 0 is how callers recognize "no match".
     */
    private int findIdInB(Connection seccon, String query, Object... params) throws SQLException
    {
        int id = 0;
        try(PreparedStatement ps = seccon.prepareStatement(query))
        {
            for(int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            try(ResultSet rs = ps.executeQuery())
            {
                while(rs.next())
                    id = rs.getInt(1);
            }
        }
        return id;
    }

    private void insertAreaInB(Connection maincon, Connection seccon, int id) throws Exception
    {
        insertAreaOrQuarterInB(maincon, seccon, id, TABLE_AREA);
    }

    /**
     * The houses in B follow the old area to its new id, so the house areaid values stay correct.
     */
    private void updateAreaInB(Connection maincon, Connection seccon, int id) throws Exception
    {
        int newId = updateAreaOrQuarterInB(maincon, seccon, TABLE_AREA, id);
        exchange("UPDATE " + TABLE_HOUSE + " SET areaid=? WHERE areaid=?", id, newId, -2, seccon);
    }

    /**
     * In bulk mode, A areas come from getCrmMap keyed by A's cityid. getPair looks B up with that
     * same cityid, so areas pair only when city ids already agree between the two databases.
     */
    private void updateAreaInB(Connection maincon, Connection seccon, int primaryId, int secondaryId) throws Exception
    {
        Map<Integer, Map<String, Integer>> crmMap = getCrmMap(maincon, TABLE_AREA);
        
        if(primaryId == 0 && secondaryId == 0)
        {
            for(Map.Entry<Integer, Map<String, Integer>> recordMap : crmMap.entrySet())
            {
                for(Map.Entry<String, Integer> record : recordMap.getValue().entrySet())
                {
                    // Each lookup reads B as left by the swaps done earlier in this loop.
                    int[] pair = getPair(record, seccon, TABLE_AREA, recordMap.getKey());
                    if(pair != null)
                    {
                        updateAreaOrQuarterInB(maincon, seccon, TABLE_AREA, pair[0], pair[1]);

                        if(pair[0] != pair[1])
                        {
                            exchange("UPDATE " + TABLE_HOUSE + " SET areaid=? WHERE areaid=?", pair[0], pair[1], -2, seccon);
                        }
                    }
                }
            }
        }
        else
        {
            updateAreaOrQuarterInB(maincon, seccon, TABLE_AREA, primaryId, secondaryId);

            if(primaryId != secondaryId)
            {
                exchange("UPDATE " + TABLE_HOUSE + " SET areaid=? WHERE areaid=?", primaryId, secondaryId, -2, seccon);
            }
        }
    }
    
    /**
     * Same as for areas, applied to address_quarter.
     */
    private void insertQuarterInB(Connection maincon, Connection seccon, int id) throws Exception
    {
        insertAreaOrQuarterInB(maincon, seccon, id, TABLE_QUARTER);
    }
    
    /**
     * Houses in B keep pointing at the old quarter through the quarterid swap.
     */
    private void updateQuarterInB(Connection maincon, Connection seccon, int id) throws Exception
    {
        int newId = updateAreaOrQuarterInB(maincon, seccon, TABLE_QUARTER, id);
        exchange("UPDATE " + TABLE_HOUSE + " SET quarterid=? WHERE quarterid=?", id, newId, -2, seccon);
    }
    
    /**
     * Same pairing rules as for areas, applied to quarters and the house quarterid column.
     */
    private void updateQuarterInB(Connection maincon, Connection seccon, int primaryId, int secondaryId) throws Exception
    {
        Map<Integer, Map<String, Integer>> crmMap = getCrmMap(maincon, TABLE_QUARTER);
        
        if(primaryId == 0 && secondaryId == 0)
        {
            for(Map.Entry<Integer, Map<String, Integer>> recordMap : crmMap.entrySet())
            {
                for(Map.Entry<String, Integer> record : recordMap.getValue().entrySet())
                {
                    int[] pair = getPair(record, seccon, TABLE_QUARTER, recordMap.getKey());
                    if(pair != null)
                    {
                        updateAreaOrQuarterInB(maincon, seccon, TABLE_QUARTER, pair[0], pair[1]);

                        if(pair[0] != pair[1])
                        {
                            exchange("UPDATE " + TABLE_HOUSE + " SET quarterid=? WHERE quarterid=?", pair[0], pair[1], -2, seccon);
                        }
                    }
                }
            }
        }
        else
        {
            updateAreaOrQuarterInB(maincon, seccon, TABLE_QUARTER, primaryId, secondaryId);

            if(primaryId != secondaryId)
            {
                exchange("UPDATE " + TABLE_HOUSE + " SET quarterid=? WHERE quarterid=?", primaryId, secondaryId, -2, seccon);
            }
        }
    }
    
    /**
     * Groups A records as cityid → (title → id). Example: rows (4, 3, "North") and (9, 3, "South")
     * give {3: {North: 4, South: 9}}. When one city has two equal titles, the id read last wins.
     */
    private Map<Integer, Map<String, Integer>> getCrmMap(Connection maincon, String tableName) throws SQLException
    {
        Map<Integer, Map<String, Integer>> crmMap = new HashMap<>();
        StringBuilder query = new StringBuilder();
        query.append("SELECT id, cityid, title FROM ").append(tableName);
        PreparedStatement ps = maincon.prepareStatement(query.toString());
        ResultSet rs = ps.executeQuery();
        while(rs.next())
        {
            Map<String, Integer> map = crmMap.get(rs.getInt(2));
            if(map == null)
            {
                map = new HashMap<>();
                crmMap.put(rs.getInt(2), map);
            }
            map.put(rs.getString(3), rs.getInt(1));
        }
        rs.close();
        ps.close();
        return crmMap;
    }
    
    /**
     * Queries B for the title and city and keeps the last B id that differs from the A id.
     * Example: A North has id 4 and B has it at id 11, so the result is [4, 11]. Returns null when
     * B has no such row or when every match already has id 4.
     */
    private int[] getPair(Map.Entry<String, Integer> record, Connection seccon, String tableName, int cityId) throws SQLException
    {
        int[] pair = null;
        StringBuilder query = new StringBuilder();
        query.append("SELECT id FROM ").append(tableName);
        query.append(" WHERE title=? AND cityid=?");
        PreparedStatement ps = seccon.prepareStatement(query.toString());
        ps.setString(1, record.getKey());
        ps.setInt(2, cityId);
        ResultSet rs = ps.executeQuery();
        while(rs.next())
        {
            int idS = rs.getInt(1);
            Integer val = record.getValue();
            if(val != null)
            {
                int idP = val.intValue();
                if(idP != idS)
                {
                    pair = new int[2];
                    pair[0] = idP;
                    pair[1] = idS;
                }
            }
        }
        rs.close();
        ps.close();
        return pair;
    }
    
    /**
     * Copies an A area or quarter into B with the same id. It is rejected when cityid is not
     * positive.
     */
    private void insertAreaOrQuarterInB(Connection maincon, Connection seccon, int id, String tableName) throws Exception
    {
        int cityId = -1;
        String title = null;
        
        StringBuilder query = new StringBuilder();
        query.append("SELECT cityid, title FROM ").append(tableName).append(" WHERE id=?");
        PreparedStatement ps = maincon.prepareStatement(query.toString());
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        while(rs.next())
        {
            cityId = rs.getInt(1);
            title = rs.getString(2);
        }
        rs.close();
        ps.close();
        
        if(cityId <= 0)
            throw new Exception("Не найдена запись в таблице A с id=" + id);
        
        query = new StringBuilder();
        query.append("INSERT INTO ").append(tableName).append(" SET id=?, cityid=?, title=?");
        ps = seccon.prepareStatement(query.toString());
        ps.setInt(1, id);
        ps.setInt(2, cityId);
        ps.setString(3, title);
        ps.executeUpdate();
        ps.close();
    }
    
    /**
     * Same insert-then-swap pattern for area or quarter. It returns the new B id, to which the old
     * B record moved, so the caller can swap the house references to match.
     */
    private int updateAreaOrQuarterInB(Connection maincon, Connection seccon, String tableName, int id) throws Exception
    {
        int cityId = -1;
        String title = null;
        
        StringBuilder query = new StringBuilder();
        query.append("SELECT cityid, title FROM ").append(tableName).append(" WHERE id=?");
        PreparedStatement ps = maincon.prepareStatement(query.toString());
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        while(rs.next())
        {
            cityId = rs.getInt(1);
            title = rs.getString(2);
        }
        rs.close();
        ps.close();
        
        int newId = -1;
        if(cityId <= 0)
            throw new Exception("Не найдена запись в таблице A с id=" + id);
        
        query = new StringBuilder();
        query.append("INSERT INTO ").append(tableName).append(" SET cityid=?, title=?");
        ps = seccon.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
        ps.setInt(1, cityId);
        ps.setString(2, title);
        ps.executeUpdate();
        
        newId = lastInsertId(ps);
        ps.close();
        
        exchange("UPDATE " + tableName + " SET id=? WHERE id=?", id, newId, 0, seccon);
        
        return newId;
    }
    
    /**
     * Writes A's city and title into B's row secondaryId, then moves that row onto primaryId.
     * House references are left to the caller.
     */
    private void updateAreaOrQuarterInB(Connection maincon, Connection seccon, String tableName, int primaryId, int secondaryId) throws Exception
    {
        int cityId = -1;
        String title = null;
        
        StringBuilder query = new StringBuilder();
        query.append("SELECT cityid, title FROM ").append(tableName).append(" WHERE id=?");
        PreparedStatement ps = maincon.prepareStatement(query.toString());
        ps.setInt(1, primaryId);
        ResultSet rs = ps.executeQuery();
        while(rs.next())
        {
            cityId = rs.getInt(1);
            title = rs.getString(2);
        }
        rs.close();
        ps.close();
        
        if(cityId <= 0)
            throw new Exception("Не найдена запись в таблице A с id=" + primaryId);
        
        query = new StringBuilder();
        query.append("UPDATE ").append(tableName).append(" SET cityid=?, title=? WHERE id=?");
        ps = seccon.prepareStatement(query.toString());
        ps.setInt(1, cityId);
        ps.setString(2, title);
        ps.setInt(3, secondaryId);
        ps.executeUpdate();
        ps.close();
        
        if(primaryId != secondaryId)
        {
            exchange("UPDATE " + tableName + " SET id=? WHERE id=?", primaryId, secondaryId, 0, seccon);
        }
    }

    /**
     * A keeps a street's postal index in address_config, not in the street row, so it is joined in
     * and copied to B's p_index under the same id.
     */
    private void insertStreetInB(Connection maincon, Connection seccon, int id) throws Exception
    {
        int cityId = -1;
        String title = null;
        String boxIndex = null;
        
        StringBuilder query = new StringBuilder();
        // The LEFT JOIN keeps streets that have no index row, and their value is then null.
        query.append("SELECT cityid, title, value FROM ").append(TABLE_STREET).append(" AS street LEFT JOIN ")
                         .append(TABLE_CONFIG).append(" AS config ON ( config.record_id=street.id AND config.table_id=? AND config.key=? )");
        query.append(" WHERE street.id=? ");
        
        PreparedStatement ps = maincon.prepareStatement(query.toString());
        ps.setString(1, TABLE_STREET);
        ps.setString(2, CONFIG_KEY_BOX_INDEX);
        ps.setInt(3, id);
        ResultSet rs = ps.executeQuery();
        while(rs.next())
        {
            cityId = rs.getInt(1);
            title = rs.getString(2);
            boxIndex = rs.getString(3);
        }
        rs.close();
        ps.close();
        
        if(cityId <= 0)
            throw new Exception("Не найдена запись в таблице A с id=" + id);
        
        query = new StringBuilder();
        query.append("INSERT INTO ").append(TABLE_STREET).append(" SET id=?, cityid=?, title=?, p_index=?");
        ps = seccon.prepareStatement(query.toString());
        ps.setInt(1, id);
        ps.setInt(2, cityId);
        ps.setString(3, title);
        ps.setString(4, Utils.maskNull(boxIndex));
        ps.executeUpdate();
        ps.close();
    }
    
    /**
     * Insert-then-swap for a street that already exists in B. A null index is written as an empty
     * string, and house streetid references follow the moved record.
     */
    private void updateStreetInB(Connection maincon, Connection seccon, int id) throws Exception
    {
        int cityId = -1;
        String title = null;
        String boxIndex = null;
        
        StringBuilder query = new StringBuilder();
        query.append("SELECT cityid, title, value FROM ").append(TABLE_STREET).append(" AS street LEFT JOIN ")
                         .append(TABLE_CONFIG).append(" AS config ON ( config.record_id=street.id AND config.table_id=? AND config.key=? )");
        query.append(" WHERE street.id=?");
        
        PreparedStatement ps = maincon.prepareStatement(query.toString());
        ps.setString(1, TABLE_STREET);
        ps.setString(2, CONFIG_KEY_BOX_INDEX);
        ps.setInt(3, id);
        ResultSet rs = ps.executeQuery();
        while(rs.next())
        {
            cityId = rs.getInt(1);
            title = rs.getString(2);
            boxIndex = rs.getString(3);
        }
        rs.close();
        ps.close();
        
        if(cityId <= 0)
            throw new Exception("Не найдена запись в таблице A с id=" + id);
        
        query = new StringBuilder();
        query.append("INSERT INTO ").append(TABLE_STREET).append(" SET cityid=?, title=?, p_index=?");
        ps = seccon.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
        ps.setInt(1, cityId);
        ps.setString(2, title);
        ps.setString(3, boxIndex == null ? "" : boxIndex);
        ps.executeUpdate();
        
        int newId = lastInsertId(ps);
        ps.close();
        
        exchange("UPDATE " + TABLE_STREET + " SET id=? WHERE id=?", id, newId, 0, seccon);
        exchange("UPDATE " + TABLE_HOUSE + " SET streetid=? WHERE streetid=?", id, newId, -2, seccon);
    }
    
    /**
     * Works in both single-pair and bulk mode. In bulk mode, A streets are matched to B streets by
     * cityid and title, so cities should be synchronized first.
     */
    private void updateStreetInB(Connection maincon, Connection seccon, int primaryId, int secondaryId) throws Exception
    {
        StringBuilder query = new StringBuilder();
        query.append("SELECT id, cityid, title FROM ").append(TABLE_STREET);
        
        if(primaryId > 0) // задан id записи - выбираем только её
        {
            query.append(" WHERE id=").append(primaryId);
        }
        PreparedStatement psSelectStreet = maincon.prepareStatement(query.toString());
        ResultSet rsStreet = psSelectStreet.executeQuery();
        while(rsStreet.next())
        {
            ResultSet rs = null;
            // A secondaryId of 0 means "look up the pair". The last B street with the same cityid
            // and title wins.
            if(secondaryId == 0)
            {
                primaryId = rsStreet.getInt("id");
                query = new StringBuilder();
                query.append("SELECT id FROM ").append(TABLE_STREET).append(" WHERE cityid=? AND title=?");
                PreparedStatement psSelect = seccon.prepareStatement(query.toString());
                psSelect.setInt(1, rsStreet.getInt("cityid"));
                psSelect.setString(2, rsStreet.getString("title"));
                rs = psSelect.executeQuery();
                while(rs.next())
                {
                    secondaryId = rs.getInt(1);
                }
                rs.close();
                psSelect.close();
            }

            // Streets with no B match are skipped. secondaryId is still 0 here, so the next street
            // is looked up afresh.
            if(secondaryId <= 0)
                continue;
        
            int cityId = -1;
            String title = null;
            String boxIndex = null;
            
            query = new StringBuilder();
            query.append("SELECT cityid, title, value FROM ").append(TABLE_STREET).append(" AS street LEFT JOIN ")
                             .append(TABLE_CONFIG).append(" AS config ON ( config.record_id=street.id  AND config.table_id=? AND config.key=? )");
            query.append(" WHERE street.id=?");

            PreparedStatement ps = maincon.prepareStatement(query.toString());
            ps.setString(1, TABLE_STREET);
            ps.setString(2, CONFIG_KEY_BOX_INDEX);
            ps.setInt(3, primaryId);
            rs = ps.executeQuery();
            while(rs.next())
            {
                cityId = rs.getInt(1);
                title = rs.getString(2);
                boxIndex = rs.getString(3);
            }
            rs.close();
            ps.close();

            if(cityId <= 0)
                throw new Exception("Не найдена запись в таблице A с id=" + primaryId);

            query = new StringBuilder();
            query.append("UPDATE ").append(TABLE_STREET).append(" SET cityid=?, title=?, p_index=? WHERE id=?");
            ps = seccon.prepareStatement(query.toString());
            ps.setInt(1, cityId);
            ps.setString(2, title);
            ps.setString(3, boxIndex);
            ps.setInt(4, secondaryId);
            ps.executeUpdate();
            ps.close();

            // House streetid values are swapped along with the street ids, so B houses stay on the
            // same street.
            if(primaryId != secondaryId)
            {
                exchange("UPDATE " + TABLE_STREET + " SET id=? WHERE id=?", primaryId, secondaryId, 0, seccon);
                exchange("UPDATE " + TABLE_HOUSE + " SET streetid=? WHERE streetid=?", primaryId, secondaryId, -2, seccon);
            }
            
            // Reset so that in bulk mode the next A street is looked up instead of reusing this
            // pair.
            secondaryId = 0;
        }
    }

    /**
     * Copies an A house into B under the same id. The four LEFT JOINs turn the date, box index,
     * amount and pod range rows of address_config into columns, and the street join supplies the
     * cityid.
     */
    private void insertHouseInB(Connection maincon, Connection seccon, int id) throws Exception
    {
        int cityId = 0;
        int quarterId = 0;
        int streetId = 0;
        int areaId = 0;
        int house = 0;
        int amount = 0;
        String frac = "";
        String pod_diapazon = "";
        String comment = "";
        String box_index = "";
        Date dt = null;
        
        int index = 1;
        
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuilder query = new StringBuilder();
        // The date key is "d.date." followed by this setting in lower case. An empty setting
        // leaves just the prefix.
        String dbaseName = setup.get("db.secondary.title", "");
        query.append("SELECT house.*, cnf1.value AS dt, cnf2.value AS box_index,");
        query.append(" cnf3.value AS amount, cnf4.value AS pod_diapazon, street.cityid AS cityid FROM ").append(TABLE_HOUSE).append(" AS house ");
        query.append("LEFT JOIN ").append(TABLE_CONFIG).append(" AS cnf1 ON (cnf1.table_id=? AND cnf1.record_id=house.id AND cnf1.key=?) ");
        query.append("LEFT JOIN ").append(TABLE_CONFIG).append(" AS cnf2 ON (cnf2.table_id=? AND cnf2.record_id=house.id AND cnf2.key=?) ");
        query.append("LEFT JOIN ").append(TABLE_CONFIG).append(" AS cnf3 ON (cnf3.table_id=? AND cnf3.record_id=house.id AND cnf3.key=?) ");
        query.append("LEFT JOIN ").append(TABLE_CONFIG).append(" AS cnf4 ON (cnf4.table_id=? AND cnf4.record_id=house.id AND cnf4.key=?) ");
        query.append("LEFT JOIN ").append(TABLE_STREET).append(" AS street ON (house.streetid=street.id) WHERE house.id=?");
        
        ps = maincon.prepareStatement(query.toString());
        ps.setString(index++, TABLE_HOUSE);
        ps.setString(index++, CONFIG_KEY_DATE + dbaseName.toLowerCase());
        ps.setString(index++, TABLE_HOUSE);
        ps.setString(index++, CONFIG_KEY_BOX_INDEX);
        ps.setString(index++, TABLE_HOUSE);
        ps.setString(index++, CONFIG_KEY_FLAT_AMOUNT);
        ps.setString(index++, TABLE_HOUSE);
        ps.setString(index++, CONFIG_KEY_POD_RANGE);
        ps.setInt(index++, id);
        rs = ps.executeQuery();
        while(rs.next())
        {
            // The columns are read by name, so the aliases in the query must match these names.
            cityId = rs.getInt("cityid");
            quarterId = rs.getInt("quarterid");
            streetId = rs.getInt("streetid");
            areaId = rs.getInt("areaid");
            house = rs.getInt("house");
            amount = rs.getInt("amount");
            frac = rs.getString("frac");
            pod_diapazon = rs.getString("pod_diapazon");
            comment = rs.getString("comment");
            box_index = rs.getString("box_index");

            String dtS = rs.getString("dt");
            dt = null;
            if(dtS != null)
            {
                // The stored date text is parsed with the pattern dd.MM.yyyy, the same text form
                // that updateHouse writes through TimeUtils.formatDate.
                dt = TimeUtils.parseDate(dtS, "dd.MM.yyyy");
            }
        }

        rs.close();
        ps.close();
        
        // The house counts as found when any one of city, street, area or quarter is positive.
        if((cityId <= 0) && (streetId <= 0) && (areaId <= 0) && (quarterId <= 0))
            throw new Exception("Не найдена запись с выбранным ID в таблице синхронизируемой базы.");
        
        index = 1;
        
        query = new StringBuilder();
        query.append("INSERT INTO ").append(TABLE_HOUSE).append(" SET id=?, cityid=?, quarterid=?, streetid=?, areaid=?, house=?, amount=?, frac=?,");
        query.append(" pod_diapazon=?, comment=?, box_index=?, dt=?");
        ps = seccon.prepareStatement(query.toString());
        ps.setInt(index++, id);
        ps.setInt(index++, cityId);
        ps.setInt(index++, quarterId);
        ps.setInt(index++, streetId);
        ps.setInt(index++, areaId);
        ps.setInt(index++, house);
        ps.setInt(index++, amount);
        ps.setString(index++, Utils.maskNull(frac));
        ps.setString(index++, Utils.maskNull(pod_diapazon));
        ps.setString(index++, comment);
        ps.setString(index++, box_index);
        ps.setDate(index++, TimeUtils.convertDateToSqlDate(dt));
        ps.executeUpdate();
        ps.close();
    }
    
    /**
     * Insert-then-swap for a house id that already exists in B. After it, B's
     * contract_parameter_type_2 and object_param_value_address rows, whose hid referred to the old
     * house, follow it to the new id.
     */
    private void updateHouseInB(Connection maincon, Connection seccon, int id) throws Exception
    {
        int cityId = 0;
        int quarterId = 0;
        int streetId = 0;
        int areaId = 0;
        int house = 0;
        int amount = 0;
        String frac = "";
        String pod_diapazon = "";
        String comment = "";
        String box_index = "";
        Date dt = null;
        
        int index = 1;
        
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuilder query = new StringBuilder();
        String dbaseName = setup.get("db.secondary.title", "");
        query.append("SELECT house.*, cnf1.value AS dt, cnf2.value AS box_index,");
        query.append(" cnf3.value AS amount, cnf4.value AS pod_diapazon, street.cityid AS cityid FROM ").append(TABLE_HOUSE).append(" AS house ");
        query.append("LEFT JOIN ").append(TABLE_CONFIG).append(" AS cnf1 ON (cnf1.table_id=? AND cnf1.record_id=house.id AND cnf1.key=?) ");
        query.append("LEFT JOIN ").append(TABLE_CONFIG).append(" AS cnf2 ON (cnf2.table_id=? AND cnf2.record_id=house.id AND cnf2.key=?) ");
        query.append("LEFT JOIN ").append(TABLE_CONFIG).append(" AS cnf3 ON (cnf3.table_id=? AND cnf3.record_id=house.id AND cnf3.key=?) ");
        query.append("LEFT JOIN ").append(TABLE_CONFIG).append(" AS cnf4 ON (cnf4.table_id=? AND cnf4.record_id=house.id AND cnf4.key=?) ");
        query.append("LEFT JOIN ").append(TABLE_STREET).append(" AS street ON (house.streetid=street.id) WHERE house.id=?");
        
        ps = maincon.prepareStatement(query.toString());
        ps.setString(index++, TABLE_HOUSE);
        ps.setString(index++, CONFIG_KEY_DATE + dbaseName.toLowerCase());
        ps.setString(index++, TABLE_HOUSE);
        ps.setString(index++, CONFIG_KEY_BOX_INDEX);
        ps.setString(index++, TABLE_HOUSE);
        ps.setString(index++, CONFIG_KEY_FLAT_AMOUNT);
        ps.setString(index++, TABLE_HOUSE);
        ps.setString(index++, CONFIG_KEY_POD_RANGE);
        ps.setInt(index++, id);
        rs = ps.executeQuery();
        while(rs.next())
        {
            cityId = rs.getInt("cityid");
            quarterId = rs.getInt("quarterid");
            streetId = rs.getInt("streetid");
            areaId = rs.getInt("areaid");
            house = rs.getInt("house");
            amount = rs.getInt("amount");
            frac = rs.getString("frac");
            pod_diapazon = rs.getString("pod_diapazon");
            comment = rs.getString("comment");
            box_index = rs.getString("box_index");

            String dtS = rs.getString("dt");
            dt = null;
            if(dtS != null)
            {
                dt = TimeUtils.parseDate(dtS, "dd.MM.yyyy");
            }
        }

        rs.close();
        ps.close();
        
        if((cityId <= 0) && (streetId <= 0) && (areaId <= 0) && (quarterId <= 0))
            throw new Exception("Не найдена запись с выбранным ID в таблице синхронизируемой базы.");
        
        index = 1;
        
        query = new StringBuilder();
        query.append("INSERT INTO ").append(TABLE_HOUSE).append(" SET cityid=?, quarterid=?, streetid=?, areaid=?, house=?, amount=?, frac=?,");
        query.append(" pod_diapazon=?, comment=?, box_index=?, dt=?");
        ps = seccon.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
        ps.setInt(index++, cityId);
        ps.setInt(index++, quarterId);
        ps.setInt(index++, streetId);
        ps.setInt(index++, areaId);
        ps.setInt(index++, house);
        ps.setInt(index++, amount);
        ps.setString(index++, frac);
        ps.setString(index++, Utils.maskNull(pod_diapazon));
        ps.setString(index++, comment);
        ps.setString(index++, box_index);
        ps.setDate(index++, TimeUtils.convertDateToSqlDate(dt));
        ps.executeUpdate();
        
        int newId = lastInsertId(ps);
        ps.close();
        
        // Failures in these swaps are not caught here, so the whole row's operation is reported
        // through synchronize_AtoB's catch.
        exchange("UPDATE " + TABLE_HOUSE + " SET id=? WHERE id=?", id, newId, 0, seccon);
        exchange("UPDATE contract_parameter_type_2 SET hid=? WHERE hid=?", id, newId, -1, seccon);
        exchange("UPDATE object_param_value_address SET hid=? WHERE hid=?", id, newId, -1, seccon);
    }
    
    /**
     * Bulk mode matches houses by streetid, house and frac. Because A's streetid is compared
     * directly with B's, only houses whose streets already share ids can pair. Streets should
     * therefore be synchronized first.
     */
    private void updateHouseInB(Connection maincon, Connection seccon, int primaryId, int secondaryId) throws Exception
    {
        StringBuilder query = new StringBuilder();
        query.append("SELECT id, areaid, quarterid, streetid, house, frac FROM ").append(TABLE_HOUSE);
        
        if(primaryId > 0) // задан id записи - выбираем только её
        {
            query.append(" WHERE id=").append(primaryId);
        }
        PreparedStatement psSelectStreet = maincon.prepareStatement(query.toString());
        ResultSet rsHouse = psSelectStreet.executeQuery();
        while(rsHouse.next())
        {
            if(secondaryId == 0)
            {
                int index = 1;
                
                primaryId = rsHouse.getInt("id");
                query = new StringBuilder();
                // frac is compared with =, so a house whose frac is NULL finds no B match through
                // this query.
                query.append("SELECT id FROM ").append(TABLE_HOUSE).append(" WHERE ")
                        .append("streetid=? AND house=? AND frac=?");
                PreparedStatement psSelect = seccon.prepareStatement(query.toString());
                psSelect.setInt(index++, rsHouse.getInt("streetid"));
                psSelect.setInt(index++, rsHouse.getInt("house"));
                psSelect.setString(index++, rsHouse.getString("frac"));
                ResultSet rs = psSelect.executeQuery();
                while(rs.next())
                {
                    secondaryId = rs.getInt(1);
                }
                rs.close();
                psSelect.close();
            }
            
            // Houses with no match are skipped, and secondaryId stays 0 for the next lookup.
            if(secondaryId <= 0)
                continue;
            
            int cityId = 0;
            int quarterId = 0;
            int streetId = 0;
            int areaId = 0;
            int house = 0;
            int amount = 0;
            String frac = "";
            String pod_diapazon = "";
            String comment = "";
            String box_index = "";
            Date dt = null;

            int index = 1;

            ResultSet rs = null;
            PreparedStatement ps = null;
            query = new StringBuilder();
            String dbaseName = setup.get("db.secondary.title", "");
            query.append("SELECT house.*, cnf1.value AS dt, cnf2.value AS box_index,");
            query.append(" cnf3.value AS amount, cnf4.value AS pod_diapazon, street.cityid AS cityid FROM ").append(TABLE_HOUSE).append(" AS house ");
            query.append("LEFT JOIN ").append(TABLE_CONFIG).append(" AS cnf1 ON (cnf1.table_id=? AND cnf1.record_id=house.id AND cnf1.key=?) ");
            query.append("LEFT JOIN ").append(TABLE_CONFIG).append(" AS cnf2 ON (cnf2.table_id=? AND cnf2.record_id=house.id AND cnf2.key=?) ");
            query.append("LEFT JOIN ").append(TABLE_CONFIG).append(" AS cnf3 ON (cnf3.table_id=? AND cnf3.record_id=house.id AND cnf3.key=?) ");
            query.append("LEFT JOIN ").append(TABLE_CONFIG).append(" AS cnf4 ON (cnf4.table_id=? AND cnf4.record_id=house.id AND cnf4.key=?) ");
            query.append("LEFT JOIN ").append(TABLE_STREET).append(" AS street ON (house.streetid=street.id) WHERE house.id=?");

            ps = maincon.prepareStatement(query.toString());
            ps.setString(index++, TABLE_HOUSE);
            ps.setString(index++, CONFIG_KEY_DATE + dbaseName.toLowerCase());
            ps.setString(index++, TABLE_HOUSE);
            ps.setString(index++, CONFIG_KEY_BOX_INDEX);
            ps.setString(index++, TABLE_HOUSE);
            ps.setString(index++, CONFIG_KEY_FLAT_AMOUNT);
            ps.setString(index++, TABLE_HOUSE);
            ps.setString(index++, CONFIG_KEY_POD_RANGE);
            ps.setInt(index++, primaryId);
            rs = ps.executeQuery();
            while(rs.next())
            {
                cityId = rs.getInt("cityid");
                quarterId = rs.getInt("quarterid");
                streetId = rs.getInt("streetid");
                areaId = rs.getInt("areaid");
                house = rs.getInt("house");
                amount = rs.getInt("amount");
                frac = rs.getString("frac");
                pod_diapazon = rs.getString("pod_diapazon");
                comment = rs.getString("comment");
                box_index = rs.getString("box_index");

                String dtS = rs.getString("dt");
                dt = null;
                if(dtS != null)
                {
                    dt = TimeUtils.parseDate(dtS, "dd.MM.yyyy");
                }
            }

            rs.close();
            ps.close();

            if((cityId <= 0) && (streetId <= 0) && (areaId <= 0) && (quarterId <= 0))
                throw new Exception("Не найдена запись с выбранным ID в таблице синхронизируемой базы.");

            index = 1;

            query = new StringBuilder();
            query.append("UPDATE ").append(TABLE_HOUSE).append(" SET cityid=?, quarterid=?, streetid=?, areaid=?, house=?, amount=?, frac=?,");
            query.append(" pod_diapazon=?, comment=?, box_index=?, dt=? WHERE id=?");
            ps = seccon.prepareStatement(query.toString());
            ps.setInt(index++, cityId);
            ps.setInt(index++, quarterId);
            ps.setInt(index++, streetId);
            ps.setInt(index++, areaId);
            ps.setInt(index++, house);
            ps.setInt(index++, amount);
            ps.setString(index++, frac);
            ps.setString(index++, Utils.maskNull(pod_diapazon));
            ps.setString(index++, comment);
            ps.setString(index++, box_index);
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(dt));
            ps.setInt(index++, secondaryId);
            ps.executeUpdate();
            ps.close();
            
            // The house id is swapped first. The two hid swaps are then tried on their own: if one
            // fails, its message is printed and the loop goes on.
            if(primaryId != secondaryId)
            {
                exchange("UPDATE " + TABLE_HOUSE + " SET id=? WHERE id=?", primaryId, secondaryId, 0, seccon);
                try
                {
                    exchange("UPDATE contract_parameter_type_2 SET hid=? WHERE hid=?", primaryId, secondaryId, -1, seccon);
                }
                catch(Exception e)
                {
                    System.err.println(e.getLocalizedMessage());
                }
                try
                {
                    exchange("UPDATE object_param_value_address SET hid=? WHERE hid=?", primaryId, secondaryId, -1, seccon);
                }
                catch(Exception e)
                {
                    System.err.println(e.getLocalizedMessage());
                }
            }
            // Reset so that the next A house in bulk mode looks up its own pair.
            secondaryId = 0;
        }
    }
    
    /**
     * Copies a B city into A. A assigns the id, and then B's city and every table referencing it
     * are moved onto that id. A city in B without a positive country_id throws before A is
     * changed.
     */
    private int updateCityInA(int secondaryId, Connection maincon, Connection seccon) throws Exception
    {
        int countryId = -1;
        String title = "";
        String query = "SELECT country_id, title FROM " + TABLE_CITY + " WHERE id=?";
        PreparedStatement ps = seccon.prepareStatement(query);
        ps.setInt(1, secondaryId);
        ResultSet rs = ps.executeQuery();
        while(rs.next())
        {
            countryId = rs.getInt(1);
            title = rs.getString(2);
        }
        rs.close();
        ps.close();
        
        int primaryId = -1;
        if(countryId > 0)
        {
            query = "INSERT INTO " + TABLE_CITY + " SET country_id=?, title=?";
            ps = maincon.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            ps.setInt(1, countryId);
            ps.setString(2, title);
            ps.executeUpdate();
            primaryId = lastInsertId(ps);
            ps.close();
        }
        else
            throw new Exception("Не найдена запись с выбранным ID в таблице синхронизируемой базы.");
        
        // Reference columns use a negative temporary value, as in the A to B path.
        exchange("UPDATE " + TABLE_CITY + " SET id=? WHERE id=?", primaryId, secondaryId, 0, seccon);
        // Areas, streets and quarters use -1 and houses -2 as temporaries, the same values as on
        // the A to B path.
        exchange("UPDATE " + TABLE_AREA + " SET cityid=? WHERE cityid=?", primaryId, secondaryId, -1, seccon);
        exchange("UPDATE " + TABLE_STREET + " SET cityid=? WHERE cityid=?", primaryId, secondaryId, -1, seccon);
        exchange("UPDATE " + TABLE_QUARTER + " SET cityid=? WHERE cityid=?", primaryId, secondaryId, -1, seccon);
        exchange("UPDATE " + TABLE_HOUSE + " SET cityid=? WHERE cityid=?", primaryId, secondaryId, -2, seccon);
        
        return primaryId;
    }
    
    /**
     * Copies a B area or quarter into A and swaps B's row onto the new A id. The caller swaps the
     * house references.
     */
    private int updateAreaAndQuarter(String tableName, int secondaryId, Connection maincon, Connection seccon) throws Exception
    {
        int cityId = 0;
        String title = "";
        String query = "SELECT cityid, title FROM " + tableName + " WHERE id=?";
        PreparedStatement ps = seccon.prepareStatement(query);
        ps.setInt(1, secondaryId);
        ResultSet rs = ps.executeQuery();
        while(rs.next())
        {
            cityId = rs.getInt(1);
            title = rs.getString(2);
        }
        rs.close();
        ps.close();
        
        int primaryId = -1;
        if(cityId > 0)
        {
            query = "INSERT INTO " + tableName + " SET cityid=?, title=?";
            ps = maincon.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            ps.setInt(1, cityId);
            ps.setString(2, title);
            ps.executeUpdate();
            primaryId = lastInsertId(ps);
            ps.close();
        }
        else
            throw new Exception("Не найдена запись с выбранным ID в таблице синхронизируемой базы.");
        
        // Only the record itself moves here. synchronize_BtoA then swaps areaid or quarterid in B
        // houses.
        exchange("UPDATE " + tableName + " SET id=? WHERE id=?", primaryId, secondaryId, 0, seccon);
        
        return primaryId;
    }
    
    /**
     * Copies a B street into A. A street rows hold no index, so p_index goes into address_config
     * instead.
     */
    private int updateStreet(int secondaryId, Connection maincon, Connection seccon) throws Exception
    {
        int cityId = -1;
        String boxIndex = "";
        String title = "";
        String query = "SELECT cityid, p_index, title FROM " + TABLE_STREET + " WHERE id=?";
        PreparedStatement ps = seccon.prepareStatement(query);
        ps.setInt(1, secondaryId);
        ResultSet rs = ps.executeQuery();
        while(rs.next())
        {
            cityId = rs.getInt(1);
            boxIndex = rs.getString(2);
            title = rs.getString(3);
        }
        ps.close();
        
        int primaryId = -1;
        if(cityId > 0)
        {
            query = "INSERT INTO " + TABLE_STREET + " SET cityid=?, title=?";
            ps = maincon.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            ps.setInt(1, cityId);
            ps.setString(2, title);
            ps.executeUpdate();
            primaryId = lastInsertId(ps);
            ps.close();
            
            // The literal equals CONFIG_KEY_BOX_INDEX, so the A to B street paths read the value
            // back. An empty p_index writes no row.
            updateConfig(maincon, TABLE_STREET, primaryId, "s.box.index", boxIndex);
        }
        else
            throw new Exception("Не найдена запись с выбранным ID в таблице синхронизируемой базы.");
        
        exchange("UPDATE " + TABLE_STREET + " SET id=? WHERE id=?", primaryId, secondaryId, 0, seccon);
        // B houses follow the moved street so their streetid keeps naming the same street.
        exchange("UPDATE " + TABLE_HOUSE + " SET streetid=? WHERE streetid=?", primaryId, secondaryId, -2, seccon);
        
        return primaryId;
    }
    
    /**
     * Copies a B house into A. Its columns are split: the location, number, frac and comment go
     * into the house row, while the date, box index, pod range and amount become address_config
     * rows. The B record then takes the A id, and the hid references move with it.
     */
    private int updateHouse(int secondaryId, Connection maincon, Connection seccon) throws Exception
    {
        int quarterId = 0;
        int streetId = 0;
        int areaId = 0;
        int house = 0;
        int amount = 0;
        String frac = "";
        String pod_diapazon = "";
        String comment = "";
        String boxIndex = "";
        Date dt = null;
        
        String query = "SELECT * FROM " + TABLE_HOUSE + " WHERE id=?";
        PreparedStatement ps = seccon.prepareStatement(query);
        ps.setInt(1, secondaryId);
        ResultSet rs = ps.executeQuery();
        while(rs.next())
        {
            quarterId = rs.getInt("quarterid");
            streetId = rs.getInt("streetid");
            areaId = rs.getInt("areaid");
            house = rs.getInt("house");
            amount = rs.getInt("amount");
            frac = rs.getString("frac");
            pod_diapazon = rs.getString("pod_diapazon");
            comment = rs.getString("comment");
            boxIndex = rs.getString("box_index");
            dt = rs.getDate("dt");
        }
        rs.close();
        ps.close();
        
        int primaryId = -1;
        // cityid is not part of this check, and it is not copied to A either.
        if((streetId > 0) || (quarterId > 0) || (areaId > 0))
        {
            query = "INSERT INTO " + TABLE_HOUSE + " SET quarterid=?, streetid=?, areaid=?, house=?, frac=?, comment=?";
            ps = maincon.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            ps.setInt(1, quarterId);
            ps.setInt(2, streetId);
            ps.setInt(3, areaId);
            ps.setInt(4, house);
            ps.setString(5, frac);
            ps.setString(6, comment);
            ps.executeUpdate();
            primaryId = lastInsertId(ps);
            ps.close();
            
            // The date key ends with the lowercased B name from the settings, as in the A to B
            // house paths that read it back.
            String dbaseName = setup.get("db.secondary.title", "");
            updateConfig(maincon, TABLE_HOUSE, primaryId, CONFIG_KEY_DATE + dbaseName.toLowerCase(), TimeUtils.formatDate(dt));
            updateConfig(maincon, TABLE_HOUSE, primaryId, CONFIG_KEY_BOX_INDEX, boxIndex);
            updateConfig(maincon, TABLE_HOUSE, primaryId, CONFIG_KEY_POD_RANGE, pod_diapazon);
            // The amount is written as text, so 0 is stored as "0" and is not skipped by
            // updateConfig.
            updateConfig(maincon, TABLE_HOUSE, primaryId, CONFIG_KEY_FLAT_AMOUNT, String.valueOf(amount));
        }
        else
            throw new Exception("Не найдена запись с выбранным ID в таблице синхронизируемой базы.");
        
        // The house id and the hid references swap in one connection, so later reads in B see a
        // consistent set.
        exchange("UPDATE " + TABLE_HOUSE + " SET id=? WHERE id=?", primaryId, secondaryId, 0, seccon);
        exchange("UPDATE contract_parameter_type_2 SET hid=? WHERE hid=?", primaryId, secondaryId, -1, seccon);
        exchange("UPDATE object_param_value_address SET hid=? WHERE hid=?", primaryId, secondaryId, -1, seccon);
        
        return primaryId;
    }
    
    /**
     * The constructor builds and shows the window, and it never returns a handle that is used.
     */
    public static void main(String[] args)
    {
        new AddressSynchronizer();
    }
}
