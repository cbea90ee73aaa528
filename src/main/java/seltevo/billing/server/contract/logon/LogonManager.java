package seltevo.billing.server.contract.logon;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Objects supports tables contract_logon_error and contract_logon_ok, and
 * contract_logon_last.
 */
public class LogonManager
        extends BGLogger {

    /**
     * SQL connection.
     */
    protected Connection con;

    /**
     * The connection is owned by the caller and is never closed here.
     */
    public LogonManager(Connection con) {
        this.con = con;
    }

    /**
     * Return information about user last logon attempt. Object ContractLogonLast
     * must be get from table contract_logon_last.
     *
     * @param contractId contract ID
     * @return object ContractLogonLast
     */
    public ContractLogonLast getContractLogonLast(int contractId) {
        // Stays null when the contract has no row; if there were several rows, the last one read
        // would win.
        ContractLogonLast contractLogonLast = null;

        try {
            int index = 1;
            String query = "SELECT * FROM contract_logon_last WHERE cid=?";
            PreparedStatement ps = con.prepareStatement( query.toString() );
            ps.setInt( index++, contractId );

            ResultSet resultSet = ps.executeQuery();
            while( resultSet.next() ) {
                contractLogonLast = new ContractLogonLast();
                contractLogonLast.setContractId( resultSet.getInt( "cid" ) );
                contractLogonLast.setRemoteIP( resultSet.getString( "ip" ) );
                contractLogonLast.setCounter( resultSet.getInt( "n" ) );
                contractLogonLast.setDateTime( resultSet.getTimestamp( "dt" ) );
            }

            resultSet.close();
            ps.close();
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }

        return contractLogonLast;
    }

    /**
     * Return successful logon history from table contract_logon_ok for specified
     * list of contracts.
     *
     * @param contractIds comma separated contract IDs
     * @param searchResult object ContractLogonOk search result
     */
    public void searchLogonOk(String contractIds, SearchResult<ContractLogonBase> searchResult) {
        searchLogon( true, contractIds, searchResult );
    }

    /**
     * Return successful logon history from table contract_logon_ok for contract.
     *
     * @param contractId     contract ID
     * @param searchResult   object ContractLogonOk search result
     * @throws Exception Exception
     */
    public void searchLogonOk(int contractId, SearchResult<ContractLogonBase> searchResult)
            throws Exception {
        searchLogon( true, contractId, searchResult );
    }

    /**
     * Return logon error history from table contract_logon_error for specified
     * list of contracts.
     *
     * @param contractIds    comma separated contract IDs
     * @param searchResult   object ContractLogonError search result
     */
    public void searchLogonError(String contractIds, SearchResult<ContractLogonBase> searchResult) {
        searchLogon( false, contractIds, searchResult );
    }

    /**
     * Return logon error history from table contract_logon_error for contract.
     *
     * @param contractId     contract ID
     * @param searchResult   object ContractLogonError search result
     * @throws Exception Exception
     */
    public void searchLogonError(int contractId, SearchResult<ContractLogonBase> searchResult)
            throws Exception {
        searchLogon( false, contractId, searchResult );
    }

    /**
     * Clear log of successful logons in table contract_logon_ok.
     *
     * @param contractId     contract ID
     * @param logonLogRecord limit number of log records
     * @param logonLogPeriod remove records older than number of days
     */
    public void clearLogonOkLog(int contractId, int logonLogRecord, int logonLogPeriod) {
        clearLogonLog( true, contractId, logonLogRecord, logonLogPeriod );
    }

    /**
     * Clear log of failed login attempts in table contract_logon_error.
     *
     * @param contractId     contract ID
     * @param logonLogRecord limit number of log records
     * @param logonLogPeriod remove records older than number of days
     */
    public void clearLogonErrorLog(int contractId, int logonLogRecord, int logonLogPeriod) {
        clearLogonLog( false, contractId, logonLogRecord, logonLogPeriod );
    }

    /**
     * Save user logon event to DB table contract_logon_ok.
     *
     * @param contractId contract ID
     * @param remoteAddr client remote address
     * @param sessionId  session identifier
     * @param user user
     * @throws Exception Exception
     */
    public void saveLogonOk(int contractId, String remoteAddr, String sessionId, String user)
            throws Exception {
        String query = "INSERT contract_logon_ok SET cid=?, dt=now(), ip=?, session_id=?, user=?";
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            int index = 1;
            ps.setInt( index++, contractId );
            ps.setString( index++, remoteAddr );
            ps.setString( index++, sessionId );
            ps.setString( index++, user );
            ps.executeUpdate();
        }
    }

    /**
     * Save user logon error event to DB table contract_logon_error.
     *
     * @param contractId contract ID
     * @param remoteAddr client remote address
     * @param request    HTTP request
     */
    public void saveLogonError(int contractId, String remoteAddr, HttpServletRequest request) {
        // Only the length of the password is kept; for example "abc" is stored as "***". A null
        // password stays null.
        saveLogonError( contractId, remoteAddr, request.getParameter( "user" ), maskPassword( request.getParameter( "pswd" ) ) );
    }

    private static String maskPassword(String password) {
        return password != null ? "*".repeat( password.length() ) : null;
    }

    /**
     * Save user logon error event to DB table contract_logon_error.
     *
     * @param contractId contract ID
     * @param remoteAddr client remote address
     * @param user       user identifier
     * @param data       request data string
     */
    public void saveLogonError(int contractId, String remoteAddr, String user, String data) {
        String query = "INSERT contract_logon_error SET cid=?, login=?, dt=now(), ip=?, error_code=?, request_data=?";
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            int index = 1;
            ps.setInt( index++, contractId );
            ps.setString( index++, user );
            ps.setString( index++, remoteAddr );
            // The error code is always 1 for failures recorded through this method.
            ps.setInt( index++, 1 );
            ps.setString( index++, data );

            ps.executeUpdate();
        }
        catch( Exception ex ) {
            logError( ex );
        }
    }

    /**
     * Clear log of logon events stored in table contract_logon_ok or contract_logon_error
     * for specified contract.
     *
     * @param okTable        how clear: true - contract_logon_ok, false - contract_logon_error
     * @param contractId     contract ID
     * @param logonLogRecord limit number of log records
     * @param logonLogPeriod remove records older than number of days
     */
    @SuppressWarnings("resource")
    protected void clearLogonLog(boolean okTable, int contractId, int logonLogRecord, int logonLogPeriod) {
        // The table name is one of two constants, so concatenating it into the SQL is not driven
        // by input.
        String tableName = okTable ? "contract_logon_ok" : "contract_logon_error";
        int index = 1;
        PreparedStatement ps;

        try {
            int count = 0;
            StringBuilder query = new StringBuilder();
            query.append( "SELECT COUNT(*) FROM " );
            query.append( tableName );
            query.append( " WHERE cid=?" );

            ps = con.prepareStatement( query.toString() );
            ps.setInt( index++, contractId );

            ResultSet rs = ps.executeQuery();
            while( rs.next() )
                count = rs.getInt( 1 );

            rs.close();
            ps.close();

            // Pruning starts only when the contract has more than logonLogRecord rows. It then
            // deletes every row older than the period, so the count may fall below the limit.
            if( count > logonLogRecord ) {
                index = 1;
                query = new StringBuilder();
                query.append( "DELETE FROM " );
                query.append( tableName );
                query.append( " WHERE cid=? AND dt<?" );

                ps = con.prepareStatement( query.toString() );
                ps.setInt( index++, contractId );
                // The period is in days. For example, 30 gives 30 * 86400000 ms, about 2592000000,
                // so the long literal keeps the product from overflowing int.
                ps.setTimestamp( index++, new Timestamp( System.currentTimeMillis() - ( logonLogPeriod * 86400000L ) ) );

                ps.executeUpdate();
                ps.close();
            }
        }
        catch( Exception ex ) {
            logError( ex );
        }
    }

    /**
     * Search logon events stored in table contract_logon_ok or contract_logon_error
     * for specified contract identifier and period.
     *
     * @param okTable this true then search ok logons in table contract_logon_ok or
     *                search failed logon attempts in table contract_logon_error
     * @param contractId contract ID
     * @param searchResult search result object with parameters and list of result elements
     * @throws Exception database error
     */
    @SuppressWarnings("resource")
    protected void searchLogon(boolean okTable, int contractId, SearchResult<ContractLogonBase> searchResult)
            throws Exception {
        // Fills the page of rows and the total count for one contract. Both queries share the same
        // WHERE clause, so the parameters must be bound in the same order.
        String tableName = okTable ? "contract_logon_ok" : "contract_logon_error";

        if( searchResult != null ) {
            Page page = searchResult.getPage();
            Period period = searchResult.getPeriod();
            List<ContractLogonBase> list = searchResult.getList();

            StringBuilder queryWhere = new StringBuilder();
            StringBuilder query = new StringBuilder().append( "SELECT * FROM " ).append( tableName ).append( " WHERE cid=?" );

            // Both bounds are exclusive. dateTo is moved to the next day, so the whole last day is
            // included.
            if( period != null ) {
                if( period.getDateFrom() != null )
                    queryWhere.append( " AND dt>?" );
                if( period.getDateTo() != null )
                    queryWhere.append( " AND dt<?" );
            }
            query.append( queryWhere );

            // A page size of 0 or less means no LIMIT, so all rows are returned.
            if( page.getPageSize() > 0 )
                query.append( page.sqlLimit() );
            try( PreparedStatement ps = con.prepareStatement( query.toString() ) ) {
                int index = 1;
                ps.setInt( index++, contractId );

                if( period != null ) {
                    if( period.getDateFrom() != null )
                        ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( period.getDateFrom() ) );
                    if( period.getDateTo() != null )
                        ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( TimeUtils.getNextDay( period.getDateTo() ) ) );
                }
                try( ResultSet resultSet = ps.executeQuery() ) {
                    while( resultSet.next() ) {
                        if( okTable ) {
                            ContractLogonOk contractLogonOk = new ContractLogonOk();
                            contractLogonOk.setContractId( resultSet.getInt( "cid" ) );
                            contractLogonOk.setRemoteIP( resultSet.getString( "ip" ) );
                            contractLogonOk.setSessionId( resultSet.getString( "session_id" ) );
                            contractLogonOk.setDateTime( resultSet.getTimestamp( "dt" ) );
                            // The "user" column is stored as the password type.
                            contractLogonOk.setPasswordType( resultSet.getString( "user" ) );

                            list.add( contractLogonOk );
                        }
                        else {
                            ContractLogonError contractLogonError = new ContractLogonError();
                            contractLogonError.setContractId( resultSet.getInt( "cid" ) );
                            contractLogonError.setRemoteIP( resultSet.getString( "ip" ) );
                            contractLogonError.setLogin( resultSet.getString( "login" ) );
                            contractLogonError.setDateTime( resultSet.getTimestamp( "dt" ) );
                            contractLogonError.setErrorCode( resultSet.getInt( "error_code" ) );
                            contractLogonError.setRequestData( resultSet.getString( "request_data" ) );

                            list.add( contractLogonError );
                        }
                    }
                }
            }

            // The count ignores paging, so the page reports the full number of matches.
            query = new StringBuilder().append( "SELECT COUNT(*) FROM " ).append( tableName ).append( " WHERE cid=?" ).append( queryWhere );
            try( PreparedStatement ps = con.prepareStatement( query.toString() ) ) {
                int index = 1;
                ps.setInt( index++, contractId );

                if( period != null ) {
                    if( period.getDateFrom() != null )
                        ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( period.getDateFrom() ) );
                    if( period.getDateTo() != null )
                        ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( TimeUtils.getNextDay( period.getDateTo() ) ) );
                }

                try( ResultSet resultSet = ps.executeQuery() ) {
                    while( resultSet.next() )
                        page.setRecordCount( resultSet.getInt( 1 ) );
                }
            }
        }
    }

    /**
     * Search logon events stored in table contract_logon_ok or contract_logon_error
     * for specified list of contracts and period.
     * 
     * @param okTable this true then search ok logons in table contract_logon_ok or
     *                search failed logon attempts in table contract_logon_error
     * @param contractIds comma separated contract identifier list
     * @param searchResult search result object with parameters and list of result elements
     */
    @SuppressWarnings("resource")
    protected void searchLogon(boolean okTable, String contractIds, SearchResult<ContractLogonBase> searchResult) {
        // This variant searches many contracts and joins their titles. Errors are logged rather
        // than thrown.
        String tableName = okTable ? "contract_logon_ok" : "contract_logon_error";

        if( searchResult != null ) {
            Page page = searchResult.getPage();
            Period period = searchResult.getPeriod();
            List<ContractLogonBase> list = searchResult.getList();

            try {
                int index = 1;
                StringBuilder query = new StringBuilder();
                StringBuilder queryWhere = new StringBuilder();

                query.append( "SELECT t1.*, t2.title FROM " );
                query.append( tableName );
                query.append( " AS t1 LEFT JOIN contract AS t2 ON t1.cid=t2.id" );
                query.append( " WHERE 1=1" );

                // The id list is inlined into the SQL, so it is used only when it matches digits
                // separated by commas. Otherwise no contract filter applies and all contracts are
                // searched.
                if( contractIds != null && contractIds.matches( "^\\d+(,\\s*\\d+)*$" ) ) {
                    queryWhere.append( " AND t1.cid IN ( " );
                    queryWhere.append( contractIds );
                    queryWhere.append( " )" );
                }

                if( period != null ) {
                    if( period.getDateFrom() != null )
                        queryWhere.append( " AND t1.dt>?" );
                    if( period.getDateTo() != null )
                        queryWhere.append( " AND t1.dt<?" );
                }
                query.append( queryWhere ).append( Page.toSqlLimit( page ) );

                // The date parameters are the only placeholders here. Binding therefore starts at
                // index 1 with dateFrom.
                PreparedStatement ps = con.prepareStatement( query.toString() );
                if( period != null ) {
                    if( period.getDateFrom() != null )
                        ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( period.getDateFrom() ) );
                    if( period.getDateTo() != null )
                        ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( TimeUtils.getNextDay( period.getDateTo() ) ) );
                }

                try( ResultSet resultSet = ps.executeQuery() ) {
                    while( resultSet.next() ) {
                        if( okTable ) {
                            ContractLogonOk contractLogonOk = new ContractLogonOk();
                            contractLogonOk.setContractId( resultSet.getInt( "t1.cid" ) );
                            contractLogonOk.setContractTitle( resultSet.getString( "t2.title" ) );
                            contractLogonOk.setRemoteIP( resultSet.getString( "t1.ip" ) );
                            contractLogonOk.setSessionId( resultSet.getString( "t1.session_id" ) );
                            contractLogonOk.setDateTime( resultSet.getTimestamp( "t1.dt" ) );
                            contractLogonOk.setPasswordType( resultSet.getString( "t1.user" ) );

                            list.add( contractLogonOk );
                        }
                        else {
                            ContractLogonError contractLogonError = new ContractLogonError();
                            contractLogonError.setContractId( resultSet.getInt( "t1.cid" ) );
                            contractLogonError.setContractTitle( resultSet.getString( "t2.title" ) );
                            contractLogonError.setRemoteIP( resultSet.getString( "t1.ip" ) );
                            contractLogonError.setLogin( resultSet.getString( "t1.login" ) );
                            contractLogonError.setDateTime( resultSet.getTimestamp( "t1.dt" ) );
                            contractLogonError.setErrorCode( resultSet.getInt( "t1.error_code" ) );
                            contractLogonError.setRequestData( resultSet.getString( "t1.request_data" ) );

                            list.add( contractLogonError );
                        }
                    }
                }
                ps.close();

                index = 1;
                // The count query omits the join. queryWhere uses only t1 columns, so it still
                // applies.
                query = new StringBuilder().append( "SELECT COUNT(*) FROM " ).append( tableName ).append( " AS t1 WHERE 1=1" ).append( queryWhere );
                ps = con.prepareStatement( query.toString() );

                if( period != null ) {
                    if( period.getDateFrom() != null )
                        ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( period.getDateFrom() ) );
                    if( period.getDateTo() != null )
                        ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( TimeUtils.getNextDay( period.getDateTo() ) ) );
                }
                try( ResultSet resultSet = ps.executeQuery() ) {
                    while( resultSet.next() ) {
                        // Page may be null here because Page.toSqlLimit above was given it
                        // directly.
                        if( page != null )
                            page.setRecordCount( resultSet.getInt( 1 ) );
                    }
                }
                ps.close();
            }
            catch( Exception ex ) {
                logError( ex );
            }
        }
    }

    /**
     * Save current user logon attempt and its history to DB table contract_logon_last.
     *
     * @param contractId user contract identifier
     * @param n attempt counter
     * @param remoteAddr client remote address (IP)
     */
    public void updateContractLogonLast(int contractId, int n, String remoteAddr) {
        // n > -1 adds n to the stored counter, while a negative n resets it to 0. Both cases
        // update the timestamp and IP.
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;

            if( n > -1 ) {
                query = "UPDATE contract_logon_last SET dt=now(), n=n+?, ip=? WHERE cid=?";
                ps = con.prepareStatement( query );
                ps.setInt( index++, n );
                ps.setString( index++, remoteAddr );
                ps.setInt( index++, contractId );

                // An update that touches no rows means this is the first record, so a row is
                // inserted. Two concurrent callers could both reach the insert.
                if( ps.executeUpdate() == 0 ) { // no row per contract exists
                    index = 1;
                    query = "INSERT INTO contract_logon_last SET cid=?, dt=now(), n=?, ip=?";
                    // The first statement is not closed before it is replaced.
                    ps = con.prepareStatement( query );
                    ps.setInt( index++, contractId );
                    ps.setInt( index++, n );
                    ps.setString( index++, remoteAddr );

                    ps.executeUpdate();
                }
                ps.close();
            }
            else {
                index = 1;
                query = "UPDATE contract_logon_last SET dt=now(), n=0, ip=? WHERE cid=?";
                ps = con.prepareStatement( query );
                ps.setString( index++, remoteAddr );
                ps.setInt( index++, contractId );

                if( ps.executeUpdate() == 0 ) { // no row per contract exists
                    index = 1;
                    query = "INSERT INTO contract_logon_last SET cid=?, dt=now(), n=0, ip=?";
                    ps = con.prepareStatement( query );
                    ps.setInt( index++, contractId );
                    ps.setString( index++, remoteAddr );

                    ps.executeUpdate();
                }
                ps.close();
            }
        }
        catch( Exception ex ) {
            logError( ex );
        }
    }

    /**
     * Delete last logon attempt record from table contract_logon_last.
     *
     * @param contractId user contract identifier
     */
    public void deleteContractLogonLast(int contractId) {
        try {
            PreparedStatement ps = null;
            ps = con.prepareStatement( "DELETE FROM contract_logon_last WHERE cid=?" );
            ps.setInt( 1, contractId );
            ps.executeUpdate();
            ps.close();
        }
        catch( Exception ex ) {
            logError( ex );
        }
    }
}
