/*
 * Runs each job of the annotation program end to end and checks the files it leaves behind. Each
 * run goes through Program, which starts the program as a child java process in a working
 * directory and returns its exit code and merged output. Most tests call Program.Annotate, which
 * adds the genes and the four database files that Program.Databases builds once. db_download
 * instead calls Program.Run without database options and sets ftp_proxy to a local HTTP server
 * started by Stand_In. Results are compared against Program.top, against inline tab-separated
 * lines, or by whether intermediate files exist.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each job of the program, run as a user runs it on the example data.
 */
public class JobsTest {
	/**
	 * JUnit fills this field with a new temporary directory before each test. The child runs write
	 * into it or into folders made inside it.
	 */
	@TempDir
	File work;

	// Each gene is decided by one database: HBT_00001 by Swiss-Prot (also hit by NR), HBT_00002 by
	// TIGRFAM (also hit by Pfam and NR; its Swiss-Prot homolog is "Uncharacterized"), HBT_00003 by
	// Pfam (also hit by NR), HBT_00004 by NR (its weak Swiss-Prot hit has an E-value above 1e-5).
	@Test
	public void annotate() throws Exception {
		// a space in the working directory and in the genes path; the searches and FEP_BH take them whole
		File work = new File(this.work, "run here");
		// The folder is new, so mkdir must succeed, and the copy on the next lines depends on it
		// existing.
		assertTrue(work.mkdir());
		File genes = new File(work, "my genes.faa");
		Files.copy(new File(Program.genes).toPath(), genes.toPath());
		// Annotate already passes the example genes path first, so this adds the copied,
		// space-containing path after it.
		Program.Result r = Program.Annotate(work, "-genes_faa_file", genes.getPath());
		// The log is the failure message, so a non-zero exit prints the child's combined stdout
		// and stderr.
		assertEquals(0, r.exit, r.log);
		assertEquals(Program.top, Program.Read(work, "HBT_FEPD_top.txt"));
		assertEquals(String.join("\n",
				"HBT_00001\tCandidate Protein\taldehyde dehydrogenase\tnr:900001",
				"HBT_00001\tProtein\tAldehyde dehydrogenase A\tswissprot:Q9X0A1",
				"HBT_00001\tProtein\tAldehyde dehydrogenase B\tswissprot:Q9X0A2",
				"HBT_00002\tCandidate Protein\tATP synthase subunit epsilon\tnr:900002",
				"HBT_00002\tCandidate Domain\tATP synthase, Delta/Epsilon chain\tpfam:PF90001.1",
				"HBT_00002\tDomain\tATP synthase, epsilon subunit\ttigrfam:TIGR90001",
				"HBT_00003\tCandidate Protein\tthioredoxin\tnr:900003",
				"HBT_00003\tCandidate Domain\tThioredoxin\tpfam:PF90002.1",
				"HBT_00004\tCandidate Protein\tglutamine amidotransferase\tnr:900004", ""), Program.Read(work, "HBT_FEPD_fep.txt"));
		// the weak hit is found by BLAST, but is no FEP
		assertTrue(Program.Read(work, "sp_fep_b.txt").matches("(?s).*\nHBT_00004\tQ9X0C1\t[^\n]*\t0\n.*"));
		// With default options the SQLite file database.db stays in the work folder, and no .fep
		// entry is left there.
		assertTrue(new File(work, "database.db").isFile());
		assertFalse(new File(work, ".fep").exists());
	}

	@Test
	public void speed_up() throws Exception {
		// Uses the shared work directory directly, so the file names below are those of this run
		// alone.
		Program.Result r = Program.Annotate(work, "-speed_up");
		assertEquals(0, r.exit, r.log);
		assertEquals(Program.top, Program.Read(work, "HBT_FEPD_top.txt"));
		// TIGRFAM searches the genes that Swiss-Prot left; NR the ones that TIGRFAM and Pfam left
		String tigrfam = Program.Read(work, "tigrfam_hmmsearch.out");
		assertFalse(tigrfam.contains("HBT_00001"), tigrfam);
		assertTrue(tigrfam.contains("HBT_00002"), tigrfam);
		String nr = Program.Read(work, "nr_blast.out");
		// The NR output marks each searched gene with a '# Query:' line, so only HBT_00004 and
		// HBT_00005 may appear.
		assertTrue(nr.contains("# Query: HBT_00004") && nr.contains("# Query: HBT_00005"), nr);
		assertFalse(nr.contains("# Query: HBT_00001") || nr.contains("# Query: HBT_00002") || nr.contains("# Query: HBT_00003"), nr);
		// The run must leave no temp.faa behind.
		assertFalse(new File(work, "temp.faa").exists());
	}

