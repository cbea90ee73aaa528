/*
 * Provides an abstract Swing Action that stores an action command string, a display name, and
 * optionally an icon, an accelerator keystroke and boolean flags. When a component is given, init
 * registers the action in that component's ActionMap under its command. Any action already stored
 * under that command is kept in the ACTION_OVERRIDEN property, and the keystroke is bound so that
 * it works anywhere in the component's focused window. Subclasses supply actionPerformed, and
 * newAction builds one that forwards to an ActionListener.
 */
package ru.seltevo.common.client.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public abstract class BGUAction extends AbstractAction {

    /**
     * Standard command strings, used as the ACTION_COMMAND_KEY value and as the ActionMap key in
     * init.
     */
    public static final String NEW = "new";
    public static final String EDIT = "edit";
    public static final String DELETE = "delete";
    public static final String INIT = "init";
    public static final String REFRESH = "refresh";
    public static final String MOVE_UP = "move_up";
    public static final String MOVE_DOWN = "move_down";
    public static final String OK = "ok";
    public static final String CLOSE = "close";
    public static final String RESET = "reset";
    public static final String CANCEL = "cancel";
    public static final String IMPORT = "import";
    public static final String EXPORT = "export";

    /**
     * Property keys stored on the action itself: the constructors' extras set such a key to true,
     * and init stores the replaced action under ACTION_OVERRIDEN.
     */
    public static final String MENU_ACTION = "Action.MenuAction";
    public static final String ACTION_EDITOR = "Action.Editor";
    public static final String ACTION_OVERRIDEN = "Action.Overriden";
    public static final String PARENT_COMPONENT = "Action.ParentComponent";

    /**
     * Constructors without a component only set properties; init then has no map to register into.
     */
    public BGUAction(String action, String name) {
        super(name);
        putValue(Action.ACTION_COMMAND_KEY, action);
        init(null, action, null);
    }

    public BGUAction(String action, String name, KeyStroke keyStroke) {
        super(name);
        putValue(Action.ACTION_COMMAND_KEY, action);
        putValue(Action.ACCELERATOR_KEY, keyStroke);
        init(null, action, keyStroke);
    }

    public BGUAction(String action, String name, Icon icon) {
        super(name, icon);
        putValue(Action.ACTION_COMMAND_KEY, action);
        init(null, action, null);
    }

    public BGUAction(String action, String name, KeyStroke keyStroke, Icon icon) {
        super(name, icon);
        putValue(Action.ACTION_COMMAND_KEY, action);
        putValue(Action.ACCELERATOR_KEY, keyStroke);
        init(null, action, keyStroke);
    }

    /**
     * Each extra string becomes a property set to Boolean.TRUE, for example MENU_ACTION, which
     * code reading the action can test with getValue.
     */
    public BGUAction(JComponent component, final String action, final String name, String... extras) {
        super(name);
        putValue(Action.ACTION_COMMAND_KEY, action);
        for (String extra : extras) {
            putValue(extra, true);
        }
        init(component, action, null);
    }

    public BGUAction(JComponent component, final String action, final String name, KeyStroke keyStroke, String... extras) {
        super(name);
        putValue(Action.ACTION_COMMAND_KEY, action);
        putValue(Action.ACCELERATOR_KEY, keyStroke);
        for (String extra : extras) {
            putValue(extra, true);
        }
        init(component, action, keyStroke);
    }

    public BGUAction(JComponent component, final String action, final String name, Icon icon, String... extras) {
        super(name, icon);
        putValue(Action.ACTION_COMMAND_KEY, action);
        for (String extra : extras) {
            putValue(extra, true);
        }
        init(component, action, null);
    }

    public BGUAction(JComponent component, final String action, final String name, KeyStroke keyStroke, Icon icon,
                     String... extras) {
        super(name, icon);
        putValue(Action.ACTION_COMMAND_KEY, action);
        putValue(Action.ACCELERATOR_KEY, keyStroke);
        for (String extra : extras) {
            putValue(extra, true);
        }
        init(component, action, keyStroke);
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
    }

    /**
     * Runs after all properties are set. A previous action under the same command is kept in
     * ACTION_OVERRIDEN before this one replaces it in the map, so a subclass can still reach it.
     * WHEN_IN_FOCUSED_WINDOW makes the keystroke fire while any component in that window has
     * focus.
     */
    protected void init(JComponent component, String action, KeyStroke keyStroke) {
        if (component != null) {
            final Action oldAction = component.getActionMap().get(action);
            if (oldAction != null) {
                putValue(ACTION_OVERRIDEN, oldAction);
            }
            component.getActionMap().put(action, this);
            if (keyStroke != null) {
                component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, action);
            }
        }
    }

	/**
	 * Looks up the action with this action's command in the parent of the component's ActionMap,
	 * which is where a component's inherited bindings usually live.
	 */
	protected Action getParentAction(JComponent component) {
		return component.getActionMap().getParent().get(getValue(Action.ACTION_COMMAND_KEY));
	}

	@Override
    public abstract void actionPerformed(ActionEvent e);

    /**
     * The name argument becomes the action command and desc becomes the displayed name; each call
     * to the returned action passes its event straight to l.
     */
    public static BGUAction newAction(JComponent parent, final String name, final String desc, final ActionListener l, String... extra) {
        return new BGUAction(parent, name, desc, extra) {
            @Override
            public void actionPerformed(ActionEvent e) {
                l.actionPerformed(e);
            }
        };
    }

    @Override
    public boolean equals(Object action) {
        if( action instanceof DelegateAction ) {
            return super.equals(((DelegateAction)action).getAction());
        } else {
            return super.equals(action);
        }
    }
}
