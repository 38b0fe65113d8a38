/*
 * Keeps connection traffic samples in an H2 database with one usage table, and stores the schema
 * version in a side file named after the database path plus ".version". addUsage turns cumulative
 * counters into per-sample deltas. The three read methods rebuild running totals or bucketed sums
 * from those deltas, keyed by the sample timestamp with "000" appended. Read errors are logged,
 * and the method returns whatever it collected up to that point.
 */
package db;

import Log.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.h2.jdbcx.JdbcDataSource;

public class H2Helper extends DbHelper {

	/**
	 * Set inside getConnection, which the base constructor calls before this class's field
	 * initializers run; having no initializer, the field keeps that value.
	 */
	JdbcDataSource dataSource;
    
	public H2Helper(File file) throws SQLException, Exception
	{
		super(file.getAbsolutePath());
	}

	@Override
	void setVersion(String dbpath) throws IOException {
	    // Writes the version as four big-endian bytes, the ByteBuffer default, matching getInt in
	    // getVersion; CREATE plus WRITE overwrites in place, and the payload is always 4 bytes.
	    Files.write(Paths.get(dbpath+".version"), ByteBuffer.allocate(4).putInt(getCurrentVersion(dbpath)).array() ,
	    		StandardOpenOption.CREATE,
                StandardOpenOption.WRITE
                );		
	}
	
	@Override
        int getVersion(String dbPath) throws IOException {
            File f = new File(dbPath+".version");
            // A missing version file means version 0, which makes the base constructor call
            // createDB.
            if(!f.isFile())
                return 0;
            return ByteBuffer.wrap(Files.readAllBytes(Paths.get(dbPath+".version"))).getInt();
        }

	@Override
        Connection getConnection(String dbPath) throws SQLException
	{
		dataSource = new JdbcDataSource();
		dataSource.setURL("jdbc:h2:" + dbPath);
		return dataSource.getConnection();
	}
	
	@Override
        public void close() throws SQLException{
			this.connection.close();
	}

	@Override
        int getCurrentVersion(String dbpath) {
	    return 1;
	}

	@Override
	void createDB() throws SQLException{
	    Log.i("DB : Creating");
	    // The raw_ columns keep the cumulative counters as reported; the plain bytes_ columns keep
	    // the per-sample increment computed in addUsage.
	    String createTable = "CREATE TABLE usage(" +
	                    "id INTEGER PRIMARY KEY AUTO_INCREMENT,"
	            + "common_name VARCHAR(200)," +
	            "real_address VARCHAR(200)," +
	            "bytes_received BIGINT," +
	            "raw_bytes_received BIGINT," +
	            "bytes_sent BIGINT," +
	            "raw_bytes_sent BIGINT," +
	            "connected_since VARCHAR(200)," +
	            "timestamp BIGINT" +
	            ");";
	    execute(createTable);
	    Log.i("DB : Creation done");
	}

	/**
	 * With current version 1, only a stored version below 0 reaches this, and it does nothing.
	 */
	@Override
	void updateDB(int oldVersion) throws SQLException {
	}


	@Override
        public HashMap<String,TreeMap<String,String>> getUsage(String mode, String start, String end)
        {
		HashMap<String,TreeMap<String,String>> usage = new HashMap<String,TreeMap<String,String>>();
		// The mode becomes part of the SQL text as a column name, so only the two column constants
		// pass; any other value returns an empty map.
		if(!DOWNLOAD.equals(mode) && !UPLOAD.equals(mode))
		{
			Logger.getLogger(H2Helper.class.getName()).log(Level.SEVERE, "Unknown usage mode");
			return usage;
		}
		// The first placeholder is the upper bound (end) and the second the lower (start), both
		// bound as strings.
		String sql = String.format("SELECT common_name, %s AS data, timestamp FROM usage WHERE timestamp <= ? AND timestamp >= ? ORDER BY timestamp ASC LIMIT 50000;",mode);
		HashMap<String,Long> lasts = new HashMap<String,Long>();
		try {
	        PreparedStatement st = this.connection.prepareStatement(sql);
	        st.setString(1, end);
	        st.setString(2, start);
	        ResultSet resultSet = st.executeQuery();
	        while(resultSet.next())
	        {
	            String userName = resultSet.getString("common_name");
	            if(!usage.containsKey(userName))
	            {
	                usage.put(userName,new TreeMap<String,String>());
	                lasts.put(userName, 0l);
	            }
	            // Running sum per user, seeded with 0 on the user's first row: deltas 100, 50 and
	            // 25 give points 100, 150 and 175.
	            long byteToSend = resultSet.getLong("data")+lasts.get(userName);
	            // Appending "000" turns epoch seconds into a millisecond string; the TreeMap
	            // orders these keys as strings.
	            usage.get(userName).put(resultSet.getString("timestamp")+"000",byteToSend+"");
	            lasts.put(userName, byteToSend);
	        }
	        resultSet.close();
	        st.close();
	    } catch (SQLException ex) {
	    	Logger.getLogger(H2Helper.class.getName()).log(Level.SEVERE, null, ex);
	    }
		return usage;
    }

