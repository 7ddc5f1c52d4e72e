/*
 * Assigns a functional annotation to each protein in a FASTA .faa file by running homology
 * searches against up to four reference sets (SwissProt, TIGRFAM, Pfam, NR), filtering hits by
 * name and writing tab-separated results. A run first parses the gene headers into h_assignment
 * with null values, then runs each search whose reference file exists. Assignment_BLAST and
 * Assignment_HMMER then fill h_assignment in the order SwissProt, TIGRFAM, Pfam, NR, so a gene
 * keeps the first non-generic name it receives. Names come from Get_Protein, which reads in-memory
 * maps or SQLite tables depending on not_use_sqlite. In the speed-up path, only genes still
 * unassigned after one stage are searched in the next.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settings are public fields that the caller sets before calling Run, Run_Speed_Up or Run_Test.
 * The maps are filled during that run and read by the output methods.
 */
public class CASSIGNMENT {

	// Input Files
	public String genes_faa_file = ""; //.faa
	/**
	 * Any reference path may stay empty. A search step runs only when Check_File_Directory finds
	 * its file present and non-empty.
	 */
	public String swissprot_fasta_file = ""; //.fasta
	public String pfam_profile_file = ""; //.hmm
	public String tigrfam_profile_file = ""; //.hmm
	public String nr_fasta_file = ""; //.fasta
	// Executables
	public String blastall_path = "";
	/**
	 * These tool paths are only passed through to the CBLAST and CHMMER objects built for each
	 * search.
	 */
	public String formatdb_path = "";
	public String makeblastdb_path = "";
	public String blastp_path = "";
	public String hmmsearch_path = "";
	public String fep_bh_path = "";
	// Output Files
	public String output_file = "";
	/**
	 * This file receives one of four FEP layouts, chosen in each run method by fep_top and
	 * output_for_genecuraid.
	 */
	public String output_fep_file = "";
	// Parameters
	public boolean not_use_sqlite = false;
	/**
	 * Copied into every CBLAST and CHMMER object, both for searching and for loading results.
	 */
	public int n_thread = 1;
	/**
	 * Created in the constructor even when not_use_sqlite is set, but connected only when it is
	 * false.
	 */
	public CSQLITE pSQLITE = null;
	/**
	 * Stays null when not_run_fep is true. The search methods dereference it only when not_run_fep
	 * is false.
	 */
	public CFEP_BH pFEP_BH = null;
	/**
	 * Copied into pFEP_BH before each FEP step.
	 */
	public double fep_range = 0.5;
	public boolean not_run_blast = false;
	public boolean not_run_hmmer = false;
	public boolean no_hmm_heuristic = false;
	public boolean not_run_fep = false;
	/**
	 * When true, Assignment skips reading the four FEP result files and only fills in the default
	 * for genes still left. Run_Speed_Up reads those files itself, between its searches.
	 */
	public boolean speed_up = false;
	/**
	 * Chooses h_fep_top (hits that set a gene's name) over h_fep (all hits that pass the name
	 * filter) for the FEP output.
	 */
	public boolean fep_top = false;
	public boolean output_for_genecuraid = false;
	/**
	 * Mode given to pFEP_BH.Set before the SwissProt and TIGRFAM FEP steps.
	 */
	public String swiss_tigrfam_fep = "tigrfam";
	/**
	 * Mode given to pFEP_BH.Set before the Pfam and NR FEP steps.
	 */
	public String nr_pfam_fep = "pfam";
	public boolean run_test = false;
	/**
	 * Directory where pFEP_BH unpacks its executable. Every run method deletes it at the end.
	 */
	public String fep_path = "./.fep";
	
	// Hash
	public TreeMap<String,String> h_swissprot;
	/**
	 * These ID-to-name maps are filled only when not_use_sqlite is true. Get_Protein reads them by
	 * table name.
	 */
	public TreeMap<String,String> h_nr;
	public TreeMap<String,String> h_tigrfam;
	public TreeMap<String,String> h_pfam;
	/**
	 * Keyed by FASTA header ID. A null value marks a gene as still unassigned. An assigned gene
	 * holds [type, name, db:subject].
	 */
	public TreeMap<String,ArrayList<String>> h_assignment;
	/**
	 * For each gene, the db:subject entries from FEP files whose names pass the abnormal_name
	 * filter. Entries may repeat; the output step removes duplicates.
	 */
	public TreeMap<String,ArrayList<String>> h_fep;
	/**
	 * For each gene, the db:subject entry that set its name in h_assignment.
	 */
	public TreeMap<String,ArrayList<String>> h_fep_top;
	
	// Temp file
	public String sp_reform_faa_file = "sp_reform.faa";
	/**
	 * Working files are named relative to the current directory. Each FEP output file also decides
	 * whether its assignment pass runs.
	 */
	public String nr_reform_faa_file = "nr_reform.faa";
	public String swissprot_blast_output_file = "sp_blast.out";
	public String nr_blast_output_file = "nr_blast.out";
	public String pfam_hmmsearch_output_file = "pfam_hmmsearch.out";
	public String tigrfam_hmmsearch_output_file = "tigrfam_hmmsearch.out";
	public String sp_fep_b_output_file = "sp_fep_b.txt";
	public String nr_fep_b_output_file = "nr_fep_b.txt";
	public String tigrfam_fep_h_output_file = "tigrfam_fep_h.txt";
	public String pfam_fep_h_output_file = "pfam_fep_h.txt";
	
	// Regular expression
	public String abnormal_name = "(unknown|hypothetical|unclassified|uncharacterized|putative|predicted|conserved)";
	
