package com.cymeno.dmt.db;

import com.cymeno.dmt.DmtController;
import com.cymeno.dmt.types.EventRecord;
import com.cymeno.dmt.types.EventSubType;
import com.cymeno.dmt.types.EventType;
import com.cymeno.dmt.types.TripDbRecord;
import com.cymeno.dmt.util.DmtProperties;
import com.cymeno.dmt.util.DmtUtils;
import com.cymeno.dmt.util.LogTranslator;

import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Trip database model. Brokers db operations between app and database.
 */
public class DbModel {

    public static DbModel singleton;			//set by getInstance()

    public static final String TAG = DbModel.class.getSimpleName();
    public static final LogTranslator Log      = new LogTranslator(TAG);

    /**
     * Connection settings are read once, when the class is first loaded; a change to the
     * properties afterwards has no effect until the JVM restarts.
     */
    private static String host  = DmtProperties.getProperty("db.host");
    private static String db    = DmtProperties.getProperty("db.name");
    private static String port  = DmtProperties.getProperty("db.port");

    private static String url = "jdbc:postgresql://" + host + ":" + port + "/" + db;
    private static String username  = DmtProperties.getProperty("db.user");
    private static String password  = DmtProperties.getProperty("db.pass");

    private Connection conn;
    private DbModelTrips dbTrips;
    private DbModelEvents dbEvents;
    private DbModelTypes dbTypes;

    //private constructor to avoid client applications to use constructor
    private DbModel() throws SQLException {
        Log.t(TAG, "DbModel()");

        dbTypes = new DbModelTypes(this);
        dbEvents = new DbModelEvents(this);
        dbTrips = new DbModelTrips(this);
    }

    /**
     * Returns DbModel singleton, creating and connecting it on first call
     * @return DbModel singleton instance
     * @throws SQLException Error connecting on first call
     */
    public static DbModel getInstance() throws SQLException{
        // The check and the assignment are not synchronized; two threads calling at once on first
        // use can each create and connect an instance.
        if (singleton == null){
            // Kept even when connect() throws, so a later connect() can retry.
            singleton = new DbModel();
            singleton.connect();
        }
        return singleton;
    }

    //Public Methods

    /**
     * Returns database Connection
     * @return conn Connection
     * @throws SQLException Connection is closed
     */
    public Connection getDbConnection() throws SQLException{
        // Fails with SQLException rather than returning a null or closed connection.
        checkConnection();
        return conn;
    }

    /**
     * Returns db host
     * @return host host
     */
    public String getHost() {
        return host;
    }

    /**
     * Returns db user
     * @return username db user
     */
    public String getUser() {
        return username;
    }

    /**
     * Returns connection url
     * @return url url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Returns connection status string
     * @return status "Connected" or "Disconnected"
     */
    public String getStatus(){
        if(isConnected()){
            return "Connected";
        }else{
            return "Disconnected";
        }
    }

    //Connections

    /**
     * Attempts Connection if not already connected
     * @throws SQLException Error opening the connection
     */
    public void connect() throws SQLException {
        Log.t(TAG,"connect()");

        if( !isConnected() ){
            Log.d(TAG, "Connecting to " + url);

            Properties props = new Properties();
            props.setProperty("user", username);
            props.setProperty("password", password);

            // The credentials are passed directly; the props object built above is not used by
            // this call.
            conn = DriverManager.getConnection(url, username, password);
        }

    }

    /**
     * Close Connection
     * @throws SQLException Connection is closed
     */
    public void disconnect() throws SQLException {
        if(conn != null && !conn.isClosed()){
            conn.close();
        }

        // Clearing the field makes isConnected() report false until connect() succeeds again.
        conn = null;
    }

    /** 
     * Close Connection and attempt to reconect
     * @throws SQLException Connection is closed
     */
    public void reconnect() throws SQLException {
        disconnect();
        connect();
    }

    /**
     * Returns connection status boolean
     * @return isConnected Connection is closed or null
     */
    public boolean isConnected(){
        try {
            // A null connection counts as disconnected rather than an error.
            if (conn == null) {
                return false;
            }
            return ( !conn.isClosed() );
        } catch (SQLException e) {
            // A failed status check is reported to the controller and treated as disconnected
            // instead of being thrown.
            DmtController.setError(TAG, "Failed to check connection - " + e );
        }
        return false;
    }

    /**
     * Throws SQLException based on conn.isClosed()
     * @throws SQLException !isConnected()
     */
    private void checkConnection() throws SQLException {
        if( !isConnected() ){
            throw new SQLException("Not connected to database");
        }
    }

    /**
     * Returns number of tables in the database
     * @return count number of tables
     * @throws SQLException Error executing statement
     */
    public int getNumberOfTables() throws SQLException {
        Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs;

        rs = stmt.executeQuery("SELECT tablename FROM pg_tables WHERE schemaname = current_schema()");
        int rowcount = 0;
        // last() needs a scrollable result set, so the statement above is created scroll-insensitive;
        // with the default forward-only type the driver throws instead of counting rows.
        if ( rs.last() ) {
            rowcount = rs.getRow();
            // Rewinds the cursor, though the result set is not returned to the caller.
            rs.beforeFirst();
        }
        closeQuery(rs, stmt);
        return rowcount;
    }

