/*
 * Command-line entry point that parses arguments into static settings and makes sure the input
 * protein file and four database files exist. It downloads the databases through CDOWNLOAD when
 * asked, or when any database path is missing. It then copies every setting onto one CASSIGNMENT
 * object and starts one of its three run modes. The static fields act as shared configuration that
 * Option writes and main reads. Both help methods print usage to standard error and end the
 * process, so any call to them stops the run.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HBT_FEPD {
	/**
	 * Required input; Option rejects the run unless this names a non-empty regular file.
	 */
	public static String genes_faa_file = "";
	/**
	 * The four database paths start null; leaving any of them null or empty makes main download
	 * the databases and use fixed file names instead.
	 */
	public static String swissprot_fasta_file = null;
	public static String pfam_profile_file = null;
	public static String tigrfam_profile_file = null;
	public static String nr_fasta_file = null;

	/**
	 * Default output names, relative to the working directory.
	 */
	public static String output_file = "HBT_FEPD_top.txt";
	public static String output_fep_file = "HBT_FEPD_fep.txt";

	/**
	 * Set by -db_download; forces the download branch in main even when all four database paths
	 * are given.
	 */
	public static boolean db_download = false;

	/**
	 * Passed to CASSIGNMENT unchanged; Option does not check that it is positive.
	 */
	public static int n_thread = 1;

	/**
	 * External programs are given by bare name and no option changes them; the help text asks for
	 * them to be reachable on the search path.
	 */
	public static String blastall_path = "blastall";
	public static String formatdb_path = "formatdb";
	public static String makeblastdb_path = "makeblastdb";
	public static String blastp_path = "blastp";
	public static String hmmsearch_path = "hmmsearch";
	public static String tmp_path = "";

	/**
	 * Default 0.5; the extra help lists 0.2 to 0.5 as the range, but Option stores any double it
	 * can parse.
	 */
	public static double fep_range = 0.5;
	/**
	 * Set by -not_use_sqlite; Check_Manifest also writes it.
	 */
	public static boolean not_use_sqlite = false;
	public static boolean not_run_blast = false;
	public static boolean not_run_hmmer = false;
	public static boolean not_run_fep = false;
	public static boolean speed_up = false;
	public static boolean fep_top = false;
	public static boolean output_for_genecuraid = false;
	public static boolean no_hmm_heuristic = false;
	/**
	 * Each holds "tigrfam" or "pfam" according to the help text, but Option stores whatever string
	 * follows the flag.
	 */
	public static String swiss_tigrfam_fep = "tigrfam";
	public static String nr_pfam_fep = "pfam";

	public static boolean run_test = false;


	/**
	 * Order matters: Option must fill and check the settings before the database check reads them,
	 * and all fields must be copied onto CASSIGNMENT before one of its run methods starts.
	 */
	public static void main(String[] args) {
		Option(args); 

		// download the databases when requested or when any database path is missing
		if(db_download || swissprot_fasta_file == null || swissprot_fasta_file.isEmpty() || pfam_profile_file == null || pfam_profile_file.isEmpty()
				|| tigrfam_profile_file == null || tigrfam_profile_file.isEmpty() || nr_fasta_file == null || nr_fasta_file.isEmpty()){
			// Any paths passed on the command line are replaced below by fixed names in the
			// working directory, so with -db_download the user's database paths are ignored.
			CDOWNLOAD pCDOWNLOAD = new CDOWNLOAD();
			pCDOWNLOAD.Run();

			swissprot_fasta_file = "uniprot_sprot.fasta";
			tigrfam_profile_file = "TIGRFAMs_13.0_HMM.LIB";
			pfam_profile_file = "Pfam-A.hmm";
			nr_fasta_file = "nr";

			// Each downloaded file must be a non-empty regular file; otherwise Help prints usage
			// and exits with status 0.
			if(!Check_File_Directory(swissprot_fasta_file, 'f')) Help();
			if(!Check_File_Directory(tigrfam_profile_file, 'f')) Help();
			if(!Check_File_Directory(pfam_profile_file, 'f')) Help();
			if(!Check_File_Directory(nr_fasta_file, 'f')) Help();
		} // if


		// Every setting is copied field by field, so a new option needs a line here as well as in
		// Option.
		CASSIGNMENT pCASSIGNMENT = new CASSIGNMENT();

		pCASSIGNMENT.genes_faa_file = genes_faa_file;
		pCASSIGNMENT.swissprot_fasta_file = swissprot_fasta_file;
		pCASSIGNMENT.pfam_profile_file = pfam_profile_file;
		pCASSIGNMENT.tigrfam_profile_file = tigrfam_profile_file;
		pCASSIGNMENT.nr_fasta_file = nr_fasta_file;

		pCASSIGNMENT.blastall_path = blastall_path;
		pCASSIGNMENT.formatdb_path = formatdb_path;
		pCASSIGNMENT.blastp_path = blastp_path;
		pCASSIGNMENT.makeblastdb_path = makeblastdb_path;
		pCASSIGNMENT.hmmsearch_path = hmmsearch_path;

		pCASSIGNMENT.output_file = output_file;
		pCASSIGNMENT.output_fep_file = output_fep_file;

		pCASSIGNMENT.n_thread = n_thread;
		pCASSIGNMENT.fep_range = fep_range;
		pCASSIGNMENT.not_use_sqlite = not_use_sqlite;
		pCASSIGNMENT.not_run_blast = not_run_blast;
		pCASSIGNMENT.not_run_hmmer = not_run_hmmer;
		pCASSIGNMENT.not_run_fep = not_run_fep;

		pCASSIGNMENT.speed_up = speed_up;
		pCASSIGNMENT.fep_top = fep_top;
		pCASSIGNMENT.output_for_genecuraid = output_for_genecuraid;
		pCASSIGNMENT.no_hmm_heuristic = no_hmm_heuristic;
		pCASSIGNMENT.swiss_tigrfam_fep = swiss_tigrfam_fep;
		pCASSIGNMENT.nr_pfam_fep = nr_pfam_fep;

		pCASSIGNMENT.run_test = run_test;

		// run_test takes precedence over speed_up; with neither set, the normal Run is used.
		if(run_test){
			System.err.println("# Run Test");	
			pCASSIGNMENT.Run_Test();
		}else if(speed_up == false){
			System.err.println("# Run");	
			pCASSIGNMENT.Run();
		}else{
			System.err.println("# Run Speed up");	
			pCASSIGNMENT.Run_Speed_Up();
		} // if

	} // main


	/**
	 * Scans every argument. Value options read the next argument, but the loop does not skip it,
	 * so that value is also tested as an option name and, being ordinary text, matches nothing. A
	 * later repeat of an option overwrites an earlier one. A non-numeric value for -n_thread or
	 * -fep_range throws NumberFormatException, which nothing here catches.
	 */
	public static void Option(String[] p_args){
		for(int i = 0; i < p_args.length; i++){
			// Option names are compared exactly, so case and the leading dash matter; -h and the
			// unlisted extra-help option stop processing at once because both methods exit.
			if(p_args[i].equals("-genes_faa_file")){genes_faa_file = p_args[i + 1];}
			else if(p_args[i].equals("-swissprot_fasta_file")){swissprot_fasta_file = p_args[i + 1];}			
			else if(p_args[i].equals("-pfam_profile_file")){pfam_profile_file = p_args[i + 1];}			
			else if(p_args[i].equals("-tigrfam_profile_file")){tigrfam_profile_file = p_args[i + 1];}			
			else if(p_args[i].equals("-nr_fasta_file")){nr_fasta_file = p_args[i + 1];}			

			else if(p_args[i].equals("-output_file")){output_file = p_args[i + 1];}
			else if(p_args[i].equals("-output_fep_file")){output_fep_file = p_args[i + 1];}

			else if(p_args[i].equals("-db_download")) db_download = true;

			else if(p_args[i].equals("-n_thread")){n_thread = Integer.parseInt(p_args[i + 1]);}

			else if(p_args[i].equals("-fep_range")){fep_range = Double.parseDouble(p_args[i + 1]);}
			else if(p_args[i].equals("-not_use_sqlite")) not_use_sqlite = true;
			else if(p_args[i].equals("-not_run_blast")) not_run_blast = true;
			else if(p_args[i].equals("-no_hmm_heuristic")) no_hmm_heuristic = true;
			else if(p_args[i].equals("-not_run_hmmer")) not_run_hmmer = true;
			else if(p_args[i].equals("-not_run_fep")) not_run_fep = true;
			else if(p_args[i].equals("-speed_up")) speed_up = true;
			else if(p_args[i].equals("-fep_top")) fep_top = true;
			else if(p_args[i].equals("-output_for_genecuraid")) output_for_genecuraid = true;
			else if(p_args[i].equals("-swiss_tigrfam_fep")){swiss_tigrfam_fep = p_args[i + 1];}			
			else if(p_args[i].equals("-nr_pfam_fep")){nr_pfam_fep = p_args[i + 1];}

			else if(p_args[i].equals("-run_test")) run_test = true;

			else if(p_args[i].equals("-h")) Help();
			else if(p_args[i].equals("-jdoe")) AXXA76_Help();
		} // for i

		// Runs after all arguments are read, so the input file is checked once and any failure
		// shows the usage text.
		if(!Check_File_Directory(genes_faa_file, 'f')) Help();

	} // Option


	/**
	 * Always ends the process with exit status 0, also when reached because a required file is
	 * missing, so callers never continue past it.
	 */
	public static void Help(){
		System.err.println("");
		System.err.println("*** HBT-FEPD: An Efficient Homology-Based Transfer using FEP-BH Algorithm nad Blened Databases ***");
		System.err.println("");
		System.err.println(String.format(" - Developer\t%s", "jdoe"));
		System.err.println(String.format(" - Contact\t%s", "jdoe@mail.example"));
                System.err.println("");
                System.err.println(" - HBT-FEPD is licensed under Academic Free License (\"AFL\") v. 3.0.");
		System.err.println("");
		System.err.println("");
		System.err.println("# Before running HBT-FEPD.jar");
		System.err.println(" Your system have to support Java, Bash shell, Perl, and G++ and we recommend Linux system.");
		System.err.println(" This program was tested on 32-bit Ubuntu and 64-bit CentOS system.");
		System.err.println("");
		System.err.println("1. Install BLAST+ and HMMER3");
		System.err.println(" HBT_FEPD requires blastp, makeblastdb, and hmmsearch and thus you have to install them.");
		System.err.println(" Their paths have to be set in environment files such as bash_profile so that they can perform without absolute or relative paths.");
		System.err.println(" It is because HBT_FEPD just cognizes the program's name such as 'blastp', 'makeblastdb', and 'hmmsearch'.");
		System.err.println("");
		System.err.println("2. Install SQLite (if your system does not have large memory size)");
		System.err.println(" HBT_FEPD parses files of Swiss-Prot, NR, TIGRFAMs, and Pfam (see Options, below) and parsed files will store into database.db");
		System.err.println(" Of course, while implementing the parsing process, the reformed fasta files, in case of Swiss-Prot and NR (sp_reform.faa and nr_reform.faa), will be generated.");
		System.err.println(" After implementing the parsing process, as HBT_FEPD requires SQLite, you have to install it.");
		System.err.println(" You do not need to consider SQLite library for Java because its library (sqlite-jdbc-3.7.2.jar) is included in HBT_FEPD.jar");
		System.err.println("");
		System.err.println(String.format(" %s", "** If you want to use other version of SQLite library, you should modify Class-Path of META-INF/MANIFEST.MF."));
		System.err.println(String.format("  %s", "- After downloading sqlite-jdbc-(version).jar, Set Class-Path at META-INF/MANIFEST.MF in HBT_FEPD.jar file."));
		System.err.println(String.format("  %s", "- For example, Class-Path: /path/to/sqlite-jdbc-(version).jar"));
		System.err.println("");
		System.err.println("3. Download sites for the required programs");
		System.err.println(String.format(" %s\t%s", "BLAST+ (64bit)", "ftp://ftp.ncbi.nlm.nih.gov/blast/executables/blast+/LATEST/ncbi-blast-2.2.28+-x64-linux.tar.gz"));
		System.err.println(String.format(" %s\t%s", "BLAST+ (32bit)", "ftp://ftp.ncbi.nlm.nih.gov/blast/executables/blast+/LATEST/ncbi-blast-2.2.28+-ia32-linux.tar.gz"));
		System.err.println(String.format(" %s\t%s", "HMMER3 (64bit)", "ftp://selab.janelia.org/pub/software/hmmer3/3.0/hmmer-3.0-linux-intel-x86_64.tar.gz"));
		System.err.println(String.format(" %s\t%s", "HMMER3 (32bit)", "ftp://selab.janelia.org/pub/software/hmmer3/3.0/hmmer-3.0-linux-intel-ia32.tar.gz"));
		System.err.println(String.format(" %s\t\t%s", "SQLite", "http://www.sqlite.org/download.html"));
		System.err.println(String.format(" %s\t%s", "sqlite-jdbc", "http://www.xerial.org/"));
		System.err.println("");
		System.err.println("4. Download sites of the required databases");
		System.err.println(String.format(" %s\t%s", "Swiss-Prot", "ftp://ftp.uniprot.org/pub/databases/uniprot/current_release/knowledgebase/complete/uniprot_sprot.fasta.gz"));
		System.err.println(String.format(" %s\t%s", "TIGRFAMs", "ftp://ftp.jcvi.org/pub/data/TIGRFAMs/TIGRFAMs_13.0_HMM.LIB.gz"));
		System.err.println(String.format(" %s\t\t%s", "Pfam", "ftp://ftp.sanger.ac.uk/pub/databases/Pfam/current_release/Pfam-A.hmm.gz"));
		System.err.println(String.format(" %s\t\t%s", "NR", "ftp://ftp.ncbi.nlm.nih.gov/blast/db/FASTA/nr.gz"));
		System.err.println("");
		System.err.println("5. How to run");
		System.err.println(String.format(" java -jar HBT_FEPD.jar -genes_faa_file < file path> [options]"));
		System.err.println("");
		System.err.println("# The options");
		System.err.println(String.format(" %s\t%s", "-genes_faa_file\t[string]", "Path of predicted genes protein fasta file (essential)"));
		System.err.println(String.format(" %s\t%s", "-swissprot_fasta_file\t[string]", "Path of Swiss-Prot protein fasta file"));
		System.err.println(String.format(" %s\t%s", "-pfam_profile_file\t[string]", "Path of Pfam profile file"));
		System.err.println(String.format(" %s\t%s", "-tigrfam_profile_file\t[string]", "Path of TIGRFAMs profile file"));
		System.err.println(String.format(" %s\t%s", "-nr_fasta_file\t\t[string]", "Path of NR protein fasta file"));
		System.err.println(String.format(" %s\t%s", "-swiss_tigrfam_fep\t[string]", "FEP-B/FED-H (tigrfam or pfam) for Swiss-Prot and TIGRFAM, default = tigrfam"));
		System.err.println(String.format(" %s\t%s", "-nr_pfam_fep\t\t[string]", "FEP-B/FED-H (tigrfam or pfam) for Pfam and NR, default = pfam"));
		System.err.println(String.format(" %s\t%s", "-output_file\t\t[string]", "Output to file, default = HBT_FEPD_top.txt"));
		System.err.println(String.format(" %s\t%s", "-output_fep_file\t[string]", "Output to fep list file, default = HBT_FEPD_fep.txt"));
		System.err.println(String.format(" %s\t%s", "-db_download\t\t\t", "Download automatically Swiss-Prot, TIGRFAMs, Pfam, and NR database"));
		System.err.println(String.format(" %s\t%s", "-n_thread\t\t[integer]", "The number of threads, default = 1"));
		System.err.println(String.format(" %s\t%s", "-speed_up\t\t\t", "Speed up"));
		System.err.println(String.format(" %s\t\t\t\t\t%s", "-h", "Help"));	
		System.err.println("");
		System.err.println(String.format("# Example"));
		System.err.println(String.format(" See the bash shell file (run_HBT_FEPD.sh) in example directory"));
		System.err.println("");
		System.err.println("");
		System.err.println("Let you try it again!!");
		System.err.println("");
		System.exit(0);
	} // Help


	/**
	 * Lists the options Help leaves out, then exits with status 0.
	 */
	public static void AXXA76_Help(){
		System.err.println("");
		System.err.println("# Option for jdoe");	
		System.err.println(String.format(" %s\t%s", "-fep_range\t\t[double]", "Range for FEP-B and FED-H for tigrfam (0.2 <= and <= 0.5, default = 0.5)"));
		System.err.println(String.format(" %s\t%s", "-not_use_sqlite\t\t", "Not use SQLite, default = false"));
		System.err.println(String.format(" %s\t%s", "-not_run_blast\t\t\t", "Not run all BLAST+"));
		System.err.println(String.format(" %s\t%s", "-not_run_hmmer\t\t\t", "Not run all HMMER"));
		System.err.println(String.format(" %s\t%s", "-not_run_fep\t\t\t", "Not run all FEP"));
		System.err.println(String.format(" %s\t%s", "-fep_top\t\t\t", "Output Top of FEP"));
		System.err.println(String.format(" %s\t%s", "-no_hmm_heuristic\t\t", "No hmm heuristic"));
		System.err.println(String.format(" %s\t%s", "-output_for_genecuraid\t\t", "Output for GeneCuraid"));
		System.err.println(String.format(" %s\t%s", "-run_test\t\t\t", "Run test for FEPs/FEDs"));
		System.err.println("");
		System.exit(0);	
	} // AXXA76_Help


	/**
	 * Type 'd' asks for an existing directory; any other character asks for an existing regular
	 * file with at least one byte, so an empty file fails the check.
	 */
	public static boolean Check_File_Directory(String p_file, char p_type){ 
		File f = new File(p_file);

		if(p_type == 'd'){
			if(f.isDirectory()) return true;
		}else{
			if(f.isFile() && f.length() != 0) return true;
		} // if

		return false;
	} // Check_File_Directory


	/**
	 * Checks that the class runs from a jar whose manifest Class-Path mentions sqlite-jdbc. Every
	 * failing case, including a manifest read error, prints a message and exits with status 1.
	 * Only the passing case returns, leaving not_use_sqlite false.
	 */
	public static void Check_Manifest(){		
            Class clazz = HBT_FEPD.class;
            String className = clazz.getSimpleName() + ".class";
            // The class resource URL starts with "jar" only when the class is loaded from inside a
            // jar archive.
            String classUrl = clazz.getResource(className).toString();

            if(!classUrl.startsWith("jar")){
                System.err.println(String.format("Where is %s.jar?", classUrl));
                System.exit(1);
            }else{
                try{
                    // Cuts the URL after the last "!", the jar URL separator, and appends the
                    // manifest entry, e.g. jar:file:/a/HBT_FEPD.jar!/HBT_FEPD.class becomes
                    // jar:file:/a/HBT_FEPD.jar!/META-INF/MANIFEST.MF.
                    String manifestPath = classUrl.substring(0, classUrl.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
                    InputStream manifestStream = new URL(manifestPath).openStream();
                    Manifest manifest = new Manifest(manifestStream);
                    manifestStream.close();
                    Attributes attr = manifest.getMainAttributes();

                    String classpath = attr.getValue("Class-Path");
                    if(classpath != null){
                        // A case-insensitive substring match, so any Class-Path entry containing
                        // sqlite-jdbc passes.
                        Pattern p_classpath = Pattern.compile("sqlite-jdbc", Pattern.CASE_INSENSITIVE);
                        Matcher m_classpath = p_classpath.matcher(classpath);
                        if(m_classpath.find()){
                            not_use_sqlite = false; // use SQLite
                        }else{
                            not_use_sqlite = true;  // not
                            System.err.println("Set Class-Path of META-INF/MANIFEST.MF with sqlite-jdbc-(version).jar");
                            System.exit(1);
            		} // if
                    }else{
            		not_use_sqlite = true;
            		System.err.println("Set Class-Path of META-INF/MANIFEST.MF with sqlite-jdbc-(version).jar");
                        System.exit(1);
                    } // if

                }catch(IOException e){
                    System.err.println("ERROR::HBT_FEPD_main::Check_Manifest: " + e.toString());
                    System.exit(1);
                } // try&catch
            } // if
		
	} // Check_Manifest

} // HBT_FEPD
