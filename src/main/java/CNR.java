/*
 * Rewrites a protein FASTA file so each header is just the numeric ID from its gi field, wraps
 * sequences to 60 residues per line, and records each ID's protein name in h_nr or the SQLite nr
 * table. Parsing_NR streams the input once, holding one record in id, protein and sequence, and
 * writes it only when the next header or the end of file arrives. Records without a parsable ID or
 * with a name matching abnormal_name are dropped. On success nr_fasta_file points at the rewritten
 * file.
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

public class CNR
{
	public String nr_fasta_file;
	public String reform_faa_file;
	public boolean not_use_sqlite;
	public CSQLITE pSQLITE;
	public TreeMap<String, String> h_nr;
	public String abnormal_name;
	
	public CNR()
	{
		nr_fasta_file = "";
		reform_faa_file = "";
		not_use_sqlite = false;
		
		pSQLITE = new CSQLITE();	
		h_nr = new TreeMap<String, String>();
		
		// Matched case-insensitively anywhere in the name, so these words inside a longer name
		// also drop the record.
		abnormal_name = "(unknown|hypothetical|unclassified|uncharacterized|putative|predicted|conserved)";		
	}
	//----------------
	public void Parsing_NR()
	{
		//Parsing_NR
		try
		{
			//sqlite
			if(not_use_sqlite == false)
			{
				pSQLITE.Connect();
				pSQLITE.CreateTable(pSQLITE.nr_table);
				// With auto-commit off every insert joins one transaction; turning it back on at
				// the end commits them.
				pSQLITE.con.setAutoCommit(false);
			}
			BufferedReader bin = new BufferedReader(new FileReader(nr_fasta_file));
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
					Pattern p_head1 = Pattern.compile(">", Pattern.CASE_INSENSITIVE);
					Matcher m_head1 = p_head1.matcher(line);
	    			// Any line containing ">" counts as a header; the pending record is written
	    			// under the previous id before the state is reset.
	    			if(m_head1.find())//header
	    			{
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
						//keep only the first of the merged headers
						String[] a_line = line.split("\\cA");
						line = a_line[0];
						//>gi|62122623|ref|XP_597604.2| PREDICTED: ribosomal protein L27-like [Bos taurus] >
						//>ref|NP_001229539.1| tankyrase-binding protein 1 [Aquila chrysaetos canadensis] >
						//>gi|449451568|ref|XP_004143540.1| PREDICTED: protein AMSH-like ESCRT-0 complex subunit STAM-like [Cucumis sativus] >
						//with [species]
						Pattern p_head2 = Pattern.compile(">(\\S+)\\|(\\d+)\\|(\\S+)\\s+(.*.)\\s+\\[", Pattern.CASE_INSENSITIVE);
						Matcher m_head2 = p_head2.matcher(line);
						//without [species]
						Pattern p_head3 = Pattern.compile(">(\\S+)\\|(\\d+)\\|(\\S+)\\s+(.*.)", Pattern.CASE_INSENSITIVE);
						Matcher m_head3 = p_head3.matcher(line);
						// Example: the first sample header gives id "62122623" and protein
						// "PREDICTED: ribosomal protein L27-like", which abnormal_name then drops.
						// A header without a |digits| field, like the ref-only sample, matches
						// neither pattern, so that record is discarded.
						if(m_head2.find())
						{
							id = m_head2.group(2);
							protein = m_head2.group(4);
						}
						else if(m_head3.find())
						{
							id = m_head3.group(2);
							protein = m_head3.group(4);
						}
						//check_skip_protein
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
								// Quotes are doubled because the name sits in a double-quoted SQL
								// literal; n numbers kept records from 0 as the No key. A repeated
								// ID overwrites in h_nr but hits the unique ID index in SQLite,
								// where InsertQuery exits.
								protein = protein.replaceAll("\"", "\"\"");
								if(not_use_sqlite)
								{
									h_nr.put(id, protein);
								}
								else
								{
									String query = String.format("insert into %s values(%d, \"%s\", \"%s\")", pSQLITE.nr_table, n, id, protein);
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
				pSQLITE.con.setAutoCommit(true);
				pSQLITE.Disconnect();
			}
		}
		catch(IOException e)
		{
			System.err.println(String.format("ERROR::CNR::Parsing_NR: %s", e.toString()));
			System.exit(1);
		}
		catch (SQLException e)
        {
        	System.err.println(String.format("ERROR::CNR::Parsing_NR: %s", e.toString()));
			System.exit(1);
        }
		// Reached only when every step succeeded, since each handler exits.
		nr_fasta_file = reform_faa_file;
	}
	//----------------
	public void Split_Seq(BufferedWriter p_bout, String p_sequence)
	{
		int limit = 60;
		// Example: a 130-residue string gives lines of 60, 60 and 10; an empty one writes nothing.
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
				System.err.println(String.format("ERROR::CNR::Split_Seq: %s", e.toString()));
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
