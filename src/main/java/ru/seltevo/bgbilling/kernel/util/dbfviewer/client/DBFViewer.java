/*
 * Swing tab that opens a DBF file chosen by the user and shows its records in a table or exports
 * them to a semicolon-separated CSV file. Both paths open the file and build a DBFReader through
 * prepareReader, which applies the character set typed in the encoding field. Both convert each
 * field value to text with parseRecordValue. The table keeps each numeric field's own decimal
 * count, while the export passes two. getSelectedFile guards both buttons by warning and returning
 * null when no existing file is chosen.
 */
package ru.seltevo.bgbilling.kernel.util.dbfviewer.client;

import au.com.bytecode.opencsv.CSVWriter;

import seltevo.billing.module.common.BGSelectFilePanel;

import com.linuxense.javadbf.DBFException;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGFileChooser;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class DBFViewer
        extends BGTabPanel
{
    public static final String TAB_ID = "dbfViewer";
    
    /**
     * Starts with no rows or columns; JTable(int, int) creates a DefaultTableModel, which readDBF
     * casts to and resizes to the file's fields and records.
     */
    private JTable table = new JTable(0, 0);
    private BGSelectFilePanel selectFile = new BGSelectFilePanel(false, false, false);
    private BGButton openButton = new BGButton("Открыть");
    private BGButton saveButton = new BGButton("Сохранить в ...");
    /**
     * Character set name used for reading text fields; when it is left blank the reader keeps its
     * default.
     */
    private BGTextField encoding = new BGTextField();
    
    public DBFViewer()
    {
        super(TAB_ID, "Просмотрщик DBF");
        this.module = "dbfviewer";

        // Layout errors are only printed, so the tab is still created even if building it fails
        // part way.
        try
        {
            initialize();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initialize()
            throws Exception
    {
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        
        buttonPanel.add(openButton,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.add(saveButton,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        
        setLayout(new GridBagLayout());
        add(new JLabel("Файл DBF:"),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        add(selectFile,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        add(new JLabel("Кодировка:"),
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        add(encoding,
                new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        add(buttonPanel,
                new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        add(new JScrollPane(table),
                new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        
        // Errors of any kind while reading are shown in a dialog rather than propagating into the
        // Swing event thread.
        openButton.addActionListener((ActionEvent ae) ->
        {
            File file = getSelectedFile();
            if (file == null)
            {
                return;
            }
            try
            {
                readDBF(file);
            }
            catch (Exception ex)
            {
                ClientUtils.showErrorMessageDialog("Ошибка чтения dbf-файла!\n" + ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        });
        
        saveButton.addActionListener((ActionEvent ae) ->
        {
            File file = getSelectedFile();
            if (file == null)
            {
                return;
            }
            BGFileChooser chooser = new BGFileChooser(this);
            chooser.setFileFilter(new FileFilter()
            {
                @Override
                public String getDescription()
                {
                    return "CSV";
                }

                @Override
                public boolean accept(File f)
                {
                    return f.isDirectory() || f.getName().endsWith(".csv");
                }
            });
            if (chooser.showSaveDialog() == JFileChooser.APPROVE_OPTION)
            {
                File selected = chooser.getSelectedFile();
                // The extension is added when it is missing: choosing report gives report.csv, and
                // report.csv is kept. The check is case-sensitive, so report.CSV becomes
                // report.CSV.csv.
                if (!selected.getName().endsWith(".csv"))
                {
                    selected = new File(selected.getAbsolutePath() + ".csv");
                }
                // Set once the CSV file is opened, so a failure removes only a file this export
                // has written.
                boolean opened = false;
                // Both streams are closed before the catch block runs, so the CSV file is no
                // longer held open when it is deleted there.
                try (FileInputStream in = new FileInputStream(file);
                     CSVWriter writer = new CSVWriter(new FileWriter(selected), ';'))
                {
                    opened = true;

                    DBFReader reader = prepareReader(in);
                    // The loop runs getRecordCount times and takes the next record on each pass,
                    // so records are written in file order.
                    for (int i = 0; i < reader.getRecordCount(); i++)
                    {
                        Object[] record = reader.nextRecord();

                        String[] csvRecord = new String[record.length];
                        for (int j = 0; j < record.length; j++)
                        {
                            // Passing 2 makes formatBigDecimal get two decimal places for every
                            // numeric field instead of the field's declared count.
                            csvRecord[j] = parseRecordValue(record[j], reader.getField(j), 2);
                        }
                        writer.writeNext(csvRecord);
                    }
                    writer.flush();
                    // The writer does not throw on a failed write, so its error flag is checked.
                    if (writer.checkError())
                    {
                        throw new IOException("Ошибка записи в файл " + selected.getAbsolutePath());
                    }
                }
                catch (IOException | DBFException ex)
                {
                    // A partly written or empty CSV file is removed.
                    if (opened)
                    {
                        selected.delete();
                    }
                    ClientUtils.showErrorMessageDialog("Ошибка записи csv-файла!\n" + ex.getLocalizedMessage());
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns null after a warning dialog both when nothing is chosen and when the chosen path
     * does not exist, so callers only need a null check.
     */
    private File getSelectedFile()
    {
        File file = selectFile.getSelectedFile();
        if (file == null || !file.exists())
        {
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Выберите файл!", "Сообщение", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        return file;
    }

    private void readDBF(File dbfFile)
            throws Exception
    {
        // The stream is closed when reading ends, even on failure; exceptions reach the open
        // button's handler, which shows them.
        try (FileInputStream in = new FileInputStream(dbfFile))
        {
            DBFReader reader = prepareReader(in);

            DefaultTableModel model = (DefaultTableModel) table.getModel();

            // Columns are sized and named from the DBF header before any value is set, replacing
            // whatever file was shown before.
            model.setColumnCount(reader.getFieldCount());
            Object[] columns = new Object[reader.getFieldCount()];
            for (int i = 0; i < reader.getFieldCount(); i++)
            {
                columns[i] = reader.getField(i).getName();
            }
            model.setColumnIdentifiers(columns);

            // Setting the row count to the record count first keeps every setValueAt below within
            // the model's bounds.
            model.setRowCount(reader.getRecordCount());
            for (int j = 0; j < reader.getRecordCount(); j++)
            {
                Object[] data = reader.nextRecord();
                for (int i = 0; i < reader.getFieldCount(); i++)
                {
                    // -1 tells parseRecordValue to use the field's own decimal count.
                    String value = parseRecordValue(data[i], reader.getField(i), -1);
                    model.setValueAt(value, j, i);
                }
            }
        }
    }

    private DBFReader prepareReader(FileInputStream in)
        throws DBFException
    {
        DBFReader reader = new DBFReader(in);
        // A blank or whitespace-only encoding field leaves the reader's default character set;
        // otherwise the typed name is applied before any record is read.
        if (Utils.notBlankString(encoding.getText()))
        {
            reader.setCharactersetName(encoding.getText());
        }
        return reader;
    }

    /**
     * Converts one raw DBF value to text. Null gives an empty string, character values are cast,
     * and dates are formatted as dd.MM.yyyy HH:mm:ss. Numbers use decimalCount, or the field's own
     * count when it is -1, and other types fall back to toString. The result is trimmed, which
     * removes the space padding of fixed-width DBF fields.
     */
    private String parseRecordValue(Object data, DBFField field, int decimalCount)
    {
        String value = "";
        if (data != null)
        {
            // DBF field type codes: 'C' character, 'D' date, 'N' numeric
            switch (field.getDataType())
            {
                case 'C':
                    value = (String) data;
                    break;
                case 'D':
                    value = TimeUtils.format((Date) data, "dd.MM.yyyy HH:mm:ss");
                    break;
                case 'N':
                    value = Utils.formatBigDecimal((BigDecimal) data, decimalCount != -1 ? decimalCount : field.getDecimalCount());
                    break;
                default:
                    value = data.toString();
            }
        }
        return value.trim();
    }
}