	@Test
	public void run_test() throws Exception {
		// With -run_test the Pfam and NR outputs are never written. HBT_00003 and HBT_00004, which
		// Pfam and NR decide in a full run, therefore end as Unknown Protein.
		Program.Result r = Program.Annotate(work, "-run_test");
		assertEquals(0, r.exit, r.log);
		String top = Program.Read(work, "HBT_FEPD_top.txt");
		assertTrue(top.startsWith("HBT_00001\tProtein\tAldehyde dehydrogenase A\tswissprot:Q9X0A1\nHBT_00002\tDomain\t"), top);
		assertTrue(top.contains("HBT_00003\tUnknown Protein\thypothetical protein\t.\nHBT_00004\tUnknown Protein\t"), top);
		assertFalse(new File(work, "pfam_hmmsearch.out").exists());
		assertFalse(new File(work, "nr_blast.out").exists());
	}

	@Test
	public void db_download() throws Exception {
		// Declared outside the try so that the finally block can stop whichever server process is
		// running when an assertion fails.
		Process stand_in = null;
		File empty = new File(work, "empty");
		File run = new File(work, "run");
		File failed = new File(work, "failed");
		// 'run' receives the successful download, 'empty' is served by the second server and holds
		// no files, and 'failed' is the working folder of the run that cannot download.
		assertTrue(empty.mkdir() && run.mkdir() && failed.mkdir());
		try{
			int port = Free_Port();
			// Serves the folder from Program.Databases, which holds the four files under their
			// download names. FTP_STANDIN gzips a plain file on the fly when the matching .gz name
			// is requested.
			stand_in = Stand_In(Program.Databases(), port);
			// No database options are passed, so the four files must arrive through the server
			// that ftp_proxy in the child's environment points to.
			Program.Result r = Program.Run(run, Map.of("ftp_proxy", "http://127.0.0.1:" + port + "/"), "-genes_faa_file", Program.genes);
			assertEquals(0, r.exit, r.log);
			for(String name : new String[]{"uniprot_sprot.fasta", "TIGRFAMs_13.0_HMM.LIB", "Pfam-A.hmm", "nr"})
				assertTrue(new File(run, name).isFile(), name);
			assertEquals(Program.top, Program.Read(run, "HBT_FEPD_top.txt"));
			// Stopped here so the second server can start on a fresh port.
			stand_in.destroy();

			// over an empty folder nothing is downloaded
			port = Free_Port();
			stand_in = Stand_In(empty, port);
			// Every request to the empty folder gets 404, so the run must exit with 1 and name the
			// Swiss-Prot file the user has to fetch.
			r = Program.Run(failed, Map.of("ftp_proxy", "http://127.0.0.1:" + port + "/"), "-genes_faa_file", Program.genes, "-db_download");
			assertEquals(1, r.exit, r.log);
			assertTrue(r.log.contains("Please download Swiss-Prot fasta file"), r.log);
		}finally{
			// Runs even after a failed assertion, so that no server process outlives the test.
			if(stand_in != null) stand_in.destroy();
		}
	}

	@Test
	public void not_use_sqlite() throws Exception {
		// There are two option sets, the defaults and -speed_up with -fep_top. Each set runs once
		// with SQLite and once with -not_use_sqlite, in new folders inside work, so the two runs
		// never share files.
		for(String[] options : new String[][]{{}, {"-speed_up", "-fep_top"}}){
			File sqlite = Files.createTempDirectory(work.toPath(), "sqlite").toFile();
			File memory = Files.createTempDirectory(work.toPath(), "memory").toFile();
			assertEquals(0, Program.Annotate(sqlite, options).exit);
			Program.Result r = Program.Annotate(memory, Stream.concat(Arrays.stream(options), Stream.of("-not_use_sqlite")).toArray(String[]::new));
			assertEquals(0, r.exit, r.log);
			assertEquals(Program.top, Program.Read(memory, "HBT_FEPD_top.txt"));
			// The in-memory run must give exactly the same FEP file as the SQLite run with the
			// same options.
			assertEquals(Program.Read(sqlite, "HBT_FEPD_fep.txt"), Program.Read(memory, "HBT_FEPD_fep.txt"));
			assertFalse(new File(memory, "database.db").exists());
		}
	}

