/*
 * Builds a protein search database from a FASTA file when no index files are present, runs
 * blastall or BLAST+ blastp through /bin/sh, then loads a tab-separated FEP_BH result file into
 * maps. Makehash_BLAST fills h_fep and h_blast from the rows whose FEP flag is 1. Makehash_Besthit
 * must run after it, because it copies the lowest e-value entry of each query in h_blast into
 * h_besthit. Run_Exec prints each command and the child's error output, and it ends the JVM with
 * status 1 on an I/O error or an interrupt.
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

/*
 * Run BLAST or BLAST+ and collect the hits from the FEP_BH output.
 */
public class CBLAST {
	//variables
	public TreeMap<String, ArrayList<String>> h_fep; //For FEP database
	/**
	 * Keys are query ids. The inner TreeMap orders e-values ascending, and each list holds every
	 * subject tied at that e-value.
	 */
	public TreeMap<String, TreeMap<Double, ArrayList<String>>> h_blast; //Subjects per query, sorted by evalue
	/**
	 * Each query maps to a one-entry TreeMap holding only its smallest e-value.
	 */
	public TreeMap<String, TreeMap<Double, ArrayList<String>>> h_besthit; //Best hit per query
	/**
	 * Read only when it names an existing, non-empty regular file.
	 */
	public String fep_bh_output_file = "";//For FEP database
	public String type = "";
	/**
	 * Prefixed to each subject as "db:subject" in h_fep.
	 */
	public String db = "";//The name of database
	public String formatdb_path = "";//blast path
	public String blastall_path = "";//blast path
	public String makeblastdb_path = "";//blast+ path
	public String blastp_path = "";//blast+ path
	/**
	 * Passed as text to -a for blastall or to -num_threads for blastp.
	 */
	public int n_thread = 1;
	public String abnormal_name = "(unknown|hypothetical|unclassified|uncharacterized|putative|predicted|conserved)";
	