    /** 
     * Prints list of db tables
     * @throws SQLException Error executing statement
     */
    public void validateDatabase() throws SQLException {
        int rowcount = getNumberOfTables();
        System.out.println("Number of Tables: "+ rowcount);
        // Runs the query a second time to list names, because the counting result set is not kept.
        if(rowcount != 0){
            Statement stmt = conn.createStatement();
            ResultSet rs;

            rs = stmt.executeQuery("SELECT tablename FROM pg_tables WHERE schemaname = current_schema()");
            while(rs.next()){
                String tableName = DmtUtils.getString(rs.getString(1));
                System.out.println(tableName);
            }
            closeQuery(rs, stmt);

        }else{
            System.out.println("Database Empty!");
        }
    }

    /**
     * Executes and returns a generic statement
     * @param sql SQL command or query
     * @return stmt Statement object (executed already)
     * @throws SQLException Error executing statement
     */
    public Statement executeStatement(String sql) throws SQLException {
        Log.t(TAG, "executeStatement()");
        // The caller owns the returned Statement and must close it, for example with closeQuery().
        Statement stmt = getDbConnection().createStatement();
        Log.d(TAG, "SQL: "+ sql);
        stmt.execute(sql);
        return stmt;
    }

    /**
     * Returns last added record for a specified table
     * @param table name of db table
     * @param idName column name of table id
     * @return id most recently added id, 0 nothing found or SQLException occurs
     */
    public int getLastRecordId( String table, String idName ) {
        Log.t(TAG, "getLastRecordId( "+ table +", "+ idName +" )");
        Statement st = null;
        ResultSet rs = null;
        try {
            st = getDbConnection().createStatement();
            // Table and column names are concatenated into the SQL, so they must come from code,
            // not from user input.
            rs = st.executeQuery("SELECT MAX( "+ idName +" ) FROM "+ table);

            // MAX over an empty table returns one row holding NULL, which getInt() reads as 0.
            if(rs.next()){
                int id = rs.getInt(1);
                closeQuery(rs, st);
                Log.d(TAG, "Last Id: "+ id);
                return id;
            }
        } catch (SQLException e) {
            // Errors are logged, not thrown; callers cannot tell a failure from an empty table,
            // since both give 0.
            closeQuery(rs, st);
            Log.e(TAG, "Failed to get last "+ table +" record - "+ e);
        }
        return 0;
    }

    /**
     * Attempts to close ResultSet and Statement
     * @param rs ResultSet to close
     * @param st Statment to clost
     */
    public void closeQuery(ResultSet rs, Statement st){
        try{
            // Result set is closed before its statement; either one may be null.
            if(rs != null){
                rs.close();
            }

            if ( st != null) {
                st.close();
            }

        }catch(SQLException ignored){}
    }

    //SQL formatting

    /**
     * Returns string formatted for insert into sql statement
     * @param text raw string
     * @return text string wrapped in '\'' chars with internal '\'' chars padded with another '\''
     */
    public String toSqlString(String text) {
        // Doubles each quote and wraps the result, e.g. O'Hare becomes 'O''Hare'. A null text
        // throws NullPointerException.
        return "'" + text.replaceAll( "'", "''" ) + "'";
    }

    /**
     * Returns a string read from the database, an empty string for null
     * @param text postgres string
     * @return originl text string
     */
    public String getSqlString(String text) {
        // Null input becomes an empty string, so callers cannot tell a SQL NULL from an empty
        // value.
        String newString = "";

        if( text != null ) {
            // Values read back from the database already hold single quotes (toSqlString's
            // doubling is undone by the database), so the text is kept as stored.
            newString = text;
        }

        return newString;
    }

    /**
     * Helper method to get Sql String object
     * @param rs Result Set
     * @param i Result Set column index
     * @return string Result set string object specified by index and processed by sql string formatter
     * @throws SQLException Error getting result set object
     */
    public String getRsString( ResultSet rs, int i ) throws SQLException{
        return getSqlString( rs.getString( i ) );
    }

    /**
     * Returns timestamp as a date object or null if missing
     * @param rs ResultSet object containing timestamp
     * @param i Column index for timestamp
     * @return date timestamp or null if timestamp missing
     * @throws SQLException Error getting timestamp from rs object */
    public Date getRsDate(ResultSet rs, int i) throws SQLException{
        // Keeps the full millisecond timestamp inside a java.sql.Date; a null column gives null.
        if(rs.getTimestamp(i) != null){
            return new Date(rs.getTimestamp(i).getTime());
        }
        return null;
    }

    //DbModelTypes Interface

    /**
     * Returns DbModelTypes object
     * @return dbTypes DbModelTypes object
     */
    public DbModelTypes getTypes(){
        return dbTypes;
    }

