// Stand-in for the four FTP servers of the download job (CDOWNLOAD): ftp.uniprot.org, ftp.jcvi.org,
// ftp.sanger.ac.uk and ftp.ncbi.nlm.nih.gov, which can't be reached here. It is an HTTP server on
// 127.0.0.1 that wget uses as its proxy for ftp:// URLs (ftp_proxy=http://127.0.0.1:PORT/). For a
// request of ftp://HOST/.../NAME.gz it answers with DIR/NAME.gz as it is, or, where only DIR/NAME
// exists, with DIR/NAME gzip-compressed; anything else gets 404.
// Usage: java stubs/FTP_STANDIN.java DIR PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

public class FTP_STANDIN {
	public static File dir;

	public static void main(String[] args) throws IOException {
		dir = new File(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/", FTP_STANDIN::Serve);
		server.start();
		System.err.println("# FTP stand-in: serving " + dir.getAbsolutePath() + " on 127.0.0.1:" + args[1]);
	} // main

	public static void Serve(HttpExchange p_exchange) throws IOException {
		String path = p_exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		File f_gz = new File(dir, name);
		File f_plain = new File(dir, name.replaceFirst("\\.gz$", ""));
		System.err.println("# FTP stand-in: " + p_exchange.getRequestMethod() + " " + p_exchange.getRequestURI());

		if(name.endsWith(".gz") && f_gz.isFile()){
			p_exchange.sendResponseHeaders(200, f_gz.length());
			try(OutputStream out = p_exchange.getResponseBody()){ Files.copy(f_gz.toPath(), out); }
		}else if(name.endsWith(".gz") && f_plain.isFile()){
			p_exchange.sendResponseHeaders(200, 0);
			try(OutputStream out = new GZIPOutputStream(p_exchange.getResponseBody())){ Files.copy(f_plain.toPath(), out); }
		}else{
			p_exchange.sendResponseHeaders(404, -1);
			p_exchange.close();
		} // if
	} // Serve
} // FTP_STANDIN
