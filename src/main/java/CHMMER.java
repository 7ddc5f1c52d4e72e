/*
 * Runs hmmsearch on a query profile and a target sequence file, and reads a tab-separated hit
 * table into per-target maps. Makehash_HMMER needs fep_bh_output_file and db set first; it keeps
 * only rows whose fep column is 1, filling h_fep with "db:acc" labels and h_hmmer with accessions
 * grouped by e-value. Makehash_Besthit must run after it, reducing h_hmmer to the lowest e-value
 * group per target in h_besthit. Run_Exec launches the command and echoes it; an I/O or
 * interruption failure prints an ERROR line and exits the program.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CHMMER
{
	public String fep_bh_output_file;
	public String type;
	public String db;
	public String hmmsearch_path;
	public int n_thread;
	public boolean no_hmm_heuristic;
	/**
	 * Target name to one "db:acc" string per kept row, in file order; a repeated accession is
	 * added again.
	 */
	public TreeMap<String, ArrayList<String>> h_fep;
	/**
	 * Target name to e-value to accessions; the inner TreeMap keeps e-values ascending, so its
	 * first key is the best hit.
	 */
	public TreeMap<String, TreeMap<Double, ArrayList<String>>> h_hmmer;
	public TreeMap<String, TreeMap<Double, ArrayList<String>>> h_besthit;
	
	public CHMMER()
	{
		fep_bh_output_file = "";
		type = "";
		db = "";
		hmmsearch_path = "";
		n_thread = 1;
		no_hmm_heuristic = false;
		
		h_fep = new TreeMap<String, ArrayList<String>>();
		h_hmmer = new TreeMap<String, TreeMap<Double, ArrayList<String>>>();
		h_besthit = new TreeMap<String, TreeMap<Double, ArrayList<String>>>();
	}
	//----------------
	public void Run_HMMSEARCH(String p_query_profile_file, String p_target_file, String p_hmmsearch_output_file)
	{
		// Both branches pass the values to sh as positional parameters $1 to $5, with "sh" filling
		// $0, and the script quotes each one, so paths with spaces stay single arguments. --max is
		// added only when no_hmm_heuristic is set, and stdout goes to /dev/null, so Run_Exec only
		// has stderr to drain.
		if(no_hmm_heuristic)
		{
			//hmmsearch --max --cpu n --domtblout output.dm query.hmm input.faa
			Run_Exec(new String[]{"/bin/sh", "-c", "\"$1\" --max --cpu \"$2\" --domtblout \"$3\" \"$4\" \"$5\" > /dev/null", "sh", hmmsearch_path, String.valueOf(n_thread), p_hmmsearch_output_file, p_query_profile_file, p_target_file});	
		}
		else
		{
			//hmmsearch --cpu n --domtblout output.dm query.hmm input.faa
			Run_Exec(new String[]{"/bin/sh", "-c", "\"$1\" --cpu \"$2\" --domtblout \"$3\" \"$4\" \"$5\" > /dev/null", "sh", hmmsearch_path, String.valueOf(n_thread), p_hmmsearch_output_file, p_query_profile_file, p_target_file});	
		}
	}
	//----------------
	public void Makehash_HMMER()
	{
		//Makehash_HMMER
		if(Check_File_Directory(fep_bh_output_file, 'f'))
		{
			// Nothing is read when the file is missing or empty, because the 'f' check also
			// requires a non-zero length.
			try
			{
				BufferedReader bin = new BufferedReader(new FileReader(fep_bh_output_file));
				//--------------------
				String target = "";
				String acc = "";
				double evalue = 0;
				int fep = -1;
				//--------------------
				String line = null;
				while((line = bin.readLine()) != null)
				{
					if
					(
						Line_Check(line, "^(|\\s+)$") || 
						Line_Check(line, "^#") || 
						Line_Check(line, "^Target_Name\tTarget_Accession")					
					)
					{
						//skip blank, comment and header lines
					}
					else
					{
						// Each data line needs at least 30 tab-separated fields; indexes 0, 4, 6
						// and 29 give target, accession, e-value and the fep flag, and a
						// non-numeric e-value or flag throws NumberFormatException.
						String[] a_line = line.split("\\t");
						//--------------------
						target = a_line[0];	
						acc = a_line[4];	
						evalue = Double.parseDouble(a_line[6]);	
						fep = Integer.parseInt(a_line[29]);
						if(fep == 1)
						{
							//h_fep
							if(h_fep.containsKey(target))
							{
								h_fep.get(target).add(String.format("%s:%s", db, acc));
							}
							else
							{
								ArrayList<String> a_value = new ArrayList<String>();
								a_value.add(String.format("%s:%s", db, acc));
								h_fep.put(target, a_value);
							}
							//h_hmmer
							if(h_hmmer.containsKey(target) == false)
							{
								ArrayList<String> a_value = new ArrayList<String>();
								a_value.add(acc);
								
								TreeMap<Double, ArrayList<String>> h_sort = new TreeMap<Double, ArrayList<String>>();
								h_sort.put(evalue, a_value);
								
								h_hmmer.put(target, h_sort);
							}
							else
							{
								TreeMap<Double, ArrayList<String>> h_sort = h_hmmer.get(target);
								
								if(h_sort.containsKey(evalue))
								{
									h_sort.get(evalue).add(acc);
								}
								else
								{
									ArrayList<String> a_value = new ArrayList<String>();
									a_value.add(acc);
									h_hmmer.get(target).put(evalue, a_value);
								}
							}
						}
					}
				}
				bin.close();
			}
			catch(IOException e)
			{
				System.err.println(String.format("ERROR::CHMMER::Makehash_HMMER: %s", e.toString()));
				System.exit(1);
			}
		}
	}	
	//----------------
	public void Makehash_Besthit()
	{
		//Makehash_Besthit
		Object[] a_target = h_hmmer.keySet().toArray();
		for(int i = 0; i < a_target.length; i++)
		{
			String target = (String)a_target[i];	
			TreeMap<Double, ArrayList<String>> h_sort = h_hmmer.get(target);	
			Object[] a_evalue = h_sort.keySet().toArray();
			if(a_evalue.length > 0)
			{
				//keys are sorted, so the first one is the lowest e-value
				double best_evalue = (Double)a_evalue[0];	
				TreeMap<Double, ArrayList<String>> h_value = new TreeMap<Double, ArrayList<String>>();
				h_value.put(best_evalue, h_hmmer.get(target).get(best_evalue));	
				h_besthit.put(target, h_value);	
			}
		}
	}
	//----------------
    public boolean Line_Check(String p_line, String p_pattern)
    {
    	// Compiled case-insensitively on every call, and find() searches anywhere in the line, so
    	// only ^ and $ anchor the match; "^(|\\s+)$" accepts empty or whitespace-only lines.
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
    //----------------
    public boolean Check_File_Directory(String p_file, char p_type)
    {
    	File f = new File(p_file);
    	// Any character other than 'd' selects the file test.
    	if(p_type == 'd')
    	{
    		if(f.isDirectory() && f.canRead() && f.canWrite())
        	{
    			return true;
            }
            else
            {
            	return false;
            }	
    	}
    	else
    	{
    		if(f.isFile() && f.length() != 0)
            {
            	return true;
            }
            else
            {
            	return false;
            }
    	}
    }
    //----------------
  	public void Run_Exec(String[] p_a_query)
  	{
  		try
        {
  			// The joined string is only echoed; exec receives the array itself.
  			String join = Join(" ", p_a_query);
  			System.err.println(join);
  			
			Process p = Runtime.getRuntime().exec(p_a_query);
			
			BufferedReader berr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			try 
			{
				String err_line = "";
				// Stderr is read to the end before waitFor, which keeps the child from blocking on
				// a full pipe; every line gets the ERROR prefix, even from a successful run.
				while((err_line = berr.readLine())!=null)
				{
					System.err.println(String.format("ERROR::CHMMER::Run_Exec: %s", err_line));
					p.getOutputStream().flush();
				}
				berr.close();
				p.getErrorStream().close();
				p.getInputStream().close();
				p.getOutputStream().close();
				p.waitFor();//wait until process is finished
				p.destroy();
	        }
	        catch (InterruptedException e)
	        {	
	        	p.getErrorStream().close();
	        	p.getInputStream().close();
	        	p.getOutputStream().close();
	        	p.destroy();
	        	System.err.println(String.format("ERROR::CHMMER::Run_Exec: %s", e.toString()));
				System.exit(1);
	        }
        }
        catch(IOException e)
        {
        	System.err.println(String.format("ERROR::CHMMER::Run_Exec: %s", e.toString()));
			System.exit(1);
        }
  	}
  	//----------------
	public String Join(ArrayList<String> p_a)
	{
		// Items are separated by ";" with none at the end; an empty list gives "".
		String join = "";
		for(int i = 0; i < p_a.size(); i++)
		{
			join += p_a.get(i);
			if(i < p_a.size()-1)
			{
				join += ";";
			}
		}
		return join;
	}
	//----------------
	public String Join(String p_sep, String[] p_a_string)
	{
		// Example: separator " " and {"sh", "-c", "x"} give "sh -c x".
		String join = "";
		for(int i = 0; i < p_a_string.length; i++)
		{
			join += p_a_string[i];
			if(i < p_a_string.length-1)
			{
				join += p_sep;
			}
		}
		return join;
	}
}
