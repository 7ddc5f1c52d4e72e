// FEP_BH: flags the functionally equivalent hits (FEP-B for BLAST, FED-H for HMMER) of each gene.
// Usage: FEP_BH.exe IN OUT HEADER RANGE MODE
//  IN      table from parsing_blast.pl (MODE b) or parsing_hmmer.pl (MODE h), tab-separated
//  HEADER  1 when the first line of IN is a header
//  RANGE   a hit within RANGE of its gene's best score is a FEP (tigrfam flavour only)
// OUT is IN with one more column, FEP: 1 for a functionally equivalent hit, else 0.
// Built twice: with -DFEP_PFAM only the best scoring hits of a gene are FEPs (pfam flavour), else
// every hit scoring at least (1 - RANGE) x best (tigrfam flavour). Only hits with an E-value at
// most 1e-5 count.
#include <cstdlib>
#include <fstream>
#include <iostream>
#include <map>
#include <sstream>
#include <string>
#include <vector>

using namespace std;

const double max_evalue = 1e-5;

//split by tab
vector<string> Split(const string& p_line){
	vector<string> a_field;
	stringstream ss(p_line);
	string field;
	while(getline(ss, field, '\t')) a_field.push_back(field);
	return a_field;
}

int main(int argc, char** argv){
	if(argc != 6){
		cerr << "ERROR::FEP_BH::main: usage: FEP_BH.exe IN OUT HEADER RANGE MODE(b|h)" << endl;
		return 1;
	}
	string in_file = argv[1], out_file = argv[2], mode = argv[5];
	bool header = string(argv[3]) == "1";
	double range = atof(argv[4]);

	//columns of E-value and score; the gene is column 0
	int col_evalue, col_score;
	if(mode == "b"){col_evalue = 10; col_score = 11;}
	else if(mode == "h"){col_evalue = 6; col_score = 7;}
	else{cerr << "ERROR::FEP_BH::main: unknown mode " << mode << endl; return 1;}

	ifstream fin(in_file.c_str());
	if(!fin){cerr << "ERROR::FEP_BH::main: cannot read " << in_file << endl; return 1;}

	//read rows, and the best score of each gene
	string header_line, line;
	vector<string> a_row;
	vector<double> a_evalue, a_score;
	vector<string> a_gene;
	map<string, double> h_best;
	if(header) getline(fin, header_line);
	while(getline(fin, line)){
		if(line.empty()) continue;
		vector<string> a_field = Split(line);
		if((int)a_field.size() <= col_score){cerr << "ERROR::FEP_BH::main: short row in " << in_file << ": " << line << endl; return 1;}
		double evalue = atof(a_field[col_evalue].c_str());
		double score = atof(a_field[col_score].c_str());
		a_row.push_back(line); a_gene.push_back(a_field[0]); a_evalue.push_back(evalue); a_score.push_back(score);
		if(evalue <= max_evalue && (h_best.find(a_field[0]) == h_best.end() || score > h_best[a_field[0]])) h_best[a_field[0]] = score;
	}
	fin.close();

	ofstream fout(out_file.c_str());
	if(!fout){cerr << "ERROR::FEP_BH::main: cannot write " << out_file << endl; return 1;}
	if(header) fout << header_line << "\tFEP\n";
	for(size_t i = 0; i < a_row.size(); i++){
		int fep = 0;
		if(a_evalue[i] <= max_evalue){
			double best = h_best[a_gene[i]];
#ifdef FEP_PFAM
			if(a_score[i] == best) fep = 1;
#else
			if(a_score[i] >= (1.0 - range) * best) fep = 1;
#endif
		}
		fout << a_row[i] << "\t" << fep << "\n";
	}
	fout.close();
	return 0;
}
