/*
 * Writes timestamped messages to an append-only file, filtered by a numeric level, and can upload
 * that file to a report server. Each log is one Log object, and five shared instances sit in
 * static fields for the rest of the program. A file must be opened with setFile, directly or
 * through a file-taking constructor, before anything is written, because the print methods do
 * nothing while the stream is null. The upload closes the file, sends it, deletes it when no write
 * error was seen and reopens the same name, so logging resumes in a fresh file.
 */
package ixnotia.sa.util;

import ixnotia.sa.wserver.WebContext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

/**
 *  Log is for the generation of logs for logging and debugging.
 *  By setting the level variable, it controls the output.
 */
public class Log{

	public static Log access_log;
	public static Log trace_log;
	public static Log error_log;
	public static Log channel_log;
	public static Log event_log;
	/**
	 * Levels compare numerically: a tagged message is written only when the log's level is at
	 * least the tag, so ALL (1000) passes every tag and NONE (0) silences even untagged messages.
	 */
	public static final int LOG_LEVEL_NONE=0;
	public static final int LOG_LEVEL_NORMAL=1;
	public static final int LOG_LEVEL_ALL=1000;

	int level = LOG_LEVEL_NORMAL;
	private OutputStream out;
	private PrintStream ps;
	private RandomAccessFile f;
	private String filename;
	public static final String delimiter =", ";
	/**
	 * Size limit in bytes (100 × 1024 = 102400); an older file above it is deleted when opened,
	 * not trimmed.
	 */
	static final long MAX_SIZE = 100*1024;

	boolean limitSize = true;
	boolean showLongTimestamp = false;

	public Log(){
	}

	public Log(String file, boolean limit_size, boolean show_long_timestamp) throws IOException{
		limitSize = limit_size;
		showLongTimestamp = show_long_timestamp;
		setFile(file);
	}
	

	public Log(String file) throws IOException{
		setFile(file);
	}

	/**
	 * Deletes the whole file once it passes maxSize, so a 150 KB log is lost entirely and the next
	 * open starts empty; a missing file has length 0 and is left alone.
	 */
	private void clean(String filename, long maxSize){
		File file = new File(filename);
		if(file.length() > maxSize){
			file.delete();
		}
		file = null;
	}

	/**
	 * Closes the PrintStream before the streams beneath it so buffered text is flushed; the fields
	 * are nulled so later prints become silent no-ops.
	 */
	public synchronized void close(){
		try {
			if(ps!=null){
				ps.flush();
				ps.close();
				ps = null;
			}
			if(out!=null){
				out.close();
				out=null;
			}
			if(f!=null){
				f.close();
				f=null;
			}
		}catch(IOException ioe){
		}
	}
						  
	
	public synchronized void flush(){
		if(ps!=null){
			ps.flush();
		}
	}
	
	public synchronized int getLevel(){
		return level;
	}

	public synchronized void setLevel(int l){
		level = l;
	}

	public synchronized boolean getShowLongTimestamp(){
		return showLongTimestamp;
	}

	public synchronized void setShowLongTimestamp(boolean showLong){
		showLongTimestamp = showLong;
	}

	public synchronized String getFileName(){
		return filename;
	}


	public synchronized void setFile(String file) throws IOException{
		close();
		// clean log file if necessary
		if (limitSize) {
			clean(file, MAX_SIZE);
		}
		filename = file;
		f = new RandomAccessFile(file, "rw");
		// Seeking to the end makes new writes append after earlier entries instead of overwriting
		// them.
		f.seek(f.length());
		// The output stream shares the RandomAccessFile's descriptor, so it writes at the position
		// set by the seek.
		out = new FileOutputStream(f.getFD());
		ps = new PrintStream(out, true);
	}

	public synchronized void println(String msg){
		if(ps!=null && level!=LOG_LEVEL_NONE) {
			Date d = new Date();
			if (showLongTimestamp) {
				ps.print(d.getTime() + " - ");
			}
			ps.print("[" + d.toLocaleString() + "] - " + msg);
			ps.print(WebUtil.line_separator);
		}
	}

	public synchronized void print(String msg){
		if(ps!=null && level!=LOG_LEVEL_NONE) {
			Date d = new Date();
			if (showLongTimestamp) {
				ps.print(d.getTime() + " - ");
			}
			ps.print("[" + d.toLocaleString() + "] - " + msg);
		}
	}

