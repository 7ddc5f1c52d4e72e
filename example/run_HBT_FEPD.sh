#!/usr/bin/env bash
# Runs HBT_FEPD on the example data in this directory: bash example/run_HBT_FEPD.sh [options]
# Build the jar first (mvn -B package). Options are passed on to the program.
set -e
example=$(cd "$(dirname "$0")" && pwd)
jar="$example/../target/HBT_FEPD.jar"

# TIGRFAM and Pfam profiles (HMMER3) from the Stockholm alignments
hmmbuild "$example/TIGRFAMs_13.0_HMM.LIB" "$example/tigrfam.sto" > /dev/null
hmmbuild "$example/Pfam-A.hmm" "$example/pfam.sto" > /dev/null

# The program writes database.db, *_reform.faa and the search outputs into its working directory
work=$(mktemp -d)
cd "$work"
java -jar "$jar" -genes_faa_file "$example/genes.faa" \
	-swissprot_fasta_file "$example/uniprot_sprot.fasta" \
	-tigrfam_profile_file "$example/TIGRFAMs_13.0_HMM.LIB" \
	-pfam_profile_file "$example/Pfam-A.hmm" \
	-nr_fasta_file "$example/nr" "$@"

echo "# $work/HBT_FEPD_top.txt"
cat HBT_FEPD_top.txt
echo "# $work/HBT_FEPD_fep.txt"
cat HBT_FEPD_fep.txt
