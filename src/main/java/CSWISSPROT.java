/*
 * Rewrites a protein FASTA file whose headers carry an OS= field so each header is just the middle
 * accession, wraps sequences to 60 residues per line, and records each accession's protein name in
 * h_swissprot or the SQLite swissprot table. Parsing_Swissprot streams the file once, holding one
 * record in id, protein and sequence and writing it when the next header or the end of file
 * arrives. Names matching abnormal_name drop the record. On success swissprot_fasta_file points at
 * the rewritten file.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSWISSPROT
{
	public String swissprot_fasta_file;
	public String reform_faa_file;
	public boolean not_use_sqlite;
	public CSQLITE pSQLITE;
	public TreeMap<String, String> h_swissprot;
	public String abnormal_name;
	
	public CSWISSPROT()
	{
		swissprot_fasta_file = "";
		reform_faa_file = "";
		not_use_sqlite = false;
		
		pSQLITE = new CSQLITE();	
		h_swissprot = new TreeMap<String, String>();
		
		abnormal_name = "(unknown|hypothetical|unclassified|uncharacterized|putative|predicted|conserved)";		
	}
	//----------------
	public void Parsing_Swissprot()
	{
		//Parsing_Swissprot
		try
		{
			//sqlite
			if(not_use_sqlite == false)
			{
				pSQLITE.Connect();
				pSQLITE.CreateTable(pSQLITE.swissprot_table);
				pSQLITE.con.setAutoCommit(false);
			}
			BufferedReader bin = new BufferedReader(new FileReader(swissprot_fasta_file));
			BufferedWriter bout = new BufferedWriter(new FileWriter(reform_faa_file));
			//--------------------
			int n = 0;
			String id = null;
			String protein = null;
			StringBuffer sequence = new StringBuffer();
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
					//header
					Pattern p_head = Pattern.compile(">(\\S+)\\|(\\S+)\\|(\\S+)\\s+(.*.)\\s+OS=", Pattern.CASE_INSENSITIVE);
	    			Matcher m_head = p_head.matcher(line);
					if(m_head.find())
					{
	    				// The previous record is written here, before its id is overwritten.
	    				if(id != null && protein != null)
						{
	    					//Output
	    					bout.write(String.format(">%s\n", id));
	    					bout.flush();
							Split_Seq(bout, sequence.toString());
						}
	    				//Initialize
	    				id = null;
	    				protein = null;
						sequence.delete(0, sequence.length());
						id = m_head.group(2);
						protein = m_head.group(4);
						if(id != null && protein != null)
						{
							// SKIP
							Pattern p_name = Pattern.compile(abnormal_name, Pattern.CASE_INSENSITIVE);
							Matcher m_name = p_name.matcher(protein);
							if(m_name.find())
							{
								id = null;
								protein = null;
							}
							else
							{
								// Quotes are doubled for the double-quoted SQL literals; n counts
								// kept records from 0 as the No key. A repeated accession
								// overwrites in h_swissprot but breaks the unique ID index in
								// SQLite, where InsertQuery exits.
								protein = protein.replaceAll("\"", "\"\"");
								if(not_use_sqlite)
								{
									h_swissprot.put(id, protein);
								}
								else
								{
									String query = String.format("insert into %s values(%d, \"%s\", \"%s\")", pSQLITE.swissprot_table, n, id.replace("\"", "\"\""), protein);
									pSQLITE.InsertQuery(query);
								}
								n++;
							}
						}
						else
						{
							id = null;
							protein = null;
						}
	    			}
	    			//sequence
	    			else
	    			{
	    				// Lines of dropped records are collected too, then cleared at the next
	    				// header without being written.
	    				sequence.append(line);
	    			}
				}
			}
			//--------------------
			if(id != null && protein != null)
			{
				bout.write(String.format(">%s\n", id));
				bout.flush();
				Split_Seq(bout, sequence.toString());
			}
			//Initialize
			id = null;
			protein = null;
			sequence.delete(0, sequence.length());
			//--------------------
			bin.close();
			bout.close();
			//--------------------
			//sqlite
			if(not_use_sqlite == false)
			{
				// Turning auto-commit back on commits every insert of this run as one transaction.
				pSQLITE.con.setAutoCommit(true);
				pSQLITE.Disconnect();
			}
		}
		catch(IOException e)
		{
			System.err.println(String.format("ERROR::CSWISSPROT::Parsing_Swissprot: %s", e.toString()));
			System.exit(1);
		}
		catch (SQLException e)
        {
        	System.err.println(String.format("ERROR::CSWISSPROT::Parsing_Swissprot: %s", e.toString()));
			System.exit(1);
        }
		// Reached only on success, since each handler exits.
		swissprot_fasta_file = reform_faa_file;
	}
	//----------------
	public void Split_Seq(BufferedWriter p_bout, String p_sequence)
	{
		int limit = 60;
		// Example: 130 residues give lines of 60, 60 and 10; an empty sequence writes nothing.
		for(int i = 0; i < p_sequence.length(); i = i + limit)
		{
			try
			{
				if((p_sequence.length()-i) < limit)
				{
					p_bout.write(p_sequence.substring(i, p_sequence.length()) + "\n");
				}
				else
				{
					p_bout.write(p_sequence.substring(i, i+limit) + "\n");
				}
				p_bout.flush();
			}
			catch(IOException e)
			{
				System.err.println(String.format("ERROR::CSWISSPROT::Split_Seq: %s", e.toString()));
				System.exit(1);
			}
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