	//functions
	public CBLAST(){
		h_fep = new TreeMap<String, ArrayList<String>>();
		h_blast = new TreeMap<String, TreeMap<Double,ArrayList<String>>>();
		h_besthit = new TreeMap<String, TreeMap<Double,ArrayList<String>>>();
	}
	/**
	 * The shell gets "sh" as $0, and the words after it fill $1, $2 and so on in order.
	 */
	public void Run_BLAST(String p_query_file, String p_subject_file, String p_blast_output_file){//Blastall
		//variables
		String[] a_query = {};
		//paths go to sh as $1, $2, ... so that the shell does not split or run them
		
		if(!(Check_File_Directory(p_subject_file+".phr", 'f') && Check_File_Directory(p_subject_file+".pin", 'f') && Check_File_Directory(p_subject_file+".psq", 'f'))){
			// The database is formatted only when at least one of .phr, .pin or .psq is missing or
			// empty, and no non-empty .pal alias file exists either.
			if(!Check_File_Directory(p_subject_file+".pal", 'f')){//If there is no blast database making files, make.
				a_query = new String[]{"/bin/sh", "-c", "\"$1\" -i \"$2\" -p T", "sh", formatdb_path, p_subject_file};
				Run_Exec(a_query);
			}
		}
		
		// -m 9 asks for tabular output with comment lines. The shell redirect writes standard
		// output to the output file, so Run_Exec never reads it.
		a_query = new String[]{"/bin/sh", "-c", "\"$1\" -p blastp -i \"$2\" -d \"$3\" -F F -m 9 -a \"$4\" > \"$5\"", "sh", blastall_path, p_query_file, p_subject_file, String.valueOf(n_thread), p_blast_output_file};
		Run_Exec(a_query);
	}
	public void Run_BLAST_Plus(String p_query_file, String p_subject_file, String p_blast_output_file){//BLAST+
		//variables
		String[] a_query = {};
		
		if(!(Check_File_Directory(p_subject_file+".phr", 'f') && Check_File_Directory(p_subject_file+".pin", 'f') && Check_File_Directory(p_subject_file+".psq", 'f'))){
			if(!Check_File_Directory(p_subject_file+".pal", 'f')){//If there is no blast database making files, make.
				// The index files are written beside the input FASTA, which is why the next search
				// can find them again under the same base name.
				a_query = new String[]{"/bin/sh", "-c", "\"$1\" -dbtype prot -in \"$2\" -input_type fasta", "sh", makeblastdb_path, p_subject_file};
				Run_Exec(a_query);
			}
		}
		
		// -outfmt 7 is the BLAST+ tabular format with comment lines. blastp writes the file itself
		// through -out.
		a_query = new String[]{"/bin/sh", "-c", "\"$1\" -query \"$2\" -db \"$3\" -outfmt 7 -num_threads \"$4\" -out \"$5\"", "sh", blastp_path, p_query_file, p_subject_file, String.valueOf(n_thread), p_blast_output_file};
		Run_Exec(a_query);
	}
	/**
	 * Does nothing when the file is absent or empty. Calling it again adds rows on top of the
	 * existing maps rather than replacing them.
	 */
	public void Makehash_BLAST(){
		//variables
		BufferedReader bin;
		
		//read FEP_BH file
		if(Check_File_Directory(fep_bh_output_file, 'f')){
			try{
				bin = new BufferedReader(new FileReader(fep_bh_output_file));
				
				//variables
				String line = null;
				String[] a_line;
				ArrayList<String> a_value;
				String query, subject;
				double evalue;
				TreeMap<Double, ArrayList<String>> h_sort;
				int fep = -1;
					
				//read the file
				while((line = bin.readLine()) != null){
					// Skips blank or whitespace-only lines, "#" comment lines and the header row.
					// The patterns match case-insensitively.
					if(Line_Check(line, "^(|\\s+)$") || Line_Check(line, "^#") || Line_Check(line, "^Query\\tSubject")) continue;
					a_line = line.split("\\t");
					query = a_line[0];
					subject = a_line[1];
					// The e-value comes from tab field 11 and the FEP flag from field 15. A kept
					// row with fewer fields or a non-numeric value throws an unchecked exception,
					// which the IOException handler does not catch.
					evalue = Double.parseDouble(a_line[10]);
					fep = Integer.parseInt(a_line[14]);
					
					//only 1
					if(fep != 1) continue;
					// Repeated subjects are appended again and are not removed as duplicates.
					if(h_fep.containsKey(query)) h_fep.get(query).add(String.format("%s:%s", db, subject));
					else{
						a_value = new ArrayList<String>();
						a_value.add(String.format("%s:%s", db, subject));
						h_fep.put(query, a_value);
					}
					
					//if there is no query, does not matter which subject or evalue is big or small.
					if(!h_blast.containsKey(query)){
						a_value = new ArrayList<String>();
						a_value.add(subject);
						h_sort = new TreeMap<Double, ArrayList<String>>();
						h_sort.put(evalue, a_value);
						h_blast.put(query, h_sort);
					}
					else{
						// For a query already seen, hits with an equal e-value share one list. For
						// example, two rows at 1e-30 both end up under the key 1.0E-30.
						h_sort = h_blast.get(query);
						if(h_sort.containsKey(evalue)) h_sort.get(evalue).add(subject);
						else{
							a_value = new ArrayList<String>();
							a_value.add(subject);
							h_blast.get(query).put(evalue, a_value);
						}
					}
				}
				bin.close();
			}
			catch (IOException e) {System.err.println("ERROR::CSWISSPROT::Makehash_BLAST: "+e.toString());System.exit(1);}
		}
	}
	/**
	 * Rerunning this method overwrites the entry for each query. The stored list is the same
	 * object that h_blast holds, not a copy.
	 */
	public void Makehash_Besthit(){
		//variables
		Object[] a_query;
		String query;
		TreeMap<Double, ArrayList<String>> h_sort;
		TreeMap<Double, ArrayList<String>> h_value;
		Object[] a_evalue;
		double best_evalue;
		
		//find the besthit
		a_query = h_blast.keySet().toArray();
		for(int i=0; i<a_query.length; i++){
			query = (String)a_query[i];
			h_sort = h_blast.get(query);
			a_evalue = h_sort.keySet().toArray();
			if(a_evalue.length > 0){
				// TreeMap keys come out ascending, so index 0 is the smallest e-value. For
				// example, {1e-50:[A], 1e-10:[B,C]} becomes {1e-50:[A]}.
				best_evalue = (Double)a_evalue[0];
				h_value = new TreeMap<Double, ArrayList<String>>();
				h_value.put(best_evalue, h_blast.get(query).get(best_evalue));
				h_besthit.put(query, h_value);
			}
		}
	}
	public boolean Line_Check(String p_line, String p_pattern){//Check whether there exists in the line
		//variables
		Pattern p_annot;
		Matcher m_annot;
		
		//check
		p_annot = Pattern.compile(p_pattern, Pattern.CASE_INSENSITIVE);
		// The pattern is compiled on every call. find() matches anywhere in the line unless the
		// pattern itself is anchored.
		m_annot = p_annot.matcher(p_line);
		if(m_annot.find()) return true;
		
		return false;
	}
	public boolean Check_File_Directory(String p_file, char p_type){//Check whether file or directory exists
		//variables
		File f = new File(p_file);
		
		//check
		if(p_type == 'd'){
			// 'd' requires a directory that is both readable and writable. Any other character
			// asks for a non-empty regular file, so an empty file counts as absent.
			if(f.isDirectory() && f.canRead() && f.canWrite()) return true;
			else return false;
		}
		else{
			if(f.isFile() && f.length() != 0) return true;
			else return false;
		}
	}
	/**
	 * Only standard error is drained, and each line is echoed with a prefix. The streams are
	 * closed before waitFor, and an interrupt or I/O error ends the JVM with status 1.
	 */
	public void Run_Exec(String[] p_a_query){//For Linux
		//variables
		Runtime runtime = Runtime.getRuntime();
		Process p = null;
		String err_line = "";
		BufferedReader berr = null;
		String join = "";
		
		try{
			//check commands
			join = Join(" ", p_a_query);
			System.err.println(join);
			
			//execute
			p = runtime.exec(p_a_query);
			berr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			try{
				while ((err_line = berr.readLine()) != null){
					System.err.println("ERROR::CBLAST::Run_Exec: "+err_line);
					p.getOutputStream().flush();
				}
				berr.close();p.getErrorStream().close();p.getInputStream().close();p.getOutputStream().close();
				p.waitFor();
				p.destroy();
			}
			catch (InterruptedException e) {p.getErrorStream().close();p.getInputStream().close();p.getOutputStream().close();p.destroy();System.err.println("ERROR::CBLAST::Run_Exec: "+e.toString());System.exit(1);}
		}
		catch (IOException e) {System.err.println("ERROR::CBLAST::Run_Exec: "+e.toString());System.exit(1);}
	}
	/**
	 * Returns "" for an empty list. For ["a","b"] it returns "a;b".
	 */
	public String Join(ArrayList<String> p_a){//Joining by ";"	
		//variables
		String join = "";
		
		//join
		for(int i=0; i<p_a.size(); i++){
			join += p_a.get(i);
			if(i < p_a.size()-1) join += ";";
		}
		
		return join;
	}
	/**
	 * Puts the separator only between elements. For example, (" ", {"sh","-c","x"}) gives "sh -c
	 * x".
	 */
	public String Join(String p_sep, String[] p_a_string){//Join
		//variables
		String join = "";
		
		//join
		for(int i=0; i<p_a_string.length; i++){
			join += p_a_string[i];
			if(i < p_a_string.length-1) join += p_sep;
		}
		
		return join;
	}
}