	/**
	 * Every map starts out empty rather than null, so parsing, assignment and output can use them
	 * without null checks.
	 */
	public CASSIGNMENT(){
		h_assignment = new TreeMap<String,ArrayList<String>>();
		h_fep = new TreeMap<String,ArrayList<String>>();
		h_fep_top = new TreeMap<String,ArrayList<String>>();
		h_swissprot = new TreeMap<String,String>();
		h_nr = new TreeMap<String,String>();
		h_tigrfam = new TreeMap<String,String>();
		h_pfam = new TreeMap<String,String>();
		pSQLITE = new CSQLITE();
	}
	
	// Submodule ********************************************************************************
	// Run mode
	public void Run(){
		// The connection must be opened first, because Get_Protein queries the database during
		// assignment and during FEP output.
		if(!not_use_sqlite){
			pSQLITE.Connect();
		}

		// Parsing .faa file
		if(Check_File_Directory(genes_faa_file,'f')){
			// Seeds h_assignment with every gene ID mapped to null. Later stages assign names only
			// to keys that are still null.
			Parsing_Gene(genes_faa_file);
		}else{
			// A missing or empty input file ends the program.
			System.err.println("ERROR::CASSIGNMENT::Run: " + "Where is " + genes_faa_file + "??");
			System.exit(1);
		}

		// The FEP helper must exist before the searches, since they call pFEP_BH whenever
		// not_run_fep is false.
		if(!not_run_fep){
			pFEP_BH = new CFEP_BH();
			pFEP_BH.fep_path = fep_path;
			pFEP_BH.Unpack_exe("fep");
		}

		// BLAST & HMMER
		Run_Homology_Search_Swissprot(genes_faa_file);
		Run_Homology_Search_Tigrfam(genes_faa_file);
		Run_Homology_Search_Pfam(genes_faa_file);
		Run_Homology_Search_NR(genes_faa_file);
		
		// Assignment
		System.err.println("# Run: Assignment");
		// Runs after all four searches, so the per-database passes see every FEP file.
		Assignment();

		// Output
		Output();
		// The two flags choose between the all-hits or top-hit set and between per-hit rows or one
		// joined line per gene.
		if(fep_top){
			if(!output_for_genecuraid){
				Output_FEP_TOP();
			}else{
				Output_FEP_TOP_For_GeneCuraid();
			}
		}else{
			if(!output_for_genecuraid){
				Output_FEP();
			}else{
				Output_FEP_For_GeneCuraid();
			}
		}

		// Disconnects only after the FEP outputs, which still look up names through Get_Protein.
		if(!not_use_sqlite){
			pSQLITE.Disconnect();
		}

		// -> Delete .fep directory
		Delete_Directory(fep_path);
	}
	
	/**
	 * Runs the searches as a cascade. After each stage, genes whose entry is still null are
	 * written to temp.faa, and only those are searched in the next stage. For example, if
	 * SwissProt names 70 of 100 genes, TIGRFAM searches only the other 30.
	 */
	public void Run_Speed_Up(){
		
		if(!not_run_fep){
			pFEP_BH = new CFEP_BH();
			pFEP_BH.fep_path = fep_path;
			pFEP_BH.Unpack_exe("fep");
		}
		
		if(!not_use_sqlite){
			pSQLITE.Connect();
		}

		// Parsing .faa file
		if(Check_File_Directory(genes_faa_file,'f')){
			Parsing_Gene(genes_faa_file);
		}else{
			System.err.println("ERROR::CASSIGNMENT::Run_Speed_Up: " + "Where is " + genes_faa_file + "??");
			System.exit(1);
		}
		
		// FASTA format
		String temp_faa_fasta = genes_faa_file;
		
		// Only the SwissProt stage searches the full input.
		Run_Homology_Search_Swissprot(genes_faa_file);
		if(Check_File_Directory(sp_fep_b_output_file,'f')){
			// Assigns right away, so the unassigned set written next leaves out the genes named
			// here.
			Assignment_BLAST(sp_fep_b_output_file,"Protein","swissprot",pSQLITE.swissprot_table);
		}

		// Extract Unassigned sequences
		temp_faa_fasta = Output_Unassigned_sequences();
		Run_Homology_Search_Tigrfam(temp_faa_fasta);
		if(Check_File_Directory(tigrfam_fep_h_output_file,'f')){
			Assignment_HMMER(tigrfam_fep_h_output_file,"Domain","tigrfam",pSQLITE.tigrfam_table);
		}

		// Extract Unassigned sequences
		temp_faa_fasta = Output_Unassigned_sequences();

		Run_Homology_Search_Pfam(temp_faa_fasta);
		if(Check_File_Directory(pfam_fep_h_output_file,'f')){
			Assignment_HMMER(pfam_fep_h_output_file,"Candidate Domain","pfam",pSQLITE.pfam_table);
		}

		// Extract Unassigned sequences
		temp_faa_fasta = Output_Unassigned_sequences();

		Run_Homology_Search_NR(temp_faa_fasta);		
		if(Check_File_Directory(nr_fep_b_output_file,'f')){
			Assignment_BLAST(nr_fep_b_output_file,"Candidate Protein","nr",pSQLITE.nr_table);
		}
		
		// Assignment
		System.err.println("# Run: Assignment");
		// Fills every gene still unassigned with the default hypothetical entry.
		Assignment();

		// Output
		Output();
		if(fep_top){
			if(!output_for_genecuraid){
				Output_FEP_TOP();
			}else{
				Output_FEP_TOP_For_GeneCuraid();
			}
		}else{
			if(!output_for_genecuraid){
				Output_FEP();
			}else{
				Output_FEP_For_GeneCuraid();
			}
		}

		if(!not_use_sqlite){
			pSQLITE.Disconnect();
		}

		// Removes temp.faa, the last file returned by Output_Unassigned_sequences.
		File f = new File(temp_faa_fasta);
		f.delete();
		// -> Delete .fep directory
		Delete_Directory(fep_path);
		
	}
	
