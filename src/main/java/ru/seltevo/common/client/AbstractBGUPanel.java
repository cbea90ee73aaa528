/*
 * Base Swing panel that builds its content lazily and routes named actions to itself and to nested
 * panels. Content is built once, either synchronously when the panel is first given a parent, or
 * in a background Worker started by buildAsync1. Either way, init() runs before jbInit(), and the
 * volatile flags jbInited and inited together with the pending worker future are the state that
 * both paths share. Actions are inner DefaultAction subclasses bound to the enclosing panel; every
 * invocation passes through actionPerformed(DefaultAction, ActionEvent) and tryCall. performAction
 * looks a name up in the action map and otherwise searches child panels. The context is resolved
 * lazily from ancestors and cached.
 */
package ru.seltevo.common.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGThrowingConsumer;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.function.TryCall;
import ru.seltevo.common.function.TryCallBoolean;

/**
 * Базовый класс панелей системы с дополнительными функциями.
 *
 *
 * Базовыми действиями считаются:
 * <li>{@link #NEW} &mdash; добавление нового объекта.
 * <li>{@link #EDIT} &mdash; редактирование объекта.
 * <li>{@link #DELETE} &mdash; удаление объекта.
 * <li>{@link #REFRESH} &mdash; обновление данных.
 * <li>...
 *
 *
 * Для каждого действия определена константа
 * и подкласс {@code BGAction[Action]} &mdash; расширение
 * {@link AbstractBGUPanel.BGDefaultAction}.
 *
 *
 * Действие может быть включено/выключено методом
 * {@link AbstractBGUPanel.DefaultAction#setEnabled}.
 *
 *
 * Внутренность (элементы на панели) строится в методе
 * {@code protected void}{@link #jbInit()}.
 *
 * Допустимо использовать {@code @Override} на методах {@link #beforeAsyncJbInit(Object)}
 * и {@link #afterAsyncJbInit()} для сборки и разметки элементов внутри
 * отдельного потока.
 */
public abstract class AbstractBGUPanel<C, P extends AbstractBGUPanel<C, P>> extends JPanel {
    /**
     * Добавление нового объекта.
     */
    public static final String NEW = "new";

    /**
     * Редактирование объекта.
     */
    public static final String EDIT = "edit";

    /**
     * Удаление объекта.
     */
    public static final String DELETE = "delete";

    /**
     * Инициализация панели.
     */
    public static final String INIT = "init";

    /**
     * Обновление панели.
     */
    public static final String REFRESH = "refresh";

    /**
     * Перемещение на позицию выше.
     */
    public static final String MOVE_UP = "move_up";

    /**
     * Перемещение на позицию ниже.
     */
    public static final String MOVE_DOWN = "move_down";

    /**
     * Сохранение результата.
     */
    public static final String OK = "ok";

    /**
     * Закрытие.
     */
    public static final String CLOSE = "close";

    /**
     * Отмена.
     */
    public static final String CANCEL = "cancel";

    /**
     * Сброс.
     */
    public static final String RESET = "reset";

    /**
     * Импорт.
     */
    public static final String IMPORT = "import";

    /**
     * Экспорт.
     */
    public static final String EXPORT = "export";

    /**
     * Иконка "Добавить".
     */
    public static final Icon ICON_NEW = ClientUtils.getIcon("item_add");

    /**
     * Иконка "Изменить".
     */
    public static final Icon ICON_EDIT = ClientUtils.getIcon("item_edit");

    /**
     * Иконка "Удалить".
     */
    public static final Icon ICON_DELETE = ClientUtils.getIcon("item_delete");

    /**
     * Иконка "Обновить".
     */
    public static final Icon ICON_REFRESH = ClientUtils.getIcon("refresh");

    /**
     * Панель проинициализирована данными.
     */
    protected volatile boolean initData = false;

    /**
     * Всплывающее меню для дочерних компонентов.
     */
    protected JPopupMenu popupMenu = null;

    /**
     * Holds either the context given to a constructor or the cached result of the getContext
     * lookup; while it is null, getContext searches again on each call.
     */
    private C context;
    /**
     * Snapshot of getContext taken by buildAsync1 on the calling thread before the Worker starts;
     * the Worker hands it to beforeAsyncJbInit. It is volatile because it is written on one thread
     * and read on the worker thread.
     */
    private volatile C initContext;