	@Test
	public void output_forms() throws Exception {
		// With -fep_top the output equals top minus the HBT_00005 line, since that gene has no hit
		// at all.
		assertEquals(0, Program.Annotate(work, "-fep_top", "-output_fep_file", "top.txt").exit);
		assertEquals(Program.top.replace("HBT_00005\tUnknown Protein\thypothetical protein\t.\n", ""), Program.Read(work, "top.txt"));

		// For GeneCurAid each gene gets one line with all of its FEP ids joined by ';', in the
		// order of the full FEP file.
		assertEquals(0, Program.Annotate(work, "-output_for_genecuraid", "-output_fep_file", "genecuraid.txt").exit);
		assertEquals(String.join("\n",
				"HBT_00001\tnr:900001;swissprot:Q9X0A1;swissprot:Q9X0A2",
				"HBT_00002\tnr:900002;pfam:PF90001.1;tigrfam:TIGR90001",
				"HBT_00003\tnr:900003;pfam:PF90002.1",
				"HBT_00004\tnr:900004", ""), Program.Read(work, "genecuraid.txt"));

		// Combined with -fep_top, each gene keeps only its top id, and HBT_00005 again gets no
		// line.
		assertEquals(0, Program.Annotate(work, "-fep_top", "-output_for_genecuraid", "-output_fep_file", "both.txt").exit);
		assertEquals(String.join("\n",
				"HBT_00001\tswissprot:Q9X0A1", "HBT_00002\ttigrfam:TIGR90001",
				"HBT_00003\tpfam:PF90002.1", "HBT_00004\tnr:900004", ""), Program.Read(work, "both.txt"));
	}

	// HBT_00001 has two Swiss-Prot hits whose bit scores differ by about a third, HBT_00004 two NR hits
	// within 0.5 of each other.
	@Test
	public void fep_settings() throws Exception {
		String b = "\tswissprot:Q9X0A2\n";
		String nr = "\tnr:900006\n";
		// A range of 0.2 is narrower than the roughly one-third gap in bit score, so Q9X0A2 no
		// longer counts as a FEP of HBT_00001.
		assertEquals(0, Program.Annotate(work, "-fep_range", "0.2", "-output_fep_file", "range.txt").exit);
		assertFalse(Program.Read(work, "range.txt").contains(b));
		// With -swiss_tigrfam_fep pfam, Q9X0A2 drops out and NR's 900006 is not listed, while
		// Q9X0A1 is kept.
		assertEquals(0, Program.Annotate(work, "-swiss_tigrfam_fep", "pfam", "-output_fep_file", "pfam.txt").exit);
		assertFalse(Program.Read(work, "pfam.txt").contains(b));
		assertTrue(Program.Read(work, "pfam.txt").contains("\tswissprot:Q9X0A1\n"));
		assertFalse(Program.Read(work, "pfam.txt").contains(nr));
		// With -nr_pfam_fep tigrfam, Q9X0A2 stays and HBT_00004 gains 900006 as a second
		// candidate.
		assertEquals(0, Program.Annotate(work, "-nr_pfam_fep", "tigrfam", "-output_fep_file", "tigrfam.txt").exit);
		assertTrue(Program.Read(work, "tigrfam.txt").contains(b));
		assertTrue(Program.Read(work, "tigrfam.txt").contains("HBT_00004\tCandidate Protein\tglutamine amidotransferase subunit A" + nr));
		// under a German locale FEP_BH still gets the range as 0.500000
		Program.Result r = Program.Annotate(work, Map.of("JAVA_TOOL_OPTIONS", "-Duser.language=de -Duser.country=DE"), "-output_fep_file", "de.txt");
		assertTrue(Program.Read(work, "de.txt").contains(b), r.log);
	}