	/**
	 * Same sequence as Run, but searches only SwissProt and TIGRFAM.
	 */
	public void Run_Test(){
		if(!not_use_sqlite){
			pSQLITE.Connect();
		}

		// Parsing .faa file
		if(Check_File_Directory(genes_faa_file,'f')){
			Parsing_Gene(genes_faa_file);
		}else{
			System.err.println("ERROR::CASSIGNMENT::Run: " + "Where is " + genes_faa_file + "??");
			System.exit(1);
		}

		if(!not_run_fep){
			pFEP_BH = new CFEP_BH();
			pFEP_BH.fep_path = fep_path;
			pFEP_BH.Unpack_exe("fep");
		}
		
		// Homology search
		Run_Homology_Search_Swissprot(genes_faa_file);
		Run_Homology_Search_Tigrfam(genes_faa_file);

		// Assignment
		System.err.println("# Run: Assignment");
		Assignment();

		// Output
		Output();
		
		if(fep_top){
			if(!output_for_genecuraid){
				Output_FEP_TOP();
			}else{
				Output_FEP_TOP_For_GeneCuraid();
			}
		}else{
			if(!output_for_genecuraid){
				Output_FEP();
			}else{
				Output_FEP_For_GeneCuraid();
			}
		}
		
		if(!not_use_sqlite){
			pSQLITE.Disconnect();
		}

		// -> Delete .fep directory
		Delete_Directory(fep_path);
	}

	// Assignment functional annotation
	public void Assignment(){
		
		// The four passes run in priority order. Add_to_h_assignment never replaces an entry that
		// is already set, so a name from an earlier database wins over a later one.
		if(!speed_up){
			// Swissprot
			if(Check_File_Directory(sp_fep_b_output_file,'f')){
				System.err.println("# Assignment SWISS-PROT");
				Assignment_BLAST(sp_fep_b_output_file,"Protein","swissprot",pSQLITE.swissprot_table);
			}
			
			// Tigrfam
			if(Check_File_Directory(tigrfam_fep_h_output_file,'f')){
				System.err.println("# Assignment TIGRFAM");
				Assignment_HMMER(tigrfam_fep_h_output_file,"Domain","tigrfam",pSQLITE.tigrfam_table);
			}
			
			// Pfam
			if(Check_File_Directory(pfam_fep_h_output_file,'f')){
				System.err.println("# Assignment PFAM");
				Assignment_HMMER(pfam_fep_h_output_file,"Candidate Domain","pfam",pSQLITE.pfam_table);
			}
			
			// NR
			if(Check_File_Directory(nr_fep_b_output_file,'f')){
				System.err.println("# Assignment NR");
				Assignment_BLAST(nr_fep_b_output_file,"Candidate Protein","nr",pSQLITE.nr_table);
			}
		}
		
		// After this loop every gene has a non-null three-field entry, which Output reads without
		// checks.
		Object[] a_object_locus_tag = h_assignment.keySet().toArray();
		for(int i=0;i<a_object_locus_tag.length;i++){
			String locus_tag = (String) a_object_locus_tag[i];
			if(h_assignment.get(locus_tag)==null){
				// Default entry for genes that no database named. The '.' source marks that no hit
				// was used.
				String name = "hypothetical protein";
				ArrayList<String> a_value = new ArrayList<String>();
				a_value.add("Unknown Protein");
				a_value.add(name);
				a_value.add(".");
				h_assignment.put(locus_tag, a_value);
			}
		}
		
	}
	
	// Run BLAST and feb
	public void Run_Homology_Search_Swissprot(String p_file){
		if(Check_File_Directory(swissprot_fasta_file,'f')){
			System.err.println("# Run: SwissProt");
			CSWISSPROT pSWISSPROT = new CSWISSPROT();
			pSWISSPROT.swissprot_fasta_file = swissprot_fasta_file;
			// The same reform file name is later handed to Run_BLAST_Plus as the database.
			pSWISSPROT.reform_faa_file = sp_reform_faa_file;
			pSWISSPROT.not_use_sqlite = not_use_sqlite;
			// With SQLite off, names are parsed into memory on every call. With SQLite on,
			// Parsing_Swissprot is called only when its table is absent.
			if(not_use_sqlite){
				pSWISSPROT.Parsing_Swissprot();
				h_swissprot = pSWISSPROT.h_swissprot;
			}else{
				if(!pSQLITE.Check_Table_Exists(pSQLITE.swissprot_table)){
					pSWISSPROT.Parsing_Swissprot();
				}
			}
			
			// With not_run_blast set, the FEP step still runs on any non-empty sp_blast.out left
			// in the directory.
			if(!not_run_blast){
				CBLAST pBLAST = new CBLAST();
				pBLAST.formatdb_path = formatdb_path;
				pBLAST.blastall_path = blastall_path;
				pBLAST.makeblastdb_path = makeblastdb_path;
				pBLAST.blastp_path = blastp_path;
				pBLAST.n_thread = n_thread;
				pBLAST.Run_BLAST_Plus(p_file,sp_reform_faa_file,swissprot_blast_output_file);
				pBLAST = null;
				// GC
				System.gc();
			}
			
			if(!not_run_fep){
				// Set is called before each FEP step because one helper serves all four databases,
				// and the mode differs between SwissProt/TIGRFAM and Pfam/NR.
				pFEP_BH.Set(swiss_tigrfam_fep);
				pFEP_BH.fep_range = fep_range;
				if(Check_File_Directory(swissprot_blast_output_file,'f')){
					pFEP_BH.Run_FEP_B(p_file,swissprot_blast_output_file,sp_fep_b_output_file);
				}
			}
		}
	}
	
