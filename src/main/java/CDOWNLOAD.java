/*
 * Downloads four database files with wget -c and unpacks each one with gzip -d in the working
 * directory, one command at a time. After all four it checks that each expected unpacked file
 * exists and is not empty, and it exits with status 1 on the first one that fails. Run_Exec echoes
 * every command and the child's error output.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CDOWNLOAD {
	//variables
	public String swissprot_site = "ftp://ftp.uniprot.org/pub/databases/uniprot/current_release/knowledgebase/complete/uniprot_sprot.fasta.gz";
	public String tigrfam_site = "ftp://ftp.jcvi.org/pub/data/TIGRFAMs/TIGRFAMs_13.0_HMM.LIB.gz";
	public String pfam_site = "ftp://ftp.sanger.ac.uk/pub/databases/Pfam/current_release/Pfam-A.hmm.gz";
	public String nr_site = "ftp://ftp.ncbi.nlm.nih.gov/blast/db/FASTA/nr.gz";
	
	//main
	public void Run(){
		//Download Swiss-Prot database
		System.err.println("# Download: Swiss-Prot");
		// The whole command is a single shell string, so sh splits it into words. -c resumes a
		// partial download, and the file is saved under the last path component of the address.
		Run_Exec(new String[]{"/bin/sh", "-c", String.format("wget -c %s", swissprot_site)});
		// This must match the name wget saved, because gzip below is given only this name.
		swissprot_site = "uniprot_sprot.fasta.gz";
		// gzip -d replaces X.gz with X, which is the name the checks at the end look for.
		Run_Exec(new String[]{"/bin/sh", "-c", String.format("gzip -d %s", swissprot_site)});
		
		//Download TIGRFAMs database
		System.err.println("# Download: TIGRFAMs");
		Run_Exec(new String[]{"/bin/sh", "-c", String.format("wget -c %s", tigrfam_site)});
		tigrfam_site = "TIGRFAMs_13.0_HMM.LIB.gz";
		Run_Exec(new String[]{"/bin/sh", "-c", String.format("gzip -d %s", tigrfam_site)});
		
		//Download Pfam database
		System.err.println("# Download: Pfam");
		Run_Exec(new String[]{"/bin/sh", "-c", String.format("wget -c %s", pfam_site)});
		pfam_site = "Pfam-A.hmm.gz";
		Run_Exec(new String[]{"/bin/sh", "-c", String.format("gzip -d %s", pfam_site)});
		
		//Download NR Database
		System.err.println("# Download: NR");
		Run_Exec(new String[]{"/bin/sh", "-c", String.format("wget -c %s", nr_site)});
		nr_site = "nr.gz";
		Run_Exec(new String[]{"/bin/sh", "-c", String.format("gzip -d %s", nr_site)});
		
		//Checking uncompleted files
		if(!Check_File_Directory("./uniprot_sprot.fasta", 'f')){System.err.println("Please download Swiss-Prot fasta file");System.exit(1);}
		// These checks run only after every download and unpack attempt. A failure therefore stops
		// the program even if the other databases succeeded.
		if(!Check_File_Directory("./TIGRFAMs_13.0_HMM.LIB", 'f')){System.err.println("Please download TIGRFAMs LIB hmm profile");System.exit(1);}
		if(!Check_File_Directory("./Pfam-A.hmm", 'f')){System.err.println("Please download Pfam-A hmm profile");System.exit(1);}
		if(!Check_File_Directory("./nr", 'f')){System.err.println("Please download NR fasta file");System.exit(1);}
	}
	
	//functions
	public void Run_Exec(String[] p_a_query){//For Linux
		//variables
		Runtime runtime = Runtime.getRuntime();
		Process p = null;
		String err_line = "";
		BufferedReader berr = null;
		String join = "";
		
		// wget and gzip write progress and warnings to standard error, so those lines are echoed
		// with the ERROR prefix even when the command succeeds.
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
	 * Returns "" for an empty list. Elements are separated by ";".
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
	 * The separator appears only between elements, for example "wget -c x" from three words.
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
	/**
	 * Unlike the other checks of this kind, 'd' here needs only an existing directory, with no
	 * read or write test.
	 */
	public static boolean Check_File_Directory(String p_file, char p_type){//Check whether file or directory exists
		//variables
		File f = new File(p_file);
		
		//check
		if(p_type == 'd'){
			if(f.isDirectory()) return true;
			else return false;
		}
		else{
			if(f.isFile() && f.length() != 0) return true;
			else return false;
		}
	}
}
