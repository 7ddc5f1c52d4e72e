import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the jobs rest on: names that never name a gene, the reuse of the SQLite tables, and
 * the FEP tool's error path.
 */
public class RulesTest {
	@TempDir
	File work;

	// Uncharacterized, conserved hypothetical and hypothetical records are dropped while parsing
	// Swiss-Prot, TIGRFAM and NR, so HBT_00002 has no Swiss-Prot hit and HBT_00005, whose TIGRFAM hit
	// is a FED, stays unknown.
	@Test
	public void abnormal_names_dropped_at_parsing() throws Exception {
		assertEquals(0, Program.Annotate(work).exit);
		assertEquals(0, Count("select count(*) from swissprot where ID = 'Q9X0B1'"));
		assertEquals(4, Count("select count(*) from swissprot"));
		assertEquals(0, Count("select count(*) from tigrfam where ID = 'TIGR90002'"));
		assertEquals(0, Count("select count(*) from nr where ID = '900005'"));
		assertFalse(Program.Read(work, "sp_reform.faa").contains(">Q9X0B1"));
		assertFalse(Program.Read(work, "nr_reform.faa").contains(">900005"));
		assertTrue(Program.Read(work, "tigrfam_fep_h.txt").matches("(?s).*\nHBT_00005\t(\\S+\t){3}TIGR90002\t[^\n]*\t1\n.*"));
		assertTrue(Program.Read(work, "HBT_FEPD_top.txt").contains("HBT_00005\tUnknown Protein\thypothetical protein\t.\n"));
	}

	// A second run in the same directory takes the names from the tables of the first. A name
	// there that is putative does not name a gene, nor make a FEP.
	@Test
	public void second_run_reuses_tables_and_drops_abnormal_names_at_assignment() throws Exception {
		assertEquals(0, Program.Annotate(work).exit);
		try(Connection con = DriverManager.getConnection("jdbc:sqlite:" + new File(work, "database.db"))){
			con.createStatement().executeUpdate("update swissprot set Protein = 'Putative aldehyde dehydrogenase' where ID = 'Q9X0A1'");
			con.createStatement().executeUpdate("update nr set Protein = 'thioredoxin 2' where ID = '900003'");
		}
		Program.Result r = Program.Annotate(work);
		assertEquals(0, r.exit, r.log);
		String top = Program.Read(work, "HBT_FEPD_top.txt");
		assertTrue(top.startsWith("HBT_00001\tProtein\tAldehyde dehydrogenase B\tswissprot:Q9X0A2\n"), top);
		String fep = Program.Read(work, "HBT_FEPD_fep.txt");
		assertFalse(fep.contains("Q9X0A1"), fep);
		assertTrue(fep.contains("HBT_00003\tCandidate Protein\tthioredoxin 2\tnr:900003\n"), fep);
	}

	@Test
	public void fep_bh_unreadable_input_writes_nothing() throws Exception {
		String fep_bh = new File("target/fep/fep/64bit/tigrfam/FEP_BH.exe").getAbsolutePath();
		Program.Result r = Program.Exec(work, Map.of(), fep_bh, "missing.txt", "out.txt", "1", "0.500000", "b");
		assertNotEquals(0, r.exit);
		assertTrue(r.log.startsWith("ERROR::FEP_BH::main: cannot read missing.txt"), r.log);
		assertFalse(new File(work, "out.txt").exists());
	}

	private int Count(String p_query) throws Exception {
		try(Connection con = DriverManager.getConnection("jdbc:sqlite:" + new File(work, "database.db"))){
			ResultSet rs = con.createStatement().executeQuery(p_query);
			return rs.getInt(1);
		}
	}
}
