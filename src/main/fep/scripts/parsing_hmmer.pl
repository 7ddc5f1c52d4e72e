#!/usr/bin/perl
# parsing_hmmer.pl DOMTBLOUT
# Reads hmmsearch --domtblout output and prints for each target-model pair its first domain row:
# the 22 fields, the target description, then the aligned lengths and coverages of the HMM, the
# alignment and the envelope, tab-separated.
use strict;
use warnings;

die "ERROR::parsing_hmmer::main: usage: parsing_hmmer.pl DOMTBLOUT\n" unless @ARGV == 1;
my ($hmmer_file) = @ARGV;

print join("\t", qw(Target_Name Target_Accession Target_Length Query_Name Query_Accession Query_Length E_Value Score Bias Domain_Number Domain_Count Domain_C_Evalue Domain_I_Evalue Domain_Score Domain_Bias HMM_From HMM_To Ali_From Ali_To Env_From Env_To Accuracy Description HMM_Aligned HMM_Coverage Target_Aligned Target_Coverage Envelope_Aligned Envelope_Coverage)), "\n";
my %h_seen;
open(my $fin, '<', $hmmer_file) or die "ERROR::parsing_hmmer::main: cannot read $hmmer_file: $!\n";
while (my $line = <$fin>) {
	chomp $line;
	next if $line =~ /^(#|\s*$)/;
	my @f = split(/\s+/, $line, 23);
	next if $h_seen{"$f[0]\t$f[3]"}++;
	my $hmm = $f[16] - $f[15] + 1;
	my $ali = $f[18] - $f[17] + 1;
	my $env = $f[20] - $f[19] + 1;
	print join("\t", @f[0..22], $hmm, $hmm / $f[5], $ali, $ali / $f[2], $env, $env / $f[2]), "\n";
}
close($fin);