	// Run HMMER and feh
	public void Run_Homology_Search_Tigrfam(String p_file){
		// Searches the profile file against p_file directly. Unlike BLAST, no reformatted database
		// file is involved, and Run_FEP_H takes no query file.
		if(Check_File_Directory(tigrfam_profile_file,'f')){
			System.err.println("# Run: Tigrfam");
			CTIGRFAM pTIGRFAM = new CTIGRFAM();
			pTIGRFAM.not_use_sqlite = not_use_sqlite;
			pTIGRFAM.tigrfam_profile_file = tigrfam_profile_file;
			if(not_use_sqlite){
				pTIGRFAM.Parsing_Tigrfam();
				h_tigrfam = pTIGRFAM.h_tigrfam;
			}else{
				if(!pSQLITE.Check_Table_Exists(pSQLITE.tigrfam_table)){
					pTIGRFAM.Parsing_Tigrfam();
				}
			}
			
			if(!not_run_hmmer){
				CHMMER pHMMER = new CHMMER();
				pHMMER.hmmsearch_path = hmmsearch_path;
				pHMMER.n_thread = n_thread;
				pHMMER.no_hmm_heuristic = no_hmm_heuristic;
				pHMMER.Run_HMMSEARCH(tigrfam_profile_file,p_file,tigrfam_hmmsearch_output_file);
				pHMMER = null;
				// GC
				System.gc();
			}
			
			if(!not_run_fep){
				pFEP_BH.Set(swiss_tigrfam_fep);
				pFEP_BH.fep_range = fep_range;
				if(Check_File_Directory(tigrfam_hmmsearch_output_file,'f')){
					pFEP_BH.Run_FEP_H(tigrfam_hmmsearch_output_file,tigrfam_fep_h_output_file);
				}
			}
		}
	}
	
	// Run HMMER and feh
	public void Run_Homology_Search_Pfam(String p_file){
		// Same steps as the TIGRFAM search, but uses the Pfam profiles and the nr_pfam_fep mode.
		if(Check_File_Directory(pfam_profile_file,'f')){
			System.err.println("# Run: Pfam");
			CPFAM pPFAM = new CPFAM();
			pPFAM.not_use_sqlite = not_use_sqlite;
			pPFAM.pfam_profile_file = pfam_profile_file;
			if(not_use_sqlite){
				pPFAM.Parsing_Pfam();
				h_pfam = pPFAM.h_pfam;
			}else{
				if(!pSQLITE.Check_Table_Exists(pSQLITE.pfam_table)){
					pPFAM.Parsing_Pfam();
				}
			}
			
			if(!not_run_hmmer){
				CHMMER pHMMER = new CHMMER();
				pHMMER.hmmsearch_path = hmmsearch_path;
				pHMMER.n_thread = n_thread;
				pHMMER.no_hmm_heuristic = no_hmm_heuristic;
				pHMMER.Run_HMMSEARCH(pfam_profile_file,p_file,pfam_hmmsearch_output_file);
				pHMMER = null;
				// GC
				System.gc();
			}
			
			if(!not_run_fep){
				pFEP_BH.Set(nr_pfam_fep);
				pFEP_BH.fep_range = fep_range;
				if(Check_File_Directory(pfam_hmmsearch_output_file,'f')){
					pFEP_BH.Run_FEP_H(pfam_hmmsearch_output_file,pfam_fep_h_output_file);
				}
			}
		}
	}
	
	// Run BLAST and feb
	public void Run_Homology_Search_NR(String p_file){
		// Same steps as the SwissProt search, but uses the NR FASTA and the nr_pfam_fep mode.
		if(Check_File_Directory(nr_fasta_file,'f')){
			System.err.println("# Run: NR");
			CNR pNR = new CNR();
			pNR.nr_fasta_file = nr_fasta_file;
			pNR.reform_faa_file = nr_reform_faa_file;
			pNR.not_use_sqlite = not_use_sqlite;
			if(not_use_sqlite){
				pNR.Parsing_NR();
				h_nr = pNR.h_nr;
			}else{
				if(!pSQLITE.Check_Table_Exists(pSQLITE.nr_table)){
					pNR.Parsing_NR();
				}
			}
			
			if(!not_run_blast){
				CBLAST pBLAST = new CBLAST();
				pBLAST.formatdb_path = formatdb_path;
				pBLAST.blastall_path = blastall_path;
				pBLAST.makeblastdb_path = makeblastdb_path;
				pBLAST.blastp_path = blastp_path;
				pBLAST.n_thread = n_thread;
				pBLAST.Run_BLAST_Plus(p_file,nr_reform_faa_file,nr_blast_output_file);
				pBLAST = null;
				// GC
				System.gc();
			}
			
			if(!not_run_fep){
				pFEP_BH.Set(nr_pfam_fep);
				pFEP_BH.fep_range = fep_range;
				if(Check_File_Directory(nr_blast_output_file,'f')){
					pFEP_BH.Run_FEP_B(p_file,nr_blast_output_file,nr_fep_b_output_file);
				}
			}
		}
	}
	