    @Override
    public HashMap<String,TreeMap<String,String>> getUserUsage(String user, String start, String end)
    {
            String sql = "SELECT  bytes_sent, bytes_received, timestamp FROM usage WHERE common_name=? AND timestamp <= ? AND timestamp >= ? ORDER BY timestamp ASC LIMIT 50000;";
            HashMap<String,TreeMap<String,String>> usage = new HashMap<String,TreeMap<String,String>>();
            usage.put("Download", new TreeMap<String,String>());
            usage.put("Upload", new TreeMap<String,String>());
            long bytes_sent = 0;
            long bytes_received = 0;
            try {
                    PreparedStatement st = this.connection.prepareStatement(sql);
                    st.setString(1, user);
                    st.setString(2, end);
                    st.setString(3, start);
                    ResultSet resultSet = st.executeQuery();
                    while(resultSet.next())
                    {
                        bytes_received += resultSet.getLong("bytes_received");
                        bytes_sent += resultSet.getLong("bytes_sent");
                        // Download is fed from bytes_sent and Upload from bytes_received, as the
                        // DOWNLOAD and UPLOAD constants map them, and both run cumulatively:
                        // deltas 10 then 5 give 10 then 15.
                        usage.get("Download").put(resultSet.getString("timestamp")+"000",bytes_sent+"");
                        usage.get("Upload").put(resultSet.getString("timestamp")+"000",bytes_received+"");
                    }
                    resultSet.close();
                    st.close();
            } catch (SQLException ex) {
                    Logger.getLogger(H2Helper.class.getName()).log(Level.SEVERE, null, ex);
            }
            return usage;
    }

    @Override
    public HashMap<String,TreeMap<String,String>> getServer(String start, String end)
    {
            // Ranges of 604800 seconds (a week) or more use daily buckets, shorter ones hourly:
            // start 0 and end 86400 give 3600-second buckets. A non-integer start or end throws
            // NumberFormatException, which is not caught here.
            int duration = Integer.parseInt(end)-Integer.parseInt(start);
            int interval = 3600;
            if(duration >= 604800)
            {
                interval = 86400;
            }
            String sql = "SELECT  bytes_sent, bytes_received, timestamp FROM usage WHERE timestamp <= ? AND timestamp >= ? ORDER BY timestamp ASC LIMIT 50000;";
            HashMap<String,TreeMap<String,String>> usage = new HashMap<String,TreeMap<String,String>>();
            usage.put("Download", new TreeMap<String,String>());
            usage.put("Upload", new TreeMap<String,String>());
            long bytes_sent = 0;
            long bytes_received = 0;
            int timestamp = Integer.parseInt(start);
            try {
                    PreparedStatement st = this.connection.prepareStatement(sql);
                    st.setString(1, end);
                    st.setString(2, start);
                    ResultSet resultSet = st.executeQuery();
                    while(resultSet.next())
                    {
                        // Closes every bucket that ends at or before this row, writing its sums
                        // (zero for empty buckets) keyed by the bucket start. With interval 3600
                        // from 0, a row at 7300 writes buckets 0 and 3600, then adds into the
                        // bucket at 7200.
                        while(timestamp + interval <= Integer.parseInt(resultSet.getString("timestamp")))
                        {
                            usage.get("Download").put(timestamp+"000",bytes_sent+"");
                            usage.get("Upload").put(timestamp+"000",bytes_received+"");
                            bytes_received = 0;
                            bytes_sent = 0;
                            timestamp += interval;
                        }
                        bytes_received += resultSet.getLong("bytes_received");
                        bytes_sent += resultSet.getLong("bytes_sent");
                    }
                    // The last open bucket is written only when it has a nonzero sum, so a
                    // trailing bucket of zero rows is left out.
                    if(bytes_received != 0 || bytes_sent != 0)
                    {
                        usage.get("Download").put(timestamp+"000",bytes_sent+"");
                        usage.get("Upload").put(timestamp+"000",bytes_received+"");
                    }
                    resultSet.close();
                    st.close();
            } catch (SQLException ex) {
                    Logger.getLogger(H2Helper.class.getName()).log(Level.SEVERE, null, ex);
            }
            return usage;
    }
	
