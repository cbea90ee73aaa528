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

-- Kernel (mid 0) and dial-up module (mid 1) events that event scripts can be bound to
-- (EventScriptService.getEventTypeList lists this table; ScriptEventProcessor takes the event class
-- from class_name). Key in event_script_link: "<mid>_<event_id>", e.g. 0_ContractCreatedEvent.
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
	('0', 'AdditionalActionEvent', 'Выполнение дополнительного действия', 'ru.seltevo.bgbilling.kernel.event.events.AdditionalActionEvent'),
	('0', 'ActionBeforeEvent', 'Перед выполнением действия сервера', 'ru.seltevo.bgbilling.kernel.event.events.ActionBeforeEvent'),
	('0', 'ActionAfterEvent', 'После выполнения действия сервера', 'ru.seltevo.bgbilling.kernel.event.events.ActionAfterEvent'),
	('0', 'BeforeServiceDeleteEvent', 'Перед удалением услуги договора', 'ru.seltevo.bgbilling.kernel.event.events.BeforeServiceDeleteEvent'),
	('0', 'ServiceUpdateEvent', 'Добавлена или изменена услуга договора', 'ru.seltevo.bgbilling.kernel.event.events.ServiceUpdateEvent'),
	('0', 'ContractServicesChangedEvent', 'Изменился список услуг договора', 'ru.seltevo.bgbilling.kernel.event.events.ContractServicesChangedEvent'),
	('0', 'CancelTariffEvent', 'Отмена перехода на тариф', 'ru.seltevo.bgbilling.kernel.event.events.CancelTariffEvent'),
	('0', 'ChangeTariffByTaskEvent', 'Смена тарифа договора по заданию', 'ru.seltevo.bgbilling.kernel.event.events.ChangeTariffByTaskEvent'),
	('0', 'ContractTariffDeleteEvent', 'Удалён тариф договора', 'ru.seltevo.bgbilling.kernel.event.events.ContractTariffDeleteEvent'),
	('0', 'ContractTariffGroupListEvent', 'Запрос списка групп тарифов договора', 'ru.seltevo.bgbilling.kernel.event.events.ContractTariffGroupListEvent'),
	('0', 'GetChangeTariffDatesEvent', 'Запрос дат перехода на другой тариф', 'ru.seltevo.bgbilling.kernel.event.events.GetChangeTariffDatesEvent'),
	('0', 'GetTariffListEvent', 'Запрос тарифов для перехода', 'ru.seltevo.bgbilling.kernel.event.events.GetTariffListEvent'),
	('0', 'PersonalTariffUpdateEvent', 'Добавлен или изменён персональный тариф договора', 'ru.seltevo.bgbilling.kernel.event.events.PersonalTariffUpdateEvent'),
	('0', 'PersonalTariffDeleteEvent', 'Удалён персональный тариф договора', 'ru.seltevo.bgbilling.kernel.event.events.PersonalTariffDeleteEvent'),
	('0', 'PersonalTariffTreeUpdateEvent', 'Изменено дерево персонального тарифа договора', 'ru.seltevo.bgbilling.kernel.event.events.PersonalTariffTreeUpdateEvent'),
	('0', 'ContractTariffBeforeUpdateEvent', 'Перед изменением тарифа договора', 'ru.seltevo.bgbilling.kernel.tariff.server.event.ContractTariffBeforeUpdateEvent'),
	('0', 'ContractTariffChangedEvent', 'Изменились тарифы договора', 'ru.seltevo.bgbilling.kernel.tariff.server.event.ContractTariffChangedEvent'),
	('0', 'TariffOptionListAvailableEvent', 'Запрос списка доступных тарифных опций', 'ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionListAvailableEvent'),
	('0', 'TariffOptionBeforeActivateEvent', 'Перед активацией тарифной опции', 'ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionBeforeActivateEvent'),
	('0', 'TariffOptionActivatedEvent', 'Тарифная опция активирована', 'ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionActivatedEvent'),
	('0', 'TariffOptionDeactivatedEvent', 'Тарифная опция деактивирована', 'ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionDeactivatedEvent'),
	('0', 'ChangeContractLimitEvent', 'Изменение лимита договора', 'ru.seltevo.bgbilling.kernel.event.events.ChangeContractLimitEvent'),
	('0', 'ContractAddingSubEvent', 'Добавление субдоговора', 'ru.seltevo.bgbilling.kernel.event.events.ContractAddingSubEvent'),
	('0', 'ContractCommentPatternEvent', 'Запрос шаблона комментария договора', 'ru.seltevo.bgbilling.kernel.event.events.ContractCommentPatternEvent'),
	('0', 'ContractParamBeforeChangeEvent', 'Перед изменением параметра договора', 'ru.seltevo.bgbilling.kernel.event.events.ContractParamBeforeChangeEvent'),
	('0', 'ValidateTextParamEvent', 'Проверка текстового параметра договора', 'ru.seltevo.bgbilling.kernel.event.events.ValidateTextParamEvent'),
	('0', 'ContractStatusChangingEvent', 'Статус договора изменяется', 'ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangingEvent'),
	('0', 'ContractSetStatusLogicEvent', 'Установка статуса договора на пересекающийся период', 'ru.seltevo.bgbilling.kernel.event.events.ContractSetStatusLogicEvent'),
	('0', 'GetContractStatusChangeDatesEvent', 'Запрос дат смены статуса договора', 'ru.seltevo.bgbilling.kernel.event.events.GetContractStatusChangeDatesEvent'),
	('0', 'OnContractWrapEvent', 'Договор переоформлен', 'ru.seltevo.bgbilling.kernel.event.events.OnContractWrapEvent'),
	('0', 'GetContractCardsListEvent', 'Запрос списка карточек договора', 'ru.seltevo.bgbilling.kernel.event.events.GetContractCardsListEvent'),
	('0', 'ContractModifiedModuleEvent', 'Подключение или отключение модуля договора', 'ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedModuleEvent'),
	('0', 'ContractPasswordChangedEvent', 'Смена пароля договора', 'ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractPasswordChangedEvent'),
	('0', 'ContractDomainModifiedEvent', 'Изменение домена договора', 'ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractDomainModifiedEvent'),
	('0', 'ContractPeriodUpdateEvent', 'Добавлен или изменён период договора', 'ru.seltevo.bgbilling.kernel.contract.period.server.event.ContractPeriodUpdateEvent'),
	('0', 'ContractPeriodDeleteEvent', 'Удалён период договора', 'ru.seltevo.bgbilling.kernel.contract.period.server.event.ContractPeriodDeleteEvent'),
	('0', 'ContractPeriodCloseEvent', 'Окончание периода договора', 'ru.seltevo.bgbilling.kernel.contract.period.server.event.ContractPeriodCloseEvent'),
	('0', 'ContractAddObjectEvent', 'Добавлен объект договора', 'ru.seltevo.bgbilling.kernel.event.events.ContractAddObjectEvent'),
	('0', 'ContractUpdateObjectEvent', 'Изменён объект договора', 'ru.seltevo.bgbilling.kernel.event.events.ContractUpdateObjectEvent'),
	('0', 'ContractDeleteObjectEvent', 'Удалён объект договора', 'ru.seltevo.bgbilling.kernel.event.events.ContractDeleteObjectEvent'),
	('0', 'ContractObjectParameterBeforeUpdateEvent', 'Перед изменением параметра объекта договора', 'ru.seltevo.bgbilling.kernel.event.events.ContractObjectParameterBeforeUpdateEvent'),
	('0', 'ContractObjectParameterUpdateEvent', 'Изменён параметр объекта договора', 'ru.seltevo.bgbilling.kernel.event.events.ContractObjectParameterUpdateEvent'),
	('0', 'ContractObjectStatusChangedEvent', 'Изменён статус объекта договора', 'ru.seltevo.bgbilling.kernel.event.events.ContractObjectStatusChangedEvent'),
	('0', 'CustomerCreatedEvent', 'Создание контрагента', 'ru.seltevo.bgbilling.kernel.customer.server.event.CustomerCreatedEvent'),
	('0', 'CustomerChangedEvent', 'Изменение параметра контрагента', 'ru.seltevo.bgbilling.kernel.customer.server.event.CustomerChangedEvent'),
	('0', 'CustomerDeletedEvent', 'Удаление контрагента', 'ru.seltevo.bgbilling.kernel.customer.server.event.CustomerDeletedEvent'),
	('0', 'GetAdditionalWebActionListEvent', 'Запрос списка дополнительных действий в личном кабинете', 'ru.seltevo.bgbilling.kernel.event.events.GetAdditionalWebActionListEvent'),
	('0', 'WebMenuListEvent', 'Построение меню личного кабинета', 'ru.seltevo.bgbilling.kernel.event.events.WebMenuListEvent'),
	('0', 'WebAmountToBePaidEvent', 'Запрос суммы оплаты в личном кабинете', 'ru.seltevo.bgbilling.kernel.event.events.WebAmountToBePaidEvent'),
	('0', 'WiFiActivateEvent', 'Активация абонента с WiFi портала', 'ru.seltevo.bgbilling.kernel.wifi.common.event.WiFiActivateEvent'),
	('0', 'ProductModifyEvent', 'Перед изменением продукта договора', 'ru.seltevo.oss.systems.inventory.product.common.event.ProductModifyEvent'),
	('0', 'ProductPeriodModifyEvent', 'Перед изменением периода продукта договора', 'ru.seltevo.oss.systems.inventory.product.common.event.ProductPeriodModifyEvent'),
	('0', 'ProductOfferingListEvent', 'Запрос списка предложений продуктов', 'ru.seltevo.oss.systems.order.product.common.event.ProductOfferingListEvent'),
	('0', 'ProductOrderEvent', 'Заказ продукта договора', 'ru.seltevo.oss.systems.order.product.common.event.ProductOrderEvent'),
	('0', 'ProductDeactivatedEvent', 'Продукт договора деактивирован', 'ru.seltevo.oss.systems.order.product.common.event.ProductDeactivatedEvent'),
	('1', 'LoginUpdateEvent', 'Логин добавлен или изменён', 'ru.seltevo.bgbilling.modules.call.server.event.LoginUpdateEvent'),
	('1', 'LoginChangedEvent', 'Изменены период или статус логина', 'seltevo.billing.server.call.bean.busevent.LoginChangedEvent'),
	('1', 'BeforeLoginDeleteEvent', 'Перед удалением логина', 'ru.seltevo.bgbilling.modules.call.server.event.BeforeLoginDeleteEvent'),
	('1', 'LoginDeleteEvent', 'Логин удалён', 'seltevo.billing.server.call.bean.busevent.LoginDeleteEvent');

-- Dial-up (call) module, module id 1 (its tables "<name>_1" are in schema.sql). The server takes its
-- actions from pack_server + ".action." and seltevo.billing.server.call.action (CommonExecutor.findAction),
-- its Module (login manager, report utils under ".bean") and its auth from pack_server +
-- ".ModuleAuthImpl" (ModuleCache); the client menu opens pack_client + ".ActionServiceConfig" /
-- ".ActionServiceReport" (ActionMenuAndToolBar), the contract card pack_client + ".ServiceReportPanel"
-- with the resources pack_client + ".setup".
INSERT IGNORE INTO `module` (id, name, title) VALUES (1, 'call', 'Dial-Up');
INSERT IGNORE INTO `installed_modules` (name, title, version, type, enabled, pack_server, pack_client)
VALUES ('call', 'Dial-Up', '', 'module', 1, 'ru.seltevo.bgbilling.modules.call.server', 'seltevo.billing.module.services.call');
