/*
 * Swing tab that lists contract-name generators from ContractPatternService in a single-selection
 * table, and lets the user create, edit and delete them through a modal editor. The refresh action
 * fills the shared sequenceItems field before it loads the generator rows, because the table
 * model's sequence column resolves titles from that field. The new, edit and delete actions all
 * end with a server call followed by a "refresh" action, so the table always shows the server's
 * current state.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import seltevo.billing.module.common.BGTextArea;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public class PatternGeneratorTab
    extends BGUPanel
{
    /**
     * Sequence id/title pairs loaded by refresh. The table model's getValueAt reads them to show
     * sequence titles instead of ids.
     */
    private List<IdTitle> sequenceItems = new ArrayList<>();
    private PatternGeneratorTableModel tableModel = new PatternGeneratorTableModel();
    
    @Override
    protected void jbInit()
        throws Exception
    {
        BGUTable table = new BGUTable(tableModel);
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        BGSwingUtilites.handleEdit(table, this);

        setLayout(new GridBagLayout());
        add( new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1, 1
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
    }

    @Override
    protected void initActions()
    {
        new BGActionRefresh( e -> {
            // A "refreshTab" command, sent when the tab is shown, skips reloading once rows exist.
            // Any other refresh command always reloads.
            if( "refreshTab".equals(e.getActionCommand()) && !tableModel.getRows().isEmpty() ) {
                return;
            }
            // Titles are fetched before setData so the sequence column can resolve titles when the
            // new rows render.
            sequenceItems = getContext().getWebService( ContractPatternService.class, 0 )
                .patternSequenceTitles();
            tableModel.setData( getContext().getWebService( ContractPatternService.class, 0 )
                .patternGeneratorList() );
        } );

        
        new BGActionNew( e -> {
            new PatternGeneratorEditor("Новый генератор", new BGGenerator()).open();
        } );

        new BGActionEdit( e -> {
            // With no selected row, the user gets a message instead of an editor.
            tableModel.optSelectedRow().ifPresentOrElse( g -> {
                new PatternGeneratorEditor("Редактор генератора", g ).open();
            }, () -> {
                ClientUtils.showMessageDialog("Выберите генератор для редактирования");
            } );
        } );
        
        new BGActionDelete( e -> {
            // getSelectedRow can return null, unlike the Optional used by the edit action, so null
            // is checked explicitly.
            BGGenerator generator = tableModel.getSelectedRow();
            
            if( generator == null ) {
                ClientUtils.showMessageDialog("Выберите последовательность для удаления");
                return;
            }
          
            if( ClientUtils.confirmDelete( generator.getTitle() ) ) {
                getContext().getWebService( ContractPatternService.class, 0 )
                    .patternGeneratorDelete( generator.getId() );
                // Reloads both the sequence titles and the generator list, so the deleted row
                // disappears.
                performAction("refresh");
            }
        } );
    }
 
    /**
     * Table model for BGGenerator rows. Most columns read the bean property named by their
     * identifier, but "sequence" is computed.
     */
    class PatternGeneratorTableModel extends BGTableModel<BGGenerator> {
        public PatternGeneratorTableModel() {
            super(PatternGeneratorTableModel.class.getName());
        }
        
        @Override
        protected void initColumns() {
            addColumnId();
            addColumn("Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn("Шаблон", 100, 400, 800, "pattern", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn("Последовательность", 100, 400, 800, "sequence", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        }
        
        @Override
        public Object getValueAt( BGGenerator val, int column )
            throws Exception
        {
            String identifier = getIdentifier(column);
            
            if( "sequence".equals( identifier ) ) {
                // Looks up the generator's sequence id in sequenceItems. No match, including when
                // the titles have not been loaded yet, yields an empty cell rather than an error.
                return sequenceItems.stream().filter( a -> a.getId()==val.getSequenceId() ).findFirst().map(a -> a.getTitle()).orElse("");
            } else {
                return super.getValueAt( val, column );
            }
        }
    }
    
    /**
     * Modal editor used for both new and existing generators. On apply it saves the form and
     * refreshes the owning tab.
     */
    class PatternGeneratorEditor extends BGEditorDialog<BGGenerator> {
        
        private BGTextField title = new BGTextField(40);
        private BGTextField pattern = new BGTextField(40);
        private BGTextArea samples = new BGTextArea(10, 40);
        private BGUComboBox<IdTitle> sequence = new BGUComboBox<>();

        public PatternGeneratorEditor(String title, BGGenerator data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {
            addFieldV("Название:", this.title);
            addFieldV("Шаблон:", pattern);
            addFieldV("Последовательность:", sequence);
            addFieldV("Примеры шаблона:", BGSwingUtilites.wrapScrollPane(samples, 700, 300));
            
            // A fresh local list shadows the tab's field, so the combo box holds its own entries
            // with NO_SELECT first. Index 0 is the fallback selection below.
            List<IdTitle> sequenceItems = new ArrayList<>();
            sequenceItems.add(IdTitle.NO_SELECT);
            tryCall(() -> sequenceItems.addAll( PatternGeneratorTab.this.getContext().getWebService( ContractPatternService.class, 0 )
                    .patternSequenceTitles() ) );
            sequence.setData(sequenceItems);
            
            // Only a generator with a positive id is re-read from the server, replacing data
            // before the fields are filled. A new generator keeps the bean passed in.
            if (data.getId() > 0) {
                tryCall(() -> data = PatternGeneratorTab.this.getContext().getWebService(ContractPatternService.class, 0)
                    .patternGeneratorGet(data.getId()));
            }
           
            // Read-only help text with pattern examples and substitution rules; it is never saved.
            samples.setEditable(false);
            samples.setText( "${NX}\n"
                    + "${NX}-${Y2}\n"
                    + "${Y2}${NRX}\n"
                    + "D${Y4}${time:MM}-${NRX}\n\n\n"
                    + "    ${NX} - порядковый номер договора, X - цифра. "
                    + "Подстановка будет заменена порядковым номером договоров такого типа, "
                    + "дополненным слева нулями до длины X;\n\n"
                    + "    ${Y2} - две последние цифры года создания договора;\n\n"
                    + "    ${Y4} - четыре последние цифры года создания договора;\n\n"
                    + "    ${time:<format>} - время создания договора, вместо <format> может быть строка макроса "
                    + "с yy - две последние цифры года, yyyy - четыре цифры года, MM - месяц, dd - день месяца.;\n\n"
                    + "    ${NRX} - относительный порядковый номер договора, где Х - число разрядов в номере "
                    + "(аналогично ${NX}-подстановке). Относительный порядковый номер формируется следующим образом: "
                    + "сначала выполняются все прочие подстановки (например, текущая дата), затем находится "
                    + "договор в базе с таким \"шаблоном\" имени договора, берется последний относительный номер "
                    + "среди подобных договоров и увеличивается на единицу, после чего подставляется непосредственно "
                    + "в имя текущего создаваемого договора. Например, если шаблон имени определен как "
                    + "\"D${Y4}${time:MM}${time:dd}-${NR4}\", то при создании за текущие сутки "
                    + "(например, 01.01.2009) двух договор получим номера, соответственно, "
                    + "D20090101-0001 и D20090101-0002, а при создании нового договора "
                    + "по этому же шаблону на следующие сутки получим номер D20090102-0001." );
            // Moves the caret back to the start so the scroll pane opens at the top of the long
            // help text.
            samples.setCaretPosition(0);

            this.title.setText(data.getTitle());
            pattern.setText(data.getPattern());
            
            // Selects the sequence whose id equals the generator's sequenceId, or falls back to
            // NO_SELECT when none matches.
            sequence.setSelectedItem( sequenceItems.stream()
                    .filter( a -> a.getId()==data.getSequenceId() ).findFirst().orElse( sequenceItems.get(0) ) );
        }

        @Override
        public boolean doApply() throws Exception {
            // A blank pattern stops the apply with an error and returns false, without changing
            // data or calling the server.
            if ( Utils.isBlankString( pattern.getText() ) ) {
                ClientUtils.showErrorMessageDialog( "Укажите шаблон" );
                return false;
            }
            
            data.setTitle( title.getText() );
            data.setPattern( pattern.getText() );
            // When nothing was chosen, the id of the NO_SELECT entry is stored.
            data.setSequenceId( sequence.getSelectedItem().getId() );

            // The same update call is made for new and existing generators.
            PatternGeneratorTab.this.getContext().getWebService(ContractPatternService.class, 0)
                .patternGeneratorUpdate(data);
            PatternGeneratorTab.this.performAction("refresh");

            return true;
        }
    }
}
