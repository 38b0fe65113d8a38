/*
 * Abstract base for a JDBC store of per-user traffic records. The constructor opens the connection
 * and reads the stored schema version. It creates the schema when that version is 0, or upgrades
 * it when it is older than the subclass's current version, then writes the current version back
 * and caches the user list. Subclasses supply every storage step, and the query methods return
 * maps of named series, each a TreeMap of string keys to string values.
 */
package db;

import Log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public abstract class DbHelper {
	protected final Connection connection;

        protected final ArrayList<String> users;
        
        /**
         * Column names accepted as the mode of getUsage; the chosen one is placed into the SQL as
         * the selected column.
         */
        public static final String DOWNLOAD = "bytes_sent";
        public static final String UPLOAD = "bytes_received";
        
        public DbHelper(String dbPath) throws SQLException, Exception
        {
            Log.i("DB : Instanciating");
            connection = getConnection(dbPath);
            int version = getVersion(dbPath);
            Log.i("DB : Version "+version+", Application : "+getCurrentVersion(dbPath));
            if(version == 0)
                    createDB();
            else if (version < getCurrentVersion(dbPath))
                    updateDB(version);
            // Runs on every start, even when nothing was created or updated, so the stored version
            // ends equal to getCurrentVersion.
            setVersion(dbPath);
            Log.i("DB : instanciated");
            
            // Loaded last because initUserList queries the table that createDB may have just made.
            users = initUserList();
        }
	
        abstract int getCurrentVersion(String dbpath);
	abstract Connection getConnection(String dbPath) throws SQLException;
	public abstract void close() throws SQLException;
	
        protected boolean execute(String sql)throws SQLException
        {
            Statement st = connection.createStatement();
            boolean ret = st.execute(sql);
            st.close();
            return ret;
        }
        
        abstract void setVersion(String dbpath) throws Exception;
	abstract int getVersion(String dbPath) throws Exception;
	
	abstract void createDB() throws SQLException;
	abstract void updateDB(int oldVersion) throws SQLException;
	
	public abstract HashMap<String,TreeMap<String,String>> getUsage(String mode, String start, String end);
	 public abstract HashMap<String,TreeMap<String,String>> getUserUsage(String user, String start, String end);
    
	 public abstract HashMap<String,TreeMap<String,String>> getServer(String start, String end);
	 
	 abstract ArrayList<String> initUserList();
	 public ArrayList<String> getUserList()
	 {
		 return this.users;
	 }
	public abstract void addUsage(String commonName, String realAddress, long bytesReceived, long bytesSent, String connectedSince, long timestamp);
	
}
