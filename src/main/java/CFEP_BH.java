/*
 * Unpacks a bundled zip of FEP_BH executables and scripts into fep_path, picks the executable that
 * matches the JVM data model, and runs it on parsed BLAST or hmmsearch output. The calls go in
 * order: Unpack_exe, then Set, then Run_FEP_B or Run_FEP_H. Each run first converts the search
 * output with a Perl script into a fixed-name temporary file in the working directory. It then
 * passes that file, the output path, fep_range and a mode letter to the executable, and deletes
 * the temporary file afterwards.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/*
 * Run FEP_BH
 */
public class CFEP_BH {
	//variables
	public String fep_path = "";//FEP_BH path
	/**
	 * Stays "" when the data model is neither 32 nor 64.
	 */
	public String fep_bh_path = "";//FEP_BH path
	/**
	 * Formatted with Locale.ROOT "%f", so 0.5 becomes "0.500000" with a point as the decimal mark
	 * in every locale.
	 */
	public double fep_range = 0.5;//FEP_BH range

	//function
	public void Set(String p_fepname){//Set path of FEP_BH
		//variables
		String osbit = System.getProperty("sun.arch.data.model");
	
		try{
			// If the sun.arch.data.model property is absent, osbit is null and equals throws.
			if(osbit.equals("32")) fep_bh_path = new File(String.format("%s/fep/32bit/%s/FEP_BH.exe", fep_path, p_fepname)).getCanonicalPath();
			else if(osbit.equals("64")) fep_bh_path = new File(String.format("%s/fep/64bit/%s/FEP_BH.exe", fep_path, p_fepname)).getCanonicalPath();
		}
		catch(IOException e){System.err.println("ERROR::CFEP_BH::Set "+e.toString());System.exit(1);}
	}
	public void Run_FEP_B(String p_query_fasta_file, String p_blast_output_file, String p_fep_b_output_file){//With blast output, generate fep files for blast. Dependent on FEP_BH.exe
		//variables
		String parsing_blast_pl;
		String[] a_query;
		String parsing_blast_output_file = "parsing_blast.txt";
		File f;
		
		try{
			parsing_blast_pl = new File(String.format("%s/fep/scripts/parsing_blast.pl", fep_path)).getCanonicalPath();
			//paths go to sh as $1, $2, ... so that the shell does not split or run them
			a_query = new String[]{"/bin/sh", "-c", "perl \"$1\" \"$2\" \"$3\" > \"$4\"", "sh", parsing_blast_pl, p_blast_output_file, p_query_fasta_file, parsing_blast_output_file};
			Run_Exec(a_query);
			
			// The executable's arguments are the parsed file, the output path, a literal 1, the
			// range and the mode letter b.
			a_query = new String[]{"/bin/sh", "-c", "\"$1\" \"$2\" \"$3\" 1 \"$4\" b", "sh", fep_bh_path, parsing_blast_output_file, p_fep_b_output_file, String.format(Locale.ROOT, "%f", fep_range)};//range
			Run_Exec(a_query);
			
			//delete the blast parsing file
			f = new File(parsing_blast_output_file);
			// Deleted only after the executable has finished, because Run_Exec waits for the
			// process.
			if(f.isFile()) f.delete(); 
			
		}
		catch(IOException e){System.err.println("ERROR::CFEP_BH::Run_FEP_B: "+e.toString());System.exit(1);}
	}
	public void Run_FEP_H(String p_hmmsearch_output_file, String p_fep_h_output_file){//With hmmsearch output, generate fep files for hmmsearch. Dependent on FEP_BH.exe
		//variables
		String parsing_hmmer_pl;
		String[] a_query;
		String parsing_hmmer_output_file = "parsing_hmmer.txt";
		File f;
		
		try{
			parsing_hmmer_pl = new File(String.format("%s/fep/scripts/parsing_hmmer.pl", fep_path)).getCanonicalPath();
			// The hmmer parser takes only the hmmsearch output; no query FASTA is given.
			a_query = new String[]{"/bin/sh", "-c", "perl \"$1\" \"$2\" > \"$3\"", "sh", parsing_hmmer_pl, p_hmmsearch_output_file, parsing_hmmer_output_file};
			Run_Exec(a_query);
			// Same argument layout as the BLAST run, but with mode h.
			a_query = new String[]{"/bin/sh", "-c", "\"$1\" \"$2\" \"$3\" 1 \"$4\" h", "sh", fep_bh_path, parsing_hmmer_output_file, p_fep_h_output_file, String.format(Locale.ROOT, "%f", fep_range)};//range
			Run_Exec(a_query);
			
			//delete the hmmer parsing file
			f = new File(parsing_hmmer_output_file);
			if(f.isFile()) f.delete(); 
		}
		catch(IOException e){System.err.println("ERROR::CFEP_BH::Run_FEP_H: "+e.toString());System.exit(1);}
	}
	
