/*
 * Implements RADIUS access-request authentication for a module. It finds a login by user name, or,
 * when a card module is configured, by a numeric card code; an active card can create a contract
 * from the card's pattern. The login status, password, contract status, balance and the subclass's
 * authorization are then checked in turn. Each step runs only if every earlier step passed, and
 * the first failing step's numeric code is the result. Any non-zero code is written to a monthly
 * error table and set as the reply message. Accept and reject responses also raise an
 * authentication event.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractServiceManager;
import seltevo.billing.server.tariff.TariffTreesCache;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractCreatedEvent;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.bgbilling.modules.card.server.bean.Card;
import ru.seltevo.bgbilling.modules.card.server.bean.CardManager;
import ru.seltevo.bgbilling.modules.card.server.bean.CardSeriesManager;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

public abstract class AbstractRadiusProcessor<C extends NasConnection<?>, N extends Nas<C, ?, ?>, P> extends RadiusProcessor<C, N, P> {

    /**
     * Read once at construction from the module setup "check.service", falling back to the global
     * value and then to 0. For example, no module value with a global value of 1 turns checking
     * on.
     */
    private final boolean checkService;

    /**
     * Set at construction; addCommonStatusData reports uptime from this moment.
     */
    private Date startTime = new Date();

    public AbstractRadiusProcessor(Setup setup, String module, int moduleId, NasList<C, N> nasList) throws BGException {
        super(setup, module, moduleId, nasList);
        this.checkService = setup.getModuleSetup(moduleId).getInt("check.service", setup.getInt("check.service", 0)) > 0;
    }

    /**
     * Only logs problems; it never changes the authentication outcome. When login is null, the
     * contract checks are skipped.
     */
    protected void checkLoginAndContract(Login login, Contract contract) {
        if (login == null) {
            getLogger().error("Login is null!!!");
        } else if (contract == null) {
            getLogger().error("Contract is null!!!");
        } else {
            if (login.getId() <= 0) {
                getLogger().error("Login id <= 0!");
            }
            if (contract.getId() <= 0) {
                getLogger().error("Contract id <= 0");
            }
            if (contract.getTitle() == null) {
                getLogger().error("Contract title is NULL!");
            }
        }
    }

    protected int executeError(Connection con, N nas, RadiusPacket req, RadiusPacket answ, int cid, int lid, int error, int log_record_id) {
        // -1: no vendor, 18: Reply-Message
        answ.setStringAttribute(-1, RadiusAttribute.TYPE_REPLY_MESSAGE, String.valueOf(error));
        String query = null;
        PreparedStatement ps = null;

        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyyMM");
            // Errors go to one table per module and month, for example "log_error_3_" followed by
            // the year and month digits for module 3.
            String table_name = "log_error_" + moduleId + "_" + dateFormat.format(new GregorianCalendar().getTime());

            // Called before every insert, so the first error in a new month happens after the
            // table has been checked.
            checkErrorTable(con, table_name);
            query = "INSERT INTO " + table_name
                    + " (dt, cid, lid, login, nas_id, nas_port, error_code, log_rec_id) VALUES  ( NOW(), ?, ?, ?, ?, ?, ?, ? )";

            ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, lid);
            // 1: User-Name
            ps.setString(3, req.getStringAttribute(-1, RadiusAttribute.TYPE_USER_NAME, "<null>"));
            ps.setInt(4, nas.getId());
            // 5: NAS-Port
            ps.setString(5, String.valueOf(req.getIntAttribute(-1, RadiusAttribute.TYPE_NAS_PORT, -1)));
            ps.setInt(6, error);
            ps.setInt(7, log_record_id);
            ps.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return error;
    }

    /**
     * Builds the CREATE TABLE statement for a monthly error table and passes it, together with the
     * name, to ServerUtils.checkAndCreatePeriodicTableName.
     */
    private void checkErrorTable(Connection con, String table_name) throws SQLException {
        String query = "CREATE TABLE " + table_name + "( dt datetime, cid int, lid int, " + " login char(50), nas_id int, nas_port char(30), error_code int not null, "
                + "log_rec_id int not null, KEY dt (dt), " + "KEY cid (cid), KEY lid (lid), KEY nas_id (nas_id) )";
        ServerUtils.checkAndCreatePeriodicTableName(con, table_name, query);
    }

    /**
     * Looks up the login by user name for an ordinary request; returning null moves authentication
     * on to the card lookup.
     */
    protected abstract Login getLogin(N nas, RadiusPacket req, RadiusPacket answ, Connection con, String userName);

    /**
     * Used after a card is activated or reused, to get the login that belongs to the card's
     * contract.
     */
    protected abstract Login getLogin(Connection con, int contractId, Card card);

    /**
     * The event is raised only for accept or reject responses, and only when the session ends up
     * with both a login and a contract. Failures to queue the event are logged and do not change
     * the response.
     */
    @Override
    protected void accessRequestImpl(RadiusListenerWorker<N> req, N nas, RadiusPacket rp, RadiusPacket response,
            Date time, RadiusSession<N, P> radiusSession, int logRecordId, ConnectionSet connectionSet) {
        super.accessRequestImpl(req, nas, rp, response, time, radiusSession, logRecordId, connectionSet);

        byte result = response.getCode();
        // 2: Access-Accept, 3: Access-Reject
        if (result == 2 || result == 3) {
            if (radiusSession.login != null && radiusSession.contract != null) {
                try {
                    EventProcessor.getInstance().request(newRadiusAuthenticationEvent(rp, response, radiusSession, logRecordId));
                } catch (BGException e) {
                    getLogger().error(e.getMessage(), e);
                }
            }
        }
    }

    protected abstract LocalEvent newRadiusAuthenticationEvent(RadiusPacket rp, RadiusPacket response, RadiusSession<N, P> session, int logRecordId);

    @Override
    protected int authentication(final RadiusListenerWorker<?> req, final N nas, final RadiusSession<N, P> session, final RadiusPacket request, final RadiusPacket response,
            final ConnectionSet connectionSet, final int log_record_id) {
        // Delegates to authenticationImpl with realtimeTariff set to true.
        return authenticationImpl(req, nas, session, request, response, connectionSet, log_record_id, true);
    }

    protected int authenticationImpl(final RadiusListenerWorker<?> req, final N nas, final RadiusSession<N, P> session, final RadiusPacket request, final RadiusPacket response,
            final ConnectionSet connectionSet, final int log_record_id, final boolean realtimeTariff) {
        // The same connection serves every lookup and insert in this method, including contract
        // creation for cards.
        final Connection con = connectionSet.getConnection();
        Login login = null;
        Contract contract = null;
        boolean authOk = false;

        int errorCode = 0;
        String userName = session.userName;

        ModuleSetup moduleSetup = setup.getModuleSetup(moduleId);
        // A card module id of 0 or below disables card lookup; unknown names then fail with code
        // 14.
        int cardModuleId = moduleSetup.getInt("card.module.id", -1);

        ContractManager contrM = new ContractManager(con);

        getLogger().debug("Finding login..");
        // Only one thread per processor instance runs login lookup and card activation at a time,
        // so contract creation from cards is serialized within this instance.
        synchronized (this) {
            login = getLogin(nas, request, response, con, userName);

            if (login != null) {
                contract = contrM.getContractById(login.getContractId());
                authOk = true;
                getLogger().debug("Login found: " + login.getId());
            } else {
                // check for card
                if (login == null && cardModuleId > 0) {
                    getLogger().debug("Find in cards");
                    CardManager cm = new CardManager(con, cardModuleId);
                    Card card = null;
                    // не будем проверять ники менее чем TOP.NOCARD.LOGIN
                    long topNocardLogin = moduleSetup.getLong("top.nocard.login", 100000L);
                    long longUserName = Utils.parseLong(userName);
                    if (longUserName > 0 && longUserName > topNocardLogin) {
                        card = cm.findCard(userName);
                    }
                    if (card != null) {
                        getLogger().debug("Card found, checking..");
                        // check period
                        if (!card.checkPeriod(new Date())) {
                            getLogger().debug("Card expired");
                            errorCode = 8;
                        } else {
                            if (card.getStatus() == 0) {
                                getLogger().debug("Card lock");
                                errorCode = 9;
                            } else {
                                if (card.getStatus() == 3) {
                                    getLogger().debug("Card activated for balance");
                                    errorCode = 10;
                                } else {
                                    if (!nas.canActivateCard(card)) {
                                        getLogger().debug("Cant't activate card at this NAS");
                                        errorCode = 17;
                                    } else {
                                        boolean pinResultOK = session.checkPassword(nas, request, response, card.getCardPinCode(), nas.getSecret(), request.authenticator);
                                        if (!pinResultOK) {
                                            getLogger().debug("Card error [ bad pin-code ]");
                                            errorCode = 1;
                                        } else {
                                            authOk = true;
                                        }
                                    }
                                }
                            }
                        }
                        // 0 - card locked, 1 - card online, 2 - card done 3 -
                        // card for balance
                        if (card != null && authOk) {
                            if (card.getStatus() == 1) {
                                // The card code and series title fill the title template of the
                                // new contract.
                                Map<String, Object> titleParams = new HashMap<>(4);

                                CardSeriesManager csm = new CardSeriesManager(con, cardModuleId);
                                String cs = csm.getSeriesTitle(card.getSeriesId());
                                titleParams.put("card", card.getCardCode());
                                titleParams.put("card_series", cs);

                                // Any failure while creating the contract is only printed, which
                                // leaves contract null and yields code 8 below.
                                try (ContractDao contractDao = new ContractDao(con, 0)) {
                                    ContractCreateData data = ContractCreateData.builder()
                                        .setPatternId(card.getPatternId())
                                        .setDateFrom(new Date())
                                        .setPassword(card.getCardPinCode())
                                        .setTitleParams(titleParams)
                                        .build();
                                    int contractId = contractDao.createFromPattern(data, true).getId();
                                    contract = contrM.getContractById(contractId);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (contract == null) {
                                    errorCode = 8;
                                    authOk = false;
                                } else {
                                    card.setContractId(contract.getId());
                                    try {
                                        // Binds the card to the new contract and marks it with
                                        // status 2. It then publishes the contract-created event
                                        // and fetches the login. A BGException at any of these
                                        // steps makes authentication fail with code 8.
                                        cm.addCardToContract(con, new GregorianCalendar(), card, contract.getId());
                                        cm.activated(card, 2);
                                        EventProcessor.getInstance().request(new ContractCreatedEvent(contract.getNewContract()));
                                        login = getLogin(con, contract.getId(), card);
                                        authOk = true;
                                    } catch (BGException ex) {
                                        logError(ex);
                                        errorCode = 8;
                                        authOk = false;
                                    }
                                }
                            } else if (card.getStatus() == 2 && card.getType() == 1) {
                                contract = contrM.getContractById(card.getContractId());
                                login = getLogin(con, contract.getId(), card);
                                authOk = true;
                            } else {
                                errorCode = 8;
                                authOk = false;
                            }
                        }
                    } else {
                        getLogger().debug("Card not found");
                        errorCode = 14;
                    }
                } else {
                    // Reached when no card module is configured.
                    authOk = false;
                    errorCode = 14; // код "карта не найдена" используется и для неизвестного ника
                }
            }
        }

        if (authOk) {
            // Runs only when a login was found, so the null checks inside serve as diagnostics.
            AbstractRadiusProcessor.this.checkLoginAndContract(login, contract);
        }

        if (authOk) {
            getLogger().debug("Checking access allow...");
            // A disabled login fails with code 26 before the password is checked.
            boolean loginStatus = login.getStatus();
            if (!loginStatus) {
                getLogger().debug("Login access deny...");
                errorCode = 26;
                authOk = false;
            }
        }

        if (authOk) {
            // check password
            session.login = login;
            getLogger().debug("Checking password...");
            if (!session.checkPassword(nas, request, response, login.getPswd(), nas.getSecret(), request.authenticator)) {
                getLogger().debug("Login password error");
                errorCode = 2; // bad password
                authOk = false;
            }
        }

        // check contract status
        if (authOk) {
            getLogger().debug("Checking contract status");
            // The contract status must be one that StatusCache reports as active for this module;
            // otherwise the code is 33.
            if (!StatusCache.getInstance().isModuleActiveStatus(moduleId, contract.getStatus())) {
                getLogger().debug("Contract not open...");
                errorCode = 33;
                authOk = false;
            }
        }

        if (authOk) {
            // errorCode is still 0 here. By default the balance is checked first and authorization
            // is skipped if it fails. With check.balance.last set, authorization runs first. For
            // example, with the default order, a balance below the limit returns 4 and
            // authorization never runs.
            boolean checkBalanceLast = moduleSetup.getBoolean("check.balance.last", false);
            if (!checkBalanceLast) {
                // check balance here
                // if balance is OK, authOk still true, else it is false
                errorCode = checkBalance(con, contract, errorCode);
                authOk = errorCode == 0;
                if (authOk) {
                    // check tariffs and services
                    errorCode = authorization(req, nas, session, request, response, connectionSet, log_record_id, contrM, contract, login, userName);
                    authOk = errorCode == 0;
                }
            } else {
                // check tariffs and services here
                errorCode = authorization(req, nas, session, request, response, connectionSet, log_record_id, contrM, contract, login, userName);
                authOk = errorCode == 0;
                if (authOk) {
                    // check balance here
                    // if balance is OK, authOk still true, else it is false
                    errorCode = checkBalance(con, contract, errorCode);
                    authOk = errorCode == 0;
                }
            }
        }

        // final print Message
        if (errorCode != 0) {
            // Missing contract or login ids are logged as 0. executeError also puts the code into
            // the response's Reply-Message.
            int cid = contract != null ? contract.getId() : 0;
            int lid = login != null ? login.getId() : 0;
            executeError(con, nas, request, response, cid, lid, errorCode, log_record_id);
        }
        if (session != null) {
            // The session keeps the final contract, login and code on failure as well, so
            // accessRequestImpl and later steps can see them.
            session.contract = contract;
            session.login = login;
            session.errorCode = errorCode;
        }
        return errorCode;
    }

    private int checkBalance(final Connection con, Contract contract, int errorCode) {
        getLogger().debug("Checking balance...");
        // check Summa
        BalanceUtils balanceUtils = new BalanceUtils(con);
        // Compares the outgoing balance for the current moment with the contract's limit.
        BigDecimal summa = balanceUtils.getBalanceOut(new Date(), contract.getId());
        BigDecimal limit = contract.getBalanceLimit();
        balanceUtils.close();

        // Only a balance strictly below the limit fails: with a limit of 0, a balance of -10 gives
        // 4, while a balance of exactly 0 passes.
        if (summa.compareTo(limit) < 0) {
            // error Balance
            errorCode = 4;
        }

        return errorCode;
    }

    /**
     * Removes from sidSet, in place, every service the contract has today and succeeds only if
     * nothing is left. For example, required {1, 2} with contract services {1} leaves {2} and
     * returns false. When checking is off, it returns true and leaves the set untouched.
     */
    protected boolean checkService(Connection con, int contractId, Set<Integer> sidSet) {
        boolean result = false;

        getLogger().debug("checkService = {}", checkService);

        if (!checkService) {
            result = true;
        } else {
            getLogger().debug("Checking services...");
            try {
                ContractServiceManager csManager = new ContractServiceManager(con);
                List<ContractService> csList = csManager.getContractServiceList(contractId, new GregorianCalendar());

                for (ContractService cs : csList) {
                    sidSet.remove(cs.getServiceId());
                }
            } catch (Exception ex) {
                logError(ex);
            }

            result = sidSet.size() == 0;
            if (!result && getLogger().isDebugEnabled()) {
                getLogger().debug("Not all services allowed...");
                for (Integer sid : sidSet) {
                    getLogger().debug(String.valueOf(sid));
                }
            }
        }

        return result;
    }

    /**
     * Appends uptime since construction, memory usage, the tariff tree cache status and the
     * setup's pool status, separated by newlines.
     */
    protected void addCommonStatusData(StringBuilder report) {
        report.append("\n");

        report.append(ServerUtils.uptimeStatus(startTime));
        report.append("\n");
        report.append(Utils.memoryStatus());
        report.append("\n");
        report.append("Trees in cache: ");
        report.append(TariffTreesCache.getCache().getCacheStatus());
        report.append("\n");
        report.append(setup.getPoolStatus());
    }
}