	// Assignment BLAST
	public void Assignment_BLAST(String p_file,String p_type,String p_db,String p_table_name){
		// Loads the FEP result file into pBLAST. h_fep holds hits per query, and h_blast holds
		// hits per query grouped under Double keys, which Add_to_h_assignment walks in ascending
		// order.
		CBLAST pBLAST = new CBLAST();
		pBLAST.fep_bh_output_file = p_file;
		pBLAST.type = p_type;
		pBLAST.db = p_db;
		pBLAST.n_thread = n_thread;
		pBLAST.Makehash_BLAST();
		pBLAST.Makehash_Besthit();

		Object[] a_query = pBLAST.h_fep.keySet().toArray();
		for(int i=0;i<a_query.length;i++){
			String query = (String) a_query[i];
			ArrayList<String> a_db = pBLAST.h_fep.get(query);
			for(int j=0;j<a_db.size();j++){
				String db_subject = a_db.get(j);
				// Entries have the form db:subject, and the text after the last colon is the
				// lookup ID. For example, 'swissprot:ABC1' gives 'ABC1'.
				String[] a_db_subject = db_subject.split(":");
				String subject = a_db_subject[a_db_subject.length-1];
				// Null when the ID is unknown or the SQL query does not return exactly one row.
				// Such hits are dropped.
				String protein = Get_Protein(p_table_name,subject);
				if(protein!=null){
					// Check abnormal name
					Pattern p_name = Pattern.compile(abnormal_name,Pattern.CASE_INSENSITIVE);
					Matcher m_name = p_name.matcher(protein);
					if(!m_name.find()){
						if(h_fep.containsKey(query)){
							h_fep.get(query).add(db_subject);
						}else{
							ArrayList<String> a_value = new ArrayList<String>();
							a_value.add(db_subject);
							h_fep.put(query, a_value);
						}
					}
				}
			}
			// Each entry is freed once it has been consumed.
			pBLAST.h_fep.remove(query);
		}
		
		a_query = pBLAST.h_blast.keySet().toArray();
		for(int i=0;i<a_query.length;i++){
			String query = (String) a_query[i];
			TreeMap<Double,ArrayList<String>> h_sort = pBLAST.h_blast.get(query);
			Object[] a_evalue = h_sort.keySet().toArray();
			// A query with no grouped hits leaves its entry untouched.
			if(a_evalue.length>0){
				Add_to_h_assignment(h_sort,query,p_type,p_db,p_table_name);
			}
			pBLAST.h_blast.remove(query);
		}
		
		pBLAST.h_fep.clear();
		pBLAST.h_blast.clear();
		pBLAST.h_besthit.clear();
		pBLAST = null;
		
		// GC
		System.gc();
	}

	// Assignment Hmmer
	public void Assignment_HMMER(String p_file,String p_type,String p_db,String p_table_name){
		// Mirrors Assignment_BLAST. Here the keys of h_hmmer are the targets passed to
		// Add_to_h_assignment as gene IDs.
		CHMMER pHMMER = new CHMMER();
		pHMMER.fep_bh_output_file = p_file;
		pHMMER.type = p_type;
		pHMMER.db = p_db;
		pHMMER.n_thread = n_thread;
		pHMMER.Makehash_HMMER();
		pHMMER.Makehash_Besthit();
		
		Object[] a_query = pHMMER.h_fep.keySet().toArray();
		for(int i=0;i<a_query.length;i++){
			String query = (String) a_query[i];
			ArrayList<String> a_db = pHMMER.h_fep.get(query);
			for(int j=0;j<a_db.size();j++){
				String db_subject = a_db.get(j);
				String[] a_db_subject = db_subject.split(":");
				String subject = a_db_subject[a_db_subject.length-1];
				// A null name drops the hit, exactly as in the BLAST pass.
				String protein = Get_Protein(p_table_name,subject);
				if(protein!=null){
					// Check abnormal name
					Pattern p_name = Pattern.compile(abnormal_name,Pattern.CASE_INSENSITIVE);
					Matcher m_name = p_name.matcher(protein);
					if(!m_name.find()){
						if(h_fep.containsKey(query)){
							h_fep.get(query).add(db_subject);
						}else{
							ArrayList<String> a_value = new ArrayList<String>();
							a_value.add(db_subject);
							h_fep.put(query, a_value);
						}
					}
				}
			}
			pHMMER.h_fep.remove(query);
		}
		
		a_query = pHMMER.h_hmmer.keySet().toArray();
		for(int i=0;i<a_query.length;i++){
			String target = (String) a_query[i];
			TreeMap<Double,ArrayList<String>> h_sort = pHMMER.h_hmmer.get(target);
			Object[] a_evalue = h_sort.keySet().toArray();
			if(a_evalue.length>0){
				Add_to_h_assignment(h_sort,target,p_type,p_db,p_table_name);
			}
			pHMMER.h_hmmer.remove(target);
		}
		
		pHMMER.h_fep.clear();
		pHMMER.h_hmmer.clear();
		pHMMER.h_besthit.clear();
		pHMMER = null;
		
		// GC
		System.gc();
	}
	
	// Parsing .faa file
	public void Parsing_Gene(String p_file){
		// Only header lines count. The ID is the run of non-space characters after '>', so '>gene1
		// kinase' gives 'gene1'. A repeated ID collapses into one key.
		try{
			BufferedReader bin = new BufferedReader(new FileReader(p_file));
			String line = null;
			while((line=bin.readLine())!=null){
				if(Line_Check(line, "^(|\\s+)$")){ continue; }
				else if(Line_Check(line, "^#")){ continue; }
				else{
					Pattern p_head = Pattern.compile("^>(\\S+)");
					Matcher m_head = p_head.matcher(line);
					if(m_head.find()){
						String key = m_head.group(1);
						h_assignment.put(key, null);
					}
				}
			}// End of While
			bin.close();
		}catch(IOException e){
			System.err.println("ERROR::CASSIGNMENT::Parsing_Gene: " + e.toString());
			System.exit(1);
		}
	}
	