	@Test
	public void step_control() throws Exception {
		Program.Result r = Program.Annotate(work, "-no_hmm_heuristic", "-n_thread", "2", "-output_file", "first.txt");
		assertEquals(0, r.exit, r.log);
		// The log holds the generated command lines. The thread count 2 is passed as a script
		// argument and read through "$4" for BLAST and through "$2" after --max for hmmsearch.
		assertTrue(r.log.contains("-num_threads \"$4\"") && r.log.contains(" sp_reform.faa 2 sp_blast.out"), r.log);
		for(String db : new String[]{"tigrfam", "pfam"})
			assertTrue(r.log.matches("(?s).*--max --cpu \"\\$2\"[^\n]* hmmsearch 2 " + db + "_hmmsearch\\.out .*"), r.log);
		assertEquals(Program.top, Program.Read(work, "first.txt"));

		// The second run must use what is in the directory: searches left as they are, FEP output
		// without the best Swiss-Prot hit of HBT_00001.
		for(String name : new String[]{"sp_blast.out", "tigrfam_hmmsearch.out", "pfam_hmmsearch.out", "nr_blast.out"})
			Files.writeString(new File(work, name).toPath(), "# kept\n");
		// Removing the Q9X0A1 row of HBT_00001 means that a run reading this file rather than
		// recomputing it must choose Q9X0A2.
		String sp_fep = Program.Read(work, "sp_fep_b.txt").replaceAll("HBT_00001\tQ9X0A1\t.*\n", "");
		Files.writeString(new File(work, "sp_fep_b.txt").toPath(), sp_fep);
		// Skips BLAST, HMMER and FEP, so this run builds second.txt from the files edited above.
		r = Program.Annotate(work, "-not_run_blast", "-not_run_hmmer", "-not_run_fep", "-output_file", "second.txt");
		assertEquals(0, r.exit, r.log);
		assertEquals(Program.top.replace("Aldehyde dehydrogenase A\tswissprot:Q9X0A1", "Aldehyde dehydrogenase B\tswissprot:Q9X0A2"), Program.Read(work, "second.txt"));
		assertEquals("# kept\n", Program.Read(work, "sp_blast.out"));
		assertEquals("# kept\n", Program.Read(work, "tigrfam_hmmsearch.out"));
	}

	@Test
	public void help() throws Exception {
		// -h prints the usage line and exits with 0.
		Program.Result r = Program.Run(work, Map.of(), "-h");
		assertEquals(0, r.exit);
		assertTrue(r.log.contains("java -jar HBT_FEPD.jar -genes_faa_file") && r.log.contains("-speed_up"), r.log);
		r = Program.Run(work, Map.of(), "-jdoe");
		assertEquals(0, r.exit);
		assertTrue(r.log.contains("-not_use_sqlite") && r.log.contains("-fep_range"), r.log);
		// A missing genes file and an empty one both end with the option list and exit 0, and
		// neither produces HBT_FEPD_top.txt.
		r = Program.Run(work, Map.of(), "-genes_faa_file", "missing.faa");
		assertEquals(0, r.exit);
		assertTrue(r.log.contains("# The options"), r.log);
		Files.writeString(new File(work, "empty.faa").toPath(), "");
		r = Program.Run(work, Map.of(), "-genes_faa_file", "empty.faa");
		assertEquals(0, r.exit);
		assertTrue(r.log.contains("# The options"), r.log);
		assertFalse(new File(work, "HBT_FEPD_top.txt").exists());
	}

	private static int Free_Port() throws IOException {
		// Port 0 lets the system pick a free port, and closing the socket releases it for the
		// server to bind.
		try(ServerSocket s = new ServerSocket(0)){ return s.getLocalPort(); }
	}

	private Process Stand_In(File p_dir, int p_port) throws IOException, InterruptedException {
		// Runs FTP_STANDIN with the java launcher in single-file source mode, serving p_dir on
		// p_port from the work folder.
		Process p = Program.Start(work, Map.of(), Program.java(), new File("stubs/FTP_STANDIN.java").getAbsolutePath(), p_dir.getPath(), String.valueOf(p_port));
		// Tries to connect every 100 ms for up to 300 attempts, about 30 seconds. The first
		// accepted connection shows the server is listening.
		for(int i = 0; i < 300; i++){
			try(Socket s = new Socket("127.0.0.1", p_port)){ return p; }
			catch(IOException e){ Thread.sleep(100); }
		}
		throw new AssertionError("the FTP stand-in did not start on port " + p_port);
	}
}
