-- Database schema for MariaDB (utf8mb4, InnoDB).
--
-- Built from the SQL in src/main/java: every table named there with the columns the code reads and
-- writes (types inferred from the ResultSet getters and the names), merged with the tables listed by
-- the DAOs written for the missing classes. Load: mariadb billing < schema.sql; then data.sql.
--
-- Tables NOT listed here (their names are built at run time):
--  * per-module tables "<name>_<mid>" of the modules (dial-up/call module and others), created by the
--    module installation (InstallerModule runs the module's own SQL; module 1, the dial-up/call module,
--    ships installed: its tables are in the section "Dial-up (call) module" below), read e.g. by:
--      card_data_<mid> (ActionFreeLogins)
--      card_packet_<mid> (ConvertUtil)
--      gorod_tag_<mid> (ActionModuleTags)
--      inet_connection_<mid> (IpResourceDynSubscriptionDao)
--      inet_serv_<mid> (IpResourceDynSubscriptionDao)
--      inv_ip_resource_<mid> (IpResourceSubscriptionDao)
--      nas_<mid> (ActionBase, ActionNASList, ActionNasInfo, ActionUpdateNasInfo)
--      nas_config_<mid> (ActionDeleteNasConfig, ActionGetNasConfig, ActionNasInfo, ActionUpdateNasConfig)
--      number_resource_<mid> (NumberResourceManager)
--      number_resource_use_<mid> (NumberResourceManager)
--      phone_client_item_<mid> (NumberResourceManager)
--      phone_item_number_<mid> (NumberResourceManager)
--      radius_pair_<mid> (ActionRadiusInfo, ActionUpdateRadiusInfo, LoginManager)
--      radius_pair_ip_<mid> (ActionRadiusInfo, LoginManager)
--      radius_pair_set_<mid> (ActionRadiusInfo, ActionUpdateRadiusInfo, LoginManager)
--      user_alias_<mid> (ActionContractInfo, ActionFindContractLoginAlias, LoginManager, Module,
--      ModuleAuthImpl)
--      user_card_<mid> (ConvertUtil)
--      user_login_<mid> (ActionChangeLoginPassword, ActionContractInfo, ActionFindContractLoginAlias,
--      ActionFreeLogins, ActionGetLogAndError, ActionRadiusInfo, ActionUpdateRadiusInfo, CardCallUtils,
--      LoginManager, Module, ModuleAuthImpl, SearchContractByLogin)
--      user_login_condition_<mid> (ActionBase, ActionDeleteLimit, ActionListServicesLimit)
--      user_login_limit_<mid> (ActionDeleteLimit, ActionListServicesLimit, ActionUpdateLimitService)
--      also inv_device_group_<mid>, inv_device_group_link_<mid>, inv_device_port_subscription_<mid>
--      (inventory DAOs),
--      ip_resource_category_<mid>, number_resource_category_<mid> (admin resource managers)
--  * monthly tables "<name>_YYYYMM" created by the code itself with CREATE TABLE IF NOT EXISTS when first
--    written: query_log_YYYYMM (BGSQueryLogDao), contract_error_YYYYMM, payment_register_item_YYYYMM
--      (RegisterItemManager),
--    connection/radius/script/web-request logs (ConnectionLogEntryDao, AbstractRadiusProcessor,
--    GlobalScriptLogDao, WebExecuter), alarm/error logs (AlarmSender), <table>_log (LoggingAbstractManager),
--    tariff detail and traffic range tables (TariffDetailUtils, TrafficRangeDao), phone zone tables
--    (voice TableManager), job store tables (JobStore), entity attribute tables (EntityAttr*Dao),
--    dynamic IP subscriptions (IpResourceDynSubscriptionDao), script function tables (FunctionManager);
--  * tables the code creates itself under a fixed name: contract_status_balance_dump
--      (ContractStatusMonitorDao), sql_patches_history (InstallerModule);
--  * temporary tables (CREATE TEMPORARY TABLE in the code): _validator_account_sub_sum,
--      _validator_account_sum, _validator_balance_dump, _validator_charge_sub_sum, _validator_charge_sum,
--      _validator_payment_sub_sum, _validator_payment_sum, _validator_temp_balance, param_pref_tmp,
--      tmp_contract_status_last.
-- No triggers, no procedures.

-- Columns of the per-module tables that the given SQL names (a template for a module's own SQL, not
-- complete: columns read only through SELECT * are missing; <mid> is the module id):
--
--   card_data_<mid>: card_code VARCHAR(255), status INT
--   card_packet_<mid>: id INT, cid INT
--   gorod_tag_<mid>: title VARCHAR(255)
--   nas_config_<mid>: id INT, dt DATETIME, title VARCHAR(255), uid INT, nas_id INT, config TEXT
--   nas_<mid>: id INT, identifier VARCHAR(255), secret VARCHAR(255), ipaddr BIGINT, date1 DATE, date2 DATE,
--      comment TEXT, config_id VARCHAR(255), common_config_id TEXT, vendor VARCHAR(255), script TEXT, type
--      INT
--   number_resource_<mid>: id INT, number VARCHAR(255)
--   number_resource_use_<mid>: resource_id INT, date2 DATE
--   phone_client_item_<mid>: id INT, date1 DATE, date2 DATE, cid INT
--   phone_item_number_<mid>: number VARCHAR(255), item_id INT
--   radius_pair_ip_<mid>: id INT, ip VARCHAR(255), realm VARCHAR(255)
--   radius_pair_<mid>: id INT, pair_name VARCHAR(255), pair_value TEXT, pair_realm VARCHAR(255)
--   radius_pair_set_<mid>: id INT, set_id INT, realm VARCHAR(255)
--   user_alias_<mid>: login_alias VARCHAR(255), login_id INT
--   user_card_<mid>: id INT, cid INT
--   user_login_condition_<mid>: llid VARCHAR(255), hh VARCHAR(255), dw VARCHAR(255), dm VARCHAR(255), mm
--      VARCHAR(255)
--   user_login_limit_<mid>: id INT, lid INT, sid INT, type_con VARCHAR(255), param1 VARCHAR(255), param2
--      VARCHAR(255), date1 DATE, date2 DATE, comment TEXT, num INT
--   user_login_<mid>: id INT, cid INT, login VARCHAR(255), date2 DATE, comment TEXT, date1 DATE, object_id
--      INT, pswd VARCHAR(255), session VARCHAR(255), rp_mode INT, realm_group VARCHAR(255), status INT

-- ====================================================================================================
-- Server start, users, roles and rights, menu, query and action logs, modules, settings
-- ====================================================================================================

-- used by: BGSActionGroupDao
CREATE TABLE IF NOT EXISTS `bgs_action_group` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`bgs_action_ids` TEXT NULL,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ConverterUserGroupToRoles
CREATE TABLE IF NOT EXISTS `bgs_group` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	`pids` VARCHAR(255) NULL DEFAULT '',
	`menu_id` INT NULL DEFAULT 0,
	`comment` TEXT NULL DEFAULT '',
	`cgr` BIGINT NULL DEFAULT 0,
	`cgr_mode` INT NULL DEFAULT 0,
	`opids` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ConverterUserGroupToRoles, UserPermitionsManager