    /**
     * Действие обновления данных.
     */
    public class BGActionRefresh extends BGDefaultAction {
        /**
         * Uses REFRESH as both the action-map command and the name.
         */
        public BGActionRefresh(BGThrowingConsumer consumer) {
            super(REFRESH, REFRESH, consumer);
        }

        /**
         * Only the command gets the suffix. For example, prefix "list" gives the command
         * "list.refresh", while name is passed on unchanged.
         */
        public BGActionRefresh(String prefix, String name, BGThrowingConsumer consumer) {
            super(prefix + ".refresh", name, consumer);
        }
    }

    /**
     * Инициализация вкладки.
     */
    public class BGActionInit extends BGDefaultAction {
        /**
         * Because the name is INIT, BGDefaultAction skips this action once initData is true.
         */
        public BGActionInit(BGThrowingConsumer consumer) {
            super(INIT, INIT, consumer);
        }
    }

    /**
     * Действие для добавления нового элемента.
     */
    public class BGActionNew extends BGDefaultAction {
        public BGActionNew(BGThrowingConsumer consumer) {
            super(NEW, NEW, consumer);
        }

        public BGActionNew(String prefix, String name, BGThrowingConsumer consumer) {
            super(prefix + ".new", name, consumer);
        }
    }

    /**
     * Действие для редактирования выделенного элемента.
     */
    public class BGActionEdit extends BGDefaultAction {
        public BGActionEdit(BGThrowingConsumer consumer) {
            super(EDIT, EDIT, consumer);
        }

        public BGActionEdit(String prefix, String name, BGThrowingConsumer consumer) {
            super(prefix + ".edit", name, consumer);
        }
    }

    /**
     * Действие для удаления выделенного элемента.
     */
    public class BGActionDelete extends BGDefaultAction {
        public BGActionDelete(BGThrowingConsumer consumer) {
            super(DELETE, DELETE, consumer);
        }

        public BGActionDelete(String prefix, String name, BGThrowingConsumer consumer) {
            super(prefix + ".delete", name, consumer);
        }
    }

    /**
     * Действие добавления элемента с иконкой.
     */
    public class BGActionItemAdd extends BGDefaultAction {
        /**
         * The command and the name are both "item.add"; the action returned by setIcon is not
         * used.
         */
        public BGActionItemAdd(BGThrowingConsumer consumer) {
            super("item.add", "item.add", consumer);
            setIcon(ClientUtils.getIcon("item_add.png"));
        }
    }

    /**
     * Действие редактирования элемента с иконкой.
     */
    public class BGActionItemEdit extends BGDefaultAction {
        public BGActionItemEdit(BGThrowingConsumer consumer) {
            super("item.edit", "item.edit", consumer);
            setIcon(ClientUtils.getIcon("item_edit.png"));
        }
    }

    /**
     * Действие удаления элемента с иконкой.
     */
    public class BGActionItemDelete extends BGDefaultAction {
        public BGActionItemDelete(BGThrowingConsumer consumer) {
            super("item.delete", "item.delete", consumer);
            setIcon(ClientUtils.getIcon("item_delete.png"));
        }
    }

    /**
     * Действие, передающее выполнение в {@code consumer}.
     * Действие {@link #INIT} пропускается, если панель уже проинициализирована данными.
     */
    public class BGDefaultAction extends DefaultAction {
        /**
         * The name is kept separately because the INIT check below tests the name and not the
         * command. For example, an action with command "list.init" and name "init" is also skipped
         * once the data is loaded.
         */
        private String name;
        private BGThrowingConsumer consumer;

        public BGDefaultAction(String command, String name, BGThrowingConsumer consumer) {
            super(command, name);
            this.name = name;
            this.consumer = consumer;
        }
        @Override
        public void actionPerformedImpl(ActionEvent e) throws Exception {
            // Once initData is true, an action named "init" returns without calling the consumer,
            // so repeated init requests do not reload data.
            if (INIT.equals(name) && initData) {
                return;
            }
            // Exceptions from the consumer propagate to actionPerformedImpl's caller, which is the
            // panel's tryCall wrapper.
            consumer.accept(e);
        }
        @Override
        public void setEnabled(boolean newValue) {
            super.setEnabled(newValue);
        }
    }

