/*
 * Reads an HMM profile file record by record and keeps, for each record ending in "//", its ACC
 * value and DESC text, unless the description matches abnormal_name. Run simply calls
 * Parsing_Pfam. Kept pairs go to h_pfam when not_use_sqlite is set, otherwise into the SQLite pfam
 * table in one transaction that is committed when auto-commit is turned back on.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CPFAM 
{
	public String pfam_profile_file;
	public boolean not_use_sqlite;
	public CSQLITE pSQLITE;
	public TreeMap<String, String> h_pfam;
	public String abnormal_name;
	
	public CPFAM()
	{
		pfam_profile_file = "";
		not_use_sqlite = false;
		
		pSQLITE = new CSQLITE();
		h_pfam = new TreeMap<String, String>();
		
		abnormal_name = "(unknown|hypothetical|unclassified|uncharacterized|putative|predicted|conserved)";
	}
	//----------------
	public void Run()
	{
		//make sqlite
		Parsing_Pfam();
	}
	//----------------
	public void Parsing_Pfam()
	{
		//Parsing_Pfam
		try
		{
			//sqlite
			if(not_use_sqlite == false)
			{
				pSQLITE.Connect();
				pSQLITE.CreateTable(pSQLITE.pfam_table);
				pSQLITE.con.setAutoCommit(false);
			}
			//--------------------
			BufferedReader bin = new BufferedReader(new FileReader(pfam_profile_file));
			//--------------------
			int n = 0;
			String acc = null;
			String protein = null;
			//--------------------
			String line = null;
			while((line = bin.readLine()) != null) 
			{	
				if(Line_Check(line, "^(|\\s+)$") || Line_Check(line, "^#"))					
				{
					//skip blank and comment lines
				}
				else
				{
					// ACC must be a single token running to the end of the line; a later ACC line
					// in the same record replaces the earlier one.
					Pattern p_acc = Pattern.compile("^ACC\\s+(\\S+)$", Pattern.CASE_INSENSITIVE);
	    			Matcher m_acc = p_acc.matcher(line);
	    			if(m_acc.find())
	    			{
						acc = m_acc.group(1);
					}
					Pattern p_desc = Pattern.compile("^DESC\\s+(.*.)$", Pattern.CASE_INSENSITIVE);
	    			Matcher m_desc = p_desc.matcher(line);
	    			if(m_desc.find())
	    			{
						protein = m_desc.group(1);
						// SKIP
						Pattern p_name = Pattern.compile(abnormal_name, Pattern.CASE_INSENSITIVE);
						Matcher m_name = p_name.matcher(protein);
						// Clearing acc as well means the record is skipped at "//" unless another
						// ACC line follows.
						if(m_name.find())
						{
							acc = null;
							protein = null;
						}
					}
	    			//end of record
	    			if(line.equals("//"))
	    			{
	    				if(acc != null && protein != null)
						{
	    					protein = protein.replaceAll("\"", "\"\"");
	    					if(not_use_sqlite)
							{
								h_pfam.put(acc, protein);
							}
							else
							{
								// Quotes in both values are doubled to fit inside double-quoted
								// SQL literals.
								String query = String.format("insert into %s values(%d, \"%s\", \"%s\")", pSQLITE.pfam_table, n, acc.replace("\"", "\"\""), protein);
								pSQLITE.InsertQuery(query);
							}
							n++;
						}
						//Initialize
						acc = null;
						protein = null;
	    			}
				}
			}
			//--------------------
			bin.close();
			//--------------------
			//sqlite
			if(not_use_sqlite == false)
			{
				pSQLITE.con.setAutoCommit(true);
				pSQLITE.Disconnect();
			}
		}
		catch(IOException e)
		{
			System.err.println(String.format("ERROR::CPFAM::Parsing_Pfam: %s", e.toString()));
			System.exit(1);
		}
		catch (SQLException e)
        {
        	System.err.println(String.format("ERROR::CPFAM::Parsing_Pfam: %s", e.toString()));
			System.exit(1);
        }
	}
	//----------------
    public boolean Line_Check(String p_line, String p_pattern)
    {
    	Pattern p_annot = Pattern.compile(p_pattern, Pattern.CASE_INSENSITIVE);
        Matcher m_annot = p_annot.matcher(p_line);
        if(m_annot.find())
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
