-- Rows the program needs to start (load after schema.sql).

-- Administrator for the first login: login admin, password admin. The password is stored as the
-- login code checks it (User.equalsPasswordPlainText): hex MD5 digest of the UTF-8 password
-- (ru.seltevo.common.Utils.getDigest), compared ignoring case. User id 1 is the administrator
-- (AbstractPermissionChecker.isAdmin) and gets the menu from data/menu.xml.
INSERT IGNORE INTO `user` (id, login, name, email, descr, pswd, status, dt, contract_pid, contract_cid, config, menu_id, role_id)
VALUES (1, 'admin', 'Администратор', '', '', '21232F297A57A5A743894A0E4A801FC3', 0, NOW(), 0, 0, '', -1, 0);

-- A fresh database already has the current layout: mark the start-up converters
-- (ru.seltevo.bgbilling.kernel.base.converters.*) as done so they do not migrate old data.
INSERT IGNORE INTO setup (id, value) VALUES
	('convert_groups_to_labels_was_runned', '1'),
	('contract.object.parameter.history.column.run', '1'),
	('contract.pattern.name.converter.run', '1'),
	('customer.bank.converter.run', '1'),
	('add_column_to_payment_register_item', '1'),
	('scheduler_converter_was_runned', '1'),
	('roles.converter.run', '1');

-- Kernel events that event scripts can be bound to (EventScriptService.getEventTypeList lists this
-- table; ScriptEventProcessor takes the event class from class_name). Key in event_script_link:
-- "<mid>_<event_id>", e.g. 0_ContractCreatedEvent.
INSERT IGNORE INTO script_event_type (mid, event_id, title, class_name) VALUES
	('0', 'ContractCreatedEvent', 'Договор создан', 'ru.seltevo.bgbilling.kernel.event.events.ContractCreatedEvent'),
	('0', 'ContractStatusChangedEvent', 'Изменён статус договора', 'ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedEvent'),
	('0', 'ContractParamChangedEvent', 'Изменён параметр договора', 'ru.seltevo.bgbilling.kernel.event.events.ContractParamChangedEvent'),
	('0', 'ContractTariffUpdateEvent', 'Добавлен или изменён тариф договора', 'ru.seltevo.bgbilling.kernel.event.events.ContractTariffUpdateEvent'),
	('0', 'LimitChangedEvent', 'Изменён лимит договора', 'ru.seltevo.bgbilling.kernel.event.events.LimitChangedEvent'),
	('0', 'PaymentEvent', 'Добавление или изменение платежа', 'ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent'),
	('0', 'ChargeEvent', 'Добавление или изменение расхода', 'ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent'),
	('0', 'TimerEvent', 'Событие таймера', 'ru.seltevo.bgbilling.kernel.event.events.TimerEvent'),
	('0', 'ContractWebLoginEvent', 'Вход абонента в личный кабинет', 'ru.seltevo.bgbilling.kernel.event.events.ContractWebLoginEvent'),
	('0', 'ServerStartEvent', 'Сервер запущен', 'ru.seltevo.bgbilling.kernel.event.events.ServerStartEvent'),
	('0', 'GetAdditionalActionListEvent', 'Запрос списка дополнительных действий', 'ru.seltevo.bgbilling.kernel.event.events.GetAdditionalActionListEvent'),
	('0', 'AdditionalActionEvent', 'Выполнение дополнительного действия', 'ru.seltevo.bgbilling.kernel.event.events.AdditionalActionEvent');

-- Dial-up (call) module, module id 1 (its tables "<name>_1" are in schema.sql). The server takes its
-- actions from pack_server + ".action." and seltevo.billing.server.call.action (CommonExecutor.findAction),
-- its Module (login manager, report utils under ".bean") and its auth from pack_server +
-- ".ModuleAuthImpl" (ModuleCache); the client menu opens pack_client + ".ActionServiceConfig" /
-- ".ActionServiceReport" (ActionMenuAndToolBar), the contract card pack_client + ".ServiceReportPanel"
-- with the resources pack_client + ".setup".
INSERT IGNORE INTO `module` (id, name, title) VALUES (1, 'call', 'Dial-Up');
INSERT IGNORE INTO `installed_modules` (name, title, version, type, enabled, pack_server, pack_client)
VALUES ('call', 'Dial-Up', '', 'module', 1, 'ru.seltevo.bgbilling.modules.call.server', 'seltevo.billing.module.services.call');