	/**
	 * Unlike the other Run_Exec methods, this one does not echo the command before it runs.
	 */
	public void Run_Exec(String[] p_a_query){//For Linux
		//variables
		Runtime runtime = Runtime.getRuntime();
		Process p = null;
		String err_line = "";
		BufferedReader berr = null;
		
		try{
			//execute
			p = runtime.exec(p_a_query);
			berr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			try{
				while ((err_line = berr.readLine()) != null){
					System.err.println("ERROR::CFEP_BH::Run_Exec: "+err_line);
					p.getOutputStream().flush();
				}
				berr.close();p.getErrorStream().close();p.getInputStream().close();p.getOutputStream().close();
				p.waitFor();
				p.destroy();
			}
			catch (InterruptedException e) {p.getErrorStream().close();p.getInputStream().close();p.getOutputStream().close();p.destroy();System.err.println("ERROR::CFEP_BH::Run_Exec: "+e.toString());System.exit(1);}
		}
		catch (IOException e) {System.err.println("ERROR::CFEP_BH::Run_Exec: "+e.toString());System.exit(1);}
	}	
	/**
	 * Any existing fep_path directory is removed wholesale, then recreated with a single-level
	 * mkdir.
	 */
	public void Unpack_exe(String p_filename){//Unpacking FEP_BH
		//variables
		File f, ff;
		InputStream is;
		ZipInputStream zis;
		ZipEntry ze = null;
		FileOutputStream fos;
			
		int n_byte;
		byte input[] = new byte[1024];
		String[] a_name;
		
		//unpacking
		if(Check_File_Directory(fep_path, 'd')) Delete_Directory(fep_path);
		f = new File(fep_path);
		f.mkdir();
		
		try{
			is = HBT_FEPD.class.getResourceAsStream(String.format("/resource/%s.zip", p_filename));
			zis = new ZipInputStream(is);
			while((ze = zis.getNextEntry())!=null){
				// Entry names resolve under fep_path. A directory entry is created with mkdir, so
				// parent directories must come before their contents in the archive.
				ff = new File(f, ze.getName());
				if(ze.isDirectory()){ff.mkdir();continue;}

				fos = new FileOutputStream(ff);
				while (true){
					// Reads in 1024-byte chunks until -1 marks the end of the entry.
					n_byte = zis.read(input, 0, input.length);
					if (n_byte == -1){
						a_name = ze.getName().split("\\.");
						// Only names whose last dot-separated part is "exe" become executable. For
						// example, "fep/64bit/x/FEP_BH.exe" splits to end in "exe".
						if(a_name[a_name.length-1].equals("exe")) ff.setExecutable(true);
						fos.close();
						zis.closeEntry();
						break;
					}
					fos.write(input, 0, n_byte);
				}
			}
			is.close();
			zis.close();
		}
		catch (FileNotFoundException e) {System.err.println("ERROR::CFEP_BH::Unpack_exe: "+e.toString());System.exit(1);}
		catch (IOException e) {System.err.println("ERROR::CFEP_BH::Unpack_exe: "+e.toString());System.exit(1);}
	}
	/**
	 * 'd' requires a readable and writable directory, which is also the test Delete_Directory uses
	 * before recursing.
	 */
	public boolean Check_File_Directory(String p_file, char p_type){//Check whether file or directory exists
		//variables
		File f = new File(p_file);
		
		if(p_type == 'd'){
			if(f.isDirectory() && f.canRead() && f.canWrite()) return true;
			else return false;
		}
		else{
			if(f.isFile() && f.length() != 0) return true;
			else return false;
		}
	}	
	/**
	 * Children are removed before the directory itself, since File.delete fails on a non-empty
	 * directory. A subdirectory that is not readable and writable is neither descended into nor
	 * deleted.
	 */
	public void Delete_Directory(String p_dir){//Delete the directory with everything inside
		//variables
		File f;
		File[] f_list;
		
		//delete
		if(Check_File_Directory(p_dir, 'd')){
			f = new File(p_dir);
			f_list = f.listFiles();
			for(int i=0; i<f_list.length; i++){
				if(Check_File_Directory(f_list[i].getPath(), 'd')) Delete_Directory(f_list[i].getPath());
				else if(f_list[i].isFile()) f_list[i].delete();
			}
			f.delete();
		}
	}
	
}