CREATE TABLE IF NOT EXISTS `bgs_group_action` (
	`gid` int(11) NOT NULL,
	`mid` varchar(20) NOT NULL,
	`aid` varchar(50) NOT NULL,
	PRIMARY KEY (gid, mid, aid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: MenuRestrictManager
CREATE TABLE IF NOT EXISTS `bgs_group_menu_restrict` (
	`gid` int(11) NOT NULL,
	`menu_id` varchar(255) NOT NULL,
	`hidden` tinyint(1) NOT NULL DEFAULT 1,
	PRIMARY KEY (gid, menu_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: RoleDao, UserMenuDao
CREATE TABLE IF NOT EXISTS `bgs_menu` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`title` varchar(255) NOT NULL DEFAULT '',
	`default` tinyint(1) NOT NULL DEFAULT 0,
	`data` mediumtext,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: RequestRecordLogDao (recording of a user's actions, rights monitoring)
CREATE TABLE IF NOT EXISTS `bgs_request_record` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`user_id` INT NOT NULL DEFAULT 0,
	`start_record_time` DATETIME NULL DEFAULT NULL,
	`stop_record_time` DATETIME NULL DEFAULT NULL,
	`all_actions_count` INT NOT NULL DEFAULT 0,
	`actions` MEDIUMTEXT NULL,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: UserRecordLogDao
CREATE TABLE IF NOT EXISTS `bgs_request_unregistration` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`last_time` DATETIME NULL DEFAULT NULL,
	`action` VARCHAR(255) NULL DEFAULT '',
	`service` VARCHAR(255) NULL DEFAULT '',
	`operation` VARCHAR(255) NULL DEFAULT '',
	`module_id` INT NULL DEFAULT 0,
	`contract_id` INT NULL DEFAULT 0,
	`user_id` INT NULL DEFAULT 0,
	`moduleName` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `contract_id` (`contract_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: UserPermitionsManager
CREATE TABLE IF NOT EXISTS `bgs_user_action` (
	`uid` int(11) NOT NULL,
	`mid` varchar(20) NOT NULL,
	`aid` varchar(50) NOT NULL,
	PRIMARY KEY (uid, mid, aid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionExpressionDataDao
CREATE TABLE IF NOT EXISTS `bgs_user_action_expression` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`component_id` VARCHAR(255) NOT NULL DEFAULT '',
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`service_id` INT NOT NULL DEFAULT 0,
	`service_name` VARCHAR(255) NOT NULL DEFAULT '',
	`service_operation` VARCHAR(255) NOT NULL DEFAULT '',
	`service_expression` TEXT NULL,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ConverterUserGroupToRoles, MenuRestrictManager
CREATE TABLE IF NOT EXISTS `bgs_user_group` (
	`uid` int(11) NOT NULL,
	`gid` int(11) NOT NULL,
	PRIMARY KEY (uid, gid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by the DAOs of area(s): admin
CREATE TABLE IF NOT EXISTS `bgs_user_menu_restrict` (
	`uid` int(11) NOT NULL,
	`menu_id` varchar(255) NOT NULL,
	`hidden` tinyint(1) NOT NULL DEFAULT 1,
	PRIMARY KEY (uid, menu_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ClosedDateChecker
CREATE TABLE IF NOT EXISTS `closed_period` (
	`type_id` INT NOT NULL,
	`date` DATE NULL,
	PRIMARY KEY (type_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: DomainDao
CREATE TABLE IF NOT EXISTS `domain` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`parentId` int(11) NOT NULL DEFAULT 0,
	`title` varchar(255) NOT NULL DEFAULT '',
	`comment` text,
	PRIMARY KEY (`id`),
	KEY `parentId` (`parentId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: BGPluginManagerServer, ComponentUpdate, ContractRemover, InstallerModule, LicenseServiceImpl, ModuleInf, ModuleManager, ModulePluginMap, ModuleServiceImpl, PlugincfgDao, ScanUtils
CREATE TABLE IF NOT EXISTS `installed_modules` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`name` VARCHAR(255) NOT NULL,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`version` VARCHAR(100) NULL,
	`type` VARCHAR(20) NOT NULL DEFAULT 'module',
	`enabled` TINYINT NOT NULL DEFAULT 1,
	`pack_server` VARCHAR(255) NULL,
	`pack_client` VARCHAR(255) NULL,
	`client_zip` LONGBLOB NULL,
	`init` LONGTEXT NULL,
	`uninstall` LONGTEXT NULL,
	PRIMARY KEY (id),
	UNIQUE KEY name (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: LicenseLocalDao
CREATE TABLE IF NOT EXISTS `license` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`active` TINYINT(1) NULL DEFAULT 0,
	`dt` DATETIME NULL DEFAULT NULL,
	`count` INT NULL DEFAULT 0,
	`hash` VARCHAR(255) NULL DEFAULT '',
	`encryptData` TEXT NULL DEFAULT '',
	`plainData` TEXT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionLogViewer, ActionModules, ActionService, ComponentUpdate, ContractRemover, ModuleManager, ModulePluginMap, TariffPlanDao
CREATE TABLE IF NOT EXISTS `module` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`name` VARCHAR(255) NOT NULL,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ConfigDAO, Preferences
CREATE TABLE IF NOT EXISTS `module_config` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`mid` INT NOT NULL DEFAULT 0,
	`dt` DATETIME NULL,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`uid` INT NOT NULL DEFAULT 0,
	`config` LONGTEXT NULL,
	`active` TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (id),
	KEY mid (mid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: PermissionKitDao
CREATE TABLE IF NOT EXISTS `permission_kit` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`contract_labels` TEXT NULL,
	`domens` TEXT NULL,
	`bgs_action_ids` TEXT NULL,
	`bgs_group_action_ids` TEXT NULL,
	`pids` TEXT NULL,
	`contract_objects` TEXT NULL,
	`description` TEXT NULL,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: BGPluginManagerServer, PlugincfgDao
CREATE TABLE IF NOT EXISTS `plugin_config` (
	`pid` int(11) NOT NULL,
	`config` mediumtext,
	PRIMARY KEY (pid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: PermissionKitDao, RoleDao, UserMenuDao
CREATE TABLE IF NOT EXISTS `role` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`menu_id` INT NOT NULL DEFAULT 0,
	`childs` TEXT NULL,
	`permission_kit_ids` TEXT NULL,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: BGActionLogManager
CREATE TABLE IF NOT EXISTS `server_current_actions` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`action` VARCHAR(255) NULL DEFAULT '',
	`query` TEXT NULL DEFAULT '',
	`uid` INT NULL DEFAULT 0,
	`u_name` VARCHAR(255) NULL DEFAULT '',
	`m_title` VARCHAR(255) NULL DEFAULT '',
	`dtime` DATETIME NULL DEFAULT NULL,
	`mid` INT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ServerUtils
CREATE TABLE IF NOT EXISTS `setup` (
	`id` VARCHAR(255) NOT NULL,
	`value` TEXT NULL,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionContractModeFaceBase, ActionLogViewer, ActionPasswordLog, ActionUserList, ContractPasswordLogDao, ConverterUserGroupToRoles, UserInfoDao
CREATE TABLE IF NOT EXISTS `user` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`login` VARCHAR(150) NOT NULL,
	`name` VARCHAR(255) NOT NULL DEFAULT '',
	`email` VARCHAR(255) NOT NULL DEFAULT '',
	`descr` TEXT NULL,
	`pswd` VARCHAR(255) NOT NULL DEFAULT '',
	`status` INT NOT NULL DEFAULT 0,
	`dt` DATETIME NULL,
	`contract_pid` INT NOT NULL DEFAULT 0,
	`contract_cid` INT NOT NULL DEFAULT 0,
	`config` TEXT NULL,
	`menu_id` INT NOT NULL DEFAULT 0,
	`role_id` INT NOT NULL DEFAULT 0,
	`domainIds` TEXT NULL DEFAULT '',
	`personal_action` INT NULL DEFAULT 0,
	PRIMARY KEY (id),
	UNIQUE KEY login (login)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionGetChildGroups, ActionGetGroupList, ActionGetUserActionsAndGroups
CREATE TABLE IF NOT EXISTS `user_group` (
	`gr_code` INT NULL DEFAULT 0,
	`gr_name` VARCHAR(255) NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionGetGroupActions
CREATE TABLE IF NOT EXISTS `user_group_access` (
	`ma_id` VARCHAR(255) NULL DEFAULT '',
	`gr_code` INT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionGetChildGroups, ActionUpdateChildGroups
CREATE TABLE IF NOT EXISTS `user_group_entry` (
	`parent_gr_code` INT NULL DEFAULT 0,
	`gr_code` INT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionGetUserActionsAndGroups, ActionUpdateUserActionsAndGroups
CREATE TABLE IF NOT EXISTS `user_group_member` (
	`user_id` INT NOT NULL,
	`gr_code` INT NOT NULL,
	KEY user_id (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: GroupRightDao
CREATE TABLE IF NOT EXISTS `user_group_right` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	`parent_id` INT NULL DEFAULT 0,
	`module_id` INT NULL DEFAULT 0,
	`type` TINYINT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionLogViewer, ActionModuleAct
CREATE TABLE IF NOT EXISTS `user_module_action` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`description` TEXT NULL DEFAULT '',
	`module` VARCHAR(255) NULL DEFAULT '',
	`action` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: UserRightRuleDao
CREATE TABLE IF NOT EXISTS `user_right_rule` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`group_id` INT NULL DEFAULT 0,
	`module_id` INT NULL DEFAULT 0,
	`title` VARCHAR(255) NULL DEFAULT '',
	`type` TINYINT NULL DEFAULT 0,
	`rule` TEXT NULL DEFAULT '',
	`active` TINYINT(1) NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: BGUserTableDao
CREATE TABLE IF NOT EXISTS `user_tables` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`user_id` INT NULL DEFAULT 0,
	`table_module` VARCHAR(255) NULL DEFAULT '',
	`table_id` VARCHAR(255) NULL DEFAULT '',
	`widths` VARCHAR(255) NULL DEFAULT '',
	`positions` VARCHAR(255) NULL DEFAULT '',
	`hiddens` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionGetUserActionsAndGroups, ActionUpdateUserActionsAndGroups
CREATE TABLE IF NOT EXISTS `user_user_access` (
	`user_id` INT NOT NULL,
	`ma_id` INT NOT NULL,
	KEY user_id (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: WebRequestCounter
CREATE TABLE IF NOT EXISTS `web_request_counter` (
	`cid` INT NOT NULL,
	`request_limit` INT NOT NULL DEFAULT -1,
	`request_count` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (cid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ====================================================================================================
-- Scheduler, scripts, events, dynamic code, updater, background tasks
-- ====================================================================================================

-- used by: EventScriptLinkDao
CREATE TABLE IF NOT EXISTS `event_script_link` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`event_key` VARCHAR(255) NOT NULL DEFAULT '',
	`class_name` VARCHAR(255) NOT NULL DEFAULT '',
	`script_id` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id),
	KEY script_id (script_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: GlobalScriptLinkDao
CREATE TABLE IF NOT EXISTS `global_script_link` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`class_name` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: PeriodicErrorManager
CREATE TABLE IF NOT EXISTS `periodic_errors` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`calc_date` DATE NULL DEFAULT NULL,
	`subject` VARCHAR(255) NULL DEFAULT '',
	`text` TEXT NULL DEFAULT '',
	`marker` VARCHAR(255) NULL DEFAULT '',
	`reg_time` DATE NULL DEFAULT NULL,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionGetScheduledTaskInfo, ActionShowScheduledTask, RunTaskDataManager, SchedulerManager, TaskConverter
CREATE TABLE IF NOT EXISTS `scheduled_class` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`class` VARCHAR(255) NOT NULL DEFAULT '',
	`title` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: RunTaskDataManager, SchedulerManager, TaskBase
CREATE TABLE IF NOT EXISTS `scheduled_periodic_run` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`description` TEXT,
	`amount` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: SchedulerManager
CREATE TABLE IF NOT EXISTS `scheduled_task_log` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`task_id` INT NOT NULL DEFAULT 0,
	`start` BIGINT NOT NULL DEFAULT 0,
	`finish` BIGINT NOT NULL DEFAULT 0,
	`task_title` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (id),
	KEY task_id (task_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: RunTaskDataManager, SchedulerManager, TaskRunProcessor
CREATE TABLE IF NOT EXISTS `scheduled_task_run` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`data` LONGBLOB,
	`description` TEXT,
	`executed` TINYINT NOT NULL DEFAULT 0,
	`start_time` DATETIME NULL,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionGetScheduledTaskInfo, ActionShowScheduledTask, RunTaskDataManager, SchedulerManager, TaskConverter
CREATE TABLE IF NOT EXISTS `scheduled_tasks` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`mm` INT NOT NULL DEFAULT 0,
	`dm` INT NOT NULL DEFAULT 0,
	`dw` INT NOT NULL DEFAULT 0,
	`hh` INT NOT NULL DEFAULT 0,
	`min` BIGINT NOT NULL DEFAULT 0,
	`prior` INT NOT NULL DEFAULT 5,
	`date1` DATE NULL,
	`date2` DATE NULL,
	`status` TINYINT NOT NULL DEFAULT 1,
	`class_id` INT NOT NULL DEFAULT -1,
	`class` VARCHAR(255) NOT NULL DEFAULT '',
	`module_id` VARCHAR(20) NOT NULL DEFAULT '0',
	`comment` TEXT,
	`params` TEXT,
	`dependent_tasks` TEXT,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractServiceImpl, ScriptManager
CREATE TABLE IF NOT EXISTS `script` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ScriptBackupManager
CREATE TABLE IF NOT EXISTS `script_backup` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`script_id` INT NOT NULL DEFAULT 0,
	`type` TINYINT NOT NULL DEFAULT 0,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`script` LONGTEXT,
	`user_id` INT NOT NULL DEFAULT 0,
	`comment` TEXT,
	`change_time` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (id),
	UNIQUE KEY script_title (script_id, type, title),
	KEY script (script_id, type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: DynamicCodeDao
CREATE TABLE IF NOT EXISTS `script_classes` (
	`name` VARCHAR(255) NOT NULL,
	`data` LONGBLOB,
	`last_mod` BIGINT NOT NULL DEFAULT 0,
	PRIMARY KEY (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: DynamicCodeDao
CREATE TABLE IF NOT EXISTS `script_classes_ifaces` (
	`name` VARCHAR(255) NOT NULL,
	`iface` VARCHAR(255) NOT NULL,
	KEY name (name),
	KEY iface (iface)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: CustomTemplateDao
CREATE TABLE IF NOT EXISTS `script_custom_template` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`create_date` DATETIME NULL,
	`date_last_mod` DATETIME NULL,
	`user_id` INT NOT NULL DEFAULT 0,
	`template_data` LONGTEXT,
	`comment` TEXT,
	`extension` VARCHAR(50) NOT NULL DEFAULT '',
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: EventTypeManager, ModuleManager, ScriptEventProcessor
CREATE TABLE IF NOT EXISTS `script_event_type` (
	`mid` VARCHAR(20) NOT NULL DEFAULT '0',
	`event_id` VARCHAR(255) NOT NULL,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`class_name` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (mid, event_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: FunctionManager
CREATE TABLE IF NOT EXISTS `script_function` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`script_id` INT NOT NULL DEFAULT 0,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`code` LONGTEXT,
	`user_id` INT NOT NULL DEFAULT 0,
	`change_time` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (id),
	KEY script_id (script_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: FunctionManager
CREATE TABLE IF NOT EXISTS `script_function_event_type` (
	`fid` INT NOT NULL,
	`mid` VARCHAR(20) NOT NULL DEFAULT '0',
	`event_id` VARCHAR(255) NOT NULL DEFAULT '',
	KEY fid (fid),
	KEY mid_event (mid, event_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: GlobalScriptManager
CREATE TABLE IF NOT EXISTS `script_global` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`code` LONGTEXT,
	`user_id` INT NOT NULL DEFAULT 0,
	`change_time` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ScriptLibraryManager
CREATE TABLE IF NOT EXISTS `script_library` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`name` VARCHAR(255) NOT NULL,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`script` LONGTEXT,
	`user_id` INT NOT NULL DEFAULT 0,
	`change_time` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (id),
	UNIQUE KEY name (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: BGFutureTaskDao
CREATE TABLE IF NOT EXISTS `task_future` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`type` VARCHAR(255) NULL DEFAULT '',
	`task_status` INT NULL DEFAULT 0,
	`start_time` DATETIME NULL DEFAULT NULL,
	`module_id` INT NULL DEFAULT 0,
	`entity_type` VARCHAR(255) NULL DEFAULT '',
	`entity_id` INT NULL DEFAULT 0,
	`data` TEXT NULL DEFAULT '',
	`create_time` DATETIME NULL DEFAULT NULL,
	`create_user_id` INT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: UpdaterTaskDao
CREATE TABLE IF NOT EXISTS `updater_task` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`status` VARCHAR(255) NULL DEFAULT '',
	`task_class` VARCHAR(255) NULL DEFAULT '',
	`title` VARCHAR(255) NULL DEFAULT '',
	`comment` TEXT NULL DEFAULT '',
	`run_date` DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: UpdaterTaskLogDao
CREATE TABLE IF NOT EXISTS `updater_task_log` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`data` TEXT NULL DEFAULT '',
	`task_id` INT NULL DEFAULT 0,
	`run_date` DATETIME NULL DEFAULT NULL,
	`status` VARCHAR(255) NULL DEFAULT '',
	`user_id` INT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ====================================================================================================
-- Contracts: card, parameters, groups and labels, status, limits, comments, patterns, customers, objects
-- ====================================================================================================

-- used by: ActionCheckAddressInfo, ActionContractBalanceBase, ActionContractGroupOperation, ActionDeleteContractGroup, ActionFilterContract, ActionFindContract, ActionFindContractByPhone, ...
CREATE TABLE IF NOT EXISTS `contract` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`gr` bigint(20) NOT NULL DEFAULT 0,
	`title` varchar(150) NOT NULL DEFAULT '',
	`title_pattern_id` int(11) NOT NULL DEFAULT 0,
	`pswd` varchar(32) NOT NULL DEFAULT '',
	`date1` date DEFAULT NULL,
	`date2` date DEFAULT NULL,
	`mode` tinyint(4) NOT NULL DEFAULT 0,
	`closesumma` decimal(15,2) NOT NULL DEFAULT 0.00,
	`pgid` int(11) NOT NULL DEFAULT 0,
	`fc` tinyint(4) NOT NULL DEFAULT 0,
	`comment` varchar(255) NOT NULL DEFAULT '',
	`del` tinyint(4) NOT NULL DEFAULT 0,
	`scid` int(11) NOT NULL DEFAULT 0,
	`sub_list` text,
	`sub_mode` tinyint(4) NOT NULL DEFAULT 0,
	`status` tinyint(4) NOT NULL DEFAULT 0,
	`status_date` date DEFAULT NULL,
	`domainId` int(11) NOT NULL DEFAULT 0,
	`last_tariff_change` DATETIME NULL DEFAULT NULL,
	`pfid` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `title` (`title`),
	KEY `scid` (`scid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractNoteDao, ContractRemover, ContractServiceImpl, ContractUtils
CREATE TABLE IF NOT EXISTS `contract_comment` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NULL DEFAULT 0,
	`uid` INT NULL DEFAULT 0,
	`subject` VARCHAR(255) NULL DEFAULT '',
	`comment` TEXT NULL DEFAULT '',
	`dt` DATETIME NULL DEFAULT NULL,
	`visibled` TINYINT(1) NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: CommentPatternManager
CREATE TABLE IF NOT EXISTS `contract_comment_patterns` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	`pat` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractGroupDao, ContractGroupManager, ContractLabelManager
CREATE TABLE IF NOT EXISTS `contract_group` (
	`id` INT NOT NULL,
	`title` VARCHAR(255) NULL DEFAULT '',
	`editable` TINYINT(1) NULL DEFAULT 0,
	`enable` TINYINT(1) NULL DEFAULT 0,
	`comment` TEXT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractHistoryRecordDao
CREATE TABLE IF NOT EXISTS `contract_history_open_log` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`user_id` INT NULL DEFAULT 0,
	`contract_id` INT NULL DEFAULT 0,
	`last_open` DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (`id`),
	UNIQUE KEY `user_contract` (`user_id`,`contract_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractLabelManager
CREATE TABLE IF NOT EXISTS `contract_label` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	`sort_position` INT NULL DEFAULT 0,
	`parent_id` INT NULL DEFAULT 0,
	`type` INT NULL DEFAULT 0,
	`forbidden` INT NULL DEFAULT 0,
	`comment` TEXT NULL,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionFilterContract, ActionFindContract, ContractLabelManager, ContractRemover, ContractStatusMonitorDao
CREATE TABLE IF NOT EXISTS `contract_label_link` (
	`contract_id` INT NULL DEFAULT 0,
	`label_id` INT NULL DEFAULT 0,
	KEY `contract_id` (`contract_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractLimitManager, ContractLimitMovementDao, LimitManager
CREATE TABLE IF NOT EXISTS `contract_limit_manage` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NULL DEFAULT 0,
	`status` INT NULL DEFAULT 0,
	`clp_id` INT NULL DEFAULT 0,
	`pids` VARCHAR(255) NULL DEFAULT '',
	`rest` DECIMAL(15,5) NULL DEFAULT 0,
	`date2` DATE NULL DEFAULT NULL,
	`date1` DATETIME NULL DEFAULT NULL,
	`summ` DECIMAL(15,5) NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractLimitManager, LimitManager
CREATE TABLE IF NOT EXISTS `contract_limit_manage_mode` (
	`mode` INT NULL DEFAULT 0,
	`cnt` INT NULL DEFAULT 0,
	`cid` INT NULL DEFAULT 0,
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: LimitManager
CREATE TABLE IF NOT EXISTS `contract_limit_period` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`cid` int(11) NOT NULL,
	`dt` date NOT NULL,
	`uid` int(11) NOT NULL DEFAULT 0,
	`value` decimal(15,2) NOT NULL DEFAULT 0.00,
	`status` varchar(10) NOT NULL DEFAULT 'on',
	PRIMARY KEY (`id`),
	KEY `cid_status` (`cid`, `status`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: LogonManager
CREATE TABLE IF NOT EXISTS `contract_logon_last` (
	`cid` int(11) NOT NULL,
	`dt` datetime NOT NULL,
	`n` int(11) NOT NULL DEFAULT 0,
	`ip` varchar(50) NOT NULL DEFAULT '',
	PRIMARY KEY (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: LogonManager (web cabinet logins, BGAuthFilter)
CREATE TABLE IF NOT EXISTS `contract_logon_ok` (
	`cid` int(11) NOT NULL,
	`dt` datetime NOT NULL,
	`ip` varchar(50) NOT NULL DEFAULT '',
	`session_id` varchar(100) NOT NULL DEFAULT '',
	`user` varchar(10) NOT NULL DEFAULT '',
	KEY `cid_dt` (`cid`, `dt`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: LogonManager (web cabinet logins, BGAuthFilter)
CREATE TABLE IF NOT EXISTS `contract_logon_error` (
	`cid` int(11) NOT NULL,
	`login` varchar(150) NULL,
	`dt` datetime NOT NULL,
	`ip` varchar(50) NOT NULL DEFAULT '',
	`error_code` int(11) NOT NULL DEFAULT 0,
	`request_data` text NULL,
	KEY `cid_dt` (`cid`, `dt`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionContractGroupOperation, ContractDao, ContractModuleManager, ContractRemover, ModuleManager
CREATE TABLE IF NOT EXISTS `contract_module` (
	`cid` INT NULL DEFAULT 0,
	`mid` INT NULL DEFAULT 0,
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractModuleConfigDao
CREATE TABLE IF NOT EXISTS `contract_module_config` (
	`contract_id` int(11) NOT NULL,
	`module_id` int(11) NOT NULL,
	`key` varchar(100) NOT NULL,
	`value` text NOT NULL,
	UNIQUE KEY `contract_module_key` (`contract_id`, `module_id`, `key`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionServiceList, ContractParameterGroupAttrDao, ContractParameterGroupDao, ContractParameterGroupManager, ContractParameterServiceImpl, ContractUtils
CREATE TABLE IF NOT EXISTS `contract_parameter_group` (
	`gid` int(11) NOT NULL,
	`pid` int(11) NOT NULL,
	PRIMARY KEY (gid, pid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractParameterGroupDao, ContractParameterGroupNameDao (parameter group titles)
CREATE TABLE IF NOT EXISTS `contract_parameter_group_name` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionFindContract, ContractDao, ContractUtils, SearchContractByParameter
CREATE TABLE IF NOT EXISTS `contract_parameter_type_1` (
	`cid` int(11) NOT NULL,
	`pid` int(11) NOT NULL,
	`val` varchar(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`cid`, `pid`),
	KEY `pid_val` (`pid`, `val`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionAddressInfo, ActionCheckAddressInfo, ActionFindContract, AddressManager, AddressParamCache, AddressSynchronizer, AddressUtils, ContractParameterManager, ContractUtils, ...
CREATE TABLE IF NOT EXISTS `contract_parameter_type_2` (
	`cid` int(11) NOT NULL,
	`pid` int(11) NOT NULL,
	`hid` int(11) NOT NULL DEFAULT 0,
	`flat` varchar(10) NOT NULL DEFAULT '',
	`room` varchar(10) NOT NULL DEFAULT '',
	`pod` int(11) NOT NULL DEFAULT 0,
	`floor` int(11) NOT NULL DEFAULT 0,
	`address` varchar(255) NOT NULL DEFAULT '',
	`comment` varchar(255) NOT NULL DEFAULT '',
	`format_key` varchar(50) DEFAULT NULL,
	PRIMARY KEY (`cid`, `pid`),
	KEY `hid` (`hid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionFindContract, ContractDao, ContractUtils, SearchContractByEmail, SearchContractsByEmail, WebContractSearchModuleBase
CREATE TABLE IF NOT EXISTS `contract_parameter_type_3` (
	`cid` int(11) NOT NULL,
	`pid` int(11) NOT NULL,
	`email` varchar(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionServiceList, ContractParameterManager, ContractUtils, EntityAttrServicingPersonDao
CREATE TABLE IF NOT EXISTS `contract_parameter_type_4` (
	`cid` INT NOT NULL,
	`pid` INT NOT NULL,
	`val1` INT NOT NULL DEFAULT 0,
	`val2` INT NOT NULL DEFAULT 0,
	KEY cid_pid (cid, pid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionServiceList, ContractParameterManager, ContractUtils
CREATE TABLE IF NOT EXISTS `contract_parameter_type_4_directory` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractUtils
CREATE TABLE IF NOT EXISTS `contract_parameter_type_5` (
	`cid` int(11) NOT NULL,
	`pid` int(11) NOT NULL,
	`val` tinyint(1) NOT NULL DEFAULT 0,
	PRIMARY KEY (`cid`,`pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionFindContract, ContractMonitor, ContractUtils
CREATE TABLE IF NOT EXISTS `contract_parameter_type_6` (
	`cid` int(11) NOT NULL,
	`pid` int(11) NOT NULL,
	`val` date DEFAULT NULL,
	PRIMARY KEY (`cid`,`pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractParameterManager (history, contract deletion), EntityAttrDefaultDao (writes the history)
CREATE TABLE IF NOT EXISTS `contract_parameter_type_1_log` (
	`cid` int(11) NOT NULL,
	`pid` int(11) NOT NULL,
	`val` varchar(255) DEFAULT NULL,
	`dt_change` datetime NOT NULL,
	`user_id` int(11) NOT NULL DEFAULT 0,
	KEY `cid` (`cid`,`pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractParameterManager (history, contract deletion), EntityAttrDefaultDao (writes the history)
CREATE TABLE IF NOT EXISTS `contract_parameter_type_2_log` LIKE `contract_parameter_type_1_log`;

-- used by: ContractParameterManager (history, contract deletion), EntityAttrDefaultDao (writes the history)
CREATE TABLE IF NOT EXISTS `contract_parameter_type_3_log` LIKE `contract_parameter_type_1_log`;

-- used by: ContractParameterManager (history, contract deletion), EntityAttrDefaultDao (writes the history)
CREATE TABLE IF NOT EXISTS `contract_parameter_type_4_log` LIKE `contract_parameter_type_1_log`;

-- used by: ContractParameterManager (history, contract deletion), EntityAttrDefaultDao (writes the history)
CREATE TABLE IF NOT EXISTS `contract_parameter_type_5_log` LIKE `contract_parameter_type_1_log`;

-- used by: ContractParameterManager (history, contract deletion), EntityAttrDefaultDao (writes the history)
CREATE TABLE IF NOT EXISTS `contract_parameter_type_6_log` LIKE `contract_parameter_type_1_log`;

-- used by: ActionFindContract, ActionGetCustomListValue, ContractMonitor, ContractParameterListItemDao, ContractParameterManager, ContractUtils
CREATE TABLE IF NOT EXISTS `contract_parameter_type_7` (
	`cid` int(11) NOT NULL,
	`pid` int(11) NOT NULL,
	`val` int(11) NOT NULL DEFAULT 0,
	`custom_value` TEXT NULL DEFAULT '',
	PRIMARY KEY (`cid`,`pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractParameterManager
CREATE TABLE IF NOT EXISTS `contract_parameter_type_7_log` (
	`cid` int(11) NOT NULL,
	`pid` int(11) NOT NULL,
	`val` int(11) DEFAULT NULL,
	`title` varchar(255) DEFAULT NULL,
	`dt_change` datetime NOT NULL,
	`user_id` int(11) NOT NULL DEFAULT 0,
	KEY `cid` (`cid`,`pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractParameterListItemDao, ContractUtils, ScriptUtils
CREATE TABLE IF NOT EXISTS `contract_parameter_type_7_values` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`pid` int(11) NOT NULL DEFAULT 0,
	`title` varchar(255) NOT NULL DEFAULT '',
	`inUse` TINYINT(1) NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `pid` (`pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionFilterContract, ActionFindContract, ContractParameterManager, ContractUtils, PermissionOfRoles
CREATE TABLE IF NOT EXISTS `contract_parameter_type_8` (
	`cid` int(11) NOT NULL,
	`pid` int(11) NOT NULL,
	`val` int(11) NOT NULL DEFAULT 0,
	PRIMARY KEY (`cid`,`pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractParameterManager
CREATE TABLE IF NOT EXISTS `contract_parameter_type_8_log` (
	`cid` INT NULL DEFAULT 0,
	`pid` INT NULL DEFAULT 0,
	`val` VARCHAR(255) NULL DEFAULT '',
	`dt_change` DATETIME NULL DEFAULT NULL,
	`user_id` INT NULL DEFAULT 0,
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractParameterManager, ContractUtils
CREATE TABLE IF NOT EXISTS `contract_parameter_type_multilist` (
	`cid` int(11) NOT NULL,
	`pid` int(11) NOT NULL,
	`val` varchar(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`cid`,`pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionGetCustomMultiListValue, ContractParameterManager, ContractParameterMultiListItemDao
CREATE TABLE IF NOT EXISTS `contract_parameter_type_multilist_item` (
	`cid` int(11) NOT NULL,
	`pid` int(11) NOT NULL,
	`val` int(11) NOT NULL DEFAULT 0,
	`custom_value` varchar(255) DEFAULT NULL,
	KEY `cid_pid` (`cid`, `pid`),
	KEY `cid` (`cid`,`pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractParameterManager
CREATE TABLE IF NOT EXISTS `contract_parameter_type_multilist_log` (
	`cid` INT NULL DEFAULT 0,
	`pid` INT NULL DEFAULT 0,
	`val` VARCHAR(255) NULL DEFAULT '',
	`dt_change` DATETIME NULL DEFAULT NULL,
	`user_id` INT NULL DEFAULT 0,
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractParameterManager, ContractParameterMultiListItemDao
CREATE TABLE IF NOT EXISTS `contract_parameter_type_multilist_values` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`pid` int(11) NOT NULL DEFAULT 0,
	`title` varchar(255) NOT NULL DEFAULT '',
	`inUse` TINYINT(1) NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `pid` (`pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractParameterPhoneConvertor, ContractUtils
CREATE TABLE IF NOT EXISTS `contract_parameter_type_phone` (
	`pid` INT NOT NULL,
	`cid` INT NOT NULL,
	`value` VARCHAR(255) NOT NULL,
	PRIMARY KEY (pid, cid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionFindContract, ActionFindContractByPhone, ContractDao, ContractParameterManager, ContractParameterPhoneConvertor, SearchContractByPhone, WebContractSearchModuleBase
CREATE TABLE IF NOT EXISTS `contract_parameter_type_phone_item` (
	`pid` INT NOT NULL,
	`cid` INT NOT NULL,
	`n` TINYINT NOT NULL,
	`phone` VARCHAR(11) DEFAULT NULL,
	`format` VARCHAR(2) DEFAULT NULL,
	`comment` VARCHAR(255) DEFAULT NULL,
	PRIMARY KEY (pid, cid, n),
	KEY phone (phone)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractParameterPhoneConvertor
CREATE TABLE IF NOT EXISTS `contract_parameter_type_phone_log` (
	`pid` INT NOT NULL,
	`cid` INT NOT NULL,
	`val` VARCHAR(255) DEFAULT NULL,
	`data` TEXT,
	`dt_change` DATETIME NOT NULL,
	`user_id` INT NOT NULL,
	KEY cid_pid (cid, pid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionServiceList, ContractParameterGroupAttrDao, ContractParameterManager, ContractParameterPrefDao, ContractUtils, LoaderBase
CREATE TABLE IF NOT EXISTS `contract_parameters_pref` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`pt` int(11) NOT NULL DEFAULT 1,
	`title` varchar(255) NOT NULL DEFAULT '',
	`sort` int(11) NOT NULL DEFAULT 0,
	`flags` tinyint(4) NOT NULL DEFAULT 0,
	`script` TEXT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: PasswordManager
CREATE TABLE IF NOT EXISTS `contract_password_once` (
	`contract_title` VARCHAR(255) NULL DEFAULT '',
	`password` VARCHAR(255) NULL DEFAULT '',
	`dt` DATETIME NULL DEFAULT NULL,
	`verification_counter` INT NULL DEFAULT 0,
	`lu` DATETIME NULL DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionGetPatternList, ContractParameterGroupDao, ContractPatternDao, ConverterContractPatternName
CREATE TABLE IF NOT EXISTS `contract_pattern` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	`domainId` INT NULL DEFAULT 0,
	`data` LONGBLOB NULL DEFAULT NULL,
	`pgid` INT NULL DEFAULT 0,
	`name_pattern` TEXT NULL DEFAULT '',
	`name_pattern_id` INT NULL DEFAULT 0,
	`tpid` VARCHAR(255) NULL DEFAULT '',
	`contract_groups` BIGINT NULL DEFAULT 0,
	`dtl` INT NULL DEFAULT 0,
	`tgid` VARCHAR(255) NULL DEFAULT '',
	`scrid` VARCHAR(255) NULL DEFAULT '',
	`hidden` TINYINT(1) NULL DEFAULT 0,
	`patid` INT NULL DEFAULT 0,
	`closesumma` DECIMAL(15,2) NULL DEFAULT 0,
	`mode` TINYINT NULL DEFAULT 0,
	`fc` TINYINT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractPatternDao
CREATE TABLE IF NOT EXISTS `contract_pattern_modules` (
	`mid` INT NULL DEFAULT 0,
	`pid` INT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: BGGeneratorDao (contract pattern title generators)
CREATE TABLE IF NOT EXISTS `counter_generator` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`pattern` TEXT NULL,
	`sequence_id` INT NOT NULL DEFAULT 0,
	`generator_type` VARCHAR(50) NOT NULL DEFAULT 'CONTRACT',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: BGSequenceDao (contract pattern sequences)
CREATE TABLE IF NOT EXISTS `counter_sequence` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`counter` BIGINT NOT NULL DEFAULT 0,
	`reset_date` DATETIME NULL DEFAULT NULL,
	`sequence_mode` VARCHAR(50) NOT NULL DEFAULT 'OFF',
	`sequence_type` VARCHAR(50) NOT NULL DEFAULT 'CONTRACT',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractSearchableDao (custom contract searches and their on/off switch)
CREATE TABLE IF NOT EXISTS `contract_search_implementation` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`implClass` VARCHAR(255) NOT NULL DEFAULT '',
	`moduleTitle` VARCHAR(255) NOT NULL DEFAULT '',
	`moduleId` INT NOT NULL DEFAULT 0,
	`enable` TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractPatternNamedNumberDao
CREATE TABLE IF NOT EXISTS `contract_pattern_named_numbers` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	`ln` INT NULL DEFAULT 0,
	`count_number` INT NULL DEFAULT 0,
	`comment` TEXT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionGetPatternInfo, ContractPatternDao
CREATE TABLE IF NOT EXISTS `contract_pattern_services` (
	`pid` INT NULL DEFAULT 0,
	`sid` INT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractPeriodDao
CREATE TABLE IF NOT EXISTS `contract_period` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`generate_event` INT NULL DEFAULT 0,
	`date_to` DATETIME NULL DEFAULT NULL,
	`contract_id` INT NULL DEFAULT 0,
	`user_id` INT NULL DEFAULT 0,
	`date_from` DATETIME NULL DEFAULT NULL,
	`lm` TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	`job_id` BIGINT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `contract_id` (`contract_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by the DAOs of area(s): contract
CREATE TABLE IF NOT EXISTS `contract_plugin_config` (
	`contract_id` int(11) NOT NULL,
	`plugin_id` int(11) NOT NULL,
	`key` varchar(100) NOT NULL,
	`value` text NOT NULL,
	UNIQUE KEY `contract_plugin_key` (`contract_id`, `plugin_id`, `key`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractDao, ContractRemover, ContractScriptManager, ContractServiceImpl
CREATE TABLE IF NOT EXISTS `contract_script` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`cid` int(11) NOT NULL,
	`script_id` int(11) NOT NULL,
	`date1` date DEFAULT NULL,
	`date2` date DEFAULT NULL,
	`comment` varchar(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`),
	KEY `script_id` (`script_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionBase, ActionContractGroupOperation, ActionContractService, ActionListServicesLimit, ContractDao, ContractManager, ContractRemover, ContractServiceManager, ContractUtils, ...
CREATE TABLE IF NOT EXISTS `contract_service` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`cid` int(11) NOT NULL,
	`sid` int(11) NOT NULL,
	`date1` date DEFAULT NULL,
	`date2` date DEFAULT NULL,
	`comment` varchar(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `cid_sid` (`cid`, `sid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractRemover, ContractStatusDao, ContractStatusMonitorDao, ContractStatusSetter
CREATE TABLE IF NOT EXISTS `contract_status` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NULL DEFAULT 0,
	`object_id` INT NULL DEFAULT 0,
	`date1` DATE NULL DEFAULT NULL,
	`date2` DATE NULL DEFAULT NULL,
	`status` INT NULL DEFAULT 0,
	`comment` TEXT NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractRemover, ContractStatusLogDao
CREATE TABLE IF NOT EXISTS `contract_status_log` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NULL DEFAULT 0,
	`date` DATETIME NULL DEFAULT NULL,
	`status` INT NULL DEFAULT 0,
	`comment` TEXT NULL DEFAULT '',
	`uid` INT NULL DEFAULT 0,
	`date1` DATE NULL DEFAULT NULL,
	`date2` DATE NULL DEFAULT NULL,
	`object_id` INT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: WebMenuDao
CREATE TABLE IF NOT EXISTS `contract_web_menu` (
	`web_menu_id` INT NULL DEFAULT 0,
	`contract_id` INT NULL DEFAULT 0,
	KEY `contract_id` (`contract_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ConverterCustomerBank, CustomerDao, WebContractSearchModuleBase
CREATE TABLE IF NOT EXISTS `customer` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`type` CHAR(1) NOT NULL DEFAULT 'f',
	`data` LONGTEXT NULL,
	PRIMARY KEY (id),
	KEY `type` (`type`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: CustomerDao
CREATE TABLE IF NOT EXISTS `customer_account` (
	`account` BIGINT NOT NULL AUTO_INCREMENT,
	`customer_id` INT NOT NULL DEFAULT 0,
	`user_id` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (account),
	KEY customer_id (customer_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractRemover, CustomerDao, WebContractSearchModuleBase
CREATE TABLE IF NOT EXISTS `customer_link` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`customer_id` INT NOT NULL,
	`contract_id` INT NOT NULL,
	`date_from` DATETIME NOT NULL,
	`date_to` DATETIME NULL,
	`account` BIGINT NOT NULL DEFAULT 0,
	PRIMARY KEY (id),
	KEY contract_id (contract_id),
	KEY customer_id (customer_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: CustomerDao
CREATE TABLE IF NOT EXISTS `customer_log` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`customer_id` INT NOT NULL,
	`update_time` DATETIME NOT NULL,
	`user_id` INT NOT NULL DEFAULT 0,
	`field_key` VARCHAR(255) NOT NULL,
	`field_value` TEXT NULL,
	`old` TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (id),
	KEY customer_key (customer_id, field_key),
	KEY key_value (field_key, `old`, field_value(100))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractDao
CREATE TABLE IF NOT EXISTS `log_contract_face` (
	`dt` DATETIME NULL,
	`uid` INT NOT NULL DEFAULT 0,
	`value` INT NOT NULL DEFAULT 0,
	`cid` INT NOT NULL DEFAULT 0,
	KEY cid (cid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractLimitLogManager
CREATE TABLE IF NOT EXISTS `log_contract_limit` (
	`dt` DATETIME NULL DEFAULT NULL,
	`uid` INT NULL DEFAULT 0,
	`nvalue` DECIMAL(15,5) NULL DEFAULT 0,
	`cid` INT NULL DEFAULT 0,
	`comment` TEXT NULL DEFAULT '',
	`days` VARCHAR(255) NULL DEFAULT '',
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractLimitManager, LimitManager
CREATE TABLE IF NOT EXISTS `log_contract_limit_manage_mode` (
	`dt` DATETIME NULL,
	`uid` INT NOT NULL DEFAULT 0,
	`mode` INT NOT NULL DEFAULT 0,
	`cid` INT NOT NULL DEFAULT 0,
	KEY cid (cid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractDao
CREATE TABLE IF NOT EXISTS `log_contract_mode` (
	`dt` DATETIME NULL,
	`uid` INT NOT NULL DEFAULT 0,
	`value` INT NOT NULL DEFAULT 0,
	`cid` INT NOT NULL DEFAULT 0,
	KEY cid (cid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractPasswordLogDao
CREATE TABLE IF NOT EXISTS `log_contract_pswd` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`dt` DATETIME NULL DEFAULT NULL,
	`uid` INT NULL DEFAULT 0,
	`cid` INT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionAddressParamValueList, ActionFindContract, ContractDao, ContractObjectDao, ContractServiceImpl, ContractStatusDao, ContractStatusSetter, ObjectDao, ObjectTypeManager
CREATE TABLE IF NOT EXISTS `object` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`type_id` INT NULL DEFAULT 0,
	`title` VARCHAR(255) NULL DEFAULT '',
	`cid` INT NULL DEFAULT 0,
	`date1` DATE NULL DEFAULT NULL,
	`date2` DATE NULL DEFAULT NULL,
	`pos` INT NULL DEFAULT 0,
	`status` INT NULL DEFAULT 0,
	`status_date` DATE NULL DEFAULT NULL,
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ListValueManager, ParamValueManager
CREATE TABLE IF NOT EXISTS `object_list_value` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`param_id` int(11) NOT NULL,
	`title` varchar(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `param_id` (`param_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ConverterContractObjectParameterHistoryColumn, ObjectParamDao, ObjectParameterGroupAttrDao, ParamValueManager
CREATE TABLE IF NOT EXISTS `object_param` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`flags` TINYINT(1) NULL DEFAULT 0,
	`title` VARCHAR(255) NULL DEFAULT '',
	`type` INT NULL DEFAULT 0,
	`history` TINYINT(1) NULL DEFAULT 0,
	`comment` TEXT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionAddressParamValueList, ActionFindContract, AddressSynchronizer, ContractObjectServiceImpl, ParamValueManager
CREATE TABLE IF NOT EXISTS `object_param_value_address` (
	`param_id` INT NULL DEFAULT 0,
	`address` TEXT NULL DEFAULT '',
	`object_id` INT NULL DEFAULT 0,
	`hid` INT NULL DEFAULT 0,
	`flat` VARCHAR(255) NULL DEFAULT '',
	`room` VARCHAR(255) NULL DEFAULT '',
	`pod` INT NULL DEFAULT 0,
	`floor` INT NULL DEFAULT 0,
	`comment` TEXT NULL DEFAULT '',
	`format_key` VARCHAR(255) NULL DEFAULT '',
	KEY `object_id` (`object_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ParamValueManager
CREATE TABLE IF NOT EXISTS `object_param_value_address_log` (
	`object_id` INT NULL DEFAULT 0,
	`param_id` INT NULL DEFAULT 0,
	`value` TEXT NULL DEFAULT '',
	`dt_change` DATETIME NULL DEFAULT NULL,
	`user_id` INT NULL DEFAULT 0,
	KEY `object_id` (`object_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionFindContract, ParamValueManager
CREATE TABLE IF NOT EXISTS `object_param_value_date` (
	`object_id` INT NULL DEFAULT 0,
	`param_id` INT NULL DEFAULT 0,
	`value` DATE NULL DEFAULT NULL,
	KEY `object_id` (`object_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ParamValueManager
CREATE TABLE IF NOT EXISTS `object_param_value_date_log` (
	`object_id` INT NULL DEFAULT 0,
	`param_id` INT NULL DEFAULT 0,
	`value` TEXT NULL DEFAULT '',
	`dt_change` DATETIME NULL DEFAULT NULL,
	`user_id` INT NULL DEFAULT 0,
	KEY `object_id` (`object_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ParamValueManager
CREATE TABLE IF NOT EXISTS `object_param_value_flag` (
	`object_id` INT NULL DEFAULT 0,
	`param_id` INT NULL DEFAULT 0,
	`value` TINYINT(1) NULL DEFAULT 0,
	KEY `object_id` (`object_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ParamValueManager
CREATE TABLE IF NOT EXISTS `object_param_value_flag_log` (
	`object_id` INT NULL DEFAULT 0,
	`param_id` INT NULL DEFAULT 0,
	`value` TEXT NULL DEFAULT '',
	`dt_change` DATETIME NULL DEFAULT NULL,
	`user_id` INT NULL DEFAULT 0,
	KEY `object_id` (`object_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionFindContract, ListValueManager, ParamValueManager
CREATE TABLE IF NOT EXISTS `object_param_value_list` (
	`value` INT NULL DEFAULT 0,
	`object_id` INT NULL DEFAULT 0,
	`param_id` INT NULL DEFAULT 0,
	KEY `object_id` (`object_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ParamValueManager
CREATE TABLE IF NOT EXISTS `object_param_value_list_log` (
	`object_id` INT NULL DEFAULT 0,
	`param_id` INT NULL DEFAULT 0,
	`value` TEXT NULL DEFAULT '',
	`title` VARCHAR(255) NULL DEFAULT '',
	`dt_change` DATETIME NULL DEFAULT NULL,
	`user_id` INT NULL DEFAULT 0,
	KEY `object_id` (`object_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionFindContract, ParamValueManager
CREATE TABLE IF NOT EXISTS `object_param_value_text` (
	`object_id` INT NULL DEFAULT 0,
	`param_id` INT NULL DEFAULT 0,
	`value` TEXT NULL DEFAULT '',
	KEY `object_id` (`object_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ParamValueManager
CREATE TABLE IF NOT EXISTS `object_param_value_text_log` (
	`object_id` INT NULL DEFAULT 0,
	`param_id` INT NULL DEFAULT 0,
	`value` TEXT NULL DEFAULT '',
	`dt_change` DATETIME NULL DEFAULT NULL,
	`user_id` INT NULL DEFAULT 0,
	KEY `object_id` (`object_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractObjectTypeDao, ObjectTypeManager
CREATE TABLE IF NOT EXISTS `object_type` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`title` varchar(255) NOT NULL DEFAULT '',
	`name_macros` varchar(255) NOT NULL DEFAULT '',
	`comment` varchar(255) NOT NULL DEFAULT '',
	`ishidden` tinyint(1) NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractObjectTypeDao, ObjectTypeManager
CREATE TABLE IF NOT EXISTS `object_type_module` (
	`type_id` int(11) NOT NULL,
	`mid` int(11) NOT NULL,
	PRIMARY KEY (`type_id`, `mid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ObjectParamTypeDao, ObjectTypeManager
CREATE TABLE IF NOT EXISTS `object_type_param` (
	`type_id` INT NULL DEFAULT 0,
	`pos` INT NULL DEFAULT 0,
	`param_id` INT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: WebMenuDao
CREATE TABLE IF NOT EXISTS `web_menu` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`data` TEXT NULL DEFAULT '',
	`title` VARCHAR(255) NULL DEFAULT '',
	`default` TINYINT(1) NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ====================================================================================================
-- Balance: accounts, payments, charges, reserves, autopayment, registers
-- ====================================================================================================

-- used by: ActionBalance, BalanceDao, BalanceUtils, ContractBalanceUtils, ContractRemover, ContractStatusMonitorDao, Validator
CREATE TABLE IF NOT EXISTS `contract_account` (
	`yy` INT NOT NULL,
	`mm` INT NOT NULL,
	`cid` INT NOT NULL,
	`sid` INT NOT NULL,
	`summa` DECIMAL(15,5) NOT NULL DEFAULT 0,
	PRIMARY KEY (yy, mm, cid, sid),
	KEY cid (cid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: BalanceDao
CREATE TABLE IF NOT EXISTS `contract_account_detail` (
	`contract_id` INT NULL DEFAULT 0,
	`service_id` INT NULL DEFAULT 0,
	`date_from` DATETIME NULL DEFAULT NULL,
	`date_to` DATETIME NULL DEFAULT NULL,
	`object_id` INT NULL DEFAULT 0,
	`entity_module_id` INT NULL DEFAULT 0,
	`entity_id` INT NULL DEFAULT 0,
	`entity_title` VARCHAR(255) NULL DEFAULT '',
	`comment` TEXT NULL DEFAULT '',
	`cost` DECIMAL(15,5) NULL DEFAULT 0,
	`amount` DECIMAL(15,5) NULL DEFAULT 0,
	`sum` DECIMAL(15,5) NULL DEFAULT 0,
	KEY `contract_id` (`contract_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractAutopaymentManager
CREATE TABLE IF NOT EXISTS `contract_autopayment` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`contract_id` INT NULL DEFAULT 0,
	`module_id` INT NULL DEFAULT 0,
	`date_from` DATETIME NULL DEFAULT NULL,
	`date_to` DATETIME NULL DEFAULT NULL,
	`user_from` INT NULL DEFAULT 0,
	`user_to` INT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `contract_id` (`contract_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionGetLogAndError, BalanceDao, BalanceUtils, Checker, ContractDao, ContractRemover, ContractStatusMonitorDao, Validator
CREATE TABLE IF NOT EXISTS `contract_balance` (
	`cid` INT NULL DEFAULT 0,
	`summa1` DECIMAL(15,5) NULL DEFAULT 0,
	`summa2` DECIMAL(15,5) NULL DEFAULT 0,
	`summa3` DECIMAL(15,5) NULL DEFAULT 0,
	`summa4` DECIMAL(15,5) NULL DEFAULT 0,
	`yy` INT NULL DEFAULT 0,
	`mm` INT NULL DEFAULT 0,
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionContractBalanceBase, BalanceUtils, ChargeDao, ChargeManager, ChargeTypeDao, ContractRemover, Validator
CREATE TABLE IF NOT EXISTS `contract_charge` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NULL DEFAULT 0,
	`comment` TEXT NULL DEFAULT '',
	`dt` DATE NULL DEFAULT NULL,
	`pt` INT NULL DEFAULT 0,
	`summa` DECIMAL(15,5) NULL DEFAULT 0,
	`uid` INT NULL DEFAULT 0,
	`lm` TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	`payback` TINYINT(1) NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionContractBalanceBase, ChargeManager, ChargeTypeDao, TariffOptionActivateModeDao
CREATE TABLE IF NOT EXISTS `contract_charge_types` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	`up` INT NULL DEFAULT 0,
	`type` INT NULL DEFAULT 0,
	`flag` TINYINT(1) NULL DEFAULT 0,
	`payback` TINYINT(1) NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionCopyRuleMoney, ActionGetRuleMoney, ActionMoveRuleMoney, ActionUpdateDeleteMoney, ContractCleaner
CREATE TABLE IF NOT EXISTS `contract_delete_money` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`name` VARCHAR(255) NULL DEFAULT '',
	`date1` DATE NULL DEFAULT NULL,
	`date2` DATE NULL DEFAULT NULL,
	`time` INT NULL DEFAULT 0,
	`gr` BIGINT NULL DEFAULT 0,
	`comment` TEXT NULL DEFAULT '',
	`money` DOUBLE NULL DEFAULT 0,
	`params` TEXT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionCopyRuleTime, ActionGetRuleTime, ActionMoveRuleTime, ActionUpdateDeleteTime, ContractCleaner
CREATE TABLE IF NOT EXISTS `contract_delete_time` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`name` VARCHAR(255) NULL DEFAULT '',
	`date1` DATE NULL DEFAULT NULL,
	`date2` DATE NULL DEFAULT NULL,
	`time` INT NULL DEFAULT 0,
	`gr` BIGINT NULL DEFAULT 0,
	`comment` TEXT NULL DEFAULT '',
	`params` TEXT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: BalanceUtils, ContractRemover, PaymentDao, PaymentManager, PaymentTypeDao, Validator
CREATE TABLE IF NOT EXISTS `contract_payment` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NULL DEFAULT 0,
	`dt` DATE NULL DEFAULT NULL,
	`pt` INT NULL DEFAULT 0,
	`uid` INT NULL DEFAULT 0,
	`summa` DECIMAL(15,5) NULL DEFAULT 0,
	`comment` TEXT NULL DEFAULT '',
	`transaction_id` VARCHAR(255) NULL DEFAULT '',
	`data` TEXT NULL DEFAULT '',
	`module_id` INT NULL DEFAULT NULL,
	`lm` TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractRemover, PaymentDao, PaymentManager (INSERT ... SELECT * FROM contract_payment: same columns)
CREATE TABLE IF NOT EXISTS `contract_payment_deleted` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NULL DEFAULT 0,
	`dt` DATE NULL DEFAULT NULL,
	`pt` INT NULL DEFAULT 0,
	`uid` INT NULL DEFAULT 0,
	`summa` DECIMAL(15,5) NULL DEFAULT 0,
	`comment` TEXT NULL DEFAULT '',
	`transaction_id` VARCHAR(255) NULL DEFAULT '',
	`data` TEXT NULL DEFAULT '',
	`module_id` INT NULL DEFAULT NULL,
	`lm` DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: PaymentTypeDao
CREATE TABLE IF NOT EXISTS `contract_payment_types` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`up` INT NULL DEFAULT 0,
	`type` INT NULL DEFAULT 0,
	`title` VARCHAR(255) NULL DEFAULT '',
	`flag` TINYINT(1) NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ReserveDao (INSERT ... VALUES(0,cid,typeId,sum,NOW(),dateTo,dateClose,comment)), ReserveJob
CREATE TABLE IF NOT EXISTS `contract_reserve` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NOT NULL DEFAULT 0,
	`typeId` INT NOT NULL DEFAULT 0,
	`sum` DECIMAL(15,2) NOT NULL DEFAULT 0,
	`dateCreate` DATETIME NULL DEFAULT NULL,
	`dateTo` DATETIME NULL DEFAULT NULL,
	`dateClose` DATETIME NULL DEFAULT NULL,
	`comment` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`),
	KEY `typeId` (`typeId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ReserveDao
CREATE TABLE IF NOT EXISTS `contract_reserve_total` (
	`sum` DECIMAL(15,5) NULL DEFAULT 0,
	`cid` INT NULL DEFAULT 0,
	PRIMARY KEY (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ReserveTypeDao
CREATE TABLE IF NOT EXISTS `contract_reserve_types` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	`used` TINYINT(1) NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: PaymentInfoDao
CREATE TABLE IF NOT EXISTS `payment_info` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`payment_id` INT NULL DEFAULT 0,
	`key` VARCHAR(255) NULL DEFAULT '',
	`value` TEXT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: RegisterManager
CREATE TABLE IF NOT EXISTS `payment_register` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`date` DATE NULL,
	`title` VARCHAR(255) NULL,
	`load_time` DATETIME NULL,
	`count` INT NOT NULL DEFAULT 0,
	`errorCount` INT NOT NULL DEFAULT 0,
	`summa` DECIMAL(15,2) NOT NULL DEFAULT 0,
	`processed` TINYINT NOT NULL DEFAULT 0,
	`process_time` DATETIME NULL,
	`load_log` LONGTEXT NULL,
	`ptitle` VARCHAR(255) NULL,
	`regtype` TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (id),
	KEY date (date)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ====================================================================================================
-- Tariffs: plans, trees, groups, labels, options, variables, time types, phone maps
-- ====================================================================================================

-- used by: ActionDeleteTariffPlan, ContractDao, ContractManager, ContractRemover, ContractServiceImpl, ContractTariffDao, ContractTariffEntryDao, ContractUtils, TariffModuleTreeSetDao, TariffPlanDao
CREATE TABLE IF NOT EXISTS `contract_tariff` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`tpid` INT NULL DEFAULT 0,
	`cid` INT NULL DEFAULT 0,
	`date1` DATE NULL DEFAULT NULL,
	`date2` DATE NULL DEFAULT NULL,
	`pos` INT NULL DEFAULT 0,
	`tariff_group_id` INT NULL DEFAULT 0,
	`replaced_from` INT NULL DEFAULT 0,
	`emid` INT NULL DEFAULT 0,
	`eid` INT NULL DEFAULT 0,
	`comment` TEXT NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractRemover, ContractTariffGroupDao
CREATE TABLE IF NOT EXISTS `contract_tariff_group` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NULL DEFAULT 0,
	`gid` INT NULL DEFAULT 0,
	`date1` DATE NULL DEFAULT NULL,
	`date2` DATE NULL DEFAULT NULL,
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractRemover, ContractTariffOptionDao
CREATE TABLE IF NOT EXISTS `contract_tariff_option` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NULL DEFAULT 0,
	`time_from` DATETIME NULL DEFAULT NULL,
	`time_to` DATETIME NULL DEFAULT NULL,
	`option_id` INT NULL DEFAULT 0,
	`uid` INT NULL DEFAULT 0,
	`option_comment` TEXT NULL DEFAULT '',
	`activated_mode` INT NULL DEFAULT 0,
	`activated_time` DATETIME NULL DEFAULT NULL,
	`deactivated_time` DATETIME NULL DEFAULT NULL,
	`charge_id` INT NULL DEFAULT 0,
	`summa` DECIMAL(15,5) NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractRemover, ContractTariffDao
CREATE TABLE IF NOT EXISTS `contract_tariff_vars` (
	`contract_tariff_id` INT NULL DEFAULT 0,
	`tariff_var_id` INT NULL DEFAULT 0,
	`value` TEXT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionWrapContract, ContractDao, ContractManager, ContractTariffEntryDao, ContractTariffServiceImpl, PersonalTariffManager, TariffModuleTreeSetDao, TariffTreeBuilder
CREATE TABLE IF NOT EXISTS `contract_tree_link` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NULL DEFAULT 0,
	`tree_id` INT NULL DEFAULT 0,
	`date1` DATE NULL DEFAULT NULL,
	`date2` DATE NULL DEFAULT NULL,
	`emid` INT NULL DEFAULT 0,
	`eid` INT NULL DEFAULT 0,
	`pos` INT NULL DEFAULT 0,
	`title` VARCHAR(255) NULL DEFAULT '',
	`title_web` VARCHAR(255) NULL DEFAULT '',
	`config` TEXT NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: CostMapManager
CREATE TABLE IF NOT EXISTS `cost_map` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: AbstractTariffTreeBuilder, ActionMtreeInfo, ActionSaveModuleTariffTree, ActionTreesWithModuleList, PersonalTariffManager, TariffPlanDao, TariffTreeBuilder, TariffVarDao
CREATE TABLE IF NOT EXISTS `module_tariff_tree` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`parent_tree` INT NULL DEFAULT 0,
	`mid` INT NULL DEFAULT 0,
	`tree_id` INT NULL DEFAULT 0,
	`lm` BIGINT NULL DEFAULT 0,
	`data` TEXT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: AbstractTariffTreeBuilder, TariffPlanDao, TariffTreeBuilder
CREATE TABLE IF NOT EXISTS `mtree_node` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`type` VARCHAR(255) NULL DEFAULT '',
	`parent_node` INT NULL DEFAULT 0,
	`data` TEXT NULL DEFAULT '',
	`mtree_id` INT NULL DEFAULT 0,
	`pos` INT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: RangeMapDao
CREATE TABLE IF NOT EXISTS `range_map` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionBalance, ActionBase, ActionCopyService, ActionGetNasServices, ActionGetPatternInfo, ActionGetServices, ActionListServicesLimit, ActionModuleServices, ActionService, ...
CREATE TABLE IF NOT EXISTS `service` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`title` varchar(250) NOT NULL DEFAULT '',
	`mid` int(11) NOT NULL DEFAULT 0,
	`isusing` tinyint(4) NOT NULL DEFAULT 1,
	`unit` INT NULL DEFAULT 0,
	`config` TEXT NULL DEFAULT '',
	`active_date_from` DATE NULL DEFAULT NULL,
	`active_date_to` DATE NULL DEFAULT NULL,
	PRIMARY KEY (`id`),
	KEY `mid` (`mid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: TariffGroupDao
CREATE TABLE IF NOT EXISTS `tariff_group` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	`tm` INT NULL DEFAULT 0,
	`df` INT NULL DEFAULT 0,
	`pos` INT NULL DEFAULT 0,
	`domain_id` INT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: TariffGroupDao
CREATE TABLE IF NOT EXISTS `tariff_group_tariff` (
	`tgid` INT NULL DEFAULT 0,
	`tpid` INT NULL DEFAULT 0,
	`date1` DATE NULL DEFAULT NULL,
	`date2` DATE NULL DEFAULT NULL,
	`comment` TEXT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: TariffLabelManager (tariff plan labels tree)
CREATE TABLE IF NOT EXISTS `tariff_label` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`parent_id` INT NULL DEFAULT 0,
	`title` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: TariffLabelManager, TariffPlanDao
CREATE TABLE IF NOT EXISTS `tariff_label_link` (
	`tariff_id` INT NULL DEFAULT 0,
	`label_id` INT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractTariffOptionDao, ConverterContractGroupsToLabelsByTariffOptions, SubscriptionTypeDao, TariffOptionDao
CREATE TABLE IF NOT EXISTS `tariff_option` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	`tariffIds` TEXT NULL DEFAULT '',
	`contractGroups` BIGINT NULL DEFAULT 0,
	`comment` TEXT NULL DEFAULT '',
	`description` TEXT NULL DEFAULT '',
	`dateFrom` DATE NULL DEFAULT NULL,
	`dateTo` DATE NULL DEFAULT NULL,
	`depends` VARCHAR(255) NULL DEFAULT '',
	`incompatible` VARCHAR(255) NULL DEFAULT '',
	`hideForCustomer` TINYINT(1) NULL DEFAULT 0,
	`hideActivationForCustomer` TINYINT(1) NULL DEFAULT 0,
	`contract_groups` BIGINT NULL DEFAULT 0,
	`contract_labels` TEXT NULL DEFAULT '',
	`hideForWebContractGroups` BIGINT NULL DEFAULT 0,
	`hide_for_web_contract_labels` TEXT NULL DEFAULT '',
	`tariff_ids` TEXT NULL DEFAULT '',
	`config` TEXT NULL DEFAULT '',
	`date1` DATE NULL DEFAULT NULL,
	`date2` DATE NULL DEFAULT NULL,
	`hideForWeb` TINYINT(1) NULL DEFAULT 0,
	`hideForWebContractGroupsMode` INT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: TariffOptionActivateModeDao
CREATE TABLE IF NOT EXISTS `tariff_option_activate_mode` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`option_id` INT NOT NULL,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`date1` DATE NULL,
	`date2` DATE NULL,
	`period_mode` INT NOT NULL DEFAULT 0,
	`period_col` INT NOT NULL DEFAULT 0,
	`activate_period` VARCHAR(255) NULL,
	`deactivation_mode` INT NOT NULL DEFAULT 0,
	`reactivation_mode` INT NOT NULL DEFAULT 0,
	`delete_mode` INT NOT NULL DEFAULT 0,
	`delete_charge_mode` INT NOT NULL DEFAULT 0,
	`charge_type_id` INT NOT NULL DEFAULT 0,
	`charge_summa` DECIMAL(15,5) NOT NULL DEFAULT 0,
	`pos` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id),
	KEY option_id (option_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionDeleteTariffPlan, ActionGetTariffContractGroups, ActionMtreeInfo, ActionTreesWithModuleList, ContractManager, ContractServiceImpl, ContractTariffEntryDao, ContractUtils, ...
CREATE TABLE IF NOT EXISTS `tariff_plan` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`tree_id` INT NULL DEFAULT 0,
	`title` VARCHAR(255) NULL DEFAULT '',
	`contract_label_ids` TEXT NULL DEFAULT '',
	`face` INT NULL DEFAULT 0,
	`pattern` TEXT NULL DEFAULT '',
	`actual` INT NULL DEFAULT 0,
	`lm` BIGINT NULL DEFAULT 0,
	`config` TEXT NULL DEFAULT '',
	`title_web` VARCHAR(255) NULL DEFAULT NULL,
	`comment` TEXT NULL DEFAULT '',
	`description` TEXT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: AbstractTariffTreeBuilder, ActionTariffTreeInfo, ActionTreesWithModuleList, TariffPlanDao, TariffTreeBuilder
CREATE TABLE IF NOT EXISTS `tariff_tree` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`parent_tree` INT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ContractTariffDao, TariffVarDao
CREATE TABLE IF NOT EXISTS `tariff_vars` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`up_id` INT NULL DEFAULT 0,
	`top_id` INT NULL DEFAULT 0,
	`title` VARCHAR(255) NULL DEFAULT '',
	`default_value` TEXT NULL DEFAULT '',
	`parent_default_value` TEXT NULL DEFAULT NULL,
	`tariff_id` INT NULL DEFAULT 0,
	`type` VARCHAR(255) NULL DEFAULT '',
	`module_id` INT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: TariffVarValueDao
CREATE TABLE IF NOT EXISTS `tariff_vars_value` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`tariff_var_id` INT NULL DEFAULT 0,
	`date_from` DATE NULL DEFAULT NULL,
	`date_to` DATE NULL DEFAULT NULL,
	`value` TEXT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: TimeTypeManger
CREATE TABLE IF NOT EXISTS `time_type` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`data` TEXT NOT NULL,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ZoneMapManager
CREATE TABLE IF NOT EXISTS `zone_map` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ====================================================================================================
-- Address directory
-- ====================================================================================================

-- used by: ActionAddressInfo, ActionBase, ActionGetArea, AddressManager, AddressSynchronizer, AddressUtils, AreaDao, ContractObjectServiceImpl, DirectoryServiceImpl, HouseDao, ParameterDao
CREATE TABLE IF NOT EXISTS `address_area` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	`cityid` INT NULL DEFAULT 0,
	`title_prefix` VARCHAR(255) NULL DEFAULT '',
	`title_suffix` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionAddressInfo, ActionBase, ActionFindContract, ActionGetStreetsBySubstring, ActionOpenContract, AddressManager, AddressSynchronizer, AddressUtils, AreaDao, CityDao, ...
CREATE TABLE IF NOT EXISTS `address_city` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	`pos` INT NULL DEFAULT 0,
	`title_prefix` VARCHAR(255) NULL DEFAULT '',
	`title_suffix` VARCHAR(255) NULL DEFAULT '',
	`country_id` INT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: AddressSynchronizer, ParameterDao
CREATE TABLE IF NOT EXISTS `address_config` (
	`table_id` VARCHAR(255) NULL DEFAULT '',
	`record_id` INT NULL DEFAULT 0,
	`key` VARCHAR(255) NULL DEFAULT '',
	`value` TEXT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionAddressInfo, AddressManager, AddressSynchronizer, AreaDao, CityDao, ContractObjectServiceImpl, ConvertUtil, CountryDao, HouseDao, QuarterDao, StreetDao
CREATE TABLE IF NOT EXISTS `address_country` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionAddressInfo, ActionCheckHouse, ActionFilterHouse, ActionFindContract, ActionGetAddressDirectory, ActionGetArea, ActionUpdateAddressHouse, AddressManager, AddressParamCache, ...
CREATE TABLE IF NOT EXISTS `address_house` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`house` INT NULL DEFAULT 0,
	`frac` VARCHAR(255) NULL DEFAULT '',
	`areaid` INT NULL DEFAULT 0,
	`streetid` INT NULL DEFAULT 0,
	`quarterid` INT NULL DEFAULT 0,
	`cityid` INT NULL DEFAULT 0,
	`comment` TEXT NULL DEFAULT '',
	`amount` INT NULL DEFAULT 0,
	`pod_diapazon` VARCHAR(255) NULL DEFAULT '',
	`box_index` VARCHAR(255) NULL DEFAULT '',
	`dt` DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: HouseCoordinatesDao
CREATE TABLE IF NOT EXISTS `address_house_coordinates` (
	`house_id` int(11) NOT NULL,
	`latitude` double NOT NULL,
	`longitude` double NOT NULL,
	PRIMARY KEY (`house_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionAddressInfo, ActionBase, ActionGetArea, AddressManager, AddressSynchronizer, AddressUtils, ContractObjectServiceImpl, DirectoryServiceImpl, HouseDao, ParameterDao, QuarterDao
CREATE TABLE IF NOT EXISTS `address_quarter` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	`cityid` INT NULL DEFAULT 0,
	`title_prefix` VARCHAR(255) NULL DEFAULT '',
	`title_suffix` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionAddressInfo, ActionBase, ActionCheckHouse, ActionFilterHouse, ActionFindContract, ActionGetStreetsByCity, ActionGetStreetsBySubstring, ActionOpenContract, AddressManager, ...
CREATE TABLE IF NOT EXISTS `address_street` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	`cityid` INT NULL DEFAULT 0,
	`p_index` VARCHAR(255) NULL DEFAULT '',
	`title_prefix` VARCHAR(255) NULL DEFAULT '',
	`title_suffix` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ====================================================================================================
-- Directories, mail, printable forms
-- ====================================================================================================

-- used by: MailConfigDao
CREATE TABLE IF NOT EXISTS `mail_config` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`component_id` VARCHAR(255) NULL DEFAULT '',
	`module_id` INT NULL DEFAULT 0,
	`key` VARCHAR(255) NULL DEFAULT '',
	`subject_mode` VARCHAR(255) NULL DEFAULT '',
	`subject_custom` VARCHAR(255) NULL DEFAULT '',
	`pattern_mode` VARCHAR(255) NULL DEFAULT '',
	`pattern_custom` TEXT NULL DEFAULT '',
	`handler_mode` VARCHAR(255) NULL DEFAULT '',
	`handler_custom` VARCHAR(255) NULL DEFAULT '',
	`handler_params` TEXT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionGetEmailTemp, ActionGetEmailTree
CREATE TABLE IF NOT EXISTS `mail_list` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	`flag` INT NULL DEFAULT 0,
	`type` VARCHAR(255) NULL DEFAULT '',
	`up` INT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionGetEmailTemp, ActionUpdateMailTemp
CREATE TABLE IF NOT EXISTS `mail_list_message` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`subject` VARCHAR(255) NULL DEFAULT '',
	`text` TEXT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionGetEmailTemp, ActionUpdateMailTemp
CREATE TABLE IF NOT EXISTS `mail_temp` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`eid` INT NULL DEFAULT 0,
	`dt` DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: XslPatternDao
CREATE TABLE IF NOT EXISTS `xsl_pattern` (
	`name` varchar(255) NOT NULL,
	`update_time` bigint(20) NOT NULL DEFAULT 0,
	`data` mediumtext,
	`id` INT NULL DEFAULT 0,
	PRIMARY KEY (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ====================================================================================================
-- Inventory, entities, products, subscriptions (OSS)
-- ====================================================================================================

-- used by: AbstractEntityDao, ProductSpecDao, ServiceSpecDao
CREATE TABLE IF NOT EXISTS `entity` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`entitySpecId` int(11) NOT NULL DEFAULT 0,
	`title` varchar(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by the DAOs of area(s): oss
CREATE TABLE IF NOT EXISTS `entity_attr_multilist` (
	`entityId` int(11) NOT NULL,
	`entitySpecAttrId` int(11) NOT NULL,
	`val` varchar(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`entityId`,`entitySpecAttrId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by the DAOs of area(s): oss
CREATE TABLE IF NOT EXISTS `entity_attr_multilist_item` (
	`entityId` int(11) NOT NULL,
	`entitySpecAttrId` int(11) NOT NULL,
	`val` int(11) NOT NULL,
	KEY `entity` (`entityId`,`entitySpecAttrId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by the DAOs of area(s): oss
CREATE TABLE IF NOT EXISTS `entity_attr_phone` (
	`entityId` int(11) NOT NULL,
	`entitySpecAttrId` int(11) NOT NULL,
	`value` varchar(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`entityId`,`entitySpecAttrId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by the DAOs of area(s): oss
CREATE TABLE IF NOT EXISTS `entity_attr_phone_item` (
	`entityId` int(11) NOT NULL,
	`entitySpecAttrId` int(11) NOT NULL,
	`n` int(11) NOT NULL DEFAULT 0,
	`phone` varchar(50) NOT NULL DEFAULT '',
	`format` varchar(50) DEFAULT NULL,
	`comment` varchar(255) DEFAULT NULL,
	KEY `entity` (`entityId`,`entitySpecAttrId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: EntitySpecDao
CREATE TABLE IF NOT EXISTS `entity_spec` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`title` varchar(255) NOT NULL DEFAULT '',
	`entitySpecTypeId` int(11) NOT NULL DEFAULT 0,
	`entityTitleMacros` varchar(255) DEFAULT NULL,
	`comment` text,
	`hidden` tinyint(1) NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: EntitySpecAttrDao
CREATE TABLE IF NOT EXISTS `entity_spec_attr` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`title` varchar(255) NOT NULL DEFAULT '',
	`type` int(11) NOT NULL DEFAULT 0,
	`comment` text,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: EntitySpecAttrDao
CREATE TABLE IF NOT EXISTS `entity_spec_attr_link` (
	`entitySpecId` int(11) NOT NULL,
	`entitySpecAttrId` int(11) NOT NULL,
	`pos` int(11) NOT NULL DEFAULT 0,
	PRIMARY KEY (`entitySpecId`,`entitySpecAttrId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: EntitySpecAttrListItemDao
CREATE TABLE IF NOT EXISTS `entity_spec_attr_list` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`entitySpecAttrId` int(11) NOT NULL DEFAULT 0,
	`title` varchar(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `entitySpecAttrId` (`entitySpecAttrId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: DevicePortDao
CREATE TABLE IF NOT EXISTS `inv_device_port` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`deviceId` INT NULL DEFAULT 0,
	`port` INT NULL DEFAULT 0,
	`comment` TEXT NULL DEFAULT '',
	`title` VARCHAR(255) NULL DEFAULT '',
	`status` INT NULL DEFAULT 0,
	`ipCategoryId` INT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: DeviceInterfaceIndexDao
CREATE TABLE IF NOT EXISTS `inv_device_port_index` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`deviceId` int(11) NOT NULL,
	`port` int(11) NOT NULL,
	`index` int(11) NOT NULL DEFAULT 0,
	`timeFrom` datetime DEFAULT NULL,
	`timeTo` datetime DEFAULT NULL,
	PRIMARY KEY (`id`),
	KEY `device` (`deviceId`,`port`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: IpResourceSubscriptionRealDao
CREATE TABLE IF NOT EXISTS `inv_ip_resource_subscription_real` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`dateTo` DATE NULL DEFAULT NULL,
	`addressFrom` LONGBLOB NULL DEFAULT NULL,
	`addressTo` LONGBLOB NULL DEFAULT NULL,
	`subscriberId` INT NULL DEFAULT 0,
	`dateFrom` DATE NULL DEFAULT NULL,
	`subscriberTitle` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: PhoneResourceSubscriptionDao
CREATE TABLE IF NOT EXISTS `inv_phone_resource_subscription` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`phoneResId` INT NULL DEFAULT 0,
	`phone` BIGINT NULL DEFAULT 0,
	`dateFrom` DATE NULL DEFAULT NULL,
	`dateTo` DATE NULL DEFAULT NULL,
	`subscriberId` INT NULL DEFAULT 0,
	`subscriberTitle` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ProductDao
CREATE TABLE IF NOT EXISTS `inv_product` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`contractId` int(11) NOT NULL,
	`accountId` int(11) NOT NULL DEFAULT 0,
	`productSpecId` int(11) NOT NULL,
	`activationModeId` int(11) NOT NULL DEFAULT 0,
	`timeFrom` datetime DEFAULT NULL,
	`timeTo` datetime DEFAULT NULL,
	`activationTime` datetime DEFAULT NULL,
	`activationPrice` decimal(15,2) DEFAULT NULL,
	`deactivationTime` datetime DEFAULT NULL,
	`userId` int(11) NOT NULL DEFAULT 0,
	`deviceProductId` varchar(255) DEFAULT NULL,
	`deviceState` smallint(6) NOT NULL DEFAULT 0,
	`comment` varchar(255) NOT NULL DEFAULT '',
	`description` text,
	PRIMARY KEY (`id`),
	KEY `contractId` (`contractId`),
	KEY `productSpecId` (`productSpecId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ProductPeriodDao
CREATE TABLE IF NOT EXISTS `inv_product_period` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`contractId` int(11) NOT NULL,
	`accountId` int(11) NOT NULL DEFAULT 0,
	`productSpecId` int(11) NOT NULL,
	`productId` int(11) NOT NULL,
	`activationTime` datetime DEFAULT NULL,
	`timeFrom` datetime DEFAULT NULL,
	`timeTo` datetime DEFAULT NULL,
	`prolongationTime` datetime DEFAULT NULL,
	`flags` int(11) NOT NULL DEFAULT 0,
	`version` int(11) NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `contractId` (`contractId`),
	KEY `productId` (`productId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ConverterTVProductsContractGroupsToLabels, ProductDao, ProductPeriodDao, ProductSpecDao
CREATE TABLE IF NOT EXISTS `inv_product_spec` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`entityId` int(11) NOT NULL DEFAULT 0,
	`moduleId` int(11) NOT NULL DEFAULT 0,
	`parentId` int(11) NOT NULL DEFAULT 0,
	`periodic` tinyint(1) NOT NULL DEFAULT 0,
	`title` varchar(255) NOT NULL DEFAULT '',
	`identifier` varchar(255) NOT NULL DEFAULT '',
	`tariffIds` text,
	`contractLabels` text,
	`comment` text,
	`description` text,
	`dateFrom` date DEFAULT NULL,
	`dateTo` date DEFAULT NULL,
	`depends` text,
	`incompatible` text,
	`hideForCustomer` tinyint(1) NOT NULL DEFAULT 0,
	`hideForContractLabels` text,
	`hideForContractGroupsMode` int(11) NOT NULL DEFAULT 0,
	`activationByCustomer` tinyint(1) NOT NULL DEFAULT 0,
	`deactivationByCustomer` tinyint(1) NOT NULL DEFAULT 0,
	`notRealtime` tinyint(1) NOT NULL DEFAULT 0,
	`priority` int(11) NOT NULL DEFAULT 0,
	`sort` int(11) NOT NULL DEFAULT 0,
	`data` mediumtext,
	`contractGroups` BIGINT NULL DEFAULT 0,
	`hideForContractGroups` BIGINT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `parentId` (`parentId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ProductSpecActivationModeDao
CREATE TABLE IF NOT EXISTS `inv_product_spec_activation_mode` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`moduleId` int(11) NOT NULL DEFAULT 0,
	`title` varchar(255) NOT NULL DEFAULT '',
	`dateFrom` date DEFAULT NULL,
	`dateTo` date DEFAULT NULL,
	`periodMode` int(11) NOT NULL DEFAULT 0,
	`periodAmount` int(11) NOT NULL DEFAULT 0,
	`deactivationMode` int(11) NOT NULL DEFAULT 0,
	`reactivationMode` int(11) NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ProductSpecActivationModeDao
CREATE TABLE IF NOT EXISTS `inv_product_spec_activation_mode_link` (
	`productSpecId` int(11) NOT NULL,
	`activationModeId` int(11) NOT NULL,
	`pos` int(11) NOT NULL DEFAULT 0,
	`dateFrom` date DEFAULT NULL,
	`dateTo` date DEFAULT NULL,
	KEY `productSpecId` (`productSpecId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ProductSpecServiceLinkDao
CREATE TABLE IF NOT EXISTS `inv_product_spec_service_link` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`productSpecId` int(11) NOT NULL,
	`serviceSpecId` int(11) NOT NULL,
	`dateFrom` date DEFAULT NULL,
	`dateTo` date DEFAULT NULL,
	`comment` varchar(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY `productSpecId` (`productSpecId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ServiceDao
CREATE TABLE IF NOT EXISTS `inv_service` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`contractId` int(11) NOT NULL,
	`accountId` int(11) NOT NULL DEFAULT 0,
	`productId` int(11) NOT NULL DEFAULT 0,
	`serviceSpecId` int(11) NOT NULL,
	`timeFrom` datetime DEFAULT NULL,
	`timeTo` datetime DEFAULT NULL,
	`deviceState` smallint(6) NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `contractId` (`contractId`),
	KEY `productId` (`productId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ServiceDao, ServiceSpecDao
CREATE TABLE IF NOT EXISTS `inv_service_spec` (
	`id` int(11) NOT NULL AUTO_INCREMENT,
	`entityId` int(11) NOT NULL DEFAULT 0,
	`moduleId` int(11) NOT NULL DEFAULT 0,
	`parentId` int(11) NOT NULL DEFAULT 0,
	`title` varchar(255) NOT NULL DEFAULT '',
	`identifier` varchar(255) NOT NULL DEFAULT '',
	`comment` text,
	`dateFrom` date DEFAULT NULL,
	`dateTo` date DEFAULT NULL,
	PRIMARY KEY (`id`),
	KEY `parentId` (`parentId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: SubscriptionDao
CREATE TABLE IF NOT EXISTS `inv_subscription` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`contractId` INT NULL DEFAULT 0,
	`servId` INT NULL DEFAULT 0,
	`typeId` INT NULL DEFAULT 0,
	`subscribeMode` INT NULL DEFAULT 0,
	`timeFrom` DATETIME NULL DEFAULT NULL,
	`timeTo` DATETIME NULL DEFAULT NULL,
	`subscriptionTime` DATETIME NULL DEFAULT NULL,
	`unsubscriptionTime` DATETIME NULL DEFAULT NULL,
	`userId` INT NULL DEFAULT 0,
	`subscriptionModeId` INT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: SubscriptionModeDao
CREATE TABLE IF NOT EXISTS `inv_subscription_mode` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	`typeId` INT NULL DEFAULT 0,
	`dateFrom` DATE NULL DEFAULT NULL,
	`dateTo` DATE NULL DEFAULT NULL,
	`periodMode` INT NULL DEFAULT 0,
	`periodValue` INT NULL DEFAULT 0,
	`unsubscribeMode` INT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: SubscriptionDao
CREATE TABLE IF NOT EXISTS `inv_subscription_type` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: VlanResourceSubscriptionDao
CREATE TABLE IF NOT EXISTS `inv_vlan_resource_subscription` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`vlanResId` INT NULL DEFAULT 0,
	`vlan` INT NULL DEFAULT 0,
	`dateFrom` DATE NULL DEFAULT NULL,
	`dateTo` DATE NULL DEFAULT NULL,
	`subscriberType` SMALLINT NULL DEFAULT 0,
	`subscriberId` INT NULL DEFAULT 0,
	`subscriberTitle` VARCHAR(255) NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ====================================================================================================
-- Dial-up module directory, logins log, other
-- ====================================================================================================

-- used by: DispatchDao
CREATE TABLE IF NOT EXISTS `dispatch` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: DispatchDao
CREATE TABLE IF NOT EXISTS `dispatch_condition` (
	`dispatch_id` INT NOT NULL,
	`pos` INT NOT NULL DEFAULT 0,
	`type` VARCHAR(64) NOT NULL,
	`data` TEXT,
	KEY dispatch_id (dispatch_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionChangeLoginPassword, ActionPasswordLog, CardCallUtils, LoginManager
CREATE TABLE IF NOT EXISTS `log_login_pswd` (
	`dt` DATETIME NULL,
	`uid` INT NOT NULL DEFAULT 0,
	`mid` INT NOT NULL DEFAULT 0,
	`lid` INT NOT NULL DEFAULT 0,
	KEY mid_lid (mid, lid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionBase
CREATE TABLE IF NOT EXISTS `nas` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`identifier` VARCHAR(255) NULL DEFAULT '',
	`mid` INT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionGetNasServices
CREATE TABLE IF NOT EXISTS `nas_service_link` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`param1` VARCHAR(255) NULL DEFAULT '',
	`param2` VARCHAR(255) NULL DEFAULT '',
	`nas_id` INT NULL DEFAULT 0,
	`sid` INT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: MQEventDao
CREATE TABLE IF NOT EXISTS `publish_event` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`data` TEXT,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: MQServerDao
CREATE TABLE IF NOT EXISTS `publish_event_server` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`data` TEXT,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;


-- ====================================================================================================
-- Dial-up (call) module, installed as module id 1 (rows in data.sql `module`/`installed_modules`):
-- its per-module tables "<name>_1", columns as its SQL and ResultSet getters use them
-- ====================================================================================================

-- used by: ActionBase (call), ActionNASList, ActionNasInfo, ActionUpdateNasInfo, NasManager
CREATE TABLE IF NOT EXISTS `nas_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`identifier` VARCHAR(255) NOT NULL DEFAULT '',
	`secret` VARCHAR(255) NOT NULL DEFAULT '',
	`ipaddr` BIGINT NOT NULL DEFAULT 0,
	`type` INT NOT NULL DEFAULT 0,
	`date1` DATE NULL,
	`date2` DATE NULL,
	`comment` TEXT NULL,
	`config_id` INT NOT NULL DEFAULT 0,
	`common_config_id` VARCHAR(255) NOT NULL DEFAULT '',
	`vendor` INT NOT NULL DEFAULT 0,
	`script` TEXT NULL,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionGetNasConfig, ActionUpdateNasConfig, ActionDeleteNasConfig, ActionNasInfo, NasManager
CREATE TABLE IF NOT EXISTS `nas_config_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`nas_id` INT NOT NULL DEFAULT 0,
	`dt` DATETIME NULL,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`uid` INT NOT NULL DEFAULT 0,
	`config` LONGTEXT NULL,
	PRIMARY KEY (`id`),
	KEY nas_id (`nas_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: LoginManager, Module (call), ModuleAuthImpl, ActionRadiusInfo, ActionFreeLogins, CardCallUtils, ...
CREATE TABLE IF NOT EXISTS `user_login_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NOT NULL DEFAULT 0,
	`login` BIGINT NOT NULL DEFAULT 0,
	`pswd` VARCHAR(255) NOT NULL DEFAULT '',
	`date1` DATE NULL,
	`date2` DATE NULL,
	`comment` TEXT NULL,
	`session` INT NOT NULL DEFAULT 0,
	`object_id` INT NOT NULL DEFAULT 0,
	`status` INT NOT NULL DEFAULT 0,
	`rp_mode` INT NOT NULL DEFAULT 0,
	`realm_group` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY cid (`cid`),
	KEY login (`login`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: LoginManager (INSERT ... VALUES (login_id, alias)), ModuleAuthImpl, ActionFindContractLoginAlias
CREATE TABLE IF NOT EXISTS `user_alias_1` (
	`login_id` INT NOT NULL,
	`login_alias` VARCHAR(255) NOT NULL,
	KEY login_id (`login_id`),
	KEY login_alias (`login_alias`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionRadiusInfo, ActionUpdateRadiusInfo, LoginManager (id is the login id)
CREATE TABLE IF NOT EXISTS `radius_pair_1` (
	`id` INT NOT NULL,
	`pair_name` VARCHAR(255) NOT NULL DEFAULT '',
	`pair_value` TEXT NULL,
	`pair_realm` VARCHAR(255) NOT NULL DEFAULT '',
	KEY id (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionRadiusInfo, ActionUpdateRadiusInfo, LoginManager
CREATE TABLE IF NOT EXISTS `radius_pair_set_1` (
	`id` INT NOT NULL,
	`set_id` INT NOT NULL DEFAULT 0,
	`realm` VARCHAR(255) NOT NULL DEFAULT '',
	KEY id (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionRadiusInfo (ip read with getLong), LoginManager, ActionIPAddress / ActionIPAddressUpdate (SPP_IPAddress)
CREATE TABLE IF NOT EXISTS `radius_pair_ip_1` (
	`id` INT NOT NULL,
	`ip` BIGINT NOT NULL DEFAULT 0,
	`realm` VARCHAR(255) NOT NULL DEFAULT '',
	`date1` DATE NULL,
	`date2` DATE NULL,
	KEY id (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionListServicesLimit, ActionUpdateLimitService, ActionDeleteLimit
CREATE TABLE IF NOT EXISTS `user_login_limit_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`lid` INT NOT NULL DEFAULT 0,
	`sid` INT NOT NULL DEFAULT 0,
	`type_con` INT NOT NULL DEFAULT 0,
	`param1` VARCHAR(255) NULL,
	`param2` VARCHAR(255) NULL,
	`date1` DATE NULL,
	`date2` DATE NULL,
	`comment` TEXT NULL,
	`num` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY lid (`lid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: ActionBase.insertLimitCondition (INSERT ... VALUES (llid, hh, dw, dm, mm)), ActionListServicesLimit, ActionDeleteLimit
CREATE TABLE IF NOT EXISTS `user_login_condition_1` (
	`llid` INT NOT NULL,
	`hh` INT NOT NULL DEFAULT 0,
	`dw` INT NOT NULL DEFAULT 0,
	`dm` INT NOT NULL DEFAULT 0,
	`mm` INT NOT NULL DEFAULT 0,
	KEY llid (`llid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Session log, a table per month "log_session_1_<yyyyMM>" (ServerUtils.getModuleMonthTableName; nothing in
-- the code creates it): used by ReportUtils (call; contract card report, LoginSessions, LoginsAmount),
-- ActionLoginDirect, ActionGetLogAndError, ItemZoneCostCache, ItemZoneTrafficCache and the load reports
-- Report1..Report6. Made here for the month the schema is loaded in; another month:
-- CREATE TABLE log_session_1_<yyyyMM> LIKE log_session_1_<this month>.
SET @log_session = CONCAT( 'CREATE TABLE IF NOT EXISTS `log_session_1_', DATE_FORMAT( NOW(), '%Y%m' ), '` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`lid` INT NOT NULL DEFAULT 0,
	`nas_id` INT NOT NULL DEFAULT 0,
	`session_start` DATETIME NULL,
	`session_time` INT NOT NULL DEFAULT 0,
	`round_session_time` INT NOT NULL DEFAULT 0,
	`session_cost` DECIMAL(15,5) NOT NULL DEFAULT 0,
	`fake_cost` DECIMAL(15,5) NOT NULL DEFAULT 0,
	`input_octets` BIGINT NOT NULL DEFAULT 0,
	`output_octets` BIGINT NOT NULL DEFAULT 0,
	`from_number` VARCHAR(255) NOT NULL DEFAULT '''',
	`to_number` VARCHAR(255) NOT NULL DEFAULT '''',
	`status` INT NOT NULL DEFAULT 0,
	`zone` INT NOT NULL DEFAULT 0,
	`type` INT NOT NULL DEFAULT 0,
	`dest_code` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY lid (`lid`),
	KEY session_start (`session_start`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4' );
PREPARE log_session FROM @log_session;
EXECUTE log_session;
DEALLOCATE PREPARE log_session;


-- ====================================================================================================
-- Telephony tariffing (zones, geographic codes, zone/cost/range maps) of module id 1; the tables are
-- "[prefix]<name>_<mid>" (TableManager: prefix "phone_" only for a module named "phone"). tariff_zone_1,
-- geographic_code_1 and zone_map_1 are made by TableManager.createZoneTables() when the zone screens'
-- actions (tariff.voice ActionBase) first touch the module; zone_map_item_1 is here because
-- ZoneMapItemManager also writes the level columns that createZoneTables() does not make.
-- ====================================================================================================

-- used by: ZoneMapItemManager, GeographicCodeManager (voice), ZoneDestFinder
CREATE TABLE IF NOT EXISTS `zone_map_item_1` (
	`map_id` INT NOT NULL,
	`code` VARCHAR(20) NOT NULL,
	`zone_id` INT NOT NULL DEFAULT 0,
	`start_level` TINYINT NOT NULL DEFAULT 0,
	`end_level` TINYINT NOT NULL DEFAULT 0,
	UNIQUE KEY map_code (`map_id`, `code`),
	KEY zone_id (`zone_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- call directions; used by: GeographicCodeManager (kernel.base.phone and voice), CostMapManager
CREATE TABLE IF NOT EXISTS `dest_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: CostMapManager
CREATE TABLE IF NOT EXISTS `cost_map_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: CostMapManager (one row per code of a map: update, else insert)
CREATE TABLE IF NOT EXISTS `cost_map_item_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`map_id` INT NOT NULL,
	`code` VARCHAR(20) NOT NULL,
	`cost` DECIMAL(15,5) NULL,
	`title` VARCHAR(255) NULL,
	`comment` VARCHAR(255) NULL,
	PRIMARY KEY (`id`),
	UNIQUE KEY map_code (`map_id`, `code`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: RangeMapDao
CREATE TABLE IF NOT EXISTS `range_map_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: RangeMapDao
CREATE TABLE IF NOT EXISTS `range_map_item_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`mapId` INT NOT NULL,
	`rangeFrom` VARCHAR(50) NOT NULL DEFAULT '',
	`rangeTo` VARCHAR(50) NOT NULL DEFAULT '',
	`dateFrom` DATE NULL,
	`dateTo` DATE NULL,
	`title` VARCHAR(255) NULL,
	`comment` VARCHAR(255) NULL,
	PRIMARY KEY (`id`),
	KEY mapId (`mapId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ====================================================================================================
-- IP and number resources, inventory resources (VLAN, IP, phone, device ports) of module 1
-- ====================================================================================================
-- Per-module tables "<name>_<mid>" for the dial-up module (mid 1): the admin resource screens
-- (seltevo.billing.module.admin.resource, module "admin.resource") and the inventory resource services
-- (ru.seltevo.oss.systems.inventory.resource) pass the id of the module whose tab opens them.

-- used by: IPResourceCategoryManager (ResourceCategoryManager)
CREATE TABLE IF NOT EXISTS `ip_resource_category_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`parent_id` INT NOT NULL DEFAULT 0,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`comment` TEXT NULL,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: IPResourceManager (ResourceManager); ip1, ip2: addresses as numbers
CREATE TABLE IF NOT EXISTS `ip_resource_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`date1` DATE NULL DEFAULT NULL,
	`date2` DATE NULL DEFAULT NULL,
	`category_id` INT NOT NULL DEFAULT 0,
	`ip1` BIGINT NOT NULL DEFAULT 0,
	`ip2` BIGINT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY category_id (`category_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: IPResourceUseManager (ResourceUseManager)
CREATE TABLE IF NOT EXISTS `ip_resource_use_1` (
	`resource_id` INT NOT NULL DEFAULT 0,
	`cid` INT NOT NULL DEFAULT 0,
	`ip1` BIGINT NOT NULL DEFAULT 0,
	`ip2` BIGINT NOT NULL DEFAULT 0,
	`date1` DATE NULL DEFAULT NULL,
	`date2` DATE NULL DEFAULT NULL,
	KEY resource_id (`resource_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: NumberResourceCategoryManager
CREATE TABLE IF NOT EXISTS `number_resource_category_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`parent_id` INT NOT NULL DEFAULT 0,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`comment` TEXT NULL,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: NumberResourceManager
CREATE TABLE IF NOT EXISTS `number_resource_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`date1` DATE NULL DEFAULT NULL,
	`date2` DATE NULL DEFAULT NULL,
	`category_id` INT NOT NULL DEFAULT 0,
	`number` VARCHAR(50) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY number (`number`),
	KEY category_id (`category_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: NumberResourceManager, NumberResourceUseManager (NumberResourceService reserves)
CREATE TABLE IF NOT EXISTS `number_resource_use_1` (
	`resource_id` INT NOT NULL DEFAULT 0,
	`cid` INT NOT NULL DEFAULT 0,
	`date1` DATE NULL DEFAULT NULL,
	`date2` DATE NULL DEFAULT NULL,
	`date_reserve` DATE NULL DEFAULT NULL,
	`comment` TEXT NULL,
	`reserve_user_id` INT NOT NULL DEFAULT 0,
	KEY resource_id (`resource_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: VlanCategoryDao
CREATE TABLE IF NOT EXISTS `inv_vlan_category_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`parentId` INT NOT NULL DEFAULT 0,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: VlanResourceDao
CREATE TABLE IF NOT EXISTS `inv_vlan_resource_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`categoryId` INT NOT NULL DEFAULT 0,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`vlanFrom` INT NOT NULL DEFAULT 0,
	`vlanTo` INT NOT NULL DEFAULT 0,
	`dateFrom` DATE NULL DEFAULT NULL,
	`dateTo` DATE NULL DEFAULT NULL,
	`comment` TEXT NULL,
	PRIMARY KEY (`id`),
	KEY categoryId (`categoryId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: VlanResourceSubscriptionDao
CREATE TABLE IF NOT EXISTS `inv_vlan_resource_subscription_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`vlanResId` INT NOT NULL DEFAULT 0,
	`vlan` INT NOT NULL DEFAULT 0,
	`dateFrom` DATE NULL DEFAULT NULL,
	`dateTo` DATE NULL DEFAULT NULL,
	`subscriberType` SMALLINT NOT NULL DEFAULT 0,
	`subscriberId` INT NOT NULL DEFAULT 0,
	`subscriberTitle` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY vlanResId (`vlanResId`),
	KEY subscriberId (`subscriberId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: IpCategoryDao
CREATE TABLE IF NOT EXISTS `inv_ip_category_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`parentId` INT NOT NULL DEFAULT 0,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`comment` TEXT NULL,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: IpResourceDao, IpResourceSubscriptionDao; addresses as bytes (4 for IPv4, 16 for IPv6);
-- flags: bit 0 reserve start, bit 1 reserve end
CREATE TABLE IF NOT EXISTS `inv_ip_resource_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`categoryId` INT NOT NULL DEFAULT 0,
	`addressFrom` VARBINARY(16) NOT NULL DEFAULT '',
	`addressTo` VARBINARY(16) NOT NULL DEFAULT '',
	`prefixLength` SMALLINT NOT NULL DEFAULT 0,
	`dateFrom` DATE NULL DEFAULT NULL,
	`dateTo` DATE NULL DEFAULT NULL,
	`router` VARCHAR(255) NOT NULL DEFAULT '',
	`subnetMask` VARCHAR(255) NOT NULL DEFAULT '',
	`dns` VARCHAR(255) NOT NULL DEFAULT '',
	`config` TEXT NULL,
	`comment` TEXT NULL,
	`dynamic` TINYINT NOT NULL DEFAULT 0,
	`flags` TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY categoryId (`categoryId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: IpResourceSubscriptionDao
CREATE TABLE IF NOT EXISTS `inv_ip_resource_subscription_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`ipResourceId` INT NOT NULL DEFAULT 0,
	`addressFrom` VARBINARY(16) NOT NULL DEFAULT '',
	`addressTo` VARBINARY(16) NOT NULL DEFAULT '',
	`dateFrom` DATE NULL DEFAULT NULL,
	`dateTo` DATE NULL DEFAULT NULL,
	`subscriberId` INT NOT NULL DEFAULT 0,
	`subscriberTitle` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY ipResourceId (`ipResourceId`),
	KEY subscriberId (`subscriberId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: IpResourceSubscriptionRealDao
CREATE TABLE IF NOT EXISTS `inv_ip_resource_subscription_real_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`addressFrom` VARBINARY(16) NOT NULL DEFAULT '',
	`addressTo` VARBINARY(16) NOT NULL DEFAULT '',
	`dateFrom` DATE NULL DEFAULT NULL,
	`dateTo` DATE NULL DEFAULT NULL,
	`subscriberId` INT NOT NULL DEFAULT 0,
	`subscriberTitle` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY subscriberId (`subscriberId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: PhoneCategoryDao (parentId NULL: a top-level category)
CREATE TABLE IF NOT EXISTS `inv_phone_category_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`parentId` INT NULL DEFAULT NULL,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: PhoneResourceDao
CREATE TABLE IF NOT EXISTS `inv_phone_resource_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`categoryId` INT NOT NULL DEFAULT 0,
	`phoneFrom` BIGINT NOT NULL DEFAULT 0,
	`phoneTo` BIGINT NOT NULL DEFAULT 0,
	`dateFrom` DATE NULL DEFAULT NULL,
	`dateTo` DATE NULL DEFAULT NULL,
	`comment` TEXT NULL,
	PRIMARY KEY (`id`),
	KEY categoryId (`categoryId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: PhoneResourceSubscriptionDao
CREATE TABLE IF NOT EXISTS `inv_phone_resource_subscription_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`phoneResId` INT NOT NULL DEFAULT 0,
	`phone` BIGINT NOT NULL DEFAULT 0,
	`dateFrom` DATE NULL DEFAULT NULL,
	`dateTo` DATE NULL DEFAULT NULL,
	`subscriberId` INT NOT NULL DEFAULT 0,
	`subscriberTitle` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY phoneResId (`phoneResId`),
	KEY subscriberId (`subscriberId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: DevicePortDao (status 0: reserved)
CREATE TABLE IF NOT EXISTS `inv_device_port_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`deviceId` INT NOT NULL DEFAULT 0,
	`port` INT NOT NULL DEFAULT 0,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`status` INT NOT NULL DEFAULT 0,
	`ipCategoryId` INT NOT NULL DEFAULT 0,
	`comment` TEXT NULL,
	PRIMARY KEY (`id`),
	KEY device (`deviceId`, `port`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: DeviceInterfaceIndexDao
CREATE TABLE IF NOT EXISTS `inv_device_port_index_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`deviceId` INT NOT NULL,
	`port` INT NOT NULL,
	`index` INT NOT NULL DEFAULT 0,
	`timeFrom` DATETIME NULL DEFAULT NULL,
	`timeTo` DATETIME NULL DEFAULT NULL,
	PRIMARY KEY (`id`),
	KEY device (`deviceId`, `port`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- used by: DevicePortSubscriptionDao, DevicePortDao
CREATE TABLE IF NOT EXISTS `inv_device_port_subscription_1` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`deviceId` INT NOT NULL DEFAULT 0,
	`port` INT NOT NULL DEFAULT 0,
	`dateFrom` DATE NULL DEFAULT NULL,
	`dateTo` DATE NULL DEFAULT NULL,
	`subscriberId` INT NOT NULL DEFAULT 0,
	`subscriberTitle` VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`),
	KEY device (`deviceId`, `port`),
	KEY subscriberId (`subscriberId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ====================================================================================================
-- web cabinet (subscriber cabinet pages)
-- ====================================================================================================
-- used by: ContractNotificationDao (the cabinet's notifications page, unread count in WebExecuter)
CREATE TABLE IF NOT EXISTS `contract_notification` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`cid` INT NOT NULL DEFAULT 0,
	`dt` DATETIME NULL DEFAULT NULL,
	`title` VARCHAR(255) NOT NULL DEFAULT '',
	`text` TEXT NULL,
	`is_read` TINYINT(1) NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY cid (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