	/**
	 * Walks the groups in ascending key order and each group's list in order. The first subject
	 * with a known, non-generic name becomes the gene's entry and is added to h_fep_top, and then
	 * the method returns. For example, with {1e-50:[A], 1e-20:[B]} where A is named 'hypothetical
	 * protein', A is skipped and B is assigned.
	 */
	public void Add_to_h_assignment(TreeMap<Double,ArrayList<String>> p_h_sort,String p_query,String p_type,String p_db,String p_table_name){
		Object[] a_object_evalue = p_h_sort.keySet().toArray();
		for(int i=0;i<a_object_evalue.length;i++){
			double evalue = (Double) a_object_evalue[i];
			boolean bool = false;
			ArrayList<String> a_subject = p_h_sort.get(evalue);
			for(int j=0;j<a_subject.size();j++){
				String subject = a_subject.get(j);
				String protein = Get_Protein(p_table_name, subject);
				if(protein!=null){
					// Check abnormal names as Protein names
					Pattern p_name = Pattern.compile(abnormal_name,Pattern.CASE_INSENSITIVE);
					Matcher m_name = p_name.matcher(protein);
					// Assigns only when the gene has no entry yet, so a name set by an earlier
					// database stays.
					if(!m_name.find() && (!h_assignment.containsKey(p_query) || h_assignment.get(p_query)==null)){
						ArrayList<String> a_value = new ArrayList<String>();
						a_value.add(p_type);
						a_value.add(protein);
						a_value.add(String.format("%s:%s",p_db,subject));
						h_assignment.put(p_query, a_value);
						
						// Record the assigned hit as top FEP
						if(!h_fep_top.containsKey(p_query)){
							ArrayList<String> a_fep = new ArrayList<String>();
							a_fep.add(String.format("%s:%s",p_db,subject));
							h_fep_top.put(p_query, a_fep);
						}else{
							h_fep_top.get(p_query).add(String.format("%s:%s",p_db,subject));
						}
						
						bool = true;
						break;
					}
				}
			}

			// The break leaves only the inner loop; this return stops the later groups.
			if(bool){ return; }
		}
	}
	
	/**
	 * Returns the name for an ID from the source chosen by not_use_sqlite, or null when it is not
	 * found. In memory mode the table name selects one of four maps, and any other name ends the
	 * program.
	 */
	public String Get_Protein(String p_table_name, String p_subject){
		String protein = null;
		if(not_use_sqlite){
			if(p_table_name.equals("swissprot")){
				if(h_swissprot.containsKey(p_subject)){ protein = h_swissprot.get(p_subject); }
			}else if(p_table_name.equals("nr")){
				if(h_nr.containsKey(p_subject)){ protein = h_nr.get(p_subject); }
			}else if(p_table_name.equals("pfam")){
				if(h_pfam.containsKey(p_subject)){ protein = h_pfam.get(p_subject); }
			}else if(p_table_name.equals("tigrfam")){
				if(h_tigrfam.containsKey(p_subject)){ protein = h_tigrfam.get(p_subject); }
			}else{
				System.err.println("ERROR::CASSIGNMENT::Get_Protein: " + p_table_name);
				System.exit(1);
			}
		}else{
			// Double quotes inside the ID are doubled so the value stays within the quoted SQL
			// literal.
			String sqlite_query = String.format("select Protein from %s where ID = \"%s\"",p_table_name,p_subject.replace("\"","\"\""));
			ArrayList<String> a_protein = pSQLITE.ExecQuery(sqlite_query);
			// Zero rows or several rows both count as not found.
			if(a_protein.size()!=1){ protein = null; }
			else{ protein = a_protein.get(0); }
		}
		
		return protein;
	}
	
	/**
	 * 'd' asks for a directory that is readable and writable. Any other character asks for a
	 * regular file longer than zero bytes, so an empty file counts as absent.
	 */
	public boolean Check_File_Directory(String p_file,char p_type){
		File f = new File(p_file);

		if(p_type=='d'){
			if(f.isDirectory() && f.canRead() && f.canWrite() ){ return true; }
			else{ return false; }
		}else{
			if(f.isFile() && f.length()!=0){ return true; }
			else{ return false; }
		}
	}
	
	/**
	 * True when the pattern matches anywhere in the line, ignoring case. Callers anchor with ^ and
	 * $ as needed; for example, ^(|\s+)$ matches empty or whitespace-only lines.
	 */
	public boolean Line_Check(String p_line,String p_pattern){
		Pattern p_annot = Pattern.compile(p_pattern,Pattern.CASE_INSENSITIVE);
		Matcher m_annot = p_annot.matcher(p_line);
		if(m_annot.find()){ return true; }
		else{ return false; }
	}
	
	/**
	 * Writes the sequence in lines of at most 60 characters. For example, 130 residues give lines
	 * of 60, 60 and 10. An empty sequence writes nothing.
	 */
	public void Split_Seq(BufferedWriter p_bout,String p_sequence){
		int i = 0;
		int limit = 60;
		while(i<p_sequence.length()){
			try{
				if(p_sequence.length()-i<limit){
					p_bout.write(p_sequence.substring(i,p_sequence.length()) + "\n");
				}else{
					p_bout.write(p_sequence.substring(i,i+limit) + "\n");
				}
				p_bout.flush();
				i = i + limit;
			}catch(IOException e){
				System.err.println("ERROR::CASSIGNMENT::Split_Seq: " + e.toString());
				System.exit(1);
			}
		}
	}
	
	// Initialize String Array
	public void String_Array_Initiation(String[] p_a){
		// Sets every slot to null in place.
		for(int i=0;i<p_a.length;i++){
			p_a[i] = null;
		}
	}
	
	/**
	 * Counts the lines that are neither blank nor start with '#'. An empty file gives 0.
	 */
	public int Line_Number(String p_file){
		int n = 0;
		try{
			BufferedReader bin = new BufferedReader(new FileReader(p_file));
			String line = null;
			while((line=bin.readLine())!=null){
				if(Line_Check(line, "^(|\\s+)$")){ continue; }
				else if(Line_Check(line, "^#")){ continue; }
				else{ n++; }
			}
			bin.close();
		}catch(IOException e){
			System.err.println("ERROR::CASSIGNMENT::Line_Number: " + e.toString());
			System.exit(1);
		}
		return n;
	}
	