    /**
     * Returns EventTypes list
     * @return eventTypes event types
     */
    public ArrayList<EventType> getEventTypes(){
        return dbTypes.getEventTypes();
    }

    /**
     * Returns list of SubTypes by Type
     * @param type event type
     * @return eventSubTypes list of sub types by type
     */
    public ArrayList<EventSubType> getEventSubTypesByType(EventType type){
        return dbTypes.getEventSubTypesByType(type);
    }

    //DbModelTrips Interface

    /**
     * Returns DbModelTrips object
     * @return dbTrips DbModelTrips object
     */
    public DbModelTrips getTrips(){
        return dbTrips;
    }

    /**
     * Returns list of all Trips
     * @return trips trips
     */
    public ArrayList<TripDbRecord> getTripList(){
        return dbTrips.getTrips();
    }

    /**
     * Returns Trip object by Trip name
     * @param name Trip name
     * @return trip Trip with name
     */
    public TripDbRecord getTripByName(String name){
        return dbTrips.getTripByName(name);
    }

    //DbModelEvents Interface

    /**
     * Returns DbModelEvents object
     * @return dbEvents DbModelEvents object
     */
    public DbModelEvents getEvents() {
        return dbEvents;
    }

    /**
     * Returns list of Events by Trip Id
     * @param tripId trip id
     * @return events events of the trip
     */
    public ArrayList<EventRecord> getEventsByTripId(int tripId){
        return dbEvents.getEventsByTripId( tripId );
    }

    //Database management

    /**
     * Returns is Privileged User (currently always true)
     * @return isPrivilegedUser is Privileged User
     */
    public boolean isPrivilegedUser()   {
        // Every privilege check below always passes, because this always returns true.
        return true;

    }

    /**
     * Attempts to drop database with name field db
     * @throws SQLException isPrivilegedUser() == false
     */
    private void removeDatabase() throws SQLException {
        Log.t(TAG, "removeDatabase()");

        if( !isPrivilegedUser() ) {
            throw new SQLException("Error! Not superuser!");
        }

        Log.d(TAG, "Removing current database...");
        // The database name is concatenated into the statement. PostgreSQL refuses to drop the
        // database a connection is open on, so the drop (and buildDatabase's create) runs over a
        // connection to the maintenance database postgres, until reconnect().
        disconnect();
        conn = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/postgres", username, password);
        executeStatement( "Drop Database "+ db ).close();
        System.out.println("Removed database "+ db );
        Log.d(TAG, "Removing current database Complete!");
    }

    /**
     * Drops and recreates the database, then reconnects
     * @return isRebuildDbSuccessful True if no errors building db
     */
    public boolean buildDatabase(){
        Log.t(TAG, "buildDatabase()");


        try {
            if( !isPrivilegedUser() ) {
                throw new SQLException("Error! Not superuser!");
            }

            removeDatabase();
            // Runs only if the drop succeeded; any SQLException makes the method return false.
            executeStatement( "Create Database "+ db ).close();
            // Reconnects so the connection points at the newly created database.
            reconnect();

        } catch (SQLException e) {
            DmtController.setMessage(TAG, "SQL Exception - "+ e.getMessage());
            // Leaves the maintenance database for the configured one, which a failed drop keeps
            try {
                reconnect();
            } catch (SQLException ignored) {}
            return false;
        }

        return true;
    }

    /**
     * Attempts to import .sql file: rebuilds the database empty (buildDatabase), then runs the file
     * on it with psql, stopping at the first error
     * @param sql SQL file to import
     * @return isImportDbSuccessful True if no errors when importing db
     */
    public boolean importDatabase(File sql){
        Log.d(TAG, "importDatabase( "+ sql +" )");

        try {
            if( !isPrivilegedUser() ) {
                throw new SQLException("Error! Not superuser!");
            }

        } catch (SQLException e) {
            DmtController.setMessage(TAG, "SQL Exception - "+ e.getMessage());
            return false;
        }

        return buildDatabase() && DmtUtils.executeCommand("PGPASSWORD='" + password + "' psql -q -v ON_ERROR_STOP=1 -h "
                + host + " -p " + port + " -U " + username + " -d " + db + " -f '" + sql.getAbsolutePath() + "'");
    }

    /**
     * Attempts to export db contents to .sql file with pg_dump
     * @param sql SQL file to export
     * @return isExportDbSuccessful True if no errors exporting db
     */
    public boolean exportDatabase(File sql) {
        Log.t(TAG, "exportDatabase( "+ sql +" )");

        try {
            if( !isPrivilegedUser() ) {
                throw new SQLException("Error! Not superuser!");
            }

        } catch (SQLException e) {
            DmtController.setMessage(TAG, "SQL Exception - "+ e.getMessage());
            return false;
        }

        return DmtUtils.executeCommand("PGPASSWORD='" + password + "' pg_dump -h " + host + " -p " + port + " -U "
                + username + " -f '" + sql.getAbsolutePath() + "' " + db);
    }

}