    /**
     * Реализация действий для подклассов.
     */
    public abstract class DefaultAction extends BGUAction {
        /**
         * Every constructor passes the enclosing panel to BGUAction, so the action belongs to that
         * panel instance.
         */
        public DefaultAction(String command, String name) {
            super(AbstractBGUPanel.this, command, name);
        }
        public DefaultAction(String command, String name, KeyStroke stroke) {
            super(AbstractBGUPanel.this, command, name, stroke);
        }
        public DefaultAction(String command, String name, Icon icon) {
            super(AbstractBGUPanel.this, command, name, icon);
        }
        public DefaultAction(String command, String name, KeyStroke stroke, Icon icon) {
            super(AbstractBGUPanel.this, command, name, stroke, icon);
        }
        public Action getParentAction() {
            return getParentAction(AbstractBGUPanel.this);
        }
        @Override
        protected void init(JComponent panel, String command, KeyStroke stroke) {
            super.init(panel, command, stroke);
            initAction(this, command, stroke);
        }
        public DefaultAction setIcon(Icon icon) {
            // Stores the icon under SMALL_ICON and returns this, so the call can be chained after
            // a constructor.
            putValue(Action.SMALL_ICON, icon);
            return this;
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            AbstractBGUPanel.this.actionPerformed(this, e);
        }
        public abstract void actionPerformedImpl(ActionEvent e) throws Exception;
        public void perform() {
            perform(null, null);
        }
        public void perform(Object source) {
            perform(source, null);
        }
        public void perform(Object source, String command) {
            // A null source is replaced by the action itself. The command may stay null, and the
            // ActionEvent then carries a null command.
            if (source == null) {
                source = this;
            }
            actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command));
        }
    }

    /**
     * Действие, помечаемое как пункт меню.
     */
    public abstract class MenuAction extends DefaultAction {
        public MenuAction(String command, String name) {
            super(command, name);
        }
        public MenuAction(String command, String name, KeyStroke stroke) {
            super(command, name, stroke);
        }
        public MenuAction(String command, String name, Icon icon) {
            super(command, name, icon);
        }
        public MenuAction(String command, String name, KeyStroke stroke, Icon icon) {
            super(command, name, stroke, icon);
        }
        @Override
        protected void init(JComponent panel, String command, KeyStroke stroke) {
            // The flag is set before super.init, so it is already present when BGUAction setup and
            // initAction run.
            putValue("Action.MenuAction", Boolean.TRUE);
            super.init(panel, command, stroke);
        }
    }

    /**
     * Выполнение операции в фоновом потоке.
     */
    public abstract class AsyncAction<B> extends DefaultAction {
        public AsyncAction(String command, String name) {
            super(command, name);
        }
        public AsyncAction(String command, String name, KeyStroke stroke) {
            super(command, name, stroke);
        }
        public AsyncAction(String command, String name, Icon icon) {
            super(command, name, icon);
        }
        public AsyncAction(String command, String name, KeyStroke stroke, Icon icon) {
            super(command, name, stroke, icon);
        }
        @Override
        protected void init(JComponent panel, String command, KeyStroke stroke) {
            // Asynchronous actions are also marked as menu actions, before the rest of the setup
            // runs.
            putValue("Action.MenuAction", Boolean.TRUE);
            super.init(panel, command, stroke);
        }
        /**
         * Called on the SwingWorker background thread; its result is passed to done(B), which
         * SwingWorker runs on the event dispatch thread.
         */
        protected abstract B doInBackground() throws Exception;
        protected abstract void done(B result) throws Exception;
        @Override
        public void actionPerformedImpl(ActionEvent e) throws Exception {
            // A new SwingWorker is created for each invocation, and the method returns right after
            // execute. tryCall therefore sees only failures to start, while failures from
            // doInBackground or done(B) are reported in the worker's done.
            SwingWorker<B, Void> worker = new SwingWorker<B, Void>() {
                @Override
                protected B doInBackground() throws Exception {
                    return AsyncAction.this.doInBackground();
                }
                @Override
                protected void done() {
                    try {
                        AsyncAction.this.done(get());
                    } catch (InterruptedException ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    } catch (ExecutionException ex) {
                        // ExecutionException is unwrapped, so the dialog shows the exception
                        // thrown by doInBackground and not the wrapper.
                        ClientUtils.showErrorMessageDialog(ex.getCause());
                    } catch (Exception ex) {
                        // Catches exceptions thrown by done(B) itself, as well as a cancelled
                        // worker's exception from get().
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            };
            worker.execute();
        }
    }

    /**
     * Инициализация действий панели.
     *
     * Вызывается при инициализации каждого действия.
     */
    protected void initAction(DefaultAction action, String command, KeyStroke stroke) {
    }

    /**
     * Hook through which every action runs; the default calls the body directly, and subclasses
     * can override it to add handling.
     */
    protected void tryCall(TryCall tryCall) {
        tryCall.call();
    }

    /**
     * Same hook as tryCall, for bodies that return a boolean.
     */
    protected boolean tryCallBoolean(TryCallBoolean tryCall) {
        return tryCall.call();
    }

    /**
     * Выполнение метода подкласса (для таких как {@link #NEW}, {@link #EDIT}, {@link #DELETE},
     * и так далее) через {@link #tryCall(TryCall)}.
     */
    protected void actionPerformed(DefaultAction action, ActionEvent e) {
        // Every DefaultAction invocation arrives here through DefaultAction.actionPerformed.
        tryCall(() -> action.actionPerformedImpl(e));
    }

    /**
     * jbInited becomes true when either build path finishes; inited guards init() so that
     * initActions runs once.
     */
    private volatile boolean jbInited = false;
    private volatile boolean inited = false;

    /**
     * Признак завершения сборки панели.
     */
    protected boolean isJbInited() {
        return jbInited;
    }

    protected void beforeAsyncJbInit(C initContext) {
    }

    protected void afterAsyncJbInit() {
    }

    /**
     * Вызывается в конце синхронной сборки.
     * Выполняет все задачи, добавленные через {@link #addAfterJbInitTask(Runnable)}.
     */
    protected void afterJbInit() {
        // Iterates over a copy so that a task calling addAfterJbInitTask does not modify the list
        // during iteration. jbInited is still false at this point in build, so a task added this
        // way is queued and does not run in this pass. Tasks are not removed after they run.
        new ArrayList<>(afterJbInitTasks).forEach(r -> r.run());
    }

    private List<Runnable> afterJbInitTasks = new ArrayList<>();

    /**
     * Ставит исполняемую задачу для выполнения в конце jbInit.
     *
     * Если же jbInit уже завершён, выполняет сразу.
     */
    public void addAfterJbInitTask(Runnable runnable) {
        // Once the build has finished, the task runs immediately on the caller's thread instead of
        // being queued.
        if (jbInited) {
            runnable.run();
        } else {
            afterJbInitTasks.add(runnable);
        }
    }

    /**
     * Background build: runs beforeAsyncJbInit, jbInit and afterAsyncJbInit off the event thread.
     * Errors are shown in a dialog and the panel is still returned as the result. afterJbInit and
     * its queued tasks are not called on this path. The cast to P relies on P being the panel's
     * own type.
     */
    class Worker extends SwingWorker<P, Object> {
        @Override
        protected P doInBackground() throws Exception {
            try {
                beforeAsyncJbInit(initContext);
                jbInit();
                afterAsyncJbInit();
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
            return (P) AbstractBGUPanel.this;
        }

        @Override
        protected void done() {
            // done runs on the event dispatch thread. Clearing worker means a later buildAsync1
            // call returns the already-completed Future instead of this worker.
            jbInited = true;
            worker = null;
            validate();
        }

    }

    private Future<P> worker = null;

    public AbstractBGUPanel() {
        super();
        init0();
    }

    public AbstractBGUPanel(LayoutManager layout) {
        super(layout);
        init0();
    }

    /**
     * Stores the context before init0, so getContext returns it without searching ancestors.
     */
    public AbstractBGUPanel(C context) {
        super();
        this.context = context;
        init0();
    }

    public AbstractBGUPanel(LayoutManager layout, C context) {
        super(layout);
        this.context = context;
        init0();
    }

    private void init0() {
        // The component name is the simple class name with its first letter lowercased, for
        // example TariffPanel becomes tariffPanel. An anonymous class has an empty simple name,
        // which is kept as is.
        String name = this.getClass().getSimpleName();
        name = name == null || name.length() == 0? name : name.substring(0, 1).toLowerCase() + name.substring(1);
        setName(name);
        addHierarchyListener(new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                if (e.getID() == HierarchyEvent.HIERARCHY_CHANGED) {

                    // The flags are compared with ==, so only an event carrying exactly
                    // PARENT_CHANGED triggers a build. Panels whose BGEditor client property is
                    // TRUE are not built on attach.
                    if (e.getChangeFlags() == HierarchyEvent.PARENT_CHANGED) {
                        if (!jbInited && !Boolean.TRUE.equals(getClientProperty(BGEditor.class))) {
                            build();
                        }
                    } else if (e.getChangeFlags() == HierarchyEvent.SHOWING_CHANGED) {
                        // The listener is removed on the first visible show if the panel is not
                        // yet built; after that, neither attach-time builds nor later shownNotify
                        // calls come from it. A built panel keeps the listener, so shownNotify
                        // runs on every show.
                        if (e.getChanged().isVisible()) {
                            if (!jbInited) {
                                removeHierarchyListener(this);
                            }
                            shownNotify();
                        }
                    }

                }
            }
        });
    }

    /**
     * Вызывается после показа панели на экране.
     */
    protected void shownNotify() {
    }

    /**
     * Инициализация действий панели; выполняется один раз.
     */
    protected void init() {
        // Both build and buildAsync1 call this method, and the flag makes initActions run only on
        // the first call.
        if (!inited) {
            inited = true;
            initActions();
        }
    }

    /**
     * Инициализация действий, настройка отображения их в меню и панели.
     *
     * Вызывается из {@link #init()}.
     */
    protected void initActions() {
    }

    @SuppressWarnings("unchecked")
    public C getContext() {
        // A non-null cached or constructor context short-circuits the search.
        if (context != null) {
            return context;
        }
        Container parent = this;
        // Walks up the ancestors. The first AbstractBGUPanel ancestor's context is adopted, even
        // if it is null. Other containers are asked through innerGetContext until one returns
        // non-null. For example, in panel → JViewport → JScrollPane → outer panel, the viewport
        // and scroll pane are asked first, and then the outer panel.
        while ((parent = parent.getParent()) != null) {
            if (parent instanceof AbstractBGUPanel) {
                return context = ((AbstractBGUPanel<C, ?>) parent).getContext();
            }
            if ((context = innerGetContext(parent)) != null) {
                return context;
            }
        }
        // Last resort when no ancestor supplied a context. A null result leaves the cache empty,
        // so the next call searches again.
        return context = innerGetContext(null);
    }

    /**
     * Default supplies nothing; subclasses override it to extract a context from a container, or
     * from null for the fallback.
     */
    protected C innerGetContext(Container parent) {
        return null;
    }

    public ClientContext getKernelContext() {
        // Builds a new ClientContext on each call, with fixed arguments.
        return new ClientContext("kernel", 0, -1, null);
    }

    protected void build() {
        // With no pending worker, the panel builds synchronously: init, jbInit, afterJbInit,
        // validate. jbInited is set even after a failure, so a failed build is not retried.
        if (!jbInited) {

            if (worker == null) {
                try {
                    init();
                    jbInit();
                    afterJbInit();
                    validate();
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }

                jbInited = true;
            } else {
                try {
                    // With a background build pending, the call blocks until the Worker finishes.
                    // jbInited is then set by the Worker's done and not here.
                    worker.get();
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        }
    }

    protected Future<P> buildAsync1() {
        // A panel not built yet is built by a background Worker. A new Worker is created only
        // when none exists; a pending one is returned as is.
        if (!jbInited) {
            if (worker == null) {
                init();
                // Context is captured here on the calling thread, before the Worker starts, and
                // becomes the argument of beforeAsyncJbInit.
                initContext = getContext();

                Worker w = new Worker();
                w.execute();
                return worker = w;
            } else {
                return worker;
            }
        }
        // The panel is already built: a completed Future that yields the panel is stored and
        // returned. It cannot be cancelled, and get never blocks.
        return worker = new Future<>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }
            @Override
            public P get() throws InterruptedException, ExecutionException {
                return (P) AbstractBGUPanel.this;
            }
            @Override
            public P get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                return (P) AbstractBGUPanel.this;
            }
            @Override
            public boolean isCancelled() {
                return false;
            }
            @Override
            public boolean isDone() {
                return true;
            }
        };
    }

    /**
     * Выполнение действия CLOSE.
     */
    public void performActionClose() {
        // Requires an action registered under CLOSE; otherwise the map returns null and this call
        // throws NullPointerException.
        getActionMap().get(CLOSE).actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, CLOSE));
    }

        /**
     * Выполнение действия {@code open}.
     */
    public void performActionOpen() {
        // Same requirement for an action registered under "open".
        getActionMap().get("open").actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "open"));
    }

    /**
     * Выполнение действия.
     *
     *
     * Показывает диалоговое окно, если действие недоступно.
     */
    public boolean performAction(String action) {
        // The action key also serves as the event's command.
        return performAction(action, action);
    }

    /**
     * Выполнение действия {@code action} с {@link ActionEvent}
     * и {@code command}.
     *
     *
     * Показывает диалоговое окно, если действие недоступно.
     */
    protected boolean performAction(String action, String command) {
        // Failure means neither this panel nor any searched child has the action; the user then
        // gets an error dialog.
        if (!performAction(null, action, command)) {
            ClientUtils.showErrorMessageDialog("Операция недоступна");
            return false;
        }
        return true;
    }

    /**
     * Попытка выполнения операции.
     *
     *
     * Если действие {@code action} недоступно, и
     * действия дочерних элементов тоже, возвращает {@code false},
     * иначе - {@code true}.
     *
     *
     * Данная операция проходится по дочерним элементам
     * и пытается вызвать {@code performAction} для соответствующего (с тем же именем)
     * действия во вложенных панелях. Элементы {@link GroupParent}
     * при этом пропускаются.
     */
    public boolean performAction(Object source, String action, String command) {
        Action instance = getActionMap().get(action);
        // A panel without an "init" action falls back to its "refresh" action; the event still
        // carries the original command, for example "init".
        if (instance == null && INIT.equals(action)) {
            instance = getActionMap().get(REFRESH);
        }
        if (instance != null) {
            if (source == null) {
                source = this;
            }
            // The found action runs synchronously, and true is returned without searching the
            // children.
            instance.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command));
            return true;
        }
        if (performActionDeep(this, action, command)) {
            return true;
        }
        return false;
    }

    /**
     * Depth-first search in component order that stops at the first panel that handles the action.
     * GroupParent subtrees are skipped entirely. Nested AbstractBGUPanels apply their own lookup,
     * including the INIT fallback, and their own child search. Other JComponents are searched
     * recursively, and children that are not JComponents are ignored.
     */
    private boolean performActionDeep(JComponent comp, String action, String command) {
        for (Component c : comp.getComponents()) {
            if (c instanceof GroupParent) {
                continue;
            } else if (c instanceof AbstractBGUPanel) {
                if (((AbstractBGUPanel) c).performAction(null, action, command)) {
                    return true;
                }
            } else if (c instanceof JComponent) {
                if (performActionDeep((JComponent) c, action, command)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Выполняет сборку интерфейса: таблиц, действий, панелей.
     */
    protected abstract void jbInit() throws Exception;

    protected JPopupMenu getPopupMenu() {
        // The menu is created once; getPopupMenuItems is the hook expected to fill the popupMenu
        // field, and by default it adds nothing.
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();
            getPopupMenuItems();
        }
        return popupMenu;
    }

    protected void getPopupMenuItems() {
    }

    /**
     * Если нажата правая кнопка мыши, и
     * строка таблицы под курсором выделена &mdash; показывает
     * выпадающее меню действий.
     */
    public void showTablePopupMenu(MouseEvent mouseEvent, JTable table, JPopupMenu popupMenu) {
        // getSelectedRow returns the first selected row, so with rows 2 to 4 selected, only a
        // right-click on row 2 opens the menu.
        if (SwingUtilities.isRightMouseButton(mouseEvent) &&
            table.getSelectedRow() == table.rowAtPoint(mouseEvent.getPoint()))
        {
            popupMenu.show(table, mouseEvent.getX(), mouseEvent.getY());
        }
    }
}
