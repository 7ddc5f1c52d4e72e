/*
 * Holds one JDBC connection to a SQLite file, database.db by default, plus the table names the
 * parsers write to. Connect must come before CreateTable, InsertQuery, ExecQuery or
 * Check_Table_Exists, and Disconnect closes the connection afterwards. Each table has a row number
 * No as primary key, an ID with a unique index, and a Protein text. Every SQL error prints an
 * ERROR line and exits the program.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class CSQLITE 
{
	public String dbname;
	public String swissprot_table;
	public String nr_table;
	public String tigrfam_table;
	public String pfam_table;
	public Connection con;
	
	public CSQLITE()
	{
		dbname = "database.db";
		swissprot_table = "swissprot";
		nr_table = "nr";
		tigrfam_table = "tigrfam";
		pfam_table = "pfam";
		con = null;
	}
	//----------------
	public void Connect()
	{
		//delete files if mistaken connected before
        File f_dbname_journal = new File(String.format("%s-journal", dbname));
        // When a "<dbname>-journal" file exists, both it and the database file are deleted, so the
        // connection opens a new empty database.
        if(f_dbname_journal.isFile())//sqlite crash
        {
        	f_dbname_journal.delete();
        	File f_dbname = new File(dbname);
        	f_dbname.delete();
        }
		try 
        {
            // Loads the sqlite-jdbc driver class so DriverManager can resolve the jdbc:sqlite:
            // URL.
            Class.forName("org.sqlite.JDBC");
			con = DriverManager.getConnection(String.format("jdbc:sqlite:%s", dbname));  
        }
        catch (SQLException e)
        {
        	System.err.println(String.format("ERROR::CSQLITE:Connect: %s", e.toString()));
			System.exit(1);
        }
        catch (ClassNotFoundException e)
        {
        	System.err.println(String.format("ERROR::CSQLITE:Connect: %s", e.toString()));
			System.exit(1);
        }
	}
	//----------------
	public void CreateTable(String p_table_name)
	{
		try
		{
			Statement stm = con.createStatement();
			// IF NOT EXISTS makes repeated calls harmless and keeps existing rows; the unique
			// index makes a second insert with the same ID fail.
			String query = String.format("create table if not exists %s (No int not null, ID varchar(100) not null, Protein text not null, primary key(No));", p_table_name);
			stm.executeUpdate(query);
			//unique index
			query = String.format("create unique index if not exists idx_%s on %s(ID)", p_table_name, p_table_name);
			stm.executeUpdate(query);
		}
		catch (SQLException e)
        {
        	System.err.println(String.format("ERROR::CSQLITE:CreateTable: %s", e.toString()));
			System.exit(1);
        }
	}
	//----------------
	public boolean Check_Table_Exists(String p_table_name)
	{
		// True when sqlite_master lists any object of that name, which covers indexes as well as
		// tables.
		String query = String.format("select name from sqlite_master where name=\"%s\"", p_table_name);
		ArrayList<String> a_result = ExecQuery(query);
		
		if(a_result.size() != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	//----------------
	public void InsertQuery(String p_query)
	{
		try
		{
			Statement stm = con.createStatement();
			stm.executeUpdate(p_query);
			stm.close();
		}
		catch (SQLException e)
        {
        	System.err.println(String.format("ERROR::CSQLITE:InsertQuery: %s", e.toString()));
			System.exit(1);
        }
	}
    //----------------
	public ArrayList<String> ExecQuery(String p_query)
	{
		ArrayList<String> a_result = new ArrayList<String>();
		try
		{
			Statement stm = con.createStatement();
			ResultSet rs = stm.executeQuery(p_query);
			while(rs.next())
			{
				// Only the first column of each row is kept, as a string.
				a_result.add(rs.getString(1));
			}
			rs.close();
			stm.close();
			return a_result;
		}
		catch (SQLException e)
        {
        	System.err.println(String.format("ERROR::CSQLITE:ExecQuery: %s", e.toString()));
			System.exit(1);
        }
		return a_result;
	}
	//----------------
	public void Disconnect()
	{
		try
		{
			con.close();
		}
		catch (SQLException e)
        {
        	System.err.println(String.format("ERROR::CSQLITE:Disconnect: %s", e.toString()));
			System.exit(1);
        }
	}
}
