/*
 * Swing panel that shows the domain hierarchy in a tree table filled from
 * DomainService.domainTree, and edits it. Cut stores the IDs of the selected rows in cutSet; paste
 * moves them under the selected row through domainMove. Create and edit open the inner Editor
 * dialog, and it saves with domainUpdate. Every action that changes data calls
 * performAction("refresh") to reload the model.
 */
package ru.seltevo.oss.kernel.directories.domain.client;

import seltevo.billing.module.common.BGTextArea;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTreeTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.treetable.BGTreeTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;
import ru.seltevo.oss.kernel.directories.domain.common.service.DomainService;

public class DomainPanel extends BGUPanel{
	/**
	 * IDs marked by the last cut, waiting for paste. A set, so a row selected twice is stored
	 * once.
	 */
	private final Set<Integer> cutSet = new HashSet<Integer>();
	private DomainTreeTableModel model;
	
	public DomainPanel(){
		super(new BorderLayout());
		model = new DomainTreeTableModel();
	}
	
	@Override
	protected void initActions() {
		new BGActionRefresh((e)->{
			// The service call and the model update are handed to Async.of together.
			Async.of(()->{
				model.setData(getContext().getPort(DomainService.class).domainTree());
			});
		});
		new MenuAction("domain.cut","Вырезать",ClientUtils.getIcon("cut")) {
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception {
				// Cleared first, so each cut replaces the previous one, and an empty or null
				// selection leaves nothing to paste.
				cutSet.clear();
				List<Domain> selectedRows = model.getSelectedRows();
				if(selectedRows == null){
					return;
				}
				for (Domain d : selectedRows) {
					cutSet.add(d.getId());
				}
			}
		};
		new MenuAction("domain.paste","Вставить",ClientUtils.getIcon("paste")) {
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception {
				Domain parent = model.getSelectedRow();
				// Needs a target row and at least one cut ID. The set is cleared only after
				// domainMove returns, so if the move throws, the IDs stay for another paste.
				if(parent!=null && cutSet.size()>0){
					getContext().getPort(DomainService.class).domainMove(parent.getId(), cutSet);
					cutSet.clear();
					performAction("refresh");
				}
			}
		};
		new BGActionNew((e)->{
			Domain current = new Domain();
			Domain parent = model.getSelectedRow();
			// With no row selected, parentId keeps whatever default Domain has.
			if(parent!=null){
				current.setParentId(parent.getId());
			}
			new Editor("Новый домен",current).open();
		});
		new BGActionEdit((e)->{
			Domain current = model.getSelectedRow();
			// ID 0 belongs to the synthetic root row, so edit and delete skip it. Edit fetches a
			// fresh copy through getWebService before opening the dialog.
			if(current!=null && current.getId()!=0){
				current = getContext().getWebService(DomainService.class).domainGet(current.getId());
				new Editor("Редактирование домена",current).getDialog().setVisible(true);
			}
		});	
		new BGActionDelete((e)->{
			Domain current = model.getSelectedRow();
			if(current!=null && current.getId()!=0
					&&  BGSwingUtilites.confirmDelete("домен",current)){
				getContext().getPort(DomainService.class).domainDelete(current.getId());
				performAction("refresh");
			} 
		});	
	}
	
	@Override
	public boolean performAction(String action) {
		// Приводим имена действий к стандартным
		if("newItem".equals(action)){
			action = "new";
		} else if("editItem".equals(action)){
			action = "edit";
		} else if("deleteItem".equals(action)){
			action = "delete";
		}
		return super.performAction(action);
	}
	
		
	@Override
	protected void jbInit() {
		BGUTreeTable table = new BGUTreeTable(model);
		// Replaces the BorderLayout set in the constructor.
		setLayout(new GridBagLayout());
		add(BGSwingUtilites.wrapEmptyBorder(new JScrollPane(table)), new GridBagConstraints(0, 0, 1, 1, 1,0.7, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));	
		BGSwingUtilites.handleEdit(table,this);
	}
	
	
	
	class Editor extends BGEditorDialog<Domain>{
		private BGTextField title = new BGTextField(40);
		private BGTextArea comment = new BGTextArea(3,40);
		
		public Editor(String title,Domain data) {
			super(title, data);
		}

		@Override
		public void doDialogPanel() {
			panel.add(new JLabel("Название"), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,5,0,0),0,0));
			panel.add(title, new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(2,0,0,0),0,0));
			panel.add(new JLabel("Комментарий"), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,0,0),0,0));
			panel.add(new JScrollPane(comment), new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(2,0,0,0),0,0));
			title.setText(data.getTitle());
			comment.setText(data.getComment());
		}
		
		@Override
		public boolean doApply() throws Exception {
			// Blank or whitespace-only titles are rejected, but the saved title keeps its original
			// spacing.
			if(this.title.getText().trim().length()==0){ 
				ClientUtils.showErrorMessageDialog("Введите наименование");
				return false;
			}
			data.setTitle(this.title.getText());
			data.setComment(this.comment.getText());
			// domainUpdate returns the ID, which for a new domain is only known at this point, so
			// the row can be selected again after the refresh.
			int id = DomainPanel.this.getContext().getPort(DomainService.class).domainUpdate(data); 
			DomainPanel.this.performAction("refresh");
			model.setSelectedRow(id);
			return true;
		}
	}
	
	class DomainTreeTableModel extends BGTreeTableModel<Domain>{
		private Icon folder = ClientUtils.getIcon("fugue/tree");
		private Icon leaf = ClientUtils.getIcon("fugue/leaf");
		private Domain rootDomain;
		

		public DomainTreeTableModel() {
			super(DomainTreeTableModel.class.getName());
		}
		
		@Override
		protected void initColumns() {
			// Root row shown with the title "Домены" and ID 0. getValue puts it in place of the
			// model's root in column 0.
			rootDomain = new Domain();
			rootDomain.setId(0);
			rootDomain.setTitle("Домены");
			addColumn("Название", Domain.class,false);
			addColumn("Комментарий", "comment",false);
			addColumnId();
		}
		
		@Override
		public Object getValue(final Domain val, final int column) throws Exception {
			switch (column) {
			case 0:
				return val==root?rootDomain:val;
			default:
				return super.getValue(val, column);
			}
		}
		
		@Override
		public Icon getIcon(final Domain value) {
			// The root and any node with at least one child get the folder icon; a node whose
			// children are null or empty gets the leaf icon.
			if(value == root){
				return folder;
			} else if(value.getChildren() != null && value.getChildren().size()!=0){
				return folder;
			} else {
				return leaf;
			}
		}
	}
}