	/**
	 * Called from the base constructor after createDB, so the table exists; on an SQL error it
	 * returns the names read so far.
	 */
	ArrayList<String> initUserList() {
		String sql = "SELECT DISTINCT common_name FROM usage ORDER BY common_name ASC";
	    ArrayList<String> us = new ArrayList<String>();
	    try {
	        Statement st = connection.createStatement();
	        ResultSet rs = st.executeQuery(sql);
	        while(rs.next())
	        	us.add(rs.getString("common_name"));
	        rs.close();
	        st.close();
	    } catch (SQLException ex) {
	    	Log.e("SQL error : "+ex.getMessage());
	    }
	    return us;
	}

	@Override
        public void addUsage(String common_name, String real_adress, long bytes_received, long bytes_sent, String connected_since, long timestamp)
        {
            String sqlInsert = "INSERT INTO usage (common_name, real_address, bytes_received, raw_bytes_received, bytes_sent, raw_bytes_sent, connected_since, timestamp) VALUES(?, ?, ?, ?, ?, ?, ?, ?);";
            // The user's latest row holds the cumulative counters from the previous sample.
            String sqlSelectLast = "SELECT raw_bytes_received, raw_bytes_sent, connected_since FROM usage WHERE common_name=? ORDER BY timestamp DESC LIMIT 1;";

            try {
            	PreparedStatement st = connection.prepareStatement(sqlSelectLast);
            	st.setString(1, common_name);
            	ResultSet resultSet = st.executeQuery();

            	// The raw counters are stored as given; only the delta columns are adjusted below.
            	long raw_bytes_received = bytes_received;
                long raw_bytes_sent = bytes_sent;

                if(resultSet.next())
                {
                    long last_bytes_received = resultSet.getLong("raw_bytes_received");
                    long last_bytes_sent = resultSet.getLong("raw_bytes_sent");
                    // The same connected_since means the same session, whose counters are
                    // cumulative, so the previous raw values are subtracted: raw 1500 after raw
                    // 1000 stores 500. A different value is a new session with restarted counters,
                    // so the full value is stored as the delta.
                    if(resultSet.getString("connected_since").equals(connected_since))
                    {
                        bytes_received -= last_bytes_received;
                        bytes_sent -= last_bytes_sent;
                    }
                }
                resultSet.close();
                st.close();
                st = this.connection.prepareStatement(sqlInsert);
                
                st.setString(1, common_name);
                st.setString(2, real_adress);
                st.setLong(3, bytes_received);
                st.setLong(4, raw_bytes_received);
                st.setLong(5, bytes_sent);
                st.setLong(6, raw_bytes_sent);
                st.setString(7, connected_since);
                st.setLong(8, timestamp);
                st.execute();
                st.close();
                // Keeps the list returned by getUserList in step with the table without querying
                // again.
                if(!this.users.contains(common_name))
                {
            		Log.d("New user : "+common_name);
                	this.users.add(common_name);
                }
            } catch (SQLException ex) {
                Logger.getLogger(H2Helper.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

	
}