	/**
	 * With the log at NORMAL (1), a message tagged ALL (1000) is dropped and one tagged NORMAL is
	 * written.
	 */
	public synchronized void println(int log_level, String msg){
		if(this.level >= log_level){
			println(msg);
		}
	}

	public synchronized void print(int log_level, String msg){
		if(this.level >= log_level){
			print(msg);
		}
	}


	/**
	 * Writes the timestamp on its own line, then the full stack trace.
	 */
	public synchronized void print(Throwable t){
		if(ps!=null && level!=LOG_LEVEL_NONE) {
			Date d = new Date();
			if (showLongTimestamp) {
				ps.print(d.getTime() + " - ");
			}
			ps.print("[" + d.toLocaleString() + "] - " + WebUtil.line_separator);
			t.printStackTrace(ps);

		}
	}

	public synchronized void print(int log_level, Throwable t){
		if(this.level >= log_level){
			print(t);
		}
	}

	/**
	 *  sendToIxnotia sends the log to the report server
	 **/
	public synchronized void sendToIxnotia() throws IOException{
    	
		// An empty log still counts as a report: the report time is recorded and saved, and
		// nothing is sent.
		if (f.length() == 0) {
			WebContext.lastStatusReport = System.currentTimeMillis();
			WebContext.saveContext();
			return;
		}
		// Closing first puts all buffered output on disk before the file is read back.
		close();
		OutputStream infoStrOut =null;
		try{
			URL url = new URL(WebContext.reportURL);
			URLConnection connection = url.openConnection();
			connection.setDoOutput(true);
			infoStrOut = connection.getOutputStream();
			PrintStream infoBaseSpooler = new PrintStream(infoStrOut);
			DataInputStream in = new DataInputStream(new FileInputStream(filename));
			// Each header line and each log line is passed through WebUtil.encrypt on its own,
			// framed by start and end markers.
			infoBaseSpooler.print(WebUtil.encrypt("##Start Report##\n"));
			infoBaseSpooler.print(WebUtil.encrypt("ExpressVersion" + delimiter  + WebContext.EXPRESS_VERSION + "\n"));
			infoBaseSpooler.print(WebUtil.encrypt("SerialNumber" + delimiter  + WebContext.EXPRESS_ID+"\n"));
			infoBaseSpooler.print(WebUtil.encrypt("Distributor" + delimiter  + WebContext.distributor_id + "\n"));
			infoBaseSpooler.print(WebUtil.encrypt("Host" + delimiter  + WebContext.getServerName() + ":" + WebContext.getPort() + "\n"));
			infoBaseSpooler.print(WebUtil.encrypt("OS"  + delimiter  + WebContext.OS + "\n"));
			infoBaseSpooler.print(WebUtil.encrypt("JVM"  + delimiter  + WebContext.JVM + "\n"));
			infoBaseSpooler.print(WebUtil.encrypt("\n"));
			String line;
			while ((line = in.readLine()) != null) {
				infoBaseSpooler.print(WebUtil.encrypt(line + "\n"));
			}
			in.close();
			infoBaseSpooler.print(WebUtil.encrypt("##End Report##\n"));
			infoBaseSpooler.flush();
			infoStrOut.close();
			// delete the log file just sent
			if (!infoBaseSpooler.checkError()) {
				// The file is removed only if the PrintStream saw no write error, so a failed
				// upload keeps the log for the next attempt.
				File f = new File(filename);
				f.delete();
			}
			DataInputStream inp;
			// wait for its response
			inp = new DataInputStream(connection.getInputStream());
			String tmp;
			// The response is read to the end and discarded, so the exchange finishes before the
			// report time is recorded.
			while ((tmp = inp.readLine()) != null) {
			}
			inp.close();
			if (!infoBaseSpooler.checkError()) {
				WebContext.lastStatusReport = System.currentTimeMillis();
				WebContext.saveContext();
			}
		}catch(Exception ioe){
			ioe.printStackTrace();
			
			Log.error_log.println("Exception when sending statistics report " );
			Log.error_log.print(Log.LOG_LEVEL_ALL, ioe);
		}
		// Reopens the same name whether or not the upload worked; if the file was deleted, a new
		// empty one is created.
		setFile(filename);
	}
}
