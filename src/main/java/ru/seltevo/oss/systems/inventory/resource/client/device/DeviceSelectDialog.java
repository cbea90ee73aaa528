/*
 * Shows a modal dialog, half the screen in size, in which the user picks devices from a module's
 * device panel, and returns the picked devices as a list model. The static showDeviceDialog
 * methods set the static voice flag and clear result before building the dialog, because the
 * constructor and the inner panel read voice to choose the module title and the panel class.
 * setVisible blocks until the application-modal dialog is disposed, and then result is returned.
 * OK fills result with the selected devices, including all their descendants, Close leaves it
 * empty, and closing by the frame leaves it null.
 */
package ru.seltevo.oss.systems.inventory.resource.client.device;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGDialog;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

public class DeviceSelectDialog extends BGDialog
{
	/**
	 * Stays null until the Close or OK action runs, so closing by the window frame returns null.
	 */
	private static DefaultListModel<BGUListItem> result;
	/**
	 * Static so it can be set before the constructor runs; both the constructor and the inner
	 * panel's jbInit read it.
	 */
	private static boolean voice = false;
	
	private static final String INET_MODULE_TITLE = "inet";
	private static final String VOICE_MODULE_TITLE = "voice";
	
	public DeviceSelectDialog(int mid) {
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());

        // Half the screen in each direction, for example 1920x1080 gives 960x540.
        Dimension dimension =
                new Dimension((int) (getToolkit().getScreenSize().getWidth() / 2), (int) (getToolkit().getScreenSize().getHeight() / 2));
        setSize(dimension);
        ClientContext context = null;
        if (voice)
        	context = new ClientContext(VOICE_MODULE_TITLE, mid, -1,"");
        else 
        	context = new ClientContext(INET_MODULE_TITLE, mid, -1,"");
        
            DeviceSelectPanel deviceSelectPanel = new DeviceSelectPanel(context);            
            getContentPane().add(deviceSelectPanel, BorderLayout.CENTER);
        
        pack();
        moveWindowToCenterScreen();
	}
	
	/**
	 * Always selects inet devices; clearing result keeps a previous call's selection from being
	 * returned when this dialog is closed by its frame.
	 */
	public static DefaultListModel<BGUListItem> showDeviceDialog(int inetMid)
	{
		voice = false;
		result = null;
		DeviceSelectDialog dialog = new DeviceSelectDialog(inetMid);
        // Blocks here until one of the panel's actions or the frame disposes the dialog.
        dialog.setVisible(true);
        return result;
	}
	
	/**
	 * isVoice true picks the voice module and the voice device panel, false the inet ones.
	 */
	public static DefaultListModel<BGUListItem> showDeviceDialog(int moduleId, boolean isVoice)
	{
		voice = isVoice;
		result = null;
		DeviceSelectDialog dialog = new DeviceSelectDialog(moduleId);
        dialog.setVisible(true);
        return result;
	}
	
	private class DeviceSelectPanel extends BGUPanel
	{		
		private DevicePanel<? extends Device<?, ?>, DeviceType> devPanel;
		
		public DeviceSelectPanel(ClientContext context) {
			super(new BorderLayout(), context);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void jbInit() throws Exception {
			
			String devicePanelClassName = null;
			if (voice)
				devicePanelClassName = "ru.seltevo.bgbilling.modules.voice.client.device.VoiceDevicePanel";
			else
				devicePanelClassName = "ru.seltevo.bgbilling.modules.inet.client.InetDevicePanel";
			
			// the device panel belongs to the module, so it is loaded by name
			try {
				// The panel class must have a public constructor taking exactly (ClientContext,
				// int, ActionListener); it is given the context, 2 and no listener.
				Class<?>[] constructorSignature = new Class[] {ClientContext.class, 
                        int.class,
                        ActionListener.class};
				Class<?> clazz = Class.forName(devicePanelClassName); 
				devPanel = (DevicePanel)clazz.getConstructor(constructorSignature)
                        .newInstance(getContext(), 2, null);
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NoSuchMethodException | SecurityException ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
	        devPanel.build();
	        // Replaces the panel's own close and ok entries, so its buttons end this dialog and
	        // set result.
	        devPanel.getActionMap().put("close", closeActionForEditor);
	        devPanel.getActionMap().put("ok", okActionForEditor);
	        
			BGEditor editor = new BGEditor();
			editor.addForm(devPanel);
			add(editor, BorderLayout.CENTER);
			
			// Loads the initial device list into the panel.
			devPanel.performAction("refresh");
		}
		
		private AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction closeActionForEditor =
				new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("close", "Закрыть") {
					
					@Override
					public void actionPerformedImpl(ActionEvent e) throws Exception {
						// An empty model, not null, lets the caller tell Close apart from closing
						// by the window frame.
						result = new DefaultListModel<BGUListItem>();						
						DeviceSelectDialog.this.setVisible(false);
						DeviceSelectDialog.this.dispose();
					}

		};
		
		private AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction okActionForEditor =
				new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("ok", "Выбрать") {
					
					@Override
					public void actionPerformedImpl(ActionEvent e) throws Exception {
						// Created before extractDevices runs, because every level of the recursion
						// appends to this same model.
						result = new DefaultListModel<BGUListItem>();
						List<? extends Device<?, ?>> deviceList = devPanel.getSelectedDevices();
						extractDevices(deviceList);						
						
						DeviceSelectDialog.this.setVisible(false);
						DeviceSelectDialog.this.dispose();
					}
					
					// Walks the device tree depth first. A device is added only when its type id
					// is above 0, but its children are visited in any case; for example, a group
					// with type id 0 holding two devices of type 3 yields two items and the group
					// is skipped.
					private void extractDevices(List<? extends Device<?, ?>> deviceList) {
						for(Device<?, ?> device : deviceList) {
							if(device.getDeviceTypeId() > 0) {
								result.addElement(new BGUListItem(device.getId(), device.getTitle(), true));
							}
							if(Utils.notEmptyCollection(device.getChildren())) {
								extractDevices(device.getChildren());
							}
						}
					}
		};
		
	}

}
