/*
 * Starts the program as a child java process with target/classes and the jars in target/lib on its
 * classpath, in a chosen working directory, and returns its exit code and merged output. Annotate
 * puts the genes and the four database options before the caller's options and calls Run, which
 * calls Exec, which calls Start. Databases builds the database folder once per test JVM and caches
 * it in a static field. Read and the constants let tests compare output files with the expected
 * top result.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs the program as a user does: a child java process on the built classes and the SQLite
 * driver, in its own working directory, on the example data.
 */
public class Program {
	/**
	 * Resolved against the test JVM's working directory, so the example data is found only when
	 * tests start in the folder that contains it.
	 */
	public static final File example = new File("example").getAbsoluteFile();
	public static final String genes = new File(example, "genes.faa").getPath();
	/**
	 * The expected top file of a default run: one tab-separated line per gene with type, name and
	 * db:id, or '.' where nothing matched. The empty last element adds the final newline.
	 */
	public static final String top = String.join("\n",
			"HBT_00001\tProtein\tAldehyde dehydrogenase A\tswissprot:Q9X0A1",
			"HBT_00002\tDomain\tATP synthase, epsilon subunit\ttigrfam:TIGR90001",
			"HBT_00003\tCandidate Domain\tThioredoxin\tpfam:PF90002.1",
			"HBT_00004\tCandidate Protein\tglutamine amidotransferase\tnr:900004",
			"HBT_00005\tUnknown Protein\thypothetical protein\t.", "");
	/**
	 * Null until the first Databases call, then shared by every test in the JVM.
	 */
	private static File databases = null;

	/**
	 * exit is the value of waitFor, and log holds stdout and stderr merged into one text.
	 */
	public static class Result {
		public int exit;
		public String log;
	}

	/** The four example databases under their download names, the profiles built by hmmbuild. */
	public static synchronized File Databases() throws Exception {
		// Being synchronized together with this check makes hmmbuild run only once, even under
		// parallel tests.
		if(databases != null) return databases;
		// Created outside every test's @TempDir, so the folder outlives each test and is reused.
		File dir = Files.createTempDirectory("hbt_fepd_db").toFile();
		for(String name : new String[]{"uniprot_sprot.fasta", "nr"})
			Files.copy(new File(example, name).toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// hmmbuild, looked up on PATH, writes each profile file from its Stockholm alignment in
		// the example folder.
		Exec(dir, Map.of(), "hmmbuild", "TIGRFAMs_13.0_HMM.LIB", new File(example, "tigrfam.sto").getPath());
		Exec(dir, Map.of(), "hmmbuild", "Pfam-A.hmm", new File(example, "pfam.sto").getPath());
		databases = dir;
		return dir;
	}

	/** The genes and the four database options, then p_options. */
	public static Result Annotate(File p_work, String... p_options) throws Exception {
		return Annotate(p_work, Map.of(), p_options);
	}

	public static Result Annotate(File p_work, Map<String, String> p_env, String... p_options) throws Exception {
		File db = Databases();
		List<String> args = new ArrayList<>(List.of("-genes_faa_file", genes,
				"-swissprot_fasta_file", new File(db, "uniprot_sprot.fasta").getPath(),
				"-tigrfam_profile_file", new File(db, "TIGRFAMs_13.0_HMM.LIB").getPath(),
				"-pfam_profile_file", new File(db, "Pfam-A.hmm").getPath(),
				"-nr_fasta_file", new File(db, "nr").getPath()));
		args.addAll(Arrays.asList(p_options));
		return Run(p_work, p_env, args.toArray(new String[0]));
	}

	public static Result Run(File p_work, Map<String, String> p_env, String... p_args) throws Exception {
		String classpath = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/lib").getAbsolutePath() + File.separator + "*";
		List<String> command = new ArrayList<>(List.of(java(), "-cp", classpath, "HBT_FEPD"));
		command.addAll(Arrays.asList(p_args));
		return Exec(p_work, p_env, command.toArray(new String[0]));
	}

	public static Process Start(File p_work, Map<String, String> p_env, String... p_command) throws IOException {
		// Merging stderr into stdout lets one stream carry the whole log.
		ProcessBuilder pb = new ProcessBuilder(p_command).directory(p_work).redirectErrorStream(true);
		// Entries are added on top of the inherited environment, so an empty map leaves the
		// child's environment unchanged.
		pb.environment().putAll(p_env);
		return pb.start();
	}

	public static Result Exec(File p_work, Map<String, String> p_env, String... p_command) throws Exception {
		Process p = Start(p_work, p_env, p_command);
		Result r = new Result();
		// Reading to end of stream before waitFor keeps the child from blocking on a full pipe.
		// The bytes are decoded with the default charset.
		r.log = new String(p.getInputStream().readAllBytes());
		r.exit = p.waitFor();
		return r;
	}

	public static String java(){
		// Children run on the same Java runtime as the tests.
		return new File(System.getProperty("java.home"), "bin/java").getPath();
	}

	public static String Read(File p_dir, String p_name) throws IOException {
		// Reads the whole file as UTF-8.
		return Files.readString(new File(p_dir, p_name).toPath());
	}
}