	/**
	 * Returns the distinct values in natural string order rather than input order. For example,
	 * [b, a, b] gives [a, b]. Only the keys of h_uniq are used.
	 */
	public ArrayList<String> Get_Uniq(ArrayList<String> p_a){
		ArrayList<String> a_uniq = new ArrayList<String>();
		TreeMap<String,Integer> h_uniq = new TreeMap<String,Integer>();
		
		for(int i=0;i<p_a.size();i++){
			if(h_uniq.containsKey(p_a.get(i))){
				h_uniq.put(p_a.get(i), h_uniq.get(p_a.get(i)+1));
			}else{
				h_uniq.put(p_a.get(i),1);
			}
		}

		Object[] a_object = h_uniq.keySet().toArray();
		for(int i=0;i<a_object.length;i++){
			a_uniq.add((String)a_object[i]);
		}	
		
		return a_uniq;
	}
	
	/**
	 * Maps each header ID to its sequence, with the lines joined without separators. A record is
	 * stored when the next header or the end of the file is reached. Sequence lines before the
	 * first header are dropped, because id is still null at that point.
	 */
	public TreeMap<String,String> Makehash_fasta(String p_file){
		
		TreeMap<String,String> h_fasta = new TreeMap<String,String>();

		try{
			BufferedReader bin = new BufferedReader(new FileReader(p_file));
			String id = null;
			StringBuffer sequence = new StringBuffer();
			String line = null;
			while((line=bin.readLine())!=null){
				if(Line_Check(line,"^(|\\s+)$")){ continue; }
				else if(Line_Check(line,"^#")){ continue; }
				else{
					Pattern p_head1 = Pattern.compile(">(\\S+)",Pattern.CASE_INSENSITIVE);
					Matcher m_head1 = p_head1.matcher(line);
					if(m_head1.find()){
						// A repeated ID keeps the sequence of its last record.
						if(id!=null && sequence!=null){ h_fasta.put(id, sequence.toString()); }
						id = null;
						sequence.delete(0,sequence.length());
						id = m_head1.group(1);
					}else{
						sequence.append(line);
					}
				}
			}

			if(id!=null && sequence!=null){ h_fasta.put(id, sequence.toString()); }
			id = null;
			sequence.delete(0,sequence.length());
			
			bin.close();
		}catch(IOException e){
			System.err.println("ERROR::CASSIGNMENT::Sub_Assignment_Hmmsearch: " + e.toString());
			System.exit(1);
		}
		
		return h_fasta;
	}
	
	// Output
	public void Output(){
		// Writes one line per gene in ID order: ID, type, name and source, separated by tabs.
		// Assignment must run first so that no entry is null.
		try{
			BufferedWriter bout = new BufferedWriter(new FileWriter(output_file));
			Object[] a_object_locus_tag = h_assignment.keySet().toArray();
			for(int i=0;i<a_object_locus_tag.length;i++){
				String locus_tag = (String) a_object_locus_tag[i];
				ArrayList<String> a_value = h_assignment.get(locus_tag);
				bout.write(String.format("%s\t%s\t%s\t%s",locus_tag,a_value.get(0),a_value.get(1),a_value.get(2)) + "\n");
				bout.flush();
			}
			bout.close();
		}catch(IOException e){
			System.err.println("ERROR::CASSIGNMENT::Output: " + e.toString());
			System.exit(1);
		}
	}
	
	// FEP output
	public void Output_FEP(){
		// Writes one row per distinct hit per gene. The type is derived from the db prefix, and
		// the name is looked up again through Get_Protein.
		try{
			BufferedWriter bout = new BufferedWriter(new FileWriter(output_fep_file));
			Object[] a_object_locus_tag = h_fep.keySet().toArray();
			for(int i=0;i<a_object_locus_tag.length;i++){
				String locus_tag = (String) a_object_locus_tag[i];
				ArrayList<String> a_value = h_fep.get(locus_tag);
				ArrayList<String> a_uniq = Get_Uniq(a_value);
				for(int j=0;j<a_uniq.size();j++){
					String fep = a_uniq.get(j);
					// The greedy first group runs to the last colon, so 'pfam:PF1' gives db 'pfam'
					// and ID 'PF1'. An entry with whitespace or without a colon ends the program.
					Pattern p_db = Pattern.compile("^(\\S+)\\:(\\S+)$");
					Matcher m_db = p_db.matcher(fep);
					if(!m_db.find()){
						System.err.println("ERROR::CASSIGNMENT::Output_FEP: " + fep + " was not found.");
						System.exit(1);
					}
					
					String db = m_db.group(1);
					String db_id = m_db.group(2);
					
					// Check type
					String type = "";
					// These labels match the ones Assignment passes for each database.
					if(db.equalsIgnoreCase("swissprot")){ type = "Protein"; }
					else if(db.equalsIgnoreCase("tigrfam")){ type = "Domain"; }
					else if(db.equalsIgnoreCase("pfam")){ type = "Candidate Domain"; }
					else if(db.equalsIgnoreCase("nr")){ type = "Candidate Protein"; }
					else{ type = "Unknown Protein"; }
					
					String function = Get_Protein(db, db_id);
					
					bout.write(String.format("%s\t%s\t%s\t%s\n",locus_tag,type,function,fep));
					bout.flush();
				}
			}

			bout.close();
		}catch(IOException e){
			System.err.println("ERROR::CASSIGNMENT::Output_FEP: " + e.toString());
			System.exit(1);
		}
	}
	
