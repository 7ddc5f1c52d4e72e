/*
 * Reads an HMM profile library line by line and keeps, for each record that ends with a "//" line,
 * its ACC accession and DESC description. Records whose description contains a vague word are
 * dropped. Kept pairs go either into the in-memory h_tigrfam map or, by default, into the SQLite
 * table named by pSQLITE.tigrfam_table within one transaction. Set tigrfam_profile_file and
 * not_use_sqlite before calling Run.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CTIGRFAM {
	public String tigrfam_profile_file = "";

	public boolean not_use_sqlite = false;
	public CSQLITE pSQLITE = null;

	public TreeMap<String, String> h_tigrfam = null;
	
        /**
         * Matched anywhere in a description, ignoring case, so "putative kinase" or "Predicted
         * protein" causes the record to be skipped.
         */
        public String abnormal_name = "(unknown|hypothetical|unclassified|uncharacterized|putative|predicted|conserved)";

	public CTIGRFAM(){
		pSQLITE = new CSQLITE();		
		h_tigrfam = new TreeMap<String, String>();		
	} // CTIGRFAM


	public void Run(){
		Parsing_Tigrfam();

	} // Run


	public void Parsing_Tigrfam(){
		try {

			// SQLite
			if(!not_use_sqlite){
				pSQLITE.Connect();
				pSQLITE.CreateTable(pSQLITE.tigrfam_table); 
				// Turning off auto-commit groups every insert into one transaction, which is
				// committed when auto-commit is turned back on after the loop.
				pSQLITE.con.setAutoCommit(false);
			} // if
			
			// local
			BufferedReader bin = new BufferedReader(new FileReader(tigrfam_profile_file));
			// Row number stored as the first column; it advances only for kept records, so rows
			// are numbered 0, 1, 2 without gaps.
			int n = 0;

			String acc = null, protein = null;        
			String line = null;
			while((line = bin.readLine()) != null){

				// no line
				if(Line_Check(line, "^(|\\s+)$")) continue;

				// remarks 
				if(Line_Check(line, "^#")) continue; 

				// accession
				Pattern p_acc = Pattern.compile("^ACC\\s+(\\S+)$", Pattern.CASE_INSENSITIVE);
				// The whole line must be ACC, whitespace and one token, so a trailing space stops
				// the match and leaves acc unset.
				Matcher m_acc = p_acc.matcher(line);
				if(m_acc.find()) acc = m_acc.group(1);

				Pattern p_desc = Pattern.compile("^DESC\\s+(.*.)$", Pattern.CASE_INSENSITIVE);
				Matcher m_desc = p_desc.matcher(line);
				if(m_desc.find()){
					protein = m_desc.group(1); 
					
					// skip entries with uninformative names
					Pattern p_name = Pattern.compile(abnormal_name, Pattern.CASE_INSENSITIVE);
					Matcher m_name = p_name.matcher(protein);
					if(m_name.find()){
						// Clearing both makes the null check at the record end reject this record.
						acc = null;
						protein = null;
					} // if
				} // if

				// next
				if(line.equals("//")){

					if(acc != null && protein != null){

						// Doubling quotes lets the text sit inside a double-quoted SQL literal;
						// this happens before the branch, so map values carry the doubled quotes
						// too.
						protein = protein.replaceAll("\"", "\"\"");

						if(not_use_sqlite){
							// memory
							h_tigrfam.put(acc, protein);
						}else{
							// SQLite
							String query = String.format("insert into %s values(%d, \"%s\", \"%s\")", pSQLITE.tigrfam_table, n, acc.replaceAll("\"", "\"\""), protein);
							pSQLITE.InsertQuery(query);
						} // if

						n++;
					} // if

					acc = null;
					protein = null;
				} // if
			} // while
			bin.close();
			
			if(!not_use_sqlite){
				pSQLITE.con.setAutoCommit(true);
				pSQLITE.Disconnect();
			} // if

		} catch(IOException e) {
			// Any read or database error ends the process with status 1.
			System.err.println("ERROR::CTIGRFAM::Parsing_Tigrfam: " + e.toString());
			System.exit(1);		
		} catch(SQLException e){
			System.err.println("ERROR::CTIGRFAM::Parsing_Tigrfam: " + e.toString());
			System.exit(1);
		} // try&catch
	} // Parsing_Tigrfam


	public boolean Line_Check(String p_line, String p_pattern){
		Pattern p_annot = Pattern.compile(p_pattern, Pattern.CASE_INSENSITIVE);
		Matcher m_annot = p_annot.matcher(p_line);
		if(m_annot.find()) return true;

		return false;
	} // Line_Check


} // CTIGRFAM
