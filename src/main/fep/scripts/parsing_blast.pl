#!/usr/bin/perl
# parsing_blast.pl BLAST_OUT QUERY_FAA
# Reads blastp -outfmt 7 output and the query FASTA, and prints for each query-subject pair its
# first row: the 12 BLAST columns, the query length and the query coverage, tab-separated.
use strict;
use warnings;

die "ERROR::parsing_blast::main: usage: parsing_blast.pl BLAST_OUT QUERY_FAA\n" unless @ARGV == 2;
my ($blast_file, $faa_file) = @ARGV;

# query lengths
my (%h_length, $id);
open(my $fin, '<', $faa_file) or die "ERROR::parsing_blast::main: cannot read $faa_file: $!\n";
while (my $line = <$fin>) {
	chomp $line;
	if ($line =~ /^>(\S+)/) { $id = $1; $h_length{$id} = 0; }
	elsif (defined $id) { $line =~ s/\s//g; $h_length{$id} += length($line); }
}
close($fin);

print join("\t", qw(Query Subject Identity Alignment_Length Mismatches Gap_Openings Query_Start Query_End Subject_Start Subject_End E_Value Bit_Score Query_Length Query_Coverage)), "\n";
my %h_seen;
open($fin, '<', $blast_file) or die "ERROR::parsing_blast::main: cannot read $blast_file: $!\n";
while (my $line = <$fin>) {
	chomp $line;
	next if $line =~ /^(#|\s*$)/;
	my @a_field = split(/\t/, $line);
	next if $h_seen{"$a_field[0]\t$a_field[1]"}++;
	my $length = $h_length{$a_field[0]};
	print join("\t", @a_field[0..11], $length, ($a_field[7] - $a_field[6] + 1) / $length), "\n";
}
close($fin);