	// FEP output TOP
	public void Output_FEP_TOP(){
		// Same row layout as Output_FEP, but drawn from h_fep_top.
		try{
			BufferedWriter bout = new BufferedWriter(new FileWriter(output_fep_file));
			Object[] a_object_locus_tag = h_fep_top.keySet().toArray();
			for(int i=0;i<a_object_locus_tag.length;i++){
				String locus_tag = (String) a_object_locus_tag[i];
				ArrayList<String> a_value = h_fep_top.get(locus_tag);
				ArrayList<String> a_uniq = Get_Uniq(a_value);
				for(int j=0;j<a_uniq.size();j++){
					String fep = a_uniq.get(j);
					Pattern p_db = Pattern.compile("^(\\S+)\\:(\\S+)$");
					Matcher m_db = p_db.matcher(fep);
					if(!m_db.find()){
						System.err.println("ERROR::CASSIGNMENT::Output_FEP: " + fep + " was not found.");
						System.exit(1);
					}
					
					String db = m_db.group(1);
					String db_id = m_db.group(2);
					
					// Check type
					String type = "";
					if(db.equalsIgnoreCase("swissprot")){ type = "Protein"; }
					else if(db.equalsIgnoreCase("tigrfam")){ type = "Domain"; }
					else if(db.equalsIgnoreCase("pfam")){ type = "Candidate Domain"; }
					else if(db.equalsIgnoreCase("nr")){ type = "Candidate Protein"; }
					else{ type = "Unknown Protein"; }
					
					String function = Get_Protein(db, db_id);
					
					bout.write(String.format("%s\t%s\t%s\t%s\n",locus_tag,type,function,fep));
					bout.flush();
				}
			}

			bout.close();
		}catch(IOException e){
			System.err.println("ERROR::CASSIGNMENT::Output_FEP_TOP: " + e.toString());
			System.exit(1);
		}
	}
	
	// FEP output GeneCuraid
	public void Output_FEP_For_GeneCuraid(){
		// Writes one line per gene: the ID, a tab, then its distinct hits joined by ';'.
		try{
			BufferedWriter bout = new BufferedWriter(new FileWriter(output_fep_file));
			Object[] a_object_locus_tag = h_fep.keySet().toArray();
			for(int i=0;i<a_object_locus_tag.length;i++){
				String locus_tag = (String) a_object_locus_tag[i];
				ArrayList<String> a_value = h_fep.get(locus_tag);
				ArrayList<String> a_uniq = Get_Uniq(a_value);
				bout.write(String.format("%s\t%s", locus_tag, Join(a_uniq)) + "\n");
				bout.flush();
			}
			bout.close();
		}catch(IOException e){
			System.err.println("ERROR::CASSIGNMENT::Output_FEP_For_GeneCuraid: " + e.toString());
			System.exit(1);
		}
	}
	
	// FEP output GeneCuraid
	public void Output_FEP_TOP_For_GeneCuraid(){
		// Same one-line-per-gene layout, but drawn from h_fep_top.
		try{
			BufferedWriter bout = new BufferedWriter(new FileWriter(output_fep_file));
			Object[] a_object_locus_tag = h_fep_top.keySet().toArray();
			for(int i=0;i<a_object_locus_tag.length;i++){
				String locus_tag = (String) a_object_locus_tag[i];
				ArrayList<String> a_value = h_fep_top.get(locus_tag);
				ArrayList<String> a_uniq = Get_Uniq(a_value);
				bout.write(String.format("%s\t%s", locus_tag, Join(a_uniq)) + "\n");
				bout.flush();
			}
			bout.close();
		}catch(IOException e){
			System.err.println("ERROR::CASSIGNMENT::Output_FEP_TOP_For_GeneCuraid: " + e.toString());
			System.exit(1);
		}
	}
	
	// FASTA format
	public String Output_Unassigned_sequences(){
		// Writes each gene whose entry is still null, in ID order, re-reading sequences from the
		// original input each time. Returns the fixed name temp.faa.
		String temp_faa_fasta = "temp.faa";
		try{
			BufferedWriter bout = new BufferedWriter(new FileWriter(temp_faa_fasta));
			TreeMap<String,String> h_sequence = Makehash_fasta(genes_faa_file);
			Object[] a_object_locus_tag = h_assignment.keySet().toArray();
			for(int i=0;i<a_object_locus_tag.length;i++){
				String locus_tag = (String) a_object_locus_tag[i];
				if(h_assignment.get(locus_tag)==null){
					String sequence = h_sequence.get(locus_tag);
					bout.write(String.format(">%s\n",locus_tag));
					bout.flush();
					Split_Seq(bout,sequence);
				}
			}
			bout.close();
		}catch(IOException e){
			System.err.println("ERROR::CASSIGNMENT::Output: " + e.toString());
			System.exit(1);
		}
		
		return temp_faa_fasta;
	}
	
	// Join
	public String Join(ArrayList<String> p_a){
		// Joins with ';' and adds no trailing separator. An empty list gives an empty string.
		String join = "";
		for(int i=0;i<p_a.size();i++){
			join = join + p_a.get(i);
			if(i<p_a.size()-1){
				join = join + ";";
			}
		}
		return join;
	}
	
	// Join
	public String Join(String p_sep, String[] p_a_string){
		// Same as the list version, but with a caller-chosen separator.
		String join = "";
		for(int i=0;i<p_a_string.length;i++){
			join = join + p_a_string[i];
			if(i<p_a_string.length-1){
				join = join + p_sep;
			}
		}
		return join;
	}
	
	/**
	 * Recursive. Each subdirectory that passes the 'd' check is emptied by this same method before
	 * the directory itself is deleted.
	 */
	public void Delete_Directory(String p_dir){
		// Files and readable, writable subdirectories are removed. File.delete on this directory
		// succeeds only if it is empty by then.
		if(Check_File_Directory(p_dir,'d')){
			File f = new File(p_dir);
			File[] f_list = f.listFiles();
			for(int i=0;i<f_list.length;i++){
				if(Check_File_Directory(f_list[i].getPath(),'d')){
					Delete_Directory(f_list[i].getPath());
				}else if(f_list[i].isFile()){
					f_list[i].delete();
				}
			}
			f.delete();
		}
		
		return;
	}
	
} // End of class
